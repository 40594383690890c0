// Stand-in for the Edge middleware server, which can't be had: a small working replacement for tests
// to start in-process. It speaks the protocol the app's own Edge client (backoffice.ItvEdgeManager)
// speaks, and answers from stubs/edge/edge-data.json and from the state the app's calls change
// (subscribed devices, sessions, bookmarks, tracking, purchases). Purchases are answered as UNPAID:
// only a test's own markPaid call gives an asset its playback resource (free assets are paid at once).
// Recommendations: the assets not yet watched, or those near a watched one. Plain http only.
package com.vallenex.stubs.edge;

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
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdgeServer implements HttpHandler {

	/** The data file, relative to the project directory (the working directory of the tests). */
	public static final String DEFAULT_DATA = "stubs/edge/edge-data.json";

	private static final String SERVICE = "/xtv-ws-client";
	private static final long MINUTE = 60000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	/** Keys of a customer (or, failing that, of the data) that the follow answer carries only if present. */
	private static final String[] OPTIONAL = {"theme", "mobileRs", "analytics", "multiscreenData", "recommendations", "reverseEpg"};
	/** A 1x1 PNG, for thumbnails, logos and promo images. */
	private static final String PNG = "89504e470d0a1a0a0000000d49484452000000010000000108060000001f15c489"
			+ "0000000d4944415478da636460f85f0f0002870180eb47ba920000000049454e44ae426082";

	private static final Comparator<JSONObject> BY_START = new Comparator<JSONObject>() {
		@Override
		public int compare(JSONObject a, JSONObject b) {
			long x = a.optLong("startDateTime"), y = b.optLong("startDateTime");
			return x < y ? -1 : (x == y ? 0 : 1);
		}
	};

	/** One request as it reached the server. */
	public static final class Request {
		public final String method;
		/** Decoded path, e.g. "/xtv-ws-client/resources/keepAlive.html". */
		public final String path;
		/** Raw query, or null. */
		public final String query;
		public final String body;

		Request(String method, String path, String query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + (body.length() == 0 ? "" : " " + body);
		}
	}

	private static final class Reply {
		final int code;
		final String type;
		final byte[] body;
		String cookie;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static final class Session {
		final JSONObject customer;
		final JSONObject account;

		Session(JSONObject customer, JSONObject account) {
			this.customer = customer;
			this.account = account;
		}
	}

	private static final class Device {
		final String mac;
		final String deviceId;
		String customerId;
		JSONObject info;
		int playTime;
		int counter;

		Device(String mac, String deviceId) {
			this.mac = mac;
			this.deviceId = deviceId;
		}
	}

	private final JSONObject data;
	/** "Now" rounded down to the hour when the server was made; programme offsets count from it. */
	private final long anchor;
	/** Root paths (children, search, listBulk, itemBulk) to "children LIVE_TV", "search VOD", "bulk ...". */
	private final Map<String, String> rootPaths = new HashMap<String, String>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Subscribed devices by MAC address. */
	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private Session lastSession;
	/** Bookmark positions (seconds) by accountId + " " + uri. */
	private final Map<String, Integer> bookmarks = new HashMap<String, Integer>();
	/** Purchase status by asset id: "UNPAID" once asked for, "PAID" after markPaid. */
	private final Map<Integer, String> purchases = new HashMap<Integer, String>();
	private final Map<Integer, Long> paidAt = new HashMap<Integer, Long>();
	private int deviceSeq = 1000;
	private byte[] brandingZip;
	/** The folder of the data file: "branding" names a folder in it. */
	private final File dataDir;
	private HttpServer server;
	private HttpServer web;
	/** The remote scheduler's endPoint for the follow answer's mobileRs (user name: the account's login); null: none. */
	private String rsEndPoint;

	public EdgeServer() throws IOException {
		this(new File(DEFAULT_DATA));
	}

	public EdgeServer(File dataFile) throws IOException {
		try {
			data = new JSONObject(new String(readAll(new FileInputStream(dataFile)), "UTF-8"));
			JSONArray roots = data.getJSONArray("roots");
			for (int i = 0; i < roots.length(); i++) {
				JSONObject root = roots.getJSONObject(i);
				for (String key : new String[]{"children", "search", "listBulk", "itemBulk"}) {
					if (root.has(key)) {
						rootPaths.put(root.getString(key), (key.endsWith("Bulk") ? "bulk" : key) + " " + root.getString("contentType"));
					}
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		long now = System.currentTimeMillis();
		anchor = now - now % HOUR;
		dataDir = dataFile.getAbsoluteFile().getParentFile();
	}

	/** Serves the Edge on 127.0.0.1:port (0 picks a free port, see getPort). */
	public synchronized void start(int port) throws IOException {
		server = listen(port);
	}

	/** A second listener for the addresses the app builds without a port (promo list and images, default branding): port 80. */
	public synchronized void startWebOn(int port) throws IOException {
		web = listen(port);
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	/** Hands a remote scheduler's endPoint to the app in the follow answer (mobileRs); null hands none. */
	public synchronized void setRemoteScheduler(String endPoint) {
		rsEndPoint = endPoint;
	}

	/** Not synchronized while stopping: stop waits for a request in progress, which needs the lock. */
	public void stop() {
		HttpServer s, w;
		synchronized (this) {
			s = server;
			w = web;
			server = null;
			web = null;
		}
		if (s != null) {
			s.stop(0);
		}
		if (w != null) {
			w.stop(0);
		}
	}

	/** Every request so far, oldest first. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** Marks an asset (its contentId) paid: its details then carry the playback resource. */
	public synchronized void markPaid(int assetId) {
		purchases.put(assetId, "PAID");
		paidAt.put(assetId, System.currentTimeMillis());
	}

	/** The data the server answers from: a test may change it (e.g. follow's analytics or theme) before the app asks. */
	public JSONObject data() {
		return data;
	}

	/** "UNPAID" once the app asked to buy the asset, "PAID" after markPaid, else null. */
	public synchronized String purchaseStatus(int assetId) {
		return purchases.get(assetId);
	}

	private HttpServer listen(int port) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.createContext("/", this);
		s.start();
		return s;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			URI uri = exchange.getRequestURI();
			Request request = new Request(exchange.getRequestMethod(), uri.getPath(), uri.getRawQuery(),
					new String(readAll(exchange.getRequestBody()), "UTF-8"));
			requests.add(request);
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null) {
				host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
			}
			String token = null;
			String cookies = exchange.getRequestHeaders().getFirst("Cookie");
			if (cookies != null) {
				for (String cookie : cookies.split(";")) {
					if (cookie.trim().startsWith("EDGESESSION=")) {
						token = cookie.trim().substring(12);
					}
				}
			}
			reply = route(request, "http://" + host, token);
		} catch (Exception e) {
			reply = new Reply(500, "text/plain", utf8(e.toString()));
		}
		if (reply.cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", "EDGESESSION=" + reply.cookie + "; Path=/");
		}
		// The app sends "Connection: close": saying it back keeps the JDK server from resetting the next request.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(reply.body);
			out.close();
		}
		exchange.close();
	}

	private synchronized Reply route(Request r, String base, String token) throws JSONException, IOException {
		Map<String, String> q = params(r.query);
		String p = r.path;
		if (p.equals("/dataservices/servlet/clientQuery")) {
			return asq(q);
		} else if (p.equals("/promoted/promoted.json")) {
			return promos(base);
		} else if (p.endsWith("/Android_Theme.zip") || p.endsWith("/Android_Theme.zip.md5")) {
			return branding(p.endsWith(".md5"));
		} else if (p.startsWith("/streams/")) {
			return stream(p);
		} else if (p.startsWith("/images/") || p.startsWith("/promoted/")) {
			return new Reply(200, "image/png", unhex(PNG));
		} else if (!p.startsWith(SERVICE + "/")) {
			return error(404, null, "Not found");
		}
		p = p.substring(SERVICE.length());
		if (p.equals("/api/login/auth")) {
			return auth(params(r.body));
		}
		Session s = token != null && sessions.containsKey(token) ? sessions.get(token) : lastSession;
		if (s == null) {
			return error(401, null, "Not logged in");
		}
		if (p.equals("/api/login/follow") || p.equals("/api/user/device/subscribe")) {
			return follow(s, new JSONObject(r.body).getJSONObject("device"), p.endsWith("subscribe"));
		} else if (p.equals("/api/login/token")) {
			return token(s);
		} else if (p.equals("/resources/keepAlive.html")) {
			return new Reply(200, "text/html", utf8("<html><body>alive</body></html>"));
		} else if (p.equals("/api/user/stats/ins")) {
			return tracking(new JSONObject(r.body).getJSONObject("DeviceRecordRequestData"));
		} else if (p.startsWith("/api/userdata/customerByMac/")) {
			return accounts(p.substring(p.lastIndexOf('/') + 1));
		} else if (p.equals("/api/content/list")) {
			return json(200, contents(data.getJSONArray("roots")));
		} else if (p.equals("/api/content/purchase")) {
			return purchase(s, r.body.replace("\\/", "/"));
		} else if (p.startsWith("/api/user/bookmark")) {
			return bookmark(s, p, r.body);
		} else if (p.startsWith("/api/recommendations/vod/")) {
			return page(recommendations(s, toInt(p.substring(p.lastIndexOf('/') + 1)), base), q);
		}
		String root = rootPaths.get(p);
		if (root != null) {
			String type = root.substring(root.indexOf(' ') + 1);
			if (root.startsWith("bulk")) {
				return json(200, contents(bulk(new JSONObject(r.body), base, s)));
			} else if (root.startsWith("search")) {
				return page(search(type, q, base, s), q);
			} else if (type.equals("LIVE_TV")) {
				return page(channels(base), q);
			}
			return page(categoryItems(-1, s, base), q);
		}
		JSONObject object = object(p, base, s);
		if (object != null) {
			return json(200, new JSONObject().put("content", object));
		}
		String[] parts = p.split("/");
		JSONObject channel = parts.length == 6 && parts[5].equals("schedule") ? find("channels", toInt(parts[4])) : null;
		if (channel != null && parts[3].equals("channel")) {
			return page(window(schedule(channel, base, s), q), q);
		} else if (parts.length == 6 && parts[3].equals("category") && parts[5].equals("items") && find("categories", toInt(parts[4])) != null) {
			return page(categoryItems(toInt(parts[4]), s, base), q);
		}
		return error(404, null, "No content at " + p);
	}

	// ---- login, devices, accounts, tracking ------------------------------------------------------

	private Reply auth(Map<String, String> form) throws JSONException {
		String user = form.get("accountId");
		JSONArray customers = data.getJSONArray("customers");
		for (int i = 0; i < customers.length(); i++) {
			JSONObject customer = customers.getJSONObject(i);
			JSONArray accounts = customer.getJSONArray("accounts");
			for (int j = 0; j < accounts.length(); j++) {
				JSONObject account = accounts.getJSONObject(j);
				String accountId = account.getString("accountId");
				boolean primary = accountId.equals(customer.getString("primaryAccountId"));
				if (accountId.equals(user) || account.optString("login").equals(user)
						|| (primary && customer.getString("customerId").equals(user))) {
					if (!account.getString("password").equals(form.get("password"))) {
						break;
					}
					String token = UUID.randomUUID().toString();
					lastSession = new Session(customer, account);
					sessions.put(token, lastSession);
					Reply reply = json(200, new JSONObject().put("accountId", accountId).put("customerId", customer.getString("customerId")));
					reply.cookie = token;
					return reply;
				}
			}
		}
		return error(401, null, "Invalid user name or password");
	}

	/** Follow (and subscribe): 412 until the device is subscribed, the device limit gives 0002-1108. */
	private Reply follow(Session s, JSONObject info, boolean subscribe) throws JSONException {
		String mac = info.optString("MACAddress", info.optString("uuid"));
		String customerId = s.customer.getString("customerId");
		Device device = devices.get(mac);
		if (device == null || !device.customerId.equals(customerId)) {
			int count = 0;
			for (Device d : devices.values()) {
				count += d.customerId.equals(customerId) ? 1 : 0;
			}
			if (count >= s.customer.optInt("deviceLimit", Integer.MAX_VALUE)) {
				// Follow answers 403 here (the client maps the code to its device-limit message);
				// subscribe answers 412, the only other code the client reads an error from.
				return error(subscribe ? 412 : 403, "0002-1108", "The maximum number of devices is reached");
			} else if (!subscribe) {
				return error(412, null, "The device is not subscribed");
			}
			if (device == null) {
				device = new Device(mac, String.valueOf(++deviceSeq));
				devices.put(mac, device);
			}
			device.customerId = customerId;
		}
		device.info = info;
		if (subscribe) {
			return json(200, new JSONObject().put("device", device(device)));
		}
		JSONObject account = s.account;
		JSONObject parental = account.optJSONObject("parentalData");
		JSONObject followUp = new JSONObject()
				.put("device", device(device))
				.put("localization", data.getJSONObject("localization"))
				.put("userData", new JSONObject()
						.put("accountId", account.getString("accountId"))
						.put("hasVOD", account.optBoolean("hasVOD"))
						.put("parentalControlDefault", account.optBoolean("parentalControlDefault", true))
						.put("localizationId", s.customer.optString("localizationId", "default"))
						.put("pin", account.optString("pin"))
						.put("requiresPin", account.optBoolean("requiresPin", true))
						.put("parentalData", parental != null ? parental : new JSONObject()))
				.put("serverversion", data.optString("serverVersion"));
		String packageName = s.customer.getString("servicePackage");
		JSONArray packages = data.getJSONArray("servicePackages");
		for (int i = 0; i < packages.length(); i++) {
			if (packages.getJSONObject(i).getString("name").equals(packageName)) {
				JSONArray names = packages.getJSONObject(i).getJSONArray("features");
				JSONArray features = new JSONArray();
				for (int j = 0; j < names.length(); j++) {
					features.put(new JSONObject().put("name", names.getString(j)));
				}
				JSONObject pack = new JSONObject().put("name", packageName).put("features", new JSONObject().put("feature", features));
				followUp.put("servicePackages", new JSONObject().put("activePackage", packageName)
						.put("packages", new JSONObject().put("package", new JSONArray().put(pack))));
			}
		}
		if (data.has("deviceRecordData")) {
			followUp.put("deviceRecordData", new JSONObject().put("playTime", device.playTime).put("counter", device.counter)
					.put("timeInterval", data.getJSONObject("deviceRecordData").optInt("timeInterval", 120)));
		}
		for (String key : OPTIONAL) {
			followUp.putOpt(key, s.customer.has(key) ? s.customer.get(key) : data.opt(key));
		}
		if (rsEndPoint != null) {
			followUp.put("mobileRs", new JSONObject().put("endPoint", rsEndPoint).put("userName", account.optString("login")));
		}
		return json(200, new JSONObject().put("followUp", followUp));
	}

	private static JSONObject device(Device device) throws JSONException {
		return new JSONObject().put("customerId", device.customerId).put("deviceId", device.deviceId)
				.put("MACAddress", device.info.optString("MACAddress", device.mac))
				.putOpt("uuid", device.info.opt("uuid")).putOpt("IPAddress", device.info.opt("IPAddress"))
				.putOpt("clientCasId", device.info.opt("clientCasId"));
	}

	private Reply token(Session s) throws JSONException {
		JSONObject multiscreen = s.customer.has("multiscreenData") ? s.customer.getJSONObject("multiscreenData") : data.optJSONObject("multiscreenData");
		if (multiscreen == null || !multiscreen.optBoolean("multiscreenFlag")) {
			return error(404, null, "Multiscreen is not enabled");
		}
		JSONObject mscs = new JSONObject().put("multiScreenAddress", multiscreen.optString("multiScreenAddress"))
				.put("token", UUID.randomUUID().toString());
		return json(200, new JSONObject().put("followUp", new JSONObject().put("multiscreenData", mscs)));
	}

	private Reply tracking(JSONObject record) throws JSONException {
		for (Device device : devices.values()) {
			if (device.deviceId.equals(record.optString("deviceID"))) {
				device.playTime = record.optInt("playTime");
				device.counter = record.optInt("counter");
				return json(200, new JSONObject());
			}
		}
		return error(404, null, "Unknown device");
	}

	private Reply accounts(String mac) throws JSONException {
		Device device = devices.get(mac);
		JSONObject customer = device == null ? null : find("customers", "customerId", device.customerId);
		if (customer == null) {
			return error(404, null, "No customer for " + mac);
		}
		JSONArray list = new JSONArray();
		JSONArray accounts = customer.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			list.put(new JSONObject().put("login", a.optString("login")).put("accountId", a.getString("accountId"))
					.put("password", a.getString("password")).put("pin", a.optString("pin")));
		}
		return json(200, new JSONObject().put("customerInfo", new JSONObject().put("customerId", customer.getString("customerId"))
				.put("primaryAccountId", customer.getString("primaryAccountId")).put("accountList", new JSONObject().put("account", list))));
	}

	// ---- purchases, bookmarks, ASQ, promos, branding, streams --------------------------------------

	/** Free assets are paid at once; past the customer's purchaseLimit (assets asked for) the answer is 409 0001-1304. */
	private Reply purchase(Session s, String body) throws JSONException {
		JSONArray assets = data.getJSONArray("assets");
		for (int i = 0; i < assets.length(); i++) {
			int id = assets.getJSONObject(i).getInt("id");
			String uri = "/api/content/asset/" + id;
			if (body.contains("\"" + uri + "\"")) {
				if ("PAID".equals(purchases.get(id))) {
					return json(200, new JSONObject().put("errorMessage", new JSONObject().put("message", "ContentItem already purchased")));
				} else if (assets.getJSONObject(i).optDouble("price", 0) == 0) {
					markPaid(id);
					return json(200, new JSONObject().put("contentURI", uri).put("status", "PAID"));
				} else if (!purchases.containsKey(id) && purchases.size() >= s.customer.optInt("purchaseLimit", Integer.MAX_VALUE)) {
					return error(409, "0001-1304", "The purchase limit is reached");
				}
				purchases.put(id, "UNPAID");
				return json(200, new JSONObject().put("contentURI", uri).put("status", "UNPAID")
						.put("errorMessage", new JSONObject().put("message", "The purchase is UNPAID")));
			}
		}
		return error(404, null, "Unknown content");
	}

	private Reply bookmark(Session s, String p, String body) throws JSONException {
		String uri;
		String position;
		if (p.equals("/api/user/bookmarkcontent")) {
			uri = between(body, "<content>", "</content>");
			position = between(body, "<position>", "</position>");
		} else {
			String[] parts = p.split("/");
			if (parts.length != 6) {
				return error(404, null, "Not found");
			}
			uri = "/api/content/asset/" + parts[4];
			position = parts[5];
		}
		if (uri == null || position == null || object(uri, "", s) == null) {
			return error(404, null, "Unknown content");
		}
		bookmarks.put(s.account.getString("accountId") + " " + uri, toInt(position));
		return json(200, new JSONObject());
	}

	private Reply asq(Map<String, String> q) {
		String action = q.get("action");
		if ("GetBootParameters".equals(action)) {
			return new Reply(200, "text/plain", utf8(data.optString("bootParameters")));
		} else if ("PurchaseVOD".equals(action) || "PurchaseVODBundle".equals(action)) {
			int id = toInt(q.get("AssetID"));
			if (!"PAID".equals(purchases.get(id))) {
				purchases.put(id, "UNPAID");
			}
			return new Reply(200, "text/plain", utf8("status=" + purchases.get(id).toLowerCase(Locale.ROOT)));
		}
		return new Reply(404, "text/plain", utf8("status=unknown action"));
	}

	private Reply promos(String base) throws JSONException {
		JSONArray list = new JSONArray();
		JSONArray promos = data.optJSONArray("promos");
		for (int i = 0; promos != null && i < promos.length(); i++) {
			JSONObject promo = promos.getJSONObject(i);
			list.put(new JSONObject().put("uri", base + "/promoted/" + promo.getString("image")).put("duration", promo.getInt("duration")));
		}
		return json(200, contents(list));
	}

	/** The files of the data's "branding" folder (branding.json and the images it names) as a theme zip (and its MD5); none → 404. */
	private Reply branding(boolean md5) throws JSONException, IOException {
		if (!data.has("branding")) {
			return error(404, null, "No branding");
		}
		if (brandingZip == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			File[] files = new File(dataDir, data.getString("branding")).listFiles();
			Arrays.sort(files);
			for (File file : files) {
				ZipEntry entry = new ZipEntry(file.getName());
				entry.setTime(anchor);
				zip.putNextEntry(entry);
				zip.write(readAll(new FileInputStream(file)));
			}
			zip.close();
			brandingZip = bytes.toByteArray();
		}
		if (md5) {
			try {
				return new Reply(200, "text/plain", utf8(hex(MessageDigest.getInstance("MD5").digest(brandingZip))));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
		}
		return new Reply(200, "application/zip", brandingZip);
	}

	/** A tiny HLS playlist for any .m3u8 (a VOD one only once the asset is paid), null TS packets for segments. */
	private Reply stream(String p) {
		if (p.endsWith(".m3u8")) {
			String name = p.substring(p.lastIndexOf('/') + 1, p.length() - 5);
			if (p.startsWith("/streams/vod/") && !"PAID".equals(purchases.get(toInt(name)))) {
				return new Reply(404, "text/plain", utf8("Not purchased"));
			}
			StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n");
			for (int i = 0; i < 3; i++) {
				list.append("#EXTINF:10.0,\n").append(name).append('-').append(i).append(".ts\n");
			}
			if (!p.startsWith("/streams/live/")) {
				list.append("#EXT-X-ENDLIST\n");
			}
			return new Reply(200, "application/vnd.apple.mpegurl", utf8(list.toString()));
		} else if (p.endsWith(".ts")) {
			byte[] packets = new byte[188 * 4];
			for (int i = 0; i < packets.length; i += 188) {
				packets[i] = 0x47;
				packets[i + 1] = 0x1F;
				packets[i + 2] = (byte) 0xFF;
				packets[i + 3] = 0x10;
			}
			return new Reply(200, "video/mp2t", packets);
		}
		return new Reply(404, "text/plain", utf8("Not found"));
	}

	// ---- content -----------------------------------------------------------------------------------

	/** The object at a service-relative uri (channel, programme, category, asset, trailer), or null. */
	private JSONObject object(String uri, String base, Session s) throws JSONException {
		String[] p = uri.split("/");
		if (!uri.startsWith("/api/content/") || p.length < 5 || p.length > 6) {
			return null;
		}
		int id = toInt(p[4]);
		if (p.length == 6) {
			JSONObject asset = find("assets", id);
			if (!p[3].equals("asset") || !p[5].equals("trailer") || asset == null || !asset.optBoolean("trailer")) {
				return null;
			}
			return new JSONObject().put("contentType", "TRAILER").put("uri", uri).put("title", asset.getString("title") + " (trailer)")
					.put("contentId", id).put("trickPlay", true)
					.put("resource", new JSONObject().put("vsFile", base + "/streams/trailer/" + id + ".m3u8").put("protocol", "HLS"));
		} else if (p[3].equals("channel")) {
			JSONObject channel = find("channels", id);
			return channel == null ? null : channel(channel, base);
		} else if (p[3].equals("schedule")) {
			JSONObject channel = find("channels", id / 100);
			int index = id % 100 - 1;
			return channel == null || index < 0 || index >= channel.getJSONArray("programmes").length() ? null : programme(channel, index, base, s);
		} else if (p[3].equals("category")) {
			JSONObject category = find("categories", id);
			return category == null ? null : category(category);
		} else if (p[3].equals("asset")) {
			JSONObject asset = find("assets", id) != null ? find("assets", id) : clip(id);
			return asset == null ? null : asset(asset, base, s);
		} else if (p[3].matches("season|episode|movie|show")) {
			return series(p[3], id, base, s);
		}
		return null;
	}

	private JSONObject channel(JSONObject c, String base) throws JSONException {
		int id = c.getInt("id");
		String uri = "/api/content/channel/" + id;
		String stream = c.optString("stream");
		return copy(c, "TV_CHANNEL", uri, id, "id", "stream", "programmes", "catchupTv")
				.put("children", uri + "/schedule")
				.put("hlsUrl", stream.length() == 0 ? "" : base + stream)
				.put("channelRules", new JSONObject().put("catchupTv", c.optBoolean("catchupTv")).put("networkRecordable", false))
				.put("encrypted", false)
				.put("images", images(base, "channel/" + id, "CH_LOGO"));
	}

	/** Programme i of a channel: its times are the data's minute offsets from the anchor hour. */
	private JSONObject programme(JSONObject c, int i, String base, Session s) throws JSONException {
		JSONObject item = c.getJSONArray("programmes").getJSONObject(i);
		int id = c.getInt("id") * 100 + i + 1;
		String uri = "/api/content/schedule/" + id;
		long start = anchor + item.getLong("offset") * MINUTE;
		long end = start + item.getLong("duration") * MINUTE;
		boolean catchup = c.optBoolean("catchupTv");
		long expire = data.optInt("catchupDays", 7) * DAY / 1000;
		JSONObject o = copy(item, "TV_SCHEDULE", uri, id, "offset", "duration", "rating", "ratingLevel")
				.put("channelId", c.getInt("id")).put("programId", "P" + id)
				.put("startDateTime", start).put("endDateTime", end).put("duration", (end - start) / 1000)
				.put("catchupTv", catchup).put("restartTV", catchup).put("catchupTvExpire", catchup ? expire : -1)
				.put("episodic", item.has("episodeTitle"))
				.put("parentalLevel", parental(item, "TV", s));
		long now = System.currentTimeMillis();
		if (catchup && start <= now && now < start + expire * 1000) {
			o.put("cuTvUrl", base + "/streams/catchup/" + id + ".m3u8");
		}
		Integer position = s == null ? null : bookmarks.get(s.account.getString("accountId") + " " + uri);
		return o.put("bookmarkPosition", position == null ? 0 : position);
	}

	private JSONObject category(JSONObject c) throws JSONException {
		String uri = "/api/content/category/" + c.getInt("id");
		return copy(c, "CATEGORY", uri, c.getInt("id"), "id", "parent").put("children", uri + "/items");
	}

	private JSONObject asset(JSONObject a, String base, Session s) throws JSONException {
		int id = a.getInt("id");
		String uri = "/api/content/asset/" + id;
		JSONObject o = copy(a, "ASSET", uri, id, "id", "categories", "trailer", "director", "cast", "rating", "ratingLevel")
				.put("resourceId", "R" + id).put("trickPlay", true)
				.put("creditsFirstName", new JSONArray().put(new JSONObject().put("value", a.optString("director"))))
				.put("castFirstName", new JSONArray().put(new JSONObject().put("value", a.optString("cast"))))
				.put("parentalLevel", parental(a, "MOVIE", s))
				.put("images", images(base, "asset/" + id, "BROWSE", "DETAILS"));
		if (a.optBoolean("trailer")) {
			o.put("trailerUri", uri + "/trailer");
		}
		if ("PAID".equals(purchases.get(id))) {
			Integer position = s == null ? null : bookmarks.get(s.account.getString("accountId") + " " + uri);
			JSONObject resource = new JSONObject().put("vsFile", base + "/streams/vod/" + id + ".m3u8").put("encrypted", false)
					.put("bookmarkPosition", position == null ? 0 : position);
			if (a.optInt("rentTime") > 0) {
				resource.put("dueDate", paidAt.get(id) + a.getInt("rentTime") * DAY);
			}
			o.put("resource", resource);
		}
		return o;
	}

	/** Restricted when the item's rating level is above the account's limit (tvRating/movieRating; 0 = none). */
	private static JSONObject parental(JSONObject item, String type, Session s) throws JSONException {
		JSONObject limits = s == null ? null : s.account.optJSONObject("parentalData");
		int limit = limits == null ? 0 : limits.optInt(type.equals("TV") ? "tvRating" : "movieRating");
		int level = item.optInt("ratingLevel");
		return new JSONObject().put("rating", item.optString("rating")).put("ratingType", type)
				.put(type.equals("TV") ? "tvRatingId" : "movieRatingId", level).put("restricted", limit > 0 && level > limit);
	}

	private static JSONObject images(String base, String suffix, String... usages) throws JSONException {
		JSONArray list = new JSONArray();
		for (String usage : usages) {
			list.put(new JSONObject().put("usage", usage).put("URLprefix", base + "/images").put("URLsuffix", suffix)
					.put("imageSource", "edge").put("format", "png"));
		}
		return new JSONObject().put("image", list);
	}

	private List<JSONObject> channels(String base) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray channels = data.getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			list.add(channel(channels.getJSONObject(i), base));
		}
		return list;
	}

	private List<JSONObject> schedule(JSONObject c, String base, Session s) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < c.getJSONArray("programmes").length(); i++) {
			list.add(programme(c, i, base, s));
		}
		Collections.sort(list, BY_START);
		return list;
	}

	/** Programmes that overlap [dateFrom, dateTo); either bound may be absent. */
	private static List<JSONObject> window(List<JSONObject> programmes, Map<String, String> q) throws JSONException {
		long from = q.containsKey("dateFrom") ? Long.parseLong(q.get("dateFrom")) : Long.MIN_VALUE;
		long to = q.containsKey("dateTo") ? Long.parseLong(q.get("dateTo")) : Long.MAX_VALUE;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject p : programmes) {
			if (p.getLong("endDateTime") > from && p.getLong("startDateTime") < to) {
				list.add(p);
			}
		}
		return list;
	}

	/** A category's sub-categories first, then its assets (and its numbered "clips"); parent -1 gives the top categories. */
	private List<JSONObject> categoryItems(int parent, Session s, String base) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray categories = data.getJSONArray("categories");
		for (int i = 0; i < categories.length(); i++) {
			if (categories.getJSONObject(i).optInt("parent", -1) == parent) {
				list.add(category(categories.getJSONObject(i)));
			}
		}
		JSONArray assets = data.getJSONArray("assets");
		for (int i = 0; i < assets.length(); i++) {
			JSONArray in = assets.getJSONObject(i).getJSONArray("categories");
			for (int j = 0; j < in.length(); j++) {
				if (in.getInt(j) == parent) {
					list.add(asset(assets.getJSONObject(i), base, s));
				}
			}
		}
		JSONObject category = find("categories", parent);
		for (int i = 1; category != null && i <= category.optInt("clips"); i++) {
			list.add(asset(clip(parent * 1000 + i), base, s));
		}
		return list;
	}

	/** Clip i of a category with "clips": asset id = category id * 1000 + i. */
	private JSONObject clip(int id) throws JSONException {
		JSONObject category = find("categories", id / 1000);
		if (category == null || id % 1000 < 1 || id % 1000 > category.optInt("clips")) {
			return null;
		}
		return new JSONObject().put("id", id).put("title", category.getString("title") + " " + id % 1000).put("price", 0.99).put("runtime", 600);
	}

	/** Recommended assets (id -1): those the account has no bookmark on; for an asset: the others in its categories. */
	private List<JSONObject> recommendations(Session s, int id, String base) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONObject seen = find("assets", id);
		JSONArray assets = data.getJSONArray("assets");
		for (int i = 0; i < assets.length(); i++) {
			JSONObject a = assets.getJSONObject(i);
			boolean related = false;
			for (int j = 0; seen != null && a != seen && j < a.getJSONArray("categories").length(); j++) {
				for (int k = 0; k < seen.getJSONArray("categories").length(); k++) {
					related |= a.getJSONArray("categories").getInt(j) == seen.getJSONArray("categories").getInt(k);
				}
			}
			if (id < 0 ? !bookmarks.containsKey(s.account.getString("accountId") + " /api/content/asset/" + a.getInt("id")) : related) {
				list.add(asset(a, base, s));
			}
		}
		return list;
	}

	/** VOD: assets whose title or description holds the text. LIVE_TV: programmes from dateFrom (catch-up ones from ctvDateFrom), then their seasons, films and shows. */
	private List<JSONObject> search(String type, Map<String, String> q, String base, Session s) throws JSONException {
		String text = q.containsKey("searchText") ? q.get("searchText").toLowerCase(Locale.ROOT) : "";
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (type.equals("VOD")) {
			JSONArray assets = data.getJSONArray("assets");
			for (int i = 0; i < assets.length(); i++) {
				if (matches(assets.getJSONObject(i), text)) {
					list.add(asset(assets.getJSONObject(i), base, s));
				}
			}
		} else if (type.equals("LIVE_TV")) {
			long from = q.containsKey("dateFrom") ? Long.parseLong(q.get("dateFrom")) : System.currentTimeMillis();
			JSONArray channels = data.getJSONArray("channels");
			for (int i = 0; i < channels.length(); i++) {
				JSONObject channel = channels.getJSONObject(i);
				long since = channel.optBoolean("catchupTv") && q.containsKey("ctvDateFrom")
						? Math.max(Long.parseLong(q.get("ctvDateFrom")), System.currentTimeMillis() - data.optInt("catchupDays", 7) * DAY) : from;
				for (int j = 0; j < channel.getJSONArray("programmes").length(); j++) {
					JSONObject programme = programme(channel, j, base, s);
					if (programme.getLong("endDateTime") > since && matches(channel.getJSONArray("programmes").getJSONObject(j), text)) {
						list.add(programme);
					}
				}
			}
			Collections.sort(list, BY_START);
			List<String> groups = new ArrayList<String>();
			for (int i = 0, n = list.size(); i < n; i++) {
				JSONObject group = kind(list.get(i)) == null ? null : series(kind(list.get(i)), list.get(i).getInt("contentId"), base, s);
				if (group != null && !groups.contains(group.getString("uri"))) {
					groups.add(group.getString("uri"));
					list.add(group);
				}
			}
		}
		return list;
	}

	/** What a programme belongs to: a season (it has a season number), a film (a year) or a show (an episode title); else null. */
	private static String kind(JSONObject item) {
		return item.has("seasonNumber") ? "season" : item.has("year") ? "movie" : item.has("episodeTitle") ? "show" : null;
	}

	/** The programmes of the same kind and title as the item (and season; for an episode also its number), by start. */
	private List<JSONObject> members(JSONObject item, boolean episode, String base, Session s) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray channels = data.getJSONArray("channels");
		for (int i = 0; i < channels.length(); i++) {
			JSONArray programmes = channels.getJSONObject(i).getJSONArray("programmes");
			for (int j = 0; j < programmes.length(); j++) {
				JSONObject p = programmes.getJSONObject(j);
				if (kind(item).equals(kind(p)) && p.getString("title").equals(item.getString("title"))
						&& p.optString("seasonNumber").equals(item.optString("seasonNumber"))
						&& (!episode || p.optString("episodeNumber").equals(item.optString("episodeNumber")))) {
					list.add(programme(channels.getJSONObject(i), j, base, s));
				}
			}
		}
		Collections.sort(list, BY_START);
		return list;
	}

	/**
	 * The season, episode, film or show (kind) that programme id belongs to, named by the lowest id of its programmes: a season
	 * lists its episodes; an episode, film or show lists its airings by source.
	 */
	private JSONObject series(String kind, int id, String base, Session s) throws JSONException {
		JSONObject channel = find("channels", id / 100);
		int index = id % 100 - 1;
		if (channel == null || index < 0 || index >= channel.getJSONArray("programmes").length()) {
			return null;
		}
		JSONObject item = channel.getJSONArray("programmes").getJSONObject(index);
		String own = kind(item);
		if (own == null || !(kind.equals(own) || kind.equals("episode") && own.equals("season"))) {
			return null;
		}
		List<JSONObject> members = members(item, kind.equals("episode"), base, s);
		JSONObject o = new JSONObject().put("contentType", kind.toUpperCase(Locale.ROOT)).put("uri", "/api/content/" + kind + "/" + lowest(members))
				.put("title", item.getString("title")).put("description", item.optString("description"))
				.put("parentalLevel", members.get(0).get("parentalLevel")).put("images", images(base, kind + "/" + lowest(members), "BROWSE", "DETAILS"));
		if (kind.equals("season")) {
			JSONArray episodes = new JSONArray();
			List<String> numbers = new ArrayList<String>();
			for (JSONObject m : members) {
				if (!numbers.contains(m.optString("episodeNumber"))) {
					numbers.add(m.optString("episodeNumber"));
					episodes.put(series("episode", m.getInt("contentId"), base, s));
				}
			}
			return o.put("number", toInt(item.getString("seasonNumber"))).put("episodes", new JSONObject().put("episode", episodes));
		} else if (kind.equals("episode")) {
			o.put("title", item.optString("episodeTitle")).put("number", toInt(item.optString("episodeNumber")))
					.put("season", new JSONObject().put("uri", "/api/content/season/" + lowest(members(item, false, base, s)))
							.put("title", item.getString("title")).put("number", toInt(item.getString("seasonNumber"))));
		}
		return o.put("duration", item.getInt("duration") * 60).put("productionYear", item.optString("year"))
				.put("sources", new JSONObject().put("source", sources(members)));
	}

	private static int lowest(List<JSONObject> programmes) throws JSONException {
		int id = Integer.MAX_VALUE;
		for (JSONObject p : programmes) {
			id = Math.min(id, p.getInt("contentId"));
		}
		return id;
	}

	/** Airings by source: running now LIVE_TV, to come FUTURE_LIVE_TV, past with a catch-up stream CATCHUP_TV. */
	private static JSONArray sources(List<JSONObject> programmes) throws JSONException {
		Map<String, JSONArray> byType = new LinkedHashMap<String, JSONArray>();
		long now = System.currentTimeMillis();
		for (JSONObject p : programmes) {
			String type = p.getLong("startDateTime") > now ? "FUTURE_LIVE_TV" : p.getLong("endDateTime") > now ? "LIVE_TV" : p.has("cuTvUrl") ? "CATCHUP_TV" : null;
			if (type != null) {
				if (!byType.containsKey(type)) {
					byType.put(type, new JSONArray());
				}
				byType.get(type).put(p);
			}
		}
		JSONArray list = new JSONArray();
		for (Map.Entry<String, JSONArray> e : byType.entrySet()) {
			list.put(new JSONObject().put("type", e.getKey()).put("content", e.getValue()));
		}
		return list;
	}

	private static boolean matches(JSONObject item, String text) {
		return item.optString("title").toLowerCase(Locale.ROOT).contains(text)
				|| item.optString("episodeTitle").toLowerCase(Locale.ROOT).contains(text)
				|| item.optString("description").toLowerCase(Locale.ROOT).contains(text);
	}

	private List<JSONObject> bulk(JSONObject body, String base, Session s) throws JSONException {
		Object uris = body.getJSONObject("multibrowse").getJSONObject("urilist").get("uri");
		JSONArray array = uris instanceof JSONArray ? (JSONArray) uris : new JSONArray().put(uris);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = object(array.getString(i), base, s);
			if (object != null) {
				list.add(object);
			}
		}
		return list;
	}

	// ---- helpers -----------------------------------------------------------------------------------

	/** A copy of a data item's own keys (less the skipped ones) with contentType, uri and contentId set. */
	private static JSONObject copy(JSONObject source, String type, String uri, int id, String... skip) throws JSONException {
		JSONObject o = new JSONObject();
		List<String> skipped = Arrays.asList(skip);
		for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (!skipped.contains(key)) {
				o.put(key, source.get(key));
			}
		}
		return o.put("contentType", type).put("uri", uri).put("contentId", id);
	}

	/** Paging as the client asks for it: page (from 0) and size; without them, everything. */
	private static Reply page(List<JSONObject> items, Map<String, String> q) throws JSONException {
		int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : items.size();
		long first = q.containsKey("page") ? (long) Integer.parseInt(q.get("page")) * size : 0;
		JSONArray array = new JSONArray();
		for (long i = first; i < Math.min(items.size(), first + size); i++) {
			array.put(items.get((int) i));
		}
		return json(200, contents(array));
	}

	private static JSONObject contents(Object list) throws JSONException {
		JSONArray array = list instanceof JSONArray ? (JSONArray) list : new JSONArray((List<?>) list);
		return new JSONObject().put("contents", new JSONObject().put("content", array));
	}

	private JSONObject find(String list, int id) throws JSONException {
		return find(list, "id", String.valueOf(id));
	}

	private JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray array = data.getJSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).optString(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	private static Reply json(int code, JSONObject body) {
		return new Reply(code, "application/json; charset=utf-8", utf8(body.toString()));
	}

	private static Reply error(int code, String errorCode, String message) throws JSONException {
		return json(code, new JSONObject().put("MinervaError", new JSONObject().putOpt("code", errorCode)
				.put("name", "EdgeError").put("message", message).put("additionalMessage", "")));
	}

	/** "a=1&b=2" to a map of decoded values. */
	private static Map<String, String> params(String text) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static String between(String text, String open, String close) {
		int start = text.indexOf(open);
		int end = text.indexOf(close);
		return start < 0 || end < start ? null : text.substring(start + open.length(), end).trim();
	}

	private static int toInt(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static byte[] utf8(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format(Locale.US, "%02x", b & 0xFF));
		}
		return text.toString();
	}

	private static byte[] unhex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
