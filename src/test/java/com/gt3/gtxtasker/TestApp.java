package com.gt3.gtxtasker;

import java.lang.reflect.Field;

import syncserver.SyncServer;

/**
 * The application under test: each test gets fresh app singletons and a fresh sync server on
 * 127.0.0.1, set in the app's own "options" preferences before the application starts.
 */
public class TestApp extends GTXTaskerApplication {
	public static SyncServer server;
	public static String url;

	@Override
	public void onCreate() {
		try {
			for (Class<?> c : new Class<?>[] { OPTIONS.class, LISTS.class, TASKS.class, ListsUI.class, TasksUI.class, UI.class, AdvancedAdd.class, TaskEdit.class }) {
				Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			}
			if (server != null) server.stop();
			server = new SyncServer();
			url = "http://127.0.0.1:" + server.start(0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		getSharedPreferences("options", MODE_PRIVATE).edit().putString("syncServers", "[" + url + "]").putString("serverUrl", url).commit();
		super.onCreate();
	}
}
