/*
 * A horizontal scroller that can be told where to start scrolling before it has been laid out. The
 * requested offset is stored and applied once, from a one-shot pre-draw listener, and its fading
 * edges are drawn against opaque black.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

public class ExtendedHorizontalScrollView extends HorizontalScrollView {
	/**
	 * -1 means no scroll is pending, so -1 itself can never be requested as a position.
	 */
	private int initialScrollPosition;

	public ExtendedHorizontalScrollView(final Context aContext) {
		super(aContext);
		initialize(aContext);
	}

	public ExtendedHorizontalScrollView(final Context aContext, final AttributeSet aAttrs) {
		super(aContext, aAttrs);
		initialize(aContext);
	}

	public ExtendedHorizontalScrollView(final Context aContext, final AttributeSet aAttrs, final int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		initialize(aContext);
	}

	private void initialize(final Context aContext) {
		initialScrollPosition = -1;
	}

	/**
	 * Reporting a solid opaque black lets the framework draw the fading edges as a fade toward
	 * black.
	 */
	public int getSolidColor() {
		return Color.argb(255, 0, 0, 0);
	}

	public void setInitialScrollPosition(int aX) {
		final ViewTreeObserver viewTreeObserver = getViewTreeObserver();

		// A listener is registered only when nothing is pending, so repeated calls before the
		// first draw share one listener. For example, calling with 100 and then with 250 scrolls
		// once, to 250.
		if (initialScrollPosition == -1)
			viewTreeObserver.addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							// The listener removes itself first, so it runs for one draw pass
							// only.
							getViewTreeObserver().removeOnPreDrawListener(this);

							if (initialScrollPosition != -1) {
								scrollTo(initialScrollPosition, 0);

								initialScrollPosition = -1;
							}
							// Returning false cancels this draw pass, and the next pass draws the
							// content at the new scroll offset.
							return false;
						}
					});

		// Written after registration; the listener reads the field when drawing starts, so the
		// latest value is the one applied.
		initialScrollPosition = aX;		
	}
}
