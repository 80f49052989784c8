package com.gt3.gtxtasker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class Widget extends AppWidgetProvider {

	/**
	 * Rebuilds one widget instance. The click targets differ depending on whether a user is logged
	 * in and whether a regular list is selected.
	 */
	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Construct the RemoteViews object
		RemoteViews views = updateWidgetListView(context,appWidgetId);
		GTXTaskerApplication App = ((GTXTaskerApplication)context.getApplicationContext());
		
        Intent mainapp = new Intent(context, MainActivity.class);
        PendingIntent intent = PendingIntent.getActivity(context, 0, mainapp, 0);
        views.setOnClickPendingIntent(R.id.icon, intent);
        
        //check is logged in
		if (!App.Options.User.userLogged) {
	        views.setTextViewText(R.id.listname, "GTX Tasker");
			views.setViewVisibility(R.id.addtask, View.INVISIBLE);
		}
		else {
			views.setViewVisibility(R.id.addtask, View.VISIBLE);
			
			// With selected at -1, the header shows the dynamic list's name and the add button is
			// hidden.
			if (App.Lists.selected == -1) {
				views.setTextViewText(R.id.listname, App.listsUI.dynalistName);
				views.setViewVisibility(R.id.addtask, View.INVISIBLE);
			}
			else {
				views.setTextViewText(R.id.listname, App.Lists.nameById(App.Lists.getSelectedId()));
				views.setViewVisibility(R.id.addtask, View.VISIBLE);
			}

		    //Add task listener
		    Intent addtask = new Intent(context, MainActivity.class);
		    addtask.putExtra("quickAddTask", true);
		    // The distinct request codes (the matching app states) keep these PendingIntents separate.
		    // Intents differing only in extras would otherwise resolve to the same PendingIntent.
		    PendingIntent addtaskIntent = PendingIntent.getActivity(context, GTXTaskerApplication.APPSTATE.WIDGET_ADD_TASK, addtask, 0);
		    views.setOnClickPendingIntent(R.id.addtask, addtaskIntent);
			
			//Select list listener
		    Intent selectlist = new Intent(context, MainActivity.class);
		    selectlist.putExtra("selectList", true);
		    PendingIntent selectlistintent = PendingIntent.getActivity(context, GTXTaskerApplication.APPSTATE.LEFTMENU_OPEN_FROM_WIDGET, selectlist, 0);
		    views.setOnClickPendingIntent(R.id.listname, selectlistintent);
		}
	    
	    
	    //Set Action template
	    Intent clickTemplate = new Intent(context, MainActivity.class);
	    // Each row supplies its own fill-in intent with the extras; this template only sets the
	    // target activity.
	    PendingIntent clickTemplatePI = PendingIntent.getActivity(context, 0 , clickTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
	    views.setPendingIntentTemplate(R.id.lvTasks, clickTemplatePI);

	  // Tell the AppWidgetManager to perform an update on the current app widget
	    appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.lvTasks);
	    appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	
	private RemoteViews updateWidgetListView(Context context, int appWidgetId) {
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
	    Intent svcIntent=new Intent(context, WidgetService.class);

	    svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	    // The intent, extras included, is encoded into its data URI so each widget id gets a
	    // distinct intent. Without it, the system could reuse one factory for all widgets.
	    svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
	    remoteViews.setRemoteAdapter(appWidgetId, R.id.lvTasks, svcIntent);

	    GTXTaskerApplication App = ((GTXTaskerApplication)context.getApplicationContext());
	    // The empty view appears whenever the adapter reports zero rows. Its text depends on login
	    // state and the kind of list selected.
	    remoteViews.setEmptyView(R.id.lvTasks, R.id.widget_notasks);
	    if (App.Options.User.userLogged) { 
	    	if (App.Lists.selected == -1) {
	    		remoteViews.setTextViewText(R.id.widget_notasks, App.listsUI.noTasksString);
	    	}
	    	else {
	    		remoteViews.setTextViewText(R.id.widget_notasks, "There are no tasks in this list.");
	    	}
	    }
	    else {
	    	remoteViews.setTextViewText(R.id.widget_notasks, "Please login or register\nto start using GTX Tasker.");
	    }
	    
	    
	    return remoteViews;
	}
	
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// There may be multiple widgets active, so update all of them
			for (int appWidgetId : appWidgetIds) {
		        updateAppWidget(context, appWidgetManager, appWidgetId);
		    }
		
	}

	@Override
	public void onEnabled(Context context) {
		// Enter relevant functionality for when the first widget is created
	}

	@Override
	public void onDisabled(Context context) {
		// Enter relevant functionality for when the last widget is disabled
	}
}
