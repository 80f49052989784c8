package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import syncserver.SyncServer;

public class SyncTest extends AppTestBase {

	@Test
	public void changesFromAnotherDeviceArrive() throws Exception {
		MainActivity main = openMain("ann@example.com");
		SyncServer.User ann = server.users.get("ann@example.com");
		String inbox = App.Lists.records.get(0).id;
		// Another device adds a task and renames the list, later than this device's copy.
		long later = System.currentTimeMillis() + 60000;
		server.tasks.put("t9", new JSONObject().put("id", "t9").put("name", "From phone").put("list", inbox).put("op", Long.toString(later)).put("deleted", "false").put("completed", ""));
		server.lists.get(inbox).put("name", "Inbox (phone)").put("op", later);
		ann.lastSync += 10;
		shadowOf(main).clickMenuItem(8);
		waitFor(() -> App.Tasks.getById("t9") != null);
		assertEquals("From phone", App.Tasks.getById("t9").name);
		assertEquals("Inbox (phone)", App.Lists.records.get(0).name);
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
