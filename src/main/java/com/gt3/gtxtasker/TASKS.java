/*
 * Keeps every task in one in-memory list and serves the tasks of the chosen list, or of a filtered
 * view, to a ListView as an adapter that also supports swipe-undo, insertion and drag reordering.
 * records holds all tasks. currentList and completedList hold indices into records for the rows on
 * screen and are rebuilt by selectList or a dynalists_ method. alarms runs parallel to records and
 * keeps one scheduled reminder per task. Most edits run the same sequence: change the TaskItem and
 * its op stamp, rebuild the row lists and list counts, post a delta-sync request when enabled,
 * write all records to tasks.json, then reschedule the alarm. Tasks are converted with
 * taskToJson/jsonToTask for the server and with Gson for local storage.
 */
package com.gt3.gtxtasker;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.UndoAdapter;
import com.nhaarman.listviewanimations.util.Insertable;
import com.nhaarman.listviewanimations.util.Swappable;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A single shared adapter, obtained through getInstance, whose row positions map onto record
 * indices. Positions 0 to currentList.size()-1 are the active tasks; the completed tasks follow
 * them only while showCompleted is true.
 */
public class TASKS extends BaseAdapter implements UndoAdapter, Insertable, Swappable {
    // Prepare variables
    public ArrayList<TaskItem> records;
    /**
     * Both lists hold indices into records, not TaskItems, so every insertion into or removal from
     * records invalidates them until selectList or a dynalists_ method rebuilds them.
     */
    public ArrayList<Integer> currentList;
    public ArrayList<Integer> completedList;
    /**
     * Indexed the same way as records: the slot for records.get(n) is alarms.get(n). Every add to
     * or remove from records has a matching add or remove here, and a null slot means no reminder
     * is scheduled.
     */
    public ArrayList<PendingIntent> alarms; // Holds the alarm intents for each task
    /**
     * Written by setSelected; nothing shown in this class reads it.
     */
    private int selected = -1;
    private Context appContext;
    private LayoutInflater inflater;
    private GTXTaskerApplication App; // Will be used to get application-wide values
    /**
     * When true, getCount, getItem and getView append the completedList rows after the active
     * ones. selectList resets it to false unless asked to keep it.
     */
    private boolean showCompleted = false;
    /**
     * Indexed by task.label - 1, so labels 1 to 6 select a colour and label 0 means no label,
     * which getView never looks up here.
     */
    private int[] labelColors = new int[]{
            R.color.label1,
            R.color.label2,
            R.color.label3,
            R.color.label4,
            R.color.label5,
            R.color.label6};
    /**
     * Indexed by task.importance + 1, so the importance values handled are -1 to 2. For example,
     * importance 0 uses the second entry.
     */
    private int[] importanceColors = new int[]{
            R.color.importance_1,
            R.color.importance0,
            R.color.importance1,
            R.color.importance2};

    /**
     * Created once by getInstance and reused for the life of the process, so every screen sees the
     * same records and row lists.
     */
    private static TASKS instance = null;
    /**
     * Values for deltaSyncUpsert's mode. TASK_ADDED and TASK_COMPLETED each add a flag to the task
     * JSON; TASK_REPOSITION adds the request parameter noNotification.
     */
    public static final class UPSERT_MODE {
        public static final byte NORMAL = 0; // Plain update
        public static final byte TASK_ADDED = 1; // Task added
        public static final byte TASK_COMPLETED = 2; // Task completed
        public static final byte TASK_REPOSITION = 3; // Asks the server to send no notifications
    }
    /**
     * serializeNulls makes saveToStorage write null fields explicitly, so tasks.json keeps every
     * TaskItem field name.
     */
    private Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * Private so that getInstance is the only way in. The cast requires ctx to be the
     * GTXTaskerApplication; all lists start empty until loadFromStorage or fromServerString fills
     * them.
     */
    private TASKS(Context ctx) {
        appContext = ctx;
        App = ((GTXTaskerApplication) ctx);
        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Start with empty lists
        records = new ArrayList();
        currentList = new ArrayList();
        completedList = new ArrayList();
        alarms = new ArrayList();

    }
    /**
     * Only the context of the first call is kept; later calls return the existing instance
     * whatever context they pass.
     */
    public static TASKS getInstance(Context ctx) {
        if (instance == null) {
            instance = new TASKS(ctx);
        }
        return instance;
    }
    /**
     * Reschedules the task at index without a snooze interval, so only the reminder date and its
     * repeat decide the trigger time.
     */
    public void resetAlarm(int index) {
        resetAlarm(index, 0);
    }
    /**
     * Cancels any reminder for records[index] and, if the task is still open, wants notification
     * reminders and has a reminder date that is in the future or repeats, schedules one exact
     * RTC_WAKEUP alarm for the next due time. setSnoozeValue is a period in milliseconds counted
     * from the reminder date. Any exception anywhere leaves the alarm state as far as it got.
     */
    public void resetAlarm(int index, long setSnoozeValue) {
        try {
            // Cancel any previous alarm
            if (alarms.size() <= index) {
                // Grows alarms when the index is past its end, so removeAlarm below can read the
                // slot. This covers records added without a matching alarms entry.
                alarms.add(index, null);
            }
            // Must run before scheduling: it cancels both the alarm kept in alarms and any alarm
            // still registered under this task's request code.
            removeAlarm(index);

            // Setup alarm manager
            AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);

            // Setup intent
            Random r = new Random();
            // The current time in milliseconds. All the catch-up arithmetic below measures against
            // this single reading.
            long now = new Date().getTime();
            long snoozeValue = setSnoozeValue;
            long triggerAt = 0;
            // remindRepeat holds a number of minutes as text. A missing or non-numeric value
            // throws inside the inner try, which leaves repeatValue at 0, meaning no repeat.
            TaskItem task = records.get(index);

            // Setup repeat interval
            long repeatValue = 0;
            try {
                // The value 43200 is not taken as minutes. It is replaced by the real length of
                // the current month: a 31-day month gives 31 * 86400000 ms.
                if (Long.parseLong(task.remindRepeat) == 43200) {
                    Calendar cal = new GregorianCalendar();
                    int maxDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                    repeatValue = maxDaysInMonth * 24L * 60 * 60 * 1000;
                }
                else if (Long.parseLong(task.remindRepeat) == 525600) {
                    // For 525600, a year of more than 365 days gets 1440 added minutes, one more
                    // day.
                    repeatValue = (Long.parseLong(task.remindRepeat) + (Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR) > 365 ? 1440 : 0)) * 60 * 1000;
                }
                else
                    repeatValue = Long.parseLong(task.remindRepeat) * 60 * 1000; // In millisecons
            }
            catch (Exception e) { }

