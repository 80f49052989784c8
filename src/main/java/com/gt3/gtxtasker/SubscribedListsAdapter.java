/*
 * Backs the list of lists the user can subscribe to, one row per element of a JSON array. getView
 * fills the list name and owner, then shows either the add button or the remove and mute buttons
 * according to "subscribed". It stores as tags on those buttons the data their handlers need. The
 * owner's avatar is loaded from the server with Picasso, with the user icon as placeholder and
 * error image.
 */
package com.gt3.gtxtasker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.IconButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribedListsAdapter extends BaseAdapter{
    private Context ctx;
    private GTXTaskerApplication App;
    private JSONArray data;
    private LayoutInflater inflater=null;

    public SubscribedListsAdapter(Context ctx, JSONArray data) {
    	this.ctx = ctx;
    	this.App = (GTXTaskerApplication) ctx.getApplicationContext();
        this.data = data;
        inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length();
    }

    public Object getItem(int position) {
    	Object ret = null;
    	try {
			// An out-of-range position makes JSONArray.get throw; the exception is logged and null
			// is returned.
			ret = data.get(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return ret;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A new row is inflated only when no recycled one is supplied; everything shown below is
        // set on every call.
        if(convertView==null)
            vi = inflater.inflate(R.layout.subscribed_lists_row, null);

        ImageView avatar=(ImageView)vi.findViewById(R.id.avatar);
        TextView list=(TextView)vi.findViewById(R.id.list);
        TextView email=(TextView)vi.findViewById(R.id.email);
        IconButton remove=(IconButton)vi.findViewById(R.id.remove);
        IconButton add=(IconButton)vi.findViewById(R.id.add);
        IconButton muteunmute=(IconButton)vi.findViewById(R.id.muteunmute);

        // Conversion to JSONObject
        JSONObject row = data.optJSONObject(position);

        // Setting all values in listview
        list.setText(row.optString("listname", ""));
        email.setText(row.optString("user", ""));
        boolean subbed = row.optBoolean("subscribed", false);
        // Visibility is set in both branches so a recycled row never shows the buttons of its
        // previous item.
        if(subbed){
        	add.setVisibility(View.GONE);
        	remove.setVisibility(View.VISIBLE);
        	muteunmute.setVisibility(View.VISIBLE);
        }
        else{
        	add.setVisibility(View.VISIBLE);
        	remove.setVisibility(View.GONE);
        	muteunmute.setVisibility(View.GONE);
        }
        // Add and remove carry the same two-element list: the "listname" value, then the "list"
        // value.
        add.setTag(Arrays.asList(row.optString("listname", ""), row.optString("list", "")));
        remove.setTag(Arrays.asList(row.optString("listname", ""), row.optString("list", "")));
        
        Picasso.with(ctx)
			.load(OPTIONS.SERVERURL + (OPTIONS.SERVERURL.endsWith("/") ? "" : "/") + "user-avatar?email=" + App.Options.User.Email + "&token=" + App.Options.User.Token + "&recipient=" + row.optString("user", ""))
			.placeholder(R.drawable.user)
			.error(R.drawable.user)
			.into(avatar);

        // Setting mute / unmute
        if(subbed){
            boolean mute = row.optBoolean("mute", false);
        	if(mute){
            	// The tag holds the next action plus the "list" value. A muted list gets "unmute"
            	// with the pink slashed bell; any other list gets "mute" with the blue bell.
            	muteunmute.setTag(Arrays.asList("unmute", row.optString("list", "")));
                muteunmute.setText("{fa-bell-slash}");
            	muteunmute.setTextColor(ctx.getResources().getColorStateList(R.color.pink_button_text));
            	muteunmute.setBackground(ctx.getResources().getDrawable(R.drawable.pink_button));
        	}
        	else{
            	muteunmute.setTag(Arrays.asList("mute", row.optString("list", "")));
                muteunmute.setText("{fa-bell}");
            	muteunmute.setTextColor(ctx.getResources().getColorStateList(R.color.blue_button_text));
            	muteunmute.setBackground(ctx.getResources().getDrawable(R.drawable.blue_button));
        	}
        }
        return vi;
    }
}
