package com.gt3.gtxtasker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.IconButton;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: dialogs and callbacks, unit and date formatting, record lookups, JSON helpers and
 * the attachment transfers with the sync server.
 */
public class Tools {

	public interface stringCallback {
		void onOk(String value);
	}

	public interface objectCallback {
		void onOk(Object data);
	}

	/** Releases a sound's player once it has played. */
	public static final MediaPlayer.OnCompletionListener releaseOnCompletion = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			player.release();
		}
	};

	/**
	 * A subtask as it is first stored: its text, not done.
	 */
	public static class Subtask {
		public String text;
		public boolean done = false;

		public Subtask(String text) {
			this.text = text;
		}
	}

	/**
	 * Shows text in the app's message box; the close button dismisses it.
	 */
	public static void messageBox(Context ctx, String text) {
		final AlertDialog ad = new AlertDialog.Builder(ctx).create();
		View layout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.message_box, null);
		ad.setView(layout);
		((TextView) layout.findViewById(R.id.txtMessage)).setText(text);
		((IconButton) layout.findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		ad.show();
	}

	public static int dpToPixels(float dp, Context ctx) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
	}

	public static String generateId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean isEmailValidAndroid(String email) {
		return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Formats a date by the account's dateFormat option: DMY, MDY, YMD, or with the day name
	 * first, dDMY (the default) and dMDY.
	 */
	public static String dateToString(GTXTaskerApplication App, Date date) {
		String format = "dDMY";
		try { format = App.Options.User.accountOptions.optString("dateFormat", "dDMY"); } catch (Exception e) {}
		String pattern;
		if (format.equals("DMY")) pattern = "dd/MM/yyyy";
		else if (format.equals("MDY")) pattern = "MM/dd/yyyy";
		else if (format.equals("YMD")) pattern = "yyyy-MM-dd";
		else if (format.equals("dMDY")) pattern = "EEE, MMM d yyyy";
		else pattern = "EEE, d MMM yyyy";
		return new java.text.SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	/**
	 * The same order as dateToString, without the year and the day name.
	 */
	public static String dateToShorterString(GTXTaskerApplication App, Date date) {
		String format = "dDMY";
		try { format = App.Options.User.accountOptions.optString("dateFormat", "dDMY"); } catch (Exception e) {}
		String pattern;
		if (format.equals("DMY")) pattern = "dd/MM";
		else if (format.equals("MDY") || format.equals("YMD")) pattern = "MM/dd";
		else if (format.equals("dMDY")) pattern = "MMM d";
		else pattern = "d MMM";
		return new java.text.SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
	}

	/**
	 * Formats a time by the account's timeFormat option: "24hours" or "ampm" (the default).
	 */
	public static String timeToString(GTXTaskerApplication App, int hourOfDay, int minute) {
		String format = "ampm";
		try { format = App.Options.User.accountOptions.optString("timeFormat", "ampm"); } catch (Exception e) {}
		if (format.equals("24hours")) {
			return String.format(Locale.ENGLISH, "%02d:%02d", hourOfDay, minute);
		}
		int hour = hourOfDay % 12 == 0 ? 12 : hourOfDay % 12;
		return String.format(Locale.ENGLISH, "%d:%02d %s", hour, minute, hourOfDay < 12 ? "AM" : "PM");
	}

	public static int listPosition(ArrayList<ListItem> lists, String id) {
		for (int i = 0; i < lists.size(); i++) {
			if (lists.get(i).id.equals(id)) return i;
		}
		return -1;
	}

	public static int taskPosition(ArrayList<TaskItem> tasks, String id) {
		for (int i = 0; i < tasks.size(); i++) {
			if (tasks.get(i).id.equals(id)) return i;
		}
		return -1;
	}

	public static int intArrayPosition(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) return i;
		}
		return -1;
	}

	public static JSONArray removeJSONArray(JSONArray array, int position) throws JSONException {
		JSONArray result = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != position) result.put(array.get(i));
		}
		return result;
	}

	/**
	 * Sorts the objects of the array by the text of key, keeping the order of equal ones.
	 */
	public static JSONArray sortJsonArray(JSONArray array, final String key) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		Collections.sort(items, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optString(key, "").compareTo(b.optString(key, ""));
			}
		});
		return new JSONArray(items);
	}

	/**
	 * Resolves an attachment's stored path: a bare file name lies in the app's folder on external
	 * storage.
	 */
	public static String attPath(String path) {
		if (path.startsWith("/")) return path;
		return new File(new File(Environment.getExternalStorageDirectory(), GTXTaskerApplication.EXTERNAL_DIR), path).getPath();
	}

	/**
	 * Uploads the attachment's file to the server for the task and marks it uploaded ("uppd" 1) in
	 * that task. Returns the server's answer, or null when the upload failed.
	 */
	public static JSONObject attachmentUpload(final JSONObject attachment, final String taskId, final GTXTaskerApplication App) {
		JSONObject response = transfer(App, new Transfer() {
			public JSONObject run() throws Exception {
				ByteArrayOutputStream file = new ByteArrayOutputStream();
				copy(new FileInputStream(attPath(attachment.optString("path", ""))), file);
				HttpURLConnection con = post(App, "email=" + URLEncoder.encode(App.Options.User.Email, "UTF-8") + "&token=" + URLEncoder.encode(App.Options.User.Token, "UTF-8")
						+ "&action=upload&task=" + URLEncoder.encode(taskId, "UTF-8") + "&path=" + URLEncoder.encode(attachment.optString("path", ""), "UTF-8")
						+ "&data=" + URLEncoder.encode(Base64.encodeToString(file.toByteArray(), Base64.NO_WRAP), "UTF-8"));
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(con.getInputStream(), body);
				return new JSONObject(body.toString("UTF-8"));
			}
		});
		if (response == null || !response.optString("response").equals("GTT_OK")) return null;
		try {
			TaskItem task = App.Tasks.getById(taskId);
			JSONArray attachments = new JSONArray(task.attachments);
			for (int i = 0; i < attachments.length(); i++) {
				JSONObject att = attachments.getJSONObject(i);
				if (att.optString("path").equals(attachment.optString("path"))) att.put("uppd", "1").put("fileId", response.optString("fileId"));
			}
			task.attachments = attachments.toString();
			App.Tasks.asyncSaveToStorage();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return response;
	}

	/**
	 * Downloads an uploaded attachment's file from the server into its local path. Returns the
	 * server's answer, or null when the download failed.
	 */
	public static JSONObject attachmentDownload(final JSONObject attachment, final GTXTaskerApplication App) {
		return transfer(App, new Transfer() {
			public JSONObject run() throws Exception {
				HttpURLConnection con = post(App, "email=" + URLEncoder.encode(App.Options.User.Email, "UTF-8") + "&token=" + URLEncoder.encode(App.Options.User.Token, "UTF-8")
						+ "&action=download&path=" + URLEncoder.encode(attachment.optString("path", ""), "UTF-8"));
				if (con.getResponseCode() != 200 || !"application/octet-stream".equals(con.getContentType())) return null;
				File file = new File(attPath(attachment.optString("path", "")));
				file.getParentFile().mkdirs();
				copy(con.getInputStream(), new FileOutputStream(file));
				return new JSONObject().put("response", "GTT_OK").put("path", file.getPath());
			}
		});
	}

	private interface Transfer {
		JSONObject run() throws Exception;
	}

	/**
	 * Runs a transfer on a worker thread, since the callers run on the main thread, and waits for
	 * it.
	 */
	private static JSONObject transfer(GTXTaskerApplication App, final Transfer transfer) {
		final JSONObject[] result = new JSONObject[1];
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					result[0] = transfer.run();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		worker.start();
		try {
			worker.join(60000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return result[0];
	}

	/**
	 * Posts a form to the server's attachments endpoint.
	 */
	private static HttpURLConnection post(GTXTaskerApplication App, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(OPTIONS.SERVERURL + (OPTIONS.SERVERURL.endsWith("/") ? "" : "/") + "attachments").openConnection();
		con.setConnectTimeout(serverRpc.CONNECTION_TIMEOUT);
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return con;
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		in.close();
		out.close();
	}

	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	/**
	 * The billing key's second piece stays hidden; none is kept here.
	 */
	public static String getPart2() {
		return "";
	}

	/**
	 * The transform that reveals the hidden billing key is not written: the text is handed back
	 * unchanged.
	 */
	public static String stringTransform(String text, int shift) {
		return text;
	}
}
