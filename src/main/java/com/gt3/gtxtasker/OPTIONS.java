/*
 * Keeps the app's settings and account state in one shared object, stores them in a private
 * SharedPreferences file named "options", and runs syncing with the server. getInstance builds the
 * object once. The constructor fills the background map before loadFromStorage, so a stored
 * background name can resolve to a drawable. needsSync asks the server whether anything changed,
 * then starts either fullSync (fetch lists and tasks with fullsync-get, merge them locally, post
 * the result with fullsync-set) or sync (options only); both paths end in attachmentsSync. While a
 * request runs, the action bar shows "SYNCING...", and each callback restores the saved text.
 */
package com.gt3.gtxtasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Base64;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class OPTIONS {

    /**
     * Static, so it is shared by every instance. loadFromStorage replaces it with the stored
     * "serverUrl", falling back to the first entry of syncServers; saveServer and saveToStorage
     * write it back.
     */
    public static String SERVERURL = "http://sync1.sync-service.example:84";
    /**
     * Stored in the Arrays.toString form "[a, b, c]" and read back in loadFromStorage by cutting
     * off the brackets and splitting on ", ". Entries must therefore not contain ", ".
     */
    public static String[] syncServers = new String[] { "http://sync1.sync-service.example:84", "http://sync2.sync-service.example:84", "http://sync3.sync-service.example:84", "http://sync4.sync-service.example:84", "http://sync5.sync-service.example:84" };

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static OPTIONS instance = null;
    private SharedPreferences prefs;
    private GTXTaskerApplication App;
    public long inSyncCheckSeconds = 3600; // seconds
    /**
     * Maps the background file name kept under "background" in the account options to a drawable
     * resource id. setBackgrounds fills it in the constructor.
     */
    public HashMap<String, Integer> backgrounds = new HashMap<String, Integer>();
    /**
     * Kept as it is until a background name that is a key of backgrounds is loaded from storage or
     * from the server.
     */
    public int currentWallpaper = R.drawable.flower2;
    /**
     * Cleared by sync when the server answers GTT_INSYNC.
     */
    public boolean dirtyOptions = false;
    public boolean dirtyData = false;
    // A pushed list and task that were not on the device yet; the next full sync selects and opens them.
    public String pushedListId = "", pushedTaskId = "";
    /**
     * When false, sync does nothing, and needsSync only runs when it is forced.
     */
    public boolean deltaSync = true;
    public int avatarDimension = 128;
    /**
     * Tolerance added to the server's op value when a record exists on both sides: the local copy
     * wins only if its op is more than 5000 above the server's. With a server op of 15000, a local
     * op of 20001 keeps the local record, while 20000 takes the server's.
     */
    private int _maxDelta = 5000;
    /**
     * Label names. saveToStorage copies them into accountOptions under "labels", and
     * loadFromStorage and fromServerString read them back from there.
     */
    public JSONArray labels = new JSONArray();
    public USER User = new USER();
    private long msecStart, msecEnd;

    /**
     * Account state of the logged-in user. It is filled from preferences by loadFromStorage or
     * from the server by fromServerString, and reset by setDefauls.
     */
    public class USER {
        public String Email = "";
        public String Token = "";
        public boolean userLogged = false;
        public boolean isPro = false;
        public String name = "";
        public long accountCreated = 0;
        public long lastSync = 0;
        public JSONObject accountOptions = new JSONObject();
        public long lastOptionsSync = 0;
        public boolean team = false;
        public JSONObject teamOptions = new JSONObject();
        public long proUntil;
    }

    /**
     * The order matters: backgrounds must exist before loadFromStorage looks up the stored
     * background name. App is assigned last, so loadFromStorage must not touch it. ctx is cast to
     * GTXTaskerApplication, so the application object has to be passed.
     */
    private OPTIONS(Context ctx) {
        setBackgrounds();
        prefs = ctx.getSharedPreferences("options", Context.MODE_PRIVATE);
        loadFromStorage();
        App = (GTXTaskerApplication) ctx;
    }

    /**
     * Writes only "serverUrl" into the same "options" file. It is static and reaches the
     * preferences through GTXTaskerApplication.appContext, so it works without an instance.
     * apply() writes to disk in the background.
     */
    public static void saveServer() {
        SharedPreferences p = ((GTXTaskerApplication) GTXTaskerApplication.appContext).getSharedPreferences("options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        try {
            editor.putString("serverUrl", SERVERURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.apply();
    }

    /**
     * Returns null while no instance exists and ctx is null. Once the instance is built, any later
     * ctx is ignored.
     */
    public static OPTIONS getInstance(Context ctx) {
        if (instance == null) {
            if (ctx != null) {
                instance = new OPTIONS(ctx);
            }
        }
        return instance;
    }

    /**
     * Applies the account JSON the server sends after login or an options update, then persists
     * it. If s is not valid JSON, nothing from the first block is applied, but the default-label
     * block and the label refresh at the end still run.
     */
    public void fromServerString(String s) {
        try {
            JSONObject jSettings = new JSONObject(s);
            // set data object
            App.Options.User.Email = jSettings.optString("email");
            App.Options.User.Token = jSettings.optString("token");
            // The user counts as logged in whenever the string parses, even if "email" or "token"
            // is missing.
            App.Options.User.userLogged = true;
            App.Options.User.isPro = jSettings.optBoolean("isPro", false);
            // Writes the avatar file before the remaining fields. An empty or missing "avatarData"
            // leaves the stored avatar unchanged.
            App.Options.rewriteAvatarData(jSettings.optString("avatarData", ""));
            App.Options.User.name = jSettings.optString("name", "");
            // Numbers arrive as strings. A value that Long.parseLong rejects, such as "null",
            // throws here and skips everything after it in this block, including saveToStorage.
            App.Options.User.accountCreated = Long.parseLong(jSettings.optString("accountCreated", "0"));
            App.Options.User.lastSync = Long.parseLong(jSettings.optString("lastSync", "0"));
            // optJSONObject gives null when "accountOptions" is absent or not an object. The
            // background and label lookups below then throw inside the inner try, which leaves the
            // wallpaper, labels and team fields as they were.
            App.Options.User.accountOptions = jSettings.optJSONObject("accountOptions");
            App.Options.User.proUntil = Long.parseLong(jSettings.optString("proUntil", "0"));

            try {
                // An unknown or missing background keeps the current wallpaper.
                if (App.Options.backgrounds.containsKey(App.Options.User.accountOptions.optString("background"))) {
                    App.Options.currentWallpaper = App.Options.backgrounds.get(App.Options.User.accountOptions.optString("background"));
                }
                App.Options.labels = App.Options.User.accountOptions.optJSONArray("labels");

                JSONObject team = jSettings.optJSONObject("team");
                // A team object needs more than one key to count. An object with a single key is
                // treated the same as no team.
                if (team != null && team.length() > 1) {
                    App.Options.User.team = true;
                    App.Options.User.teamOptions = team;
                } else {
                    App.Options.User.team = false;
                    App.Options.User.teamOptions = new JSONObject();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // With a default of "0", optString never returns null here. A JSON null comes back as
            // the text "null", so that case takes the current time as the options sync stamp.
            if (jSettings.optString("lastOptionsSync", "0") != null && !jSettings.optString("lastOptionsSync", "0").equals("null")) {
                App.Options.User.lastOptionsSync = Long.parseLong(jSettings.optString("lastOptionsSync", "0"));
            } else {
                App.Options.User.lastOptionsSync = new Date().getTime();
            }
            App.Options.saveToStorage();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Gives an account with no labels the six default label names from string resources,
        // stored at indexes 0 to 5, and saves them.
        try {
            if (App.Options.labels.length() == 0) {
                String[] tempLabels = new String[] { App.getResources().getString(R.string.defaultLabel1), App.getResources().getString(R.string.defaultLabel2), App.getResources().getString(R.string.defaultLabel3), App.getResources().getString(R.string.defaultLabel4), App.getResources().getString(R.string.defaultLabel5), App.getResources().getString(R.string.defaultLabel6) };
                for (int i = 0; i < tempLabels.length; i++) {
                    App.Options.labels.put(i, tempLabels[i]);
                }
                App.Options.saveToStorage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after both blocks, so the label UI is refreshed even when parsing failed.
        App.listsUI.setLabelsForDynalists();
    }

    /**
     * Calls run() directly instead of start(), so saveToStorage runs on the calling thread and has
     * finished when this method returns.
     */
    public void asyncSaveToStorage() {
        Thread save = new Thread() {
            public void run() {
                App.Options.saveToStorage();
            }
        };
        save.run();
    }

    /**
     * Copies labels into accountOptions first, because labels are only persisted inside the
     * "accountOptions" string. All values go through one editor, and apply() saves them in the
     * background.
     */
    public void saveToStorage() {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            User.accountOptions.put("labels", labels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        editor.putString("syncServers", Arrays.toString(syncServers));
        editor.putString("email", User.Email);
        editor.putString("token", User.Token);
        editor.putBoolean("userLogged", User.userLogged);
        editor.putBoolean("isPro", User.isPro);
        editor.putString("name", User.name);
        editor.putLong("accountCreated", User.accountCreated);
        editor.putLong("lastSync", User.lastSync);
        editor.putString("accountOptions", User.accountOptions.toString());
        editor.putLong("lastOptionsSync", User.lastOptionsSync);
        editor.putBoolean("team", User.team);
        editor.putString("teamOptions", User.teamOptions.toString());

        editor.putString("serverUrl", SERVERURL);
        editor.putLong("proUntil", User.proUntil);
        editor.apply();
    }

    /**
     * Called from the constructor before App is set, so it reads only prefs and its own fields.
     * Missing keys fall back to the logged-out defaults.
     */
    public void loadFromStorage() {
        // When nothing is stored, the current array is serialized, so the parse below rebuilds the
        // same entries.
        String serializedSyncServers = Arrays.toString(syncServers);
        if (prefs.contains("syncServers")) {
            serializedSyncServers = prefs.getString("syncServers", "");
        }
        try {
            // Cuts off the brackets and splits, so "[x, y]" becomes "x, y" and then {"x", "y"}. A
            // stored empty string makes substring(1, -1) throw; the catch then keeps the current
            // array.
            syncServers = serializedSyncServers.substring(1, serializedSyncServers.length() - 1).split(", ");
        } catch (Exception e) {
            e.printStackTrace();
        }

        User.Email = prefs.getString("email", "");
        User.Token = prefs.getString("token", "");
        User.userLogged = prefs.getBoolean("userLogged", false);
        User.isPro = prefs.getBoolean("isPro", false);
        User.name = prefs.getString("name", "");
        User.accountCreated = prefs.getLong("accountCreated", 0);
        User.lastSync = prefs.getLong("lastSync", 0);
        // If the stored account or team options are not valid JSON, the catch resets both to empty
        // objects and clears team. SERVERURL then keeps its current value, because its read also
        // sits inside this try.
        try {
            User.proUntil = prefs.getLong("proUntil", 0);
            User.accountOptions = new JSONObject(prefs.getString("accountOptions", "{}"));
            // App is not assigned yet while loading from the constructor
            JSONArray storedLabels = User.accountOptions.optJSONArray("labels");
            if (storedLabels != null) {
                labels = storedLabels;
            }

            String background = User.accountOptions.optString("background", "");
            if (backgrounds.containsKey(background)) {
                currentWallpaper = backgrounds.get(background);
            }
            User.team = prefs.getBoolean("team", false);
            User.teamOptions = new JSONObject(prefs.getString("teamOptions", "{}"));

            SERVERURL = prefs.getString("serverUrl", OPTIONS.syncServers[0]);
        } catch (Exception e) {
            User.accountOptions = new JSONObject();
            User.team = false;
            User.teamOptions = new JSONObject();
        }
        // Outside the try, so it is read even when the options JSON fails to parse.
        User.lastOptionsSync = prefs.getLong("lastOptionsSync", 0);
    }

    /**
     * Expects a data URL such as "data:image/png;base64,..." and decodes everything after the
     * first comma. Without a comma, indexOf gives -1, so the whole string is decoded. Strings of
     * two characters or fewer are ignored, which keeps the existing "avatardata" file. Otherwise
     * the file is overwritten.
     */
    public void rewriteAvatarData(String avatarDataURL) {
        if (avatarDataURL.length() > 2) {
            try {
                byte[] imageBytes = Base64.decode(avatarDataURL.substring(avatarDataURL.indexOf(",") + 1), Base64.DEFAULT);
                FileOutputStream fos = new FileOutputStream(new File(App.getFilesDir(), "avatardata"));
                fos.write(imageBytes);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reverse of rewriteAvatarData: it reads "avatardata" in 1024-byte chunks and returns it
     * as a single-line PNG data URL. NO_WRAP keeps line breaks out of the text. When the file is
     * missing or unreadable, it returns "".
     */
    public String avatarDataURL() {
        String ret = "";
        try {
            FileInputStream fis = App.openFileInput("avatardata");
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream();
            int n;
            while ((n = fis.read(buffer)) != -1) {
                byteArrayOutStream.write(buffer, 0, n);
            }
            fis.close();

            String encoded = Base64.encodeToString(byteArrayOutStream.toByteArray(), Base64.NO_WRAP);
            ret = "data:image/png;base64," + encoded;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Puts the in-memory account state back to logged out and clears "lastList" in App.prefs;
     * commit() writes that change synchronously. It does not rewrite the "options" file, and it
     * leaves labels, SERVERURL and currentWallpaper unchanged.
     */
    public void setDefauls() {
        syncServers = new String[5];
        syncServers[0] = "http://sync1.sync-service.example:84";
        syncServers[1] = "http://sync2.sync-service.example:84";
        syncServers[2] = "http://sync3.sync-service.example:84";
        syncServers[3] = "http://sync4.sync-service.example:84";
        syncServers[4] = "http://sync5.sync-service.example:84";
        User.Email = "";
        User.Token = "";
        User.userLogged = false;
        User.isPro = false;
        User.name = "";
        User.accountCreated = 0;
        User.lastSync = 0;
        User.accountOptions = new JSONObject();
        User.lastOptionsSync = 0;
        User.team = false;
        User.teamOptions = new JSONObject();
        User.proUntil = 0;
        SharedPreferences.Editor editor = App.prefs.edit();
        editor.putString("lastList", "");
        editor.commit();
    }

    /**
     * The keys are the background names sent as "background" in the account options, and each maps
     * to its bundled drawable.
     */
    private void setBackgrounds() {
        backgrounds.put("green_leaf.jpg", R.drawable.green_leaf);
        backgrounds.put("bricks.jpg", R.drawable.bricks);
        backgrounds.put("fabric.jpg", R.drawable.fabric);
        backgrounds.put("flower.jpg", R.drawable.flower);
        backgrounds.put("flower2.jpg", R.drawable.flower2);
        backgrounds.put("leaf.jpg", R.drawable.leaf);
        backgrounds.put("linen.jpg", R.drawable.linen);
        backgrounds.put("rose.jpg", R.drawable.rose);
        backgrounds.put("salt.jpg", R.drawable.salt);
        backgrounds.put("wood.jpg", R.drawable.wood);
        backgrounds.put("water.jpg", R.drawable.water);
        backgrounds.put("texture1.jpg", R.drawable.texture1);
        backgrounds.put("texture2.jpg", R.drawable.texture2);
        backgrounds.put("texture3.jpg", R.drawable.texture3);
        backgrounds.put("texture4.jpg", R.drawable.texture4);
        backgrounds.put("texture5.jpg", R.drawable.texture5);
        backgrounds.put("sky.jpg", R.drawable.sky);
        backgrounds.put("earth.jpg", R.drawable.earth);
        backgrounds.put("galaxy.jpg", R.drawable.galaxy);
        backgrounds.put("blueprint.jpg", R.drawable.blueprint);
        backgrounds.put("starfield.jpg", R.drawable.starfield);
    }

    /**
     * Options-only sync. It posts the credentials, both sync stamps and the local options built by
     * optionsToJson to "deltasync-options". It does nothing when deltaSync is off or no user is
     * logged in.
     */
    public void sync() {
        if (deltaSync) {
            if (!User.userLogged) {
                return;
            }
            JSONObject Options = optionsToJson();
            RequestParams params = new RequestParams();
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            params.put("lastSync", Long.toString(App.Options.User.lastSync));
            params.put("lastOptionsSync", Long.toString(App.Options.User.lastOptionsSync));
            params.put("timestamp", Long.toString(new Date().getTime()));

            params.put("options", Options.toString());

            // The bar text is saved before it changes. If another sync already shows "SYNCING...",
            // the saved text is "SYNCING...", so this call never restores the bar and leaves that
            // to the sync that set it.
            final String oldActionBarValues[] = App.listsUI.getActionBarText();
            if (!oldActionBarValues[0].equals("SYNCING...")) {
                App.listsUI.updateActionBar(new String[] { "SYNCING...", "" });
            }

            serverRpc.post("deltasync-options", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (!oldActionBarValues[0].equals("SYNCING...")) {
                        App.listsUI.updateActionBar(oldActionBarValues);
                    }
                    // Only GTT_INSYNC changes state here. "update" equal to "true" means the
                    // server's options must be applied locally; any other response leaves
                    // dirtyOptions untouched.
                    if (response.optString("response", "").equals("GTT_INSYNC")) {
                        App.Options.dirtyOptions = false;
                        if (response.optString("update", "false").equals("true")) {
                            fromServerString(response.optString("options"));
                            App.Tasks.notifyDataSetChanged();
                            App.Lists.notifyDataSetChanged();
                            // The cached bitmaps are recycled and set to null so that the UI
                            // reloads the background, the blurred background and the avatar from
                            // the new options and the rewritten avatar file.
                            if (App.background != null && !App.background.isRecycled()) {
                                App.background.recycle();
                            }
                            App.background = null;
                            if (App.blurredBackground != null && !App.blurredBackground.isRecycled()) {
                                App.blurredBackground.recycle();
                            }
                            App.blurredBackground = null;
                            App.listsUI.setBlurredBackground();
                            if (App.avatar != null && !App.avatar.isRecycled()) {
                                App.avatar.recycle();
                            }
                            App.avatar = null;
                            App.ui.setAvatar();
                            App.ui.setBackground();
                        }
                        // Saves even when no update came, so the cleared dirty flag is followed by
                        // a fresh write.
                        App.Options.asyncSaveToStorage();
                    }
                }

                // A failed request only restores the bar, and dirtyOptions stays as it was.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if (!oldActionBarValues[0].equals("SYNCING...")) {
                            try {
                                App.listsUI.updateActionBar(oldActionBarValues);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds the options payload for sync. Absent keys get defaults: language "en", dateFormat
     * "dDMY", timeFormat "ampm", weekFormat "monday", and all four sounds set to "1". theme and
     * avatarDimension are always sent as fixed strings. The avatar goes as a data URL, or "" when
     * there is no file. If something throws, the fields added so far are returned.
     */
    private JSONObject optionsToJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("language", User.accountOptions.optString("language", "en"));
            ret.put("background", User.accountOptions.optString("background", ""));
            ret.put("theme", "default");
            ret.put("avatarDimension", "128");

            JSONObject labels = new JSONObject();
            for (int i = 0; i < this.labels.length(); i++) {
                labels.put(Integer.toString(i), this.labels.get(i));
            }
            // labels go to the server as the JSON array itself.
            ret.put("labels", this.labels);
            ret.put("dateFormat", User.accountOptions.optString("dateFormat", "dDMY"));
            ret.put("timeFormat", User.accountOptions.optString("timeFormat", "ampm"));
            ret.put("weekFormat", User.accountOptions.optString("weekFormat", "monday"));

            JSONObject sounds = User.accountOptions.optJSONObject("sounds");
            if (sounds == null) {
                sounds = new JSONObject();
                sounds.put("reminder", "1");
                sounds.put("completion", "1");
                sounds.put("sync", "1");
                sounds.put("ondelete", "1");
            }
            ret.put("sounds", sounds);
            ret.put("avatarData", avatarDataURL());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same as needsSync(false): it respects deltaSync.
     */
    public void needsSync() {
        needsSync(false);
    }

    /**
     * Asks "needssync" whether the data or the options differ from the server, using the stored
     * stamps. force skips the deltaSync check but not the login check.
     */
    public void needsSync(final boolean force) {
        if (deltaSync || force) {
            if (!User.userLogged) {
                return;
            }
            RequestParams params = new RequestParams();
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            params.put("lastSync", Long.toString(App.Options.User.lastSync));
            params.put("lastOptionsSync", Long.toString(App.Options.User.lastOptionsSync));
            params.put("timestamp", Long.toString(new Date().getTime()));

            final String oldActionBarValues[] = App.listsUI.getActionBarText();
            if (!oldActionBarValues[0].equals("SYNCING...")) {
                App.listsUI.updateActionBar(new String[] { "SYNCING...", "" });
            }

            serverRpc.post("needssync", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (response != null) {
                        // The last check time only moves when the server sent a body.
                        App.LAST_SYNC_CHECK = new Date().getTime();
                    } else {
                        response = new JSONObject(); // no body: handled as in sync, the bar comes back
                    }
                    // The bar is restored before fullSync or sync starts, so those calls save the
                    // real bar text and not "SYNCING...".
                    if (response.optString("response").equals("GTT_NOTINSYNC")) {
                        if (!oldActionBarValues[0].equals("SYNCING...")) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                        }
                        fullSync();
                    } else if (response.optString("response", "").equals("GTT_NOTINOPTIONSSYNC")) {
                        if (!oldActionBarValues[0].equals("SYNCING...")) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                        }
                        sync();
                        attachmentsSync();
                    } else {
                        // In the in-sync case, the bar keeps showing "SYNCING..." for one more
                        // second before the saved text returns. The Handler binds to the thread
                        // this callback runs on, which needs a Looper.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (!oldActionBarValues[0].equals("SYNCING...")) {
                                    App.listsUI.updateActionBar(oldActionBarValues);
                                }
                            }
                        }, 1000);
                        attachmentsSync();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Also without a JSON body, as when the server cannot be reached.
                    try {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (!oldActionBarValues[0].equals("SYNCING...")) {
                                    App.listsUI.updateActionBar(oldActionBarValues);
                                }
                            }
                        }, 1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void fullSync() {
        fullSync(null);
    }

    /**
     * Two-phase sync. First, fullsync-get fetches the server's lists and tasks and merges them
     * with the local records by id. Then fullsync-set posts the merged result, and the local
     * records are updated only after the server answers GTT_OK. With justList null, the whole
     * account is synced. With a list id, only tasks of that list are merged, lists are left alone,
     * and the action bar is not changed.
     */
    public void fullSync(String justList) {
        final long timestamp = new Date().getTime();

        RequestParams params = new RequestParams();
        params.put("email", App.Options.User.Email);
        params.put("token", App.Options.User.Token);
        params.put("timestamp", Long.toString(timestamp));
        params.put("lastSync", Long.toString(App.Options.User.lastSync));
        params.put("lastOptionsSync", Long.toString(App.Options.User.lastOptionsSync));
        if (justList != null) {
            params.put("justList", justList);
        }

        final String oldActionBarValues[] = App.listsUI.getActionBarText();
        // Only a whole-account sync shows "SYNCING..." and restores it later.
        if (!oldActionBarValues[0].equals("SYNCING...") && justList == null) {
            App.listsUI.updateActionBar(new String[] { "SYNCING...", "" });
        }
        serverRpc.post("fullsync-get", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Any response other than GTT_OK skips the merge, and the bar is restored for a
                // whole-account sync.
                if (response.optString("response", "").equals("GTT_OK")) {
                    final ArrayList<ListItem> serverLists = new ArrayList<ListItem>();
                    final ArrayList<TaskItem> serverTasks = new ArrayList<TaskItem>();
                    HashSet<String> listKeys = new HashSet<String>();
                    HashSet<String> taskKeys = new HashSet<String>();

                    try {
                        // The server sends lists as an object keyed by entry; each value is
                        // converted and its id collected. An entry that fails to convert is
                        // skipped and the rest still load.
                        JSONObject obj = new JSONObject(response.optString("lists", ""));
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                JSONObject value = obj.optJSONObject(key);
                                ListItem list = App.Lists.jsonToList(value);
                                serverLists.add(list);
                                listKeys.add(list.id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Without the server's lists, the merge below would drop the local ones.
                        if (justList == null) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                            return;
                        }
                    }

                    try {
                        JSONObject obj = new JSONObject(response.optString("tasks", ""));
                        Iterator<String> iter = obj.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                JSONObject value = obj.optJSONObject(key);
                                TaskItem task = App.Tasks.jsonToTask(value);
                                serverTasks.add(task);
                                taskKeys.add(task.id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Without the server's tasks, the merge below would drop the local ones.
                        if (justList == null) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                        }
                        // Returns in both modes, because without the server's tasks nothing can be
                        // merged; the bar is restored only for a whole-account sync.
                        return;
                    }

                    // Adding the local ids makes each id from either side appear once in the sets,
                    // so every record is decided exactly once.
                    for (ListItem list : App.Lists.records) {
                        listKeys.add(list.id);
                    }
                    for (TaskItem task : App.Tasks.records) {
                        taskKeys.add(task.id);
                    }

                    // SYNC_LISTS and SYNC_TASKS are posted and, after success, become the local
                    // records. DELETED_LISTS and DELETED_TASKS tell the server what to delete.
                    // LOCAL_REMOVE and LOCAL_LISTS_REMOVE are ids to drop locally.
                    final ArrayList<ListItem> SYNC_LISTS = new ArrayList<ListItem>();
                    final ArrayList<TaskItem> SYNC_TASKS = new ArrayList<TaskItem>();
                    final JSONArray DELETED_LISTS = new JSONArray();
                    final JSONArray DELETED_TASKS = new JSONArray();
                    final JSONArray LOCAL_REMOVE = new JSONArray();
                    final JSONArray LOCAL_LISTS_REMOVE = new JSONArray();

                    if (justList == null) {
                        // Rules for each list id. On both sides: the server copy wins unless the
                        // local op is more than _maxDelta higher. Local only: subscribed lists are
                        // dropped, lists changed after lastSync are kept, and the rest are dropped
                        // as removed on the server. Server only: the server copy is taken. For
                        // example, with lastSync 1000, an unsubscribed local-only list with op
                        // 1500 is kept, and one with op 900 is dropped.
                        for (String listId : listKeys) {
                            int pos = Tools.listPosition(serverLists, listId);
                            int localpos = Tools.listPosition(App.Lists.records, listId);
                            ListItem selectedList = null;
                            if (pos >= 0 && localpos >= 0) {
                                if (App.Lists.records.get(localpos).op > serverLists.get(pos).op + App.Options._maxDelta) {
                                    selectedList = App.Lists.records.get(localpos);
                                } else {
                                    selectedList = serverLists.get(pos);
                                }
                            } else if (localpos >= 0) {
                                if (App.Lists.records.get(localpos).isSubscribed()) {
                                    LOCAL_LISTS_REMOVE.put(listId);
                                } else if (App.Lists.records.get(localpos).op > App.Options.User.lastSync) {
                                    selectedList = App.Lists.records.get(localpos);
                                } else {
                                    LOCAL_LISTS_REMOVE.put(listId);
                                }
                            } else if (pos >= 0) {
                                selectedList = serverLists.get(pos);
                            }
                            // A chosen list marked deleted is left out of SYNC_LISTS, so the
                            // replace after success removes it locally. The server is told to
                            // delete it only if it has that list.
                            if (selectedList != null) {
                                if (selectedList.deleted == 0) {
                                    SYNC_LISTS.add(selectedList);
                                } else {
                                    if (pos >= 0) {
                                        DELETED_LISTS.put(listId);
                                    }
                                }
                            } else {
                                if (pos >= 0) {
                                    DELETED_LISTS.put(listId);
                                }
                            }
                        }
                    }

                    // For Pro users, collects the ids of shared or subscribed lists that contain
                    // tasks changed after lastSync, with no duplicates thanks to the linear scan.
                    // It is sent as "changed".
                    final JSONArray changed = new JSONArray();

                    for (String taskId : taskKeys) {
                        int pos = Tools.taskPosition(serverTasks, taskId);
                        int localpos = Tools.taskPosition(App.Tasks.records, taskId);
                        TaskItem selectedTask = null;
                        // In list mode, a task is merged only if its server or local copy belongs
                        // to justList. All other tasks are not looked at.
                        if (justList == null || ((pos >= 0 && serverTasks.get(pos).list.equals(justList)) || (localpos >= 0 && App.Tasks.records.get(localpos).list.equals(justList)))) {
                            if (pos >= 0 && localpos >= 0) {
                                // Same rule as for lists: a local task wins only when its op
                                // exceeds the server's by more than _maxDelta.
                                if (App.Tasks.records.get(localpos).op > serverTasks.get(pos).op + App.Options._maxDelta) {
                                    selectedTask = App.Tasks.records.get(localpos);
                                    if (App.Options.User.isPro && App.Tasks.records.get(localpos).op > App.Options.User.lastSync) {
                                        try {
                                            // If the task's list is not found locally,
                                            // positionById gives a negative index, get throws, and
                                            // the empty catch simply skips recording the list.
                                            ListItem list = App.Lists.records.get(App.Lists.positionById(App.Tasks.records.get(localpos).list));
                                            if (list.isShared() || list.isSubscribed()) {
                                                boolean add = true;
                                                for (int i = 0; i < changed.length(); i++) {
                                                    if (changed.optString(i, "").equals(list.id)) {
                                                        add = false;
                                                        break;
                                                    }
                                                }
                                                if (add) {
                                                    changed.put(list.id);
                                                }
                                            }
                                        } catch (Exception e) {}
                                    }
                                } else {
                                    selectedTask = serverTasks.get(pos);
                                }
                            } else if (localpos >= 0) {
                                // A task that exists only locally is kept if it changed after the
                                // last sync; otherwise it is treated as removed on the server and
                                // dropped locally.
                                if (App.Tasks.records.get(localpos).op > App.Options.User.lastSync) {
                                    selectedTask = App.Tasks.records.get(localpos);
                                    if (App.Options.User.isPro && App.Tasks.records.get(localpos).op > App.Options.User.lastSync) {
                                        try {
                                            ListItem list = App.Lists.records.get(App.Lists.positionById(App.Tasks.records.get(localpos).list));
                                            if (list.isShared() || list.isSubscribed()) {
                                                boolean add = true;
                                                for (int i = 0; i < changed.length(); i++) {
                                                    if (changed.optString(i, "").equals(list.id)) {
                                                        add = false;
                                                        break;
                                                    }
                                                }
                                                if (add) {
                                                    changed.put(list.id);
                                                }
                                            }
                                        } catch (Exception e) {}
                                    }
                                } else {
                                    LOCAL_REMOVE.put(taskId);
                                }
                            } else if (pos >= 0) {
                                selectedTask = serverTasks.get(pos);
                            }

                            // A chosen task marked deleted is not posted as a task. Its id goes
                            // into DELETED_TASKS only if the server has the task.
                            if (selectedTask != null) {
                                if (selectedTask.deleted == false) {
                                    SYNC_TASKS.add(selectedTask);
                                } else {
                                    if (pos >= 0) {
                                        DELETED_TASKS.put(taskId);
                                    }
                                }
                            } else {
                                if (pos >= 0) {
                                    DELETED_TASKS.put(taskId);
                                }
                            }
                        }
                    }

                    // A fresh timestamp for the set request, taken after the merge. It is passed
                    // as a long, while the fetch used a string.
                    final long timestamp = new Date().getTime();

                    RequestParams params = new RequestParams();
                    params.put("email", App.Options.User.Email);
                    params.put("token", App.Options.User.Token);
                    params.put("timestamp", timestamp);
                    params.put("lastSync", Long.toString(App.Options.User.lastSync));
                    params.put("lastOptionsSync", Long.toString(App.Options.User.lastOptionsSync));
                    params.put("deletedLists", DELETED_LISTS.toString());
                    params.put("deletedTasks", DELETED_TASKS.toString());
                    params.put("changed", changed.toString());
                    if (justList != null) {
                        params.put("justList", justList);
                    }

                    // In list mode SYNC_LISTS stays empty, so "lists" is sent as "[]".
                    JSONArray lists = new JSONArray();
                    for (int i = 0; i < SYNC_LISTS.size(); i++) {
                        lists.put(App.Lists.listToJson(SYNC_LISTS.get(i)));
                    }
                    params.put("lists", lists.toString());

                    JSONArray tasks = new JSONArray();
                    for (int i = 0; i < SYNC_TASKS.size(); i++) {
                        tasks.put(App.Tasks.taskToJson(SYNC_TASKS.get(i)));
                    }

                    params.put("tasks", tasks.toString());
                    serverRpc.post("fullsync-set", params, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // The bar is restored before the result is checked, so a non-GTT_OK
                            // answer still brings the text back.
                            if (!oldActionBarValues[0].equals("SYNCING...") && justList == null) {
                                App.listsUI.updateActionBar(oldActionBarValues);
                            }
                            if (response.optString("response", "").equals("GTT_OK")) {

                                // In list mode this array is empty because the list merge was
                                // skipped. In a whole-account sync, the lists are replaced below
                                // anyway.
                                for (int i = 0; i < LOCAL_LISTS_REMOVE.length(); i++) {
                                    try {
                                        int pos = Tools.listPosition(App.Lists.records, LOCAL_LISTS_REMOVE.getString(i));
                                        if (pos >= 0) {
                                            App.Lists.records.remove(pos);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (justList == null) {
                                    // In a whole-account sync, the local records become copies of
                                    // the merged lists, so every record that was left out, deleted
                                    // or marked for local removal disappears in one step.
                                    App.Lists.records = (ArrayList<ListItem>) SYNC_LISTS.clone();
                                    App.Tasks.records = (ArrayList<TaskItem>) SYNC_TASKS.clone();

                                    try {
                                        // Plays the sync sound only when the account options have
                                        // "sounds" with "sync" equal to "1". releaseOnCompletion
                                        // is set as the completion listener.
                                        if (App.Options.User.accountOptions.has("sounds") && App.Options.User.accountOptions.getJSONObject("sounds").optString("sync", "0").equals("1")) {
                                            MediaPlayer mp = MediaPlayer.create(App, R.raw.sync);
                                            mp.setLooping(false);
                                            mp.setOnCompletionListener(Tools.releaseOnCompletion);
                                            mp.start();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // In list mode, only the marked local tasks are removed, and
                                    // each merged task replaces the local one with the same id or
                                    // is appended. Tasks of other lists stay as they are.
                                    for (int i = 0; i < LOCAL_REMOVE.length(); i++) {
                                        try {
                                            int pos = Tools.taskPosition(App.Tasks.records, LOCAL_REMOVE.getString(i));
                                            if (pos >= 0) {
                                                App.Tasks.records.remove(pos);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    for (int i = 0; i < SYNC_TASKS.size(); i++) {
                                        try {
                                            int pos = Tools.taskPosition(App.Tasks.records, SYNC_TASKS.get(i).id);
                                            if (pos >= 0) {
                                                App.Tasks.records.set(pos, SYNC_TASKS.get(i));
                                            } else {
                                                App.Tasks.records.add(SYNC_TASKS.get(i));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Persists both collections and refreshes the counts and sort
                                // order before the selection is restored.
                                App.Lists.asyncSaveToStorage();
                                App.Tasks.asyncSaveToStorage();
                                App.Lists.setCount();
                                App.Lists.setSortByPos();

                                // A pushed list takes priority for selection, then the list
                                // selected before the sync, and otherwise the first list.
                                int newpos = App.Lists.positionById(pushedListId);
                                if (newpos < 0) newpos = App.Lists.positionById(App.Lists.getSelectedId());
                                if (newpos >= 0) {
                                    App.Lists.setSelected(newpos, true);
                                } else {
                                    App.Lists.firstSelect(true);
                                }
                                App.Lists.updateActionBar();
                                // The pushed task opens only if the merge brought it in. Both
                                // pushed ids are cleared afterwards, so each push is handled once.
                                if (App.Tasks.getById(pushedTaskId) != null) App.taskEdit.showEditor(pushedTaskId);
                                pushedListId = pushedTaskId = "";
                                // After the bar is refreshed: the options sync puts back the bar text it sees.
                                try {
                                    long lastOptionsSync = Long.parseLong(response.optString("lastOptionsSync", "0"));
                                    if (lastOptionsSync > App.Options.User.lastOptionsSync) {
                                        App.Options.sync(); // the server's options are newer than the local ones
                                    }
                                } catch (Exception e) {}
                                // Runs after the merge, so attachments of tasks that just arrived
                                // are covered too.
                                attachmentsSync();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            try {
                                if (!oldActionBarValues[0].equals("SYNCING...") && justList == null) {
                                    App.listsUI.updateActionBar(oldActionBarValues);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else if (justList == null) {
                    App.listsUI.updateActionBar(oldActionBarValues);
                }
            }

            // A failed fetch only restores the bar, and only for a whole-account sync.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    if (justList == null) {
                        App.listsUI.updateActionBar(oldActionBarValues);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Transfers attachment files, and only while the active network is connected Wi-Fi. Each
     * task's attachments string is parsed as a JSON array. An entry with "uppd" "0" whose local
     * file exists is uploaded; one with "uppd" "1" whose file is missing is downloaded. After each
     * non-null response, a new full scan starts from the first task, and the current scan
     * continues once that scan returns.
     */
    public void attachmentsSync(){
        ConnectivityManager conMan = (ConnectivityManager) App.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            // attachments are transferred only over Wi-Fi
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                for(TaskItem task : App.Tasks.records){
                    try {
                        // If a task's attachments text is not a valid JSON array, the catch skips
                        // that task and the loop goes on with the next one.
                        JSONArray attachments = new JSONArray(task.attachments);
                        for (int i = 0; i < attachments.length(); i++) {
                            JSONObject attachment = (JSONObject) attachments.get(i);
                            File file = new File(Tools.attPath(attachment.optString("path", "")));

                            if(attachment.optString("uppd","").equals("0") && file.exists()) {
                                JSONObject response = Tools.attachmentUpload(attachment,task.id,App);
                                if(response!=null){
                                    attachmentsSync();
                                }
                            } else if(attachment.optString("uppd","").equals("1") && file.exists()==false){
                                JSONObject response = Tools.attachmentDownload(attachment,App);
                                if(response!=null){
                                    attachmentsSync();
                                }
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
