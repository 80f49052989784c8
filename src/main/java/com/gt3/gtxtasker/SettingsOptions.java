/*
 * An activity class that serves several settings screens. The launching intent supplies a layout,
 * a title and the name of a public init method, and onCreate calls that method by reflection.
 * General and account screens read and write values on the shared application object, and call
 * setDirty after each option change so the change is synced later; tap count and orientation go to
 * SharedPreferences instead. Shared-list, subscribed-list and team screens post requests through
 * serverRpc, treat an empty "response" field as success, and refill a ListView from the reply's
 * "data" array. Pro purchases run purchase, then inventory query, then consume, then server
 * confirmation; onActivityResult hands each result to the billing helper first and otherwise runs
 * the photo, crop and avatar-reload chain.
 */
package com.gt3.gtxtasker;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gt3.gtxtasker.util.IabHelper;
import com.gt3.gtxtasker.util.IabResult;
import com.gt3.gtxtasker.util.Inventory;
import com.gt3.gtxtasker.util.Purchase;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every click handler below is public and takes one View, the signature that android:onClick
 * attributes in layouts need. Init methods are public and take no arguments because onCreate finds
 * them by name.
 */
public class SettingsOptions extends AppCompatActivity {
    /**
     * Cast from getApplicationContext at the start of onCreate and used by every handler for
     * options, lists, tasks, bitmaps and preferences, so it has to be set before the init callback
     * runs.
     */
    private GTXTaskerApplication App;
    /**
     * Alpha given to background thumbnails that are not the stored wallpaper; the thumbnail whose
     * tag matches the stored key is drawn at 1.0 instead.
     */
    private float defaultBackgroundAlpha = 0.5f;

    /**
     * Request codes that onActivityResult switches on: camera and gallery results both start the
     * crop screen, and a successful crop result reloads the avatar.
     */
    private final int REQUEST_TAKE_PHOTO = 10, REQUEST_PICK_PHOTO = 20, REQUEST_CROP = 30;

    /**
     * Product ids for the four purchase buttons. consumeItem compares a finished purchase's id
     * against these to choose an inventory listener, and the confirmation step removes "new" from
     * the id before sending it, so "newpro11" is sent as "pro11".
     */
    public static class SKUS {
        public static final String
                SKU1 = "newpro11",
                SKU2 = "newpro112",
                SKU3 = "newpro101",
                SKU4 = "newpro501";

        /**
         * Request codes passed to launchPurchaseFlow together with the matching product id above,
         * one per button.
         */
        public static final int
                SKU1_ID = 10101,
                SKU2_ID = 10112,
                SKU3_ID = 11001,
                SKU4_ID = 15001;
    }

