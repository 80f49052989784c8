/*
 * Shows a static page whose layout resource and title come from the "layout" and "title" extras,
 * then applies the app-wide orientation preference. If reading the extras or applying them throws,
 * the about layout is shown instead.
 */
package com.gt3.gtxtasker;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

public class SettingsText extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Get intent data
		try{
			Bundle extras = getIntent().getExtras();
			// getInt returns 0 when "layout" is missing; setContentView(0) then throws, which
			// triggers the fallback.
			int layout = extras.getInt("layout");
			String title = extras.getString("title");

			// Set layout
			setContentView(layout);
			
			// Set title
			ActionBar bar = this.getSupportActionBar();
			bar.setTitle(title);
		}
		catch(Exception e){
			// Fall back to the about layout
			setContentView(R.layout.activity_about);
		}
		GTXTaskerApplication App = (GTXTaskerApplication)getApplicationContext();
		// Same mapping as Settings: 0 is portrait, 1 is landscape, and anything else is
		// unspecified.
		if(App.screenOrientation == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(App.screenOrientation == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
