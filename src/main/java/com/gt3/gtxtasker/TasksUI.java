/*
 * Drives the task list screen: a single shared instance holds the activity, the animated list view
 * and the quick-add header, and turns user gestures into calls on App.Tasks, App.Lists and
 * App.taskEdit. setActions must run first, because it stores the activity and list view that the
 * menu, dialog and attachment methods use. showTaskMenu's popup routes each choice to a dialog or
 * straight to App.Tasks. Swipes complete or delete tasks once an undo delay has passed.
 * addAttachment launches a picker or capture activity tagged with an ATT_ACTIONS request code.
 */
package com.gt3.gtxtasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.TimedUndoAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.UUID;

public class TasksUI {

    public static final int ATT_IMGCELL_HEIGHT_DP = 64;

    public static final int ATT_CELL_HEIGHT_DP = 48;

    /**
     * Null until setActions looks it up; initDismiss and startDragging check for null, so they do
     * nothing before then.
     */
    public DynamicListView tasks_tasksList = null;
    /**
     * The task that the context menu or the attachment dialog last acted on; set by showTaskMenu
     * and addAttachment.
     */
    public String taskId = "";
    public View quickAdd;
    public static final int ATT_SIZE_WARNING_THRESHOLD = 1*1000000;

    /**
     * Request codes passed to startActivityForResult with each attachment activity launched from
     * addAttachment.
     */
    public static final class ATT_ACTIONS {
        static final int PICK_IMAGE=10;
        static final int TAKE_IMAGE=20;
        static final int PICK_VIDEO=30;
        static final int RECORD_VIDEO=40;
        static final int PICK_AUDIO=45;
        static final int RECORD_AUDIO=50;
        static final int PICK_OTHER=60;
    }

    private GTXTaskerApplication App;
    private AppCompatActivity activity;
    /**
     * Milliseconds a swiped task stays undoable before the dismiss callback built in setActions
     * acts on it.
     */
    private static int swipeTimeout = 3000;
    private static TasksUI instance = null;
    public TextView noTasks;
    public TextView noTasksQA;

    //-----------------------------------------------------------------------------------
    //  TasksUI
    //  -- The tasks UI class
    //-----------------------------------------------------------------------------------
    private TasksUI(Context ctx) {
        // Casts the context to the application class, so the first getInstance caller must pass
        // the application object itself or the cast fails.
        App = (GTXTaskerApplication) ctx;
    }


    //-----------------------------------------------------------------------------------
    //  getInstance()
    //  -- Return the current instance of this object
    //-----------------------------------------------------------------------------------
    public static TasksUI getInstance(Context ctx) {
        // Creates the single instance lazily; the context is used only on the first call and
        // ignored on every later one.
        if (instance == null) {
            instance = new TasksUI(ctx);
        }

        return instance;
    }