            // Check if there is a need to set reminder. This is valid only for local reminders
            if (task.completed == 0 && !task.deleted && task.remindByNotification && task.reminderDate > 0 && (task.reminderDate >= now || repeatValue > 0 || snoozeValue > 0)) {
                // The extras carry everything the receiving NotificationAlarm needs to build its
                // notification without looking up the task again: name, snooze, list name, repeat
                // and id.
                Intent intent = new Intent(appContext, NotificationAlarm.class);
                intent.putExtra("name", task.name);
                intent.putExtra("snooze", task.remindSnooze);

                // Make sure we have a list manager ready!
                if (App.Lists.records.size() == 0) {
                    // nameById needs the lists loaded, so an empty Lists store is filled from
                    // storage first.
                    App.Lists.loadFromStorage();
                }
                String listName = App.Lists.nameById(task.list);
                intent.putExtra("list", listName);
                intent.putExtra("repeat", task.remindRepeat);
                intent.putExtra("taskId", task.id);
                // The request code is the task's addDate in whole seconds. removeAlarm and
                // redoAlarms rebuild the same code to cancel this alarm, so the code is tied to
                // addDate. FLAG_UPDATE_CURRENT replaces the extras of an existing matching intent.
                PendingIntent sender = PendingIntent.getBroadcast(appContext, (int)(task.addDate / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Check time when the alarm should be shown
                long triggerDateStart = 0;
                try {
                    triggerDateStart = task.reminderDate;
                    triggerAt = triggerDateStart;
                }
                catch (Exception e) { }

                // If this is a repeated option, then set trigger date in the future
                if (repeatValue > 0) {
                    // Moves a past reminder forward by whole repeat periods. Example: reminderDate
                    // 1000, repeat 600, now 2500: (2500-1000)/600 is 2 in long division, so
                    // triggerAt becomes 2200.
                    if (triggerAt < now) {
                        triggerAt += ((int)Math.ceil((now - triggerAt) / repeatValue)) * repeatValue;
                    }
                    // Keeps the trigger at least one second ahead of now. Continuing the example,
                    // 2200 is below 3500, so one more period gives 2800, the next occurrence after
                    // now.
                    if (triggerAt < now + 1000) {
                        triggerAt += repeatValue; // we moved too much in the past...
                    }
                }

                // Setup the snooze reminder. Will apply it only if snooze is not completely in the past
                long userTriggerAt = 0;
                // The snooze time is computed the same way from the reminder date. Example:
                // reminderDate 1000, snooze 300, now 2500: 1000 + 5*300 = 2500, which is below
                // 3500, so the snooze trigger becomes 2800.
                if (snoozeValue > 0) {
                    userTriggerAt = ((int)Math.ceil((now - triggerDateStart) / snoozeValue)) * snoozeValue + triggerDateStart;
                    if (userTriggerAt < now + 1000)
                        userTriggerAt += snoozeValue; // we moved too far in the past...
                }

                // Use the snooze time if it is in the future and comes before the next repeat
                if (userTriggerAt > now && (triggerAt > userTriggerAt || repeatValue == 0) && snoozeValue > 0)
                    triggerAt = userTriggerAt;

                // Schedule the alarm!
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Before KitKat, set() fires at the exact time; setExact keeps that behaviour
                    // on later versions, where set() may be deferred.
                    am.set(AlarmManager.RTC_WAKEUP, triggerAt, sender);
                }
                else {
                    am.setExact(AlarmManager.RTC_WAKEUP, triggerAt, sender);
                }

                // Keeps the PendingIntent so that the next removeAlarm can cancel it directly.
                alarms.set(index, sender);
            }
            else {
                // Completed tasks, tasks without notification reminders, and past one-off
                // reminders end up with an empty slot.
                alarms.set(index, null);
            }
        }
        catch (Exception e) { }
    }
    /**
     * Cancels the reminder of records[index] in two ways. It first uses the PendingIntent stored
     * in alarms, if any. It then rebuilds an intent with the task's request code and cancels that
     * as well, which also reaches alarms that were scheduled without being kept in this list.
     */
    public void removeAlarm(int index) {
        // alarms must already have a slot at index, otherwise get throws; resetAlarm creates the
        // slot before calling here.
        if (alarms.get(index) != null) {
            AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);
            PendingIntent sender = alarms.get(index);
            sender.cancel();
            am.cancel(sender);
            alarms.set(index, null);
        }

        // The rebuilt intent has no extras. Android matches PendingIntents by component and
        // request code, not by extras, so it still refers to the alarm set by resetAlarm.
        if (records.size() > 0) {
            AlarmManager am ;
            PendingIntent sender;
            am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);
            Intent intent = new Intent(appContext, NotificationAlarm.class);
            sender = PendingIntent.getBroadcast(appContext, (int) (records.get(index).addDate / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(sender);
        }
    }
    /**
     * Cancels the alarm of every record by its request code, clears every notification the app has
     * posted, then schedules each record again with resetAlarm. loadFromStorage and
     * fromServerString call it after replacing records.
     */
    public void redoAlarms() {
        // Reset all alarms with the new values. records should be loaded to use this
        AlarmManager am ;
        PendingIntent sender;
        am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);

        Intent intent = new Intent(appContext, NotificationAlarm.class);
        // First delete all the alarms that have been scheduled
        for (int i = 0 ; i < records.size() ; i++) {
            // One intent is reused for all records; only the request code built from addDate/1000
            // differs between them.
            sender = PendingIntent.getBroadcast(appContext, (int)(records.get(i).addDate / 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.cancel(sender);
        }

        // Clear all notifcations
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(appContext.NOTIFICATION_SERVICE);
        // Clears every notification of the app, including ones not raised by a task alarm.
        notificationManager.cancelAll();

        // Reposition all alarms again
        for (int i = 0 ; i < records.size() ; i++) {
            // Reschedules each task without a snooze interval.
            resetAlarm(i);
        }
    }
    /**
     * Switching the completed rows on or off changes getCount at once, so the view is notified
     * immediately.
     */
    public void showCompleted(boolean state) {
        showCompleted = state;
        this.notifyDataSetChanged();
    }
    public boolean showingCompleted() {
        return showCompleted;
    }
    /**
     * Counts only open, non-deleted tasks of the list, which is the number a list's count shows
     * for it.
     */
    public int countForList(String list) {
        int total = 0;
        for (int i = 0 ; i < records.size() ; i++) {
            TaskItem li = records.get(i);
            if (li.list.equals(list) && !li.deleted && li.completed == 0) total++;
        }
        return total;
    }
    /**
     * Replaces all local tasks with the server's set. The JSON is an object whose keys are task
     * ids and whose values are task objects. The row lists come back empty, so a selectList call
     * is needed before rows appear.
     */
    public void fromServerString(String jsonString) {
        records = new ArrayList();
        currentList = new ArrayList();
        completedList = new ArrayList();
        alarms = new ArrayList();

        try {
            JSONObject tasks = new JSONObject(jsonString);
            // A task that fails to convert is skipped and the rest still load; if the whole string
            // is not valid JSON, the lists stay empty and nothing is saved.
            Iterator<String> iter = tasks.keys();
            while (iter.hasNext()) {
                String tid = iter.next();
                try {
                    JSONObject task = tasks.optJSONObject(tid);
                    // Adding a null alarm slot right after the record keeps alarms the same length
                    // as records for redoAlarms.
                    records.add(jsonToTask(task));
                    // Init alarms
                    alarms.add(null);
                }
                catch (Exception exc){
                    exc.printStackTrace();
                }
            }
            // Save and refresh
            saveToStorage();
            // Saving comes first so tasks.json matches the new set even if alarm setup fails.
            redoAlarms();
        }
        catch (Exception exc) { }

    }
    /**
     * Selecting a list this way hides the completed rows.
     */
    public void selectList(String id) {
        selectList(id, false);
    }
    /**
     * Rebuilds the row lists for list id: open, non-deleted tasks go to currentList and completed,
     * non-deleted ones to completedList. Deleted tasks appear in neither. enforceShowCompleted
     * keeps the current showCompleted state, which toggleCompleted relies on so the view does not
     * close the completed section.
     */
    public void selectList(String id, boolean enforceShowCompleted) {
        currentList.clear();
        completedList.clear();
        if (!enforceShowCompleted) {
            showCompleted = false;
        }
        // The indices are added in records order; only currentList is then sorted by pos, and
        // completedList keeps records order.
        for (int i = 0 ; i < records.size() ; i++) {
            TaskItem li = records.get(i);
            if (li.list.equals(id) && li.completed == 0 && !li.deleted) {
                currentList.add(i);
            }
            else if (li.list.equals(id) && li.completed > 0 && !li.deleted) {
                completedList.add(i);
            }
        }
        // Sorts the active rows by ascending pos, so a task given a lower pos by add appears
        // first.
        setSortByPos();
        notifyDataSetChanged();
    }
    /**
     * Writes records to tasks.json. Because the thread object is run with run(), the file is
     * written before this method returns, and on the caller's thread.
     */
    public void asyncSaveToStorage() {
        // Saves records; the thread body is run on the calling thread
        Thread save = new Thread() {
            @Override
            public void run() {
                App.Tasks.saveToStorage();
            }
        };
        // run() is a plain method call here; no new thread starts.
        save.run(); // We save the file right here and right now
    }
    /**
     * Overwrites files/tasks.json with every record, deleted ones included, as a Gson array. Any
     * write error is swallowed, leaving the previous file or a partly written one.
     */
    public void saveToStorage(){
        // Transfer data to JSON string
        String toWrite = gson.toJson(records);

        // Save the JSON to storage
        File output = new File(appContext.getFilesDir(), "tasks.json");
        try {
            // false selects truncate mode, so the file holds exactly one serialised array.
            FileWriter fo = new FileWriter(output, false);
            fo.write(toWrite);
            fo.close();
        }
        catch (Exception e) { }
    }
    /**
     * Reads tasks.json back into records and schedules all alarms again. A missing or unreadable
     * file gives an empty record list. currentList and completedList are not rebuilt here.
     */
    public void loadFromStorage(){
        // Load records from file
        try {
            // The TypeToken tells Gson the element type, so each element comes back as a TaskItem.
            FileReader reader = new FileReader(appContext.getFilesDir() + "/tasks.json");
            records = gson.fromJson(reader, new TypeToken<List<TaskItem>>(){}.getType());
            reader.close();
        }
        catch (Exception e) {
            records = new ArrayList();
        }

        // Init alarms
        if (alarms.size() != records.size()) {
            // The alarm slots are rebuilt as nulls only when the sizes differ; if they match, the
            // old slots stay, and redoAlarms rewrites them in any case.
            alarms = new ArrayList();
            for (int i = 0 ; i < records.size() ; i++) {
                alarms.add(null);
            }
        }

        redoAlarms();
    }

    @Override
    public int getCount() {
        // The completed rows are counted only while showCompleted is set.
        return showCompleted ? currentList.size() + completedList.size() : currentList.size();
    }
    @Override
    public Object getItem(int i) {
        // Returns the index into records as an Integer, not the TaskItem. Positions past the
        // active block map into completedList: with 3 active and 2 completed tasks, position 4
        // gives completedList.get(1).
        return showCompleted && i > currentList.size() - 1 ? completedList.get(i - currentList.size()) : currentList.get(i);
    }
    @Override
    public long getItemId(int position) {
        // The row id is the record index, so it stays the same while rows are re-sorted, which
        // hasStableIds reports to the ListView.
        long id = -1;
        if (position > currentList.size() -1) {
            if (position - currentList.size() <= completedList.size())
                id = completedList.get(position - currentList.size());
        }
        else {
            if (position <= currentList.size())
                id = currentList.get(position);
        }
        return id;
    }
    /**
     * Builds one row. The holder is created when a recycled view is absent and reused otherwise.
     * Every visual property is set on both branches because a recycled view keeps whatever the
     * previous task set.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Define a new view's holder...
        ViewHolderItem viewHolder = null;
        final TaskItem task;
        try {
            // Positions past the active block read from completedList. Any failure to resolve the
            // position returns a null view.
            task = showCompleted && position > currentList.size() - 1 ? records.get(completedList.get(position - currentList.size())) : records.get(currentList.get(position));
        }
        catch (Exception e) {
            return null; //there are no actions
        }

        // Does the view exist?
        if (convertView == null) {
            // The views are looked up once and stored in the tag, so later recycled calls skip
            // findViewById.
            convertView = inflater.inflate(R.layout.tasks_row, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.completed = (CheckBox) convertView.findViewById(R.id.completed);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.dueDate = (TextView) convertView.findViewById(R.id.dueDate);
            viewHolder.labelContainer = (LinearLayout) convertView.findViewById(R.id.labelLayout);
            viewHolder.iconsContainer = (LinearLayout) convertView.findViewById(R.id.iconsLayout);
            viewHolder.label = (TextView) convertView.findViewById(R.id.label);
            viewHolder.options = (IconButton) convertView.findViewById(R.id.options);
            viewHolder.subtasks = (IconTextView) convertView.findViewById(R.id.subtasks);
            viewHolder.reminder = (IconTextView) convertView.findViewById(R.id.reminder); //fa-bell
            viewHolder.notes = (IconTextView) convertView.findViewById(R.id.notes); //fa-file-o
            viewHolder.attachments = (IconTextView) convertView.findViewById(R.id.attachments); //fa-paperclip
            viewHolder.taskContainer = (LinearLayout) convertView.findViewById(R.id.taskContainer);
            viewHolder.subtasksContainer = (LinearLayout) convertView.findViewById(R.id.subtasksContainer);
            viewHolder.avatar = (RoundedImageView) convertView.findViewById(R.id.avatar);
            viewHolder.byEmail = (TextView) convertView.findViewById(R.id.byEmail);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // The completed-section header is reset first; only the last active row turns it on again
        // below.
        final TextView completedTopLabel = (TextView)convertView.findViewById(R.id.completedTopLabel);
        completedTopLabel.setVisibility(TextView.GONE);

        //Set view depending on whether the task has been completed or not
        if (task.completed == 0) {
            viewHolder.taskContainer.setBackgroundResource(R.drawable.task_container);
            // Tapping the box of an open task does not mark it done here. It hands the row
            // position to App.tasksUI.initDismiss, and the box is cleared at once and again
            // after 500 ms so it does not stay checked on its own.
            viewHolder.completed.setChecked(false);
            final ViewHolderItem item = viewHolder;
            viewHolder.completed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the adapter position, so initDismiss works on the row as shown,
                    // not on the record index.
                    App.tasksUI.initDismiss(position);
                    // Uncheck the element. This will be undone if the user does not touch anything again
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            item.completed.setChecked(false);
                        }
                    }, 500);
                    item.completed.setChecked(false);
                }
            });
            // If byId, get the avatar
            if (task.isById()) {
                // Shown only for tasks where isById() is true; the avatar URL adds the signed-in
                // user's email and token and the task's byId as the recipient.
                viewHolder.avatar.setVisibility(View.VISIBLE);
                // A separating slash is added only when SERVERURL lacks a trailing one, so the
                // path never has a double slash.
                String url = OPTIONS.SERVERURL + (OPTIONS.SERVERURL.endsWith("/") ? "" : "/") + "user-avatar?email=" + App.Options.User.Email + "&token=" + App.Options.User.Token + "&recipient=" + task.byId;
                Picasso.with(appContext)
                        .load(url)
                        .placeholder(R.drawable.user)
                        .error(R.drawable.user)
                        .into(viewHolder.avatar);
            }
            else
                viewHolder.avatar.setVisibility(View.GONE);
        }
        else {
            // For a completed task, tapping the box calls toggleCompleted on the task id, which
            // reopens the task.
            viewHolder.taskContainer.setBackgroundResource(R.drawable.task_container_completed);
            viewHolder.completed.setChecked(true);
            final TaskItem item = task;
            viewHolder.completed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // item.id is captured, not the position, so the tap still acts on the right
                    // task if rows shift before it happens.
                    App.Tasks.toggleCompleted(item.id);
                }
            });
            viewHolder.avatar.setVisibility(View.GONE);
        }

        // Only the last active row shows the header, which sits above the completed rows. Example:
        // 4 active and 1 completed task with showCompleted on gives "1 completed task" on row 3.
        if (position == currentList.size() -1 && showCompleted) {
            completedTopLabel.setText(completedList.size() == 0 ? "no completed tasks" : completedList.size() == 1 ? "1 completed task" : Integer.toString(completedList.size()) + " completed tasks");
            completedTopLabel.setVisibility(TextView.VISIBLE);
        }
        else
            completedTopLabel.setVisibility(TextView.GONE);

        // The id, unlike the position, is used by the listeners below that change the task.
        final String taskId = task.id; //for closure

        // Check if this is sortable
        if (task.completed == 0) {
            // Long press on an open task starts drag reordering at this position.
            viewHolder.taskContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    App.tasksUI.startDragging(position);
                    // Returning false leaves the long press unconsumed, so other handlers still
                    // see it.
                    return false;
                }
            });

             // App.openTaskTaps chooses the gesture that opens the editor: 0 opens it on a single
             // tap, 1 on a double tap.
             viewHolder.taskContainer.setOnClickListener(new DoubleClickListener(){
                    @Override
                    public void onSingleClick(View v){
                        if (App.openTaskTaps == 0) {
                            App.taskEdit.showEditor(taskId);
                        }
                    }
                    @Override
                    public void onDoubleClick(View v){
                        if (App.openTaskTaps == 1)
                            App.taskEdit.showEditor(taskId);
                    }
                });

        }
        else {
            // Completed rows get no drag or editor listeners, and any left on a recycled view are
            // removed.
            viewHolder.taskContainer.setOnLongClickListener(null);
            viewHolder.taskContainer.setOnClickListener(null);
        }

        final Calendar cal = Calendar.getInstance();

        viewHolder.name.setText(task.name);
        // The strike-through flag is always cleared first, so a recycled row from a completed task
        // does not carry it over.
        viewHolder.name.setPaintFlags( viewHolder.name.getPaintFlags() &~Paint.STRIKE_THRU_TEXT_FLAG);
        if (task.completed > 0)
            viewHolder.name.setPaintFlags(viewHolder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The name colour follows importance through importanceColors, shifted by one.
        viewHolder.name.setTextColor(appContext.getResources().getColor(importanceColors[task.importance + 1]));
        if (task.dueDate > 0) {
            cal.setTimeInMillis(task.dueDate);
            // The time part is appended only when the due time is not exactly midnight, so a due
            // date without a time reads as a bare date.
            viewHolder.dueDate.setText("Due: " +
                    Tools.dateToString(App, cal.getTime()) +
                    ((cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) ? "" : " @ " + Tools.timeToString(App, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))));
            viewHolder.dueDate.setVisibility(TextView.VISIBLE);
        } else
            viewHolder.dueDate.setVisibility(TextView.GONE);

        //Show information icons and prepare for label
        boolean hasLabel = false;
        boolean hasIcons = false;
        viewHolder.label.setVisibility(TextView.GONE);
        // A label number of 0 means no label. Any other value selects a background colour and a
        // label name from App.Options.labels at label - 1, with an empty string when that name is
        // missing.
        if (task.label != 0) {
            hasLabel = true;
            viewHolder.labelContainer.setBackgroundColor(appContext.getResources().getColor(labelColors[task.label - 1]));
            viewHolder.label.setVisibility(TextView.VISIBLE);
            try {
                viewHolder.label.setText(App.Options.labels.optString(task.label - 1, ""));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            viewHolder.labelContainer.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.label.setText("");
        }

        // Check if we need to display who by this task was authored...
        viewHolder.byEmail.setVisibility(TextView.GONE);
        // The author line is shown only when the selected list is shared or subscribed. The
        // signed-in user's own tasks read "by me".
        if (App.Lists.selected >= 0 && (App.Lists.records.get(App.Lists.selected).isShared() || App.Lists.records.get(App.Lists.selected).isSubscribed())) {
            viewHolder.byEmail.setVisibility(TextView.VISIBLE);

            if (task.by.equals(App.Options.User.Email))
                viewHolder.byEmail.setText("by me");
            else
                viewHolder.byEmail.setText("by " + task.by);
        } else {
            viewHolder.byEmail.setText("");
        }

        viewHolder.notes.setVisibility(TextView.GONE);
        // Each icon below is reset to hidden before its test, so recycled rows never keep stale
        // icons. With a label behind them, the icons are drawn white.
        if (task.notes != null && task.notes.length() > 0) {
            hasIcons = true;
            viewHolder.notes.setVisibility(TextView.VISIBLE);
            if (hasLabel)
                viewHolder.notes.setTextColor(Color.WHITE);
        }
        viewHolder.subtasks.setVisibility(TextView.GONE);
        // The subtasks icon needs the subtasks JSON text to be longer than 8 characters, so an
        // empty array "[]" never shows it.
        if (task.subtasks != null && task.subtasks.length() > 8) {
            hasIcons = true;
            viewHolder.subtasks.setVisibility(TextView.VISIBLE);
            if (hasLabel)
                viewHolder.subtasks.setTextColor(Color.WHITE);
        }
        viewHolder.attachments.setVisibility(TextView.GONE);
        // The attachments icon appears only when the attachments JSON text is longer than 10
        // characters.
        if (task.attachments != null && task.attachments.length() > 10) {
            hasIcons = true;
            viewHolder.attachments.setVisibility(TextView.VISIBLE);
            if (hasLabel)
                viewHolder.attachments.setTextColor(Color.WHITE);
        }
        viewHolder.reminder.setVisibility(TextView.GONE);
        // The reminder icon is shown only for open tasks with a reminder date.
        if (task.reminderDate > 0 && task.completed == 0) {
            hasIcons = true;
            viewHolder.reminder.setVisibility(TextView.VISIBLE);
            if (hasLabel)
                viewHolder.reminder.setTextColor(Color.WHITE);
        }
        // The label strip shows when there is a label, an icon, or both; the icons container shows
        // only when at least one icon is on.
        viewHolder.labelContainer.setVisibility(LinearLayout.GONE);
        if (hasLabel || hasIcons) {
            viewHolder.labelContainer.setVisibility(LinearLayout.VISIBLE);
        }
        if (hasIcons) {
            viewHolder.iconsContainer.setVisibility(LinearLayout.VISIBLE);
        }else
            viewHolder.iconsContainer.setVisibility(LinearLayout.GONE);

        // Both flags are copied into finals for the touch listener below. The text "[]" is 2
        // characters, so more than 2 means there is some content.
        final boolean showSubtasks = task.showSubtasks;
        // Check if subtasks is null
        final boolean hasSubtasks = (task.subtasks != null && task.subtasks.length() > 2);
        if (task.completed == 0) {
            viewHolder.options.setVisibility(IconButton.VISIBLE);
            viewHolder.options.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The menu opens on finger lift at the view's screen origin, computed as raw
                    // minus local coordinates. The label passed flips between "Hide subtasks" and
                    // "Show subtasks" according to the task's current state.
                    if (event.getAction()== MotionEvent.ACTION_UP)
                        App.tasksUI.showTaskMenu(
                                event.getRawX() - event.getX(),
                                event.getRawY() - event.getY(),
                                taskId,
                                showSubtasks ? "Hide subtasks" : "Show subtasks",
                                hasSubtasks);
                    // Returning false lets the button's normal touch handling continue.
                    return false;
                }
            });
        } else {
            viewHolder.options.setVisibility(IconButton.GONE);
        }

        if(hasLabel)
            viewHolder.attachments.setTextColor(Color.WHITE);

        // Check the subtasks
        viewHolder.subtasksContainer.removeAllViews();
        // The subtask lines are cleared every time and rebuilt only for open tasks whose subtasks
        // are expanded and not empty; any parse error stops building and leaves the lines added so
        // far.
        if (task.subtasks != null && task.subtasks.length() > 2 && task.showSubtasks && task.completed == 0) {
            try {
                JSONArray subtasks;
                // The literal text "null", stored when a task has no subtasks, is treated as an
                // empty array.
                if (task.subtasks instanceof String && !task.subtasks.equals("null")) {
                    subtasks = new JSONArray(task.subtasks);
                }
                else {
                    subtasks = new JSONArray("[]");
                }
                for (int i = 0; i < subtasks.length(); i++) {
                    // Each element is itself JSON text for one subtask. Null entries and the text
                    // "null" are skipped.
                    if (subtasks == null || subtasks.isNull(i) || subtasks.getString(i).equals("null"))
                        continue;
                    String subtaskstr = subtasks.getString(i);
                    // Entries whose trimmed text is 4 characters or shorter cannot hold an object
                    // with a field and are skipped.
                    if (subtaskstr != null && subtaskstr.trim().length() > 4) {
                        JSONObject subtask = new JSONObject(subtaskstr);
                        // A missing "done" field counts as not done.
                        boolean completed = subtask.optBoolean("done");
                        // Set the LinearLayout
                        LinearLayout subtaskLine = new LinearLayout(convertView.getContext());
                        LinearLayout.LayoutParams slParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        subtaskLine.setLayoutParams(slParams);
                        subtaskLine.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        subtaskLine.setOrientation(LinearLayout.HORIZONTAL);

                        if (completed) {
                            subtaskLine.setBackgroundResource(R.drawable.subtask_background_completed);
                        } else {
                            subtaskLine.setBackgroundResource(R.drawable.subtask_background);
                        }
                        //Set minimum sizes
                        subtaskLine.setMinimumHeight(Tools.dpToPixels(32, convertView.getContext()));

                        //Add checkbox
                        CheckBox checkSubtask = new CheckBox(convertView.getContext());
                        LinearLayout.LayoutParams cbParams = new LinearLayout.LayoutParams(
                                Tools.dpToPixels(20, convertView.getContext()),
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        checkSubtask.setLayoutParams(cbParams);
                        checkSubtask.setText("");
                        cbParams.setMargins(Tools.dpToPixels(10, convertView.getContext()), 0, 0, 0);
                        checkSubtask.setButtonDrawable(R.drawable.checkbox_task_row);
                        subtaskLine.addView(checkSubtask);
                        // i is the index in the subtasks array, so editSubtask,
                        // setSubtaskCompleted and askDeleteSubtask all address a subtask by its
                        // array position.
                        final int subtaskPos = i;
                        if (completed) {
                            checkSubtask.setChecked(true);
                        }
                        // The box is checked before this listener is attached, so building the row
                        // does not itself save a completion change.
                        checkSubtask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                //Save subtask
                                setSubtaskCompleted(taskId, subtaskPos, isChecked);
                            }
                        });

                        //Add subtask name
                        TextView subtaskText = new TextView(convertView.getContext());
                        LinearLayout.LayoutParams stParams = new LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        subtaskText.setLayoutParams(stParams);
                        // A missing "text" field shows an empty line.
                        final String subtaskTextStr = subtask.optString("text", "");
                        subtaskText.setText(subtaskTextStr);
                        subtaskText.setTextColor(0xFF777777);
                        stParams.weight = 1;
                        subtaskText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        // 3 dp is converted to pixels for this screen, and the horizontal padding
                        // is twice that.
                        int paddingValue = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, App.getResources().getDisplayMetrics()));
                        subtaskText.setPadding(paddingValue * 2, paddingValue, paddingValue * 2, paddingValue);
                        subtaskLine.addView(subtaskText);

                        if (completed)
                            subtaskText.setPaintFlags(subtaskText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                        // Double tap edits the subtask
                        subtaskText.setClickable(true);
                        // A single tap does nothing; only a double tap within the 300 ms window
                        // opens the subtask editor with its current text.
                        subtaskText.setOnClickListener(new DoubleClickListener() {
                            @Override
                            public void onSingleClick(View v) {
                            }
                            @Override
                            public void onDoubleClick(View v) {
                                App.tasksUI.editSubtask(taskId, subtaskPos, subtaskTextStr);
                            }
                        });

                        //Add subtask remove button
                        IconTextView subtaskRemove = new IconTextView(convertView.getContext());
                        LinearLayout.LayoutParams strParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        subtaskRemove.setLayoutParams(strParams);
                        // The "{fa-times}" token is rendered as an icon by IconTextView.
                        subtaskRemove.setText("{fa-times} remove");
                        subtaskRemove.setTextColor(Color.GRAY);
                        stParams.weight = 1;
                        subtaskRemove.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        subtaskRemove.setPadding(paddingValue * 2, paddingValue, paddingValue * 3, paddingValue);
                        subtaskRemove.setClickable(true);
                        subtaskRemove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                App.tasksUI.askDeleteSubtask(taskId, subtaskPos);
                            }
                        });
                        // The remove control is added only for open tasks; this block is reached
                        // only for open tasks anyway.
                        if (task.completed == 0)
                            subtaskLine.addView(subtaskRemove);

                        viewHolder.subtasksContainer.addView(subtaskLine);
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        return convertView;
    }

    /**
     * True because getItemId returns the record index, which does not change when rows are
     * reordered.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Stores the index and redraws.
     */
    public void setSelected(int index) {
        selected = index;
        notifyDataSetChanged();
    }
    /**
     * Marks every completed task of listId as deleted, cancels its alarm and syncs it with
     * TASK_REPOSITION, which asks the server not to notify. The records stay in the list with
     * deleted set, then the list is rebuilt without them and everything is saved.
     */
    public void deleteDoneInList(String listId ) {
        notifyDataSetChanged();
        for (TaskItem task: records) {
            if (task.list.equals(listId) && task.completed > 0) {
                int pos = getPositionForId(task.id);
                task.deleted = true;
                removeAlarm(pos);
                // getPositionForId gives the record index, the form removeAlarm and
                // deltaSyncUpsert expect.
                deltaSyncUpsert(pos, UPSERT_MODE.TASK_REPOSITION);
            }
        }
        // Calling selectList without the flag also hides the completed section.
        selectList(listId);
        asyncSaveToStorage();
    }
    /**
     * Linear search for the record index of taskId. Returns 0 when no task matches, so an unknown
     * id addresses the first record.
     */
    public int getPositionForId(String taskId) {
        for (int i = 0; i < records.size(); i++) {
            TaskItem task = records.get(i);
            if (task.id.equals(taskId))
                return i;
        }
        // The 0 returned on no match is indistinguishable from a real first record.
        return 0;
    }
    /**
     * Marks every task of listId as deleted, completed or not, cancels its alarm and syncs it.
     * Completed tasks are synced without notifications, open ones with a normal upsert.
     */
    public void deleteInList(String listId) {
        for (TaskItem task : records) {
            if (task.list.equals(listId)) task.deleted = true;
        }
        // The counts and the bar are refreshed before the upserts, which put back the bar text
        // they see.
        App.Lists.setCount();
        App.Lists.updateActionBar();
        for (int i = 0; i < records.size(); i++) {
            TaskItem task = records.get(i);
            if (task.list.equals(listId)) {
                // resetAlarm is called with the record index, the same index alarms uses.
                resetAlarm(i);
                if (records.get(i).completed > 0) {
                    deltaSyncUpsert(i, UPSERT_MODE.TASK_REPOSITION);
                }
                else
                    deltaSyncUpsert(i);
            }
        }
        selectList(listId);
        asyncSaveToStorage();
    }
    /**
     * Replaces the "text" of the subtask at position, rebuilding the array, and stamps op with the
     * current time so the change counts as newer during sync. Then it syncs, redraws and saves.
     * Rebuilt elements are stored as JSON objects, while addSubtask stores JSON text; getView
     * reads both shapes through getString.
     */
    public void editSubtask(String id, int position, String newText) {
        // Get corresponding task
        TaskItem task = getById(id);
        if (task.id.equals(id)) {
            try {
                // A null or malformed subtasks string throws here and the task is left unchanged,
                // but the sync, redraw and save below still run.
                JSONArray subtasks = new JSONArray(task.subtasks);
                JSONArray newSubtasks = new JSONArray();
                for (int i = 0; i < subtasks.length(); i++) {
                    String subtaskStr = subtasks.getString(i);
                    JSONObject subtask = new JSONObject(subtaskStr);
                    // A position outside the array changes nothing, although op is still stamped.
                    if (i == position) {
                        subtask.put("text", newText);
                    }
                    // Create new array with updated subtask
                    newSubtasks.put(subtask);
                }
                // The rebuilt array replaces the stored text in one assignment.
                task.subtasks = newSubtasks.toString();
                task.op = new Date().getTime();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Update
        deltaSyncUpsert(getPositionForId(id));
        // The redraw comes after the sync request is posted, so the new text is already in the
        // request.
        notifyDataSetChanged();
        asyncSaveToStorage();
    }
    /**
     * Marks a subtask as done.
     */
    public void setSubtaskCompleted(String id, int position) {
        setSubtaskCompleted(id, position, true);
    }
    /**
     * Sets the "done" flag of the subtask at position. It follows the same rebuild, op stamp, sync
     * and save steps as editSubtask, and it is the handler for the subtask check boxes in getView.
     */
    public void setSubtaskCompleted(String id, int position, boolean isCompleted) {
        // Get corresponding task
        TaskItem task = getById(id);
        if (task.id.equals(id)) {
            try {
                JSONArray subtasks = new JSONArray(task.subtasks);
                JSONArray newSubtasks = new JSONArray();
                for (int i = 0; i < subtasks.length(); i++) {
                    String subtaskStr = subtasks.getString(i);
                    JSONObject subtask = new JSONObject(subtaskStr);
                    if (i == position) {
                        // A subtask without a "done" field gains one here.
                        subtask.put("done", isCompleted);
                    }
                    // Create new array with updated subtask
                    newSubtasks.put(subtask);
                }
                task.subtasks = newSubtasks.toString();
                task.op = new Date().getTime();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Update
        deltaSyncUpsert(getPositionForId(id));
        notifyDataSetChanged();
        asyncSaveToStorage();
    }
    /**
     * Removes the subtask at position through Tools.removeJSONArray, so later subtasks shift down
     * by one index.
     */
    public void deleteSubtask(String id, int position) {
        // Get corresponding task
        TaskItem task = getById(id);
        if (task.id.equals(id)) {
            try {
                JSONArray subtasks = new JSONArray(task.subtasks);
                // Because the following subtasks move down a slot, row listeners built with the
                // old indices are stale until the redraw below.
                JSONArray newSubtasks = Tools.removeJSONArray(subtasks, position);
                task.subtasks = newSubtasks.toString();
                task.op = new Date().getTime();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Update
        deltaSyncUpsert(getPositionForId(id));
        notifyDataSetChanged();
        asyncSaveToStorage();
    }
    /**
     * Appends a new subtask built by Tools.Subtask from the name, stored as JSON text with "text"
     * and "done".
     */
    public void addSubtask(String id, String subtaskName) {
        // Get corresponding task
        TaskItem task = getById(id);
        if (task.id.equals(id)) {
            try {
                JSONArray subtasks = new JSONArray(task.subtasks);

                // The initial "done" value comes from Tools.Subtask.
                Tools.Subtask subtask = new Tools.Subtask(subtaskName);
                JSONObject subtaskJSON = new JSONObject();
                subtaskJSON.put("text", subtask.text);
                subtaskJSON.put("done", subtask.done);
                // The subtask is stored as a string holding JSON, not as a nested object, which is
                // why readers call getString and parse again.
                subtasks.put(subtaskJSON.toString());

                task.subtasks = subtasks.toString();
                task.op = new Date().getTime();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Update
        deltaSyncUpsert(getPositionForId(id));
        notifyDataSetChanged();
        asyncSaveToStorage();
    }
    /**
     * Flips whether getView expands the subtask lines. op is stamped so the flag is synced like
     * any other edit.
     */
    public void toggleShowSubtasks(String id) {
        // Get corresponding task
        TaskItem task = getById(id);
        task.showSubtasks = !task.showSubtasks;
        task.op = new Date().getTime();
        // Update
        deltaSyncUpsert(getPositionForId(id));
        notifyDataSetChanged();
        asyncSaveToStorage();
    }
    /**
     * Returns the notes of the task with this id.
     */
    public String getTaskNotes(String id) {
        // Get corresponding task
        TaskItem task = getById(id);
        return task.notes;
    }
    /**
     * Replaces the notes, stamps op, then syncs, redraws and saves.
     */
    public void setTaskNotes(String id, String noteText) {
        // Get corresponding task
        TaskItem task = getById(id);
        task.notes = noteText;
        task.op = new Date().getTime();
        // Update
        deltaSyncUpsert(getPositionForId(id));
        notifyDataSetChanged();
        asyncSaveToStorage();
    }
    /**
     * Maps a row position to a task id, treating positions past the active block as completed rows
     * whatever showCompleted is.
     */
    public String getTaskIdByPosition(int position) {
        // Get corresponding task
        int taskPosition;
        // Example: 3 active tasks, position 3 gives completedList.get(0).
        if (position > currentList.size() -1 ) {
            taskPosition = completedList.get(position - currentList.size());
        }
        else {
            taskPosition = currentList.get(position);
        }

        return records.get(taskPosition).id;
    }
    /**
     * Completes an open task by storing the current time in completed, or reopens a completed one
     * by setting it to 0. The list is then rebuilt with the completed section kept open, counts
     * and the action bar are refreshed, and the task is saved, rescheduled and synced.
     */
    public void toggleCompleted(String id) {
        // Get corresponding task
        TaskItem task = getById(id);
        long now = new Date().getTime();
        boolean customCompletedMessage = false;
        if (task.completed == 0) {
            // The completion time doubles as the flag: any value above 0 means done.
            task.completed = now;
            customCompletedMessage = true;
        }
        else
            task.completed = 0;
        task.op = now;
        // true keeps showCompleted as it is, so completing a task while completed rows are shown
        // leaves them on screen.
        selectList(App.Lists.getSelectedId(), true);
        notifyDataSetChanged();
        App.Lists.setCount();
        App.Lists.notifyDataSetChanged();
        App.Lists.updateActionBar();
        asyncSaveToStorage();
        // A completed task gets no new alarm, and a reopened one may get its reminder back.
        resetAlarm(getPositionForId(id)); // We changed the completion state
        // Only a new completion is sent with TASK_COMPLETED; reopening is a normal upsert.
        deltaSyncUpsert(getPositionForId(id), customCompletedMessage ? UPSERT_MODE.TASK_COMPLETED : UPSERT_MODE.NORMAL);

        // Play 'task completed' sound
        try {
            // The sound plays when sounds.completion is "1", a ticked box. A missing "sounds"
            // object throws and the sound is skipped.
            if (App.Options.User.accountOptions.getJSONObject("sounds").optString("completion", "0").equals("1"))
            {
                MediaPlayer mp = MediaPlayer.create(appContext, R.raw.complete);
                mp.setLooping(false);
                mp.setOnCompletionListener(Tools.releaseOnCompletion);
                mp.start();
            }
        }
        catch (Exception exc) {
            // Do nothing!
        }
    }
    /**
     * Marks the task deleted, rebuilds the list and counts, and asks the server to delete it. The
     * record and its alarm slot are removed from the arrays only when that request succeeds; until
     * then the record stays with deleted set.
     */
    public void deleteTask(String id) {
        // Get corresponding task
        TaskItem task = getById(id);
        task.deleted = true;
        // The selectList calls also hide the completed section.
        selectList(App.Lists.getSelectedId());
        selectList(App.Lists.getSelectedId());
        notifyDataSetChanged();
        App.Lists.setCount();
        App.Lists.notifyDataSetChanged();
        App.Lists.updateActionBar();
        // deltaSyncDelete removes the task's record, found again by id, when the server answers.
        deltaSyncDelete(getPositionForId(id));
        // Still runs with the record in place, because the removal in deltaSyncDelete happens only
        // when the response arrives.
        resetAlarm(getPositionForId(id)); // Cancel the alarm
        asyncSaveToStorage();

        // Play the 'delete task' sound
        try {
            // The same rule as the completion sound, using the "ondelete" key.
            if (App.Options.User.accountOptions.getJSONObject("sounds").optString("ondelete", "0").equals("1"))
            {
                MediaPlayer mp = MediaPlayer.create(appContext, R.raw.delete);
                mp.setLooping(false);
                mp.setOnCompletionListener(Tools.releaseOnCompletion);
                mp.start();
            }
        }
        catch (Exception exc) {
            // Do nothing!
        }
    }
    /**
     * Returns the list id of the task with this id.
     */
    public String getTaskListId(String id) {
        // Get corresponding task
        TaskItem task = getById(id);
        return task.list;
    }
    /**
     * Moves the task to list newId. Rebuilding the selected list drops it from view when newId is
     * another list, and the counts of both lists are recomputed.
     */
    public void moveTaskToList(String id, String newId) {
        // Get corresponding task
        TaskItem task = getById(id);
        task.list = newId;
        // The completed section is hidden again by this plain selectList call.
        selectList(App.Lists.getSelectedId());
        notifyDataSetChanged();
        App.Lists.setCount();
        App.Lists.notifyDataSetChanged();
        App.Lists.updateActionBar();
        deltaSyncUpsert(getPositionForId(id));
        asyncSaveToStorage();
    }
    /**
     * Linear search by id; returns null when no record matches.
     */
    public TaskItem getById(String id) {
        for(TaskItem task: records) {
            if (task.id.equals(id)) {
                return task;
            }
        }
        // Callers in this class use the result directly, so they expect the id to exist.
        return null;
    }
    /**
     * Removes from the task every attachment whose "path" equals attData's path and deletes that
     * local file. It then saves, syncs the task, and posts a delete to the "attachments" endpoint.
     * The server's answer is ignored in both callbacks.
     */
    public void deleteAttachment(String id, JSONObject attData) {
        TaskItem task = getById(id);
        try {
            // A null or malformed attachments string throws here and nothing below runs.
            JSONArray atts = new JSONArray(task.attachments);
            JSONArray newAtts = new JSONArray();
            for (int i = 0; i < atts.length(); i++) {
                // Each element must already be a JSON object; any other element type throws and
                // leaves the task unchanged.
                JSONObject currentAtt = (JSONObject)atts.get(i);
                // Matching is by path only, so every entry sharing the path is dropped, not just
                // the first.
                if (currentAtt.optString("path", "").equals(attData.optString("path", ""))) {
                    // Delete the file
                    File file = new File(Tools.attPath(attData.optString("path", "")));
                    // The result of delete is not checked; a missing file leaves the entry removed
                    // all the same.
                    file.delete();
                }
                else {
                    newAtts.put(currentAtt);
                }
            }
            // Unlike the subtask edits, op is not stamped here.
            task.attachments = newAtts.toString();
            this.notifyDataSetChanged();
            asyncSaveToStorage();
            // Async remove from server
            deltaSyncUpsert(getPositionForId(id));
            RequestParams params = new RequestParams();
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            params.put("action", "delete");
            params.put("fileId", attData.optString("fileId", ""));
            // The file name is the part after the last slash: "/a/b/photo.jpg" gives "photo.jpg",
            // and a path without a slash is sent whole.
            params.put("filename", attData.optString("path", "").substring(attData.optString("path", "").lastIndexOf("/") + 1));
            // Runs in the background; the local removal has already happened whatever the server
            // answers.
            serverRpc.post("attachments", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                }
            });
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    // SlideAndDismiss stuff
    @NonNull
    @Override
    public View getUndoView(int i, @Nullable View view, @NonNull ViewGroup viewGroup) {
        // Reuses the given view when there is one, otherwise inflates task_row_swiped. Rows inside
        // the active block read "task completed" and later rows read "task deleted".
        View v = view;
        if (v == null) {
            v = ((LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.task_row_swiped, viewGroup, false);
        }
        // viewGroup is the new row that holds this undo view; the insert animation sizes it
        // before the list gives it layout params.
        if (viewGroup.getLayoutParams() == null) viewGroup.setLayoutParams(new android.widget.AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView rowSwiped_message = (TextView) v.findViewById(R.id.rowSwiped_message);
        // The message choice matches the swipe outcome: an active row is completed, a completed
        // row is deleted.
        if (i < currentList.size()) {
            rowSwiped_message.setText("task completed");
        }
        else {
            rowSwiped_message.setText("task deleted");
        }

        return v;
    }
    @NonNull
    @Override
    public View getUndoClickView(@NonNull View view) {
        // The undo button inside the swiped row is the control the swipe-dismiss helper watches
        // for taps.
        return view.findViewById(R.id.undoSwipe);
    }

    //Click listeners related
    public abstract class DoubleClickListener implements View.OnClickListener {
        /**
         * Two clicks less than 300 ms apart count as a double click.
         */
        private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
        /**
         * Starts at 0, so the first click is always a single click.
         */
        long lastClickTime = 0;

        @Override
        public void onClick(View v){
            long clickTime = System.currentTimeMillis();
            // The first click of a pair still runs onSingleClick; the second then runs
            // onDoubleClick, so a handler may see both.
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            // Updated after every click, so three quick clicks give single, double, double.
            lastClickTime = clickTime;
        }
        public abstract void onSingleClick(View v);
        public abstract void onDoubleClick(View v);
    }

    /**
     * Inserts a task into records at index i, marks it as created by the signed-in user, and gives
     * it a pos below every task of the selected list so it sorts to the top. It then rebuilds the
     * rows and counts, syncs it as TASK_ADDED, opens its alarm slot, schedules it and saves.
     */
    @Override
    public void add(int i, @NonNull Object o) {
        // Inserts a task at the given position
        TaskItem task = (TaskItem)o;

        // Example: tasks with pos 0 to 4 give getMinPos 0, so the new task gets -1 and is listed
        // first.
        task.pos = getMinPos() - 1;
        task.by = App.Options.User.Email;
        // Inserting shifts every later record up by one, so the row lists are rebuilt right after.
        records.add(i, task);
        // selectList rebuilds currentList from the shifted records before anything reads it.
        selectList(App.Lists.getSelectedId());

        App.Lists.setCount();
        App.Lists.notifyDataSetChanged();
        App.Lists.updateActionBar();
        // The sync looks up the index by id rather than using i.
        deltaSyncUpsert(getPositionForId(task.id), UPSERT_MODE.TASK_ADDED);
        // Inserting the empty slot at i, not appending, keeps alarms aligned with the shifted
        // records before resetAlarm reads slot i.
        alarms.add(i, null);
        resetAlarm(i);
        asyncSaveToStorage();

        // Check if we have attachments on the file and mark the sync for images
        if(task.attachments != null && task.attachments.length() > 10) {
            // Start async attachment uploads
            App.Options.attachmentsSync();
        }
    }
    /**
     * Returns the smallest pos among tasks of the selected list, counting deleted and completed
     * ones. The result starts at 0, so it is never above 0.
     */
    public int getMinPos() {
        int result = 0;
        for (int i = 0; i < records.size(); i++) {
            String tid = App.Lists.getSelectedId();
            TaskItem task = records.get(i);

            if (task.list.equals(tid)) {
                if (task.pos < result)
                    result = task.pos;
            }
        }
        return result;
    }
    /**
     * Swaps two row entries during a drag. Only currentList changes; pos stays the same until
     * setPositions writes the new order.
     */
    @Override
    public void swapItems(int i, int i1) {
        final int tempValue = currentList.get(i);
        currentList.set(i, currentList.get(i1));
        currentList.set(i1, tempValue);
    }
    /**
     * Writes each active row's index as its pos and syncs every one with TASK_REPOSITION, which
     * asks the server not to notify. A list of n active tasks sends n requests and is then saved
     * once.
     */
    public void setPositions() {
        for (int i = 0 ; i < currentList.size() ; i++) {
            records.get(currentList.get(i)).pos = i;
            // Each task is synced separately, one request per row.
            deltaSyncUpsert(getPositionForId(records.get(currentList.get(i)).id), UPSERT_MODE.TASK_REPOSITION);
        }
        asyncSaveToStorage();
    }
    /**
     * Orders the active rows by ascending pos; equal pos values compare as 0, so Collections.sort
     * keeps their earlier order.
     */
    public void setSortByPos() {
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                // The pos values are compared directly rather than subtracted.
                if (records.get(t1).pos < records.get(t2).pos) result = -1;
                else if (records.get(t1).pos > records.get(t2).pos) result = 1;

                return result;
            }
        });
        notifyDataSetChanged();
    }

    // Dynalists and sort by...
    public int dynalists_due(String callBack) {
        // Build lists of the tasks accepted by the named due-date check
        currentList.clear();
        // Rebuilds both row lists from every non-deleted task accepted by the check method named
        // in callBack, such as "checkDueToday". Active matches are sorted by ascending due date,
        // and the return value is the count of active matches only.
        completedList.clear();
        // Completed matches are not counted in the returned total.
        int total = 0;
        for (int i = 0 ; i < records.size() ; i++) {
            TaskItem li = records.get(i);
            // Deleted tasks never enter either list.
            if (li.deleted) continue;

            boolean dateInRange = false;

            // A null or empty callBack accepts nothing, so both lists end up empty.
            if (callBack != null && callBack.length() > 0) {
                try {
                    // The name is resolved by reflection among the public methods of this class
                    // taking one int, which the check methods below satisfy.
                    Method method = getClass().getMethod(callBack, int.class);
                    dateInRange = (boolean) method.invoke(this, i);
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                    // An unknown method name falls back to the today check for that task.
                    dateInRange = checkDueToday(i);
                }
            }

            if (dateInRange) {
                if (li.completed == 0) {
                    currentList.add(i);
                    total++;
                }
                else {
                    completedList.add(i);
                }
            }
        }
        // Sorts by ascending due date; tasks without one (dueDate 0) sort first.
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                if (records.get(t1).dueDate < records.get(t2).dueDate) result = -1;
                else if (records.get(t1).dueDate > records.get(t2).dueDate) result = 1;

                return result;
            }
        });
        notifyDataSetChanged();
        // The total excludes completed tasks even though completedList is filled.
        return total;
    }
    /**
     * True when the task's due time falls anywhere in the local current day, from 00:00:00.000 to
     * 23:59:59.999, both ends included. A dueDate of 0 maps to 1970 and is never today.
     */
    public boolean checkDueToday(int position) {
        // Check if a given date is within today's due date
        Calendar calToday = Calendar.getInstance();
        // Both bounds are taken from the current time with only the time fields replaced, so they
        // share the same date.
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        Date dateToday = calToday.getTime();

        Calendar calEnd = Calendar.getInstance();
        // The equals tests plus after/before make both bounds inclusive.
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);
        Date dateEnd = calEnd.getTime();

        Date dateTask = new Date(records.get(position).dueDate);

        // Example: due today at 00:00:00.000 matches through the first equals, which after() alone
        // would miss.
        return (dateTask.equals(dateToday) || dateTask.equals(dateEnd) ||
                (dateTask.after(dateToday) && dateTask.before(dateEnd)));
    }
    /**
     * The same inclusive day range as checkDueToday, shifted one day ahead.
     */
    public boolean checkDueTomorrow(int position) {
        // Check if a given date is within tomorrow's due date
        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        // Adding after zeroing the time keeps midnight, so the range starts at 00:00 tomorrow.
        calToday.add(Calendar.DATE, 1); //tomorrow!
        Date dateToday = calToday.getTime();

        Calendar calEnd = Calendar.getInstance();
        // Both bounds move to tomorrow's date before the time is set.
        calEnd.add(Calendar.DATE, 1);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);
        Date dateEnd = calEnd.getTime();

        Date dateTask = new Date(records.get(position).dueDate);

        return (dateTask.equals(dateToday) || dateTask.equals(dateEnd) ||
                (dateTask.after(dateToday) && dateTask.before(dateEnd)));
    }
    /**
     * True when the due time lies from 00:00 today to 23:59:59.999 seven days later, both ends
     * included. Example: on a Monday, a task due the following Monday evening matches.
     */
    public boolean checkDueWeek(int position) {
        // Check if a given date is between today and the end of the seventh day from now
        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        Date dateToday = calToday.getTime();

        Calendar calEnd = Calendar.getInstance();
        // Seven days are added first, then the time is pushed to the last millisecond of that day.
        calEnd.add(Calendar.DATE, 7);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);
        Date dateEnd = calEnd.getTime();

        Date dateTask = new Date(records.get(position).dueDate);

        return (dateTask.equals(dateToday) || dateTask.equals(dateEnd) ||
                (dateTask.after(dateToday) && dateTask.before(dateEnd)));
    }
    /**
     * True when the due time lies from 00:00 today to the end of the same date next month, both
     * ends included.
     */
    public boolean checkDueMonth(int position) {
        // Check if a given date is between today and the same day next month
        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        Date dateToday = calToday.getTime();

        Calendar calEnd = Calendar.getInstance();
        // Calendar clamps the day when the next month is shorter: 31 January gives the end of the
        // last day of February.
        calEnd.add(Calendar.MONTH, 1);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);
        Date dateEnd = calEnd.getTime();

        Date dateTask = new Date(records.get(position).dueDate);

        return (dateTask.equals(dateToday) || dateTask.equals(dateEnd) ||
                (dateTask.after(dateToday) && dateTask.before(dateEnd)));
    }
    /**
     * True when the due time is strictly after 00:00 of the day one month and one day ahead.
     * Example: on 10 March, the bound is 11 April 00:00:00.000, which itself does not match.
     */
    public boolean checkDueMore(int position) {
        // Check if a given date is later than one month and one day from today
        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        // The month is added before the day, so month-end clamping happens before the extra day is
        // added.
        calToday.add(Calendar.MONTH, 1);
        calToday.add(Calendar.DATE, 1);
        Date dateToday = calToday.getTime();

        Date dateTask = new Date(records.get(position).dueDate);

        // Strictly after: a task due exactly on the bound is excluded.
        return dateTask.after(dateToday);
    }
    /**
     * Matches tasks that have a due date and fall before 00:00 today.
     */
    public boolean checkDuePast(int position) {
        // Check if a given due date is set and lies before today
        Calendar calToday = Calendar.getInstance();
        calToday.set(Calendar.HOUR_OF_DAY, 0);
        calToday.set(Calendar.MINUTE, 0);
        calToday.set(Calendar.SECOND, 0);
        calToday.set(Calendar.MILLISECOND, 0);
        Date dateToday = calToday.getTime();

        Date dateTask = new Date(records.get(position).dueDate);

        // The dueDate > 0 test keeps tasks without a due date, which map to 1970, out of the past
        // list.
        return records.get(position).dueDate > 0 && dateTask.before(dateToday);
    }
    /**
     * Rebuilds both row lists from every non-deleted task with exactly this label, sorts the
     * active rows by pos, and returns the number of active matches.
     */
    public int dynalists_label(int label) {
        // Build lists of all tasks with the given label
        currentList.clear();
        completedList.clear();
        int total = 0;
        for (int i = 0 ; i < records.size() ; i++) {
            TaskItem li = records.get(i);
            if (li.deleted) continue;
            // Label 0 selects the tasks without a label.
            if (li.label == label) {
                if (li.completed == 0) {
                    currentList.add(i);
                    total++;
                }
                else {
                    completedList.add(i);
                }
            }
        }
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                if (records.get(t1).pos < records.get(t2).pos) result = -1;
                else if (records.get(t1).pos > records.get(t2).pos) result = 1;

                return result;
            }
        });
        notifyDataSetChanged();
        return  total;
    }
    /**
     * The same as dynalists_label, but matching on importance.
     */
    public int dynalists_importance(int importance) {
        // Build lists of all tasks with the given importance
        currentList.clear();
        completedList.clear();
        int total = 0;
        for (int i = 0 ; i < records.size() ; i++) {
            TaskItem li = records.get(i);
            if (li.deleted) continue;
            // Matching is exact; no importance range is grouped.
            if (records.get(i).importance == importance) {
                if (li.completed == 0) {
                    currentList.add(i);
                    total++;
                }
                else {
                    completedList.add(i);
                }
            }
        }
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                if (records.get(t1).pos < records.get(t2).pos) result = -1;
                else if (records.get(t1).pos > records.get(t2).pos) result = 1;

                return result;
            }
        });
        notifyDataSetChanged();
        return total;
    }
    /**
     * Rebuilds the row lists from non-deleted tasks whose name, subtasks JSON text or notes
     * contain text, ignoring case. Active matches are sorted by pos and counted.
     */
    public int dynalists_search(String text) {
        // Build lists of all tasks whose name, subtasks or notes contain the text
        currentList.clear();
        completedList.clear();
        int total = 0;
        for (int i = 0 ; i < records.size() ; i++) {
            TaskItem li = records.get(i);
            if (li.deleted) continue;

            // Subtasks are searched as raw JSON text, so field names such as "text" or "done" in
            // that text can match too.
            if (records.get(i).name.toLowerCase().contains(text.toLowerCase()) ||
                records.get(i).subtasks.toLowerCase().contains(text.toLowerCase()) ||
                records.get(i).notes.toLowerCase().contains(text.toLowerCase()))
            {
                if (li.completed == 0) {
                    currentList.add(i);
                    total++;
                }
                else {
                    completedList.add(i);
                }
            }
        }
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                if (records.get(t1).pos < records.get(t2).pos) result = -1;
                else if (records.get(t1).pos > records.get(t2).pos) result = 1;

                return result;
            }
        });
        notifyDataSetChanged();
        return total;
    }
    /**
     * Sorts the active rows by name and saves that order as pos through setPositions, which also
     * syncs every row.
     */
    public void sortByText() {
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                // String.compareTo compares UTF-16 code units, so all capitalised names sort
                // before lowercase ones.
                return records.get(t1).name.compareTo(records.get(t2).name);
            }
        });
        notifyDataSetChanged();
        // setPositions makes the order permanent, so a later setSortByPos reproduces it.
        setPositions();
    }
    /**
     * Orders by ascending addDate, oldest first, and then saves that order as pos.
     */
    public void sortByDate() {
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                if (records.get(t1).addDate < records.get(t2).addDate) result = -1;
                else if (records.get(t1).addDate > records.get(t2).addDate) result = 1;

                return result;
            }
        });
        notifyDataSetChanged();
        setPositions();
    }
    /**
     * Orders by descending importance, most important first, and then saves that order as pos.
     */
    public void sortByImportance() {
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                // The signs are inverted relative to the other comparators, which makes the order
                // descending.
                if (records.get(t1).importance < records.get(t2).importance) result = 1;
                else if (records.get(t1).importance > records.get(t2).importance) result = -1;

                return result;
            }
        });
        notifyDataSetChanged();
        setPositions();
    }
    /**
     * Orders by descending label number and then saves that order; unlabelled tasks (label 0) come
     * last.
     */
    public void sortByLabel() {
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                if (records.get(t1).label < records.get(t2).label) result = 1;
                else if (records.get(t1).label > records.get(t2).label) result = -1;

                return result;
            }
        });
        notifyDataSetChanged();
        setPositions();
    }
    /**
     * Orders by ascending due date, tasks without one (0) first, and then saves that order as pos.
     */
    public void sortByDueDate() {
        Collections.sort(currentList, new Comparator<Integer>() {
            @Override
            public int compare(Integer t1, Integer t2) {
                int result = 0;

                if (records.get(t1).dueDate < records.get(t2).dueDate) result = -1;
                else if (records.get(t1).dueDate > records.get(t2).dueDate) result = 1;

                return result;
            }
        });
        notifyDataSetChanged();
        setPositions();
    }
    /**
     * Reverses the current order of the active rows, then saves it as pos like the sorts above.
     */
    public void sortReverse() {
        Collections.reverse(currentList);
        notifyDataSetChanged();
        setPositions();
    }

    /**
     * Holds the row views found once in getView, so a recycled row skips the lookups.
     */
    static class ViewHolderItem {
        CheckBox completed;
        TextView name;
        TextView dueDate;
        LinearLayout labelContainer;
        TextView label;
        IconButton options;
        IconTextView subtasks;
        IconTextView reminder;
        IconTextView notes;
        IconTextView attachments;
        LinearLayout taskContainer;
        LinearLayout subtasksContainer;
        LinearLayout iconsContainer;
        RoundedImageView avatar;
        TextView byEmail;
    }

    // Delta sync actions *****************

    public void deltaSyncUpsert(int position) {
        deltaSyncUpsert(position, UPSERT_MODE.NORMAL);
    }
    /**
     * When delta sync is on, posts the task at this record index to "deltasync-task-upsert"
     * together with the user's credentials, the last sync time and the current time. mode adds one
     * extra flag. While the request runs, the action bar reads "SYNCING..." and is put back
     * afterwards.
     */
    public void deltaSyncUpsert(int position, int mode) {
        // With delta sync off, nothing is sent; the local change is still saved by the caller.
        if (App.Options.deltaSync) {
            TaskItem task = records.get(position);
            JSONObject jTask = taskToJson(task);
            RequestParams params = new RequestParams();
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            // lastSync is sent with each request, and a GTT_INSYNC answer updates it below.
            params.put("lastSync", Long.toString(App.Options.User.lastSync));
            params.put("timestamp", Long.toString(System.currentTimeMillis()));

            // Only one of these flags is added per call; NORMAL adds none.
            switch (mode) {
                case UPSERT_MODE.TASK_ADDED:
                    try { jTask.put("added", true); } catch (Exception ex) {}
                    break;
                case UPSERT_MODE.TASK_COMPLETED:
                    try { jTask.put("setAsCompleted", true); } catch (Exception ex) {}
                    break;
                case UPSERT_MODE.TASK_REPOSITION:
                    // This flag goes into the request parameters, not into the task JSON like the
                    // other two.
                    try { params.put("noNotification", true); } catch (Exception ex) {}
            }

            final String taskStr = jTask.toString();

            params.put("task", taskStr);
            // The bar text is captured before it is replaced. If another request already shows
            // "SYNCING...", this one neither sets nor restores it, so the text saved by the first
            // request is the one that comes back.
            final String[] oldActionBarValues = App.listsUI.getActionBarText();
            // Only the first of several overlapping requests changes the bar.
            if (!oldActionBarValues[0].equals("SYNCING...")) {
                App.listsUI.updateActionBar(new String[]{"SYNCING...", ""});
            }
            serverRpc.post("deltasync-task-upsert", params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                    // Restores the text captured before this request, even if later requests are
                    // still running.
                    if (!oldActionBarValues[0].equals("SYNCING...")) {
                        App.listsUI.updateActionBar(oldActionBarValues);
                    }
                    // Only a GTT_INSYNC answer moves lastSync forward, to the server's timestamp,
                    // and persists the options.
                    if (response.optString("response", "").equals("GTT_INSYNC")) {
                        // optInt reads the timestamp as an int, and a missing one sets lastSync to
                        // 0.
                        App.Options.User.lastSync = response.optInt("timestamp", 0);
                        App.Options.asyncSaveToStorage();
                        if (response.optInt("lastOptionsSync", 0) != App.Options.User.lastOptionsSync) {
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The failure path only restores the bar; the task stays changed locally and
                    // is not retried here.
                    try {
                        if (!oldActionBarValues[0].equals("SYNCING...")) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * When delta sync is on, asks the server to delete the task at this record index. The local
     * record and alarm slot are removed only in the success callback. Completed tasks are sent
     * with noNotification.
     */
    public void deltaSyncDelete(int position) {
        if (App.Options.deltaSync) {
            TaskItem task = records.get(position);
            String task_id = task.id;
            RequestParams params = new RequestParams();
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            params.put("lastSync", Long.toString(App.Options.User.lastSync));
            params.put("task_id", task_id);

            // Completed tasks are deleted without notifications
            if (task.completed > 0) {
                // Deleting a task that is already done produces no notification.
                params.put("noNotification", true);
            }

            final String taskStr = taskToJson(task).toString();
            params.put("task", taskStr);

            // "by" is empty unless the user is Pro and the task's list is subscribed. In that case
            // both the parameter and the task's by field take the list's users value.
            String by = "";
            // The task JSON is built before this block, so the by change here is not included in
            // it.
            if (App.Options.User.isPro) {
                int listPosition = App.Lists.positionById(task.list);
                ListItem list = App.Lists.records.get(listPosition);
                if (list.isSubscribed()) {
                    task.by = list.users;
                    by = list.users;
                }
            }
            params.put("by", by);

            final String[] oldActionBarValues = App.listsUI.getActionBarText();
            if (!oldActionBarValues[0].equals("SYNCING...")) {
                App.listsUI.updateActionBar(new String[]{"SYNCING...", ""});
            }
            // Runs after the local delete flag is set and saved by deleteTask.
            serverRpc.post("deltasync-task-delete", params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    // If server is successful, perform the local delete
                    // The index is looked up again, as records may have shifted since the request;
                    // the same index is removed from records and alarms so the two stay aligned.
                    int index = records.indexOf(getById(task_id));
                    if (index >= 0) {
                        records.remove(index);
                        alarms.remove(index);
                    }
                    try {
                        // Rebuilding the row lists is needed because every record index after the
                        // removed one has shifted down by one.
                        if(App.Lists.selected>-1) {
                            App.Tasks.selectList(App.Lists.getSelectedId(), true);
                        }
                    }
                    catch (Exception exc) { }
                    asyncSaveToStorage();
                    if (!oldActionBarValues[0].equals("SYNCING...")) {
                        App.listsUI.updateActionBar(oldActionBarValues);
                    }
                    // The same in-sync handling as in deltaSyncUpsert.
                    if (response.optString("response", "").equals("GTT_INSYNC")) {
                        App.Options.User.lastSync = response.optInt("timestamp", 0);
                        App.Options.asyncSaveToStorage();
                        if (response.optInt("lastOptionsSync", 0) != App.Options.User.lastOptionsSync) {
                        }
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                    try {
                        if (!oldActionBarValues[0].equals("SYNCING...")) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }});
            }
    }
    /**
     * Converts the task with its op time unchanged.
     */
    public JSONObject taskToJson(TaskItem task) {
        return taskToJson(task, 0l);
    }
    /**
     * Builds the server form of a task. Numbers and booleans are written as strings, completed is
     * "" when 0, and opDelta is added to op. Subtasks and attachments are parsed back into arrays,
     * so the server receives nested JSON rather than text. A failure part way through returns the
     * fields added so far.
     */
    public JSONObject taskToJson(TaskItem task, long opDelta) {
        // Convert a task object to json, so it can be sent for deltaSync
        JSONObject value = new JSONObject();
        try {
            value.put("id", task.id);
            value.put("name", task.name);
            value.put("list", task.list);
            // Example: op 1000 with opDelta 5 is sent as "1005".
            value.put("op", Long.toString(task.op + opDelta));
            value.put("dueDate", Long.toString(task.dueDate));
            value.put("addDate", Long.toString(task.addDate));
            value.put("deleted", task.deleted ? "true" : "false");
            // An open task sends "", which jsonToTask reads back as 0.
            value.put("completed", task.completed > 0 ? Long.toString(task.completed) : "");
            value.put("reminderDate", Long.toString(task.reminderDate));
            value.put("remindByEmail", task.remindByEmail ? "true" : "false");
            value.put("remindByNotification", task.remindByNotification ? "true" : "false");
            value.put("remindRepeat", task.remindRepeat);
            value.put("remindSnooze", task.remindSnooze);
            value.put("importance", Integer.toString(task.importance));
            value.put("label", Integer.toString(task.label));
            value.put("notes", task.notes);
            value.put("showSubtasks", task.showSubtasks ? "true" : "false");
            value.put("pos", Integer.toString(task.pos));
            value.put("by", task.by);
            value.put("byId", task.byId);

            // A null subtasks string leaves this null, and put with a null value omits the key;
            // unparseable text becomes an empty array.
            JSONArray subtasks = null;
            try {
                if (task.subtasks != null) {
                    subtasks = new JSONArray(task.subtasks);
                }
            } catch (Exception exc) {
                subtasks = new JSONArray("[]");
            }
            // The subtasks are stored as an array of whatever elements the text held, strings or
            // objects.
            value.put("subtasks", subtasks);
            JSONArray attachments = null;
            try {
                if (task.attachments != null) {
                    attachments = new JSONArray(task.attachments);
                }
            } catch (Exception exc) {
                attachments = new JSONArray("[]");
            }
            value.put("attachments", attachments);

        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }

        return value;
    }
    /**
     * Builds a TaskItem from the server or taskToJson form. Missing text fields become "", and
     * missing numbers default to 0. A number that fails to parse stops the remaining fields from
     * being filled, and the partly filled item is still returned.
     */
    public TaskItem jsonToTask(JSONObject task){
        // Parse a JSON task version into a TaskItem
        TaskItem value = new TaskItem();
        try {
            // optString returns "" for a missing key, so a task without "id" gets an empty id.
            value.id = task.optString("id");
            value.name = task.optString("name");
            value.list = task.optString("list");
            // Only the exact text "true" gives true; a real JSON boolean true also reads as "true"
            // through optString.
            value.remindByEmail = task.optString("remindByEmail", "false").equals("true");
            value.remindByNotification = task.optString("remindByNotification", "false").equals("true");
            value.showSubtasks = task.optString("showSubtasks", "false").equals("true");
            value.remindRepeat = task.optString("remindRepeat");
            value.remindSnooze = task.optString("remindSnooze");
            value.notes = task.optString("notes");
            value.by = task.optString("by");
            value.byId = task.optString("byId");

            // A non-numeric op throws and ends filling here, leaving every later field at its
            // default.
            value.op = Long.parseLong(task.optString("op", "0"));
            // The literal text "null" leaves the field at its default instead of failing
            // Long.parseLong.
            if (task.optString("dueDate", "0") instanceof String && !task.optString("dueDate", "0").equals("null")) {
                value.dueDate = Long.parseLong(task.optString("dueDate", "0"));
            }
            if (task.optString("addDate", "0") instanceof String && !task.optString("addDate", "0").equals("null")) {
                value.addDate = Long.parseLong(task.optString("addDate", "0"));
            }
            if (task.optString("deleted", "0") instanceof String && !task.optString("deleted", "0").equals("null")) {
                value.deleted = task.optString("deleted", "false").equals("true");
            }
            // Completed has its own catch because taskToJson writes "" for open tasks: "" fails to
            // parse and becomes 0 without stopping the remaining fields.
            try {
                value.completed = Long.parseLong(task.optString("completed", "0"));
            } catch (Exception exc) {
                value.completed = 0;
            }

            // These parses share the outer catch, so a bad value here skips the subtask and
            // attachment handling too.
            value.reminderDate = Long.parseLong(task.optString("reminderDate", "0"));
            value.importance = Integer.parseInt(task.optString("importance", "0"));
            value.label = Integer.parseInt(task.optString("label", "0"));
            value.pos = Integer.parseInt(task.optString("pos", "0"));

            try {
                // When "subtasks" is not an array, optJSONArray returns null, toString throws, and
                // the catch falls back to the raw text or "[]".
                JSONArray subtasks = task.optJSONArray("subtasks");
                value.subtasks = subtasks.toString();
            } catch (Exception exc) {
                value.subtasks = task.optString("subtasks", "[]");
            }
            try {
                JSONArray attachments = task.optJSONArray("attachments");
                value.attachments = attachments.toString();
            } catch (Exception exc) {
                value.attachments = task.optString("attachments", "[]");
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return value;
    }

    // Attachment related!
    public void addAttachmentData(String taskId, JSONObject attData) {
        // An empty task id targets App.advancedAdd, a task that has no record yet.
        if (taskId.equals(""))
            addAttachmentData(-1, attData);
        else
            addAttachmentData(getPositionForId(taskId), attData);
    }
    /**
     * Appends attData to the task at recordPosition, or to App.advancedAdd.attachments when the
     * position is -1. Only the local file is saved: no op stamp and no sync request happen here.
     */
    public void addAttachmentData(int recordPosition, JSONObject attData) {
        if (recordPosition == -1) {
            // The data waits in advancedAdd until that task is created.
            App.advancedAdd.attachments.put(attData);
        }
        else {
            TaskItem task = records.get(recordPosition);
            JSONArray attachments;
            try {
                // Unreadable attachment text is replaced by a new array, dropping its old content.
                attachments = new JSONArray(task.attachments);
            } catch (Exception exc) {
                exc.printStackTrace();
                attachments = new JSONArray();
            }
            // Appended without a duplicate check, so adding the same data twice stores two
            // entries.
            attachments.put(attData);
            task.attachments = attachments.toString();

            // The save writes all records, so the new attachment survives a restart even before
            // any sync.
            asyncSaveToStorage(); // Save the local attachments
        }
    }
    public void startAttachmentUpload(Object onUploadFinished) {
        JSONObject attData = (JSONObject) onUploadFinished;

    }
}
