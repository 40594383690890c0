/*
 * Turns Android GestureDetector events into OnPlayerGestureListener calls, sorting flings by their
 * stronger axis and forwarding taps and long presses; with a null listener every callback does
 * nothing.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

	private OnPlayerGestureListener mListener = null;

	public PlayerGestureListener(OnPlayerGestureListener listener) {
		mListener = listener;
	}

	/**
	 * Returning true claims the down event, which a view must do to keep receiving the rest of the
	 * gesture, so without it no fling or tap would arrive.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean result = false;
		// Vertical wins when its speed is above 50 px/s and above the horizontal speed, so
		// velocityX 30 with velocityY -200 gives onGestureUp; equal speeds on both axes match
		// neither branch and return false.
		if (mListener != null && Math.abs(velocityY) > 50
				&& Math.abs(velocityY) > Math.abs(velocityX)) {
			if (velocityY < 0) {
				mListener.onGestureUp();
			} else {
				mListener.onGestureDown();
			}
			result = true;
		} else if (mListener != null && Math.abs(velocityX) > 50
				&& Math.abs(velocityX) > Math.abs(velocityY)) {
			if (velocityX < 0) {
				mListener.onGestureLeft();
			} else {
				mListener.onGestureRight();
			}
			result = true;
		}
		return result;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		boolean result = false;
		if (mListener != null) {
			mListener.onSigleTap();
			result = true;
		}
		return result;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (mListener != null) {
			mListener.onLongClick();
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (mListener != null) {
			mListener.onDoubleTap();
		}
		return true;
	}
}
