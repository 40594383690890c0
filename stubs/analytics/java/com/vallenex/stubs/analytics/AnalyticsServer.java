// Stand-in for the analytics server (AnalyticsWS), which can't be had: a small working replacement
// for tests to start in-process. It speaks what the app's analytics.AnalyticsManager speaks:
// getUUID answers the server time in seconds; ingest checks the "chk" header (md5 of the key the
// Edge hands out in follow's "analytics", followed by the "token" header), stores the events of a
// batch that passes and answers the server time; a batch that fails gets 403. Plain http only.
package com.vallenex.stubs.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsServer implements HttpHandler {

	private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent";

	private final String key;
	/** The eventHeader of every accepted batch, each holding its "event" array. */
	private final List<JSONObject> batches = new ArrayList<JSONObject>();
	private int rejected;
	private HttpServer server;

	public AnalyticsServer(String key) {
		this.key = key;
	}

	/** Serves on 127.0.0.1:port (0 picks a free port). */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(SERVICE, this);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
		}
		server = null;
	}

	/** What the Edge hands out as follow's "analytics" for this server (timeout in minutes). */
	public synchronized JSONObject followData(int maxEvents, int timeout) throws JSONException {
		return new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(server.getAddress().getPort()))
				.put("key", key).put("maxEvents", maxEvents).put("timeout", timeout).put("version", "2.0");
	}

	/** The accepted batches' headers (with their events), oldest first. */
	public synchronized List<JSONObject> batches() {
		return new ArrayList<JSONObject>(batches);
	}

	/** Every accepted event, oldest first. */
	public synchronized List<JSONObject> events() throws JSONException {
		List<JSONObject> events = new ArrayList<JSONObject>();
		for (JSONObject batch : batches) {
			JSONArray list = batch.getJSONArray("event");
			for (int i = 0; i < list.length(); i++) {
				events.add(list.getJSONObject(i));
			}
		}
		return events;
	}

	/** Batches refused for a wrong or missing checksum. */
	public synchronized int rejected() {
		return rejected;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		int code = 200;
		synchronized (this) {
			if (path.equals(SERVICE + "/ingest") && exchange.getRequestMethod().equals("POST")) {
				String token = exchange.getRequestHeaders().getFirst("token");
				String chk = exchange.getRequestHeaders().getFirst("chk");
				try {
					if (token != null && md5(key + token).equalsIgnoreCase(chk)) {
						batches.add(new JSONObject(new String(body, "UTF-8")).getJSONObject("eventHeader"));
					} else {
						rejected++;
						code = 403;
					}
				} catch (JSONException e) {
					code = 400;
				}
			} else if (!path.equals(SERVICE + "/getUUID")) {
				code = 404;
			}
		}
		byte[] reply = String.valueOf(System.currentTimeMillis() / 1000).getBytes("UTF-8");
		// The app sends "Connection: close": saying it back keeps the JDK server from resetting the next request.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(code, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
		exchange.close();
	}

	private static String md5(String text) throws IOException {
		try {
			String hex = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("US-ASCII"))).toString(16);
			while (hex.length() < 32) {
				hex = "0" + hex;
			}
			return hex;
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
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
}
