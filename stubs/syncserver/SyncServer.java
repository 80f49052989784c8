/*
 * Stand-in for the app's own sync server, which cannot be had: a small working replacement on the
 * JDK's HttpServer. It keeps its own data in memory (accounts, lists, tasks, options, shares,
 * teams, attachment files, avatars) and answers every endpoint and action that the app posts
 * (form posts, JSON answers), computed from what it was sent. Mail it would send (recovery codes,
 * new passwords) is printed to standard output. The purchase-confirmation endpoint always refuses.
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncServer {

	public static class User {
		public String email, password, token, name;
		public boolean isPro = false;
		public long proUntil = 0, accountCreated, lastSync, lastOptionsSync;
		public JSONObject accountOptions = new JSONObject();
		/** Team membership: {"name": team name, "owner": owner email}; empty for no team. */
		public JSONObject team = new JSONObject();
		public String avatarData = "", resetCode = null, pushType = "", pushToken = "";
	}

	public static class Share {
		public String list, owner, recipient, listname;
		public boolean subscribed = false, mute = false, muteUser = false;
	}

	public final Map<String, User> users = new LinkedHashMap<String, User>();
	/** Lists and tasks as the app sends them, by id; a list carries its "owner" too. */
	public final Map<String, JSONObject> lists = new LinkedHashMap<String, JSONObject>();
	public final Map<String, JSONObject> tasks = new LinkedHashMap<String, JSONObject>();
	public final List<Share> shares = new ArrayList<Share>();
	/** Attachment files by path, with the owner's email and the file id. */
	public final Map<String, Object[]> files = new HashMap<String, Object[]>();

	private final SecureRandom random = new SecureRandom();
	private long clock = 0;
	private HttpServer http;

	/** Starts on 127.0.0.1 (port 0: a free one) and returns the port. */
	public int start(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The next sync time stamp, in seconds; it only goes forward. */
	private synchronized long tick() {
		clock = Math.max(System.currentTimeMillis() / 1000, clock + 1);
		return clock;
	}

	private String newToken(int length) {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++) b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	private void handle(HttpExchange ex) {
		try {
			String endpoint = ex.getRequestURI().getPath().replaceAll("^/+", "");
			Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = ex.getRequestBody();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			p.putAll(parse(body.toString("UTF-8")));
			Object answer;
			synchronized (this) {
				answer = answer(endpoint, p);
			}
			if (answer instanceof byte[]) {
				reply(ex, 200, answer.equals(NONE) ? "text/plain" : "application/octet-stream", (byte[]) answer);
			} else if (answer == null) {
				reply(ex, 404, "application/json", "{\"response\":\"GTT_NOTFOUND\"}".getBytes("UTF-8"));
			} else {
				reply(ex, 200, "application/json", answer.toString().getBytes("UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { reply(ex, 500, "application/json", "{\"response\":\"GTT_ERROR\"}".getBytes("UTF-8")); } catch (Exception ignored) { }
		}
	}

	private static final byte[] NONE = new byte[0];

	private void reply(HttpExchange ex, int status, String type, byte[] data) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private static Map<String, String> parse(String form) throws Exception {
		Map<String, String> p = new HashMap<String, String>();
		if (form == null || form.isEmpty()) return p;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) continue;
			p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static JSONObject result(String response) throws Exception {
		return new JSONObject().put("response", response);
	}

	private static String get(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	Object answer(String endpoint, Map<String, String> p) throws Exception {
		if (endpoint.equals("login")) return login(p);
		if (endpoint.equals("register")) return register(p);
		if (endpoint.equals("recover-password")) return recover(p);
		if (endpoint.equals("transactions")) return result("GTT_NOTCONFIRMED");
		User u = users.get(get(p, "email").toLowerCase());
		if (u == null || !u.token.equals(get(p, "token"))) return result("GTT_INVALID_TOKEN");
		if (endpoint.equals("needssync")) {
			if (u.lastSync > parseLong(get(p, "lastSync"))) return result("GTT_NOTINSYNC");
			if (u.lastOptionsSync > parseLong(get(p, "lastOptionsSync"))) return result("GTT_NOTINOPTIONSSYNC");
			return result("GTT_INSYNC");
		}
		if (endpoint.equals("fullsync-get")) return fullSyncGet(u);
		if (endpoint.equals("fullsync-set")) return fullSyncSet(u, p);
		if (endpoint.startsWith("deltasync-")) return deltaSync(u, endpoint.substring(10), p);
		if (endpoint.equals("shared-lists")) return sharedLists(u, p);
		if (endpoint.equals("team-options")) return teamOptions(u, p);
		if (endpoint.equals("attachments")) return attachments(u, p);
		if (endpoint.equals("user-avatar")) {
			User r = users.get(get(p, "recipient").toLowerCase());
			if (r == null || r.avatarData.indexOf(',') < 0) return null;
			return Base64.getDecoder().decode(r.avatarData.substring(r.avatarData.indexOf(',') + 1));
		}
		return null;
	}

	private static long parseLong(String s) {
		try { return Long.parseLong(s); } catch (Exception e) { return 0; }
	}

	private Object login(Map<String, String> p) throws Exception {
		User u = users.get(get(p, "email").trim().toLowerCase());
		if (u == null || !u.password.equals(get(p, "password"))) return result("GTT_LOGIN_INVALID");
		u.pushType = get(p, "push_type");
		u.pushToken = get(p, "push_token");
		return result("GTT_LOGIN_OK").put("options", options(u)).put("lists", listsOf(u)).put("tasks", tasksOf(u));
	}

	/** The account's options as login and options sync hand them to the app. */
	public JSONObject options(User u) throws Exception {
		return new JSONObject().put("email", u.email).put("token", u.token).put("name", u.name).put("isPro", u.isPro)
				.put("proUntil", Long.toString(u.proUntil)).put("accountCreated", Long.toString(u.accountCreated))
				.put("lastSync", Long.toString(u.lastSync)).put("lastOptionsSync", Long.toString(u.lastOptionsSync))
				.put("accountOptions", u.accountOptions).put("avatarData", u.avatarData).put("team", u.team).put("accountStatus", 1);
	}

	private Object register(Map<String, String> p) throws Exception {
		String email = get(p, "email").trim().toLowerCase();
		if (email.isEmpty() || users.containsKey(email) || get(p, "password").length() < 6) return result("GTT_REGISTER_INVALID");
		User u = new User();
		u.email = email;
		u.password = get(p, "password");
		u.name = get(p, "name");
		u.token = newToken(32);
		u.accountCreated = System.currentTimeMillis();
		u.lastSync = tick();
		u.lastOptionsSync = u.lastSync;
		u.accountOptions = new JSONObject().put("background", "flower2.jpg").put("labels", new JSONArray()).put("language", "en")
				.put("dateFormat", "dDMY").put("timeFormat", "ampm").put("weekFormat", "monday")
				.put("sounds", new JSONObject().put("reminder", "1").put("completion", "1").put("ondelete", "1").put("sync", "1"));
		users.put(email, u);
		String inbox = newToken(24);
		lists.put(inbox, new JSONObject().put("id", inbox).put("name", "Inbox").put("locked", "true").put("pos", 0)
				.put("op", System.currentTimeMillis()).put("link", "list/" + inbox).put("deleted", "false").put("users", "").put("owner", email));
		return result("GTT_REGISTER_OK");
	}

	private Object recover(Map<String, String> p) throws Exception {
		User u = users.get(get(p, "email").trim().toLowerCase());
		if (u == null) return result("GTT_INVALID");
		if (!p.containsKey("code")) {
			u.resetCode = newToken(8);
			System.out.println("[sync server] mail to " + u.email + ": your password reset code is " + u.resetCode);
			return result("GTT_CODE_SENT");
		}
		if (u.resetCode == null || !u.resetCode.equals(get(p, "code"))) return result("GTT_INVALID");
		u.resetCode = null;
		u.password = newToken(10);
		u.token = newToken(32);
		System.out.println("[sync server] mail to " + u.email + ": your new password is " + u.password);
		return result("GTT_PASSWORD_RESET");
	}

	/** The lists the user owns, and the ones it subscribed to, marked with their owner in users. */
	private JSONObject listsOf(User u) throws Exception {
		JSONObject out = new JSONObject();
		for (JSONObject list : lists.values()) {
			if (list.optString("owner").equals(u.email)) out.put(list.getString("id"), copy(list));
		}
		for (Share s : shares) {
			if (s.recipient.equals(u.email) && s.subscribed && lists.containsKey(s.list)) {
				out.put(s.list, copy(lists.get(s.list)).put("users", s.owner));
			}
		}
		return out;
	}

	private JSONObject tasksOf(User u) throws Exception {
		JSONObject mine = listsOf(u), out = new JSONObject();
		for (JSONObject task : tasks.values()) {
			if (mine.has(task.optString("list"))) out.put(task.getString("id"), task);
		}
		return out;
	}

	private static JSONObject copy(JSONObject o) throws Exception {
		JSONObject c = new JSONObject(o.toString());
		c.remove("owner");
		return c;
	}

	private Object fullSyncGet(User u) throws Exception {
		return result("GTT_OK").put("lists", listsOf(u)).put("tasks", tasksOf(u));
	}

	private Object fullSyncSet(User u, Map<String, String> p) throws Exception {
		List<String> touched = new ArrayList<String>();
		JSONArray in = new JSONArray(get(p, "lists").isEmpty() ? "[]" : get(p, "lists"));
		for (int i = 0; i < in.length(); i++) touched.add(putList(u, in.getJSONObject(i)));
		in = new JSONArray(get(p, "tasks").isEmpty() ? "[]" : get(p, "tasks"));
		for (int i = 0; i < in.length(); i++) touched.add(putTask(u, in.getJSONObject(i)));
		in = new JSONArray(get(p, "deletedLists").isEmpty() ? "[]" : get(p, "deletedLists"));
		for (int i = 0; i < in.length(); i++) touched.add(deleteList(u, in.getString(i)));
		in = new JSONArray(get(p, "deletedTasks").isEmpty() ? "[]" : get(p, "deletedTasks"));
		for (int i = 0; i < in.length(); i++) touched.add(deleteTask(u, in.getString(i)));
		long now = changed(u, touched);
		return result("GTT_OK").put("timestamp", now).put("lastOptionsSync", Long.toString(u.lastOptionsSync));
	}

	private boolean mayUse(User u, String listId) {
		JSONObject list = lists.get(listId);
		if (list == null) return true;
		if (list.optString("owner").equals(u.email)) return true;
		for (Share s : shares) {
			if (s.list.equals(listId) && s.recipient.equals(u.email) && s.subscribed) return true;
		}
		return false;
	}

	/** Stores a list the user owns; a subscribed list's details stay the owner's. Returns its id. */
	private String putList(User u, JSONObject list) throws Exception {
		String id = list.getString("id");
		JSONObject old = lists.get(id);
		if (old != null && !old.optString("owner").equals(u.email)) return id;
		list.put("owner", u.email);
		lists.put(id, list);
		return id;
	}

	/** Stores a task of a list the user may use; returns the task's list id. */
	private String putTask(User u, JSONObject task) throws Exception {
		String listId = task.optString("list");
		JSONObject old = tasks.get(task.getString("id"));
		if (!mayUse(u, listId) || (old != null && !mayUse(u, old.optString("list")))) return null;
		task.remove("added");
		task.remove("setAsCompleted");
		tasks.put(task.getString("id"), task);
		return listId;
	}

	private String deleteList(User u, String id) throws Exception {
		JSONObject list = lists.get(id);
		if (list == null || !list.optString("owner").equals(u.email)) return null;
		list.put("deleted", Long.toString(System.currentTimeMillis()));
		for (JSONObject task : tasks.values()) {
			if (task.optString("list").equals(id)) task.put("deleted", "true");
		}
		return id;
	}

	private String deleteTask(User u, String id) throws Exception {
		JSONObject task = tasks.get(id);
		if (task == null || !mayUse(u, task.optString("list"))) return null;
		task.put("deleted", "true");
		return task.optString("list");
	}

	/** A change moves the sync time of the user and of everyone else who sees the touched lists. */
	private long changed(User u, List<String> listIds) {
		long now = tick();
		u.lastSync = now;
		for (String listId : listIds) {
			if (listId == null || !lists.containsKey(listId)) continue;
			User owner = users.get(lists.get(listId).optString("owner"));
			if (owner != null) owner.lastSync = now;
			for (Share s : shares) {
				if (s.list.equals(listId) && s.subscribed && users.containsKey(s.recipient)) users.get(s.recipient).lastSync = now;
			}
		}
		return now;
	}

	/** GTT_INSYNC with the new time stamp when the app was in sync before this change. */
	private JSONObject deltaAnswer(User u, long before, long clientLastSync, List<String> touched) throws Exception {
		long now = changed(u, touched);
		JSONObject r = result(clientLastSync >= before ? "GTT_INSYNC" : "GTT_NOTINSYNC");
		return r.put("timestamp", now).put("lastOptionsSync", u.lastOptionsSync);
	}

	private Object deltaSync(User u, String action, Map<String, String> p) throws Exception {
		long before = u.lastSync, client = parseLong(get(p, "lastSync"));
		List<String> touched = new ArrayList<String>();
		if (action.equals("list-upsert")) touched.add(putList(u, new JSONObject(get(p, "list"))));
		else if (action.equals("list-delete")) touched.add(deleteList(u, get(p, "list_id")));
		else if (action.equals("task-upsert")) touched.add(putTask(u, new JSONObject(get(p, "task"))));
		else if (action.equals("task-delete")) touched.add(deleteTask(u, get(p, "task_id")));
		else if (action.equals("options")) return options(u, p);
		else return null;
		return deltaAnswer(u, before, client, touched);
	}

	private Object options(User u, Map<String, String> p) throws Exception {
		String action = get(p, "action");
		if (action.equals("change_account_data")) {
			if (!u.password.equals(get(p, "currentPassword"))) return result("GTT_INVALID_PASSWORD");
			if (!get(p, "username").isEmpty()) u.name = get(p, "username");
			if (!get(p, "newPassword").isEmpty()) u.password = get(p, "newPassword");
			u.token = newToken(32);
			u.lastOptionsSync = tick();
			return new JSONObject().put("token", u.token);
		}
		if (action.equals("DELETE_ACCOUNT")) {
			if (!u.password.equals(get(p, "password"))) return result("GTT_INVALID_PASSWORD");
			users.remove(u.email);
			for (Iterator<JSONObject> it = lists.values().iterator(); it.hasNext(); ) {
				JSONObject list = it.next();
				if (list.optString("owner").equals(u.email)) {
					it.remove();
					for (Iterator<JSONObject> t = tasks.values().iterator(); t.hasNext(); ) {
						if (t.next().optString("list").equals(list.optString("id"))) t.remove();
					}
				}
			}
			for (Iterator<Share> it = shares.iterator(); it.hasNext(); ) {
				Share s = it.next();
				if (s.owner.equals(u.email) || s.recipient.equals(u.email)) it.remove();
			}
			return new JSONObject();
		}
		// An app that is behind takes the server's options; otherwise its options are stored.
		if (parseLong(get(p, "lastOptionsSync")) < u.lastOptionsSync) {
			return result("GTT_INSYNC").put("update", "true").put("options", options(u));
		}
		JSONObject sent = new JSONObject(get(p, "options"));
		if (sent.has("avatarData")) {
			u.avatarData = sent.optString("avatarData");
			sent.remove("avatarData");
		}
		u.accountOptions = sent;
		u.lastOptionsSync = tick();
		return result("GTT_INSYNC").put("update", "true").put("options", options(u));
	}

	private Share share(String list, String recipient) {
		for (Share s : shares) {
			if (s.list.equals(list) && s.recipient.equals(recipient)) return s;
		}
		return null;
	}

	private Object sharedLists(User u, Map<String, String> p) throws Exception {
		String action = get(p, "action"), listId = get(p, "list"), recipient = get(p, "recipient").trim().toLowerCase();
		JSONArray data = new JSONArray();
		if (action.equals("get_shares")) {
			for (Share s : shares) {
				if (s.list.equals(listId) && s.owner.equals(u.email)) {
					data.put(new JSONObject().put("recipient", s.recipient).put("subscribed", s.subscribed).put("mute_user", s.muteUser));
				}
			}
			return new JSONObject().put("data", data);
		}
		if (action.equals("get_available")) {
			for (Share s : shares) {
				if (s.recipient.equals(u.email)) {
					data.put(new JSONObject().put("list", s.list).put("listname", s.listname).put("user", s.owner).put("subscribed", s.subscribed).put("mute", s.mute));
				}
			}
			return new JSONObject().put("data", data);
		}
		if (action.equals("set_shared")) {
			JSONObject list = lists.get(listId);
			if (!u.isPro) return result("GTT_NOTPRO");
			if (list == null || !list.optString("owner").equals(u.email) || !users.containsKey(recipient) || recipient.equals(u.email)) return result("GTT_INVALID_USER");
			if (share(listId, recipient) == null) {
				Share s = new Share();
				s.list = listId;
				s.owner = u.email;
				s.recipient = recipient;
				s.listname = get(p, "listname");
				shares.add(s);
			}
			return new JSONObject();
		}
		if (action.equals("remove_recipient_from_list") || action.equals("set_user_mute")) {
			Share s = share(listId, recipient);
			if (s == null || !s.owner.equals(u.email)) return result("GTT_INVALID");
			if (action.equals("set_user_mute")) {
				s.muteUser = get(p, "mute").equals("true");
			} else {
				shares.remove(s);
				if (users.containsKey(s.recipient)) users.get(s.recipient).lastSync = tick();
			}
			return new JSONObject();
		}
		Share s = share(listId, u.email);
		if (s == null) return result("GTT_INVALID");
		if (action.equals("set_subscribed") || action.equals("unset_subscribed")) {
			if (!u.isPro) return result("GTT_NOTPRO");
			s.subscribed = action.equals("set_subscribed");
			u.lastSync = tick();
			return new JSONObject();
		}
		if (action.equals("set_mute")) {
			s.mute = get(p, "mute").equals("true");
			return new JSONObject();
		}
		return null;
	}

	private Object teamOptions(User u, Map<String, String> p) throws Exception {
		if (!u.isPro || u.team.length() < 2) return result("GTT_NOTEAM");
		String owner = u.team.optString("owner");
		if (get(p, "action").equals("get_available")) {
			JSONArray data = new JSONArray();
			for (User m : users.values()) {
				if (m != u && m.team.optString("owner").equals(owner)) data.put(new JSONObject().put("email", m.email).put("team", m.team.optString("name")));
			}
			return new JSONObject().put("data", data);
		}
		if (get(p, "action").equals("add_task")) {
			long before = u.lastSync, client = parseLong(get(p, "lastSync"));
			JSONObject members = new JSONObject(get(p, "members"));
			List<String> touched = new ArrayList<String>();
			for (Iterator<String> it = members.keys(); it.hasNext(); ) {
				User m = users.get(it.next());
				if (m == null || !m.team.optString("owner").equals(owner)) continue;
				String inbox = null;
				for (JSONObject list : lists.values()) {
					if (list.optString("owner").equals(m.email) && list.optString("locked").equals("true")) inbox = list.getString("id");
				}
				if (inbox == null) continue;
				JSONObject task = new JSONObject(get(p, "task"));
				task.put("id", newToken(32)).put("list", inbox).put("by", u.name.isEmpty() ? u.email : u.name).put("byId", u.email);
				task.remove("added");
				tasks.put(task.getString("id"), task);
				touched.add(inbox);
			}
			return deltaAnswer(u, before, client, touched);
		}
		return null;
	}

	private Object attachments(User u, Map<String, String> p) throws Exception {
		String action = get(p, "action"), path = get(p, "path");
		if (action.equals("upload")) {
			if (!u.isPro || !mayUse(u, tasks.containsKey(get(p, "task")) ? tasks.get(get(p, "task")).optString("list") : "")) return result("GTT_NOTPRO");
			String fileId = newToken(16);
			files.put(path, new Object[] { Base64.getDecoder().decode(get(p, "data")), u.email, fileId });
			return result("GTT_OK").put("fileId", fileId);
		}
		if (action.equals("download")) {
			Object[] file = files.get(path);
			return file == null ? null : (byte[]) file[0];
		}
		if (action.equals("delete")) {
			String name = get(p, "filename");
			Object[] file = files.get(name);
			if (file == null || !file[1].equals(u.email)) return result("GTT_INVALID");
			files.remove(name);
			return result("GTT_OK");
		}
		return null;
	}
}