    /**
     * Applies the stored orientation, then builds the screen described by the intent extras and
     * runs its init method; every screen of this activity passes through here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App = (GTXTaskerApplication) getApplicationContext();

        // 0 forces portrait, 1 forces landscape, and any other stored value leaves the orientation
        // unspecified; the same index also selects the label shown in initGeneralOptions.
        if (App.screenOrientation == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (App.screenOrientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Any exception in this block falls back to the default options layout. Causes include a
        // null extras bundle, a missing action bar, an init name that getMethod cannot find, or an
        // exception thrown inside the init method, which invoke wraps and which then replaces the
        // layout that was already set.
        try {
            Bundle extras = getIntent().getExtras();
            // getInt returns 0 when the key is absent, so every launch must put a real layout id
            // under "layout".
            int layout = extras.getInt("layout");
            String title = extras.getString("title");
            String initCallback = extras.getString("initCallback");

            setContentView(layout);
            ActionBar actionBar = getSupportActionBar();
            // The title comes straight from the extras; goProUpgradeClick passes an empty string
            // here.
            actionBar.setTitle(title);

            // A null or empty name skips reflection and leaves only the layout and title.
            if (initCallback != null && initCallback.length() > 0) {
                // getMethod with no parameter types finds only public methods without arguments.
                // Renaming an init method breaks every caller that passes its name as a string,
                // such as goProUpgradeClick with "initBeAPro".
                Method thisMethod = getClass().getMethod(initCallback);
                thisMethod.invoke(this);
            }

        } catch (Exception e) {
            // Fallback layout used whenever the configured screen could not be built or
            // initialised.
            setContentView(R.layout.activity_options_settings);
        }
    }

    /**
     * Fills the general screen from accountOptions and App fields, then wires the six label
     * editors. Each setting has its own try block, so a missing or unknown value leaves only its
     * own view as the layout defined it.
     */
    public void initGeneralOptions() {
        // Runs first and outside any try block, so this screen's layout must contain all 21 tagged
        // background views or the whole init fails before anything else is filled.
        resetBackgroundsAlpha();

        try {
            // The stored id is found by Arrays.binarySearch in the ids array, and the same index
            // is used in the names array. The two arrays must therefore be parallel and the ids
            // sorted ascending. An id that is not found gives a negative index, which throws, and
            // the label keeps its layout text.
            String language = App.Options.User.accountOptions.optString("language", "");
            ((TextView) findViewById(R.id.interfaceLanguage)).setText("Interface language: " + App.getResources().getStringArray(R.array.optionsLanguages)[Arrays.binarySearch(App.getResources().getStringArray(R.array.optionsLanguagesIds), language)]);
        } catch (Exception e) {

        }

        try {
            // The date format defaults to an empty id and uses the same parallel-array binary
            // search as the language, without a prefix on the label.
            String dateFormatIndex = App.Options.User.accountOptions.optString("dateFormat", "");
            ((TextView) findViewById(R.id.dateFormat)).setText(App.getResources().getStringArray(R.array.optionsDateFormats)[Arrays.binarySearch(App.getResources().getStringArray(R.array.optionsDateFormatsIds), dateFormatIndex)]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Defaults to the "ampm" id when no time format is stored, so a new account still
            // shows a label if that id is in the ids array.
            String timeFormatIndex = App.Options.User.accountOptions.optString("timeFormat", "ampm");
            ((TextView) findViewById(R.id.timeFormat)).setText(App.getResources().getStringArray(R.array.optionsTimeFormats)[Arrays.binarySearch(App.getResources().getStringArray(R.array.optionsTimeFormatsIds), timeFormatIndex)]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Defaults to the "monday" id for week start and uses the same parallel-array lookup
            // as the other formats.
            String weekFormatIndex = App.Options.User.accountOptions.optString("weekFormat", "monday");
            ((TextView) findViewById(R.id.weekFormat)).setText(App.getResources().getStringArray(R.array.optionsWeekStartFormats)[Arrays.binarySearch(App.getResources().getStringArray(R.array.optionsWeekStartFormatsIds), weekFormatIndex)]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing "sounds" object makes optJSONObject return null, so the first call throws and
        // all four boxes keep their layout state. A key absent from the object counts as on,
        // because the default "1" matches the comparison. The keys reminder, completion, ondelete
        // and sync must match the tags that onSoundCheckboxClick writes back.
        try {
            ((CheckBox) findViewById(R.id.soundReminder)).setChecked(App.Options.User.accountOptions.optJSONObject("sounds").optString("reminder", "1").equals("1"));
            ((CheckBox) findViewById(R.id.soundCompletion)).setChecked(App.Options.User.accountOptions.optJSONObject("sounds").optString("completion", "1").equals("1"));
            ((CheckBox) findViewById(R.id.soundDelete)).setChecked(App.Options.User.accountOptions.optJSONObject("sounds").optString("ondelete", "1").equals("1"));
            ((CheckBox) findViewById(R.id.soundSync)).setChecked(App.Options.User.accountOptions.optJSONObject("sounds").optString("sync", "1").equals("1"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // openTaskTaps and screenOrientation index their arrays directly, so a stored value beyond
        // an array's length throws and leaves both labels unset.
        try {
            ((TextView) findViewById(R.id.optionsOpenTaskOn)).setText("Open task on: " + App.getResources().getStringArray(R.array.optionsNoTaps)[App.openTaskTaps]);
            ((TextView) findViewById(R.id.optionsScreenOrientation)).setText("Screen orientation: " + App.getResources().getStringArray(R.array.optionsOrientation)[App.screenOrientation]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Position i of this array is tied to entry i of App.Options.labels in both
            // directions, when filling the fields and when saving edits.
            final EditText[] labels = {
                    (EditText) findViewById(R.id.label1),
                    (EditText) findViewById(R.id.label2),
                    (EditText) findViewById(R.id.label3),
                    (EditText) findViewById(R.id.label4),
                    (EditText) findViewById(R.id.label5),
                    (EditText) findViewById(R.id.label6)
            };

            for (int i = 0; i < labels.length; i++) {
                // A final copy of the loop index, so each listener keeps its own label slot after
                // the loop has moved on.
                final int staticI = i;

                // getString throws if labels has fewer than six entries; the outer catch then ends
                // the loop, so later fields stay empty and get no listeners.
                labels[i].setText(App.Options.labels.getString(i));

                labels[i].setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // The event action is not checked, so both the key-down and key-up events
                        // of Enter save and mark the options dirty. Returning false lets the
                        // EditText still handle the key itself.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                            try {
                                // The stored label is trimmed, so "Home  " is saved as "Home".
                                App.Options.labels.put(staticI, labels[staticI].getText().toString().trim());
                                setDirty();

                                // The keyboard is hidden only after a successful save; if put
                                // throws, the catch skips this step.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(((EditText) v).getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return false;
                    }
                });

                // Saves when the field loses focus, which covers edits that end without Enter.
                labels[i].setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {
                    public void onFocusChange(View v, boolean hasFocus) {
                        try {
                            // The trimmed text is compared with the stored label, so leaving a
                            // field unchanged does not mark options dirty. For example, with
                            // "Work" stored and "Work " typed, the trimmed value equals "Work" and
                            // nothing is written.
                            if (!hasFocus && !labels[staticI].getText().toString().trim().equals(App.Options.labels.getString(staticI))) {
                                App.Options.labels.put(staticI, labels[staticI].getText().toString().trim());
                                setDirty();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by every option edit in this class: it flags the options for sync and stamps
     * lastOptionsSync with the current time in milliseconds. accountOptionsSaveData sends that
     * stamp to the server.
     */
    private void setDirty() {
        App.Options.dirtyOptions = true;
        App.Options.User.lastOptionsSync = new Date().getTime();
    }

    /**
     * Offers two sources for a new avatar. Both results come back to onActivityResult, which
     * routes them through the crop screen.
     */
    public void onAvatarClick(final View v) {
        CharSequence[] sources = new CharSequence[]{"Take photo", "Choose from gallery"};
        new AlertDialog.Builder(this)
                .setItems(sources, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the item index in sources: 0 starts the camera and 1 opens the
                        // gallery picker. Any other value starts nothing, but the dialog is still
                        // dismissed below.
                        switch (which) {
                            case 0:
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
                                break;

                            case 1:
                                // Picks from external image media; the chosen content Uri is
                                // returned in the result data.
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                startActivityForResult(galleryIntent, REQUEST_PICK_PHOTO);
                                break;
                        }

                        dialog.dismiss();
                    }
                })
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Lets the user pick an interface language. The name shown and the id stored come from the two
     * parallel arrays at the same index.
     */
    public void onLanguageClick(final View v) {
        new AlertDialog.Builder(this)
                .setItems(App.getResources().getStringArray(R.array.optionsLanguages), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) v).setText("Interface language: " + App.getResources().getStringArray(R.array.optionsLanguages)[which]);

                        try {
                            // The chosen id is stored and passed to setLocale. If put throws,
                            // setLocale and setDirty are skipped, although the label above already
                            // shows the new name.
                            App.Options.User.accountOptions.put("language", App.getResources().getStringArray(R.array.optionsLanguagesIds)[which]);
                            App.setLocale(App.getResources().getStringArray(R.array.optionsLanguagesIds)[which]);
                            setDirty();
                        } catch (Exception e) {

                        }

                        dialog.dismiss();
                    }
                })
                .setTitle("Set language")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void onOpenTaskClick(final View v) {
        new AlertDialog.Builder(this)
                .setItems(App.getResources().getStringArray(R.array.optionsNoTaps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved in SharedPreferences and on App rather than in accountOptions, so
                        // this setting stays on the device and setDirty is not called.
                        SharedPreferences.Editor prefsEditor = App.prefs.edit();

                        // Written to the editor first and applied with commit, which writes
                        // synchronously before the dialog closes.
                        prefsEditor.putInt("openTaskTaps", which);
                        App.openTaskTaps = which;
                        prefsEditor.commit();

                        ((TextView) v).setText("Open task on: " + App.getResources().getStringArray(R.array.optionsNoTaps)[which]);

                        dialog.dismiss();
                    }
                })
                .setTitle("Show task on:")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void onOrientationClick(final View v) {
        new AlertDialog.Builder(this)
                .setItems(App.getResources().getStringArray(R.array.optionsOrientation), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored the same way as the tap setting. This activity reads
                        // App.screenOrientation only in onCreate, so the screen that is already
                        // open keeps its current orientation.
                        SharedPreferences.Editor prefsEditor = App.prefs.edit();

                        prefsEditor.putInt("screenOrientation", which);
                        // The index uses onCreate's mapping: 0 is portrait, 1 is landscape, any
                        // other value is unspecified.
                        App.screenOrientation = which;
                        prefsEditor.commit();

                        ((TextView) v).setText("Screen orientation: " + App.getResources().getStringArray(R.array.optionsOrientation)[which]);

                        dialog.dismiss();
                    }
                })
                .setTitle("Screen orientation:")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The label gets only the format name, without a prefix, which matches how initGeneralOptions
     * fills it.
     */
    public void onDateFormatClick(final View v) {
        new AlertDialog.Builder(this)
                .setItems(App.getResources().getStringArray(R.array.optionsDateFormats), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) v).setText(App.getResources().getStringArray(R.array.optionsDateFormats)[which]);

                        try {
                            // The stored value is the id at the same index in the ids array. If
                            // put throws, setDirty is skipped even though the label has already
                            // changed.
                            App.Options.User.accountOptions.put("dateFormat", App.getResources().getStringArray(R.array.optionsDateFormatsIds)[which]);
                            setDirty();
                        } catch (Exception e) {

                        }
                        dialog.dismiss();
                    }
                })
                .setTitle("Set date format")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void onTimeFormatClick(final View v) {
        new AlertDialog.Builder(this)
                .setItems(App.getResources().getStringArray(R.array.optionsTimeFormats), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) v).setText(App.getResources().getStringArray(R.array.optionsTimeFormats)[which]);

                        try {
                            // Same pattern as the date format: the label shows the name and the
                            // parallel id array supplies the stored value.
                            App.Options.User.accountOptions.put("timeFormat", App.getResources().getStringArray(R.array.optionsTimeFormatsIds)[which]);
                            setDirty();
                        } catch (Exception e) {

                        }
                        dialog.dismiss();
                    }
                })
                .setTitle("Set time format")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void onWeekStartClick(final View v) {
        new AlertDialog.Builder(this)
                .setItems(App.getResources().getStringArray(R.array.optionsWeekStartFormats), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((TextView) v).setText(App.getResources().getStringArray(R.array.optionsWeekStartFormats)[which]);

                        try {
                            // Stored under "weekFormat"; initGeneralOptions reads the same key
                            // back with "monday" as its default.
                            App.Options.User.accountOptions.put("weekFormat", App.getResources().getStringArray(R.array.optionsWeekStartFormatsIds)[which]);
                            setDirty();
                        } catch (Exception e) {

                        }
                        dialog.dismiss();
                    }
                })
                .setTitle("Set week start day")
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Each sound checkbox carries its key in its tag, and the new checked state is saved as "1" or
     * "0", the string form that initGeneralOptions compares against.
     */
    public void onSoundCheckboxClick(View v) {
        String option = (String) v.getTag();
        try {
            // getJSONObject throws when "sounds" is absent. The catch then skips setDirty, and the
            // checkbox shows a state that is not stored.
            App.Options.User.accountOptions.getJSONObject("sounds").put(option, ((CheckBox) v).isChecked() ? "1" : "0");
            setDirty();
        } catch (Exception e) {

        }
    }

