/*
 * List adapter showing one row per screen device with an icon, a name and a pull button. A row's
 * icon uses the highlighted variant when the device equals the companion device reported by the
 * hosting MainActivity, so the adapter's context must be that activity. Devices that support PULL
 * and have an identifier show the button; tapping it sends a pull command through StbManager and
 * hands the returned command id to MainActivity.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> implements View.OnClickListener {

    private static final String TAG = ItvScreenAdapter.class.getName();

    /**
     * Layout resource inflated for each new row, taken from the constructor's textViewResourceId.
     */
    int resId;

    /**
     * -1 means no branding color is known, and row names keep the layout's default color.
     */
    private int titleColor = -1;

    public ItvScreenAdapter(Context context, int textViewResourceId, List<ItvScreenDevice> objects) {
        super(context, textViewResourceId, objects);

        resId = textViewResourceId;

        try {
            // If the branding manager cannot be obtained, titleColor stays -1.
            initBranding();
        } catch (InstantiationException e) {}
    }

    private void initBranding() throws InstantiationException {

        BrandingDataManager branding = ItvFusionApp.getInstance(BrandingDataManager.class);

        // Set the title color
        titleColor = branding.getTitleTextColor();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View retVal = null;

        // Recycled rows are reused as they are, so each step below sets the icon, button
        // visibility, listener and tags in both branches to clear a previous device's state.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            retVal = inflater.inflate(resId, null);
        } else {
            retVal = convertView;
        }

        ItvScreenDevice device = getItem(position);
        ItvScreenDevice companionDevice = ((MainActivity)getContext()).getCompanionDevice();

        int iconRes = device.getIconRes();

        if (device.equals(companionDevice)) {
            iconRes = device.getHighlightedIconRes();
        }

        ImageView icon = (ImageView)retVal.findViewById(R.id.itv_screen_icon);
        icon.setImageResource(iconRes);

        TextView nameText = (TextView)retVal.findViewById(R.id.itv_screen_name);
        nameText.setText(device.getName());

        // Set the title color
        if (titleColor != -1) {
            nameText = (TextView)retVal.findViewById(R.id.itv_screen_name);
            nameText.setTextColor(titleColor);
        }

        // Only if this device supports the Pull command
        // will it have an image
        View pullButton = retVal.findViewById(R.id.itv_screen_pull);
        if ( device.hasCapability(ItvScreenDevice.ItvScreenCapability.PULL)
                && device.getIdentifier() != null) {
            pullButton.setVisibility(View.VISIBLE);
            pullButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned.
            pullButton.setVisibility(View.INVISIBLE);
            pullButton.setOnClickListener(null);
        }

        // The device is stored as the tag of both the button and the row; onClick reads it from
        // the button, and a null tag makes the click do nothing.
        if (device.getIdentifier() != null) {
            retVal.findViewById(R.id.itv_screen_pull).setTag(device);
            retVal.setTag(device);
        } else {
            retVal.findViewById(R.id.itv_screen_pull).setTag(null);
            retVal.setTag(null);
        }

        return retVal;
    }

    @Override
    public void onClick(View button) {

        ItvScreenDevice device = (ItvScreenDevice)button.getTag();

        if (device != null) {
            try {
                // The command id returned here is passed to MainActivity; a device StbManager
                // cannot find is only logged.
                int cmdId = StbManager.getInstance().sendPullCommand(device);

                ((MainActivity)getContext()).msePullCommandSent(cmdId);

            } catch (StbManager.DeviceNotFoundException e) {
                ItvLog.d(TAG, e.getDevice()+" not found");
            } catch (InstantiationException e) {}
        }
    }
}
