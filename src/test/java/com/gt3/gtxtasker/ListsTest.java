package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ListsTest extends AppTestBase {

	private void answer(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtInput)).setText(text);
		dialogClick(R.id.ok);
	}

	private ListItem addList(MainActivity main, String name) {
		main.findViewById(R.id.lists_addList).performClick();
		answer(name);
		return App.Lists.records.get(App.Lists.records.size() - 1);
	}

	/** Clicks the list's row in the lists menu. */
	private void select(MainActivity main, ListItem list) {
		android.widget.ListView lv = (android.widget.ListView) main.findViewById(R.id.lists_listsList);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(list.name)) row.findViewById(R.id.container).performClick();
		}
		idle();
	}

	@Test
	public void addRenameSelect() throws Exception {
		MainActivity main = openMain("ann@example.com");
		main.findViewById(R.id.lists_addList).performClick();
		answer("");
		assertEquals("Please enter list name!", dialogText());
		ListItem work = addList(main, "Work");
		assertEquals("Work", work.name);
		waitFor(() -> server.lists.containsKey(work.id));
		select(main, work);
		assertEquals(work.id, App.Lists.getSelectedId());
		quickAdd(main, "Report");
		TextView name = (TextView) main.findViewById(R.id.actionBar_list), count = (TextView) main.findViewById(R.id.actionBar_count);
		assertEquals("WORK", name.getText().toString());
		assertTrue(count.getText().toString().startsWith("1"));
		App.ListsUI_2.showListMenu(0, 0);
		popupClick(R.id.rename);
		answer("Office");
		assertEquals("Office", work.name);
		waitFor(() -> server.lists.get(work.id).optString("name").equals("Office"));
	}

	@Test
	public void deleteListTakesItsTasks() throws Exception {
		MainActivity main = openMain("ann@example.com");
		ListItem work = addList(main, "Work");
		select(main, work);
		TaskItem task = quickAdd(main, "Report");
		App.ListsUI_2.showListMenu(0, 0);
		popupClick(R.id.delete);
		dialogClick(R.id.ok);
		assertTrue(work.deleted > 0);
		assertTrue(task.deleted);
		assertEquals("Inbox", App.Lists.records.get(App.Lists.selected).name);
		waitFor(() -> !server.lists.get(work.id).optString("deleted").equals("false"));
	}

	@Test
	public void deleteDoneAndDeleteAllInList() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem done = quickAdd(main, "Done one");
		TaskItem open = quickAdd(main, "Open one");
		App.Tasks.toggleCompleted(done.id);
		App.ListsUI_2.showListMenu(0, 0);
		popupClick(R.id.deleteDone);
		dialogClick(R.id.ok);
		assertTrue(done.deleted);
		assertTrue(!open.deleted);
		App.ListsUI_2.showListMenu(0, 0);
		popupClick(R.id.empty);
		dialogClick(R.id.ok);
		assertTrue(open.deleted);
		assertEquals(0, App.Tasks.getCount());
		assertEquals(1, App.TasksUI_2.tasks_tasksList.getChildCount());
	}

	@Test
	public void reorderSavesPositions() throws Exception {
		MainActivity main = openMain("ann@example.com");
		ListItem work = addList(main, "Work");
		String inbox = App.Lists.records.get(0).id;
		App.Lists.swapItems(0, 1);
		App.Lists.setPositions();
		assertEquals(0, work.pos);
		waitFor(() -> server.lists.get(inbox).optInt("pos") == 1);
		App.Lists.loadFromStorage();
		assertEquals("Work", App.Lists.records.get(0).name);
		assertNotEquals(inbox, App.Lists.records.get(0).id);
	}
}
