/*
 * Stand-in for Google Play services sign-in (not served by any package registry; sign-in services
 * are not rebuilt). A plain stand-in that lets the app's code run: the sign-in intent it hands out
 * is answered by whoever handles it, and the result carries the account's "email" and "name"
 * extras of the intent that comes back.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	private final String email, displayName;

	public GoogleSignInAccount(String email, String displayName) {
		this.email = email;
		this.displayName = displayName;
	}

	public String getEmail() { return email; }
	public String getDisplayName() { return displayName; }
}
