/*
 * Bottom control bar for an HlsPlayer with play/pause, stop, rewind, fast-forward, fullscreen and
 * a seek bar. Clicks act on the tag of the pressed view and call the player or its PlayerManager,
 * and most clicks and seeks restart a 5-second auto-hide. A Handler drives the bar: message 0
 * hides it and ends polling, and message 1 refreshes position and time each second while shown.
 * setHlsPlayer must run first, because show, hide and every listener use the player and the parent
 * it supplies.
 */
package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

public class HlsMediaController {

	private final static String TAG = HlsMediaController.class.getSimpleName();
	/**
	 * 100 dp converted to pixels once per instance and used as the bar height in setHlsPlayer.
	 */
	private final int CONTROLLER_HEIGHT = LayoutUtils.dpToPixels(100);

	private HlsPlayer mHlsPlayer;
	private LinearLayout mHlsMediaController;
	/**
	 * Static, so all instances share the parent set by the most recent setHlsPlayer call.
	 */
	private static RelativeLayout parentView;

	private ImageView rewButton, pauseResumeButton, ffButton, stopButton, fullscreenButton;
	private SeekBar seekBar;

	/**
	 * True while the user drags the thumb; it blocks polling updates and seeks on progress change,
	 * so the thumb is not moved under the finger.
	 */
	private boolean seekBarLocked;
	private boolean shown;
	private int videoDuration;
	private static boolean isFullSize;

	private View mToggle;// element hidden together with the controller

