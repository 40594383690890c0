// Stand-in for the remote scheduler (RS) server, the recordings back end that the app's
// remotescheduler.RemoteSchedulerManager speaks to, which can't be had: a small working replacement
// for tests to start in-process on 127.0.0.1. It keeps real state per account: DVRs (the "Network
// DVR" and one set-top box with a single tuner), the channels and programmes of the Edge stand-in's
// data (stubs/edge/edge-data.json, or the data file that the Edge stand-in is given; same ids, same
// times), schedules, their tasks and the recorded assets. A task records from its start (an asset
// appears, WRITABLE) and at its end turns into a finished asset with an .m3u8 resource that this
// server also serves; all by the current clock. A series schedule makes a task per matching
// programme. Requests without a live session answer 413 (403 for the bookmark), as the client
// expects. Times go out as yyyy-MM-dd'T'HH:mm:ss+0000. Plain http only.
package com.vallenex.stubs.rs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RsServer implements HttpHandler {

	public static final String NDVR = "Network DVR";
	/** The set-top box: one tuner, so a task that overlaps another one on it is at risk (disabled). */
	public static final String BOX = "127.0.0.20:8080";
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;

	private static final class Account {
		final String name, password, accountId;
		final boolean whdvr;
		final Map<String, JSONObject> schedules = new LinkedHashMap<String, JSONObject>();
		final List<Task> tasks = new ArrayList<Task>();
		final List<Asset> assets = new ArrayList<Asset>();

		Account(String name, String password, String accountId, boolean whdvr) {
			this.name = name;
			this.password = password;
			this.accountId = accountId;
			this.whdvr = whdvr;
		}
	}

	/** One programme to record on one DVR. */
	private static class Task {
		final String id, scheduleId, deviceId, info;
		final JSONObject programme;
		final int channelId;
		final long start, end;
		boolean enabled = true;
		Asset asset;

		Task(String id, JSONObject schedule, JSONObject programme, int channelId, long start) throws JSONException {
			this.id = id;
			this.scheduleId = schedule.getString("id");
			this.deviceId = schedule.getString("deviceId");
			this.info = schedule.getString("additionalStatusInfo");
			this.programme = programme;
			this.channelId = channelId;
			this.start = start;
			this.end = start + programme.getLong("duration") * MINUTE;
		}
	}

	private static final class Asset {
		final String id;
		final Task task;
		String position = "00:00:00";

		Asset(String id, Task task) {
			this.id = id;
			this.task = task;
		}
	}

	private final JSONArray channels;
	private final long anchor;
	private int seq = 7000;
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final List<String> requests = new ArrayList<String>();
	private final SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
	private HttpServer server;

	public RsServer() throws IOException {
		this(new File("stubs/edge/edge-data.json"));
	}

	/** Takes the channels of the data file that the Edge stand-in is given. */
	public RsServer(File dataFile) throws IOException {
		try {
			channels = new JSONObject(new String(readAll(new FileInputStream(dataFile)), "UTF-8"))
					.getJSONArray("channels");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		long now = System.currentTimeMillis();
		anchor = now - now % HOUR;
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
		}
		server = null;
	}

	/** The endPoint the Edge hands to the app (it ends with "/": the client appends service paths). */
	public synchronized String endPoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** An RS account: log-in by user name and password, or by the back-office accountId and password. */
	public synchronized void addAccount(String name, String password, String accountId, boolean wholeHomeDvr) {
		accounts.put(name, new Account(name, password, accountId, wholeHomeDvr));
	}

	/** What the user scheduled earlier: as CreateRecordSchedule, with past programmes too (a single one: the first of that title). */
	public synchronized void scheduled(String name, String deviceId, int channelId, String title, boolean series) throws JSONException {
		String seriesId = null;
		for (int i = 0; series && i < channels.length(); i++) {
			JSONArray programmes = channels.getJSONObject(i).getJSONArray("programmes");
			for (int j = 0; seriesId == null && j < programmes.length(); j++) {
				seriesId = programmes.getJSONObject(j).getString("title").equals(title) ? programmes.getJSONObject(j).optString("seriesId", null) : null;
			}
		}
		create(accounts.get(name), deviceId, channelId, title, null, seriesId, true);
	}

	/** Ends every session: the next request answers 413 (403 for the bookmark) until the app logs in again. */
	public synchronized void expireSessions() {
		sessions.clear();
	}

	/** Every request so far, oldest first: "METHOD path[?query] code". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/** The states of an account's tasks ("title state") and assets ("title writeStatus position"), for checks. */
	public synchronized List<String> state(String name) throws JSONException {
		Account a = accounts.get(name);
		sync(a);
		List<String> list = new ArrayList<String>();
		for (Task t : a.tasks) {
			list.add(t.programme.getString("title") + " " + task(t).getString("state"));
		}
		for (Asset s : a.assets) {
			JSONObject o = asset(s, "");
			list.add(o.getString("title") + " " + o.getString("writeStatus") + " " + s.position);
		}
		return list;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code;
		String body;
		String cookie = null;
		try {
			String token = null;
			String cookies = exchange.getRequestHeaders().getFirst("Cookie");
			for (String c : cookies == null ? new String[0] : cookies.split(";")) {
				if (c.trim().startsWith("RSSESSION=")) {
					token = c.trim().substring(10);
				}
			}
			String path = exchange.getRequestURI().getPath();
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			String text = new String(readAll(exchange.getRequestBody()), "UTF-8");
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
			synchronized (this) {
				Account a = token == null ? null : sessions.get(token);
				if (path.startsWith("/streams/")) {
					a = stream(path.substring(9, path.lastIndexOf('.')));
				}
				if (path.equals("/UserManager/Login")) {
					a = login(new JSONObject(text).getJSONObject("user"));
					if (a != null) {
						cookie = UUID.randomUUID().toString();
						sessions.put(cookie, a);
					}
				}
				if (path.startsWith("/streams/") && a != null) {
					code = 200;
					body = path.endsWith(".ts") ? new String(new char[188 * 4]) : "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n"
							+ "#EXTINF:10.0,\n" + path.substring(9, path.length() - 5) + "-0.ts\n#EXT-X-ENDLIST\n";
				} else if (a == null) {
					code = path.equals("/UserManager/Login") ? 401 : path.startsWith("/streams/") ? 404 : path.endsWith("UpdateRecordedAsset") ? 403 : 413;
					body = "{\"error\":\"" + (code == 401 ? "Invalid credentials" : "Session expired") + "\"}";
				} else {
					if (a != null) {
						sync(a);
					}
					JSONObject reply = route(a, path, q, text, base);
					code = reply == null ? 404 : reply.optInt("code", 200);
					body = reply == null ? "{\"error\":\"Not found\"}" : reply.toString();
				}
			}
		} catch (Exception e) {
			code = 400;
			body = "{\"error\":" + JSONObject.quote(e.toString()) + "}";
		}
		synchronized (this) {
			String query = exchange.getRequestURI().getRawQuery();
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query) + " " + code);
		}
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", "RSSESSION=" + cookie + "; Path=/");
		}
		byte[] bytes = body.getBytes("UTF-8");
		// The app sends "Connection: close": saying it back keeps the JDK server from resetting the next request.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("#EXTM3U") ? "application/vnd.apple.mpegurl" : "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	/** The account holding the finished recording of a stream name ("7012" or "7012-0"), or null. */
	private Account stream(String name) {
		for (Account a : accounts.values()) {
			sync(a);
			for (Asset s : a.assets) {
				if (name.split("-")[0].equals(s.id) && s.task.end <= now()) {
					return a;
				}
			}
		}
		return null;
	}

	private Account login(JSONObject user) {
		for (Account a : accounts.values()) {
			boolean byAccount = user.has("accountPassword");
			if (byAccount ? a.accountId.equals(user.optString("accountId")) && a.password.equals(user.optString("accountPassword"))
					: a.name.equals(user.optString("username")) && a.password.equals(user.optString("password"))) {
				return a;
			}
		}
		return null;
	}

	private JSONObject route(Account a, String path, Map<String, String> q, String text, String base) throws JSONException, ParseException {
		if (path.equals("/UserManager/Login")) {
			return new JSONObject().put("user", new JSONObject().put("accountId", new ArrayList<Account>(accounts.values()).indexOf(a) + 1)
					.put("username", a.name).put("email", a.name + "@example.com").put("serverData", new JSONObject().put("version", "2.0"))
					.put("customerData", new JSONObject().put("isWHDVRServiceEnabled", a.whdvr).put("isRSDVRServiceEnabled", true)
							.put("isPPVServiceEnabled", false).put("isPromoChannelServiceEnabled", false).put("active", true)
							.put("customerId", a.accountId).put("timeZone", "UTC").put("utcOffset", 0).put("timeStyle", "24")));
		} else if (path.equals("/UserManager/ListDVR")) {
			return new JSONObject().put("stBs", new JSONObject().put("stb", new JSONArray()
					.put(new JSONObject().put("name", NDVR).put("state", "RUNNING"))
					.put(new JSONObject().put("name", "Living Room").put("state", "RUNNING").put("isPVREnabled", true)
							.put("rsDeviceIp", BOX.split(":")[0]).put("rsDevicePort", BOX.split(":")[1]).put("hasDVRCapability", true))));
		} else if (path.equals("/UserManager/ListChannels")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < channels.length(); i++) {
				JSONObject c = channels.getJSONObject(i);
				list.put(new JSONObject().put("channelId", c.getInt("id")).put("name", c.getString("title")).put("channelNumber", c.getInt("number"))
						.put("callSign", c.getString("callSign")).put("isDVREnabled", !c.optBoolean("adult")).put("channelType", "DIGITAL")
						.put("stationType", "TV").put("hlsUrl", "").put("mStartTime", 0));
			}
			return new JSONObject().put("channels", new JSONObject().put("channel", list));
		} else if (path.equals("/ScheduleManager/BrowseRecordTasks")) {
			JSONArray list = new JSONArray();
			for (Task t : a.tasks) {
				if (!q.containsKey("deviceId") || t.deviceId.equals(q.get("deviceId"))) {
					list.put(task(t));
				}
			}
			return new JSONObject().put("recordTasks", new JSONObject().put("recordTask", list));
		} else if (path.equals("/ContentManager/BrowseRecordedAssets") || path.equals("/ContentManager/SearchRecordedAssets")) {
			String search = q.containsKey("searchString") ? q.get("searchString").toLowerCase(Locale.ROOT) : null;
			JSONArray list = new JSONArray();
			for (Asset s : a.assets) {
				JSONObject o = asset(s, base);
				if (search != null ? (o.getString("title") + " " + o.optString("description")).toLowerCase(Locale.ROOT).contains(search)
						: !q.containsKey("deviceId") || s.task.deviceId.equals(q.get("deviceId"))) {
					list.put(o);
				}
			}
			return new JSONObject().put("recordings", new JSONObject().put("recording", list));
		} else if (path.equals("/ScheduleManager/CreateRecordSchedule")) {
			JSONObject s = new JSONObject(text).getJSONObject("recordSchedule");
			boolean series = s.has("matchingId");
			List<Task> made = create(a, s.optString("deviceId", null), s.getJSONObject("matchingChannelIds").getInt("id"),
					s.getJSONObject("matchingName").getString("name"), time(s.getJSONObject("matchingStartDateTimeRanges").getString("start")),
					series ? s.getJSONObject("matchingId").getString("id") : null, false);
			JSONArray list = new JSONArray();
			for (Task t : made) {
				list.put(task(t));
			}
			return made.isEmpty() ? new JSONObject().put("code", 400).put("error", "No programme matches the schedule")
					: new JSONObject().put("recordTasks", new JSONObject().put("recordTask", list));
		} else if (path.equals("/ScheduleManager/DeleteRecordTask") || path.equals("/ScheduleManager/EnableRecordTask")) {
			Task t = find(a.tasks, new JSONObject(text).getJSONObject("recordTask").getString("id"));
			if (t == null) {
				return null;
			} else if (path.endsWith("DeleteRecordTask")) {
				a.tasks.remove(t);
			} else {
				for (Task other : a.tasks) {
					if (other != t && overlaps(other, t)) {
						other.enabled = false;
					}
				}
				t.enabled = true;
			}
			return new JSONObject();
		} else if (path.equals("/ScheduleManager/DeleteRecordSchedule")) {
			String id = new JSONObject(text).getJSONObject("recordSchedule").getString("id");
			if (a.schedules.remove(id) == null) {
				return null;
			}
			for (Iterator<Task> it = a.tasks.iterator(); it.hasNext(); ) {
				if (it.next().scheduleId.equals(id)) {
					it.remove();
				}
			}
			return new JSONObject();
		} else if (path.equals("/ContentManager/DeleteRecordedAsset")) {
			Asset s = find(a.assets, q.get("objectId"));
			return s != null && s.task.deviceId.equals(q.get("deviceId")) && a.assets.remove(s) ? new JSONObject() : null;
		} else if (path.equals("/ContentManager/UpdateRecordedAsset")) {
			JSONObject o = new JSONObject(text).getJSONObject("recordings").getJSONArray("newRecording").getJSONObject(0);
			Asset s = find(a.assets, o.getString("id"));
			if (s == null) {
				return null;
			}
			s.position = o.getString("lastPlaybackPosition");
			return new JSONObject();
		}
		return null;
	}

	/**
	 * Makes a schedule and its tasks on a channel: a single one for the programme of that title at that start (any start if null),
	 * a series one for each programme of the series; the past only with history.
	 */
	private List<Task> create(Account a, String deviceId, int channelId, String title, Long start, String seriesId, boolean history) throws JSONException {
		boolean series = seriesId != null;
		JSONObject channel = null;
		for (int i = 0; i < channels.length(); i++) {
			channel = channels.getJSONObject(i).getInt("id") == channelId ? channels.getJSONObject(i) : channel;
		}
		List<Task> made = new ArrayList<Task>();
		if (channel == null) {
			return made;
		}
		if (deviceId == null) {
			deviceId = channel.optBoolean("adult") ? BOX : NDVR;
		}
		JSONObject schedule = new JSONObject().put("id", "S" + (++seq)).put("deviceId", deviceId).put("title", title)
				.put("additionalStatusInfo", series ? "SERIES_PROGRAM" : "SINGLE_PROGRAM");
		JSONArray programmes = channel.getJSONArray("programmes");
		for (int i = 0; i < programmes.length(); i++) {
			JSONObject p = programmes.getJSONObject(i);
			long at = anchor + p.getLong("offset") * MINUTE;
			if (series ? seriesId.equals(p.optString("seriesId")) : p.getString("title").equals(title) && (start == null || start == at)) {
				if (history || at + p.getLong("duration") * MINUTE > now()) {
					Task t = new Task("T" + (++seq), schedule, p, channelId, at);
					for (Task other : a.tasks) {
						t.enabled &= !(overlaps(other, t) && other.enabled);
					}
					made.add(t);
					if (!series) {
						break;
					}
				}
			}
		}
		if (!made.isEmpty()) {
			a.schedules.put(schedule.getString("id"), schedule);
			a.tasks.addAll(made);
			sync(a);
		}
		return made;
	}

	/** Only the single-tuner box can't record two programmes at once. */
	private static boolean overlaps(Task x, Task y) {
		return x.deviceId.equals(BOX) && y.deviceId.equals(BOX) && x.start < y.end && y.start < x.end;
	}

	/** By the clock: an enabled task that has started records into an asset; a task that has ended goes away. */
	private void sync(Account a) {
		long now = now();
		for (Iterator<Task> it = a.tasks.iterator(); it.hasNext(); ) {
			Task t = it.next();
			if (t.enabled && t.asset == null && t.start <= now) {
				t.asset = new Asset(String.valueOf(++seq), t);
				a.assets.add(t.asset);
			}
			if (t.end <= now) {
				it.remove();
			}
		}
	}

	private long now() {
		return System.currentTimeMillis();
	}

	private JSONObject task(Task t) throws JSONException {
		String state = !t.enabled ? "IDLE.ATRISK" : t.start <= now() ? "ACTIVE.RECORDING.FROMSTART.OK" : "IDLE.READY";
		return programme(new JSONObject(), t.programme).put("id", t.id).put("recordScheduleID", t.scheduleId).put("taskChannelId", t.channelId)
				.put("taskStartDateTime", iso.format(new Date(t.start))).put("taskEndDateTime", iso.format(new Date(t.end)))
				.put("taskDuration", t.end - t.start).put("deviceId", t.deviceId).put("additionalStatusInfo", t.info).put("state", state);
	}

	private JSONObject asset(Asset s, String base) throws JSONException {
		Task t = s.task;
		boolean done = t.end <= now();
		JSONObject o = programme(new JSONObject(), t.programme).put("deviceID", t.deviceId).put("id", s.id).put("recordScheduleID", t.scheduleId)
				.put("srsRecordTaskID", t.id).put("scheduledChannelId", new JSONObject().put("id", t.channelId))
				.put("startTime", iso.format(new Date(t.start))).put("recordedDuration", (Math.min(now(), t.end) - t.start) / 1000)
				.put("additionalStatusInfo", t.info).put("state", "IDLE.READY").put("writeStatus", done ? "DONE_FULL" : "WRITABLE")
				.put("lastPlaybackPosition", s.position);
		if (done) {
			o.put("resources", new JSONArray().put(new JSONObject().put("url", base + "/streams/" + s.id + ".m3u8")));
		}
		return o;
	}

	private static JSONObject programme(JSONObject o, JSONObject p) throws JSONException {
		return o.put("title", p.getString("title")).put("description", p.optString("description")).put("epizodeTitle", p.optString("episodeTitle"))
				.put("year", p.optString("year")).put("parentalLevel", new JSONObject().put("rating", p.optString("rating")).put("ratingType", "TV")
						.put("tvRatingId", p.optInt("ratingLevel")).put("restricted", false));
	}

	private long time(String text) throws ParseException {
		return iso.parse(text.replace("Z", "+0000")).getTime();
	}

	private static <T> T find(List<T> list, String id) {
		for (T item : list) {
			if (id.equals(item instanceof Task ? ((Task) item).id : ((Asset) item).id)) {
				return item;
			}
		}
		return null;
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
