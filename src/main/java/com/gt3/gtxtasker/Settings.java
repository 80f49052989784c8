/*
 * Settings menu: each click handler starts SettingsOptions or SettingsText, passing the layout to
 * inflate and the title, and for SettingsOptions also an init routine named as a string in
 * "initCallback". onCreate applies the app-wide orientation preference, then shows either the pro
 * upgrade button or the shared lists button according to the user's pro status, never both.
 */
package com.gt3.gtxtasker;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class Settings extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GTXTaskerApplication App = (GTXTaskerApplication)getApplicationContext();
		// screenOrientation 0 locks portrait, 1 locks landscape, and any other value leaves the
		// choice to the system; SettingsText uses the same mapping.
		if(App.screenOrientation == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(App.screenOrientation == 1)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		setContentView(R.layout.activity_options);
		
		ActionBar bar = getSupportActionBar();
		
		// Set buttons corresponding to account status
		Button beapro = (Button) findViewById(R.id.button4);
		Button sharedLists = (Button) findViewById(R.id.button7);
		// Checked only in onCreate, so a change in pro status shows only once this screen is
		// created again.
		if(App.Options.User.isPro){
			beapro.setVisibility(View.GONE);
			sharedLists.setVisibility(View.VISIBLE);
		}
		else {
			beapro.setVisibility(View.VISIBLE);
			sharedLists.setVisibility(View.GONE);
		}
	}
	
	public void generalOptionsClick(View v){
		Intent settingsOptions = new Intent(this, SettingsOptions.class);
		settingsOptions.putExtra("layout", R.layout.activity_options_settings);
		settingsOptions.putExtra("title", "General options");
		// The routine is named by a plain string, so the compiler does not check it against what
		// SettingsOptions accepts.
		settingsOptions.putExtra("initCallback", "initGeneralOptions");
		startActivity(settingsOptions);
	};
	
	public void accountClick(View v){
		Intent settingsOptions = new Intent(this, SettingsOptions.class);
		settingsOptions.putExtra("layout", R.layout.activity_options_account);
		settingsOptions.putExtra("title", "Account options");
		settingsOptions.putExtra("initCallback", "initAccountOptions");
		startActivity(settingsOptions);
	};
	
	public void beAProClick(View v){
		Intent settingsOptions = new Intent(this, SettingsOptions.class);
		settingsOptions.putExtra("layout", R.layout.activity_options_pro);
		settingsOptions.putExtra("title", "Be a Pro!");
		settingsOptions.putExtra("initCallback", "initBeAPro");
		startActivity(settingsOptions);
	};
	
	public void subscribedListsClick(View v){
		Intent settingsOptions = new Intent(this, SettingsOptions.class);
		settingsOptions.putExtra("layout", R.layout.activity_options_subscribed);
		settingsOptions.putExtra("title", "Available and subscribed lists");
		settingsOptions.putExtra("initCallback", "initSubscribedLists");
		startActivity(settingsOptions);
	};
	
	public void quickTipsClick(View v){
		// SettingsText gets only a layout and a title, with no init routine.
		Intent settingsText = new Intent(this, SettingsText.class);
		settingsText.putExtra("layout", R.layout.activity_quick_tips);
		settingsText.putExtra("title", "Quick tips");
		startActivity(settingsText);
	};
	
	public void aboutClick(View v){
		Intent settingsText = new Intent(this, SettingsText.class);
		settingsText.putExtra("layout", R.layout.activity_about);
		settingsText.putExtra("title", "About GTX Tasker");
		startActivity(settingsText);
	};
	
	public void termsClick(View v){
		Intent settingsText = new Intent(this, SettingsText.class);
		settingsText.putExtra("layout", R.layout.activity_terms);
		settingsText.putExtra("title", "Usage terms and conditions");
		startActivity(settingsText);
	};
}
