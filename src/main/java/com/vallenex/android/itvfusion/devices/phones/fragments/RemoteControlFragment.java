/*
 * Shows a black remote-control screen for the parent set-top box device and forwards its key
 * presses to it. onCreateView inflates the outer frame and picks the size-controller icon from the
 * fullscreen state. getContentView inflates a RemoteControlLayout and registers this fragment as
 * its key listener. Each key press is translated by RCMapper and sent through the StbManager
 * singleton to the parent ItvScreenDevice.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

public class RemoteControlFragment extends ItvFragment<ItvScreenDevice> implements RemoteControlLayout.RCListener {

    private static final String TAG = RemoteControlFragment.class.getSimpleName();

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final FragmentLayout remoteControlFragment = (FragmentLayout) inflater.inflate(R.layout.remote_fragment, container, false);
        remoteControlFragment.setBackgroundColor(Color.BLACK);
        try {
            // If isFullscreen throws FragmentDetachedException, only the message is logged: the
            // size icon stays as inflated and the frame is still returned.
            if (isFullscreen()) {
                ((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException exception) {
            ItvLog.e(TAG, exception.getMessage());
        }
        return remoteControlFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Turns on the action bar's up arrow; if getMainActivity throws
            // FragmentDetachedException, the error is only logged.
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.REMOTE;
    }

    @Override
    public Bundle saveState() {
        return null;
    }

    @Override
    public View getContentView(ViewGroup container) {
        RemoteControlLayout remote = (RemoteControlLayout) LayoutInflater.from(getActivity()).inflate(R.layout.remote_control, container, false);
        // Registering here routes every key tap in the layout to onRCKeyPressed.
        remote.setRCLister(this);
        return remote;
    }

    @Override
    public View getTitleView(ViewGroup container) {
        return null;
    }

    @Override
    public void onRCKeyPressed(Keys pressedKey) {
        ItvLog.d(TAG, pressedKey.toString());
        ItvScreenRemoteKey key = RCMapper.getKeyFor(pressedKey);
        ItvScreenDevice stb = getParentObject();
        ItvLog.d(TAG, key + " " + stb);
        // A key that RCMapper cannot map, or a missing parent device, makes the press a no-op
        // beyond the two debug log lines above.
        if (key != null && stb != null) {
            try {
                // A DeviceNotFoundException is logged at debug level with the device it names,
                // while an InstantiationException from this call is dropped without a log.
                StbManager.getInstance().sendKeyCommand(stb, key);
            } catch (StbManager.DeviceNotFoundException exception) {
                ItvLog.d(TAG, exception.getDevice() + " not found");
            } catch (java.lang.InstantiationException exception) {
            }
        }
    }

}
