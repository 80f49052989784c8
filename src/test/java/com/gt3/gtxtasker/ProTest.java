/*
 * Checks the Pro-only features. Free accounts get a notice, while Pro accounts on the sync server
 * share and subscribe to lists, keep attachments in step with the server, and assign tasks to team
 * members. Accounts and their Pro or team state are set on the server before logging in.
 * loginStored switches the app between accounts mid-test, so one test can play both sides of a
 * share or an assignment. Settings screens are started through screen or the intent the app
 * started, and rowButton supplies their row buttons, whose tags carry the data the click handlers
 * act on.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;

import syncserver.SyncServer;

public class ProTest extends AppTestBase {

	/**
	 * Starts the settings screen with the given layout and passes the name of its init method as
	 * the initCallback extra. The title is left empty.
	 */
	private SettingsOptions screen(int layout, String init) {
		return start(SettingsOptions.class, new Intent(App, SettingsOptions.class).putExtra("layout", layout).putExtra("title", "").putExtra("initCallback", init));
	}

	private View rowButton(SettingsOptions s, int row, int id) throws Exception {
		ListView users = (ListView) s.findViewById(R.id.lvUsers);
		// Waits until the adapter holds at least row + 1 rows, then builds that row afresh with
		// getView. The returned button is therefore not one on screen, but it carries the same
		// tag.
		waitFor(() -> users.getAdapter() != null && users.getAdapter().getCount() > row);
		return users.getAdapter().getView(row, null, users).findViewById(id);
	}

	private void wifi() {
		ConnectivityManager cm = (ConnectivityManager) App.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected Wi-Fi one, so the attachment upload below goes out.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void freeAccountsGetTheProNotice() throws Exception {
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Doc");
		App.tasksUI.showTaskMenu(0, 0, task.id);
		// Attachments, sharing and the subscribed lists screen each stop a free account with the
		// Pro notice.
		popupClick(R.id.addAttachment);
		assertTrue(dialogText().contains("only for Pro accounts"));
		listMenu(main);
		popupClick(R.id.share);
		assertTrue(dialogText().contains("only for Pro accounts"));
		SettingsOptions subscribed = screen(R.layout.activity_options_subscribed, "initSubscribedLists");
		assertEquals(View.VISIBLE, subscribed.findViewById(R.id.txtOnlyPro).getVisibility());
	}

	@Test
	public void shareMuteRemoveAndSubscribe() throws Exception {
		account("bob@example.com", "secret1").isPro = true;
		server.users.get("bob@example.com").avatarData = "data:image/png;base64,iVBORw0KGgo=";
		// Pro is the server's word, which the app gets when logging in.
		account("ann@example.com", "secret1").isPro = true;
		MainActivity main = openMain("ann@example.com");
		TaskItem task = quickAdd(main, "Shared task");
		listMenu(main);
		popupClick(R.id.share);
		SettingsOptions share = start(SettingsOptions.class, shadowOf(main).getNextStartedActivity());
		// A null view is enough here: the handler opens the e-mail prompt that answer then fills.
		share.sharedListAdd(null);
		answer("bob@example.com");
		waitFor(() -> server.shares.size() == 1);
		View mute = rowButton(share, 0, R.id.muteunmuteUser);
		// The mute button's tag is the action followed by the shared user's e-mail.
		assertEquals(Arrays.asList("mute", "bob@example.com"), mute.getTag());
		share.sharedListMuteUnmute(mute);
		dialogClick(R.id.ok);
		waitFor(() -> server.shares.get(0).muteUser);
		waitFor(() -> App.Lists.records.get(App.Lists.selected).isShared());
		// Bob, on his own device, sees the list, subscribes and gets its tasks.
		String annInbox = task.list;
		loginStored("bob@example.com", "secret1");
		SettingsOptions subscribed = screen(R.layout.activity_options_subscribed, "initSubscribedLists");
		View add = rowButton(subscribed, 0, R.id.add);
		// Element 1 of the add button's tag is the shared list's id.
		assertEquals(annInbox, ((java.util.List<?>) add.getTag()).get(1));
		subscribed.subscribedListSubscribe(add);
		dialogClick(R.id.ok);
		waitFor(() -> server.shares.get(0).subscribed);
		// The mute button gets a tag only after subscribing takes effect, so the test waits for
		// it.
		waitFor(() -> rowButton(subscribed, 0, R.id.muteunmute).getTag() != null);
		subscribed.subscribedListMuteUnmute(rowButton(subscribed, 0, R.id.muteunmute));
		dialogClick(R.id.ok);
		waitFor(() -> server.shares.get(0).mute);
		// A full sync brings down the subscribed list's tasks. The list then reports itself
		// subscribed, and its users field holds the owner's e-mail.
		App.Options.fullSync();
		waitFor(() -> App.Tasks.getById(task.id) != null);
		assertTrue(App.Lists.records.get(App.Lists.positionById(annInbox)).isSubscribed());
		assertEquals("ann@example.com", App.Lists.records.get(App.Lists.positionById(annInbox)).users);
		subscribed.subscribedListUnsubscribe(rowButton(subscribed, 0, R.id.remove));
		dialogClick(R.id.ok);
		waitFor(() -> !server.shares.get(0).subscribed);
		// Ann removes Bob.
		server.shares.get(0).subscribed = false;
		loginStored("ann@example.com", "secret1");
		// The inbox is selected again before the shared screen opens, as it was when the share was
		// made.
		App.Lists.setSelected(App.Lists.positionById(annInbox));
		SettingsOptions again = screen(R.layout.activity_options_shared, "initSharedLists");
		again.sharedListDeleteList(rowButton(again, 0, R.id.remove));
		dialogClick(R.id.ok);
		waitFor(() -> server.shares.isEmpty());
	}

	@Test
	public void attachmentsPickCaptureOpenRemoveAndTransfer() throws Exception {
		account("ann@example.com", "secret1").isPro = true;
		MainActivity main = openMain("ann@example.com");
		wifi();
		TaskItem task = quickAdd(main, "Receipts");
		// Pick a file.
		File picked = new File(App.getCacheDir(), "bill.pdf");
		FileOutputStream out = new FileOutputStream(picked);
		out.write("%PDF bill".getBytes());
		out.close();
		App.tasksUI.addAttachment(task.id);
		chooseItem(6);
		Intent pick = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// Attachments are kept as a JSON array on the task. Each entry's path maps through
		// Tools.attPath to the local copy.
		JSONObject first = new JSONArray(task.attachments).getJSONObject(0);
		assertEquals("bill.pdf", first.getString("file"));
		File local = new File(Tools.attPath(first.getString("path")));
		assertTrue(local.exists());
		// Uploaded over Wi-Fi.
		waitFor(() -> new JSONArray(App.Tasks.getById(task.id).attachments).getJSONObject(0).optString("uppd").equals("1"));
		assertTrue(server.files.containsKey(first.getString("path")));
		// Capture a photo.
		App.tasksUI.addAttachment(task.id);
		chooseItem(1);
		Intent capture = shadowOf(main).getNextStartedActivity();
		// The camera result carries no data, because the app has already chosen the target file in
		// selectedAttachment. The test writes the bytes there itself.
		File shot = new File(App.selectedAttachment.getPath());
		out = new FileOutputStream(shot);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(2, new JSONArray(task.attachments).length());
		// Download: the local copy is gone, the server's comes back.
		local.delete();
		// With the local copy deleted, attachmentsSync fetches it from the server again.
		App.Options.attachmentsSync();
		assertTrue(local.exists());
		// In the task editor: open the first attachment, then remove it, its file too.
		App.taskEdit.showEditor(task.id);
		android.widget.GridView grid = (android.widget.GridView) main.findViewById(R.id.taskEdit_attachments);
		assertEquals(2, grid.getAdapter().getCount());
		// A tap on a grid item opens a menu. Item 0 views the file with ACTION_VIEW on the local
		// path. Item 1 removes the attachment after confirmation, deleting both the local file and
		// the server copy.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		chooseItem(0);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(local.getPath(), view.getData().getPath());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		chooseItem(1);
		dialogClick(R.id.ok);
		assertFalse(local.exists());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, new JSONArray(task.attachments).length());
		waitFor(() -> !server.files.containsKey(first.getString("path")));
		// An audio file picked: its type follows the choice.
		File memo = new File(App.getCacheDir(), "memo.m4a");
		memo.createNewFile();
		App.tasksUI.addAttachment(task.id);
		chooseItem(4);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(memo)));
		assertEquals("audio/*", new JSONArray(task.attachments).getJSONObject(1).getString("type"));
	}

	@Test
	public void teamTaskReachesMembers() throws Exception {
		for (String email : new String[] { "ann@example.com", "bob@example.com" }) {
			SyncServer.User u = account(email, "secret1");
			u.isPro = true;
			// Both accounts are Pro members of one team owned by the first account, so each sees
			// the other in the team list.
			u.team = new JSONObject().put("name", "Sales").put("owner", "ann@example.com");
		}
		MainActivity main = openMain("ann@example.com");
		shadowOf(main).clickMenuItem(9);
		SettingsOptions team = start(SettingsOptions.class, shadowOf(main).getNextStartedActivity());
		View select = rowButton(team, 0, R.id.select);
		// Row 0's select button is tagged with the other member's e-mail.
		assertEquals("bob@example.com", select.getTag());
		team.teamMemberSelectClick(select);
		// After a member is chosen, assignTeamNext leads to the add form, and adding there sends
		// the task to the server.
		team.assignTeamNext(null);
		((EditText) main.findViewById(R.id.advancedAdd_task)).setText("Call the client");
		main.findViewById(R.id.advancedAdd_add_button).performClick();
		waitFor(() -> server.tasks.size() == 1);
		JSONObject sent = server.tasks.values().iterator().next();
		// byId holds the assigner's e-mail.
		assertEquals("ann@example.com", sent.getString("byId"));
		// Bob gets it in his inbox after a sync.
		loginStored("bob@example.com", "secret1");
		assertNotNull(App.Tasks.getById(sent.getString("id")));
		assertEquals("Call the client", App.Tasks.getById(sent.getString("id")).name);
		// Bob assigns one back while the server is down: he is told that it did not go out.
		shadowOf(main).clickMenuItem(9);
		SettingsOptions back = start(SettingsOptions.class, shadowOf(main).getNextStartedActivity());
		back.teamMemberSelectClick(rowButton(back, 0, R.id.select));
		// The server is stopped after the member is chosen, so only the add itself fails.
		server.stop();
		back.assignTeamNext(null);
		((EditText) main.findViewById(R.id.advancedAdd_task)).setText("Call back");
		main.findViewById(R.id.advancedAdd_add_button).performClick();
		waitFor(() -> dialogText().startsWith("Could not assign the task!"));
	}
}
