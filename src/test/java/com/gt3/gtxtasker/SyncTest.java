package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


import org.json.JSONObject;
import org.junit.Test;

public class SyncTest extends AppTestBase {

	@Test
	public void changesFromAnotherDeviceArrive() throws Exception {
		MainActivity main = openMain("ann@example.com");
		String inbox = App.Lists.getSelectedId();
		ListItem work = addList(main, "Work");
		waitFor(() -> server.lists.containsKey(work.id));
		row(main, "Work").performClick();
		idle();
		assertEquals(work.id, App.Lists.getSelectedId());
		// Another device adds a task, renames the inbox, deletes the list selected here and changes an option.
		long later = System.currentTimeMillis() + 60000;
		otherDevice("ann@example.com", "deltasync-task-upsert", "task", new JSONObject().put("id", "t9").put("name", "From phone").put("list", inbox).put("op", Long.toString(later)).put("deleted", "false").put("completed", ""));
		otherDevice("ann@example.com", "deltasync-list-upsert", "list", new JSONObject(server.lists.get(inbox).toString()).put("name", "Inbox (phone)").put("op", later));
		otherDevice("ann@example.com", "deltasync-list-delete", "list_id", work.id);
		otherDevice("ann@example.com", "deltasync-options", "options", new JSONObject(server.users.get("ann@example.com").accountOptions.toString()).put("dateFormat", "YMD"));
		shadowOf(main).clickMenuItem(8);
		waitFor(() -> App.Tasks.getById("t9") != null);
		assertEquals("From phone", App.Tasks.getById("t9").name);
		assertEquals("Inbox (phone)", App.Lists.records.get(0).name);
		assertEquals(-1, App.Lists.positionById(work.id));
		// The inbox takes the vanished list's place, and the bar shows it once the options are in.
		waitFor(() -> App.Options.User.accountOptions.optString("dateFormat").equals("YMD") && bar().equals("INBOX (PHONE) / 1 active task"));
		assertEquals(inbox, App.Lists.getSelectedId());
		// With the server gone, the bar comes back after Sync now.
		server.stop();
		shadowOf(main).clickMenuItem(8);
		waitFor(() -> bar().equals("INBOX (PHONE) / 1 active task"));
	}

	@Test
	public void failoverKeepsEachRequestsEndpoint() throws Exception {
		MainActivity main = openMain("ann@example.com");
		// All sync servers but one are down: each request tries the others until it reaches that one.
		String[] servers = new String[30];
		java.util.Arrays.fill(servers, "http://127.0.0.1:1");
		servers[29] = TestApp.url;
		OPTIONS.syncServers = servers;
		// A task and a list added at once.
		android.widget.EditText field = (android.widget.EditText) main.findViewById(R.id.quickAdd);
		field.setText("Report");
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		ListItem work = addList(main, "Work");
		waitFor(() -> server.lists.containsKey(work.id) && server.tasks.size() == 1);
	}

	@Test
	public void optionsWithoutBackgroundApplyAndStay() throws Exception {
		account("ann@example.com", "secret1");
		// Another device with no background sends its options with an empty one.
		otherDevice("ann@example.com", "deltasync-options", "options", new JSONObject(server.users.get("ann@example.com").accountOptions.toString())
				.put("background", "").put("dateFormat", "YMD").put("labels", new org.json.JSONArray().put("Home")));
		loginStored("ann@example.com", "secret1");
		assertEquals("Home", App.Options.labels.optString(0));
		// As the next start reads them back.
		App.Options.loadFromStorage();
		assertEquals("YMD", App.Options.User.accountOptions.optString("dateFormat"));
	}

	@Test
	public void optionsGoUpWithDefaultSounds() throws Exception {
		openMain("ann@example.com");
		App.Options.User.accountOptions.remove("sounds");
		App.Options.labels.put(0, "Home");
		App.Options.sync();
		waitFor(() -> server.users.get("ann@example.com").accountOptions.optJSONArray("labels").optString(0).equals("Home"));
		assertEquals("1", server.users.get("ann@example.com").accountOptions.getJSONObject("sounds").optString("reminder"));
	}
}
