/*
 * Covers the lists menu: adding with a name check, renaming, selecting, deleting a list with its
 * tasks, clearing done or all tasks, and reordering by drag. Each step is checked in the app
 * records, the action bar and the sync server's copy. names reads the rows the list view has laid
 * out, and tick waits out the delay before a completion is applied, so callers can assert as soon
 * as these return.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListsTest extends AppTestBase {

	/** The names the lists menu shows, top down. */
	private List<String> names(MainActivity main) {
		android.widget.ListView lv = (android.widget.ListView) main.findViewById(R.id.lists_listsList);
		List<String> names = new ArrayList<String>();
		// Only laid-out children are read, so a list scrolled out of view would be missing from
		// the result.
		for (int i = 0; i < lv.getChildCount(); i++) names.add(((TextView) lv.getChildAt(i).findViewById(R.id.name)).getText().toString());
		return names;
	}

	/** Clicks the list's row in the lists menu. */
	private void select(MainActivity main, ListItem list) {
		row(main, list.name).performClick();
		idle();
	}

	/** Ticks the box of the task's row; the completion lands once the undo time is over. */
	private void tick(String name) {
		android.widget.ListView tasks = App.tasksUI.tasks_tasksList;
		for (int i = 0; i < tasks.getChildCount(); i++) {
			TextView text = (TextView) tasks.getChildAt(i).findViewById(R.id.name);
			if (text != null && text.getText().toString().equals(name)) tasks.getChildAt(i).findViewById(R.id.completed).performClick();
		}
		// Runs the main looper five seconds ahead, so the ticked task's delayed completion happens
		// before the caller checks it.
		org.robolectric.shadows.ShadowLooper.idleMainLooper(5000, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void addRenameSelect() throws Exception {
		MainActivity main = openMain("ann@example.com");
		main.findViewById(R.id.lists_addList).performClick();
		// An empty name is refused with a message and adds no list.
		answer("");
		assertEquals("Please enter list name!", dialogText());
		ListItem work = addList(main, "Work");
		assertEquals("Work", work.name);
		waitFor(() -> server.lists.containsKey(work.id));
		select(main, work);
		assertEquals(work.id, App.Lists.getSelectedId());
		quickAdd(main, "Report");
		TextView name = (TextView) main.findViewById(R.id.actionBar_list), count = (TextView) main.findViewById(R.id.actionBar_count);
		// The action bar shows the selected list's name in capitals, and the count text starts
		// with the number of active tasks.
		assertEquals("WORK", name.getText().toString());
		assertTrue(count.getText().toString().startsWith("1"));
		listMenu(main);
		popupClick(R.id.rename);
		answer("Office");
		assertEquals("Office", work.name);
		waitFor(() -> server.lists.get(work.id).optString("name").equals("Office"));
		waitFor(() -> bar().equals("OFFICE / 1 active task"));
	}

	@Test
	public void deleteListTakesItsTasks() throws Exception {
		MainActivity main = openMain("ann@example.com");
		ListItem work = addList(main, "Work");
		ListItem home = addList(main, "Home");
		select(main, work);
		TaskItem task = quickAdd(main, "Report");
		listMenu(main);
		popupClick(R.id.delete);
		dialogClick(R.id.ok);
		// The deleted list gets a positive deleted value and its tasks are flagged deleted. The
		// selection then falls back to Inbox.
		assertTrue(work.deleted > 0);
		assertTrue(task.deleted);
		assertEquals("Inbox", App.Lists.records.get(App.Lists.selected).name);
		waitFor(() -> !server.lists.get(work.id).optString("deleted").equals("false"));
		// Once the server has it, the menu shows the lists that are left.
		waitFor(() -> names(main).equals(Arrays.asList("Inbox", "Home")));
		// Without the server, a deleted list waits in the records: the menu shows and selects the lists after it.
		ListItem gym = addList(main, "Gym");
		server.stop();
		select(main, home);
		listMenu(main);
		popupClick(R.id.delete);
		dialogClick(R.id.ok);
		waitFor(() -> names(main).equals(Arrays.asList("Inbox", "Gym")));
		select(main, gym);
		assertEquals(gym.id, App.Lists.getSelectedId());
	}

	@Test
	public void deleteDoneAndDeleteAllInList() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem done = quickAdd(main, "Done one");
		TaskItem open = quickAdd(main, "Open one");
		tick("Done one");
		assertTrue(done.completed > 0);
		listMenu(main);
		popupClick(R.id.deleteDone);
		dialogClick(R.id.ok);
		assertTrue(done.deleted);
		assertTrue(!open.deleted);
		// The first request puts back the bar it saw; the next change waits for it, as a user sees it.
		waitFor(() -> !bar().startsWith("SYNC"));
		listMenu(main);
		popupClick(R.id.empty);
		dialogClick(R.id.ok);
		assertTrue(open.deleted);
		assertEquals(0, App.Tasks.getCount());
		// With no tasks left, the tasks list still holds one child, so its child count is 1, not
		// 0.
		assertEquals(1, App.tasksUI.tasks_tasksList.getChildCount());
		waitFor(() -> server.tasks.get(open.id).optString("deleted").equals("true") && bar().equals("INBOX / No active tasks"));
	}

	@Test
	public void reorderByDragAfterDeleteAndAdd() throws Exception {
		MainActivity main = openMain("ann@example.com");
		ListItem work = addList(main, "Work");
		addList(main, "Home");
		select(main, work);
		listMenu(main);
		popupClick(R.id.delete);
		dialogClick(R.id.ok);
		// Waiting until the deleted list leaves the records keeps it out of the positions the drag
		// below assigns.
		waitFor(() -> !App.Lists.records.contains(work));
		ListItem gym = addList(main, "Gym");
		String inbox = App.Lists.records.get(0).id;
		// Dragging by -2 moves Gym from the third row to the first, giving Gym, Inbox, Home. Gym
		// gets pos 0 and Inbox pos 1.
		drag((android.widget.ListView) main.findViewById(R.id.lists_listsList), row(main, "Gym"), -2);
		assertEquals(Arrays.asList("Gym", "Inbox", "Home"), names(main));
		assertEquals(0, gym.pos);
		waitFor(() -> server.lists.get(inbox).optInt("pos") == 1 && server.lists.get(gym.id).optInt("pos") == 0);
		// Reloading from storage shows that the new order was saved as well as shown.
		App.Lists.loadFromStorage();
		assertEquals("Gym", App.Lists.records.get(0).name);
	}
}
