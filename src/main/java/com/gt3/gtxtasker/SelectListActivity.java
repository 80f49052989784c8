/*
 * Lists the app's lists by name and, on a tap, makes that list the selected one, refreshes the
 * widget and closes. The adapter is built from the map's values in insertion order, so a row
 * position matches the map's iteration order.
 */
package com.gt3.gtxtasker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SelectListActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_list);
		
		// We need our app!
		final GTXTaskerApplication app = (GTXTaskerApplication)getApplication();

	    // Get the lists
        final LinkedHashMap<String,String> lists = app.Lists.getListsAsHashMap();
        
        // Set adapter
        final ListView lvLists = (ListView)findViewById(R.id.lvLists);
        
        // Translate listids to listnames
        ArrayAdapter<String> listsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(lists.values()));
        lvLists.setAdapter(listsAdapter);
        
        // setup click events
        final SelectListActivity activity = this;
        lvLists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is passed as is; tapping the third row selects position 2.
                app.Lists.setSelected(position);
                
                // Finish
                finish();
                // finish only schedules the close, so the widget update and sendToBack still run
                // afterwards.
                app.updateWidget();
                app.sendToBack(activity);
            }
        });
	}
}
