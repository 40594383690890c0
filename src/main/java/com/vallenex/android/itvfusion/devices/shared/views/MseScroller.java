/*
 * Shows a strip of device buttons and pushes whatever the player is playing to the device the user
 * taps. show inflates or reuses one view per device and hide moves those views to a reuse bin.
 * Child views are found in onAttachedToWindow, so show and hide work only after the view is
 * attached. While the view is disabled, visibility changes are ignored.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsMediaController;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;

import java.util.ArrayList;

public class MseScroller extends RelativeLayout implements View.OnClickListener {

    private View mButton;
    private LinearLayout mScroller;
    /**
     * Tracks show and hide calls separately from the real visibility, which may stay unchanged
     * while disabled.
     */
    private boolean mShown;
    private HlsMediaController.OnVisibilityChangeListener mVisibilityListener;
    /**
     * Device views removed by hide wait here to be rebound by the next show.
     */
    private ArrayList<View> mDevicesBin;

    public MseScroller(Context aContext) {
        super(aContext);
        initMseScroller(aContext);
    }

    public MseScroller(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        initMseScroller(aContext);
    }

    public MseScroller(Context aContext, AttributeSet aAttrs, int aDefStyle) {
        super(aContext, aAttrs, aDefStyle);
        initMseScroller(aContext);
    }

    private void initMseScroller(Context aContext) {
        mDevicesBin = new ArrayList<View>();
    }

    public void setOnVisibilityChangeListener(HlsMediaController.OnVisibilityChangeListener aVl) {
        mVisibilityListener = aVl;
    }

    /**
     * setDevices appends, so rows from an earlier show remain until hide clears them.
     */
    public void show(ArrayList<ItvScreenDevice> aDevices) {
        mShown = true;
        setDevices(aDevices);
        showMseList();
        setVisibility(VISIBLE);
        if (mVisibilityListener != null)
            mVisibilityListener.onVisibilityChange(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The toggle button also gets the click listener; onClick does nothing for views whose tag
        // is not a device.
        mButton = findViewById(R.id.mse_toggle);
        mButton.setOnClickListener(this);
        mScroller = (LinearLayout) findViewById(R.id.mse_scroller);
    }

    public boolean isShown() {
        return mShown;
    }

    public void hide() {
        mShown = false;
        clearDevices();
        setVisibility(INVISIBLE);
        if (mVisibilityListener != null)
            mVisibilityListener.onVisibilityChange(INVISIBLE);
    }

    private void setDevices(ArrayList<ItvScreenDevice> aDevices) {
        for (ItvScreenDevice device : aDevices) {
            mScroller.addView(getDeviceView(device));
        }
    }

    private void clearDevices() {
        // Always takes index 0 until the strip is empty, moving each view to the bin in its
        // original order.
        while (mScroller.getChildCount() > 0) {
            View device = mScroller.getChildAt(0);
            mDevicesBin.add(device);
            mScroller.removeView(device);
        }
    }

    private View getDeviceView(ItvScreenDevice aDevice) {
        View v;
        // Only newly inflated views get the listener; recycled views already have it.
        if (mDevicesBin.isEmpty()) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.mse_device, mScroller, false);
            v.setOnClickListener(this);
        } else {
            v = mDevicesBin.remove(0);
        }

        // Rebinding is skipped when the reused view already shows an equal device; a fresh view's
        // null tag never matches.
        if (!aDevice.equals(v.getTag())) {
            ((ImageView) v.findViewById(R.id.mse_device_icon)).setImageResource(aDevice
                    .getPushIconRes());
            ((TextView) v.findViewById(R.id.mse_device_name)).setText(aDevice.getName());
            v.setTag(aDevice);
        }

        return v;
    }

    @Override
    public void setEnabled(boolean aEnabled) {
        // GONE is applied before super.setEnabled, while isEnabled is still true, so the override
        // below lets it through. Later calls are ignored until the view is enabled again, and
        // enabling does not restore visibility by itself.
        if (!aEnabled)
            setVisibility(GONE);
        super.setEnabled(aEnabled);
    }

    @Override
    public void setVisibility(int aVisibility) {
        if (isEnabled())
            super.setVisibility(aVisibility);
    }

    /**
     * Sets the toggle's label to the phone-list title in bold and reveals the device strip.
     */
    private void showMseList() {
        TextView title = ((TextView) mButton.findViewById(R.id.mse_device_name));
        title.setText(R.string.mse_list_phone_title);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        mScroller.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View aV) {
        ItvScreenDevice device = (ItvScreenDevice) aV.getTag();
        if (device != null) {
            try {
                // Fetches the current playable from the player and sends a push command to the
                // tapped device, resuming at the playable's position. A missing player instance or
                // an unknown device ends the click silently.
                final MinervaPlayer player = ItvFusionApp.getInstance(MinervaPlayer.class);
                ItvPlayableObject playable = player.pullPlayable();
                StbManager.getInstance().sendPushCommand(device, playable, playable.getPosition());
            } catch (InstantiationException e) {
                // ok, nothing to do
            } catch (StbManager.DeviceNotFoundException e) {
                // ok, nothing to do
            }
        }
    }
}
