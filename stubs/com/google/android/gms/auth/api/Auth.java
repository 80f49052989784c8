/*
 * Stand-in for Google Play services sign-in (not served by any package registry; sign-in services
 * are not rebuilt). A plain stand-in that lets the app's code run: the sign-in intent it hands out
 * is answered by whoever handles it, and the result carries the account's "email" and "name"
 * extras of the intent that comes back.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();
	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi();

	public static class GoogleSignInApi {
		public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

		public Intent getSignInIntent(GoogleApiClient client) {
			return new Intent(ACTION_SIGN_IN);
		}

		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			if (data == null || data.getStringExtra("email") == null) return new GoogleSignInResult(null);
			return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("email"), data.getStringExtra("name")));
		}

		public PendingResult<Status> signOut(GoogleApiClient client) {
			return new PendingResult<Status>(new Status());
		}
	}
}
