/*
 * Collects device identity and session fields and serialises them as a JSON object under a
 * "device" key. The constructor resolves a MAC address before deriving the uuid from it. It first
 * tries the value stored in default SharedPreferences, then the Wi-Fi connection info. If Wi-Fi
 * reports the placeholder in INVALID_MAC, a MAC-shaped string is generated from ANDROID_ID. Every
 * route that sets the MAC persists it in preferences, so later instances reuse the same value.
 * setUuid computes the uuid and clientCasId from the MAC only once, and only when no uuid is set
 * yet.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Security;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFollowData
{
    private static final String STORED_MAC_KEY = "RETRIEVED_MAC_ADDRESS";
    private static final String INVALID_MAC = "02:00:00:00:00:00";

    private static final String TAG = DeviceFollowData.class.getSimpleName();

    /**
     * Each constant carries the type string that getMwArgType returns after
     * setDeviceType(DeviceType) is called.
     */
    public enum DeviceType
    {
        TABLET("AndroidTablet"),
        PHONE("AndroidPhone"),
        ANDROID_STB("AndroidStb"),
        FIRE_TV("Roku");

        private String mwArg;

        DeviceType(String mwArg)
        {
            this.mwArg = mwArg;
        }

        public String getMwArg()
        {
            return mwArg;
        }
    }

    private String deviceName = null;
    private String deviceType = null;
    private String deviceMwArgType;
    /**
     * The remaining fields, apart from deviceName, deviceType, deviceMwArgType and macAddress, are
     * filled in by field initialisers or the constructor.
     */
    private String deviceBrand = Build.MANUFACTURER;
    private String macAddress = null;
    private boolean dhcp = true;
    private String devicePlatform = "Android";
    private String version;
    private String platformVersion;
    private String ipAddress;
    private String uuid = null;
    private String clientCasId;
    private String deviceModel;
    private String externalIp;
    private String externalPort;
    private long startDate;
    private boolean status;

    public DeviceFollowData(Context context)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            version = "Unknown";
        }

        // setUuid throws when macAddress is null, so the MAC has to be resolved first.
        macAddress = getStoredMacAddress(context); //important to get the mac address before uuid
        if(macAddress == null) setMacFromContext(context);

        platformVersion = Build.VERSION.RELEASE;
        ipAddress = null;
        // If no MAC could be found, the exception is swallowed, leaving uuid and clientCasId null
        // until a later setMac call or setUuid(String).
        try
        {
            setUuid();
        }
        catch(IllegalAccessException e)
        {
        }
        deviceModel = Build.MODEL;
        externalIp = null;
        externalPort = null;
        startDate = System.currentTimeMillis();
        status = true;
    }

    public boolean hasMacAddress()
    {
        return macAddress != null;
    }

    public DeviceFollowData setDeviceName(String value)
    {
        deviceName = value;
        return this;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public String getDeviceType()
    {
        return deviceType;
    }

    public DeviceFollowData setDeviceType(DeviceType value)
    {
        // Stores the lowercased constant name, e.g. ANDROID_STB becomes "android_stb", together
        // with its type string.
        deviceType = value.name().toLowerCase(Locale.US);
        deviceMwArgType = value.getMwArg();
        return this;
    }

    /**
     * Leaves deviceMwArgType unchanged.
     */
    public void setDeviceType(String value)
    {
        deviceType = value;
    }

    public String getDeviceBrand()
    {
        return deviceBrand;
    }

    public boolean setMacFromInterface(Context context, String networkInterface)
    {
        boolean result = false;
        try
        {
            // Reads the interface's sysfs address file. readFully throws if fewer than 17 bytes
            // are present, and any failure is logged and reported as false.
            RandomAccessFile f = new RandomAccessFile(new File("/sys/class/net/" + networkInterface, "address"), "r");
            byte [] buf = new byte[17];  // 00:50:b6:aa:bb:cc
            f.readFully(buf, 0, buf.length);
            f.close();

            String address = new String(buf);

            setMacAddress(context, address);

            ItvLog.d("MAC_ADDRESS", "MAC address " + macAddress + " set successfully from interface " + networkInterface);
            // Has no effect if a uuid already exists, so a uuid derived from an earlier MAC is
            // kept.
            setUuid();

            result = true;
        }
        catch(Exception e)
        {
            ItvLog.w("MAC_ADDRESS", "MAC address unsuccessfuly set from interface " + networkInterface + " " + e.toString());
        }
        return result;
    }

    public void setDhcp(boolean value)
    {
        dhcp = value;
    }

    public boolean isDhcp()
    {
        return dhcp;
    }

    public String getDevicePlatform()
    {
        return devicePlatform;
    }

    public void setDevicePlatform(String value)
    {
        devicePlatform = value;
    }

    public String getVersion()
    {
        return version;
    }

    public String getPlatformVersion()
    {
        return platformVersion;
    }

    public void setIpAddress(String value)
    {
        ipAddress = value;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    /**
     * Derives the uuid only on the first successful call. clientCasId becomes the Base64 of the
     * bytes of the string that Security.Encrypt returns for the MAC with "SHA-1".
     */
    public String setUuid() throws IllegalAccessException
    {
        if(uuid == null)
        {
            if(macAddress == null)
            {
                throw new IllegalAccessException("Mac Address could not be retrieved");
            }
            uuid = macAddress;
            String strMac_SHA1 = Security.Encrypt(uuid, "SHA-1");
            clientCasId = Base64.encodeToString(strMac_SHA1.getBytes(), Base64.NO_WRAP);
        }

        return uuid;
    }

    public void setCasId(String clientCasId)
    {
        this.clientCasId = clientCasId;
    }

    public void setUuid(String value)
    {
        uuid = value;
    }

    public String getUuid()
    {
        return uuid;
    }

    public String getDeviceModel()
    {
        return deviceModel;
    }

    public void setExternalIp(String ip)
    {
        externalIp = ip;
    }

    public String getExternalIp()
    {
        return externalIp;
    }

    public void setExternalPort(String port)
    {
        externalPort = port;
    }

    public String getExternalPort()
    {
        return externalPort;
    }

    public long getStartDate()
    {
        return startDate;
    }

    public void setStatus(boolean status)
    {
        this.status = status;
    }

    public boolean getStatus()
    {
        return status;
    }

    public JSONObject toJSON()
    {
        // putOpt skips null values, so unset fields are simply absent from the output. A
        // JSONException returns whatever was added before it.
        JSONObject ret = new JSONObject();
        JSONObject device = new JSONObject();
        try
        {
            device.putOpt("deviceName", deviceName);
            device.putOpt("deviceType", deviceType);
            device.putOpt("deviceBrand", deviceBrand);
            // Colons are removed and letters uppercased, e.g. "ab:ca:bc:ab:ca:bc" becomes
            // "ABCABCABCABC".
            device.putOpt("MACAddress", macAddress != null ? macAddress.replaceAll(":","").toUpperCase(Locale.US) : null);
            device.putOpt("dhcp", dhcp);
            device.putOpt("devicePlatform", devicePlatform);
            device.putOpt("version", version);
            device.putOpt("platformVersion", platformVersion);
            device.putOpt("IPAddress", ipAddress);
            device.putOpt("uuid", uuid);
            device.putOpt("deviceModel", deviceModel);
            device.putOpt("externalIp", externalIp);
            device.putOpt("externalPort", externalPort);
            device.putOpt("startDate", startDate);
            device.putOpt("status", status);
            device.putOpt("clientCasId", clientCasId);

            ret.putOpt("device", device);
        }
        catch(JSONException e)
        {
        }

        return ret;
    }

    @Override
    public String toString()
    {
        return toJSON().toString();
    }

    public String getMwArgType()
    {
        return deviceMwArgType;
    }

    public boolean setMacFromContext(Context context)
    {
        boolean result = false;
        try
        {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();

            String address = info.getMacAddress(); //current android versions return 02:00:00:00:00:00 as MAC address

             // When Wi-Fi reports the placeholder, the MAC is generated from ANDROID_ID; a null
             // result is logged and returns false.
             if(INVALID_MAC.equals(address))
             {
                 String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                 address = generateMac(androidId);
             }
            if(address != null)
            {
                setMacAddress(context, address);
                result = true;
            }
            else
            {
                ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
            }
        }
        catch(Exception e)
        {
            ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
        }
        return  result;
    }

    /**
     * Unlike setMacFromInterface, this does not call setUuid.
     */
    public boolean setMacFromAndroidId(Context context)
    {
        boolean result = false;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String mac = generateMac(androidId);

        if(mac != null)
        {
            setMacAddress(context, mac);
            result = true;
        }

        return result;
    }

    private void setMacAddress(Context context, String mac)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putString(STORED_MAC_KEY, mac);
        // commit writes synchronously, so the value is stored before the field changes and before
        // any later constructor reads it.
        editor.commit();

        macAddress = mac;
    }

    private String getStoredMacAddress(Context context)
    {
        String result;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        result = sharedPreferences.getString(STORED_MAC_KEY, null);


        // A stored placeholder is deleted and treated as absent, so the constructor retrieves the
        // MAC again.
        if(INVALID_MAC.equals(result))
        {
            result = null;
            sharedPreferences.edit().remove(STORED_MAC_KEY).commit();
        }

        return result;
    }

    /**
     * Returns null for a null or empty base. Otherwise it returns six colon-separated
     * two-character groups taken from the first 12 characters of the adjusted base.
     */
    private String generateMac(String base)
    {
        String result = null;

        if(base != null && base.length() != 0)
        {
            ItvLog.d(TAG, "base for mac generation " + base);

            int len = base.length();

            int macSize = 12;
            if(len < macSize)
            {
                // A short base is doubled multiplier times, e.g. "abc" (length 3, multiplier 4)
                // grows to 48 characters. Its first 12 give "ab:ca:bc:ab:ca:bc".
                int multiplier = macSize / len; //duplicate it

                for(int i = 0; i < multiplier; ++i)
                {
                    base += base;
                }
            }
            //it can happen that it is bigger.
            if(len > macSize)
            {
                // A base longer than 12 keeps its last 12 characters, e.g. a 16-character
                // ANDROID_ID drops its first 4. A base of exactly 12 is used as is.
                base = base.substring(len - macSize);
            }

            result = "";
            for(int i = 0; i < 6; i ++)
            {
                result += (":" + base.substring(i * 2, i * 2 + 2));
            }

            // Drops the leading colon added by the first loop iteration.
            result = result.substring(1);
            ItvLog.d(TAG, "generated mac " + result);
        }

        return result;
    }
}
