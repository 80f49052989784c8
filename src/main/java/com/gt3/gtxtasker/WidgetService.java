package com.gt3.gtxtasker;

import android.content.Intent;
import android.widget.RemoteViewsService;

// Used for loading listview content into widget
public class WidgetService extends RemoteViewsService{

	@Override
	public RemoteViewsService.RemoteViewsFactory
	  onGetViewFactory(Intent intent) {
	    // Each request builds a new factory with the application context.
	    return(new WidgetListProvider(getApplicationContext(), intent));
	}
}
