/*
 * Lays out an optional thumb view and a content panel, both inflated from layout resources, in one
 * LinearLayout and slides the whole layout along X to show or hide the content. It starts shifted
 * right by the content width. A single tap on the thumb, open() or close() flips a target flag and
 * animates toward 0 or back to that width. The animator listener locks the thumb while it moves,
 * commits the open state only when the slide ends, and notifies an optional listener at both
 * points.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

public class SlidingView extends LinearLayout {

	private static final String TAG = SlidingView.class.getSimpleName();

	/**
	 * Callbacks fired from the animator: onStateChanging when a slide starts, and onStateChanged
	 * with the new state when it ends.
	 */
	public interface OnStateChangedListener {
		public void onStateChanging(SlidingView slidingView);

		public void onStateChanged(SlidingView slidingView,
				boolean isOpenedNow);
	}

	private int mThumbRes = -1;
	private float mThumbWidth;
	private float mThumbHeight;

	private int mContentRes = -1;
	private float mContentWidth;
	private boolean mThumbBottom;

	private View mThumbView;
	private View mContentView;

	private boolean mOpened;
	/**
	 * Direction of the latest requested slide; mOpened lags behind it until the animation ends.
	 */
	private boolean mTargetOpen;
	private boolean mThumbLocked;

	private OnStateChangedListener mStateListener;

	private GestureDetector mDetector;

	private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(Animator animation) {
			ItvLog.d(TAG, "animation started " + animation);
			// While an animation runs the thumb swallows touches, so a second tap cannot reverse
			// the slide midway.
			mThumbLocked = true;
			if( null != mStateListener ) {
				mStateListener.onStateChanging(getView());
			}
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			ItvLog.d(TAG, "aniation ended " + animation);
			mThumbLocked = false;
			// The state changes only when the slide ends. switchStates reads mTargetOpen to pick a
			// direction, so the pending target decides.
			mOpened = mTargetOpen;
			if( null != mStateListener ) {
				mStateListener.onStateChanged(getView(), mOpened);
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}
	};

	private OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ItvLog.d(TAG, "Thumb touched, locked " + mThumbLocked);
			// While locked, the event is consumed without reaching the detector. Otherwise the
			// detector's answer decides whether the thumb keeps receiving the gesture.
			return mThumbLocked || mDetector.onTouchEvent(event);
		}
	};

	private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down makes onTouch return true for ACTION_DOWN, so the thumb
			// receives the rest of the gesture, including the up that triggers onSingleTapUp.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			switchStates();
			return true;
		}
	};

	public SlidingView(Context context) {
		super(context);
		initializeSlidingView(context);
	}

	public SlidingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray slidingAttrs = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.SlidingView, 0, 0);

		try {
			mThumbRes = slidingAttrs.getResourceId(R.styleable.SlidingView_thumb, -1);
			// Dimensions come back in pixels, so the fallbacks 100, 48 and 800 are raw pixel
			// values.
			mThumbWidth = slidingAttrs.getDimension(R.styleable.SlidingView_thumbWidth, 100);
			mThumbHeight = slidingAttrs.getDimension(R.styleable.SlidingView_thumbHeight, 48);
			mContentRes = slidingAttrs.getResourceId(R.styleable.SlidingView_content, -1);
			mContentWidth = slidingAttrs.getDimension(R.styleable.SlidingView_contentWidth, 800);
			int gravity = slidingAttrs.getInt(R.styleable.SlidingView_thumbPosition, 1);
			// Only position value 2 puts the thumb at the bottom; any other value, including the
			// default 1, leaves the default gravity.
			mThumbBottom = gravity == 2;
		} finally {
			slidingAttrs.recycle();
		}
		initializeSlidingView(context);
	}

	public SlidingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeSlidingView(context);
	}

	private void initializeSlidingView(Context context) {

		if (mThumbBottom) {
			setGravity(Gravity.BOTTOM);
		}

		mDetector = new GestureDetector(context, mGestureListener);
		// With long press disabled, a held finger that is released without moving still ends as a
		// single tap.
		mDetector.setIsLongpressEnabled(false);

		if (mThumbRes != -1) {
			mThumbView = LayoutInflater.from(context).inflate(mThumbRes, null);
			// ARGB value: black with alpha 0xD0, about 82 percent opaque.
			mThumbView.setBackgroundColor(0xD0000000);
			mThumbView.setOnTouchListener(mTouchListener);
			ItvLog.d(TAG, "Adding thumb " + mThumbWidth + "x" + mThumbHeight);
			addView(mThumbView, new LayoutParams((int) mThumbWidth,
					(int) mThumbHeight));
		}
		if (mContentRes != -1) {
			mContentView = LayoutInflater.from(context).inflate(mContentRes,
					null);
			mContentView.setBackgroundColor(0xD0000000);
			// Consuming every touch on the panel keeps taps on it from reaching views behind it.
			mContentView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			addView(mContentView, new LayoutParams((int) mContentWidth,
					LayoutParams.WRAP_CONTENT));
		}

		mOpened = false;
		mTargetOpen = false;
		mThumbLocked = false;
		
		// Start closed: the layout is shifted right by exactly the content width, the same value
		// switchStates animates back to when closing.
		setTranslationX(mContentWidth);
	}

	public boolean isOpen() {
		return mOpened;
	}

	public void open() {
		// Compares against the pending target rather than mOpened, so calling open() during an
		// opening slide does nothing, while calling it during a closing slide reverses that slide.
		if (!mTargetOpen) {
			switchStates();
		}
	}
	
	public void close() {
		if (mTargetOpen) {
			switchStates();
		}
	}

	public void setOnStateChangedListener(OnStateChangedListener listener) {
		mStateListener = listener;
	}

	private void switchStates() {
		if (mThumbView != null) {
			ItvLog.d(TAG, "Thumb dimension: " + mThumbView.getWidth() + "x" + mThumbView.getHeight());
		}
		if (mContentView != null) {
			ItvLog.d(TAG, "Content dimension: " + mContentView.getWidth() + "x" + mContentView.getHeight());
		}
		// The move targets an absolute position, so a new call replaces any slide in progress.
		mTargetOpen = !mTargetOpen;
		// Opening animates to 0 and closing to mContentWidth, and the same listener is attached on
		// every call.
		animate().translationX(
				mTargetOpen ? 0 : mContentWidth).setListener(mAnimatorListener);
	}
	
	/**
	 * Inside the anonymous listeners `this` is the listener itself, so this returns the enclosing
	 * SlidingView.
	 */
	private SlidingView getView() {
		return SlidingView.this;
	}

	public View getThumbView() {
		return mThumbView;
	}

	public View getContentView() {
		return mContentView;
	}
}
