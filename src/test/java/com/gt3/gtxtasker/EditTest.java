/*
 * Drives the task add form and the task editor through their on-screen controls, then checks both
 * the stored task fields and what reaches the sync server. Dates go through pickDate, which fills
 * the date and time dialogs by calling the control's listener directly. Each date control must
 * therefore be clicked and idled first, so that its dialog fragment is in place.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.util.Calendar;

public class EditTest extends AppTestBase {

	/** Picks a day in the date picker that the control opened, then a time. */
	private void pickDate(MainActivity main, Object listener, String tag, int year, int month, int day, int hour) {
		// The fragment exists only after the control's click has been idled, and the tag selects
		// which picker gets the values. The listener must implement both the date and the time
		// callbacks. The minute is always 30, so hour 18 gives 18:30.
		DatePickerDialog picker = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag(tag);
		((DatePickerDialog.OnDateSetListener) listener).onDateSet(picker, year, month, day);
		((com.sleepbot.datetimepicker.time.TimePickerDialog.OnTimeSetListener) listener).onTimeSet(null, hour, 30);
		idle();
	}

	@Test
	public void advancedAddWithAllDetails() throws Exception {
		MainActivity main = openMain("ann@example.com");
		// Using next year keeps both picked dates in the future. Month 4 is May, since Calendar
		// months count from zero, so the reminder on the 9th falls before the due date on the
		// 10th.
		int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
		((EditText) main.findViewById(R.id.advancedAdd_task)).setText("Plan party");
		main.findViewById(R.id.advancedAdd_dueDate).performClick();
		idle();
		pickDate(main, App.advancedAdd, "dueDate", year, 4, 10, 18);
		main.findViewById(R.id.advancedAdd_reminder).performClick();
		idle();
		pickDate(main, App.advancedAdd, "reminder", year, 4, 9, 9);
		main.findViewById(R.id.repeatReminder).performClick();
		// Repeats are stored as minutes: item 2 gives 10080, which is seven times the 1440 that
		// RemindersTest shows as daily. Snooze item 1 gives 5.
		chooseItem(2);
		main.findViewById(R.id.snoozeReminder).performClick();
		chooseItem(1);
		main.findViewById(R.id.importance).performClick();
		// The stored importance is not the item index: item 3 stores 2.
		chooseItem(3);
		main.findViewById(R.id.advancedAdd_label).performClick();
		chooseItem(2);
		((EditText) main.findViewById(R.id.advancedAdd_notes)).setText("Bring cake");
		EditText subtask = (EditText) main.findViewById(R.id.advancedAdd_subtask);
		subtask.setText("Invite friends");
		// Enter in the subtask field adds the text to the task's subtasks, which the final asserts
		// look for.
		subtask.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		main.findViewById(R.id.advancedAdd_add_button).performClick();
		idle();
		TaskItem task = App.Tasks.records.get(0);
		assertEquals("Plan party", task.name);
		Calendar due = Calendar.getInstance();
		due.setTimeInMillis(task.dueDate);
		assertEquals(year, due.get(Calendar.YEAR));
		assertEquals(18, due.get(Calendar.HOUR_OF_DAY));
		assertTrue(task.reminderDate < task.dueDate);
		assertEquals("10080", task.remindRepeat);
		assertEquals("5", task.remindSnooze);
		assertEquals(2, task.importance);
		assertEquals(2, task.label);
		assertEquals("Bring cake", task.notes);
		assertTrue(task.subtasks.contains("Invite friends"));
		waitFor(() -> server.tasks.containsKey(task.id));
	}

	@Test
	public void editTaskInEditor() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Draft");
		// Opens the row popup for the task at 0, 0. Choosing edit shows the editor in the
		// secondary sliding menu and sets the app state to EDIT_OPEN.
		App.tasksUI.showTaskMenu(0, 0, task.id);
		popupClick(R.id.editTask);
		assertTrue(App.slidingMenu.isSecondaryMenuShowing());
		assertEquals(GTXTaskerApplication.APPSTATE.EDIT_OPEN, App.appState);
		EditText name = (EditText) main.findViewById(R.id.taskEdit_name);
		assertEquals("Draft", name.getText().toString());
		name.setText("Final report");
		main.findViewById(R.id.taskEdit_importance).performClick();
		chooseItem(3);
		main.findViewById(R.id.taskEdit_dueDate).performClick();
		idle();
		pickDate(main, App.taskEdit, "dueDate", Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 5, 8);
		((EditText) main.findViewById(R.id.taskEdit_notes)).setText("Two pages");
		((CheckBox) main.findViewById(R.id.taskEdit_byEmail)).performClick();
		assertTrue(dialogText().contains("only for Pro accounts"));
		main.findViewById(R.id.taskEdit_save).performClick();
		idle();
		assertEquals("Final report", task.name);
		assertEquals(2, task.importance);
		assertTrue(task.dueDate > System.currentTimeMillis());
		assertTrue(!task.remindByEmail);
		assertTrue(!App.slidingMenu.isMenuShowing());
		// Child 0 of the tasks list is not a task row, since an emptied list still has one child
		// in ListsTest. The only task is therefore child 1.
		TextView rowName = (TextView) App.tasksUI.tasks_tasksList.getChildAt(1).findViewById(R.id.name);
		assertEquals("Final report", rowName.getText().toString());
		waitFor(() -> server.tasks.get(task.id).optString("name").equals("Final report") && server.tasks.get(task.id).optString("notes").equals("Two pages"));
	}
}
