/*
 * Fills a list view from a JSONArray of team-member objects, with one row per member showing an
 * email, an avatar and a select button. A row shows a team header only where its team differs from
 * the previous row's, so members of a team share one header only when they sit next to each other
 * in the array. Avatars are fetched from the server using the signed-in user's email and token.
 */
package com.gt3.gtxtasker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.IconButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamMembersAdapter extends BaseAdapter {
    private Context ctx;
    private GTXTaskerApplication App;
    private JSONArray data;
    private LayoutInflater inflater=null;


    public TeamMembersAdapter(Context ctx, JSONArray JSONData){
        this.ctx = ctx;
        this.App = (GTXTaskerApplication)ctx.getApplicationContext();
        this.data = JSONData;
        this.inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        Log.v("teamMembersAdapter", "count: "+Integer.toString(data.length()));
        return data.length();
    }

    @Override
    public Object getItem(int position) {
        Object o = null;

        try {
            // Returns null when the index is out of range, because the JSONException is only
            // printed.
            o = data.get(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup collection) {
        View vi = convertView;

        // A recycled row is reused as it is; every field below is set again, including header
        // visibility, so no old state carries over.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.assign_team_row, null);
        }

        TextView teamName = (TextView) vi.findViewById(R.id.teamName);
        TextView teamNameLine = (TextView) vi.findViewById(R.id.line);

        // Show the team header only on the first member of each team
        if (position == 0 || !data.optJSONObject(position-1).optString("team", "").equals(data.optJSONObject(position).optString("team", ""))) {
            // For example, teams A, A, B give headers on rows 0 and 2 only. A missing team key
            // compares as an empty string.
            teamName.setText(data.optJSONObject(position).optString("team", ""));
            teamName.setVisibility(View.VISIBLE);
            teamNameLine.setVisibility(View.VISIBLE);
        }
        else {
            teamName.setText("");
            teamName.setVisibility(View.GONE);
            teamNameLine.setVisibility(View.GONE);
        }

        ImageView avatar = (ImageView) vi.findViewById(R.id.avatar);
        TextView email = (TextView) vi.findViewById(R.id.email);
        IconButton select = (IconButton) vi.findViewById(R.id.select);

        JSONObject row = data.optJSONObject(position);
        email.setText(row.optString("email",""));
        // The email is stored as the button's tag, so a click handler can tell which member was
        // chosen.
        select.setTag(row.optString("email",""));

        // The avatar URL joins SERVERURL, adding a slash only when it lacks one, with the user's
        // email and token and the row's email, each Uri-encoded. Picasso shows the user drawable
        // while loading and also when loading fails.
        Picasso
                .with(ctx)
                .load(OPTIONS.SERVERURL +
                        (!OPTIONS.SERVERURL.endsWith("/") ? "/" : "") +
                        "user-avatar?email=" +
                        Uri.encode(App.Options.User.Email) +
                        "&token=" +
                        Uri.encode(App.Options.User.Token) +
                        "&recipient="+
                        Uri.encode(row.optString("email",""))
                )
                .placeholder(R.drawable.user)
                .error(R.drawable.user)
                .into(avatar);

        return vi;
    }
}
