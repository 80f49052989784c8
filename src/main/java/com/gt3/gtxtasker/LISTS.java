/*
 * Keeps the app's one in-memory collection of task lists and serves it as the adapter behind the
 * lists view, saving it to lists.json and posting single-list changes to the server. `records`
 * holds lists marked deleted as well as live ones. getCount, getItem, getItemId and getView's rows
 * skip the deleted ones, while `selected` and most other methods use raw indexes into `records`.
 * Data arrives through fromServerString or loadFromStorage, and both end in setSortByPos. Edits go
 * through add, rename, delete, swapItems and setPositions, and each saves the file and, when delta
 * sync is on, posts the change. The selection is kept as both an index and an id, and the id is
 * stored in preferences under "lastList" so firstSelect can restore it.
 */
package com.gt3.gtxtasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.IconButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nhaarman.listviewanimations.util.Swappable;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Only one instance exists, built on the first getInstance call; the context given there must be
 * the GTXTaskerApplication, because the constructor casts it.
 */
public class LISTS extends BaseAdapter implements Swappable {
    private static LISTS instance = null;
    private Context ctx;
    private LayoutInflater inflater;
    /**
     * Every known list, in pos order after setSortByPos, including soft-deleted lists whose
     * `deleted` holds a nonzero time.
     */
    public ArrayList<ListItem> records;
    /**
     * Raw index into `records`, or -1 for no selection; deltaSyncDelete rebuilds it from
     * `selectedId` after removing a list.
     */
    public int selected = -1;
    private String selectedId;
    private GTXTaskerApplication App;
    private Gson gson;

    private LISTS(Context p) {
        ctx = p;
        gson = new Gson();
        App = ((GTXTaskerApplication) ctx);
        inflater = (LayoutInflater) App.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        records = new ArrayList<>();
    }

    /**
     * Later calls ignore the argument and return the first instance.
     */
    public static LISTS getInstance(Context p) {
        if (instance == null) {
            instance = new LISTS(p);
        }
        return instance;
    }

    public void firstSelect() {
        firstSelect(false);
    }

	/**
	 * Returns the raw index of the first locked list named "inbox" in any letter case, or 0 when
	 * none matches.
	 */
	public int getInboxPosition() {
		int pos = 0;
		for (int i = 0; i<records.size(); i++) {
			if (records.get(i).locked == true && records.get(i).name.toLowerCase().equals("inbox")) {
				pos = i;
				break;
			}
		}
		return pos;
	}

