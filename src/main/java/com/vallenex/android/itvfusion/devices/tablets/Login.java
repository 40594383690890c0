/*
 * Tablet variant of SharedLogin: it reports the TABLET device type and names this package's
 * MainActivity as the main activity class. After the shared onCreate runs, it sets a themed
 * context built on the Holo light dialog theme.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.itvfusion.devices.shared.SharedLogin;

public class Login extends SharedLogin {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setThemedContext(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
    }

    @Override
    protected DeviceFollowData.DeviceType getDeviceType() {
        return DeviceFollowData.DeviceType.TABLET;
    }

    @Override
    protected Class getMainActivityClass() {
        return MainActivity.class;
    }

}
