/*
 * Shows the sign-in screen and offers three ways in: email and password posted to the server's
 * "login" call, or Google or Facebook sign-in, which only collect an email and name and pass them
 * to RegisterActivity. A successful login loads the server's options, lists and tasks strings into
 * the application object, then starts MainActivity on a fresh task and closes this screen. init
 * creates the Google client and the Facebook callback manager, and onActivityResult reads both.
 * When the register screen returns a result, onActivityResult fills the login fields and clicks
 * the login button, so registering leads straight into a login.
 */
package com.gt3.gtxtasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    /**
     * Request codes that tell onActivityResult which started activity is returning; the values
     * only need to differ from each other.
     */
    private final int REQUEST_REGISTER = 10;
    private final int REQUEST_PASSWORD_RECOVERY = 20;
    private final int RC_SIGN_IN = 30;

    private GTXTaskerApplication App;
    private Context Ctx;
    /**
     * Created in init; onActivityResult passes every result to it so the Facebook button's
     * callback can run.
     */
    CallbackManager callbackManager;

    /**
     * Built in init; it supplies the Google sign-in intent and is used to sign out right after the
     * account is read.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialized before setContentView, because the inflated layout contains a Facebook
        // LoginButton that needs the SDK ready.
        FacebookSdk.sdkInitialize(getApplicationContext());
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // A sample size of 2 decodes the background at half its width and height, a quarter of the
        // pixels, which reduces the bitmap's memory use.
        bmOptions.inSampleSize = 2;
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.flower2, bmOptions);
        setContentView(R.layout.activity_login);
        ImageView imgBackground = (ImageView) findViewById(R.id.imgBackground);
        imgBackground.setImageBitmap(background);
        init();
        setActions();
    }

    /**
     * SignInButton offers no text setter here, so this walks its children and restyles the first
     * TextView it finds, then stops; if no child is a TextView, the button is left unchanged.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextSize(14);
                tv.setTypeface(null, Typeface.BOLD);
                tv.setText(buttonText);
                break;
            }
        }
    }

    public void init() {
        Ctx = this;
        App = (GTXTaskerApplication) getApplication();
        // setStatusBarColor exists only from API 21; it takes effect only when the window draws
        // system bar backgrounds and the status bar is not translucent, hence the two flag calls.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0xFF0974AC);
        }
        //Google+
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
            .build();
        SignInButton loginWithGoogle = (SignInButton) findViewById(R.id.google_login);
        loginWithGoogle.setSize(SignInButton.SIZE_WIDE);
        loginWithGoogle.setColorScheme(SignInButton.COLOR_LIGHT);
        // Uses the scopes from the same options object, so the button matches what the client
        // requests.
        loginWithGoogle.setScopes(gso.getScopeArray());
        // The trailing spaces are part of the label text that is shown.
        setGooglePlusButtonText(loginWithGoogle, "Register with Google       ");
        loginWithGoogle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }
        });
        //Facebook
        LoginButton loginWithFacebook = (LoginButton) findViewById(R.id.facebook_login);
        callbackManager = CallbackManager.Factory.create();
        // The "email" permission is requested so that the Graph request below can return an email
        // address.
        loginWithFacebook.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginWithFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After a Facebook login, asks the Graph API for the user's profile; the callback
                // runs later, when the asynchronous request completes.
                GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            String email = "";
                            String name = "";
                            // If either field is missing or object is null, the catch empties
                            // email, so the error branch below runs. Example: a profile with an
                            // email but no "name" still ends with email "" and shows the message.
                            try {
                                email = object.getString("email");
                                name = object.getString("name");
                            } catch (Exception e) {
                                email = "";
                            }
                            try {
                                // Logs out of Facebook at once, so the app keeps no Facebook
                                // session and the next button press starts a new login.
                                LoginManager.getInstance().logOut();
                            } catch (Exception e) { }
                            if (email.equals("")) {
                                Tools.messageBox(Ctx, "Could not get facebook account data!");
                            } else {
                                Intent register = new Intent(LoginActivity.this, RegisterActivity.class);
                                // Tells RegisterActivity that the data came from a social login,
                                // and from which provider, along with the prefilled email and
                                // name.
                                register.putExtra("fromSocial", true);
                                register.putExtra("fromFacebook", true);
                                register.putExtra("email", email);
                                register.putExtra("name", name);
                                startActivityForResult(register, REQUEST_REGISTER);
                            }
                        }
                    }
                );
                Bundle parameters = new Bundle();
                // Asks for several profile fields, but only email and name are read in the
                // callback.
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                Tools.messageBox(Ctx, "Could not get facebook account data!");
            }
        });
    }

    private void setActions() {
        IconButton btnLogin = (IconButton) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                EditText email = (EditText) findViewById(R.id.email);
                EditText password = (EditText) findViewById(R.id.password);
                // Only the email is trimmed for this emptiness check, so a password of spaces
                // passes; the email is then sent untrimmed.
                if ((email.getText().toString().trim().length() == 0) || (password.getText().toString().length() == 0)) {
                    Tools.messageBox(Ctx, App.getString(R.string.login_enterEmailPassword));
                } else {
                    RequestParams params = new RequestParams();
                    params.put("email", email.getText().toString());
                    params.put("password", password.getText().toString());
                    // The application's push type and token are sent along with the credentials.
                    params.put("push_type", App.push_type);
                    params.put("push_token", App.push_token);
                    serverRpc.post("login", params, new JsonHttpResponseHandler() {
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // A missing "response" key falls back to the invalid value, so only an
                            // exact "GTT_LOGIN_OK" counts as success.
                            if (response.optString("response", "GTT_LOGIN_INVALID").equals("GTT_LOGIN_OK")) {
                                // A missing key passes an empty string to each loader.
                                App.Options.fromServerString(response.optString("options", ""));
                                App.Lists.fromServerString(response.optString("lists", ""));
                                App.Tasks.fromServerString(response.optString("tasks", ""));
                                Intent main = new Intent(LoginActivity.this, MainActivity.class);
                                // NEW_TASK together with CLEAR_TASK empties the back stack, so
                                // pressing Back in MainActivity does not return to this screen.
                                main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                try {
                                    // If "options" is not a JSON object, optJSONObject returns
                                    // null and the catch skips the flag; a missing accountStatus
                                    // counts as 1, and only the value 2 adds "notActivated".
                                    if (response.optJSONObject("options").optInt("accountStatus", 1) == 2)
                                        main.putExtra("notActivated", true);
                                } catch (Exception e) { }
                                startActivity(main);
                                finish();
                            } else
                                Tools.messageBox(Ctx, App.getString(R.string.login_userEmailIncorrect));
                        }
                        // Any failure that reaches this handler shows the generic connection
                        // error.
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Tools.messageBox(Ctx, App.getString(R.string.general_errorConnecting));
                        }
                    });
                }
            }
        });
    }

    /**
     * Public with a single View parameter, the signature that an XML onClick handler needs; it
     * opens registration without any prefilled data.
     */
    public void onRegisterClick(View v) {
        Intent register = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivityForResult(register, REQUEST_REGISTER);
    }

    /**
     * Another XML click handler; the result code it uses is not acted on in onActivityResult.
     */
    public void onForgotPasswordClick(View v) {
        Intent passwordRecovery = new Intent(LoginActivity.this, PasswordRecoveryActivity.class);
        startActivityForResult(passwordRecovery, REQUEST_PASSWORD_RECOVERY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Refreshes the app widget each time this screen leaves the foreground.
        App.updateWidget();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each result goes to the Facebook callback manager first, so a Facebook login can finish;
        // the checks below then handle the Google and register codes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SIGN_IN) {
            // A failed or cancelled Google sign-in falls through with no message.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                String email = acct.getEmail();
                String name = acct.getDisplayName();
                Intent register = new Intent(LoginActivity.this, RegisterActivity.class);
                register.putExtra("fromSocial", true);
                register.putExtra("fromGoogle", true);
                register.putExtra("email", email);
                register.putExtra("name", name);
                startActivityForResult(register, REQUEST_REGISTER);
                try {
                    // Signs out of Google right after the email and name are read, so the next
                    // press starts a new sign-in; the empty callback ignores the outcome.
                    Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                        }
                    });
                } catch (Exception e) { }
            }
        } else if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            // The register screen returns the new email and password; putting them in the fields
            // and calling performClick runs the normal validation and login post. Any exception,
            // such as null data, is ignored.
            try {
                EditText email = (EditText) findViewById(R.id.email);
                EditText password = (EditText) findViewById(R.id.password);
                Bundle extras = data.getExtras();
                email.setText(extras.getString("email", ""));
                password.setText(extras.getString("password", ""));
                IconButton btnLogin = (IconButton) findViewById(R.id.btnLogin);
                btnLogin.performClick();
            } catch (Exception e) { }
        }
    }

}
