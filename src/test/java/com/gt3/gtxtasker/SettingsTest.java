/*
 * Exercises the settings screens: the settings menu's links, general options and their upload to
 * the server, account edits with avatar, export and deletion, and the Pro purchase flow against
 * BillingService. Screens are started with the layout, title and initCallback extras. Each step
 * drives a control or handler, then checks the app's state, the server's stored account or the
 * dialog shown. BillingService.paid is a static flag that one test sets, so unpaid resets it after
 * every test.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.nineoldandroids.view.ViewHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.File;

public class SettingsTest extends AppTestBase {

	@After
	public void unpaid() {
		BillingService.paid = false;
	}

	private String nextStartedExtra(Activity a, String extra) {
		Intent next = shadowOf(a).getNextStartedActivity();
		// Returns the started activity's short class name, a colon, and the extra or nothing. For
		// example, .SettingsText: stands for a screen started without an initCallback.
		return next.getComponent().getShortClassName() + ":" + (next.hasExtra(extra) ? next.getStringExtra(extra) : "");
	}

	@Test
	public void settingsMenuOpensEachScreen() throws Exception {
		MainActivity main = openMain("ann@example.com");
		shadowOf(main).clickMenuItem(android.R.id.home);
		Settings settings = start(Settings.class, shadowOf(main).getNextStartedActivity());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.button4).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.button7).getVisibility());
		String[][] expected = { { "generalOptionsClick", ".SettingsOptions:initGeneralOptions" }, { "accountClick", ".SettingsOptions:initAccountOptions" },
				{ "beAProClick", ".SettingsOptions:initBeAPro" }, { "subscribedListsClick", ".SettingsOptions:initSubscribedLists" },
				{ "quickTipsClick", ".SettingsText:" }, { "aboutClick", ".SettingsText:" }, { "termsClick", ".SettingsText:" } };
		for (String[] e : expected) {
			// Each handler is looked up by name and called with a null view. If one started
			// nothing, nextStartedExtra would have no intent to read.
			Settings.class.getMethod(e[0], View.class).invoke(settings, (View) null);
			assertEquals(e[1], nextStartedExtra(settings, "initCallback"));
		}
		settings.termsClick(null);
		Activity terms = start(SettingsText.class, shadowOf(settings).getNextStartedActivity());
		assertEquals("Usage terms and conditions", ((android.support.v7.app.AppCompatActivity) terms).getSupportActionBar().getTitle());
	}

	@Test
	public void generalOptionsReachServer() throws Exception {
		MainActivity main = openMain("ann@example.com");
		SettingsOptions options = start(SettingsOptions.class, new Intent(App, SettingsOptions.class).putExtra("layout", R.layout.activity_options_settings)
				.putExtra("title", "General options").putExtra("initCallback", "initGeneralOptions"));
		options.findViewById(R.id.interfaceLanguage).performClick();
		// Language item 1 is stored as ro and switches the screen's texts at once, which the time
		// format label then shows.
		chooseItem(1);
		options.findViewById(R.id.dateFormat).performClick();
		// Date item 2 is stored as YMD and makes Tools.dateToString write year-month-day. Time
		// item 0 is stored as 24hours, so 17, 5 prints as 17:05.
		chooseItem(2);
		options.findViewById(R.id.timeFormat).performClick();
		chooseItem(0);
		// In Romanian from here on.
		assertEquals("24 de ore (17:30)", ((TextView) options.findViewById(R.id.timeFormat)).getText().toString());
		options.findViewById(R.id.weekFormat).performClick();
		// Week item 1 is stored as sunday, open-task item 0 sets openTaskTaps to 0, and
		// orientation item 2 is kept in prefs as 2.
		chooseItem(1);
		options.findViewById(R.id.optionsOpenTaskOn).performClick();
		chooseItem(0);
		options.findViewById(R.id.optionsScreenOrientation).performClick();
		chooseItem(2);
		// Clicking the sync sound turns it off, which is stored as 0 under sounds.sync.
		options.findViewById(R.id.soundSync).performClick();
		EditText label = (EditText) options.findViewById(R.id.label2);
		label.setText("Office");
		// Enter saves the text as the second label, which is stored at index 1 of labels and shown
		// by the main screen's label view.
		label.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		View sky = options.findViewById(R.id.background17);
		sky.performClick();
		// The chosen background is drawn at full alpha and the others, such as background1, at
		// half. The sky wallpaper goes to the server as sky.jpg.
		assertEquals(1.0f, ViewHelper.getAlpha(sky), 0.01);
		assertEquals(0.5f, ViewHelper.getAlpha(options.findViewById(R.id.background1)), 0.01);
		assertEquals(R.drawable.sky, App.Options.currentWallpaper);
		assertEquals("2026-12-18", Tools.dateToString(App, new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-18")));
		assertEquals("17:05", Tools.timeToString(App, 17, 5));
		assertEquals(0, App.openTaskTaps);
		assertEquals(2, App.prefs.getInt("screenOrientation", 0));
		// Back on the main screen, the changed options go to the server.
		controller.pause().stop().destroy();
		main.onResume();
		waitFor(() -> server.users.get("ann@example.com").accountOptions.optString("background").equals("sky.jpg"));
		JSONObject stored = server.users.get("ann@example.com").accountOptions;
		assertEquals("YMD", stored.getString("dateFormat"));
		assertEquals("24hours", stored.getString("timeFormat"));
		assertEquals("sunday", stored.getString("weekFormat"));
		assertEquals("ro", stored.getString("language"));
		assertEquals("0", stored.getJSONObject("sounds").getString("sync"));
		assertEquals("Office", stored.getJSONArray("labels").getString(1));
		assertEquals("Office", ((TextView) main.findViewById(R.id.dynalists_labelsLabel2)).getText().toString());
	}

	@Test
	public void accountEditAvatarExportAndDelete() throws Exception {
		openMain("ann@example.com");
		SettingsOptions account = start(SettingsOptions.class, new Intent(App, SettingsOptions.class).putExtra("layout", R.layout.activity_options_account)
				.putExtra("title", "Account").putExtra("initCallback", "initAccountOptions"));
		assertTrue(((TextView) account.findViewById(R.id.nameAndEmail)).getText().toString().contains("ann@example.com"));
		assertTrue(((TextView) account.findViewById(R.id.accountTypeAndSince)).getText().toString().startsWith("Free account since"));
		account.startEditAccountData(null);
		((EditText) account.findViewById(R.id.accountOptionsEditName)).setText("Anna");
		((EditText) account.findViewById(R.id.accountOptionsCurrentPassword)).setText("wrong12");
		account.accountOptionsSaveData(null);
		// A wrong current password makes the server refuse the whole change, including the name.
		waitFor(() -> dialogText().startsWith("Could not change data!"));
		((EditText) account.findViewById(R.id.accountOptionsCurrentPassword)).setText("secret1");
		((EditText) account.findViewById(R.id.newPassword)).setText("better1");
		((EditText) account.findViewById(R.id.newRepassword)).setText("better1");
		account.accountOptionsSaveData(null);
		waitFor(() -> server.users.get("ann@example.com").name.equals("Anna"));
		// After the change, the app's token must match the one the server holds.
		waitFor(() -> App.Options.User.Token.equals(server.users.get("ann@example.com").token));
		assertEquals("better1", server.users.get("ann@example.com").password);
		// Avatar from the camera, cropped and saved.
		account.onAvatarClick(null);
		chooseItem(0);
		// Camera item 0 starts an activity whose result carries the photo as the data extra. The
		// app then starts the crop screen, whose crop writes avatardata into the files dir.
		// Returning its result marks the options dirty.
		Intent camera = shadowOf(account).getNextStartedActivity();
		Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		shadowOf(account).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		Intent cropIntent = shadowOf(account).getNextStartedActivity();
		SettingsCrop crop = start(SettingsCrop.class, cropIntent);
		crop.onCropClick(null);
		assertTrue(new File(App.getFilesDir(), "avatardata").length() > 0);
		shadowOf(account).receiveResult(cropIntent, Activity.RESULT_OK, null);
		assertTrue(App.Options.dirtyOptions);
		// Export.
		account.optionsAccountDownloadData(null);
		assertTrue(dialogText().startsWith("JSON file saved as " + Environment.getExternalStorageDirectory()));
		// "JSON file saved as " is 19 characters including the trailing space, so substring(19) is
		// the file path.
		JSONObject exported = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(dialogText().substring(19)).toPath()), "UTF-8"));
		assertEquals("Inbox", exported.getJSONArray("lists").getJSONObject(0).getString("name"));
		// No tasks were added in this test, so the export holds the Inbox list and an empty tasks
		// array.
		assertEquals(0, exported.getJSONArray("tasks").length());
		// Delete the account.
		account.optionsAccountDeleteAccount(null);
		dialogClick(R.id.ok);
		// The password prompt needs the new password set above, not the old one.
		answer("better1");
		waitFor(() -> !server.users.containsKey("ann@example.com"));
		waitFor(() -> !App.Options.User.userLogged);
		assertEquals(0, App.Lists.records.size());
		// Deleting the account logs out, clears the lists and starts LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void beAProEndsUnpaidAndServerRefuses() throws Exception {
		openMain("ann@example.com");
		SettingsOptions account = start(SettingsOptions.class, new Intent(App, SettingsOptions.class).putExtra("layout", R.layout.activity_options_account)
				.putExtra("title", "Account").putExtra("initCallback", "initAccountOptions"));
		account.goProUpgradeClick(null);
		SettingsOptions pro = start(SettingsOptions.class, shadowOf(account).getNextStartedActivity());
		pro.pro11Click(null);
		idle();
		// While unpaid, the purchase shows no dialog and leaves nothing owned.
		assertEquals("", dialogText());
		assertTrue(BillingService.getOwned().isEmpty());
		// Paid (set by this test only): the purchase is consumed and the server refuses it.
		BillingService.paid = true;
		pro.pro112Click(null);
		// Once paid, the purchase is consumed at once. The server then refuses it, so the account
		// stays free.
		assertTrue(BillingService.getOwned().isEmpty());
		waitFor(() -> dialogText().startsWith("Your purchase cannot be confirmed!"));
		assertFalse(server.users.get("ann@example.com").isPro);
	}
}
