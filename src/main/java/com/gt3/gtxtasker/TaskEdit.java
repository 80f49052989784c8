package com.gt3.gtxtasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.IconButton;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task editor in the right-hand sliding menu (task_edit). showEditor fills it from a task and
 * opens the menu; saving writes the edits into the task the way TASKS' own edits do.
 * bindActions must run after prepareMainUI, which puts task_edit into the activity.
 */
public class TaskEdit implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	private GTXTaskerApplication App;
	private AppCompatActivity activity;
	private static TaskEdit instance = null;

	public String taskId = "";
	private long dueDate = 0;
	private long reminder = 0;
	private long repeatMinutes = 0;
	private long snoozeMinutes = 0;
	private int importanceValue = 0;
	private int labelValue = 0;
	private String pickerTag = "";

	private EditText name, notes;
	private TextView due, reminderText, repeat, snooze, importance, label;
	private CheckBox byNotification, byEmail;
	private GridView attachments;

	private TaskEdit(Context ctx) {
		App = (GTXTaskerApplication) ctx;
	}

	public static TaskEdit getInstance(Context ctx) {
		if (instance == null) {
			instance = new TaskEdit(ctx);
		}
		return instance;
	}

	public void bindActions(Context ctx) {
		activity = (AppCompatActivity) ctx;
		name = (EditText) activity.findViewById(R.id.taskEdit_name);
		notes = (EditText) activity.findViewById(R.id.taskEdit_notes);
		due = (TextView) activity.findViewById(R.id.taskEdit_dueDate);
		reminderText = (TextView) activity.findViewById(R.id.taskEdit_reminder);
		repeat = (TextView) activity.findViewById(R.id.taskEdit_repeat);
		snooze = (TextView) activity.findViewById(R.id.taskEdit_snooze);
		importance = (TextView) activity.findViewById(R.id.taskEdit_importance);
		label = (TextView) activity.findViewById(R.id.taskEdit_label);
		byNotification = (CheckBox) activity.findViewById(R.id.taskEdit_byNotification);
		byEmail = (CheckBox) activity.findViewById(R.id.taskEdit_byEmail);
		attachments = (GridView) activity.findViewById(R.id.taskEdit_attachments);

		due.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker("dueDate", dueDate);
			}
		});
		reminderText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker("reminder", reminder);
			}
		});
		activity.findViewById(R.id.taskEdit_removeDue).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dueDate = 0;
				showDates();
			}
		});
		activity.findViewById(R.id.taskEdit_removeReminder).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reminder = 0;
				showDates();
			}
		});
		repeat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int[] values = App.getResources().getIntArray(R.array.repeats);
				choose(App.getResources().getStringArray(R.array.repeatsStrings), Arrays.binarySearch(values, (int) repeatMinutes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						repeatMinutes = values[item];
						showChoices();
						dialog.dismiss();
					}
				});
			}
		});
		snooze.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int[] values = App.getResources().getIntArray(R.array.snoozes);
				choose(App.getResources().getStringArray(R.array.snoozesStrings), Arrays.binarySearch(values, (int) snoozeMinutes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						snoozeMinutes = values[item];
						showChoices();
						dialog.dismiss();
					}
				});
			}
		});
		importance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The list index is the importance value plus one.
				choose(App.getResources().getStringArray(R.array.importances), importanceValue + 1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						importanceValue = item - 1;
						showChoices();
						dialog.dismiss();
					}
				});
			}
		});
		label.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choose(labelNames(), labelValue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						labelValue = item;
						showChoices();
						dialog.dismiss();
					}
				});
			}
		});
		byEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Email reminders are for Pro accounts.
				if (!App.Options.User.isPro) {
					byEmail.setChecked(false);
					new onlyInPro(activity);
				}
			}
		});
		activity.findViewById(R.id.taskEdit_addAttachment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (App.Options.User.isPro) {
					App.tasksUI.addAttachment(taskId);
				} else {
					new onlyInPro(activity);
				}
			}
		});
		attachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				attachmentOptions((JSONObject) view.getTag());
			}
		});
		((IconButton) activity.findViewById(R.id.taskEdit_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		((IconButton) activity.findViewById(R.id.taskEdit_cancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				App.slidingMenu.showContent(true);
			}
		});
	}

	/**
	 * Fills the editor from the task and opens the right-hand menu.
	 */
	public void showEditor(String taskId) {
		TaskItem task = App.Tasks.getById(taskId);
		if (task == null) return;
		this.taskId = taskId;
		name.setText(task.name);
		notes.setText(task.notes == null ? "" : task.notes);
		dueDate = task.dueDate;
		reminder = task.reminderDate;
		repeatMinutes = parseMinutes(task.remindRepeat);
		snoozeMinutes = parseMinutes(task.remindSnooze);
		importanceValue = task.importance;
		labelValue = task.label;
		byNotification.setChecked(task.remindByNotification);
		byEmail.setChecked(task.remindByEmail);
		showDates();
		showChoices();
		loadAttachments();
		App.slidingMenu.showSecondaryMenu(true);
	}

	/**
	 * Writes the editor into the task, then stamps, syncs, re-arms its reminder, redraws and saves.
	 */
	public void save() {
		if (App.Tasks.getById(taskId) == null) return;
		int position = App.Tasks.getPositionForId(taskId);
		if (name.getText().toString().trim().length() == 0) {
			Tools.messageBox(activity, "Please enter at least the task text");
			return;
		}
		TaskItem task = App.Tasks.records.get(position);
		task.name = name.getText().toString().trim();
		task.notes = notes.getText().toString().trim();
		task.dueDate = dueDate;
		task.reminderDate = reminder;
		task.remindRepeat = Long.toString(repeatMinutes);
		task.remindSnooze = Long.toString(snoozeMinutes);
		task.importance = importanceValue;
		task.label = labelValue;
		task.remindByNotification = byNotification.isChecked();
		task.remindByEmail = byEmail.isChecked() && App.Options.User.isPro;
		task.op = new Date().getTime();
		App.Tasks.deltaSyncUpsert(position);
		App.Tasks.resetAlarm(position);
		App.Tasks.notifyDataSetChanged();
		App.Tasks.asyncSaveToStorage();
		App.Lists.setCount();
		App.Lists.updateActionBar();
		App.updateWidget();
		App.slidingMenu.showContent(true);
	}

	/**
	 * Shows the task's attachments, one row each, as AdvancedAdd does.
	 */
	public void loadAttachments() {
		JSONArray list;
		try {
			list = new JSONArray(App.Tasks.getById(taskId).attachments);
		} catch (Exception e) {
			list = new JSONArray();
		}
		int height = 0;
		for (int i = 0; i < list.length(); i++) {
			JSONObject att = list.optJSONObject(i);
			height += att.optString("type", "").startsWith("image") && new File(Tools.attPath(att.optString("path", ""))).exists() ? TasksUI.ATT_IMGCELL_HEIGHT_DP : TasksUI.ATT_CELL_HEIGHT_DP;
		}
		attachments.getLayoutParams().height = Tools.dpToPixels(height, activity);
		attachments.setAdapter(new AttachmentsGridAdapter(activity, list));
	}

	/**
	 * Open or remove an attachment; removing deletes it through TASKS.
	 */
	private void attachmentOptions(final JSONObject data) {
		new AlertDialog.Builder(activity).setTitle(data.optString("file")).setItems(new CharSequence[] { "Open", "Remove" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					try {
						Intent open = new Intent(Intent.ACTION_VIEW);
						open.setDataAndType(Uri.fromFile(new File(Tools.attPath(data.optString("path")))), data.optString("type"));
						open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(open);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					new ConfirmBox(activity, "Remove this attachment?", new Tools.stringCallback() {
						public void onOk(String value) {
							App.Tasks.deleteAttachment(taskId, data);
							loadAttachments();
						}
					}, null, null);
				}
			}
		}).show();
	}

	private long parseMinutes(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
			return 0;
		}
	}

	private CharSequence[] labelNames() {
		CharSequence[] labels = new CharSequence[7];
		labels[0] = "None";
		for (int i = 1; i < 7; i++) {
			labels[i] = App.Options.labels.optString(i - 1, "");
		}
		return labels;
	}

	private void choose(CharSequence[] items, int checked, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(activity).setSingleChoiceItems(items, checked, listener)
				.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showDates() {
		due.setText(dueDate > 0 ? "Due " + dateTimeText(dueDate) : "");
		reminderText.setText(reminder > 0 ? "Reminder set for " + dateTimeText(reminder) : "");
		activity.findViewById(R.id.taskEdit_removeDue).setVisibility(dueDate > 0 ? View.VISIBLE : View.GONE);
		activity.findViewById(R.id.taskEdit_removeReminder).setVisibility(reminder > 0 ? View.VISIBLE : View.GONE);
	}

	private String dateTimeText(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return Tools.dateToString(App, cal.getTime()) + ((cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) ? "" : " @ " + Tools.timeToString(App, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
	}

	private void showChoices() {
		int[] repeats = App.getResources().getIntArray(R.array.repeats);
		int[] snoozes = App.getResources().getIntArray(R.array.snoozes);
		int r = Tools.intArrayPosition(repeats, (int) repeatMinutes);
		int s = Tools.intArrayPosition(snoozes, (int) snoozeMinutes);
		repeat.setText("Repeat reminder: " + (r < 0 ? repeatMinutes + " minutes" : App.getResources().getStringArray(R.array.repeatsStrings)[r].toLowerCase()));
		snooze.setText("Allow reminder snooze: " + (s < 0 ? snoozeMinutes + " minutes" : App.getResources().getStringArray(R.array.snoozesStrings)[s].toLowerCase()));
		importance.setText("Importance: " + App.getResources().getStringArray(R.array.importances)[importanceValue + 1]);
		label.setText("Label: " + labelNames()[labelValue]);
	}

	private void showDatePicker(String tag, long current) {
		Calendar calendar = Calendar.getInstance();
		if (current > 0) {
			calendar.setTimeInMillis(current);
		}
		DatePickerDialog datePicker = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		datePicker.setYearRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.YEAR) + 10);
		datePicker.setCloseOnSingleTapDay(true);
		if (App.Options.User.accountOptions.optString("weekFormat", "monday").equals("sunday")) {
			datePicker.setFirstDayOfWeek(Calendar.SUNDAY);
		} else {
			datePicker.setFirstDayOfWeek(Calendar.MONDAY);
		}
		datePicker.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
	}

	/**
	 * The chosen day at midnight, then the time picker for the time of day.
	 */
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		pickerTag = datePickerDialog.getTag();
		Calendar cal = Calendar.getInstance();
		long old = pickerTag.equals("dueDate") ? dueDate : reminder;
		cal.set(year, month, day, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		if (pickerTag.equals("dueDate")) dueDate = cal.getTimeInMillis(); else reminder = cal.getTimeInMillis();
		showDates();
		cal.clear();
		if (old > 0) cal.setTimeInMillis(old);
		boolean is24 = !App.Options.User.accountOptions.optString("timeFormat", "24hours").equals("ampm");
		TimePickerDialog timePicker = TimePickerDialog.newInstance(this, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), is24, false);
		timePicker.setCloseOnSingleTapMinute(false);
		timePicker.show(((FragmentActivity) activity).getSupportFragmentManager(), pickerTag);
	}

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		long offset = (hourOfDay * 3600 + minute * 60) * 1000L;
		if (pickerTag.equals("dueDate")) dueDate += offset; else reminder += offset;
		showDates();
	}
}
