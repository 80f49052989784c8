/*
 * Backs the list of people the user shares lists with, one row per element of a JSON array.
 * getView reuses recycled rows and fills the recipient email and subscription status. It stores
 * the data each button needs as view tags on the remove and mute buttons. It then loads the
 * recipient's avatar from the server with Picasso.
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

public class SharedListsAdapter extends BaseAdapter{
    private Context ctx;
    private GTXTaskerApplication App;
    /**
     * Kept by reference, so row contents follow any later changes to this array.
     */
    private JSONArray data;
    private LayoutInflater inflater=null;
    private int cacheAge = 48 * 60 * 60; // 48 hours

    public SharedListsAdapter(Context ctx, JSONArray data) {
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
        // A new row is inflated only when no recycled one is supplied. Email, status, tags and
        // mute styling are reset on every call so a recycled row keeps none of its old values.
        if(convertView==null)
            vi = inflater.inflate(R.layout.shared_list_row, null);

        ImageView avatar=(ImageView)vi.findViewById(R.id.avatar);
        TextView name=(TextView)vi.findViewById(R.id.name);
        TextView email=(TextView)vi.findViewById(R.id.email);
        TextView subscribed=(TextView)vi.findViewById(R.id.subscribed);
        IconButton remove=(IconButton)vi.findViewById(R.id.remove);
        IconButton muteunmuteUser=(IconButton)vi.findViewById(R.id.muteunmuteUser);

        // Conversion to JSONObject
        JSONObject row = data.optJSONObject(position);

        // Setting all values in listview
        email.setText(row.optString("recipient", ""));
        boolean subbed = row.optBoolean("subscribed", false);
        if(subbed)
        	subscribed.setText("subscribed");
        else
        	subscribed.setText("not subscribed");
        // The remove button's tag is just the recipient email.
        remove.setTag(row.optString("recipient", ""));
        
        // Setting mute / unmute
        boolean mute = row.optBoolean("mute_user", false);
        // The mute tag is a two-element list: the action the button performs next, and the
        // recipient. A muted user gets "unmute" with the pink slashed bell; any other user gets
        // "mute" with the blue bell.
        if(mute){
        	muteunmuteUser.setTag(Arrays.asList("unmute", row.optString("recipient", "")));
            muteunmuteUser.setText("{fa-bell-slash}");
        	muteunmuteUser.setTextColor(ctx.getResources().getColorStateList(R.color.pink_button_text));
        	muteunmuteUser.setBackground(ctx.getResources().getDrawable(R.drawable.pink_button));
        }
        else{
        	muteunmuteUser.setTag(Arrays.asList("mute", row.optString("recipient", "")));
            muteunmuteUser.setText("{fa-bell}");
        	muteunmuteUser.setTextColor(ctx.getResources().getColorStateList(R.color.blue_button_text));
        	muteunmuteUser.setBackground(ctx.getResources().getDrawable(R.drawable.blue_button));
        }
        
        // Adds a slash between SERVERURL and the path only when the base lacks one. The user icon
        // shows while the image loads and stays if loading fails.
        Picasso.with(ctx)
			.load(OPTIONS.SERVERURL + (OPTIONS.SERVERURL.endsWith("/") ? "" : "/") + "user-avatar?email=" + App.Options.User.Email + "&token=" + App.Options.User.Token + "&recipient=" + row.optString("recipient", ""))
			.placeholder(R.drawable.user)
			.error(R.drawable.user)
			.into(avatar);
        return vi;
    }
}