    /**
     * Each background thumbnail's tag is its wallpaper key. The key selects the bitmap from
     * backgrounds and is saved in accountOptions.
     */
    public void backgroundClick(View v) {
        String tag = (String) v.getTag();

        App.Options.currentWallpaper = App.Options.backgrounds.get(tag);

        try {
            // If put fails, setDirty still runs, but resetBackgroundsAlpha reads the stored key
            // back, so the highlight stays on the previous choice.
            App.Options.User.accountOptions.put("background", tag);
        } catch (Exception e) {

        }

        setDirty();

        resetBackgroundsAlpha();
    }

    /**
     * Highlights the stored wallpaper among the 21 thumbnails. For example, if the stored key
     * equals background5's tag, background5 gets alpha 1.0 and the other 20 get 0.5.
     */
    private void resetBackgroundsAlpha() {
        String currentWallpaper = "";

        try {
            // A missing "background" key leaves currentWallpaper empty, so every thumbnail is
            // drawn dimmed.
            currentWallpaper = App.Options.User.accountOptions.getString("background");
        } catch (Exception e) {

        }

        // Nothing here is caught: a view that is missing or has no tag throws, and the exception
        // reaches the caller.
        ViewHelper.setAlpha(findViewById(R.id.background1), findViewById(R.id.background1).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background2), findViewById(R.id.background2).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background3), findViewById(R.id.background3).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background4), findViewById(R.id.background4).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background5), findViewById(R.id.background5).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background6), findViewById(R.id.background6).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background7), findViewById(R.id.background7).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background8), findViewById(R.id.background8).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background9), findViewById(R.id.background9).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background10), findViewById(R.id.background10).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background11), findViewById(R.id.background11).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background12), findViewById(R.id.background12).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background13), findViewById(R.id.background13).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background14), findViewById(R.id.background14).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background15), findViewById(R.id.background15).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background16), findViewById(R.id.background16).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background17), findViewById(R.id.background17).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background18), findViewById(R.id.background18).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background19), findViewById(R.id.background19).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background20), findViewById(R.id.background20).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
        ViewHelper.setAlpha(findViewById(R.id.background21), findViewById(R.id.background21).getTag().equals(currentWallpaper) ? 1.0f : defaultBackgroundAlpha);
    }

    /**
     * Shows the avatar, the name and email, and a free or pro line with its matching upgrade tab.
     * onActivityResult calls it again after a crop to reload the avatar.
     */
    public void initAccountOptions() {
        ImageView avatar = (ImageView) findViewById(R.id.avatar);

        try {
            // The bitmap is decoded again only when there is none or it has been recycled, which
            // happens after a crop or an account deletion.
            if (App.avatar == null || App.avatar.isRecycled()) {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // A sample size of 1 decodes at full resolution; the file is read from the app's
                // files directory under "avatardata".
                bmOptions.inSampleSize = 1;
                App.avatar = BitmapFactory.decodeFile(App.getFilesDir() + "/avatardata", bmOptions);
            }
            avatar.setImageBitmap(App.avatar);

            TextView nameAndEmail = (TextView) findViewById(R.id.nameAndEmail);
            nameAndEmail.setText(App.Options.User.name + "\n" + App.Options.User.Email);

            TextView typeAndSince = (TextView) findViewById(R.id.accountTypeAndSince);
            LinearLayout goproTab = (LinearLayout) findViewById(R.id.goproTab);
            LinearLayout proextendTab = (LinearLayout) findViewById(R.id.proextendTab);

            // Free accounts show their creation time and the go-pro tab. Pro accounts show
            // proUntil and the extend tab, so exactly one of the two tabs is visible.
            if (!App.Options.User.isPro) {
                Calendar cal = Calendar.getInstance();
                // accountCreated and proUntil are millisecond timestamps, turned into dates
                // through Calendar before Tools.dateToString formats them.
                cal.setTimeInMillis(App.Options.User.accountCreated);
                typeAndSince.setText("Free account since " + Tools.dateToString(App, cal.getTime()));

                goproTab.setVisibility(View.VISIBLE);
                proextendTab.setVisibility(View.GONE);
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(App.Options.User.proUntil);
                typeAndSince.setText("Pro account until " + Tools.dateToString(App, cal.getTime()));

                goproTab.setVisibility(View.GONE);
                proextendTab.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the account header for the edit form and fills the name field with the stored name;
     * cancelEditAccountData swaps them back.
     */
    public void startEditAccountData(View v) {
        LinearLayout accountDataHeader = (LinearLayout) findViewById(R.id.accountDataHeader);
        LinearLayout accountDataLayout = (LinearLayout) findViewById(R.id.accountDataLayout);

        accountDataHeader.setVisibility(View.GONE);
        accountDataLayout.setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.accountOptionsEditName)).setText(App.Options.User.name);
    }

    /**
     * Validates the edit form and, if it passes, posts the changes. Checks run in order and each
     * failure overwrites error, so only the last failing check is shown: the current-password
     * check wins over the name check, and the name check wins over the new-password checks. For
     * example, mismatched new passwords together with a one-letter name report only the name
     * message.
     */
    public void accountOptionsSaveData(View v) {
        String error = "";

        final String
                newPassword = ((TextView) findViewById(R.id.newPassword)).getText().toString(),
                newRepassword = ((TextView) findViewById(R.id.newRepassword)).getText().toString();

        // New passwords are checked only when either field has text. With both fields empty,
        // newPassword is sent as an empty string.
        if ((newPassword != null && !newPassword.equals("")) || (newRepassword != null && !newRepassword.equals(""))) {
            // Mismatch is tested before length, so "abc" and "abd" report a mismatch, while "abc"
            // twice reports the six-character minimum.
            if (!newPassword.equals(newRepassword)) {
                error = "New entered passwords do not match!";
            } else if (newPassword.length() < 6) {
                error = "New password must be at least 6 characters long!";
            }
        }

        final String name = ((TextView) findViewById(R.id.accountOptionsEditName)).getText().toString();

        if (name == null || name.length() < 2) {
            error = "Please enter your name!";
        }

        String cPassword = ((TextView) findViewById(R.id.accountOptionsCurrentPassword)).getText().toString();

        // The current password must be at least six characters, the same minimum as a new
        // password.
        if (cPassword == null || cPassword.length() < 6) {
            error = "Please enter your current password!";
        }

        if (error.equals("")) {

            RequestParams params = new RequestParams();
            // Every request carries the account email and token. This one also sends the sync
            // stamps together with the new name and passwords.
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            params.put("action", "change_account_data");
            params.put("timestamp", (new java.util.Date()).getTime());
            params.put("lastSync", App.Options.User.lastSync);
            params.put("lastOptionsSync", App.Options.User.lastOptionsSync);
            params.put("username", name);
            params.put("currentPassword", cPassword);
            params.put("newPassword", newPassword);

            serverRpc.post("deltasync-options", params, new JsonHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // An empty "response" means the server accepted the change. The reply's
                    // "token" replaces the stored token, the name is updated locally, the options
                    // are saved in the background, and the form closes. Any other value is
                    // reported as a password problem, and no local data changes.
                    if (response.optString("response", "").equals("")) {
                        App.Options.User.name = name;
                        // optString returns an empty string when the reply has no token, and that
                        // empty value would still replace the stored token.
                        App.Options.User.Token = response.optString("token");
                        App.Options.asyncSaveToStorage();
                        cancelEditAccountData(null);
                    } else {
                        Tools.messageBox(SettingsOptions.this, "Could not change data!\nPlease check your password.");
                    }

                }

                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                    try {
                        Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            Tools.messageBox(SettingsOptions.this, error);
        }
    }

    /**
     * Reverses startEditAccountData. The view may be null because the save handler calls it
     * directly.
     */
    public void cancelEditAccountData(View v) {
        LinearLayout accountDataHeader = (LinearLayout) findViewById(R.id.accountDataHeader);
        LinearLayout accountDataLayout = (LinearLayout) findViewById(R.id.accountDataLayout);

        accountDataLayout.setVisibility(View.GONE);
        accountDataHeader.setVisibility(View.VISIBLE);
    }

    /**
     * Writes an export file to external storage by wrapping the raw contents of lists.json and
     * tasks.json in one object, without parsing them. The result is valid JSON only if both files
     * each hold one valid JSON value.
     */
    public void optionsAccountDownloadData(View v) {
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so 1 is added; month index 2 is written as 3. Month and
        // day are not zero-padded.
        String filename = "gtxtasker_export_" + Integer.toString(cal.get(Calendar.YEAR)) + "-" + Integer.toString(cal.get(Calendar.MONTH) + 1) + "-" + Integer.toString(cal.get(Calendar.DAY_OF_MONTH)) + ".json";

        try {
            File root = new File(Environment.getExternalStorageDirectory(), filename);
            if (!root.exists()) {
                root.createNewFile();
            }

            // FileWriter truncates an existing file, so a second export on the same day replaces
            // the first.
            FileWriter output = new FileWriter(root);

            final int BUFFER = 4096;
            FileReader reader;
            int n_read;
            char[] buffer = new char[BUFFER];
            // One JSON document: {"lists": [...], "tasks": [...]}.
            output.write("{\"lists\":");
            reader = new FileReader(App.getFilesDir() + "/lists.json");
            // read returns -1 at end of file, and with a non-empty buffer it otherwise returns at
            // least 1, so the loop copies the whole file in chunks of up to 4096 chars.
            while ((n_read = reader.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, n_read);
            }
            reader.close();

            // The comma and key are written between the two file copies; the order here is what
            // keeps the object's structure.
            output.write(",\"tasks\":");
            reader = new FileReader(App.getFilesDir() + "/tasks.json");
            while ((n_read = reader.read(buffer, 0, buffer.length)) > 0) {
                output.write(buffer, 0, n_read);
            }
            reader.close();
            output.write("}");

            output.close();

            Tools.messageBox(this, "JSON file saved as " + Environment.getExternalStorageDirectory() + "/" + filename);
        } catch (Exception e) {
            // Any failure, such as a missing lists.json or unwritable storage, ends up here. Text
            // already written stays in the export file.
            Tools.messageBox(this, "Could not save data!");
        }
    }

    /**
     * Deletion takes two confirmations: a yes/no box, then a password prompt. An empty password
     * ends the flow without sending anything.
     */
    public void optionsAccountDeleteAccount(View v) {
        new ConfirmBox(SettingsOptions.this, "Are you sure you want to completely delete your account?\n{fa-warning} This cannot be undone!", new Tools.stringCallback() {
            public void onOk(String value) {
                new TextInput(SettingsOptions.this, "Please enter your current password:", new Tools.stringCallback() {
                    public void onOk(String value) {
                        if (!value.equals("")) {
                            RequestParams params = new RequestParams();
                            params.put("email", App.Options.User.Email);
                            params.put("token", App.Options.User.Token);
                            params.put("timestamp", (new java.util.Date()).getTime());
                            params.put("password", value);
                            // The server recognises the request by the action value
                            // "DELETE_ACCOUNT" together with the password just entered.
                            params.put("action", "DELETE_ACCOUNT");

                            serverRpc.post("deltasync-options", params, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    // On success, all local account state is wiped before the
                                    // login screen opens: options are reset and saved, lists,
                                    // tasks, alarms and notifications are cleared, cached bitmaps
                                    // are recycled, and the avatar file is deleted. If any step
                                    // throws, the remaining steps, including the navigation, are
                                    // skipped silently.
                                    if (response.optString("response", "").equals("")) {
                                        try {
                                            App.Options.setDefauls();
                                            App.Options.saveToStorage();

                                            App.Tasks.records.clear();

                                            App.Lists.records.clear();

                                            // Each alarm is removed through removeAlarm by index
                                            // before the collection is emptied.
                                            for (int i = 0; i < App.Tasks.alarms.size(); i++) {
                                                App.Tasks.removeAlarm(i);
                                            }

                                            App.Tasks.alarms.clear();

                                            NotificationManager mNotificationManager = (NotificationManager) App.getSystemService(Context.NOTIFICATION_SERVICE);
                                            mNotificationManager.cancelAll();

                                            // instanceof is false for null, so this also covers an
                                            // avatar that was never loaded.
                                            if (App.avatar instanceof Bitmap && !App.avatar.isRecycled()) {
                                                App.avatar.recycle();
                                                App.avatar = null;
                                            }
                                            (new File(App.getFilesDir() + "/avatardata")).delete();

                                            if (App.background instanceof Bitmap && !App.background.isRecycled()) {
                                                App.background.recycle();
                                                App.background = null;
                                            }

                                            if (App.blurredBackground instanceof Bitmap && !App.blurredBackground.isRecycled()) {
                                                App.blurredBackground.recycle();
                                                App.blurredBackground = null;
                                            }

                                            Intent settingsIntent = new Intent(SettingsOptions.this, LoginActivity.class);
                                            // NEW_TASK with CLEAR_TASK empties the back stack, so
                                            // Back cannot return to screens of the deleted
                                            // account.
                                            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(settingsIntent);
                                        } catch (Exception e) {

                                        }

                                    } else {
                                        // A non-empty response, for example a wrong password, is
                                        // shown with the same connection message as a network
                                        // failure.
                                        Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                                    }

                                }

                                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                                    try {
                                        Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }, "{fa-check} Ok", null, "GTT_PASSWORD");

            }
        }, null, null);
    }

    /**
     * Opens another instance of this activity with the pro layout and an empty title, and names
     * initBeAPro as its init callback so billing is set up there.
     */
    public void goProUpgradeClick(View v) {
        Intent settingsGoPro = new Intent(SettingsOptions.this, SettingsOptions.class);

        settingsGoPro.putExtra("layout", R.layout.activity_options_pro);
        settingsGoPro.putExtra("title", "");
        settingsGoPro.putExtra("initCallback", "initBeAPro");

        startActivity(settingsGoPro);
    }

    //being PRO
    private IabHelper mHelper;

    /**
     * Builds the billing key and starts IabHelper setup asynchronously. Purchase buttons pressed
     * before setup finishes reach a helper that has not finished setting up.
     */
    public void initBeAPro() {
        String cheie1 = "";
        // The key is assembled from pieces and passed through Tools.stringTransform; the
        // confirmation token in mConsumeFinishedListener is built from the same pieces.
        String base64EncodedPublicKey = Tools.stringTransform(cheie1 + Tools.getPart2() + getPart3(), 10);

        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                // On setup failure the helper is disposed and set to null. Every purchase click
                // checks for null, so later clicks do nothing, and onActivityResult skips billing
                // handling.
                if (!result.isSuccess()) {
                    Log.d("", "In-app Billing setup failed: " + result);
                    mHelper.dispose();
                    mHelper = null;

                    Tools.messageBox(SettingsOptions.this, "Could not initiate payment setup!");
                } else {
                    Log.d("", "In-app Billing is set up OK");
                }
            }
        });

    }

    public static String getPart3() {
        return "";
    }

    /**
     * Starts a purchase of the first product. The developer payload is the email concatenated with
     * the token, and mConsumeFinishedListener requires the same value before it confirms with the
     * server.
     */
    public void pro11Click(View v) {
        if (mHelper != null)
            mHelper.launchPurchaseFlow(this, SKUS.SKU1, SKUS.SKU1_ID, mPurchaseFinishedListener, App.Options.User.Email + App.Options.User.Token);
    }

    /**
     * Same flow as pro11Click for the second product and its request code.
     */
    public void pro112Click(View v) {
        if (mHelper != null)
            mHelper.launchPurchaseFlow(this, SKUS.SKU2,
                    SKUS.SKU2_ID, mPurchaseFinishedListener, App.Options.User.Email + App.Options.User.Token);
    }

    /**
     * Same flow for the third product.
     */
    public void pro101Click(View v) {
        if (mHelper != null)
            mHelper.launchPurchaseFlow(this, SKUS.SKU3,
                    SKUS.SKU3_ID, mPurchaseFinishedListener, App.Options.User.Email + App.Options.User.Token);
    }

    /**
     * Same flow for the fourth product.
     */
    public void pro501Click(View v) {
        if (mHelper != null)
            mHelper.launchPurchaseFlow(this, SKUS.SKU4,
                    SKUS.SKU4_ID, mPurchaseFinishedListener, App.Options.User.Email + App.Options.User.Token);
    }

    /**
     * A failed or cancelled purchase is ignored without a message. A successful one moves on to
     * consuming the bought product.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {

            } else {
                consumeItem(purchase.getSku());
            }
        }
    };

    /**
     * After the inventory query, consumes this product's purchase. The result arrives in
     * mConsumeFinishedListener, which asks the server to confirm.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener1 = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            } else {
                // getPurchase returns the owned purchase for the product id; the inventory query
                // runs only after a successful purchase.
                mHelper.consumeAsync(inventory.getPurchase(SKUS.SKU1), mConsumeFinishedListener);
            }
        }
    };

    /**
     * Same as the first inventory listener, for the second product.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener2 = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            } else {
                mHelper.consumeAsync(inventory.getPurchase(SKUS.SKU2), mConsumeFinishedListener);
            }
        }
    };

    /**
     * Same as the first inventory listener, for the third product.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener3 = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            } else {
                mHelper.consumeAsync(inventory.getPurchase(SKUS.SKU3), mConsumeFinishedListener);
            }
        }
    };

    /**
     * Same as the first inventory listener, for the fourth product.
     */
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener4 = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            } else {
                mHelper.consumeAsync(inventory.getPurchase(SKUS.SKU4), mConsumeFinishedListener);
            }
        }
    };

    /**
     * Maps a purchased product id to its inventory listener, so each query consumes exactly that
     * product. An id outside SKUS does nothing.
     */
    public void consumeItem(String sku) {
        if (sku.equals(SKUS.SKU1)) {
            mHelper.queryInventoryAsync(mReceivedInventoryListener1);
        } else if (sku.equals(SKUS.SKU2)) {
            mHelper.queryInventoryAsync(mReceivedInventoryListener2);
        } else if (sku.equals(SKUS.SKU3)) {
            mHelper.queryInventoryAsync(mReceivedInventoryListener3);
        } else if (sku.equals(SKUS.SKU4)) {
            mHelper.queryInventoryAsync(mReceivedInventoryListener4);
        }
    }

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Confirmation happens only after a successful consume and only if the purchase
            // payload still equals the current email plus token. If the token changed in between,
            // for example through an account edit, the server is not contacted.
            if (result.isSuccess()) {

                if (purchase.getDeveloperPayload().equals(App.Options.User.Email + App.Options.User.Token)) {
                    RequestParams params = new RequestParams();
                    params.put("email", App.Options.User.Email);
                    params.put("token", App.Options.User.Token);
                    // lastSync and timestamp are sent as decimal strings here, while the other
                    // requests pass the raw long values.
                    params.put("lastSync", Long.toString(App.Options.User.lastSync));
                    params.put("timestamp", Long.toString((new java.util.Date()).getTime()));
                    String cheie1 = "";

                    cheie1 = cheie1 + Tools.getPart2() + getPart3();


                    try {

                        // Removing "new" turns "newpro501" into "pro501". This shortened id is
                        // both sent and hashed into the transaction token.
                        String sku = purchase.getSku().replace("new", "");
                        // transactionToken is an MD5 over the transformed key string, the account
                        // email and the shortened product id, so a change to any of them changes
                        // the token.
                        String token = Tools.md5(Tools.stringTransform(cheie1, 10) + App.Options.User.Email + sku);

                        params.put("transactionToken", token);
                        params.put("", sku);
                        params.put("integrator", "android");

                        serverRpc.post("transactions", params, new JsonHttpResponseHandler() {
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                                // Only the exact reply "GTT_CONFIRMED" counts as confirmed. Every
                                // other reply, a network failure, and an exception while building
                                // the request all show the same cannot-confirm message.
                                if (response.optString("response", "").equals("GTT_CONFIRMED")) {
                                    Tools.messageBox(SettingsOptions.this, "Your purchase has been confirmed!\nThank you!");
                                } else {
                                    Tools.messageBox(SettingsOptions.this, "Your purchase cannot be confirmed!\nPlease contact us at contact@vendor.example to solve this problem.");
                                }

                            }

                            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                                Tools.messageBox(SettingsOptions.this, "Your purchase cannot be confirmed!\nPlease contact us at contact@vendor.example to solve this problem.");
                            }
                        });
                    } catch (Exception e) {

                        Tools.messageBox(SettingsOptions.this, "Your purchase cannot be confirmed!\nPlease contact us at contact@vendor.example to solve this problem.");
                    }


                }
            }
        }
    };

    /**
     * Releases the billing helper when the activity goes away. Screens other than the pro screen
     * never create one, so the null check covers them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }
    // end PRO


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // billing is only set up on the pro screen
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Reached when there is no billing helper or it did not claim this result, so photo
            // and crop results are handled here.
            super.onActivityResult(requestCode, resultCode, data);

            Intent cropIntent;
            Uri selectedImage;

            switch (requestCode) {
                case REQUEST_TAKE_PHOTO:
                    if (resultCode == RESULT_OK) {
                        // A camera app may return a content Uri or only a bitmap in the "data"
                        // extra. In the second case the crop screen gets the bitmap plus
                        // Uri.EMPTY, so it can tell the two cases apart.
                        selectedImage = data.getData();

                        cropIntent = new Intent(SettingsOptions.this, SettingsCrop.class);
                        if (selectedImage == null) {
                            cropIntent.putExtra("uriData", (Bitmap) data.getExtras().get("data"));
                            cropIntent.putExtra("uri", Uri.EMPTY);
                        } else {
                            cropIntent.putExtra("uri", selectedImage);
                        }
                        // The crop screen reports back under REQUEST_CROP, which closes the chain.
                        startActivityForResult(cropIntent, REQUEST_CROP);
                    }
                    break;

                case REQUEST_PICK_PHOTO:
                    if (resultCode == RESULT_OK) {
                        // The gallery always returns a Uri, so only "uri" is passed to the crop
                        // screen.
                        selectedImage = data.getData();

                        cropIntent = new Intent(SettingsOptions.this, SettingsCrop.class);
                        cropIntent.putExtra("uri", selectedImage);
                        startActivityForResult(cropIntent, REQUEST_CROP);
                    }
                    break;

                case REQUEST_CROP:
                    if (resultCode == RESULT_OK) {
                        // A successful crop marks options dirty so the new avatar is synced.
                        setDirty();

                        try {
                            // The old bitmap is recycled and set to null so that
                            // initAccountOptions decodes avatardata again, which is where the new
                            // image is read from.
                            if (App.avatar != null) {
                                if (!App.avatar.isRecycled()) {
                                    App.avatar.recycle();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        App.avatar = null;

                        initAccountOptions();
                    }
                    break;
            }

        }
    }

    // subscribed lists
    public void initSubscribedLists() {
        // Pro-only screen. Free users see the notice instead of the list, and no request is sent.
        TextView onlyPro = (TextView) findViewById(R.id.txtOnlyPro);
        ListView lvUsers = (ListView) findViewById(R.id.lvUsers);

        if (App.Options.User.isPro) {
            onlyPro.setVisibility(View.GONE);
            lvUsers.setVisibility(View.VISIBLE);
        } else {
            onlyPro.setVisibility(View.VISIBLE);
            lvUsers.setVisibility(View.GONE);

            return;
        }

        subscribedListLoad();
    }

    /**
     * Fetches the shared lists available to this user and shows them through
     * SubscribedListsAdapter. The subscribe, unsubscribe and mute handlers call it again after a
     * change.
     */
    public void subscribedListLoad() {
        RequestParams params = new RequestParams();
        params.put("email", App.Options.User.Email);
        params.put("token", App.Options.User.Token);
        params.put("action", "get_available");
        params.put("recipient", App.Options.User.Email);

        serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optString("response", "").equals("")) {

                    ListView lvUsers = (ListView) findViewById(R.id.lvUsers);
                    TextView empty = (TextView) findViewById(R.id.empty);

                    // The empty view is attached before the adapter, so an empty array shows the
                    // message set below.
                    lvUsers.setEmptyView(empty);

                    try {
                        // A missing or non-array "data" throws JSONException, which shows the
                        // error text in the empty view instead of an adapter.
                        JSONArray usersArray = response.getJSONArray("data");

                        SubscribedListsAdapter usersAdapter = new SubscribedListsAdapter(SettingsOptions.this, usersArray);

                        lvUsers.setAdapter(usersAdapter);

                        if (usersAdapter.getCount() == 0) {
                            empty.setText("You have no shared lists available.");
                            empty.setVisibility(View.VISIBLE);
                        } else {
                            empty.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        empty.setText("Could not get share list.");
                        empty.setVisibility(View.VISIBLE);
                    }
                } else {
                    Tools.messageBox(SettingsOptions.this, "Could not conenct to server!\nPlease check your internet connection and try again later.");
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                try {
                    Tools.messageBox(SettingsOptions.this, "Could not conenct to server!\nPlease check your internet connection and try again later.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Row buttons carry a two-element tag: index 0 is the list name shown in the prompt, and index
     * 1 is the list id sent to the server.
     */
    public void subscribedListUnsubscribe(View v) {
        final List<String> tag = (List<String>) v.getTag();

        new ConfirmBox(SettingsOptions.this, "Unsubscribe from " + tag.get(0) + "?", new Tools.stringCallback() {
            public void onOk(String value) {
                RequestParams params = new RequestParams();
                params.put("email", App.Options.User.Email);
                params.put("token", App.Options.User.Token);
                params.put("action", "unset_subscribed");
                params.put("recipient", App.Options.User.Email);
                params.put("list", tag.get(1));

                serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optString("response", "").equals("")) {
                            // dirtyData marks local data for resync, since unsubscribing changes
                            // which lists this account receives; the list is then reloaded.
                            App.Options.dirtyData = true;
                            subscribedListLoad();
                        } else {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                        try {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, null, null);
    }

    /**
     * Mirror of subscribedListUnsubscribe with action "set_subscribed"; it uses the same tag
     * layout and also sets dirtyData before reloading.
     */
    public void subscribedListSubscribe(View v) {
        final List<String> tag = (List<String>) v.getTag();

        new ConfirmBox(SettingsOptions.this, "Subscribe to " + tag.get(0) + "?", new Tools.stringCallback() {
            public void onOk(String value) {
                RequestParams params = new RequestParams();
                params.put("email", App.Options.User.Email);
                params.put("token", App.Options.User.Token);
                params.put("action", "set_subscribed");
                params.put("recipient", App.Options.User.Email);
                params.put("list", tag.get(1));

                serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optString("response", "").equals("")) {
                            App.Options.dirtyData = true;
                            subscribedListLoad();
                        } else {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                        try {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, null, null);
    }

    /**
     * Tag index 0 is the action word and index 1 the list id. The word is shown with its first
     * letter capitalised, so "mute" gives "Mute list?" and any other word, such as "unmute", says
     * notifications will be received.
     */
    public void subscribedListMuteUnmute(View v) {
        final List<String> tag = (List<String>) v.getTag();

        new ConfirmBox(SettingsOptions.this, tag.get(0).substring(0, 1).toUpperCase() + tag.get(0).substring(1) + " list?\nYou will " + (tag.get(0).equals("mute") ? "not " : "") + "receive notifications from actions on tasks in this list.", new Tools.stringCallback() {
            public void onOk(String value) {
                RequestParams params = new RequestParams();
                params.put("email", App.Options.User.Email);
                params.put("token", App.Options.User.Token);
                params.put("action", "set_mute");
                // The flag is true only when the word equals "mute"; every other word sends false.
                params.put("mute", Boolean.valueOf(tag.get(0).equals("mute")));
                params.put("recipient", App.Options.User.Email);
                params.put("list", tag.get(1));

                serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optString("response", "").equals("")) {
                            // Only the list is reloaded; dirtyData is not set here.
                            subscribedListLoad();
                        } else {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                        try {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, null, null);
    }

    // shared lists
    public void initSharedLists() {
        // Same pro gate as the subscribed screen, applied to sharing the currently selected list.
        TextView onlyPro = (TextView) findViewById(R.id.txtOnlyPro);
        ListView lvUsers = (ListView) findViewById(R.id.lvUsers);

        if (App.Options.User.isPro) {
            onlyPro.setVisibility(View.GONE);
            lvUsers.setVisibility(View.VISIBLE);
        } else {
            onlyPro.setVisibility(View.VISIBLE);
            lvUsers.setVisibility(View.GONE);

            return;
        }

        sharedListLoad();
    }

    /**
     * Fetches the users sharing the selected list and fills SharedListsAdapter. Every successful
     * load also writes the result onto the local list record and syncs that record.
     */
    public void sharedListLoad() {
        RequestParams params = new RequestParams();
        params.put("email", App.Options.User.Email);
        params.put("token", App.Options.User.Token);
        params.put("action", "get_shares");
        params.put("list", App.Lists.getSelectedId());

        serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optString("response", "").equals("")) {

                    ListView lvUsers = (ListView) findViewById(R.id.lvUsers);
                    TextView empty = (TextView) findViewById(R.id.empty);

                    lvUsers.setEmptyView(empty);

                    try {
                        JSONArray usersArray = response.getJSONArray("data");

                        SharedListsAdapter usersAdapter = new SharedListsAdapter(SettingsOptions.this, usersArray);

                        lvUsers.setAdapter(usersAdapter);

                        // With no users the list's users field becomes empty; otherwise it becomes
                        // the "__SHARED__" marker. Either way the list adapter is refreshed and
                        // deltaSyncUpsert sends the record, so the local marker follows the server
                        // after every add, remove or mute.
                        if (usersAdapter.getCount() == 0) {
                            empty.setText("This list is not shared.");
                            empty.setVisibility(View.VISIBLE);
                            App.Lists.records.get(App.Lists.selected).users = "";
                            App.Lists.notifyDataSetChanged();
                            App.Lists.deltaSyncUpsert(App.Lists.selected);
                        } else {
                            empty.setVisibility(View.GONE);
                            App.Lists.records.get(App.Lists.selected).users = "__SHARED__";
                            App.Lists.notifyDataSetChanged();
                            App.Lists.deltaSyncUpsert(App.Lists.selected);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        empty.setText("Could not get share list.");
                        empty.setVisibility(View.VISIBLE);
                    }
                } else {
                    Tools.messageBox(SettingsOptions.this, "Could not conenct to server!\nPlease check your internet connection and try again later.");
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                try {
                    Tools.messageBox(SettingsOptions.this, "Could not conenct to server!\nPlease check your internet connection and try again later.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tag index 0 is the action word and index 1 is the other user's email. The request targets
     * that user within the selected list, rather than the list for the current account.
     */
    public void sharedListMuteUnmute(View v) {
        final List<String> tag = (List<String>) v.getTag();

        new ConfirmBox(SettingsOptions.this, tag.get(0).substring(0, 1).toUpperCase() + tag.get(0).substring(1) + " this user?\nYou will " + (tag.get(0).equals("mute") ? "not " : "") + "receive notifications from user's actions on tasks in this list.", new Tools.stringCallback() {
            public void onOk(String value) {
                RequestParams params = new RequestParams();
                params.put("email", App.Options.User.Email);
                params.put("token", App.Options.User.Token);
                params.put("action", "set_user_mute");
                // As with list muting, only the exact word "mute" sends true.
                params.put("mute", Boolean.valueOf(tag.get(0).equals("mute")));
                params.put("recipient", tag.get(1));
                params.put("list", App.Lists.getSelectedId());

                serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optString("response", "").equals("")) {
                            sharedListLoad();
                        } else {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                        try {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, null, null);
    }

    /**
     * Here the tag is a plain string, the email of the user to remove, and not a two-element list
     * like the other row buttons.
     */
    public void sharedListDeleteList(View v) {
        final String tag = (String) v.getTag();

        new ConfirmBox(SettingsOptions.this, "Remove " + tag + " from this list?", new Tools.stringCallback() {
            public void onOk(String value) {
                RequestParams params = new RequestParams();
                params.put("email", App.Options.User.Email);
                params.put("token", App.Options.User.Token);
                params.put("action", "remove_recipient_from_list");
                params.put("recipient", tag);
                params.put("list", App.Lists.getSelectedId());

                serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response.optString("response", "").equals("")) {
                            sharedListLoad();
                        } else {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                        try {
                            Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, null, null);
    }

    /**
     * Prompts for an email and shares the selected list with that address. An empty entry shows an
     * error and sends nothing.
     */
    public void sharedListAdd(View v) {
        new TextInput(SettingsOptions.this, "Add a user to share list.\nEnter user's email address:", new Tools.stringCallback() {
            public void onOk(String value) {
                if (value.equals("")) {
                    Tools.messageBox(SettingsOptions.this, "Please enter user's email!");
                } else {
                    RequestParams params = new RequestParams();
                    params.put("email", App.Options.User.Email);
                    params.put("token", App.Options.User.Token);
                    String listId = App.Lists.getSelectedId();
                    params.put("list", listId);
                    params.put("recipient", value);
                    // The list's name is sent along with its id, looked up locally through
                    // nameById.
                    params.put("listname", App.Lists.nameById(listId));
                    params.put("action", "set_shared");

                    serverRpc.post("shared-lists", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (response.optString("response", "").equals("")) {
                                sharedListLoad();
                            } else {
                                Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                            try {
                                Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }, "{fa-check} Add user", null, "");
    }

    /**
     * Returns RESULT_OK to the screen that opened the shared-list editor.
     */
    public void sharedListClose(View v) {
        setResult(RESULT_OK);
        finish();
    }

    // team
    public void initTeamSelect() {
        // Pro-only gate for team selection, in the same pattern as the list screens.
        TextView onlyPro = (TextView) findViewById(R.id.txtOnlyPro);
        ListView lvUsers = (ListView) findViewById(R.id.lvUsers);

        if (App.Options.User.isPro) {
            onlyPro.setVisibility(View.GONE);
            lvUsers.setVisibility(View.VISIBLE);
        } else {
            onlyPro.setVisibility(View.VISIBLE);
            lvUsers.setVisibility(View.GONE);

            return;
        }

        teamListLoad();
    }

    /**
     * Loads team members and rebuilds the list. The selection is cleared first, so members picked
     * before a reload are dropped along with the old rows.
     */
    public void teamListLoad() {
        RequestParams params = new RequestParams();
        params.put("email", App.Options.User.Email);
        params.put("token", App.Options.User.Token);
        params.put("action", "get_available");

        selectedTeamMembers.clear();

        serverRpc.post("team-options", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response.optString("response", "").equals("")) {

                    ListView lvUsers = (ListView) findViewById(R.id.lvUsers);
                    TextView empty = (TextView) findViewById(R.id.empty);

                    lvUsers.setEmptyView(empty);

                    try {
                        JSONArray usersArray = response.getJSONArray("data");

                        try {
                            // Rows are sorted by their "team" field. If the sort throws, the error
                            // is logged and the unsorted array is used.
                            usersArray = Tools.sortJsonArray(usersArray, "team");
                        } catch (JSONException e) {
                            Log.e("teams", "JSONException in combineJSONArrays sort section", e);
                        }

                        TeamMembersAdapter usersAdapter = new TeamMembersAdapter(SettingsOptions.this, usersArray);

                        lvUsers.setAdapter(usersAdapter);

                        if (usersAdapter.getCount() == 0) {
                            empty.setText("There are no team members.");
                            empty.setVisibility(View.VISIBLE);
                        } else {
                            empty.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        empty.setText("Could not get share list.");
                        empty.setVisibility(View.VISIBLE);
                    }
                } else {
                    Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                }
            }

            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response) {
                try {
                    Tools.messageBox(SettingsOptions.this, "Could not connect to server!\nPlease check your internet connection and try again later.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Used as a set of selected member tags, so every value is true. assignTeamNext passes it on
     * when at least one entry exists.
     */
    private final HashMap<String, Boolean> selectedTeamMembers = new HashMap<>();

    /**
     * The button text is the only record of a row's state: text containing "UNSELECT" means
     * selected, so a click deselects it; any other text selects it.
     */
    public void teamMemberSelectClick(View v) {
        String tag = (String) v.getTag();
        IconButton button = (IconButton) v;

        if (button.getText().toString().contains("UNSELECT")) {
            button.setText("{fa-plus} SELECT");
            button.setBackgroundDrawable(App.getResources().getDrawable(R.drawable.blue_button));
            button.setTextColor(0xFF268BC1);
            // Removing a tag that is not in the map does nothing, so repeated toggles keep the map
            // in step with the buttons.
            selectedTeamMembers.remove(tag);
        } else {
            button.setText("{fa-times} UNSELECT");
            button.setBackgroundDrawable(App.getResources().getDrawable(R.drawable.pink_button));
            button.setTextColor(0xFFBC4125);
            // Selecting the same tag twice stores one entry, since map keys are unique.
            selectedTeamMembers.put(tag, true);
        }
    }

    public void assignTeamNext(View v) {
        if (selectedTeamMembers.size() == 0) {
            Tools.messageBox(SettingsOptions.this, "Please select at least one team member to assign a task!");
        } else {
            // finish only schedules the close, so the next line still runs with this activity as
            // context and hands the selected members to advancedAdd.
            finish();
            App.advancedAdd.loadForTeamAdd(SettingsOptions.this, selectedTeamMembers);
        }
    }
}
