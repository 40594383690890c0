package com.vallenex.android.multiscreen;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class TranscodedContent {
	String uri;
	String playbackUrl;

	/**
	 * All keys are required, and a missing one throws JSONException. An unknown Protocol throws
	 * MalformedURLException.
	 */
	TranscodedContent(JSONObject json) throws JSONException, MalformedURLException {
		uri = json.getString("URI");

		JSONObject transcoded = json.getJSONObject("Transcoding");
		String protocol = transcoded.getString("Protocol");
		String address = transcoded.getString("VideoServerIp");
		int port = transcoded.getInt("VideoServerPort");
		String transcodedUri = transcoded.getString("URI");

		URL playback = new URL(protocol, address, port, transcodedUri);
		playbackUrl = playback.toExternalForm();
	}
}
