/*
 * Callbacks that PlayerGestureListener invokes for four-way swipes, double tap, long press and
 * single tap.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

public interface OnPlayerGestureListener {
	
	public void onGestureLeft();

	public void onGestureRight();

	public void onGestureUp();

	public void onGestureDown();

	public void onDoubleTap();

	public void onLongClick();

	public void onSigleTap();

}
