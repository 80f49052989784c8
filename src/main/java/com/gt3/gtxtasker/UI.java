/*
 * Sets up and wires the main screen's chrome from one shared instance: the wallpaper background,
 * the action bar with the user's avatar, a two-sided sliding menu and the slide-up quick-add
 * panel. prepareMainUI and bindMainActions take the current activity and store it, and the delayed
 * tasks posted by setAvatar and setBackground rely on it, so one of those two must run first.
 * Bitmaps, the sliding menu and the app state are kept on the application object rather than here.
 * Menu and panel listeners write App.appState as menus and the panel open and close.
 */
package com.gt3.gtxtasker;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class UI {

	/**
	 * Stays null until bindMainActions looks it up.
	 */
	public SlidingUpPanelLayout slidingPanel;
	/**
	 * Restyled by the panel slide listener as the panel moves.
	 */
	private IconTextView advancedAdd_handle_icon;
	private TextView advancedAdd_handle_text;
	private LinearLayout advancedAdd_handle;
	
	/**
	 * Replaced by the activity passed to prepareMainUI or bindMainActions.
	 */
	private Context ctx;
	private AppCompatActivity activity;
	private GTXTaskerApplication App;

	/**
	 * Single shared instance; any context passed after the first getInstance call is ignored.
	 */
	private static UI instance = null;

	
	  /* private constructor */
	  private UI(Context ctx) {
		  this.ctx = ctx;
		  // The first caller must pass the application object itself, or this cast throws
		  // ClassCastException.
		  App = (GTXTaskerApplication) ctx;
	  }
	  
	  public static UI getInstance(Context ctx) {
		    if (instance == null) {
		      instance = new UI(ctx);
		    }
		    return instance;
	  }
	
	  
	public void afterLogin() {
	}
	
	
	public void setAvatar() {
		
		// A no-argument Handler posts to the calling thread's Looper, so this must be called from
		// the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  public void run() {
			
			try {
				ActionBar bar = activity.getSupportActionBar();
				bar.setHomeButtonEnabled(true);
				
				

				// The cached avatar is reused unless it is missing or recycled; otherwise it is
				// decoded at full size (sample size 1) from the avatardata file in the app's files
				// directory.
				if (App.avatar == null || App.avatar.isRecycled()) {
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inSampleSize = 1;
					
					App.avatar = BitmapFactory.decodeFile(App.getFilesDir()+"/avatardata", bmOptions);
				}
				
				
				int actionBarHeight = 0;
				TypedValue tv = new TypedValue();
				// If the theme has no actionBarSize, the height stays 0.
				if (App.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				{
					actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,App.getResources().getDisplayMetrics());
				}
				
				// Integer division runs first, so 56 px gives 56 / 10 * 9 = 45, not 50.
				actionBarHeight = actionBarHeight / 10 * 9;
				
				
				RoundedAvatarDrawable icon = new RoundedAvatarDrawable(App.avatar, actionBarHeight);
				bar.setHomeAsUpIndicator(icon);
			}
			catch (Exception e) {
			}
			
		  }
		}, 300);

		
	}
	

	public void prepareMainUI(Context ctx) {
		this.ctx = ctx;
		activity = (AppCompatActivity)ctx;
		
		setBackground();
		
		
		ActionBar bar = activity.getSupportActionBar();
		bar.setCustomView(R.layout.actionbar_view);
		// Showing home-as-up puts a slot next to the custom view that the avatar icon fills.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM|ActionBar.DISPLAY_HOME_AS_UP);

		
		
		// A white user glyph stands in until setAvatar's task runs 300 ms later and replaces it
		// with the rounded avatar.
		IconDrawable imgDrw = new IconDrawable(activity, Iconify.IconValue.fa_user)
		.color(Color.WHITE)
		.actionBarSize();
		bar.setHomeAsUpIndicator(imgDrw);
		
		
		try {
			setAvatar();
		} catch (Exception e) {
		}
		

	    //prepare sliding menu
		App.slidingMenu = new  SlidingMenu(ctx);
		// The primary side (left) holds the lists layout and the secondary side (right) holds the
		// task editor.
		App.slidingMenu.setMode(SlidingMenu.LEFT_RIGHT);

		App.slidingMenu.setMenu(R.layout.lists);
		App.slidingMenu.setSecondaryMenu(R.layout.task_edit);
		
		App.slidingMenu.setTouchModeAbove (3);
		
		
		App.slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		App.slidingMenu.setShadowDrawable(R.drawable.shadow);
		App.slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		App.slidingMenu.setBehindSecondaryOffsetRes(R.dimen.slidingmenu_offset_right);

		App.slidingMenu.setSecondaryShadowDrawable(R.drawable.shadow_right);
		
		App.slidingMenu.setFadeDegree(0.35f);
		// SLIDING_CONTENT moves only the content area, so the action bar stays in place while a
		// menu is open.
		App.slidingMenu.attachToActivity(activity,
			SlidingMenu.SLIDING_CONTENT);
		
		//onclose and onopen listeners
		App.slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
		    // LEFTMENU_OPEN_FROM_WIDGET is left untouched when the left menu opens; any other state
		    // becomes LEFTMENU_OPEN.
		    public void onOpen() {
		        if (App.appState != GTXTaskerApplication.APPSTATE.LEFTMENU_OPEN_FROM_WIDGET) { App.appState = GTXTaskerApplication.APPSTATE.LEFTMENU_OPEN; }
		    }
		});
		
		// Opening the right-hand editor sets EDIT_OPEN. Closing either menu falls back to MAIN
		// through the close listener below.
		App.slidingMenu.setSecondaryOnOpenListner(new SlidingMenu.OnOpenListener() {
		    public void onOpen() {
		        App.appState = GTXTaskerApplication.APPSTATE.EDIT_OPEN;
		    }
		});
		
		App.slidingMenu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			public void onClose() {
			    App.appState = GTXTaskerApplication.APPSTATE.MAIN;
			}	
		});
		       
		
		App.listsUI.setLabelsForDynalists(ctx);
        
		//in landscape, size the lists menu from the screen width
		int orientation = App.getBaseContext().getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			DisplayMetrics displayMetrics = App.getBaseContext().getResources().getDisplayMetrics();
			float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
			// Example: 1280 px at density 2 gives 640 dp, so the lists width is 160 dp. That is
			// raised to the 250 dp minimum, which leaves a 390 dp behind offset.
			int listsWidth = (int)Math.floor((dpWidth/4));
			if (listsWidth < 250) { listsWidth = 250; }
			
			// The behind offset is the content width that stays visible, so the lists menu comes
			// out listsWidth dp wide.
			int bo = Tools.dpToPixels(dpWidth - listsWidth, ctx);
			App.slidingMenu.setBehindOffset(bo);
		}
		else {
			App.slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		}
		
	
	}
	
	public void setBackground() {
		setBackground(false);
	}
	
	/**
	 * Passing true drops both cached bitmaps so the wallpaper is decoded again from the current
	 * option.
	 */
	public void setBackground(final boolean clearCurrent) {

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  public void run() {

			try {
				
				
					if (clearCurrent) { App.background = null; App.blurredBackground = null; }
			
					if (App.background == null || App.background.isRecycled()) {
				
					  BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					  // Sample size 2 halves each side, so a 2000x1000 image decodes to 1000x500
					  // and uses a quarter of the memory.
					  bmOptions.inSampleSize = 2;
				  
					  // currentWallpaper is used as a drawable resource id.
					  App.background = BitmapFactory.decodeResource(activity.getResources(), App.Options.currentWallpaper, bmOptions);
				}
				
				ImageView imgBackground = (ImageView) activity.findViewById(R.id.imgBackground);
				imgBackground.setImageBitmap(App.background);
			
		
			  } catch (Exception exc) {
			    exc.printStackTrace();
			  }

			  // This sits outside the try block, so the blurred copy is refreshed even when
			  // decoding or view lookup failed.
			  App.listsUI.setBlurredBackground();
		  	
		  }
		}, 100);

		
	
	}
	
	
	
	
	/**
	 * The activity's layout must already be set, or the view lookups below return null and the
	 * slide listener fails on first use.
	 */
	public void bindMainActions(Context ctx) {
		this.ctx = ctx;
		activity = (AppCompatActivity)ctx;
		
		
		//get views references
		advancedAdd_handle_icon = (IconTextView)activity.findViewById(R.id.advancedAdd_handle_icon);
		advancedAdd_handle_text = (TextView)activity.findViewById(R.id.advancedAdd_handle_text);
		advancedAdd_handle      = (LinearLayout)activity.findViewById(R.id.advancedAdd_handle);
		
		App.advancedAdd.bindActions(ctx);
		App.taskEdit.bindActions(ctx);
		
		slidingPanel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
		
		 
		 SlidingUpPanelLayout.PanelSlideListener slideUpPanelListener = new SlidingUpPanelLayout.PanelSlideListener() {
			 
			 // At the exact ends the handle gets fixed colours. Between them, the text fades from
			 // grey 214 to 64 and the background from black to grey 241.
			 public void onPanelSlide(View panel, float slideOffset) {
					if (slideOffset == 0f) {
						advancedAdd_handle_icon.setTextColor(0xffd6d6d6);
						advancedAdd_handle_text.setTextColor(0xffd6d6d6);
						advancedAdd_handle.setBackgroundColor(0xff000000);
					}
					else 
					if (slideOffset == 1f) {
						advancedAdd_handle_icon.setTextColor(0xff404040);
						advancedAdd_handle_text.setTextColor(0xff404040);
						advancedAdd_handle.setBackgroundColor(0xfff1f1f1);
					}
					else {

						// Example: offset 0.5 gives 214 - 75 = 139 for the text and floor(120.5) =
						// 120 for the background.
						int componentOffset = 214 - (int)Math.floor((150 * slideOffset));
						advancedAdd_handle_icon.setTextColor(Color.rgb(componentOffset, componentOffset, componentOffset));
						advancedAdd_handle_text.setTextColor(Color.rgb(componentOffset, componentOffset, componentOffset));
						
						
						
						int componentOffsetBG = (int)Math.floor((241 * slideOffset));
						advancedAdd_handle.setBackgroundColor(Color.rgb(componentOffsetBG, componentOffsetBG, componentOffsetBG));

								String tClose = activity.getResources().getString(R.string.main_slidePanelHandleTextOpen);
								
								// The text and background greys cross near offset 0.547 (214 /
								// 391). Below it, an open-state label reverts to the closed icon
								// and text. Above it, the open icon and text are shown. At equal
								// greys neither branch runs.
								if (componentOffset > componentOffsetBG && advancedAdd_handle_text.getText().equals(tClose) ) {
									advancedAdd_handle_icon.setText(R.string.main_slidePanelHandleIcon);
									advancedAdd_handle_text.setText(R.string.main_slidePanelHandleText);
								}
								else
								if (componentOffset < componentOffsetBG) {
									advancedAdd_handle_icon.setText(R.string.main_slidePanelHandleIconOpen);
									advancedAdd_handle_text.setText(R.string.main_slidePanelHandleTextOpen);
								}
					}

			 }
			 
			 public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				 
				 // Collapsing hides the keyboard and expanding focuses the task field and shows
				 // it, keeping appState at MAIN or ADVANCED_ADD_OPEN in step with the panel.
				 if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
					 EditText advancedAdd_task = (EditText) activity.findViewById(R.id.advancedAdd_task);
					 InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(advancedAdd_task.getWindowToken(),0);
					 
					 App.appState = GTXTaskerApplication.APPSTATE.MAIN;
				 }
				 else
				 if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
					 
					 EditText advancedAdd_task = (EditText) activity.findViewById(R.id.advancedAdd_task);
					 advancedAdd_task.requestFocus();
					 InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.showSoftInput(advancedAdd_task, 0);
					 
					 App.appState = GTXTaskerApplication.APPSTATE.ADVANCED_ADD_OPEN;
				 }
			 }
		 };
		 
		 slidingPanel.addPanelSlideListener(slideUpPanelListener);
		
		
	}
	
}
