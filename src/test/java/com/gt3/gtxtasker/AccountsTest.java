/*
 * Drives the login, register, Google, Facebook and password recovery screens against the stub sync
 * server from AppTestBase. Each test checks both what the user sees, through the top dialog's
 * text, and what the server stored in server.users. Server answers arrive on other threads, so
 * steps that wait on them go through waitFor, while input checks that finish inside the click are
 * asserted at once.
 */
package com.gt3.gtxtasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.gms.auth.api.Auth;

import org.junit.Test;

public class AccountsTest extends AppTestBase {

	/**
	 * The test relies on the launcher activity, with no logged-in user, starting the login screen
	 * next; that intent is then started as LoginActivity.
	 */
	private LoginActivity openLogin() throws Exception {
		Activity main = launch();
		return start(LoginActivity.class, shadowOf(main).getNextStartedActivity());
	}

	private void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The login screen gets the register screen's result and logs in with it. */
	private void finishRegistration(LoginActivity login, RegisterActivity register, Intent registerIntent) throws Exception {
		// Registration answers on another thread, so the register screen finishes only after the
		// server replies.
		waitFor(() -> register.isFinishing());
		// Robolectric does not pass results between activities by itself, so the register screen's
		// result code and intent are handed to the login screen here, as Android would.
		shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(App.Options.User.userLogged);
		// A fresh account is expected to come back from the server with Inbox as its first list.
		assertEquals("Inbox", App.Lists.records.get(0).name);
	}

	@Test
	public void registerThenLogIn() throws Exception {
		LoginActivity login = openLogin();
		login.onRegisterClick(null);
		Intent registerIntent = shadowOf(login).getNextStartedActivity();
		RegisterActivity register = start(RegisterActivity.class, registerIntent);
		type(register, R.id.name, "Ann");
		type(register, R.id.email, "ann@example.com");
		// "short" has 5 characters, one below the 6 the message asks for, so the check fails
		// before anything is sent and no account exists.
		type(register, R.id.password, "short");
		register.onRegisterClick(null);
		assertEquals("Please enter a password (at least 6 characters)!", dialogText());
		assertFalse(server.users.containsKey("ann@example.com"));
		// This password has 8 characters, including a trailing space, and passes the length check.
		type(register, R.id.password, "secret1 ");
		register.onRegisterClick(null);
		finishRegistration(login, register, registerIntent);
		assertEquals("ann@example.com", App.Options.User.Email);
	}

	@Test
	public void loginChecksPasswordAndLandsOnMainScreen() throws Exception {
		account("bob@example.com", "secret1");
		LoginActivity login = openLogin();
		type(login, R.id.email, "bob@example.com");
		login.findViewById(R.id.btnLogin).performClick();
		// With the password empty, the dialog appears at once without a server call.
		assertEquals(App.getString(R.string.login_enterEmailPassword), dialogText());
		type(login, R.id.password, "wrong12");
		login.findViewById(R.id.btnLogin).performClick();
		// A wrong password is rejected only by the server's answer, so the test waits for the
		// dialog.
		waitFor(() -> dialogText().equals(App.getString(R.string.login_userEmailIncorrect)));
		assertFalse(App.Options.User.userLogged);
		type(login, R.id.password, "secret1");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		MainActivity main = start(MainActivity.class, shadowOf(login).getNextStartedActivity());
		assertEquals("bob@example.com", App.Options.User.Email);
		assertEquals(server.users.get("bob@example.com").token, App.Options.User.Token);
		assertTrue(main.findViewById(R.id.tasks_taskList) != null);
	}

	@Test
	public void registerFromGoogleAccountAsksForPassword() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.google_login).performClick();
		Intent signIn = shadowOf(login).getNextStartedActivity();
		assertEquals(Auth.GoogleSignInApi.ACTION_SIGN_IN, signIn.getAction());
		// Stands in for the Google sign-in result: the email and name extras are what the login
		// screen reads to prefill registration.
		shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("email", "cat@example.com").putExtra("name", "Cat"));
		Intent registerIntent = shadowOf(login).getNextStartedActivity();
		assertTrue(registerIntent.getBooleanExtra("fromGoogle", false));
		RegisterActivity register = start(RegisterActivity.class, registerIntent);
		assertTrue(dialogText().startsWith("Your account data was read from your Google account"));
		// The register screen asks for a password in a text input dialog, and this answers it.
		answer("secret1");
		finishRegistration(login, register, registerIntent);
		assertEquals("Cat", server.users.get("cat@example.com").name);
	}

	@Test
	public void facebookButtonStartsSdkAndRegisterCompletes() throws Exception {
		LoginActivity login = openLogin();
		login.findViewById(R.id.facebook_login).performClick();
		// Only the start of the Facebook activity is checked; the register intent below is built
		// by hand with the extras a Facebook login leads to.
		assertEquals("com.facebook.FacebookActivity", shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		Intent registerIntent = new Intent(login, RegisterActivity.class).putExtra("fromSocial", true).putExtra("fromFacebook", true)
				.putExtra("email", "dan@example.com").putExtra("name", "Dan");
		RegisterActivity register = start(RegisterActivity.class, registerIntent);
		assertTrue(dialogText().startsWith("Your account data was read from your Facebook account"));
		answer("secret1");
		waitFor(() -> register.isFinishing());
		// The account is stored with the password exactly as typed.
		assertEquals("secret1", server.users.get("dan@example.com").password);
	}

	@Test
	public void passwordRecoverySendsCodeThenResets() throws Exception {
		account("eve@example.com", "secret1");
		LoginActivity login = openLogin();
		login.onForgotPasswordClick(null);
		PasswordRecoveryActivity recovery = start(PasswordRecoveryActivity.class, shadowOf(login).getNextStartedActivity());
		type(recovery, R.id.email, "eve@example.com");
		recovery.onSendCodeClick(null);
		waitFor(() -> server.users.get("eve@example.com").resetCode != null);
		// A made-up code, checked at once with no waitFor, so the rejection shows before any
		// server round trip.
		type(recovery, R.id.code, "abc");
		recovery.onResetPasswordClick(null);
		assertEquals("The entered authorization code is invalid!", dialogText());
		// The real code is read from the stub server's user record, where the send-code request
		// left it.
		type(recovery, R.id.code, server.users.get("eve@example.com").resetCode);
		recovery.onResetPasswordClick(null);
		waitFor(() -> dialogText().startsWith("An email containing the new password"));
		// Reset replaces the old password.
		assertNotEquals("secret1", server.users.get("eve@example.com").password);
	}
}
