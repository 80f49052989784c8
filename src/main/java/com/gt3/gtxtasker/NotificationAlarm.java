/*
 * Posts a task reminder when its broadcast arrives, but only while a user is logged in. It reads
 * the task name, list, id, snooze and repeat values from the intent extras; if any of these is
 * missing or not a number, no notification is posted. It builds two intents that open
 * MainActivity: one for tapping the notification and one for the snooze action, and both carry the
 * task id. For a repeating task, it also asks App.Tasks to reset that task's alarm.
 */
package com.gt3.gtxtasker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public class NotificationAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GTXTaskerApplication App = (GTXTaskerApplication) context.getApplicationContext();
        // When no user is logged in, the broadcast is ignored.
        if (App.Options.User.userLogged) {
            Intent main = new Intent(context, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The two intents differ only in their action and extras; the action lets MainActivity
            // tell a tap from a snooze.
            main.setAction("main");
            Intent mainSnooze = new Intent(context, MainActivity.class);
            mainSnooze.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainSnooze.setAction("snooze");

            NotificationCompat.Builder builder =  new NotificationCompat.Builder(context);
            boolean go = true;
            String name = "";
            String list = "";
            long snooze = 0;
            long repeat = 0;
            String taskId = "";
            String ticker = "GTX Tasker";

            Bundle extras = intent.getExtras();
            // Null extras, or a snooze or repeat value that is missing or not numeric (for example
            // "abc"), throws here and sets go to false, so no notification is posted.
            try {
                name = extras.getString("name");
                list = extras.getString("list");
                taskId = extras.getString("taskId");
                ticker = "GTX Tasker: " + list;
                main.putExtra("fromNotification", true);
                main.putExtra("snooze", false);
                main.putExtra("taskId", taskId);
                mainSnooze.putExtra("fromNotification", true);
                mainSnooze.putExtra("snooze", true);
                mainSnooze.putExtra("taskId", taskId);
                // The snooze value is also passed as the original string, so MainActivity receives
                // it without parsing.
                mainSnooze.putExtra("snoozeValue", extras.getString("snooze"));
                snooze = Long.parseLong(extras.getString("snooze"));
                repeat = Long.parseLong(extras.getString("repeat"));
            } catch (Exception e) {
                go = false;
                e.printStackTrace();
            }

            // Each reminder's PendingIntents get its own request code (also its notification id), so
            // an earlier reminder's unused ones are not handed back with their old extras. The two
            // differ by action; FLAG_ONE_SHOT lets each be used once.
            int requestCode = (new Random()).nextInt();
            PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, main, PendingIntent.FLAG_ONE_SHOT);
            PendingIntent snoozeIntent = PendingIntent.getActivity(context, requestCode, mainSnooze, PendingIntent.FLAG_ONE_SHOT);

            if (go) {
                builder
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.icon_white)
                    .setLargeIcon(BitmapFactory.decodeResource(App.getResources(), R.drawable.ic_launcher))
                    .setTicker(ticker)
                    .setContentTitle(list)
                    .setContentText(name)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(name))
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(contentIntent);
                // A missing "sounds" object throws, and the catch only logs it; the notification
                // is still posted, without sound.
                try {
                    // The sound plays when sounds.reminder is "1", a ticked box, as the other sounds do.
                    if (App.Options.User.accountOptions.getJSONObject("sounds").optString("reminder", "0").equals("1"))
                        builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.complete));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (snooze > 0) {
                    // Finds where the snooze value sits in the snoozes array and takes the label
                    // at the same index in snoozesStrings. For example, a value matching the third
                    // entry gives index 2 and the third label.
                    int value = Tools.intArrayPosition(App.getResources().getIntArray(R.array.snoozes), (int)snooze);
                    String snoozeText = " for " + App.getResources().getStringArray(R.array.snoozesStrings)[value];
                    builder.addAction(android.R.drawable.ic_popup_reminder, "Snooze " + snoozeText, snoozeIntent);
                }
                if (repeat > 0) {
                    // The repeat label comes from repeatsStrings in the same way, using the
                    // value's position in the repeats array.
                    int value = Tools.intArrayPosition(App.getResources().getIntArray(R.array.repeats), (int)repeat);
                    String repeatText = " (repeats " + App.getResources().getStringArray(R.array.repeatsStrings)[value] + ")";
                    // For a repeating task, the short text changes to the list plus its repeat
                    // label; the expanded view still shows the task name through bigText.
                    builder.setContentText(list + repeatText);
                    // Resets the alarm for the task at the position matching taskId.
                    App.Tasks.resetAlarm(App.Tasks.getPositionForId(taskId));
                }

                NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the same random request code, so each reminder appears as
                // a separate notification and does not replace an earlier one.
                nManager.notify(requestCode, builder.build());
            }
        }
    }
}