	public HlsMediaController(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mHlsMediaController = (LinearLayout) inflater.inflate(R.layout.hls_media_controls, null);

		pauseResumeButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
		stopButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_stop);
		rewButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_rew);
		ffButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_ff);
		fullscreenButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_fullscreen);
		seekBar = (SeekBar) mHlsMediaController.findViewById(R.id.hls_controls_seek);

		mHlsMediaController.setOnClickListener(controllerOnClickListener);
		pauseResumeButton.setOnClickListener(controllerOnClickListener);
		stopButton.setOnClickListener(controllerOnClickListener);
		rewButton.setOnClickListener(controllerOnClickListener);
		ffButton.setOnClickListener(controllerOnClickListener);
		fullscreenButton.setOnClickListener(controllerOnClickListener);

		seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);
	}

	private View.OnClickListener controllerOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// Each branch rewrites the tag so the next click takes the other branch: pause
				// becomes resume and resume becomes pause.
				if (view.getTag().equals("pause")) {
					mHlsPlayer.pause();
					view.setTag("resume");
					((ImageView) view).setImageResource(R.drawable.player_control_play);
				} else if (view.getTag().equals("resume")) {
					mHlsPlayer.start();
					view.setTag("pause");
					((ImageView) view).setImageResource(R.drawable.player_control_pause);
				} else if (view.getTag().equals("stop")) {
					mHlsPlayer.stop(false);
					// The tag empty matches no branch, so after stop the button does nothing until
					// show, pause or resume resets its tag.
					pauseResumeButton.setTag("empty");
					pauseResumeButton.setImageResource(R.drawable.player_control_play);
					restoreSize();
				} else if (view.getTag().equals("ff")) {
					mHlsPlayer.ff();
				} else if (view.getTag().equals("rew")) {
					mHlsPlayer.rew();
				} else if (view.getTag().equals("fullscreen")) {
					// Without a PlayerManager the click returns here and skips the timer restart
					// below.
					if (mHlsPlayer.getPlayerManager() == null) {
						return;
					}
					if (mHlsPlayer.getPlayerManager().isFullScreen()) {
						restoreSize();
					} else {
						goFullScreen();
					}
				}
				// Drops any pending hide and posts a fresh one 5000 ms out, so the bar stays 5
				// seconds after the last click.
				controllerHandler.removeMessages(0);
				controllerHandler.removeMessages(9);
				controllerHandler.sendEmptyMessageDelayed(0, 5000);
				controllerHandler.sendEmptyMessageDelayed(9, 5000);
			} catch (InstantiationException e) {
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
			// A user change made outside a touch drag, such as a key press, seeks at once;
			// progress set by code or during a drag only refreshes the time label.
			if (fromUser && !seekBarLocked) {
				mHlsPlayer.goTo(progress);
				controllerHandler.removeMessages(0);
				controllerHandler.removeMessages(9);
				controllerHandler.sendEmptyMessageDelayed(0, 5000);
				controllerHandler.sendEmptyMessageDelayed(9, 5000);
			} else {
				updateTimeDisplay();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBarView) {
			// Cancels only the pending hide, so the bar stays up while the finger is down.
			seekBarLocked = true;
			controllerHandler.removeMessages(0);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBarView) {
			seekBarLocked = false;
			// Seeks once, to where the thumb was released, then re-arms the 5-second hide.
			mHlsPlayer.goTo(seekBar.getProgress());
			controllerHandler.removeMessages(0);
			controllerHandler.sendEmptyMessageDelayed(0, 5000);
			controllerHandler.sendEmptyMessageDelayed(9, 5000);
		}
	};

	private Handler controllerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// hide controller
				try {
					hide(true);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
				// Stops the once-a-second refresh, which show starts again.
				removeMessages(1);
				break;
			case 1:
				if (!seekBarLocked) {
					updateSeekBar();
				}
				// Reposts itself, so one message 1 becomes a loop that runs until removed; it
				// leaves the bar alone while the user drags.
				sendEmptyMessageDelayed(1, 1000);
				break;
			}
		}
	};

	public void setHlsPlayer(HlsPlayer video) {
		seekBarLocked = false;
		mHlsPlayer = video;
		parentView = mHlsPlayer.getParent();
		mHlsMediaController.setVisibility(View.INVISIBLE);
		parentView.addView(mHlsMediaController, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CONTROLLER_HEIGHT));

		// The RelativeLayout parent converts the LinearLayout params to its own type on addView,
		// which is why this cast holds; ALIGN_PARENT_BOTTOM then pins the bar to the bottom edge.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHlsMediaController.getLayoutParams();
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mHlsMediaController.setLayoutParams(params);
	}

	public boolean isShown() {
		return shown;
	}

	public boolean isFullScreen() {
		return isFullSize;
	}

	public void show() throws InstantiationException {
		// Syncs the button's image and tag with the player's paused state, since pause or start
		// may have been called elsewhere.
		if (!mHlsPlayer.isPaused()) {
			pauseResumeButton.setImageResource(R.drawable.player_control_pause);
			pauseResumeButton.setTag("pause");
		} else {
			pauseResumeButton.setImageResource(R.drawable.player_control_play);
			pauseResumeButton.setTag("resume");
		}

		mHlsMediaController.setVisibility(View.VISIBLE);
		mHlsMediaController.bringToFront();
		parentView.bringChildToFront(mHlsMediaController);
		parentView.requestLayout();

		// Reads the duration again on each show, so the seek bar maximum is set before polling
		// starts.
		updateVideoDuration();

		if (mHlsPlayer.getPlayerManager() != null) {
			mHlsPlayer.getPlayerManager().showStatusBar();
		}

		controllerHandler.removeMessages(0);
		controllerHandler.removeMessages(9);
		// Starts polling at once and sets the hide for 5 seconds later.
		controllerHandler.sendEmptyMessage(1);
		controllerHandler.sendEmptyMessageDelayed(0, 5000);
		controllerHandler.sendEmptyMessageDelayed(9, 5000);

		shown = true;
	}

	public void hide(boolean root) throws InstantiationException {
		controllerHandler.removeMessages(0);
		controllerHandler.removeMessages(1);
		mHlsMediaController.setVisibility(View.INVISIBLE);

		// The status bar is hidden only in full screen, while show always shows it.
		if (mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen()) {
			mHlsPlayer.getPlayerManager().hideStatusBar();
		}

		// Only a root hide removes the toggle view too, using GONE so it takes no space.
		if (root && mToggle != null) {
			mToggle.setVisibility(View.GONE);
		}

		shown = false;
	}

	public void goFullScreen() throws InstantiationException {
		if (mHlsPlayer.getPlayerManager() != null) {
			mHlsPlayer.getPlayerManager().goFullScreen();
		}
	}

	public void restoreSize() throws InstantiationException {
		if (mHlsPlayer.getPlayerManager() != null) {
			// Restores only from full screen, then posts an immediate hide so the bar closes with
			// the size change; with no PlayerManager nothing happens.
			if (mHlsPlayer.getPlayerManager().isFullScreen()) {
				mHlsPlayer.getPlayerManager().restoreSize();
			}
			controllerHandler.removeMessages(0);
			controllerHandler.sendEmptyMessage(0);
		}
	}

	protected void setMseToggle(View toggle) {
		mToggle = toggle;
	}

	public void pause() {
		mHlsPlayer.pause();
		pauseResumeButton.setTag("resume");
		pauseResumeButton.setImageResource(R.drawable.player_control_play);
	}

	public void resume() {
		mHlsPlayer.resume();
		pauseResumeButton.setTag("pause");
		pauseResumeButton.setImageResource(R.drawable.player_control_pause);
	}

	private void updateVideoDuration() {
		// The duration is taken as milliseconds, the unit formatTime and the seek bar progress
		// use.
		videoDuration = mHlsPlayer.getDuration();
		((TextView) mHlsMediaController.findViewById(R.id.hls_controls_duration)).setText(formatTime(videoDuration));
		seekBar.setMax(videoDuration);
	}

	private void updateSeekBar() {
		// Treats getPosition as whole seconds and scales it to milliseconds for the seek bar and
		// formatTime, so 75 gives 75000, shown as 00:01:15.
		int currentPosition = mHlsPlayer.getPosition() * 1000;
		((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(currentPosition));
		seekBar.setProgress(currentPosition);
	}

	private void updateTimeDisplay() {
		int currentPosition = seekBar.getProgress();
		((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(currentPosition));
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds, and hours are not wrapped: 3725000 ms
	 * is 3725 s, giving 5 s, 62 min mod 60 = 2 and 1 h, so 01:02:05.
	 */
	private String formatTime(int msec) {
		int sec = (msec / 1000) % 60;
		sec = sec % 60;

		int min = (msec / 1000) / 60;
		min = min % 60;

		int hour = ((msec / 1000) / 60) / 60;

		return String.format("%02d:%02d:%02d", hour, min, sec);
	}

	public void stopTimeUpdate() {
		controllerHandler.removeMessages(1);
	}

	/**
	 * Removing first keeps a single message 1 in the queue, so repeated calls do not start
	 * parallel refresh loops.
	 */
	public void resumeTimeUpdate() {
		controllerHandler.removeMessages(1);
		controllerHandler.sendEmptyMessage(1);
	}
}