    /**
     * Skips leading deleted lists to find a fallback, then prefers the list stored under
     * "lastList". A saved list that is gone or deleted falls back to the first live list; an
     * empty `records` list throws inside the try and leaves the selection unchanged.
     */
    public void firstSelect(boolean noResync) {
        try {
            int bkPos = 0;
            // Example: deleted, deleted, live makes bkPos 2; when every list is deleted the loop
            // indexes past the end and the catch ends the method.
            while (records.get(bkPos).deleted>0) {
                bkPos++;
            }
            // FIND LAST SELECTED LIST!
            String lastListId = App.prefs.getString("lastList", "");
            if (lastListId == null || lastListId.equals("")) {
                setSelected(bkPos);
            } else {
                int position = positionById(lastListId);
                // A saved list that is gone or deleted is not reselected; the first live list is
                // selected in its place.
                if (position >= 0 && records.get(position).deleted == 0) {
                    setSelected(position, noResync);
                } else {
                    setSelected(bkPos);
                }
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public void printRecords() {

    }

    /**
     * Returns "" when no list has the id.
     */
    public String nameById(String id) {
        String name = "";
        for (ListItem list : records) {
            if (list.id.equals(id)) {
                name = list.name;
                break;
            }
        }
        return name;
    }

    /**
     * Linear search over all lists, deleted ones included; -1 means none has the id.
     */
    public int positionById(String id) {
        int position = -1;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).id.equals(id)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Refreshes each list's cached taskCount from the task store, so rows and the action bar show
     * current numbers.
     */
    public void setCount() {
        for (int i = 0; i<records.size(); i++) {
            records.get(i).taskCount = App.Tasks.countForList(records.get(i).id);
        }
    }

    /**
     * Replaces `records` with the server's lists, read from a JSON object whose values are list
     * objects; lists marked deleted are dropped rather than kept. A bad entry is skipped on its
     * own, while unparsable JSON leaves `records` empty, skips the save and recount, and is still
     * sorted.
     */
    public void fromServerString(String jsonString) {
        records = new ArrayList<ListItem>();
        try {
            JSONObject obj = new JSONObject(jsonString);
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    JSONObject value = obj.optJSONObject(key);
                    ListItem list = jsonToList(value);
                    if (list.deleted == 0) { // NOT DELETED
                        records.add(list);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
            saveToStorage();
            setCount();
        } catch (Exception exc) {
        }
        setSortByPos();
    }

    /**
     * Pro users only: gives each subscribed list, in records order, a pos past the current maximum
     * so it sorts after the others. Example: A 0, B 1, S 2, C 3 gives a maximum of 3, so S becomes
     * 4 and sorts last. The maximum includes the subscribed lists themselves, so each call raises
     * their pos again.
     */
    public void resortShared() {
        if (App.Options.User.isPro) {
            // now make sure subscribed results are after all others
            int localMaxPos = getLocalMaxPos(); // 0 1 2 3, so 4 next
            int sharedListPos = 1;
            for (int i = 0; i < records.size(); i++) {
                ListItem list = records.get(i);
                if (list.isSubscribed()) {
                    list.pos = localMaxPos + sharedListPos;
                    sharedListPos++;
                }
            }
        }
    }

    /**
     * Highest pos over all lists, deleted ones included; it starts at 0, so no lists or only
     * negative positions give 0.
     */
    public int getLocalMaxPos() {
        int localMaxPos = 0;
        for (int i = 0; i < records.size(); i++) {
            if (localMaxPos < records.get(i).pos) {
                localMaxPos = records.get(i).pos;
            }
        }
        return localMaxPos;
    }

    public void asyncSaveToStorage() {
        Thread save = new Thread() {
            @Override
            public void run() {
                App.Lists.saveToStorage();
            }
        };
        save.run();
    }

    /**
     * Overwrites lists.json with all of `records`, deleted lists and taskCount included; write
     * errors are swallowed.
     */
    public void saveToStorage() {
        String serialized = gson.toJson(records);
        File output = new File(App.getFilesDir(), "lists.json");
        try {
            FileWriter fo = new FileWriter(output, false);
            fo.write(serialized);
            fo.close();
        } catch (Exception exc) {
        }

    }

    /**
     * Deleted lists are loaded back too and stay hidden by the adapter methods. If opening or
     * parsing fails, `records` keeps its previous contents and is only re-sorted.
     */
    public void loadFromStorage() {
        try {
            FileReader reader = new FileReader(App.getFilesDir() + "/lists.json");
            records = gson.fromJson(reader, new TypeToken<List<ListItem>>(){}.getType());
            reader.close();
            setCount();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        setSortByPos();
    }

    /**
     * Counts only lists whose deleted is 0; the view's row numbers index this filtered sequence.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (ListItem list : records) {
            if (list.deleted != 0) {
                continue;
            }
            count++;
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        int count = 0;
        for (ListItem list : records) {
            if (list.deleted != 0) {
                continue;
            }
            if (count == i) {
                return list;
            }
            count++;
        }
        return null;
    }

    @Override
    public long getItemId(int i) {
        int count = 0;
        for (ListItem list : records) {
            if (list.deleted != 0) {
                continue;
            }
            if (count == i) {
                return list.pos;
            }
            count++;
        }
        return 0;
    }

    /**
     * row counts only the lists that are not deleted, as getCount does; position is the list's
     * raw index in `records`.
     */
    @Override
    public View getView(final int row, View view, ViewGroup viewGroup) {
        final int position = records.indexOf(getItem(row));
        ViewHolderItem viewHolder;
        // Child views are looked up only for a newly inflated row; a recycled row reuses the
        // holder in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.lists_row, viewGroup, false);

            viewHolder = new ViewHolderItem();
            viewHolder.name = (TextView) view.findViewById(R.id.name);
            viewHolder.tasks = (TextView) view.findViewById(R.id.tasks);
            viewHolder.container = (LinearLayout) view.findViewById(R.id.container);
            viewHolder.options = (IconButton) view.findViewById(R.id.options);
            viewHolder.avatar = (RoundedImageView) view.findViewById(R.id.avatar);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderItem) view.getTag();
        }

        String user = "";
        try {
            user = records.get(position).users;
            // A subscribed list shows the other user's avatar from the server's user-avatar path,
            // sent with the account email and token and the list's users value as recipient; the
            // ternary adds one slash when SERVERURL lacks a trailing one.
            if (records.get(position).isSubscribed()) {
                // show avatar
                viewHolder.avatar.setVisibility(View.VISIBLE);
                viewHolder.name.setPadding(Tools.dpToPixels(10, ctx), Tools.dpToPixels(10, ctx), Tools.dpToPixels(6, ctx), Tools.dpToPixels(10, ctx));
                Picasso.with(ctx).load(OPTIONS.SERVERURL+(OPTIONS.SERVERURL.endsWith("/")?"":"/")+"user-avatar?email="+App.Options.User.Email+"&token="+App.Options.User.Token+"&recipient="+user).placeholder(R.drawable.user).error(R.drawable.user).into(viewHolder.avatar);
            } else {
                viewHolder.avatar.setVisibility(View.GONE);
                viewHolder.name.setPadding(Tools.dpToPixels(16, ctx), Tools.dpToPixels(10, ctx), Tools.dpToPixels(6, ctx), Tools.dpToPixels(10, ctx));
            }
        } catch (Exception exc) {
            exc.printStackTrace();
            user = "";
            viewHolder.avatar.setVisibility(View.GONE);
            viewHolder.options.setVisibility(View.VISIBLE);
            viewHolder.name.setPadding(Tools.dpToPixels(16, ctx), Tools.dpToPixels(10, ctx), Tools.dpToPixels(6, ctx), Tools.dpToPixels(10, ctx));
        }

        // The long click passes the visible row to startDragging and the click passes the raw
        // index to selectList; returning false leaves the long click unconsumed.
        viewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                App.listsUI.startDragging(row);
                return false;
            }
        });
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.listsUI.selectList(position);
            }
        });
        // A "__SHARED__" list, which isSubscribed never counts as subscribed, gets a users icon
        // before the menu icon.
        if (user != null && user.equals("__SHARED__") && !records.get(position).isSubscribed()) {
            viewHolder.options.setText("{fa-users} {fa-bars}");
        } else {
            viewHolder.options.setText("{fa-bars}");
        }
        // Only the selected row is highlighted; the others get the same colour with zero alpha,
        // which is transparent. The menu button shows only on the selected row, and never for a
        // subscribed list.
        if (position == selected) {
            viewHolder.container.setBackgroundColor(0xff42adda);
            if (!records.get(position).isSubscribed()) {
                viewHolder.options.setVisibility(View.VISIBLE);
            } else {
                viewHolder.options.setVisibility(View.GONE);
            }
        } else {
            viewHolder.container.setBackgroundColor(0x0042adda);
            viewHolder.options.setVisibility(View.GONE);
        }
        viewHolder.options.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On release, raw minus local coordinates gives the screen position of the
                // button's top-left corner, which is passed to showListMenu; returning false lets
                // other touch handling run.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    App.listsUI.showListMenu(motionEvent.getRawX() - motionEvent.getX(), motionEvent.getRawY() - motionEvent.getY());
                }
                return false;
            }
        });
        viewHolder.name.setText(records.get(position).name);
        viewHolder.tasks.setText(Integer.toString(records.get(position).taskCount));

        return view;
    }

    /**
     * With no valid selection the index error is ignored and the bar stays as it is.
     */
    public void updateActionBar() {
        try {
            App.listsUI.updateActionBar(records.get(selected).name, records.get(selected).taskCount);
        } catch (Exception exc) {

        }
    }

    /**
     * position is a raw index into `records`.
     */
    public boolean isLocked(int position) {
        return records.get(position).locked;
    }

    public boolean isLocked() {
        return isLocked(selected);
    }

    public void setSelected(int position) {
        setSelected(position, false);
    }

    /**
     * -1 clears the selection. Otherwise, unless noResync is set, a subscribed or shared list, or
     * for team users the locked inbox, first gets a full sync; then the index, id, action bar,
     * task view and saved "lastList" are updated. An out-of-range index throws at the first
     * lookup, before any state changes.
     */
    public void setSelected(int position, boolean noResync) {
        if (position == -1) {
            selected = position;
            selectedId = "";
        } else if (records.size() == 0) {
            firstSelect();
        } else {
            try {
                String users = records.get(position).users;
                if (!noResync && (records.get(position).isSubscribed() || records.get(position).isShared() || (App.Options.User.team && records.get(position).locked && records.get(position).name.toLowerCase().equals("inbox")))) {
                    App.Options.fullSync(records.get(position).id);
                }
                selected = position;
                selectedId = records.get(position).id;
                updateActionBar();
	            App.Tasks.selectList(selectedId, noResync);
	            SharedPreferences.Editor editor = App.prefs.edit();
	            editor.putString("lastList", selectedId);
	            editor.apply();
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Runs in every branch so the row highlight follows the change.
        notifyDataSetChanged();
    }

    /**
     * Blank or whitespace-only names are ignored. A new list goes at the end, with `pos` after the
     * highest one.
     */
    public void add(String name) {
        if (name.trim().length() > 0) {
            ListItem list = new ListItem(name.trim());
            // Example: lists with pos 0 to 4 give the new one pos 5; with no lists it gets 1.
            list.pos = getLocalMaxPos() + 1;
            records.add(list);
            notifyDataSetChanged();
            asyncSaveToStorage();
            deltaSyncUpsert(records.size()-1);
        }
    }

    public void rename(String name) {
        // Locked lists keep their names, and blank names are ignored.
        ListItem list = records.get(selected);
        if (!list.locked) {
            if (name.trim().length() > 0) {
                records.get(selected).name = name.trim();
                notifyDataSetChanged();
                // The bar is refreshed first: the upsert puts back the bar text it sees.
                updateActionBar();
                deltaSyncUpsert(selected);
                asyncSaveToStorage();
            }
        }
    }

    /**
     * The lists file is saved here because each stored list carries its taskCount.
     */
    public void deleteAllInList() {
        App.Tasks.deleteInList(selectedId);
        setCount();
        notifyDataSetChanged();
        asyncSaveToStorage();
    }

    /**
     * Same flow as deleteAllInList, but through the task store's deleteDoneInList.
     */
    public void deleteDone() {
        App.Tasks.deleteDoneInList(selectedId);
        setCount();
        notifyDataSetChanged();
        asyncSaveToStorage();
    }

    /**
     * Soft-deletes the selected unlocked list: it gets the current time as `deleted`, drops out of
     * the rows, and leaves `records` only when the server reply arrives in deltaSyncDelete;
     * without delta sync it stays stored as deleted. The selection moves to the inbox, or to index
     * 0 when no inbox exists.
     */
    public void delete() {
        ListItem list = records.get(selected);
        if (!list.locked) {
            // Holds the id of the list being deleted, whose tasks go with it.
            String prevId = selectedId;
            list.deleted = (new Date()).getTime();
	        int inbox = getInboxPosition();
	        setSelected(inbox);
            // After the inbox is selected, so the bar the task upserts put back is the inbox's.
            App.Tasks.deleteInList(prevId);
	        notifyDataSetChanged();
	        App.listsUI.selectList(selected);
	        deltaSyncDelete(list);
	        asyncSaveToStorage();
        }
    }

    public LinkedHashMap<String, String> getListsAsHashMap() {
        return getListsAsHashMap(null);
    }

    /**
     * Maps id to name in records order, deleted lists included, leaving out only the list whose id
     * equals notThese; null leaves out none.
     */
    public LinkedHashMap<String, String> getListsAsHashMap(String notThese) {
        LinkedHashMap<String, String> lists = new LinkedHashMap<String, String>();
        for (ListItem list : records) {
            if (notThese != null && notThese.equals(list.id)) continue;
            lists.put(list.id, list.name);
        }
        return lists;
    }

    public String getSelectedId() {
        return selectedId;
    }

    @Override
    public void swapItems(int i, int i2) {
        // The rows skip deleted lists; the swap works on the lists' raw indexes.
        i = records.indexOf(getItem(i));
        i2 = records.indexOf(getItem(i2));
        if (selected == i) {
            selected = i2;
        } else {
            if (selected == i2) {
                selected = i;
            }
        }
        ListItem temp = records.get(i);
        records.set(i, records.get(i2));
        records.set(i2, temp);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Sets each list's pos to its current index, deleted lists included, and sends one upsert
     * request per list.
     */
    public void setPositions() {
        for (int i = 0; i< records.size(); i++) {
            records.get(i).pos = i;
            deltaSyncUpsert(i);
        }
        asyncSaveToStorage();
    }

    /**
     * Collections.sort is stable, so lists with equal pos keep their current relative order.
     */
    public void setSortByPos() {
        resortShared();
        Collections.sort(records, new Comparator<ListItem>() {
            @Override
            public int compare(ListItem listItem, ListItem listItem2) {
                int comparator = 0;
                if (listItem.pos<listItem2.pos) {
                    comparator = -1;
                } else if (listItem.pos>listItem2.pos) {
                    comparator = 1;
                }
                return comparator;
            }
        });
        notifyDataSetChanged();
    }

    /**
     * When delta sync is on, posts one list's JSON with the account email, token and last sync
     * time, and shows "SYNCING..." in the bar meanwhile. Only the call that replaced real text
     * restores it: a second call during a sync captures "SYNCING..." and leaves it, so the first
     * reply brings the title back. An in-sync reply moves lastSync to the server timestamp and
     * saves the options.
     */
    public void deltaSyncUpsert(int position) {
        if (App.Options.deltaSync) {
            final ListItem list = records.get(position);
            String listJSON = listToJson(list).toString();
            RequestParams params = new RequestParams();
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            params.put("lastSync", Long.toString(App.Options.User.lastSync));
            params.put("list", listJSON);
            final String[] oldActionBarValues = App.listsUI.getActionBarText();
            if (!oldActionBarValues[0].equals("SYNCING...")) {
                App.listsUI.updateActionBar(new String[]{"SYNCING...", ""});
            }
            serverRpc.post("deltasync-list-upsert", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    if (!oldActionBarValues[0].equals("SYNCING...")) {
                        App.listsUI.updateActionBar(oldActionBarValues);
                    }
                    if (response.optString("response", "").equals("GTT_INSYNC")) {
                        App.Options.User.lastSync = response.optInt("timestamp", 0);
                        App.Options.asyncSaveToStorage();
                        if (response.optInt("lastOptionsSync", 0) != App.Options.User.lastOptionsSync) {
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if (!oldActionBarValues[0].equals("SYNCING...")) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Same exchange as deltaSyncUpsert, sending only the id. Any successful reply removes the list
     * from `records` and recomputes `selected` from selectedId, since later indexes shift; on
     * failure the list stays stored as deleted.
     */
    public void deltaSyncDelete(final ListItem list) {
        if (App.Options.deltaSync) {
            String list_id = list.id;
            RequestParams params = new RequestParams();
            params.put("email", App.Options.User.Email);
            params.put("token", App.Options.User.Token);
            params.put("lastSync", Long.toString(App.Options.User.lastSync));
            params.put("list_id", list_id);
            final String[] oldActionBarValues = App.listsUI.getActionBarText();
            if (!oldActionBarValues[0].equals("SYNCING...")) {
                App.listsUI.updateActionBar(new String[]{"SYNCING...", ""});
            }
            serverRpc.post("deltasync-list-delete", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    records.remove(list);
                    selected = positionById(selectedId);
                    notifyDataSetChanged();
                    asyncSaveToStorage();
                    if (!oldActionBarValues[0].equals("SYNCING...")) {
                        App.listsUI.updateActionBar(oldActionBarValues);
                    }
                    if (response.optString("response", "").equals("GTT_INSYNC")) {
                        App.Options.User.lastSync = response.optInt("timestamp", 0);
                        App.Options.asyncSaveToStorage();
                        if (response.optInt("lastOptionsSync", 0) != App.Options.User.lastOptionsSync) {
                        }
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    try {
                        if (!oldActionBarValues[0].equals("SYNCING...")) {
                            App.listsUI.updateActionBar(oldActionBarValues);
                        }
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The no-argument ListItem fills in defaults first, and each key here overwrites them; an
     * absent key gives "" or 0 from the opt getters, so a missing id yields an empty id, not the
     * generated one. deleted accepts "false", "" or a number string, and anything else becomes 0.
     * locked is true only for true or "true". A null json throws inside the try and the defaults
     * are returned.
     */
    public ListItem jsonToList(JSONObject json) {
        ListItem list = new ListItem();
        try {
            list.id = json.optString("id");
            list.name = json.optString("name");
            list.op = json.optLong("op");
            list.link = json.optString("link");
            String jsonDeleted = json.optString("deleted");
            if (jsonDeleted.equals("false") || jsonDeleted.equals("")) {
                list.deleted = 0;
            } else {
                try {
                    list.deleted = Long.parseLong(jsonDeleted);
                } catch (Exception exc) {
                    list.deleted = 0;
                }
            }
            list.locked = json.optString("locked").equals("true");
            list.pos = json.optInt("pos");
            list.users = json.optString("users");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return list;
    }

    public JSONObject listToJson(ListItem list) {
        return listToJson(list, 0);
    }

    /**
     * locked, pos and deleted are written as strings, the forms jsonToList reads back. op is
     * raised by opDelta, which the one-argument form leaves at 0.
     */
    public JSONObject listToJson(ListItem list, long opDelta) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", list.id);
            json.put("name", list.name);
            json.put("locked", list.locked?"true":"false");
            json.put("op", list.op+opDelta);
            json.put("link", list.link);
            json.put("pos", Integer.toString(list.pos));
            json.put("deleted", Long.toString(list.deleted));
            json.put("users", list.users);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return json;
    }

    /**
     * Per-row cache of child views, stored as the row's tag so recycled rows skip findViewById.
     */
    static class ViewHolderItem {
        TextView name;
        TextView tasks;
        LinearLayout container;
        IconButton options;
        RoundedImageView avatar;
    }

}
