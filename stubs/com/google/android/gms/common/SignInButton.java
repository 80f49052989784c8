/*
 * Stand-in for Google Play services sign-in (not served by any package registry; sign-in services
 * are not rebuilt). A plain stand-in that lets the app's code run: the sign-in intent it hands out
 * is answered by whoever handles it, and the result carries the account's "email" and "name"
 * extras of the intent that comes back.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {
	public static final int SIZE_WIDE = 1;
	public static final int COLOR_LIGHT = 1;

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, 24, 0, 24);
		label.setBackgroundColor(0xFFFFFFFF);
		label.setTextColor(0xFF444444);
		label.setText("Sign in with Google");
		label.setDuplicateParentStateEnabled(true);
		addView(label);
		setClickable(true);
	}

	public void setSize(int size) { }
	public void setColorScheme(int scheme) { }
	public void setScopes(String[] scopes) { }
}
