package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroller at the root of the VOD content, holding the list of galleries.
 */
public class ExtendedScrollView extends ScrollView {

	public ExtendedScrollView(Context context) {
		super(context);
	}

	/**
	 * The two-argument constructor is the one the layout inflater calls when this view is named in
	 * XML.
	 */
	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
