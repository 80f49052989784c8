/*
 * Handles push intents handed over by a wakeful receiver. Data messages with extras become a
 * notification, and send-error and deleted notices are ignored. The notification opens
 * MainActivity with the "sharedList" action and any list and task ids the message carries. Every
 * intent, handled or not, is released at the end.
 */
package com.gt3.gtxtasker;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Random;

public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	
	private static final String TAG = "gcmIntentService";
	
	public GcmIntentService(){
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		
		// Empty extras mean no payload, so nothing is shown.
		if(!extras.isEmpty()){
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)){
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)){
			} else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
				sendNotification(extras);
			}
		}
		
		// Releases the wake lock held for this intent by the starting receiver; without it the
		// device would stay awake after each message.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void sendNotification(Bundle extras) {
		try{
			mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			
			Intent intent = new Intent(this, MainActivity.class);
			// NEW_TASK is required to start an activity from a service, and CLEAR_TASK replaces
			// any existing task so MainActivity starts fresh with these extras.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setAction("sharedList");
			intent.putExtra("fromNotification", true);
			intent.putExtra("snooze", false);
			// The "id" extra becomes listId and "id2" becomes taskId; either one is left out when
			// absent or null.
			if(extras.containsKey("id") && extras.getString("id") != null){
				intent.putExtra("listId", extras.getString("id"));
			}
			if(extras.containsKey("id2") && extras.getString("id2") != null){
				intent.putExtra("taskId", extras.getString("id2"));
			}
			
			// Each notification's pending intent gets its own request code (also its notification
			// id), so an older one's extras are not handed back for a newer one.
			int requestCode = new Random().nextInt();
			// FLAG_ONE_SHOT lets this pending intent be used only once.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,  PendingIntent.FLAG_ONE_SHOT);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			GTXTaskerApplication App = (GTXTaskerApplication)this.getApplicationContext();
			// The ticker comes from the "subject" extra and the body from "text", so missing keys
			// give null texts; auto-cancel removes the notification when it is tapped.
			mBuilder.setAutoCancel(true).setWhen(System.currentTimeMillis())
						.setSmallIcon(R.drawable.icon_white)
						.setCategory(NotificationCompat.CATEGORY_SOCIAL)
						.setLargeIcon(BitmapFactory.decodeResource(App.getResources(), R.drawable.ic_launcher))
						.setTicker(extras.getString("subject"))
						.setContentTitle("GTX Tasker")
						.setContentText(extras.getString("text"))
						.setStyle(new NotificationCompat.BigTextStyle().bigText(extras.getString("text")))
						.setDefaults(NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
						.setSound(Uri.parse("android.resource://"+this.getPackageName()+"/"+R.raw.gtxsound6))
						.setContentIntent(pendingIntent);
			
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
			// Posting under the random code means a new message adds a notification instead of
			// replacing an earlier one.
			mNotificationManager.notify(requestCode, mBuilder.build());
			
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
