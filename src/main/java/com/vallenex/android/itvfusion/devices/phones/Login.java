/*
 * Phone variant of the shared login screen: it reports the PHONE device type and supplies the
 * phone MainActivity class.
 */
package com.vallenex.android.itvfusion.devices.phones;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.itvfusion.devices.shared.SharedLogin;

public class Login extends SharedLogin {

    @Override
    protected DeviceFollowData.DeviceType getDeviceType() {
        return DeviceFollowData.DeviceType.PHONE;
    }

    @Override
    protected Class getMainActivityClass() {
        return MainActivity.class;
    }
}
