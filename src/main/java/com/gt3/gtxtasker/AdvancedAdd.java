/*
 * Drives the slide-up panel for composing a new task. bindActions wires the panel's controls, and
 * the values picked in dialogs and pickers (due date, reminder, importance, label, repeat and
 * snooze choices, subtasks, attachments) are held in fields until the add button builds a TaskItem
 * from them. In personal mode the task is inserted at the top of the on-screen list; after
 * loadForTeamAdd it is instead posted to the server together with the chosen members. One shared
 * instance keeps this state between openings, and resetAdd clears both the views and the fields
 * after each add, cancel or back press. bindActions must run before the other methods, because
 * they reach their views through the activity it stores.
 */
package com.gt3.gtxtasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class contains all controls and actions to the task add panel
 */
public class AdvancedAdd implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * The single shared instance, created on the first getInstance call and kept for the life of
	 * the process.
	 */
	private static AdvancedAdd instance = null;
	/**
	 * Set only by bindActions; stays null until then, so every method that looks up views depends
	 * on bindActions having run first.
	 */
	private Activity activity;
	/**
	 * The same object as ctx from the constructor, cast to the application class so that Lists,
	 * Options, Tasks and the UI helpers can be reached.
	 */
	private GTXTaskerApplication App;
	private Context ctx;
	/**
	 * dueDate and reminder are epoch milliseconds, with 0 meaning unset; the two minute values
	 * come from the repeat and snooze resource arrays, with 0 stored when the first dialog item is
	 * picked.
	 */
	private long dueDate=0, reminder=0, repeatReminderMinutes=0, snoozeReminderMinutes=0;
	/**
	 * importanceValue is the dialog index minus one, so the first importance entry maps to -1.
	 * labelValue is the label dialog index, where 0 is "None".
	 */
	private int importanceValue=0, labelValue=0;
	/**
	 * Records which date flow opened the time picker, because onTimeSet receives only the picker
	 * layout and not the dialog with its tag.
	 */
	private String timepickerTag="";
	/**
	 * Member flags that are serialized to JSON and sent with a team assignment; replaced wholesale
	 * by loadForTeamAdd.
	 */
	private HashMap<String,Boolean> teamMembers = new HashMap<String, Boolean>();
	private boolean teamAdd=false;
	/**
	 * Attachment records for the task being composed. resetAdd and the Remove action delete the
	 * file at each entry's "path".
	 */
	public JSONArray attachments = new JSONArray();
	public AttachmentsGridAdapter attAdapter;
	/**
	 * Null until bindActions finds the grid, which lets loadAttachmentsAdapter run safely before
	 * binding.
	 */
	private GridView gvAttachments = null;
	private CharSequence[] labels;

	/**
	 * Private constructor for singleton
	 * 
	 * @param ctx
	 */
	private AdvancedAdd(Context ctx) {
		// The constructor keeps the first context it is given. Because it is cast to
		// GTXTaskerApplication, the first getInstance call must pass the application object.
		this.ctx = ctx;
		this.App = (GTXTaskerApplication) ctx;
	}

	/**
	 * Later calls ignore ctx and return the cached instance, so a different context passed
	 * afterwards has no effect here.
	 */
	public static AdvancedAdd getInstance(Context ctx) {
		if (instance == null) {
			instance = new AdvancedAdd(ctx);
		}

		return instance;
	}
	
	/**
	 * Populates the attachments adapter
	 * 
	 * @return int
	 */
	public int loadAttachmentsAdapter(){
		// Builds a new adapter over the current attachments and sizes the grid to the sum of the
		// cell heights in dp, which it also returns. For example, one image whose file exists plus
		// one PDF gives ATT_IMGCELL_HEIGHT_DP + ATT_CELL_HEIGHT_DP.
		int height = 0;
		try{
			for(int j=0; j<attachments.length(); j++){
				// An entry counts as an image cell only when its type starts with "image" and its
				// file is still on disk; an image whose file is gone gets the shorter cell.
				if(((JSONObject) attachments.get(j)).optString("type","").startsWith("image") && (new File(Tools.attPath(((JSONObject) attachments.get(j)).optString("path","")))).exists()){
					height+=TasksUI.ATT_IMGCELL_HEIGHT_DP;
				} else {
					height+=TasksUI.ATT_CELL_HEIGHT_DP;
				}
			}
		} catch(Exception e){
			// If reading any entry fails, every entry is counted at image-cell height in place of
			// the per-entry sum.
			height = attachments.length() * TasksUI.ATT_IMGCELL_HEIGHT_DP;
		}
		
		attAdapter = new AttachmentsGridAdapter(activity, attachments);
		attAdapter.notifyDataSetChanged();
		if(gvAttachments != null)
		{
			// The grid's height is set explicitly, converted from dp to pixels, so that all cells
			// show without the grid scrolling on its own.
			gvAttachments.getLayoutParams().height = Tools.dpToPixels(height,activity);
			
			gvAttachments.setAdapter(attAdapter);
		}
		
		return height;
	}

	/**
	 * Switches the advanced add panel to team assignment
	 */
	private void setTeamAdd() {
		// Team mode only changes the label and the button text. The actual difference in behavior
		// is the teamAdd flag, which the add button checks.
		TextView assignLabel = (TextView)activity.findViewById(R.id.assignLabel);
		assignLabel.setVisibility(View.VISIBLE);

		IconButton advancedAdd_add_button = (IconButton) activity.findViewById(R.id.advancedAdd_add_button);
		advancedAdd_add_button.setText("{fa-plus} Assign task");
		teamAdd = true;
	}

	/**
	 * Resets the advanced add panel
	 */
	private void resetAdd() {
		// Returns the panel to personal mode and empties every input, so the shared instance
		// starts clean the next time the panel opens.
		teamAdd = false;
		TextView assignLabel = (TextView)activity.findViewById(R.id.assignLabel);
		assignLabel.setVisibility(View.GONE);
		IconButton advancedAdd_add_button = (IconButton) activity.findViewById(R.id.advancedAdd_add_button);
		advancedAdd_add_button.setText("{fa-plus} Add task");

		EditText advancedAdd_task = (EditText) activity.findViewById(R.id.advancedAdd_task);
		advancedAdd_task.setText("");
		TextView advancedAdd_dueDate = (TextView) activity.findViewById(R.id.advancedAdd_dueDate);
		advancedAdd_dueDate.setText("");
		TextView advancedAdd_reminder = (TextView) activity.findViewById(R.id.advancedAdd_reminder);
		advancedAdd_reminder.setText("");
		TextView removeDue = (TextView) activity.findViewById(R.id.removeDue);
		removeDue.setVisibility(View.GONE);
		TextView removeReminder = (TextView) activity.findViewById(R.id.removeReminder);
		removeReminder.setVisibility(View.GONE);
		TextView importance = (TextView) activity.findViewById(R.id.importance);
		importance.setText("");
		TextView notes = (TextView) activity.findViewById(R.id.advancedAdd_notes);
		notes.setText("");
		TextView label = (TextView) activity.findViewById(R.id.advancedAdd_label);
		label.setText("");
		
		EditText subtask = (EditText) activity.findViewById(R.id.advancedAdd_subtask);
		subtask.setText("");
		LinearLayout subtasksContainer = (LinearLayout) activity.findViewById(R.id.advancedAdd_subtasksContainer);
		subtasksContainer.removeAllViews();
		CheckBox repeatReminder = (CheckBox) activity.findViewById(R.id.repeatReminder);
		repeatReminder.setText("Repeat reminder");
		repeatReminder.setChecked(false);
		CheckBox snoozeReminder = (CheckBox) activity.findViewById(R.id.snoozeReminder);
		snoozeReminder.setText("Allow reminder snooze");
		snoozeReminder.setChecked(false);
		CheckBox remindEmail = (CheckBox) activity.findViewById(R.id.remindByEmail);
		remindEmail.setChecked(false);
		
		//delete unassigned attachments
		try {
			// Deletes from storage the file of every attachment still listed. The add button swaps
			// in a new array before calling this method, so a saved task's files are kept; on
			// cancel or back, the files are discarded.
			for (int i=0; i<attachments.length(); i++) {
				File file = new File(Tools.attPath(((JSONObject) attachments.get(i)).optString("path")));
				if (file.exists()){
					file.delete();
				}
			}
		} catch(Exception e){e.printStackTrace();}
		attachments = new JSONArray(); //should be empty
		loadAttachmentsAdapter(); //updates gridview
		
		// The field values are cleared along with the views, so a later add cannot reuse stale
		// dates or choices.
		importanceValue=0;
		labelValue=0;
		dueDate=0;
		reminder=0;
		repeatReminderMinutes=0;
		snoozeReminderMinutes=0;
	}

	/**
	 * When input panel opens for adding teams
	 * 
	 * @return void
	 */
	public void loadForTeamAdd(Context ctx, HashMap<String,Boolean> members){
		// Expects bindActions to have run already, since the sliding panel is found through the
		// stored activity.
		this.ctx = ctx;
		teamMembers = members;

		SlidingUpPanelLayout slidingPanel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);
		slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
		setTeamAdd();
	}

	/**
	 * Bind controls to actions
	 * 
	 * @return void
	 */
	public void bindActions (Context ctx) {
		// Stores the activity for all later view lookups. ctx must be a FragmentActivity, because
		// the picker dialogs are shown through its support fragment manager.
		this.activity = (Activity) ctx;

		final SlidingUpPanelLayout slidingPanel = (SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout);

		final EditText advancedAdd_task = (EditText) activity.findViewById(R.id.advancedAdd_task);
		advancedAdd_task.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter or the numeric keypad Enter ends editing and hides the keyboard.
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER){
					advancedAdd_task.clearFocus();
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(advancedAdd_task.getWindowToken(), 0);
				}
				else if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
					// resetAdd is called here because backing out discards the composed task,
					// including its attachment files.
					resetAdd(); //reset before collapsing. It can remove files from storage
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					advancedAdd_task.clearFocus();
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(advancedAdd_task.getWindowToken(), 0);
				}
				// Returning false lets the key event carry on to the view and the activity as
				// normal.
				return false;
			}
		});

		IconButton advancedAdd_add_button = (IconButton) activity.findViewById(R.id.advancedAdd_add_button);
		advancedAdd_add_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Only the task text is required. Whitespace alone counts as empty, and the panel
				// stays open with a message.
				if(advancedAdd_task.getText().toString().trim().length()==0){
					Tools.messageBox(activity, "Please enter at least the task text");
				}
				else {

					// The new task takes the list currently selected in App.Lists, a generated id,
					// and the current time as both addDate and op.
					TaskItem task = new TaskItem();
					long now = (new Date()).getTime();

					task.list = App.Lists.getSelectedId();
					task.name = advancedAdd_task.getText().toString().trim();
					task.completed = 0;
					task.reminderDate = reminder;
					EditText notes = (EditText) activity.findViewById(R.id.advancedAdd_notes);
					task.notes = notes.getText().toString().trim();
					task.addDate = now;
					task.attachments = "";
					task.by ="";
					task.byId = "";
					task.deleted =false;
					task.dueDate = dueDate;
					task.id = Tools.generateId();
					task.importance = importanceValue;
					task.label = labelValue;
					task.op = now;
					task.pos = 0;
					task.remindByEmail = ((CheckBox) activity.findViewById(R.id.remindByEmail)).isChecked();
					task.remindByNotification = ((CheckBox) activity.findViewById(R.id.remindByNotification)).isChecked();
					task.reminderDate = reminder;
					task.remindRepeat = Long.toString(repeatReminderMinutes);
					task.remindSnooze = Long.toString(snoozeReminderMinutes);
					task.showSubtasks = true;
					// The attachments are serialized into the task, and then the field gets a new
					// array. This step must come before resetAdd, which would otherwise delete the
					// files this task now refers to.
					task.attachments = attachments.toString();
					attachments = new JSONArray();
					// Each subtask row is read back from its first child, the TextView built by
					// the subtask key handler, so that row layout must keep the text at index 0.
					// If anything fails, the task falls back to an empty JSON array.
					try {
						LinearLayout subtasksContainer = (LinearLayout) activity.findViewById(R.id.advancedAdd_subtasksContainer);
						ArrayList<String> subtasks = new ArrayList<String>();
						for(int i=0; i<subtasksContainer.getChildCount(); i++){
							String text = ((TextView) ((LinearLayout) subtasksContainer.getChildAt(i)).getChildAt(0)).getText().toString().trim();
							Tools.Subtask subtask = new Tools.Subtask(text);
							JSONObject js = new JSONObject();
							js.put("text", subtask.text);
							js.put("done", subtask.done);
							// Each subtask is stored as a JSON string, so the array holds strings
							// rather than nested objects.
							subtasks.add(js.toString());
						}
						JSONArray subtasksJson = new JSONArray(subtasks);
						task.subtasks = subtasksJson.toString();
					} catch(Exception e){
						task.subtasks = "[]";
					}

					// Personal tasks go only into the on-screen list at position 0. Team tasks
					// skip the list and are sent to the server.
					if(!teamAdd){
						DynamicListView tasks_tasksList = (DynamicListView) activity.findViewById(R.id.tasks_taskList);
						tasks_tasksList.insert(0, task);
					}
					else {
						//persist the task to the server
						task.byId = App.Options.User.Email;
						// The request carries the user's email and token, the task as JSON, the
						// action name, and the member map serialized as a JSON object.
						String taskJSON = App.Tasks.taskToJson(task).toString();
						RequestParams params = new RequestParams();
						params.put("email", App.Options.User.Email);
						params.put("token", App.Options.User.Token);
						params.put("task", taskJSON);
						params.put("action", "add_task");
						params.put("members", new JSONObject(teamMembers).toString());

						//display sync label
						final String[] oldActionBarValues = App.listsUI.getActionBarText();
						if (!oldActionBarValues[0].equals("SYNCING...")){
							App.listsUI.updateActionBar(new String[]{"SYNCING...",""});
						}

						serverRpc.post("team-options", params, new JsonHttpResponseHandler(){
							public void onSuccess(int statusCode, Header[] headers, JSONObject response){
								if (!oldActionBarValues[0].equals("SYNCING...")){
									App.listsUI.updateActionBar(oldActionBarValues);
								}

								// Only a "GTT_INSYNC" response updates the stored last-sync
								// timestamp, with 0 used when the field is missing, and saves the
								// options in the background.
								if (response.optString("response","").equals("GTT_INSYNC")){
									//sync OK. Update last sync date
									App.Options.User.lastSync = response.optInt("timestamp",0);
									App.Options.asyncSaveToStorage();

									if(response.optInt("lastOptionsSync",0) != App.Options.User.lastOptionsSync){
									}
								}
							}
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
								try {
									if (!oldActionBarValues[0].equals("SYNCING...")){
										App.listsUI.updateActionBar(oldActionBarValues);
									}
								} catch(Exception e){}
								// The panel is already reset: the user is told that the task did not go out.
								Tools.messageBox(activity, "Could not assign the task!\nPlease check your internet connection and try again.");
							}
						});
					}

					// Collapsing and resetting happen right away, without waiting for the server,
					// so a failed assignment can only be reported through the message box.
					slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					resetAdd();
				}
			}
		});

		IconButton advancedAdd_cancel_button = (IconButton) activity.findViewById(R.id.advancedAdd_cancel_button);
		advancedAdd_cancel_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText advancedAdd_task = (EditText) activity.findViewById(R.id.advancedAdd_task);
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(advancedAdd_task.getWindowToken(), 0);
				slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				resetAdd();
			}
		});

		final TextView advancedAdd_dueDate = (TextView) activity.findViewById(R.id.advancedAdd_dueDate);
		advancedAdd_dueDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on the existing due date when one is set, and otherwise on
				// today; years from that date's year to ten years later can be chosen.
				Calendar calendar = Calendar.getInstance();
				if (dueDate>0){
					calendar.setTimeInMillis(dueDate);
				}

				DatePickerDialog datePicker = DatePickerDialog.newInstance(AdvancedAdd.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
				datePicker.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 10);
				datePicker.setCloseOnSingleTapDay(true);

				// The first day of the week follows the account's "weekFormat" option. Any value
				// other than "monday" or "sunday" leaves the picker's default in place.
				String weekformat="monday";
				try{ weekformat = App.Options.User.accountOptions.optString("weekFormat", "monday"); }catch(Exception e){}

				if (weekformat.equals("monday")) {datePicker.setFirstDayOfWeek(Calendar.MONDAY);}
				else if (weekformat.equals("sunday")) {datePicker.setFirstDayOfWeek(Calendar.SUNDAY);}
				// The fragment tag "dueDate" is what onDateSet checks to route the chosen date.
				datePicker.show(((FragmentActivity) activity).getSupportFragmentManager(), "dueDate");
			}
		});


		final TextView advancedAdd_reminder = (TextView) activity.findViewById(R.id.advancedAdd_reminder);
		advancedAdd_reminder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Calendar calendar = Calendar.getInstance();
				// Same flow as the due date picker, but seeded from the reminder and tagged
				// "reminder" for onDateSet.
				if (reminder>0){
					calendar.setTimeInMillis(reminder);
				}

				DatePickerDialog datePicker = DatePickerDialog.newInstance(AdvancedAdd.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
				datePicker.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 10);
				datePicker.setCloseOnSingleTapDay(true);

				String weekformat="monday";
				try{ weekformat = App.Options.User.accountOptions.optString("weekFormat", "monday"); }catch(Exception e){}

				if (weekformat.equals("monday")) {datePicker.setFirstDayOfWeek(Calendar.MONDAY);}
				else if (weekformat.equals("sunday")) {datePicker.setFirstDayOfWeek(Calendar.SUNDAY);}
				datePicker.show(((FragmentActivity) activity).getSupportFragmentManager(), "reminder");
			}
		});

		TextView removeDue = (TextView) activity.findViewById(R.id.removeDue);
		removeDue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clears the due date in both the view and the field, and hides this remove link
				// until a new time is set.
				advancedAdd_dueDate.setText("");
				v.setVisibility(View.GONE);
				dueDate=0;
			}
		});

		TextView removeReminder = (TextView) activity.findViewById(R.id.removeReminder);
		removeReminder.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				advancedAdd_reminder.setText("");
				v.setVisibility(View.GONE);
				reminder=0;
			}
		});

		final TextView importance = (TextView) activity.findViewById(R.id.importance);
		importance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog list is offset by one from the stored value, so importance -1
				// preselects index 0.
				final CharSequence[] importances = App.getResources().getStringArray(R.array.importances);

				new AlertDialog.Builder(activity)
				.setSingleChoiceItems(importances,
						importanceValue+1,  //list index is the importance value plus one
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						importance.setText(importances[item]);
						importanceValue = item - 1; //list index is the importance value plus one
						dialog.dismiss();
					}
				})
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
			}
		});

		final TextView label = (TextView) activity.findViewById(R.id.advancedAdd_label);
		label.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog always has seven entries: "None" followed by up to six labels from
				// the account options, with blank slots where fewer labels are defined.
				final CharSequence[] labels = new CharSequence[7];
				labels[0]="None";
				for(int i=1;i<7;i++){labels[i]="";}

				try {
					JSONArray opts = App.Options.User.accountOptions.optJSONArray("labels");
					// If the options have no labels array, or have more than six, the exception is
					// swallowed and the slots filled so far are kept.
					for(int i =0; i<opts.length();i++){
						labels[i+1] = (String) opts.get(i);
					}
				} catch(Exception e){}

				new AlertDialog.Builder(activity)
				.setSingleChoiceItems(labels,
						labelValue,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						label.setText(labels[item]);
						labelValue = item;
						dialog.dismiss();
					}
				})
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
			}
		});
		
		

		final LinearLayout subtasksContainer = (LinearLayout) activity.findViewById(R.id.advancedAdd_subtasksContainer);
		final EditText subtask = (EditText) activity.findViewById(R.id.advancedAdd_subtask);
		subtask.setOnKeyListener(new View.OnKeyListener(){
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER){
					// A subtask is added on Enter only when its trimmed text has at least two
					// characters; shorter input is left in the field.
					if (subtask.getText().toString().trim().length()>1){


						//subtask lines
						final LinearLayout subtaskLine = new LinearLayout(activity);
						// Each subtask becomes a horizontal row with the text first and the remove
						// link second. The add button relies on that order.
						android.widget.LinearLayout.LayoutParams slParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						subtaskLine.setLayoutParams(slParams);
						subtaskLine.setOrientation(LinearLayout.HORIZONTAL);
						subtaskLine.setBackgroundResource(R.drawable.top_bordered);

						//subtask text
						final TextView subtaskText = new TextView(activity);
						// A width of 0 with weight 1 makes the text take whatever width the remove
						// link leaves.
						LinearLayout.LayoutParams stParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
						subtaskText.setLayoutParams(stParams);
						subtaskText.setText(subtask.getText().toString().trim());
						subtaskText.setTextColor(0xFF666666);
						stParams.weight=1;
						subtaskText.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
						// 3 dp converted to pixels for this screen; text and link both get twice
						// that value horizontally and once vertically as padding.
						int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
								3, App.getResources().getDisplayMetrics()));
						subtaskText.setPadding(px*2, px, px*2, px);
						subtaskLine.addView(subtaskText);
						subtaskText.setClickable(true);
						subtaskText.setOnClickListener(new DoubleClickListener() {
							@Override
							public void onSingleClick(View v) {
							}

							@Override
							public void onDoubleClick(final View v) {
								// A double tap opens an edit prompt seeded with the current text.
								// A blank entry is ignored, so the subtask keeps its old text.
								new TextInput(activity,"Edit subtask:",new Tools.stringCallback(){
									public void onOk(String name){
										if (name.trim().length()>0){
											((TextView) v).setText(name);
										}
									}}, "{fa-check} Save", null, ((TextView) v).getText().toString(), 4);
							}
						});

						//subtask remove
						final IconTextView subtaskRemove = new IconTextView(activity);
						LinearLayout.LayoutParams strParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						subtaskRemove.setLayoutParams(strParams);
						subtaskRemove.setText("{fa-times} remove");
						subtaskRemove.setTextColor(0xFF888888);
						stParams.weight=1;
						subtaskRemove.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
						subtaskRemove.setPadding(px*2, px, px*2, px);
						subtaskRemove.setClickable(true);
						subtaskRemove.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Removes the whole row that holds this link from the subtasks
								// container, so the removed subtask is not collected when the task
								// is added.
								LinearLayout line = (LinearLayout) v.getParent();
								LinearLayout container = (LinearLayout) line.getParent();
								container.removeView(line);
							}
						});
						subtaskLine.addView(subtaskRemove);

						subtasksContainer.addView(subtaskLine);
						// The field is cleared and keeps focus, so several subtasks can be typed
						// in a row.
						subtask.setText("");
						subtask.requestFocus();
					}
				}
				return false;
			}
		});

		final CheckBox repeatReminder = (CheckBox) activity.findViewById(R.id.repeatReminder);
		repeatReminder.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				new AlertDialog.Builder(activity)
				.setSingleChoiceItems(App.getResources().getStringArray(R.array.repeatsStrings), Arrays.binarySearch(App.getResources().getIntArray(R.array.repeats), (int) repeatReminderMinutes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// The first item turns repeat off; any other item stores the matching
						// number from the repeats array and shows its text on the checkbox.
						if (item == 0){
							repeatReminder.setChecked(false);
							repeatReminder.setText("Repeat reminder");
							repeatReminderMinutes = 0;
						} else {
							repeatReminder.setChecked(true);
							repeatReminder.setText("Repeat reminder "+App.getResources().getStringArray(R.array.repeatsStrings)[item].toLowerCase());
							repeatReminderMinutes = App.getResources().getIntArray(R.array.repeats)[item];
						}
						dialog.dismiss();
					}
				}).setTitle("Repeat reminder")
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
			}
		});

		final CheckBox snoozeReminder = (CheckBox) activity.findViewById(R.id.snoozeReminder);
		snoozeReminder.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				new AlertDialog.Builder(activity)
				.setSingleChoiceItems(App.getResources().getStringArray(R.array.snoozesStrings), Arrays.binarySearch(App.getResources().getIntArray(R.array.snoozes), (int) snoozeReminderMinutes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0){
							snoozeReminder.setChecked(false);
							snoozeReminder.setText("Allow reminder snooze");
							snoozeReminderMinutes = 0;
						} else {
							snoozeReminder.setChecked(true);
							snoozeReminder.setText("Allow reminder snooze for "+App.getResources().getStringArray(R.array.snoozesStrings)[item].toLowerCase());
							snoozeReminderMinutes = App.getResources().getIntArray(R.array.snoozes)[item];
						}
						dialog.dismiss();
					}
				}).setTitle("Allow reminder snooze")
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
			}
		});

		final CheckBox remindEmail = (CheckBox) activity.findViewById(R.id.remindByEmail);
		remindEmail.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				// For non-Pro users, tapping the box shows the Pro notice and unchecks it again,
				// so the box cannot stay checked.
				if(!App.Options.User.isPro){
					new onlyInPro(activity);
					remindEmail.setChecked(false);
				}
			}
		});
		
		gvAttachments = (GridView) activity.findViewById(R.id.gvAttachmentsAdd);
		gvAttachments.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid cell's tag is expected to hold that attachment's JSON object, with its
				// file name, path and type.
				final JSONObject data = (JSONObject) view.getTag();
				
				CharSequence[] syncedOptions = {"Open","Remove"};
				(new AlertDialog.Builder(activity))
				.setTitle(data.optString("file"))
				.setInverseBackgroundForced(true)
				.setItems(syncedOptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0: //open
							try {
								// The file is opened with an ACTION_VIEW intent using its stored
								// MIME type. If no app can handle it, an error message is shown.
								final Uri file = Uri.fromFile(new File(Tools.attPath(data.optString("path"))));
								Intent open = new Intent(Intent.ACTION_VIEW);
								open.setDataAndType(file, data.optString("type"));
								open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								activity.startActivity(open);
							} catch (Exception e) {
								Tools.messageBox(activity, "Could not open the attachment!");
							}
							break;
						case 1: //remove
							new ConfirmBox(activity,"Remove this attachment?",new Tools.stringCallback(){
								public void onOk(String name){

									try {
										// Builds a new array without the entries whose path
										// matches, deleting each matching file from storage, then
										// redraws the grid. If anything throws, the old array is
										// kept.
										JSONArray newAtts = new JSONArray();
										for(int i=0; i<attachments.length(); i++){
											JSONObject currentAtt =(JSONObject) attachments.get(i);
											if(currentAtt.optString("path","").equals(data.optString("path","")) ){
												File file = new File(Tools.attPath(data.optString("path","")));
												file.delete(); //remove from local storage
											} else {
												newAtts.put(currentAtt);
											}
										}
										attachments = newAtts;
									} catch(Exception e){}
									loadAttachmentsAdapter(); //update view
								}
							},null,null);
							break;
						}
					}
				})
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				})
				.show();
				return true;

			}
		});
		gvAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A plain tap opens the attachment the same way as the long-press "Open" option,
				// but fails silently.
				final JSONObject data = (JSONObject) view.getTag();
				try {
					final Uri file = Uri.fromFile(new File(Tools.attPath(data.optString("path"))));
					Intent open = new Intent(Intent.ACTION_VIEW);
					open.setDataAndType(file, data.optString("type"));
					open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(open);
				} catch (Exception e) {}
			}
		});

		TextView attachmentsLabel = (TextView) activity.findViewById(R.id.attachmentsLabelAdd);
		attachmentsLabel.setClickable(true);
		attachmentsLabel.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				// Adding attachments is limited to Pro users; everyone else gets the Pro notice.
				if(App.Options.User.isPro){
					App.tasksUI.addAttachment("");
				} else {
					new onlyInPro(activity);
				}
			}
		});
		
		TextView notificationsLink = (TextView)activity.findViewById(R.id.advancedAdd_notificationsLink);
		notificationsLink.setOnClickListener(new View.OnClickListener(){
			@Override public void onClick(View v) {
				Uri uri = Uri.parse("http://www.tasks-app.example/about#notifications");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);				
			}
		});
	}

	/**
	 * Date and time setters
	 * 
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {

		// The dialog's fragment tag decides whether the date goes to the due date or to the
		// reminder. After either one, a time picker follows.
		if (datePickerDialog.getTag().equals("dueDate")) {
			Calendar cal = Calendar.getInstance();
			// The hour and minute are zeroed, so the stored due date starts at the beginning of
			// the chosen day, and onTimeSet later adds the picked time to it.
			cal.set(year, month, day, 0,0);

			//set due date text
			long oldDue = dueDate;
			dueDate = cal.getTimeInMillis();

			final TextView advancedAdd_dueDate = (TextView) activity.findViewById(R.id.advancedAdd_dueDate);
			advancedAdd_dueDate.setText("Due "+ Tools.dateToString(App,cal.getTime()));

			//show time picker
			cal.clear();
			// After clear(), the time fields read 0, so the time picker starts at 00:00 unless an
			// earlier due date supplies its own time.
			if (oldDue > 0) {cal.setTimeInMillis(oldDue);}

			String format = "24hours";
			try {format = App.Options.User.accountOptions.optString("timeFormat", "24hours");} catch(Exception e){}

			TimePickerDialog timePicker;
			// The account's "timeFormat" option picks a 12-hour dial for "ampm" and a 24-hour dial
			// for any other value.
			if(format.equals("ampm")){
				timePicker = TimePickerDialog.newInstance(this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false, false);
			} else{
				timePicker = TimePickerDialog.newInstance(this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true, false);
			}
			timePicker.setCloseOnSingleTapMinute(false);
			timepickerTag="dueDate";
			timePicker.show(((FragmentActivity) activity).getSupportFragmentManager(), "dueDate");
		} else if (datePickerDialog.getTag().equals("reminder")) {

			Calendar cal = Calendar.getInstance();
			// The reminder starts at exactly midnight of the chosen day; the picked time is added
			// to it in onTimeSet.
			cal.set(year, month, day, 0,0,0);

			final TextView advancedAdd_reminder = (TextView) activity.findViewById(R.id.advancedAdd_reminder);

			advancedAdd_reminder.setText("Reminder set for "+ Tools.dateToString(App,cal.getTime()));

			long oldReminder = reminder;
			reminder = cal.getTimeInMillis();

			//show time picker
			cal.clear();
			if (oldReminder > 0) {cal.setTimeInMillis(oldReminder);}

			String format = "24hours";
			try {format = App.Options.User.accountOptions.optString("timeFormat", "24hours");} catch(Exception e){}

			TimePickerDialog timePicker;
			if(format.equals("ampm")){
				timePicker = TimePickerDialog.newInstance(this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false, false);
			} else{
				timePicker = TimePickerDialog.newInstance(this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true, false);
			}
			timePicker.setCloseOnSingleTapMinute(false);
			// Any tag other than "dueDate" sends onTimeSet to its reminder branch.
			timepickerTag="reminderDate";
			timePicker.show(((FragmentActivity) activity).getSupportFragmentManager(), "reminder");
		}
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {

		// The picked time is added as an offset from the day's start: 14:30 adds (14·3600 +
		// 30·60)·1000 = 52,200,000 ms. The largest value, 23:59, is 86,340,000, which fits in an
		// int.
		if (timepickerTag.equals("dueDate")) {
			final TextView advancedAdd_dueDate = (TextView) activity.findViewById(R.id.advancedAdd_dueDate);
			// A due time of exactly 00:00 adds no time text, so the due date reads as a date only.
			// The reminder branch always shows its time.
			if(hourOfDay>0 || minute>0){
				advancedAdd_dueDate.setText(advancedAdd_dueDate.getText() + " @ " + Tools.timeToString(App,hourOfDay,minute));
			}
			final TextView removeDue = (TextView) activity.findViewById(R.id.removeDue);
			removeDue.setVisibility(View.VISIBLE);
			dueDate = dueDate + (hourOfDay*3600 + minute*60)*1000;

		} else {
			// This branch also runs for the reminder time, since that flow sets the tag to
			// "reminderDate".
			final TextView advancedAdd_reminder = (TextView) activity.findViewById(R.id.advancedAdd_reminder);
			advancedAdd_reminder.setText(advancedAdd_reminder.getText() + " @ " + Tools.timeToString(App,hourOfDay,minute) );
			final TextView removeReminder = (TextView) activity.findViewById(R.id.removeReminder);
			removeReminder.setVisibility(View.VISIBLE);
			reminder = reminder + (hourOfDay*3600 + minute*60)*1000;
		}
	}

	/**
	 * Provides double click functionality for subtask modifying
	 */
	public abstract class DoubleClickListener implements View.OnClickListener {

		// The time in which the second tap should be done in order to qualify as
		// a double click
		private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
		/**
		 * Updated on every click, so each click can pair with the click before it. Taps at 1000 ms
		 * and 1200 ms are 200 ms apart, under 300, and count as a double click.
		 */
		long lastClickTime = 0;

		@Override
		public void onClick(View v) {
			long clickTime = System.currentTimeMillis();
			// A click that comes less than 300 ms after the last one counts as a double click; any
			// other click is a single click.
			if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
				onDoubleClick(v);
			} else {
				onSingleClick(v);
			}
			lastClickTime = clickTime;
		}

		public abstract void onSingleClick(View v);
		public abstract void onDoubleClick(View v);
	}
}
