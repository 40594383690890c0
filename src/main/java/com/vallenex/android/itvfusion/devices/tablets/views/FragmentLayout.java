/*
 * Relative layout used as a fragment's root that passes each size change on to one optional
 * SizeChangedListener, after the base class has handled it.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;

/**
 * Root layout of a fragment that reports its size changes to a listener.
 */
public class FragmentLayout extends RelativeLayout {

	/**
	 * Null until setSizeChangedListener is called; while null, size changes go only to the base
	 * class.
	 */
	private SizeChangedListener sizeChangedListener;

	public FragmentLayout(Context context) {
		super(context);
	}

	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Replaces any earlier listener; passing null stops the forwarding.
	 */
	public void setSizeChangedListener(SizeChangedListener sizeChangedListener) {
		this.sizeChangedListener = sizeChangedListener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base call runs first, so the layout's own handling is done before the listener sees
		// the new size.
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
