/*
 * Builds pipe-separated command strings for the set-top box by joining fields with "|". Every
 * string starts with a command name and the customer id from StbManager. All methods are static
 * and keep no state of their own.
 */
package com.vallenex.android.multiscreen.messagefactory;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.multiscreen.StbManager;

public class PipeMessageFactory extends AbsMessageFactory {

	//All commands are [command type]|[customer id]|[sudden data]|[some more data]....
	private static final String HELLO_CMD = "MSE_cmd_Hello";
	private static final String PULL_CMD = "MSE_cmd_PullContent";
	private static final String PUSH_CMD = "MSE_cmd_PushContent";
	private static final String REMOTE_KEY_CMD = "MSE_cmd_RemoteKey";
	private static final String STOP_CMD = "MSE_cmd_StopPlayback";


	public static String newHelloMessage() {
		// Hello carries the device name and the enum name of StbManager.deviceType; a null
		// deviceType throws NullPointerException here.
		return HELLO_CMD + "|" + StbManager.customerId + "|" + StbManager.deviceName + "|" + StbManager.deviceType.name();
	}

	public static String newPullMessage(Integer commandId) {
		return PULL_CMD + "|" + StbManager.customerId + "|" + commandId;
	}

	public static String newPushMessage(String url, Integer startPos, Integer commandId, String app) {
		// String concatenation turns a null field into the text null, e.g. a null startPos with
		// command id 7 ends in "|null|7".
		return PUSH_CMD + "|" + StbManager.customerId + "|" + url + "|" + startPos+ "|" + commandId;
	}

	public static String newRemoteKeyMessage(ItvScreenRemoteKey key, Integer commandId) {
		// The third field is the key code returned by ItvScreenRemoteKey.getKeyCode for this key.
		return REMOTE_KEY_CMD + "|" + StbManager.customerId + "|" + ItvScreenRemoteKey.getKeyCode(key);
	}

	public static String newStopCommand(Integer commandId) {
		return STOP_CMD + "|" + StbManager.customerId + "|" + commandId;
	}

}
