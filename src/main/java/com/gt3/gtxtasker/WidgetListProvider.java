/*
 * Supplies rows to the home-screen widget's task list through the RemoteViewsService factory
 * contract. Rows follow App.Tasks.currentList, whose entries are indexes into App.Tasks.records.
 * Each row shows the task name, due date and label, small status icons, and nested subtask lines
 * parsed from the task's JSON string. Tapping the checkbox or the text sends a fill-in intent
 * carrying the task id, which the host merges into the list's pending intent template. Nothing is
 * cached here, so every call reads the shared application state as it stands.
 */
package com.gt3.gtxtasker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles the Content provided to the listview in Widget, this
 * is similar to the Adapter class that we define for a normal listview
 */

public class WidgetListProvider implements RemoteViewsService.RemoteViewsFactory {
	
    /**
     * Always the application context passed in by WidgetService.
     */
    private Context context = null;
	private GTXTaskerApplication App = null;
	private int iconSize = 0;
	
	public WidgetListProvider(Context context, Intent intent) {
        this.context = context;
        App = ((GTXTaskerApplication)context.getApplicationContext());
    	// The 16 dp icon size is converted to pixels once and reused for every icon bitmap.
    	iconSize = Tools.dpToPixels(16, context);
    }
	
     /**************        Overridden Methods             ***********************/
     public void onCreate() {
     }

     public int getCount() {
         // The count reads the shared list directly, since onDataSetChanged loads nothing into
         // this factory.
         return App.Tasks.currentList.size();
     }

     public long getItemId(int position) {
         // Row position serves as the item id.
         return position;
     }

