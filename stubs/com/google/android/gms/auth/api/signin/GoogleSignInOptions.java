/*
 * Stand-in for Google Play services sign-in (not served by any package registry; sign-in services
 * are not rebuilt). A plain stand-in that lets the app's code run: the sign-in intent it hands out
 * is answered by whoever handles it, and the result carries the account's "email" and "name"
 * extras of the intent that comes back.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new String[] { "profile" });
	private final String[] scopes;

	private GoogleSignInOptions(String[] scopes) {
		this.scopes = scopes;
	}

	public String[] getScopeArray() { return scopes; }

	public static class Builder {
		private String[] scopes;

		public Builder(GoogleSignInOptions base) { scopes = base.scopes; }

		public Builder requestEmail() {
			scopes = new String[] { scopes[0], "email" };
			return this;
		}

		public GoogleSignInOptions build() { return new GoogleSignInOptions(scopes); }
	}
}
