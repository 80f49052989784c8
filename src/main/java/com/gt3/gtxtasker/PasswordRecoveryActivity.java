/*
 * Offers a two-step password recovery: first it posts the email to the server's "recover-password"
 * call to get a code, then it posts the email together with the code to the same call to reset the
 * password. Each step checks its input on the device before posting, and the "response" field of
 * the reply decides which message appears. A successful reset shows a dialog whose close button
 * also closes this screen, while Cancel finishes with RESULT_CANCELED.
 */
package com.gt3.gtxtasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class PasswordRecoveryActivity extends AppCompatActivity {
    private GTXTaskerApplication App;
    private Context Ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The try covers themes without an action bar, where getSupportActionBar returns null.
        try { getSupportActionBar().hide(); } catch (Exception e) { }
        setContentView(R.layout.activity_password_recovery);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Halves width and height when decoding, so the background uses a quarter of the pixels.
        bmOptions.inSampleSize = 2;
        Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.flower2, bmOptions);
        ImageView imgBackground = (ImageView) findViewById(R.id.imgBackground);
        imgBackground.setImageBitmap(background);
        init();
    }

    public void init() {
        Ctx = this;
        App = (GTXTaskerApplication) getApplication();
        // Status bar coloring works only from API 21; it needs system bar backgrounds drawn and
        // translucency cleared.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(0xFF0974AC);
        }
    }

    public void onSendCodeClick(View v) {
        EditText email = (EditText) findViewById(R.id.email);
        // The email is validated in trimmed form, but the untrimmed text is what gets sent.
        if (!Tools.isEmailValidAndroid(email.getText().toString().trim())) {
            Tools.messageBox(Ctx, "Please enter your email address!");
        } else {
            RequestParams params = new RequestParams();
            params.put("email", email.getText().toString());
            // Uses the same endpoint as the reset step; this request carries no code.
            serverRpc.post("recover-password", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // A missing "response" key falls back to the invalid value, so only an exact
                    // "GTT_CODE_SENT" counts as sent.
                    if (response.optString("response", "GTT_INVALID").equals("GTT_CODE_SENT")) {
                        Tools.messageBox(Ctx, "An email containing the password reset authorization code has been sent to your email address!");
                    } else
                        Tools.messageBox(Ctx, "Could not send authorization code! Please verify your email address.");
                }
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Tools.messageBox(Ctx, App.getString(R.string.general_errorConnecting));
                }
            });
        }
    }

    public void onResetPasswordClick(View v) {
        EditText email = (EditText) findViewById(R.id.email);
        EditText code = (EditText) findViewById(R.id.code);
        if (!Tools.isEmailValidAndroid(email.getText().toString().trim())) {
            Tools.messageBox(Ctx, "Please enter your email address!");
        } else if (code.getText().toString().trim().length() != 8) {
            Tools.messageBox(Ctx, "The entered authorization code is invalid!");
        } else {
            RequestParams params = new RequestParams();
            params.put("email", email.getText().toString());
            params.put("code", code.getText().toString());
            serverRpc.post("recover-password", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response.optString("response", "GTT_INVALID").equals("GTT_PASSWORD_RESET")) {
                        // Builds its own dialog from the message_box layout, so that its close
                        // button can also finish this activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(Ctx);
                        final AlertDialog ad = builder.create();
                        LayoutInflater inflater = (LayoutInflater) Ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View layout = inflater.inflate(R.layout.message_box, null);
                        ad.setView(layout);
                        TextView txtMessage = (TextView) layout.findViewById(R.id.txtMessage);
                        txtMessage.setText("An email containing the new password has been sent to your address!");
                        IconButton closeButton = (IconButton) layout.findViewById(R.id.close);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Dismisses the dialog before finishing, so its window is not left
                                // attached to a closed activity.
                                ad.dismiss();
                                finish();
                            }
                        });
                        ad.show();
                    } else
                        Tools.messageBox(Ctx, "Could not reset password! Please verify your email address and authorization code.");
                }
                // Any failure that reaches this handler shows the generic connection error and
                // leaves the screen open for another try.
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Tools.messageBox(Ctx, App.getString(R.string.general_errorConnecting));
                }
            });
        }
    }

    public void onCancelClick(View v) {
        // Reports a cancel to the starting activity before closing.
        setResult(RESULT_CANCELED);
        finish();
    }

}
