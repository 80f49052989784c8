package com.gt3.gtxtasker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not one of the tests): starts the app under Robolectric from its
 * launcher, with the stub sync server on 127.0.0.1. With -Dstart.email and -Dstart.password it
 * registers that account on the server if it is new and logs in through the login screen. It
 * saves the screen it opened to target/screen.png and prints the screen's visible texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		String email = System.getProperty("start.email", ""), password = System.getProperty("start.password", "");
		Activity shown = launch();
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null) shown = start(LoginActivity.class, next);
		if (!email.isEmpty()) {
			if (!server.users.containsKey(email)) account(email, password);
			((EditText) shown.findViewById(R.id.email)).setText(email);
			((EditText) shown.findViewById(R.id.password)).setText(password);
			shown.findViewById(R.id.btnLogin).performClick();
			final Activity login = shown;
			waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
			shown = start(MainActivity.class, shadowOf(login).getNextStartedActivity());
			final Activity main = shown;
			waitFor(() -> !((TextView) main.findViewById(R.id.actionBar_list)).getText().toString().startsWith("SYNC"));
		}
		View decor = shown.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + shown.getClass().getSimpleName() + ", saved to " + png.getAbsolutePath());
		printTexts(decor);
	}

	private void printTexts(View v) {
		if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.length() > 0) System.out.println("  " + t);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
