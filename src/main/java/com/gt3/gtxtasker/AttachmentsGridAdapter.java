/*
 * Binds a JSON array of attachment records to grid cells, reading type, file, date and path with
 * defaults so that missing keys yield blank text. getView picks an icon-font token from the type
 * and formats the date. For image files it then tries to load a scaled-down bitmap preview, and
 * whether that preview loads decides the cell's text colours, its height and its divider line.
 */
package com.gt3.gtxtasker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsGridAdapter extends BaseAdapter {
	
	/**
	 * The adapter reads this array live, so its length at each call is the grid's item count, and
	 * positions double as item ids.
	 */
	private JSONArray data;
	private LayoutInflater inflater=null;
	private Context ctx;
	private GTXTaskerApplication App;
	private static int ATTACHMENT_DEFAULT_WIDTH_PREVIEW = 500;
	
	public AttachmentsGridAdapter(Context c, JSONArray data){
		ctx = c;
		App = (GTXTaskerApplication)ctx.getApplicationContext();
	    this.data=data;
	    inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount(){
		return data.length();
	}
	
	public Object getItem(int position){
		Object it = null;
		try{
			it = data.get(position);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return it;
	}
	
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled cell keeps the colours, height, bitmap and divider state its last row gave
		// it, so the branches below must set every one of them again.
		View vi=convertView;
		if(convertView==null){
			vi = inflater.inflate(R.layout.attachment_cell, parent,false);
		}
		JSONObject row = data.optJSONObject(position);
		TextView filename = (TextView) vi.findViewById(R.id.filename);
		TextView icon = (TextView) vi.findViewById(R.id.icon);
		String type = "{fa-file}";
		// Only types longer than five characters are classified. The first five name a media
		// family: "image/png" gives "image", while "application/pdf" gives "appli" and falls
		// through to the substring checks. Shorter or missing types keep the plain file token.
		if(row.optString("type","").length() > 5){
			type = row.optString("type","other/").substring(0, 5);
			if(type.equals("image")){
				type = "{fa-file-image-o}";
			} else if(type.equals("audio")){
				type = "{fa-file-audio-o}";
			} else if(type.equals("video")){
				type = "{fa-file-video-o}";
			} else {
				String fulltype = row.optString("type","");
				if(fulltype.contains("archive")){
					type = "{fa-file-archive-o}";
				} else if(fulltype.contains("pdf")){
					type = "{fa-file-pdf-o}";
				} else {
					type = "{fa-file-o}";
				}
			}
		}
		icon.setText(type);
		filename.setText(row.optString("file",""));
		
		// The date field is read as epoch milliseconds stored as a string; unparsable or missing
		// values leave time at zero and the date text blank.
		Calendar cal = Calendar.getInstance();
		long time = 0;
		try{
			time = Long.parseLong(row.optString("date", "0"));
		} catch(Exception exc) {
			exc.printStackTrace();
		}
		
		TextView date = (TextView) vi.findViewById(R.id.datetime);
		if(time > 0){
		    cal.setTimeInMillis(time);
		    date.setText(Tools.dateToString(App,cal.getTime())+" @ "+Tools.timeToString(App, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));	
		} else {
			date.setText("");
		}
		
		FrameLayout container = (FrameLayout) vi.findViewById(R.id.container);
		container.setTag(row);		
		ImageView preview = (ImageView) vi.findViewById(R.id.preview);
		
		boolean backSet = false;
		// The icon token doubles as the image test, so only "image" types whose path resolves to
		// an existing file reach the decoder.
		if(type.equals("{fa-file-image-o}")){
			File imageFile = new File(Tools.attPath(row.optString("path","")));
			if (imageFile.exists()){
				int inWidth = ATTACHMENT_DEFAULT_WIDTH_PREVIEW;
	    		// The target width is half the preview's measured width, or a third of the screen
	    		// width when the view has not been measured yet; a 1080 px screen gives 360.
	    		int measuredWidth = preview.getMeasuredWidth();
	    		if (measuredWidth > 0){
	    			inWidth = measuredWidth / 2;
	    		} else {
					DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
					inWidth = dm.widthPixels / 3;
				}

	    		try{
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 1;
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(Tools.attPath(row.optString("path","")), options);
					// For example, a 4000 px wide file against a 360 px target goes 2000, 1000,
					// 500, 250, ending with an inSampleSize of 16, which is always a power of two.
					int w = options.outWidth;
					int h = options.outHeight;
					// halve the sample size until the decoded width fits the preview
					while(w > inWidth){
						options.inSampleSize *= 2;
						w = w / 2;
						h = h / 2;
					}
					options.inJustDecodeBounds = false;
					Bitmap b = BitmapFactory.decodeFile(Tools.attPath(row.optString("path","")), options);
					preview.setImageBitmap(b);
					backSet = b != null;
				} catch (Exception e){
					e.printStackTrace();
					backSet = false;
				}
			}
		}
		
		TextView line = (TextView) vi.findViewById(R.id.line);
		// An image cell gets white text over the picture and the taller image height, and hides
		// the divider. The else branch restores the plain look and clears any bitmap left over
		// from reuse.
		if(backSet){
			icon.setTextColor(Color.WHITE);
			filename.setTextColor(Color.WHITE);
			date.setTextColor(Color.WHITE);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Tools.dpToPixels(TasksUI.ATT_IMGCELL_HEIGHT_DP, ctx));
			container.setLayoutParams(params);
			line.setVisibility(View.GONE);
		} else {
			preview.setImageBitmap(null);
			icon.setTextColor(Color.DKGRAY);
			filename.setTextColor(0xff333333);
			date.setTextColor(0xff999999);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Tools.dpToPixels(TasksUI.ATT_CELL_HEIGHT_DP, ctx));
			container.setLayoutParams(params);
			line.setVisibility(View.VISIBLE);
		}
		
		return vi;
	}
}
