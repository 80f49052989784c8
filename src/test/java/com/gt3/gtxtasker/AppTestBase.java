package com.gt3.gtxtasker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.facebook.FacebookSdk;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import syncserver.SyncServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up: the app as Android starts it, the stub sync server, Facebook's calls kept off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AppTestBase {
	protected GTXTaskerApplication App;
	protected SyncServer server;

	@Before
	public void setUpApp() {
		com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
		FacebookSdk.setExecutor(new Executor0());
		App = (GTXTaskerApplication) RuntimeEnvironment.getApplication();
		server = TestApp.server;
	}

	static class Executor0 implements java.util.concurrent.Executor {
		public void execute(Runnable command) { }
	}

	/** Starts the launcher activity that the manifest names, as the home screen does. */
	protected Activity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(App.getPackageName());
		ResolveInfo info = App.getPackageManager().resolveActivity(main, 0);
		main.setClassName(App, info.activityInfo.name);
		return start(Class.forName(info.activityInfo.name).asSubclass(Activity.class), main);
	}

	/** The controller of the activity started last, to pause and resume it. */
	protected org.robolectric.android.controller.ActivityController<? extends Activity> controller;

	protected <T extends Activity> T start(Class<T> type, Intent intent) {
		org.robolectric.android.controller.ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		controller = c;
		T activity = c.get();
		idle();
		return activity;
	}

	/** Runs what is due on the main looper, with a little time for the server's answers. */
	protected void idle() {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			sleep(20);
		}
	}

	/** Idles the main looper until the condition holds (the server answers on other threads). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	/** A registered, logged-in user on the main screen. */
	protected MainActivity openMain(String email) throws Exception {
		account(email, "secret1");
		loginStored(email, "secret1");
		MainActivity main = (MainActivity) launch();
		waitFor(() -> !App.listsUI.getActionBarText()[0].startsWith("SYNC"));
		return main;
	}

	/** Adds a task through the quick add field, as typing it and pressing Enter does. */
	protected TaskItem quickAdd(MainActivity main, String name) {
		android.widget.EditText field = (android.widget.EditText) main.findViewById(R.id.quickAdd);
		field.setText(name);
		field.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
		idle();
		for (TaskItem t : App.Tasks.records) if (t.name.equals(name)) return t;
		return null;
	}

	/** The action bar's list name and count. */
	protected String bar() {
		String[] text = App.listsUI.getActionBarText();
		return text[0] + " / " + text[1];
	}

	/** Types the answer into the text input dialog on top and confirms it. */
	protected void answer(String text) {
		((android.widget.EditText) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.txtInput)).setText(text);
		dialogClick(R.id.ok);
	}

	/** Adds a list through the lists menu's add button. */
	protected ListItem addList(MainActivity main, String name) {
		main.findViewById(R.id.lists_addList).performClick();
		answer(name);
		return App.Lists.records.get(App.Lists.records.size() - 1);
	}

	/** The row of the lists menu that shows this name. */
	protected android.view.View row(MainActivity main, String name) {
		android.widget.ListView lists = (android.widget.ListView) main.findViewById(R.id.lists_listsList);
		for (int i = 0; i < lists.getChildCount(); i++) {
			if (((android.widget.TextView) lists.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) return lists.getChildAt(i).findViewById(R.id.container);
		}
		return null;
	}

	/** Touches the menu button of the selected list's row in the lists menu, as lifting a finger off it does. */
	protected void listMenu(MainActivity main) {
		android.widget.ListView lists = (android.widget.ListView) main.findViewById(R.id.lists_listsList);
		for (int i = 0; i < lists.getChildCount(); i++) {
			android.view.View options = lists.getChildAt(i).findViewById(R.id.options);
			if (options.getVisibility() == android.view.View.VISIBLE) options.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		}
		idle();
	}

	/** Drags the row holding the pressed view by rows (up when negative): touch, long press, move, lift. */
	protected void drag(android.widget.ListView list, android.view.View pressed, int rows) {
		android.view.View row = pressed;
		while (row.getParent() != list) row = (android.view.View) row.getParent();
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
		pressed.performLongClick();
		for (int i = 0; i < Math.abs(rows); i++) {
			y += Integer.signum(rows) * row.getHeight() * 1.2f;
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 10, y, 0));
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, y, 0));
		idle();
	}

	/** Posts a change as the app on another of the user's devices would, with its account and sync stamps. */
	protected JSONObject otherDevice(String email, String endpoint, String field, Object value) throws Exception {
		SyncServer.User u = server.users.get(email);
		return post(endpoint, "email=" + email + "&token=" + u.token + "&lastSync=" + u.lastSync + "&lastOptionsSync=" + u.lastOptionsSync
				+ "&" + field + "=" + java.net.URLEncoder.encode(value.toString(), "UTF-8"));
	}

	/** Clicks an item of the list dialog on top. */
	protected void chooseItem(int item) {
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/** Clicks an entry of the popup menu on top. */
	protected void popupClick(int id) {
		shadowOf(App).getLatestPopupWindow().getContentView().findViewById(id).performClick();
		idle();
	}

	/** The message of the dialog on top (message box, confirm box or text input). */
	protected String dialogText() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : ((android.widget.TextView) d.findViewById(R.id.txtMessage)).getText().toString();
	}

	/** Clicks a button of the dialog on top. */
	protected void dialogClick(int id) {
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(id).performClick();
		idle();
	}

	private static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { }
	}

	/** Registers an account on the server, as the app's register screen would. */
	protected SyncServer.User account(String email, String password) throws Exception {
		post("register", "name=Tester&email=" + email + "&password=" + password);
		return server.users.get(email);
	}

	/** Logs in as the login screen does and keeps the answer on the device, as it does. */
	protected JSONObject loginStored(String email, String password) throws Exception {
		JSONObject answer = post("login", "email=" + email + "&password=" + password);
		App.Options.fromServerString(answer.optString("options"));
		App.Lists.fromServerString(answer.optString("lists"));
		App.Tasks.fromServerString(answer.optString("tasks"));
		return answer;
	}

	protected JSONObject post(String endpoint, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(TestApp.url + "/" + endpoint).openConnection();
		con.setDoOutput(true);
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		InputStream in = con.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
		return new JSONObject(body.toString("UTF-8"));
	}
}
