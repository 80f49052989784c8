/*
 * Covers the ways into the app from outside the main screen: push messages, the home-screen
 * widget, and the list picker activity. push() broadcasts a message, runs the GcmIntentService
 * that the broadcast started, then finds the notification by its text and returns the intent its
 * tap would send. The tests feed such intents and widget extras to MainActivity.onNewIntent and
 * check the selected list, the open task and App.appState. The widget rows are read through the
 * factory of WidgetService.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

public class WidgetPushTest extends AppTestBase {

	/** A push message about a list and a task: the notification it raises, and the intent its tap opens. */
	private Intent push(String list, String task) throws Exception {
		// The RECEIVE action, with the app's package as category and target, is the form of a push
		// delivery; id and id2 carry the list and task ids.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(App.getPackageName()).setPackage(App.getPackageName())
				.putExtra("id", list).putExtra("id2", task).putExtra("subject", "New task").putExtra("text", "Bob added " + task);
		App.sendBroadcast(push);
		idle();
		// The broadcast only starts the service, so the test takes that start and runs the service
		// itself with handleIntent.
		Intent service = shadowOf(App).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
		// Several notifications may be posted, so the one whose content text names this task is
		// picked. Its content PendingIntent gives the saved intent, or null if none matches.
		for (Notification n : shadowOf((NotificationManager) App.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			if (shadowOf(n).getContentText().toString().equals("Bob added " + task)) return shadowOf(n.contentIntent).getSavedIntent();
		}
		return null;
	}

	@Test
	public void pushMessageOpensSharedListAndTask() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Shared job");
		// A list and a task that only the server has yet, from another device.
		long now = System.currentTimeMillis();
		// The list and task are sent only through otherDevice, so the app knows of them only after
		// fetching from the server.
		otherDevice("ann@example.com", "deltasync-list-upsert", "list", new JSONObject().put("id", "trip").put("name", "Trip").put("locked", "false").put("op", now).put("link", "").put("pos", "5").put("deleted", "false").put("users", ""));
		otherDevice("ann@example.com", "deltasync-task-upsert", "task", new JSONObject().put("id", "t9").put("name", "Passport").put("list", "trip").put("op", Long.toString(now)).put("deleted", "false").put("completed", ""));
		Intent here = push(task.list, task.id), there = push("trip", "t9");
		// A push for a list the app does not hold yet comes back with the "sharedList" action.
		assertEquals("sharedList", there.getAction());
		main.onNewIntent(there);
		// Selecting "trip" and showing its task need a fetch first, so the test waits for both.
		waitFor(() -> "trip".equals(App.Lists.getSelectedId()) && ((EditText) main.findViewById(R.id.taskEdit_name)).getText().toString().equals("Passport"));
		// The intent for a local task switches back at once, with no waiting.
		main.onNewIntent(here);
		assertEquals(task.list, App.Lists.getSelectedId());
		assertEquals("Shared job", ((EditText) main.findViewById(R.id.taskEdit_name)).getText().toString());
	}

	@Test
	public void widgetShowsSelectedListAndDoesItsJobs() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Widget task");
		// Due three days ahead with hour and minute zeroed; the expected row text uses the same
		// Tools.dateToShorterString call.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_YEAR, 3);
		due.set(Calendar.HOUR_OF_DAY, 0);
		due.set(Calendar.MINUTE, 0);
		task.dueDate = due.getTimeInMillis();
		// Reselecting the list reloads the shown records, so the changed due date is in what the
		// widget reads.
		App.Tasks.selectList(App.Lists.getSelectedId());
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(App));
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		View widget = widgets.getViewFor(id);
		assertEquals("Inbox", ((TextView) widget.findViewById(R.id.listname)).getText().toString());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.addtask).getVisibility());
		// One row a task, with the task's due date.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetService.class).create().get().onGetViewFactory(new Intent());
		rows.onDataSetChanged();
		assertEquals(1, rows.getCount());
		// A row's RemoteViews is applied into a FrameLayout so its texts can be read as views.
		View row = rows.getViewAt(0).apply(App, new FrameLayout(App));
		assertEquals("Widget task", ((TextView) row.findViewById(R.id.taskrow_text)).getText().toString());
		assertEquals("Due: " + Tools.dateToShorterString(App, due.getTime()), ((TextView) row.findViewById(R.id.taskrow_due)).getText().toString());
		// The add button and the list name open the main screen for their jobs.
		main.onNewIntent(new Intent(App, MainActivity.class).putExtra("quickAddTask", true));
		assertEquals(GTXTaskerApplication.APPSTATE.WIDGET_ADD_TASK, App.appState);
		assertTrue(main.findViewById(R.id.quickAdd).hasFocus());
		main.onNewIntent(new Intent(App, MainActivity.class).putExtra("selectList", true));
		assertEquals(GTXTaskerApplication.APPSTATE.LEFTMENU_OPEN_FROM_WIDGET, App.appState);
		assertTrue(App.slidingMenu.isMenuShowing());
		// A row's text opens the task, its box completes it.
		main.onNewIntent(new Intent(App, MainActivity.class).putExtra("showTask", true).putExtra("taskId", task.id));
		assertTrue(App.slidingMenu.isSecondaryMenuShowing());
		main.onNewIntent(new Intent(App, MainActivity.class).putExtra("completeTask", true).putExtra("taskId", task.id));
		assertTrue(task.completed > 0);
		// The logged-out widget says so.
		App.Options.User.userLogged = false;
		id = widgets.createWidget(Widget.class, R.layout.widget);
		assertEquals("Please login or register\nto start using GTX Tasker.", ((TextView) widgets.getViewFor(id).findViewById(R.id.widget_notasks)).getText().toString());
	}

	@Test
	public void selectListActivityPicksList() throws Exception {
		openMain("ann@example.com");
		App.Lists.add("Work");
		SelectListActivity pick = start(SelectListActivity.class, new Intent(App, SelectListActivity.class));
		ListView lists = (ListView) pick.findViewById(R.id.lvLists);
		// Item 1 is the second record, the added "Work" list. Picking it selects that list and
		// finishes the activity.
		shadowOf(lists).performItemClick(1);
		assertEquals("Work", App.Lists.records.get(App.Lists.selected).name);
		assertTrue(pick.isFinishing());
	}
}