    //-----------------------------------------------------------------------------------
    //  showTaskMenu(float posX, float posY, String taskId)
    //  -- Show the task context menu
    //-----------------------------------------------------------------------------------
    public void showTaskMenu(float posX, float posY, String taskId) {
        // Uses the default toggle label "Toggle subtasks" and assumes the task has subtasks, so
        // the toggle row stays visible.
        showTaskMenu(posX, posY, taskId, "Toggle subtasks", true);
    }
    public void showTaskMenu(float posX, float posY, String taskId, String subTasksIsCompletedVerb) {
        showTaskMenu(posX, posY, taskId, subTasksIsCompletedVerb, true);
    }
    public void showTaskMenu(float posX, float posY, String taskId, String subTasksIsCompletedVerb, boolean hasSubtasks) {
        // Popup size, passed through Tools.dpToPixels; the height is reduced further down when
        // the subtask toggle row is hidden.
        int menuWidth = Tools.dpToPixels(180, activity);
        int menuHeight = Tools.dpToPixels(238, activity);

        // Stored on the instance, but the click handlers below capture the taskId parameter
        // directly rather than reading this field.
        this.taskId = taskId;

        // Get screen width and height
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Display size in pixels; the height decides whether the menu fits below the touch point.
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();

        // Calculate offset regarding position of touch/click
        final int OFFSET_X = -menuWidth + Tools.dpToPixels(45, activity);
        final int OFFSET_Y = Tools.dpToPixels(23, activity);

        // Calculate position of the popup window
        int popPX = (int) Math.floor(posX) + OFFSET_X;
        // The X offset puts the menu's right edge the scaled 45 units to the right of the touch,
        // and the Y offset drops the menu just below it. For example, if the width came out as 360
        // and the 45 as 90, a touch at x 500 gives popPX 500 - 360 + 90 = 230.
        int popPY = (int) Math.floor(posY) + OFFSET_Y;

        // Render popup view
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.mainContainer);
        LayoutInflater layoutInflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);

        View layout;

        // Open the menu upwards when it would not fit below the touch point
        if (screenHeight < (popPY + menuHeight)) {
            // Flips the menu above the touch point: it moves up by its own height plus a further
            // scaled 18 units, and the upward-facing layout is inflated instead.
            popPY = popPY - menuHeight - Tools.dpToPixels(18, activity);
            layout = layoutInflater.inflate(R.layout.task_menu_popup_up, viewGroup, false);
        }
        else {
            // Both layouts are inflated against mainContainer without being attached to it,
            // because the PopupWindow becomes the owner of the view.
            layout = layoutInflater.inflate(R.layout.task_popup_menu, viewGroup, false);
        }

        // Get buttons
        TextView addSubtask = (TextView) layout.findViewById(R.id.addSubtask);
        TextView toggleSubtasks = (TextView) layout.findViewById(R.id.toggleSubtasks);
        // Hiding the row with GONE removes its space, so the popup height shrinks by one scaled
        // 32-unit row to match.
        if (!hasSubtasks) {
            toggleSubtasks.setVisibility(View.GONE);
            menuHeight-=Tools.dpToPixels(32, activity);
        }
        // The label comes from the caller, so the same menu row can read differently from task to
        // task.
        toggleSubtasks.setText(subTasksIsCompletedVerb);
        TextView editTask = (TextView) layout.findViewById(R.id.editTask);
        TextView notes = (TextView) layout.findViewById(R.id.notes);
        TextView addAttachment = (TextView) layout.findViewById(R.id.addAttachment);
        TextView move = (TextView) layout.findViewById(R.id.move);
        TextView delete = (TextView) layout.findViewById(R.id.delete);

        // Create popup window and set the view we inflated
        final PopupWindow popup = new PopupWindow(activity);
        popup.setContentView(layout);

        popup.setWidth(menuWidth);
        popup.setHeight(menuHeight);
        // An empty background drawable, together with outside-touchable and focusable, lets a
        // touch outside the popup or the back key close it.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);


        // Clicked: add subtask
        addSubtask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handler below closes the menu before it opens a dialog or changes the
                // task.
                popup.dismiss();

                new TextInput(activity, "Add subtask:", new Tools.stringCallback() {
                    @Override
                    public void onOk(String result) {
                        // Blank or whitespace-only input adds nothing; any other input is passed
                        // on untrimmed.
                        if (!result.trim().equals("")){
                            App.Tasks.addSubtask(taskId, result);
                        }
                    }
                }, "{fa-check} Add subtask", null);
            }
        });

        // Clicked: toggle subtasks
        toggleSubtasks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                App.Tasks.toggleShowSubtasks(taskId);
            }
        });


        // Clicked: edit task
        editTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                App.taskEdit.showEditor(taskId);
            }
        });


        // Clicked: notes
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The box is pre-filled with the task's current notes. The trimmed result is saved
                // even when it is empty, so clearing the box and saving removes the notes.
                new TextInput(activity, "Task notes:", new Tools.stringCallback() {
                    @Override
                    public void onOk(String result) {
                        App.Tasks.setTaskNotes(taskId, result.trim());
                    }
                }, "{fa-check} Save notes", null, App.Tasks.getTaskNotes(taskId), 4);
            }
        });


        // Clicked: add attachment
        addAttachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                // Attachments depend on the user's pro flag; other users get the onlyInPro dialog
                // instead.
                if (App.Options.User.isPro) {
                    addAttachment(taskId);
                } else {
                    new onlyInPro(activity);
                }
            }
        });




        // Clicked: delete
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The task is deleted only from the confirm callback, so dismissing the box leaves
                // it untouched.
                new ConfirmBox(activity, "Delete this task?\n{fa-exclamation-triangle} This cannot be undone!", new Tools.stringCallback() {
                    @Override
                    public void onOk(String result) {
                        App.Tasks.deleteTask(taskId);
                    }
                }, null, null);
            }
        });


        // Clicked: move to list...
        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();

                // The map is keyed by list id with display names as values, and is built from the
                // task's current list id.
                final LinkedHashMap<String, String> lists = App.Lists.getListsAsHashMap(App.Tasks.getTaskListId(taskId));


                // Are there any lists? If not alert...
                if (lists.size() == 0){
                    Tools.messageBox(activity, "There are no other lists to move to!");
                }
                else {
                    CharSequence[] listsCS = lists.values().toArray(new CharSequence[lists.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle("Move to list:")
                            .setItems(listsCS, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // A LinkedHashMap iterates its keys and values in the same
                                    // insertion order, so index which in the key list is the id of
                                    // the name that was tapped. For example, tapping the second
                                    // row picks the second key.
                                    String newListId = new ArrayList<String>(lists.keySet()).get(which);
                                    App.Tasks.moveTaskToList(taskId, newListId);

                                }
                            })
                            .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                }
            }
        });



        // Show popup
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, popPX, popPY);

    }  // showTaskMenu()



    //-----------------------------------------------------------------------------------
    //  toggleShowCompleted()
    //  -- Toggle show completed tasks
    //-----------------------------------------------------------------------------------
    public void toggleShowCompleted() {
        // Reads the current setting from App.Tasks and writes back its opposite.
        App.Tasks.showCompleted(!App.Tasks.showingCompleted());
    }


    //-----------------------------------------------------------------------------------
    //  initDismiss
    //  -- Dismiss task item
    //-----------------------------------------------------------------------------------
    public void initDismiss(int id){
        if (tasks_tasksList != null) {
            tasks_tasksList.dismiss(id);
        }
    }



    //-----------------------------------------------------------------------------------
    //  editSubtask()
    //  -- Edit subtask
    //-----------------------------------------------------------------------------------
    public void editSubtask(final String taskId, final int subtaskPos, String itemName){
        // Pre-fills the box with the current subtask text. Blank results are ignored, and any
        // other result is saved untrimmed at subtaskPos.
        new TextInput(activity, "Edit subtask:", new Tools.stringCallback() {
            @Override
            public void onOk(String result) {
                if (result.trim().length() > 0) {
                    App.Tasks.editSubtask(taskId, subtaskPos, result);
                }
            }
        }, "{fa-check} Save", null, itemName, 4);

    }


    //-----------------------------------------------------------------------------------
    //  startDragging
    //  -- Start dragging the current item
    //-----------------------------------------------------------------------------------
    public void startDragging(int position){
        // Any exception from starting the drag is caught and ignored, so callers never receive an
        // error from this method.
        try {
            if (tasks_tasksList != null) {
                tasks_tasksList.startDragging(position);
            }
        }
        catch (Exception ex) {
        }
    }


    //-----------------------------------------------------------------------------------
    //  askDeleteSubtask
    //  -- Ask user if they want to delete the selected subtask
    //-----------------------------------------------------------------------------------
    public void askDeleteSubtask(final String taskId, final int position){
        // The subtask is removed by its position, and only after the user confirms.
        new ConfirmBox(activity, "Delete this subtask?\n{fa-exclamation-triangle} This cannot be undone!", new Tools.stringCallback() {
            @Override
            public void onOk(String result) {
                App.Tasks.deleteSubtask(taskId, position);
            }
        }, null, null);
    }


    //-----------------------------------------------------------------------------------
    //  SetActions
    //  -- Setup list actions
    //-----------------------------------------------------------------------------------
    public void setActions(final Context ctx) {
        // Must run before any other method that uses activity or tasks_tasksList; the context has
        // to be an AppCompatActivity that contains the tasks list view.
        activity = (AppCompatActivity) ctx;
        tasks_tasksList = (DynamicListView) activity.findViewById(R.id.tasks_taskList);

        // Create the quick add field
        LayoutInflater inflater = (LayoutInflater)App.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and added as a list header, so the quick-add field scrolls
        // with the list as its first row.
        quickAdd = inflater.inflate(R.layout.tasks_quick_add, null);
        tasks_tasksList.addHeaderView(quickAdd);

        final EditText quickAddText = (EditText) quickAdd.findViewById(R.id.quickAdd);


        // Set quick add actions
        quickAddText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                // Gaining focus moves appState to QUICK_ADD unless it is already QUICK_ADD or
                // WIDGET_ADD_TASK. Keeping WIDGET_ADD_TASK lets the delayed step after an add see
                // that state and send the app to the back.
                if (isFocused && App.appState != GTXTaskerApplication.APPSTATE.QUICK_ADD && App.appState != GTXTaskerApplication.APPSTATE.WIDGET_ADD_TASK){
                    App.appState = GTXTaskerApplication.APPSTATE.QUICK_ADD;
                }
            }
        });


        // Set key actions
        quickAddText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only Enter and the numeric keypad Enter add a task, and Back clears the field; every other
                // key falls through untouched.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (quickAddText.getText().toString().trim().length() > 0) {
                        // The trimmed text becomes the name of a fresh TaskItem, which gets a new
                        // id and timestamps and is then assigned the currently selected list.
                        TaskItem newTaskItem = new TaskItem(quickAddText.getText().toString().trim());
                        newTaskItem.list = App.Lists.getSelectedId();

                        // Inserted at index 0 through the list view, so the new task appears at
                        // the top.
                        tasks_tasksList.insert(0, newTaskItem);

                        // Because the field is cleared, any further key event for the same press
                        // finds it empty and adds nothing.
                        quickAddText.setText("");


                        ((AppCompatActivity) ctx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The Handler is created inside runOnUiThread, so the delayed step
                                // also runs on the UI thread, 500 ms after the add.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // In state WIDGET_ADD_TASK, one add is enough: the state
                                        // resets to MAIN, the keyboard is hidden and the app goes
                                        // to the back. In any other state, focus returns to the
                                        // field for the next entry.
                                        if (App.appState == GTXTaskerApplication.APPSTATE.WIDGET_ADD_TASK){
                                            App.appState = GTXTaskerApplication.APPSTATE.MAIN;

                                            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.hideSoftInputFromWindow(quickAddText.getWindowToken(), 0);

                                            App.sendToBack(activity);
                                        }
                                        else {
                                            // Request focus in quick add field
                                            quickAddText.requestFocus();
                                        }
                                    }
                                }, 500);
                            }
                        });

                    }
                }
                else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    quickAddText.setText("");
                    quickAddText.clearFocus();
                }

                // Returning false never consumes the key, so the EditText still handles it as
                // usual, including typed characters.
                return false;
            }
        });


        // App.Tasks is the base adapter being wrapped; this callback is where swiped rows finally
        // change the task data.
        TimedUndoAdapter timedUndoAdapter = new TimedUndoAdapter(App.Tasks, ctx, new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    // Adapter positions are mapped to indexes in App.Tasks.records through
                    // getItemId, and a negative result is skipped. A task whose completed value is
                    // above zero counts as done here.
                    int tPos = (int) App.Tasks.getItemId(position);
                    if (tPos >= 0) {
                        TaskItem task = App.Tasks.records.get(tPos);

                        // Swiping a completed task deletes it, otherwise it gets completed
                        if (task.completed > 0) {
                            App.Tasks.deleteTask(task.id);
                        } else {
                            App.Tasks.toggleCompleted(task.id);
                        }
                    }
                }
            }
        });

        timedUndoAdapter.setTimeoutMs(swipeTimeout);
        // The adapters stack as list view, then swing-in animation, then timed undo, then
        // App.Tasks. The animation adapter is given the list view before it is set as the list's
        // adapter.
        SwingRightInAnimationAdapter animationAdapter = new SwingRightInAnimationAdapter(timedUndoAdapter);
        animationAdapter.setAbsListView(tasks_tasksList);
        tasks_tasksList.setAdapter(animationAdapter);
        // Turns on swipe-to-dismiss using the undo handling of the adapter chain above.
        tasks_tasksList.enableSimpleSwipeUndo();

        noTasks = (TextView) activity.findViewById(R.id.noTasks);
        noTasksQA = (TextView) activity.findViewById(R.id.noTasksQA);


        // Try to enable drag and drop
        try {
            tasks_tasksList.enableDragAndDrop();
            tasks_tasksList.setOnItemMovedListener(new OnItemMovedListener() {
                @Override
                public void onItemMoved(int originalPosition, int newPosition) {
                    // After any move, positions are rebuilt from the list's new order; the two
                    // indexes passed in are not used.
                    App.Tasks.setPositions();
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    //-----------------------------------------------------------------------------------
    //  addAttachment
    //  -- Add an attachment to the task
    //-----------------------------------------------------------------------------------
    public void addAttachment(String taskId){
        // Kept on the instance, since picking and capturing finish in other activities after this
        // method has returned.
        this.taskId = taskId;

        // Cleared so that a pick option, which sets neither value, cannot leave a previous
        // capture's file and name behind.
        App.selectedAttachment = null;
        App.selectedAttachmentName = "";

        CharSequence[] alertChoices = new CharSequence[] {
                "Choose photo",
                "Take photo",
                "Choose video",
                "Record video",
                "Choose audio",
                "Record audio",
                "Other file"
        };

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("Add attachment").setInverseBackgroundForced(true).setItems(alertChoices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();


                // The index i follows the order of alertChoices, and each case starts an activity
                // with its own request code.
                switch (i){

                    // Choose photo
                    case 0:
                        Intent photo_intent = new Intent();
                        photo_intent.setType("image/*");
                        photo_intent.setAction(Intent.ACTION_GET_CONTENT);
                        // The picking options only set a MIME type with ACTION_GET_CONTENT and
                        // leave selectedAttachment null.
                        activity.startActivityForResult(photo_intent, ATT_ACTIONS.PICK_IMAGE);
                        break;

                    // Take photo
                    case 1:
                        Intent photo_take_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        try {
                            // A random UUID names the file inside the GTXTasker folder on external
                            // storage. The capture app writes to that Uri through EXTRA_OUTPUT,
                            // and the same Uri and file name are stored on App before launch.
                            String att_name = UUID.randomUUID().toString();

                            File imageFile = new File(
                                    Environment.getExternalStorageDirectory(),
                                    "GTXTasker");

                            File file = new File(imageFile, att_name + ".jpg");
                            photo_take_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                            App.selectedAttachment = Uri.fromFile(file);
                            App.selectedAttachmentName = att_name + ".jpg";

                            activity.startActivityForResult(photo_take_intent, ATT_ACTIONS.TAKE_IMAGE);
                        }
                        catch (Exception ex) {
                            // Any exception while building the file or launching the camera shows
                            // this message instead.
                            Tools.messageBox(activity, "Could not take picture!");
                        }
                        break;

                    // Choose video
                    case 2:
                        Intent video_intent = new Intent();
                        video_intent.setType("video/*");
                        video_intent.setAction(Intent.ACTION_GET_CONTENT);
                        activity.startActivityForResult(video_intent, ATT_ACTIONS.PICK_VIDEO);
                        break;

                    // Record video
                    case 3:
                        Intent record_intent;

                        // Same scheme as taking a photo, but with an .mp4 name and the video
                        // capture action.
                        record_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                        try {
                            String videoId = UUID.randomUUID().toString();

                            File imageFile = new File(
                                    Environment.getExternalStorageDirectory(),
                                    "GTXTasker");

                            File file = new File(imageFile, videoId + ".mp4");
                            record_intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                            App.selectedAttachment = Uri.fromFile(file);
                            App.selectedAttachmentName = videoId + ".mp4";

                            activity.startActivityForResult(record_intent, ATT_ACTIONS.RECORD_VIDEO);
                        }
                        catch (Exception ex) {
                            Tools.messageBox(activity, "Could not capture video!");
                        }
                        break;

                    // Choose audio
                    case 4:
                        Intent audio_intent = new Intent();
                        audio_intent.setType("audio/*");
                        audio_intent.setAction(Intent.ACTION_GET_CONTENT);
                        activity.startActivityForResult(audio_intent, ATT_ACTIONS.PICK_AUDIO);
                        break;


                    // Record audio
                    case 5:
                        // Audio recording sets no output file, so selectedAttachment stays null
                        // for this choice.
                        Intent sound_intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);

                        try {
                            activity.startActivityForResult(sound_intent, ATT_ACTIONS.RECORD_AUDIO);
                        }
                        catch (Exception e){
                            Tools.messageBox(activity, "Could not capture audio!");
                        }
                        break;


                    // Other file
                    case 6:
                        Intent other_intent = new Intent();
                        // A wildcard type, so the picker accepts any kind of file.
                        other_intent.setType("*/*");
                        other_intent.setAction(Intent.ACTION_GET_CONTENT);
                        activity.startActivityForResult(other_intent, ATT_ACTIONS.PICK_OTHER);
                        break;


                }


            }

        })
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
        .show();
    }


    public void setEmpty() {
    }
}
