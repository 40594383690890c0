package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Phone fragment root. It extends the tablet class, so a layout shared by both apps (vod,
 * recordings) can name this class and be cast to either.
 */
public class FragmentLayout extends com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout {

	/**
	 * Inflating a layout calls the two-argument constructor. The others mirror the tablet class so
	 * either can be built from code.
	 */
	public FragmentLayout(Context context) {
		super(context);
	}

	public FragmentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
