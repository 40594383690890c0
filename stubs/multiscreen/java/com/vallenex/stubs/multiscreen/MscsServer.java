// Stand-in for the multiscreen server (MSCS), which can't be had: a small working replacement for
// tests to start in-process. It speaks the protocol of the app's MscsHttpCommunicator (plain http,
// POST with a JSON body, under "/mscs/"): register/, list/ (the caller's customer, less the caller),
// read/ (a long poll: held until something waits for the device; code 350 when the device list
// changed), write/ (routes a payload to the receiver's read/) and unregister/. A device keeps the
// token it registered with; later calls must bring it.
package com.vallenex.stubs.multiscreen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MscsServer implements HttpHandler {

	private static final String ROOT = "/mscs/";
	/** How long a read/ is held with nothing for the device (the app's read timeout is 90 s). */
	private static final long HOLD = 20000;

	private static final class Device {
		final String id;
		final String token;
		final String customerId;
		final String name;
		final String type;
		/** Payload list entries waiting for the device's read/. */
		final List<JSONObject> waiting = new ArrayList<JSONObject>();

		Device(JSONObject r) throws JSONException {
			id = r.getString("deviceID");
			token = r.getString("token");
			customerId = r.getString("customerID");
			name = r.optString("deviceName");
			type = r.getString("deviceType");
		}
	}

	private final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	private HttpServer server;
	private ExecutorService threads;

	/** Serves on 127.0.0.1:port (0 picks a free port). */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ROOT, this);
		threads = Executors.newCachedThreadPool();
		server.setExecutor(threads);
		server.start();
	}

	/** The address the Edge gives the app ("multiScreenAddress"), ending in "/". */
	public synchronized String getAddress() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
	}

	public void stop() {
		HttpServer s;
		synchronized (this) {
			s = server;
			server = null;
			devices.clear();
			notifyAll();
		}
		if (s != null) {
			s.stop(0);
			threads.shutdownNow();
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		String body = "";
		try {
			JSONObject request = new JSONObject(read(exchange.getRequestBody()));
			String path = exchange.getRequestURI().getPath().substring(ROOT.length());
			if (path.equals("register/")) {
				register(new Device(request));
			} else {
				Device caller = caller(request);
				if (caller == null) {
					code = 401;
				} else if (path.equals("list/")) {
					body = list(caller).toString();
				} else if (path.equals("read/")) {
					JSONArray payloads = take(caller);
					body = payloads.length() == 0 ? "" : new JSONObject().put("payloadList", payloads).toString();
				} else if (path.equals("write/")) {
					code = write(caller, request.getString("receiverDeviceID"), request.getString("payload")) ? 200 : 404;
				} else if (path.equals("unregister/")) {
					unregister(caller);
				} else {
					code = 404;
				}
			}
		} catch (JSONException e) {
			code = 400;
		} catch (InterruptedException e) {
			code = 503;
		}
		byte[] bytes = body.getBytes("UTF-8");
		// The app asks for "Connection: close"; without saying it back, the JDK's server now and
		// then resets the connection (the request is lost).
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
		exchange.close();
	}

	private synchronized Device caller(JSONObject request) {
		Device device = devices.get(request.optString("deviceID"));
		return device != null && device.token.equals(request.optString("token")) ? device : null;
	}

	/** A new registration of a device id replaces the old one; the customer's other devices hear of it. */
	private synchronized void register(Device device) throws JSONException {
		devices.put(device.id, device);
		listChanged(device);
	}

	private synchronized void unregister(Device device) throws JSONException {
		devices.remove(device.id);
		listChanged(device);
	}

	private void listChanged(Device changed) throws JSONException {
		for (Device d : devices.values()) {
			if (d != changed && d.customerId.equals(changed.customerId)) {
				d.waiting.add(new JSONObject().put("code", 350));
			}
		}
		notifyAll();
	}

	private synchronized JSONObject list(Device caller) throws JSONException {
		JSONArray list = new JSONArray();
		for (Device d : devices.values()) {
			if (d != caller && d.customerId.equals(caller.customerId)) {
				list.put(new JSONObject().put("deviceID", d.id).put("deviceType", d.type).put("deviceName", d.name));
			}
		}
		return new JSONObject().put("deviceIDList", list);
	}

	private synchronized boolean write(Device sender, String receiverId, String payload) throws JSONException {
		Device receiver = devices.get(receiverId);
		if (receiver == null || !receiver.customerId.equals(sender.customerId)) {
			return false;
		}
		receiver.waiting.add(new JSONObject().put("code", 200).put("payload", payload));
		notifyAll();
		return true;
	}

	/** Waits up to HOLD for something for the device, then hands over all of it (maybe nothing). */
	private synchronized JSONArray take(Device device) throws InterruptedException {
		long end = System.currentTimeMillis() + HOLD;
		while (device.waiting.isEmpty() && devices.get(device.id) == device && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		JSONArray payloads = new JSONArray();
		for (Iterator<JSONObject> i = device.waiting.iterator(); i.hasNext(); i.remove()) {
			payloads.put(i.next());
		}
		return payloads;
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
