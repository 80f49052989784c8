/*
 * Checks reminder alarms and notifications against Robolectric's alarm and notification managers.
 * It covers scheduling, firing in time order, opening and snoozing from the notification, repeats,
 * sound off, cancelling on completion and rescheduling after boot. withReminder sets the reminder
 * fields on a quick-added task and reschedules its alarm. fire sends the next scheduled alarm and
 * returns the one notification it adds.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class RemindersTest extends AppTestBase {

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) App.getSystemService(Context.ALARM_SERVICE));
	}

	private TaskItem withReminder(MainActivity main, String name, long reminder, String repeat, String snooze) {
		TaskItem task = quickAdd(main, name);
		task.reminderDate = reminder;
		task.remindRepeat = repeat;
		task.remindSnooze = snooze;
		// Fields set directly take effect only once resetAlarm reschedules the alarm at the task's
		// position.
		App.Tasks.resetAlarm(App.Tasks.getPositionForId(task.id));
		return task;
	}

	/** Fires the alarm Android would fire next and returns the notification it posts. */
	private Notification fire() throws Exception {
		NotificationManager nm = (NotificationManager) App.getSystemService(Context.NOTIFICATION_SERVICE);
		java.util.List<Notification> all = new java.util.ArrayList<Notification>(shadowOf(nm).getAllNotifications());
		// Sending the pending intent stands for Android firing the alarm, and idle lets the
		// posting run. The list difference keeps only the new notification, so get(0) fails if
		// none was posted.
		alarms().getNextScheduledAlarm().operation.send();
		idle();
		java.util.List<Notification> now = new java.util.ArrayList<Notification>(shadowOf(nm).getAllNotifications());
		now.removeAll(all);
		return now.get(0);
	}

	@Test
	public void reminderNotificationOpensTaskAndSnoozes() throws Exception {
		MainActivity main = openMain("ann@example.com");
		long at = System.currentTimeMillis() + 3600000;
		TaskItem task = withReminder(main, "Call mom", at, "0", "10");
		assertEquals(at, alarms().peekNextScheduledAlarm().triggerAtTime);
		Thread.sleep(1000); // alarms are told apart by the second their task was added in
		// This reminder is one minute earlier than the first, so its alarm is the next to fire.
		withReminder(main, "Pay rent", at - 60000, "0", "10");
		assertEquals("Pay rent", shadowOf(fire()).getContentText().toString());
		Notification n = fire();
		assertEquals("Inbox", shadowOf(n).getContentTitle().toString());
		assertEquals("Call mom", shadowOf(n).getContentText().toString());
		assertEquals("Snooze  for 10 minutes", n.actions[0].title.toString());
		// The notification sound is a resource URI whose last segment is the resource id, here the
		// id of the complete sound.
		assertEquals("complete", App.getResources().getResourceEntryName(Integer.parseInt(n.sound.getLastPathSegment())));
		// A tap opens its own task in the editor, not the earlier reminder's.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		main.onNewIntent(open);
		assertEquals("Call mom", ((android.widget.EditText) main.findViewById(R.id.taskEdit_name)).getText().toString());
		// Snooze, after the one-time reminder's time has passed.
		task.reminderDate = System.currentTimeMillis() - 60000;
		main.onNewIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent());
		ShadowAlarmManager.ScheduledAlarm snoozed = alarms().peekNextScheduledAlarm();
		assertEquals("Call mom", shadowOf(snoozed.operation).getSavedIntent().getStringExtra("name"));
		assertTrue(snoozed.triggerAtTime > System.currentTimeMillis() && snoozed.triggerAtTime <= System.currentTimeMillis() + 10 * 60000);
		// Completing it cancels the reminder.
		App.Tasks.toggleCompleted(task.id);
		// No alarm is left at all: the earlier one-time reminder has already fired, and completing
		// this task cancels its own alarm.
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void repeatingRemindersComeAgain() throws Exception {
		MainActivity main = openMain("ann@example.com");
		// The reminder sound is turned off in the general options.
		start(SettingsOptions.class, new Intent(App, SettingsOptions.class).putExtra("layout", R.layout.activity_options_settings)
				.putExtra("title", "General options").putExtra("initCallback", "initGeneralOptions")).findViewById(R.id.soundReminder).performClick();
		long past = System.currentTimeMillis() - 3600000;
		withReminder(main, "Daily pills", past, "1440", "0");
		// Repeat is in minutes: 1440 × 60000 ms is 86400000, so a reminder an hour past comes back
		// one day after its time.
		assertEquals(past + 86400000L, alarms().peekNextScheduledAlarm().triggerAtTime);
		Notification n = fire();
		assertEquals("Inbox (repeats Daily)", shadowOf(n).getContentText().toString());
		assertEquals(null, n.sound);
		// Firing leaves the next alarm at that same next-day time.
		assertEquals(past + 86400000L, alarms().peekNextScheduledAlarm().triggerAtTime);
		// A yearly reminder comes back after the days of the current year.
		long days = java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_YEAR);
		withReminder(main, "Birthday", past, "525600", "0");
		long latest = 0;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) latest = Math.max(latest, a.triggerAtTime);
		// 525600 minutes counts as a year of the current year's actual length, so in a 366-day
		// year the alarm is past + 366 × 86400000. The latest of all alarms is taken because the
		// daily one is still scheduled.
		assertEquals(past + days * 86400000L, latest);
	}

	@Test
	public void bootSchedulesRemindersAgain() throws Exception {
		MainActivity main = openMain("ann@example.com");
		long at = System.currentTimeMillis() + 7200000;
		withReminder(main, "Meeting", at, "0", "0");
		App.Tasks.saveToStorage();
		App.Tasks.removeAlarm(App.Tasks.getPositionForId(App.Tasks.records.get(0).id));
		// The task is saved before its alarm is removed, so only the boot broadcast can bring the
		// alarm back, at the same time.
		assertEquals(null, alarms().peekNextScheduledAlarm());
		App.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(App.getPackageName()));
		idle();
		assertEquals(at, alarms().peekNextScheduledAlarm().triggerAtTime);
	}
}
