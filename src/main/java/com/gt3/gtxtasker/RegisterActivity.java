/*
 * Registers a new account with the server and returns the email and password to the activity that
 * started this one. onCreate sets up the screen. If the launching intent marks a social login, it
 * prefills name and email and asks only for a password in a dialog that posts the "register" call
 * itself. Otherwise the user fills the form, and onRegisterClick validates it and posts the same
 * call. On both paths a GTT_REGISTER_OK response sets RESULT_OK with "registered", "email" and
 * "password" extras and finishes; any other response or a connection failure shows a message and
 * keeps the screen open.
 */
package com.gt3.gtxtasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
	/**
	 * Set in init and used as the context for every message box, including those raised from the
	 * async callbacks.
	 */
	private Context Ctx;
	private GTXTaskerApplication App;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		try {
			// getSupportActionBar returns null when the theme has no action bar; the empty catch
			// swallows the resulting exception so the screen still opens.
			this.getSupportActionBar().hide();
		} catch (Exception e) {
		}
		setContentView(R.layout.activity_register);

		// Set some background
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Decodes the backdrop at half width and half height, a quarter of the pixels, so a
		// 2000x1200 source becomes 1000x600 in memory.
		bmOptions.inSampleSize = 2;
		Bitmap background = BitmapFactory.decodeResource(this.getResources(), R.drawable.flower2, bmOptions);
		ImageView imgBackground = (ImageView) findViewById(R.id.imgBackground);
		imgBackground.setImageBitmap(background);

		// Get general stuff
		init();
		
		// Check for social login
		Bundle extras = getIntent().getExtras();
		// Without extras, extras is null and the catch skips the social prefill, leaving the plain
		// form.
		try{
			boolean socialLogin = extras.getBoolean("fromSocial");
			if(socialLogin){
				final String email = extras.getString("email");
				final String username = extras.getString("name");

				// Set info about social login if available
				EditText edname = (EditText)findViewById(R.id.name);
				EditText edemail = (EditText)findViewById(R.id.email);
				edemail.setText(email);
				edname.setText(username);
				
				boolean fromFacebook = extras.getBoolean("fromFacebook");
				extras.getBoolean("fromGoogle");
				// Only a password is asked for here; name and email come from the extras and are
				// sent trimmed.
				new TextInput(Ctx, "Your account data was read from your " + (fromFacebook ? "Facebook" : "Google") + " account. Please choose a password to create your account and login.\nYour password must be at least 6 characters long.", new Tools.stringCallback() {
					@Override
					public void onOk(String password) {
						// The same 6-character minimum that onRegisterClick applies to the form
						// field.
						if(password.length() < 6){
							Tools.messageBox(Ctx, "Your password must be at least 6 characters long!");
						}
						else{
			                // prepare rpc parameters
			                RequestParams params = new RequestParams();
			                params.put("name", username.trim());
			                params.put("email", email.trim());
			                params.put("password", password);
			                // Only the social path sends this field: the Tools.md5 value of a
			                // fixed prefix joined to the untrimmed email.
			                params.put("social", Tools.md5("GTT_SOCIAL_" + email));

			                // attempt register to server by asynchronous call
			                serverRpc.post("register", params, new JsonHttpResponseHandler() {
			               	 
			                    @Override
			                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			                    	// Check if register was ok
			                    	String resp = response.optString("response", "GTT_REGISTER_INVALID");
			                    	if(resp.equals("GTT_REGISTER_OK")){
			                            // Create a result intent to send data back to calling activity
			                            Intent returndata = new Intent();
			                            returndata.putExtra("registered", true);
			                            returndata.putExtra("email", email.trim());
			                            // The plain password goes back with the email so the
			                            // calling activity can log in without asking again.
			                            returndata.putExtra("password", password);
			                            
			                            // Set result and return to login attempt
			                            setResult(Activity.RESULT_OK, returndata);
			                            finish();
			                    	}
			                    	else{
										Tools.messageBox(Ctx, "Could not complete the registration process! If the email address is already registered, please use the password recovery option.");
			                    	}
			                    }
			                    
			                    @Override
			                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
									// Reached on a transport or HTTP failure; the dialog path can
									// then be retried.
									Tools.messageBox(Ctx, App.getString(R.string.general_errorConnecting));
			                    }
			                });
						}
					}
				}, "{fa-check} Register and login", null, "GTT_DONOTDISMISS|GTT_PASSWORD");
			}
		}
		catch(Exception e){}		
	}

	public void init() {
		Ctx = this;
		App = (GTXTaskerApplication)getApplication();
		
		// Fix colors
		if(Build.VERSION.SDK_INT >= 21) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.setStatusBarColor(0xFF0974AC);
		}
	}
	
	public void onRegisterClick(View v) {
		// Validate
		String message = "";
		final EditText name = (EditText) findViewById(R.id.name);
		final EditText email = (EditText) findViewById(R.id.email);
		final EditText password = (EditText) findViewById(R.id.password);
		
		// The checks run in order and each failure overwrites message, so only the last one is
		// shown. With a short password and a one-letter name, the user sees only the name message.
		if (password.getText().toString().length() < 6)
			message = "Please enter a password (at least 6 characters)!";
		if (!Tools.isEmailValidAndroid(email.getText().toString().trim()))
			message = "Please enter a valid email address!";
		if (name.getText().toString().trim().length() < 2)
			message = "Please enter your name (at least 2 characters)!";
		
		if(!message.equals("")) 
			Tools.messageBox(Ctx, message);
		else{
			// prepare rpc parameters
            RequestParams params = new RequestParams();
            params.put("name", name.getText().toString().trim());
            params.put("email", email.getText().toString().trim());
            // The password is sent untrimmed, so spaces count toward its 6 characters.
            params.put("password", password.getText().toString());

            // attempt register to server by asynchronous call
            serverRpc.post("register", params, new JsonHttpResponseHandler() {
           	 
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                	// Check if register was ok
                	String resp = response.optString("response", "GTT_REGISTER_INVALID");
                	if(resp.equals("GTT_REGISTER_OK")){
                        // Create a result intent to send data back to calling activity
                        Intent returndata = new Intent();
                        returndata.putExtra("registered", true);
                        // The fields are read again when the reply arrives, so edits made while
                        // the request was in flight are what gets returned.
                        returndata.putExtra("email", email.getText().toString().trim());
                        returndata.putExtra("password", password.getText().toString());
                        
                        // Set result and return to login attempt
                        setResult(Activity.RESULT_OK, returndata);
                        finish();
                	}
                	else{
						Tools.messageBox(Ctx, "Could not complete the registration process! If the email address is already registered, please use the password recovery option.");
                	}
                }
                
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
					Tools.messageBox(Ctx, App.getString(R.string.general_errorConnecting));
                }
            });
		}
	};
	
	/**
	 * Returns RESULT_CANCELED with no data, so the caller gets no credentials.
	 */
	public void onCancelClick(View v){
        // Set result and return to login attempt
        setResult(Activity.RESULT_CANCELED);
        finish();
	}
}
