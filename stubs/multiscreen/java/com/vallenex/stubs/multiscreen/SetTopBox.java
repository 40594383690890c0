// Stand-in for a set-top box of the customer, which can't be had: it registers with the MSCS
// stand-in as an "STB" and speaks the MSE JSON messages the app speaks. It sends a Hello with its
// capabilities (Push, Pull, Remote, Transcoding) to each device the MSCS lists; answers PushContent
// with a Notification (STANDBY while in standby, else OK, and it plays the content), PullContent
// with a PushContent of what it plays (Notification NO_CONTENT when nothing), GetContent with
// ContentAvailable (a stream of its video server on 127.0.0.1); it records the RemoteKey codes and
// every message it gets. It can also be heard on the local network: on its own loopback address,
// port 7878, where it greets the app and answers in UDP datagrams.
package com.vallenex.stubs.multiscreen;

import com.vallenex.android.constants.PlayStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetTopBox {

	/** The MSE port, for listening and as destination. */
	private static final int MSE_PORT = 7878;

	private final String mscs;
	private final String customerId;
	private final String deviceId;
	private final String name;
	/** Port of the video server (on 127.0.0.1) that serves its transcoded streams. */
	private final int videoPort;
	private final String token = UUID.randomUUID().toString();
	private final List<JSONObject> received = new ArrayList<JSONObject>();
	private final List<Integer> keys = new ArrayList<Integer>();
	/** Devices that had our Hello. */
	private final Set<String> greeted = new HashSet<String>();
	private String playing;
	private boolean standby;
	private volatile boolean running;
	private DatagramSocket udp;

	public SetTopBox(String mscsAddress, String customerId, String deviceId, String name, int videoPort) {
		this.mscs = mscsAddress;
		this.customerId = customerId;
		this.deviceId = deviceId;
		this.name = name;
		this.videoPort = videoPort;
	}

	/** Registers, greets the devices listed, and reads its messages until stop. */
	public void start() throws IOException, JSONException {
		post("register/", new JSONObject().put("token", token).put("deviceID", deviceId).put("customerID", customerId)
				.put("deviceName", name).put("deviceType", "STB"));
		running = true;
		greetNew();
		new Thread("STB " + name) {
			@Override
			public void run() {
				while (running) {
					try {
						String body = post("read/", new JSONObject().put("token", token).put("deviceID", deviceId));
						JSONArray list = body.length() == 0 ? new JSONArray() : new JSONObject(body).getJSONArray("payloadList");
						for (int i = 0; i < list.length(); i++) {
							if (list.getJSONObject(i).getInt("code") == 350) {
								greetNew();
							} else {
								handle(new JSONObject(list.getJSONObject(i).getString("payload")), null);
							}
						}
					} catch (Exception e) {
						pause();
					}
				}
			}
		}.start();
	}

	/** Listens on own:7878 (not on the MSCS) and sends its Hello to the app at app:7878. */
	public void listen(InetAddress own, InetAddress app) throws IOException, JSONException {
		udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress(own, MSE_PORT));
		final DatagramSocket socket = udp;
		new Thread("STB " + name + " UDP") {
			@Override
			public void run() {
				byte[] buffer = new byte[1000];
				while (!socket.isClosed()) {
					try {
						DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
						socket.receive(packet);
						handle(new JSONObject(new String(packet.getData(), 0, packet.getLength(), "UTF-8")), packet.getAddress());
					} catch (Exception e) {
						// closed, or not a JSON message
					}
				}
			}
		}.start();
		reply(app, null, hello());
	}

	public void stop() {
		if (udp != null) {
			udp.close();
		}
		running = false;
		try {
			post("unregister/", new JSONObject().put("token", token).put("deviceID", deviceId));
		} catch (Exception e) {
			// the MSCS is gone already
		}
	}

	public synchronized void setStandby(boolean standby) {
		this.standby = standby;
	}

	/** The uri it plays, or null. */
	public synchronized String playing() {
		return playing;
	}

	public synchronized void play(String uri) {
		playing = uri;
	}

	public synchronized List<Integer> keys() {
		return new ArrayList<Integer>(keys);
	}

	/** The messages with this Command it got so far, oldest first. */
	public synchronized List<JSONObject> received(String command) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject m : received) {
			if (m.optString("Command").equals(command)) {
				list.add(m);
			}
		}
		return list;
	}

	/** Pushes content to another device; returns the RandomNum. */
	public String push(String receiver, String uri) throws IOException, JSONException {
		String random = String.valueOf(new Random().nextInt(65535));
		send(receiver, message("PushContent").put("ContentType", "BACKOFFICE").put("URI", uri).put("Position", "0").put("RandomNum", random));
		return random;
	}

	/** Asks another device for what it plays; returns the RandomNum. */
	public String pull(String receiver) throws IOException, JSONException {
		String random = String.valueOf(new Random().nextInt(65535));
		send(receiver, message("PullContent").put("RandomNum", random));
		return random;
	}

	/** Handles a message got from the MSCS (address null) or from this address on the local network. */
	private void handle(JSONObject m, InetAddress address) throws IOException, JSONException {
		String command = m.getString("Command");
		String from = m.getString("DeviceID");
		String random = m.optString("RandomNum");
		String uri;
		boolean asleep;
		synchronized (this) {
			received.add(m);
			if (command.equals("PushContent") && !standby) {
				playing = m.getString("URI");
			} else if (command.equals("RemoteKey")) {
				keys.add(m.getInt("KeyCode"));
			}
			uri = playing;
			asleep = standby;
		}
		if (command.equals("PushContent")) {
			reply(address, from, notification(asleep ? PlayStatus.STANDBY : PlayStatus.OK, random));
		} else if (command.equals("PullContent")) {
			reply(address, from, uri == null ? notification(PlayStatus.NO_CONTENT, random)
					: message("PushContent").put("ContentType", "BACKOFFICE").put("URI", uri).put("Position", "0").put("RandomNum", random));
		} else if (command.equals("GetContent")) {
			String asked = m.getString("URI");
			reply(address, from, message("ContentAvailable").put("URI", asked).put("RandomNum", random).put("Transcoding", new JSONObject()
					.put("Protocol", "http").put("VideoServerIp", "127.0.0.1").put("VideoServerPort", videoPort)
					.put("URI", "/streams/transcoded" + asked.substring(asked.lastIndexOf('/')) + ".m3u8")));
		}
	}

	/** Sends our Hello, with the capabilities, to each listed device that has not had it. */
	private void greetNew() throws IOException, JSONException {
		JSONArray list = new JSONObject(post("list/", new JSONObject().put("token", token).put("deviceID", deviceId)
				.put("customerID", customerId).put("deviceName", name).put("deviceType", "STB"))).getJSONArray("deviceIDList");
		Set<String> listed = new HashSet<String>();
		for (int i = 0; i < list.length(); i++) {
			listed.add(list.getJSONObject(i).getString("deviceID"));
		}
		synchronized (this) {
			greeted.retainAll(listed);
			listed.removeAll(greeted);
			greeted.addAll(listed);
		}
		for (String device : listed) {
			send(device, hello());
		}
	}

	private JSONObject hello() throws JSONException {
		JSONArray capabilities = new JSONArray()
				.put(new JSONObject().put("CapabilityName", "Push"))
				.put(new JSONObject().put("CapabilityName", "Pull"))
				.put(new JSONObject().put("CapabilityName", "Remote"))
				.put(new JSONObject().put("CapabilityName", "Transcoding")
						.put("CapabilityFeatures", new JSONObject().put("AvailableTranscoderStreams", 2)));
		return message("Hello").put("Type", "STB").put("DeviceName", name).put("DeviceCapabilities", capabilities);
	}

	/** To a device on the local network (address:7878), else through the MSCS. */
	private void reply(InetAddress address, String receiver, JSONObject payload) throws IOException, JSONException {
		if (address == null) {
			send(receiver, payload);
		} else {
			byte[] bytes = payload.toString().getBytes("UTF-8");
			udp.send(new DatagramPacket(bytes, bytes.length, address, MSE_PORT));
		}
	}

	private JSONObject message(String command) throws JSONException {
		return new JSONObject().put("Command", command).put("ProtocolVersion", "2.0").put("CustomerID", customerId).put("DeviceID", deviceId);
	}

	private JSONObject notification(PlayStatus status, String random) throws JSONException {
		return message("Notification").put("PlayStatus", String.valueOf(status.getValue())).put("RandomNum", random);
	}

	private void send(String receiver, JSONObject payload) throws IOException, JSONException {
		post("write/", new JSONObject().put("token", token).put("deviceID", deviceId).put("receiverDeviceID", receiver)
				.put("payload", payload.toString()));
	}

	private String post(String path, JSONObject body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(mscs + path).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setReadTimeout(60000);
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != 200) {
				throw new IOException(path + " answered " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

	private void pause() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			running = false;
		}
	}
}
