/*
 * Holds process-wide state. On creation it stores itself in a static context, reads the saved
 * language and display options from the "options" preferences, applies the locale and makes sure
 * an external storage folder exists. Only then does it create the data and UI singletons, each
 * given this application. Other components reach them through the application context. It also
 * offers helpers that refresh home-screen widgets and send the app to the background.
 */
package com.gt3.gtxtasker;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class GTXTaskerApplication extends Application {
	public OPTIONS Options;
	public LISTS Lists;
	public TASKS Tasks;
	public ListsUI listsUI;
	public TasksUI tasksUI;
	public UI ui;
	public AdvancedAdd advancedAdd;
	public TaskEdit taskEdit;
	
	/**
	 * Both this and screenOrientation are loaded from preferences in init, with defaults of 1 and
	 * 0.
	 */
	public int openTaskTaps = 1;
	public int screenOrientation = 0;
	public static final int A_CONST = 10;
	public static Context appContext = null;
	
	public static class APPSTATE{
		public static final int MAIN = 1;
		public static final int LEFTMENU_OPEN = 2;
		public static final int EDIT_OPEN = 3;
		public static final int ADVANCED_ADD_OPEN = 4;
		public static final int QUICK_ADD = 5;
		public static final int WIDGET_ADD_TASK = 60000;
		public static final int LEFTMENU_OPEN_FROM_WIDGET = 60001;
	}
	
	public int appState;
	public SlidingMenu slidingMenu;
	public String defaultLocale = "en";
	public static final String EXTERNAL_DIR = "GTXTasker";
	public String locale;
	public SharedPreferences prefs;
	public Resources res;
	public Uri selectedAttachment = null;
	public String selectedAttachmentName = "";
	public String push_type = "0";
	public String push_token = "";
	
	public void onCreate(){
		super.onCreate();
		// The static context is set first so it is already available while init and the singleton
		// constructors run; getAppContext returns null before this point.
		appContext = this;
		init();
		initSingletons();
	}
	
	/**
	 * Changes only the current resources' configuration and saves nothing, so init applies the
	 * stored language again on the next start.
	 */
	public void setLocale(String lang) { 
	    Locale myLocale = new Locale(lang);
	    Resources res = getResources(); 
	    DisplayMetrics dm = res.getDisplayMetrics(); 
	    Configuration conf = res.getConfiguration(); 
	    conf.locale = myLocale; 
	    res.updateConfiguration(conf, dm); 
	}
	
	protected void init(){
		prefs = getSharedPreferences("options", MODE_PRIVATE);
		res = getResources();
		locale = defaultLocale;
    	
		try{
			JSONObject accountOptions = new JSONObject(prefs.getString("accountOptions", "{}"));
			if(accountOptions.has("language")){
				locale = accountOptions.getString("language");
				// Only "en" and "ro" are accepted; a stored "fr", or JSON that fails to parse,
				// falls back to "en".
				if(!locale.equals(defaultLocale) && !locale.equals("ro")){
					locale = defaultLocale;
				}
			}
		} catch(Exception exc){
    		locale = defaultLocale;
			exc.printStackTrace();
    	}
		
		// The JVM default locale is always English, while the app's resources get the chosen
		// language.
		Locale defLoc = new Locale(defaultLocale);
		Locale.setDefault(defLoc);
		Locale setLocale = new Locale(locale);
		Configuration config = new Configuration();
		config.locale = setLocale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		
		appState = APPSTATE.MAIN;
		
		try{
			File fil = new File(Environment.getExternalStorageDirectory(), EXTERNAL_DIR);
			if(!fil.exists()){
				fil.mkdirs();
			}
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		
		// SharedPreferences.getInt throws ClassCastException when the key holds another type, so
		// the catch restores the default.
		try{
			openTaskTaps = prefs.getInt("openTaskTaps", 1);
		} catch(Exception ee){
			openTaskTaps = 1;
		}
		
		try{
			screenOrientation = prefs.getInt("screenOrientation", 0);
		} catch(Exception ee){
			screenOrientation = 0;
		}
	}
	
	protected void initSingletons(){
		Options = OPTIONS.getInstance(this);
		Lists = LISTS.getInstance(this);
		Tasks = TASKS.getInstance(this);
		listsUI = ListsUI.getInstance(this);
		tasksUI = TasksUI.getInstance(this);
		ui = UI.getInstance(this);
		advancedAdd = AdvancedAdd.getInstance(this);
		taskEdit = TaskEdit.getInstance(this);
	}
	
	public static Context getAppContext(){
		return appContext;
	}
	
	/**
	 * MultiDex is installed right after the base context is attached, before any classes from
	 * secondary dex files are needed.
	 */
	@Override
	protected void attachBaseContext(Context base){
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	public static final String PROPERTY_REG_ID = "YOUR_API_KEY";
	String SENDER_ID = "YOUR_SENDER_ID"; //sender id
	public long LAST_SYNC_CHECK = 0;
	public Bitmap background = null;
	public Bitmap blurredBackground = null;
	public static int currentOrientation = 0;
	public Bitmap avatar = null;
	public static int cacheAge = 172800;
	
	/**
	 * Sends an explicit update broadcast to the Widget receiver carrying the ids of every placed
	 * instance, so all of them refresh at once.
	 */
	public void updateWidget(){
		try{
			Intent sendIntent = new Intent(this, Widget.class);
			sendIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, Widget.class));
			sendIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,  appWidgetIds);
			sendBroadcast(sendIntent);
			Log.w("app", "called update widget");
		} catch (Exception e){
			
		}
	}
	
	/**
	 * Launches the home screen instead of finishing the activity, so the app's task stays intact
	 * in the background.
	 */
	public void sendToBack(Activity from){
		Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        from.startActivity(i);
	}
}
