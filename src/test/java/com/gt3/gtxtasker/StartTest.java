package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void newInstallOpensLogin() throws Exception {
		Activity main = launch();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Activity login = start(LoginActivity.class, next);
		assertTrue(login.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void loggedInUserSeesListsFromStorage() throws Exception {
		account("ann@example.com", "secret1");
		loginStored("ann@example.com", "secret1");
		App.Lists.records.clear();
		MainActivity main = (MainActivity) launch();
		assertEquals(1, App.Lists.records.size());
		TextView listName = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionBar_list);
		waitFor(() -> listName.getText().toString().equals("INBOX"));
		// The wallpaper behind the tasks, and its blurred copy behind the lists menu.
		assertTrue(((android.widget.ImageView) main.findViewById(R.id.imgBackground)).getDrawable() != null);
		assertTrue(((android.widget.ImageView) main.findViewById(R.id.lists_mainContainer)).getDrawable() != null);
		assertTrue(App.blurredBackground != null && !App.blurredBackground.isRecycled());
	}
}