     public RemoteViews getViewAt(int position) {
         // position will always range from 0 to getCount() - 1.
         // This is the Row of the widget that needs to be updated

         // We construct a remote views item based on our widget item xml file.
         RemoteViews remoteView = new RemoteViews(this.context.getPackageName(), R.layout.widget_list_row);

         try {
        	 // The entry is a record index, not a task id.
        	 int taskPos = App.Tasks.currentList.get(position);
        	 TaskItem task = App.Tasks.records.get(taskPos);
        	 
        	 // The completeTask and taskId extras are merged into the template intent when the
        	 // checkbox is tapped, so the activity can tell which task and which action.
        	 Intent taskcomplete = new Intent();
        	 taskcomplete.putExtra("completeTask", true);
        	 taskcomplete.putExtra("taskId", task.id);
             remoteView.setOnClickFillInIntent(R.id.taskrow_checkbox, taskcomplete);
             
             // Tapping the text sends showTask instead, with the same task id.
             Intent taskedit = new Intent();
             taskedit.putExtra("showTask", true);
             taskedit.putExtra("taskId", task.id);
             remoteView.setOnClickFillInIntent(R.id.taskrow_text, taskedit);
             
        	 
             remoteView.setTextViewText(R.id.taskrow_text, task.name);

             // dueDate is epoch milliseconds. A time of exactly 00:00 means date only: a 14:30 due
             // date reads "Due: <date> @ <time>", a midnight one just "Due: <date>".
             if (task.dueDate > 0) {
            	
            	Calendar cal = Calendar.getInstance();
            	cal.setTimeInMillis(task.dueDate);
            	remoteView.setTextViewText(R.id.taskrow_due, "Due: " + Tools.dateToShorterString(App, cal.getTime()) + 
            			(cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0 ? "" : " @ " + Tools.timeToString(App, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))));
            }
             else {
            	 remoteView.setTextViewText(R.id.taskrow_due, "");
            	 // The due line is removed entirely rather than left blank.
            	 remoteView.setViewVisibility(R.id.taskrow_due, View.GONE);
             }   
            
             
           //label
             boolean showRight = false;
             if (task.label > 0) {
            	 showRight = true;
            	 // Labels are numbered from 1, so label 3 reads index 2 of Options.labels, and an
            	 // index past the end gives an empty string.
            	 String label = App.Options.labels.optString(task.label-1, "");
            	 remoteView.setTextViewText(R.id.taskrow_label, label);
            	 remoteView.setViewVisibility(R.id.taskrow_label, View.VISIBLE);
             }
             else {
            	 remoteView.setTextViewText(R.id.taskrow_label, "");
            	 remoteView.setViewVisibility(R.id.taskrow_label, View.GONE);
             }
             
             boolean showIconContainer = false;
             
             // A length above 2 rules out an empty JSON array "[]" before the subtasks icon is
             // shown.
             if (task.subtasks != null && task.subtasks.length() > 2) { 
             	 showRight = true; 
             	 showIconContainer = true;
             	 
            	 Drawable icon = new IconDrawable(this.context, Iconify.IconValue.fa_list).color(0xFF404040);
            	 remoteView.setImageViewBitmap(R.id.taskrow_icsubtasks, convertToBitmap(icon, iconSize, iconSize));
            	 remoteView.setViewVisibility(R.id.taskrow_icsubtasks, View.VISIBLE);
             }
             else { 
             	 remoteView.setViewVisibility(R.id.taskrow_icsubtasks, View.GONE); 
             }
             
             
             if (task.reminderDate > 0) { 
             	showRight = true;
             	showIconContainer = true;
             	
            	Drawable icon = new IconDrawable(this.context, Iconify.IconValue.fa_calendar).color(0xFF404040);
            	remoteView.setImageViewBitmap(R.id.taskrow_icreminder, convertToBitmap(icon, iconSize, iconSize));
            	remoteView.setViewVisibility(R.id.taskrow_icreminder, View.VISIBLE);
             }
             else { 
            	 remoteView.setViewVisibility(R.id.taskrow_icreminder, View.GONE); 
             }

             // If notes is null this throws, and the outer catch returns the row with only the
             // fields set so far.
             if (task.notes.trim().length() > 0) {
            	showRight = true; 
            	showIconContainer = true;
            	
            	Drawable icon = new IconDrawable(this.context, Iconify.IconValue.fa_info_circle).color(0xFF404040);
            	remoteView.setImageViewBitmap(R.id.taskrow_icnotes, convertToBitmap(icon, iconSize, iconSize));
            	remoteView.setViewVisibility(R.id.taskrow_icnotes, View.VISIBLE);
             }
             else { 
            	 remoteView.setViewVisibility(R.id.taskrow_icnotes, View.GONE);
             }

             if (task.attachments != null && task.attachments.length() > 10) {
            	showRight = true; 
            	showIconContainer = true;
            	
            	Drawable icon = new IconDrawable(this.context, Iconify.IconValue.fa_file).color(0xFF404040);
            	remoteView.setImageViewBitmap(R.id.taskrow_icattachments, convertToBitmap(icon, iconSize, iconSize));
            	remoteView.setViewVisibility(R.id.taskrow_icattachments, View.VISIBLE);
             }
             else { 
            	 remoteView.setViewVisibility(R.id.taskrow_icattachments, View.GONE);
             }
             
             // The icon strip is shown only when at least one of the four icons is visible.
             if (showIconContainer) { 
            	 remoteView.setViewVisibility(R.id.taskrow_icons, View.VISIBLE); 
             }
             else {
            	 remoteView.setViewVisibility(R.id.taskrow_icons, View.GONE);
             }

             if (!showRight) { 
	            	remoteView.setViewVisibility(R.id.taskrow_label, View.GONE);
	            	remoteView.setViewVisibility(R.id.taskrow_icons, View.GONE);
             }
             
            
             
             
           //subtasks
             remoteView.removeAllViews(R.id.taskrow_subtasks_container);
             
             // Subtasks are listed only when the task has them expanded.
             if (task.showSubtasks && task.subtasks != null && task.subtasks.length() > 8) {
            	 
            	try {
            	   //parse subtasks
            	   JSONArray subtasks;
            	   // A literal "null" string is treated the same as no subtasks.
            	   if (task.subtasks instanceof String && !task.subtasks.equals("null")) {
            		   subtasks = new JSONArray(task.subtasks);
         		  }
            	  else {
         		    subtasks = new JSONArray("[]");
         		  }
         	
            	  for(int i=0;i<subtasks.length();i++){
         		    // Each array element is itself a JSON string, which is parsed again into an
         		    // object below. Null elements, "null" and strings of 4 or fewer trimmed
         		    // characters are skipped.
         		    if (subtasks != null && !subtasks.isNull(i) && !subtasks.getString(i).equals("null")) {
         		    	String subtaskstr = subtasks.getString(i);
         		    	if (subtaskstr != null) {
         		    		if (subtaskstr.trim().length() > 4) {
         		    			JSONObject subtask = new JSONObject(subtaskstr);
         		    		
         		    			// A missing "done" counts as not completed, and missing text
         		    			// becomes an empty line.
         		    			boolean completed = subtask.optBoolean("done");
         		    			String text = subtask.optString("text", "");
         		    		
         		    			RemoteViews subtaskView;
         		    			if (completed) {
         		    				subtaskView = new RemoteViews(this.context.getPackageName(), R.layout.widget_subtask_row_checked);
         		    				// setPaintFlags is called through RemoteViews reflection,
         		    				// adding strike-through while keeping anti-aliasing.
         		    				subtaskView.setInt(R.id.taskrow_subtask, "setPaintFlags", Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
         		    			}
         		    			else { subtaskView = new RemoteViews(this.context.getPackageName(), R.layout.widget_subtask_row); }
         		    			
         		    			
         		    			subtaskView.setTextViewText(R.id.taskrow_subtask, text);
             		    		// Each subtask becomes a child view of the row's container, not a
             		    		// separate list item.
             		    		remoteView.addView(R.id.taskrow_subtasks_container, subtaskView);
             		    		
         		    		}
         		    	
         		    	}
         		    	
         		    }
            	  }
            	 }
                 catch (Exception e) {
                 }

             }
             
                  
         } catch (Exception e) {
         }

         return remoteView;
         
     }
     

     public RemoteViews getLoadingView() {
         // Returning null lets the host show its default loading view.
         return null;
     }

     public int getViewTypeCount() {
         // Every list item uses the single widget_list_row layout.
         return 1;
     }

     public boolean hasStableIds() {
         return true;
     }

     public void onDataSetChanged() {
     }

     public void onDestroy() {
     }
     
     /**
      * RemoteViews cannot carry a Drawable, so the icon is drawn onto a new ARGB bitmap of the
      * requested size, stretched to fill it.
      */
     public Bitmap convertToBitmap(Drawable drawable, int widthPixels, int heightPixels) {
    	    Bitmap mutableBitmap = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
    	    Canvas canvas = new Canvas(mutableBitmap);
    	    drawable.setBounds(0, 0, widthPixels, heightPixels);
    	    drawable.draw(canvas);

    	    return mutableBitmap;
     }
     
}
