package com.vallenex.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Implement this class in order to listen for playback status and send event codes.
 *
 * @param <T> type of activity which has to be notified
 */
public abstract class AbsPlaybackHandler<T extends Activity> extends Handler {
	/** Normal playback */
	public static final int START_PLAYBACK = 0x00000000;
	/** Playback is about to finish */
	public static final int STOP_PLAYBACK = 0x00000001;
	/** This is sent whenever some EPG/parental info changes and parental check is to be repeated again */
	public static final int RECHECK_PARENTAL = 0x7fffffff;
	
	/** Request to send Start Play event for the given asset */
	public static final int SEND_START_PLAY_EVENT = 0x00000003;
	/** Request to send Stop Play event for the given asset */
	public static final int SEND_STOP_PLAY_EVENT = 0x00000004;
	
	/** Notification as response to Pull command */
	public static final int NOTIFY_MSE_COMMAND_STATUS = 0x00000005;
	/** Used to autotune CAS based devices */
	public static final int AUTOTUNE = 0x00000006;

	/** Request to send pull command sent event */
	public static final int PULL_COMMAND_SENT = 0x00000007;
	
	private WeakReference<T> mActivity;
	
	/** Constructor. Typically called with "this" 
	 * @param activity Activity to notify on playback events
	 */
	public AbsPlaybackHandler(T activity){
		// Weak reference keeps a pending message from holding a destroyed activity in memory.
		mActivity = new WeakReference<T>(activity);
	}
	
	/** Implementation method used to provide required logic in order to respond to requested event. DO NOT CALL DIRECTLY */
	public abstract void onMessageReceived(T activity, Message msg);
	
	/** Passes the message on as long as the activity is still alive */
	@Override
	public final void handleMessage(Message msg){
		// Messages arriving after the activity is collected are dropped silently.
		T activity = mActivity.get();
		if(activity != null){
			onMessageReceived(activity, msg);
		}
	}
}
