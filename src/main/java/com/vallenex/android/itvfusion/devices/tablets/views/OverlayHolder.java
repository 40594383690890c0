/*
 * Layout that hides itself when clicked and forwards show and hide to one descendant picked by
 * hold(). show() makes the holder visible before showing the descendant, and hide() hides the
 * descendant before hiding the holder.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.devices.shared.interfaces.VisibilitySwitcher;

public class OverlayHolder extends RelativeLayout implements View.OnClickListener {
    private VisibilitySwitcher visibilitySwitcher;

    /**
     * Each constructor registers the holder as its own click listener, so a click on the holder
     * calls hide().
     */
    public OverlayHolder(Context context) {
        super(context);
        visibilitySwitcher = null;
        this.setOnClickListener(this);
    }

    public OverlayHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        visibilitySwitcher = null;
        this.setOnClickListener(this);
    }

    public OverlayHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        visibilitySwitcher = null;
        this.setOnClickListener(this);
    }

    public void hold(int viewId) {
        // With no descendant of that id this stores null, and show and hide then toggle only the
        // holder.
        this.visibilitySwitcher = (VisibilitySwitcher) findViewById(viewId);
    }

    public void hide() {
        if (visibilitySwitcher != null) {
            visibilitySwitcher.hide();
        }
        this.setVisibility(View.INVISIBLE);
    }

    public void show() {
        // Visibility is set before requestFocus because a view that is not visible cannot take
        // focus.
        this.setVisibility(View.VISIBLE);
        this.requestFocus();
        if (visibilitySwitcher != null) {
            visibilitySwitcher.show();
        }
    }

    public boolean isHidden() {
        // GONE counts as hidden as well as INVISIBLE.
        return this.getVisibility() != View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        hide();
    }
}
