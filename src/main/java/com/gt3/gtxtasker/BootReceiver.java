/*
 * On any broadcast it receives, reloads tasks from storage and then rebuilds their alarms, so the
 * alarms are built from freshly loaded data.
 */
package com.gt3.gtxtasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		GTXTaskerApplication App = (GTXTaskerApplication)context.getApplicationContext();
		App.Tasks.loadFromStorage();
		App.Tasks.redoAlarms();
	}
}
