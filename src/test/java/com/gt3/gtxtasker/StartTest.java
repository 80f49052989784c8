/*
 * Checks how the app starts under Robolectric. On a fresh install, the launcher activity hands off
 * to the login screen and finishes. With a stored login, the main screen opens with its lists, its
 * wallpaper and blurred copy, and the account avatar. Both tests go through the launch and start
 * helpers of AppTestBase. The second test gives the server account an avatar before logging in, so
 * the main screen has a file to decode.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class StartTest extends AppTestBase {

	@Test
	public void newInstallOpensLogin() throws Exception {
		Activity main = launch();
		// getNextStartedActivity removes the intent the launcher started, and on a new install it
		// must name LoginActivity.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		Activity login = start(LoginActivity.class, next);
		assertTrue(login.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loggedInUserSeesListsFromStorage() throws Exception {
		// An avatar, which the main screen decodes from the file the login wrote.
		android.graphics.Bitmap avatar = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		avatar.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		// The avatar is put on the server account as a data URL: the PNG bytes in Base64 after the
		// "data:image/png;base64," prefix.
		account("ann@example.com", "secret1").avatarData = "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray());
		loginStored("ann@example.com", "secret1");
		// Clearing the lists before launch means the single record asserted below was read from
		// storage by the main screen.
		App.Lists.records.clear();
		MainActivity main = (MainActivity) launch();
		assertEquals(1, App.Lists.records.size());
		TextView listName = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionBar_list);
		// The action bar title is filled after launch, so the test polls until it reads the inbox
		// name in capitals.
		waitFor(() -> listName.getText().toString().equals("INBOX"));
		// The wallpaper behind the tasks, and its blurred copy behind the lists menu.
		assertTrue(((android.widget.ImageView) main.findViewById(R.id.imgBackground)).getDrawable() != null);
		assertTrue(((android.widget.ImageView) main.findViewById(R.id.lists_mainContainer)).getDrawable() != null);
		assertTrue(App.blurredBackground != null && !App.blurredBackground.isRecycled());
		// The avatar is loaded after the screen is up, so it is awaited rather than asserted.
		waitFor(() -> App.avatar != null);
	}
}
