/*
 * Exercises task handling on the main screen: quick add, completion with undo and reopening,
 * deletion with its reminder, sounds, moving between lists, subtasks and notes, and sorting with
 * drag reordering. Each test opens the main screen through openMain and acts through the UI or
 * App.Tasks. It then checks the local records and, where upload matters, the server's task map
 * through waitFor, since sync runs in the background. alarms() gives the shadow of the system
 * AlarmManager, so the scheduled reminders can be counted.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TasksTest extends AppTestBase {

	/**
	 * Shadow of the app's AlarmManager; getScheduledAlarms on it counts what the task code has
	 * set.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) App.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void quickAddReachesListAndServer() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Buy milk");
		assertNotNull(task);
		assertEquals(App.Lists.getSelectedId(), task.list);
		assertEquals(1, App.Tasks.getCount());
		// The upload is asynchronous, so the test polls until the server holds the new id before
		// reading its name.
		waitFor(() -> server.tasks.containsKey(task.id));
		assertEquals("Buy milk", server.tasks.get(task.id).getString("name"));
	}

	@Test
	public void completeByBoxWithUndoThenReopen() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Call Bob");
		// The only task is reached as child 1 of the list view; the same index is used for each
		// box click below.
		android.view.View row = App.tasksUI.tasks_tasksList.getChildAt(1);
		row.findViewById(R.id.completed).performClick();
		idle();
		// A box click does not complete at once: completed stays 0 while the undo control can
		// still act.
		assertEquals(0, task.completed);
		// Undo within the timeout keeps the task open.
		row.findViewById(R.id.undoSwipe).performClick();
		// Idling the main looper 5000 ms runs past the pending completion; because undo was
		// clicked, the task is still open.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(0, task.completed);
		// A second box click with no undo lets the delayed completion run, leaving a positive
		// completed value.
		App.tasksUI.tasks_tasksList.getChildAt(1).findViewById(R.id.completed).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertTrue(task.completed > 0);
		// Reopen: the box of a completed task.
		App.tasksUI.toggleShowCompleted();
		idle();
		App.tasksUI.tasks_tasksList.getChildAt(1).findViewById(R.id.completed).performClick();
		assertEquals(0, task.completed);
	}

	@Test
	public void deleteAfterConfirmCancelsReminder() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Dentist");
		// A reminder one hour (3600000 ms) ahead makes resetAlarm schedule exactly one alarm for
		// the task.
		task.reminderDate = System.currentTimeMillis() + 3600000;
		App.Tasks.resetAlarm(App.Tasks.getPositionForId(task.id));
		assertEquals(1, alarms().getScheduledAlarms().size());
		App.tasksUI.showTaskMenu(0, 0, task.id);
		popupClick(R.id.delete);
		// Confirmed, and another task added before the server answers.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// A task added before the server answers must survive the pending delete, which may drop
		// only the deleted record.
		TaskItem added = quickAdd(main, "Dentist again");
		assertTrue(task.deleted);
		assertEquals(0, alarms().getScheduledAlarms().size());
		// The server must first store deleted as "true"; only then is the local record expected to
		// disappear.
		waitFor(() -> server.tasks.get(task.id).optString("deleted").equals("true"));
		waitFor(() -> App.Tasks.getById(task.id) == null);
		assertNotNull(App.Tasks.getById(added.id));
	}

	@Test
	public void soundsFollowTheirOption() throws Exception {
		MainActivity main = openMain("ann@example.com");
		final int[] created = { 0 };
		// Each MediaPlayer created is counted, which is how played sounds are detected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0]++);
		TaskItem task = quickAdd(main, "Water plants");
		JSONObject sounds = App.Options.User.accountOptions.getJSONObject("sounds");
		// With completion and delete sounds set to "0", neither action creates a player. Set to
		// "1", each of the two actions creates one, so the count ends at 2.
		sounds.put("completion", "0").put("ondelete", "0");
		App.Tasks.toggleCompleted(task.id);
		App.Tasks.deleteTask(task.id);
		waitFor(() -> App.Tasks.getById(task.id) == null);
		assertEquals(0, created[0]);
		TaskItem other = quickAdd(main, "Feed cat");
		sounds.put("completion", "1").put("ondelete", "1");
		App.Tasks.toggleCompleted(other.id);
		App.Tasks.deleteTask(other.id);
		assertEquals(2, created[0]);
	}

	@Test
	public void moveToAnotherList() throws Exception {
		MainActivity main = openMain("ann@example.com");
		App.Lists.add("Work");
		idle();
		// Selecting the inbox puts the quick-added task there.
		App.Lists.setSelected(App.Lists.getInboxPosition());
		TaskItem task = quickAdd(main, "Report");
		// The target is whichever of the first two records is not selected: if the selected list
		// is at position 0, record 1 is taken, otherwise record 0.
		String work = App.Lists.records.get(App.Lists.positionById(App.Lists.getSelectedId()) == 0 ? 1 : 0).id;
		App.tasksUI.showTaskMenu(0, 0, task.id);
		popupClick(R.id.move);
		// Choosing the first entry moves the task to the other list, so the shown list's count
		// drops to 0.
		chooseItem(0);
		assertEquals(work, task.list);
		assertEquals(0, App.Tasks.getCount());
	}

	@Test
	public void subtasksAndNotes() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Trip");
		App.tasksUI.showTaskMenu(0, 0, task.id);
		popupClick(R.id.addSubtask);
		answer("Passport");
		assertTrue(task.subtasks.contains("Passport"));
		App.Tasks.setSubtaskCompleted(task.id, 0, true);
		// Subtasks are kept as a JSON array string of objects, each with a done flag that
		// setSubtaskCompleted sets.
		assertTrue(new org.json.JSONArray(task.subtasks).getJSONObject(0).getBoolean("done"));
		App.Tasks.editSubtask(task.id, 0, "Tickets");
		assertTrue(task.subtasks.contains("Tickets"));
		App.Tasks.deleteSubtask(task.id, 0);
		// Deleting index 0 of a one-item array leaves it empty.
		assertEquals(0, new org.json.JSONArray(task.subtasks).length());
		App.tasksUI.showTaskMenu(0, 0, task.id);
		popupClick(R.id.notes);
		answer("Window seat");
		assertEquals("Window seat", task.notes);
		waitFor(() -> server.tasks.get(task.id).optString("notes").equals("Window seat"));
	}

	@Test
	public void sortsFromTheActionBarMenu() throws Exception {
		MainActivity main = openMain("ann@example.com");
		quickAdd(main, "banana");
		quickAdd(main, "apple");
		quickAdd(main, "cherry");
		shadowOf(main).clickMenuItem(2);
		// getItem maps a shown position to an index into records, so the first shown task is read
		// through it after each menu sort.
		assertEquals("apple", App.Tasks.records.get((Integer) App.Tasks.getItem(0)).name);
		shadowOf(main).clickMenuItem(7);
		assertEquals("cherry", App.Tasks.records.get((Integer) App.Tasks.getItem(0)).name);
		shadowOf(main).clickMenuItem(3);
		assertEquals("banana", App.Tasks.records.get((Integer) App.Tasks.getItem(0)).name);
		// Dragging the top row one row down saves the new order.
		String below = App.Tasks.records.get((Integer) App.Tasks.getItem(1)).name;
		// Dragging the top row down by one row puts the former second task first and saves pos 0
		// for it.
		drag(App.tasksUI.tasks_tasksList, App.tasksUI.tasks_tasksList.getChildAt(1).findViewById(R.id.taskContainer), 1);
		TaskItem first = App.Tasks.records.get((Integer) App.Tasks.getItem(0));
		assertEquals(below, first.name);
		assertEquals(0, first.pos);
		// The new order reaches the server as the string "0" in pos.
		waitFor(() -> server.tasks.get(first.id).optString("pos").equals("0"));
		// Reloading from storage and reselecting the list proves that the dragged order was
		// persisted, not just shown.
		App.Tasks.loadFromStorage();
		App.Tasks.selectList(App.Lists.getSelectedId());
		assertEquals(first.name, App.Tasks.records.get((Integer) App.Tasks.getItem(0)).name);
	}
}
