package com.vallenex.android.utils;

import android.util.Log;

/**
 * Application logger; writes through {@link android.util.Log}.
 *
 */
public final class ItvLog {

	/**
	 * Only static methods; this class is never instantiated.
	 */
	private ItvLog() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}

	public static void wtf(String tag, String msg) {
		Log.wtf(tag, msg);
	}

	/**
	 * Private data (e.g. playback URLs): written only when verbose logging is enabled for the tag.
	 */
	public static void p(String tag, String msg) {
		// isLoggable defaults to INFO, so these lines are dropped unless verbose logging is
		// enabled for the tag on the device.
		if (Log.isLoggable(tag, Log.VERBOSE)) {
			Log.v(tag, msg);
		}
	}
}
