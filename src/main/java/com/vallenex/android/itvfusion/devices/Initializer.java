/*
 * Launch activity that prepares the app and hands off at once to a login screen. onCreate
 * initializes layout metrics, applies asset branding, stores in private preferences whether the
 * CPU reports NEON, and logs a BOOT analytics event. Each onResume locks orientation, picks the
 * tablet or phone login activity, reads customer, URI and position from an NFC NDEF message in the
 * current intent, forwards them with any LOGGED_IN flag as extras, then starts that activity and
 * finishes itself.
 */
package com.vallenex.android.itvfusion.devices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.Login;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;

public class Initializer extends Activity {
	
	private static final String TAG = Initializer.class.getSimpleName(); 
	
	/**
	 * NFC values filled by processIntent and forwarded to login; null when no usable NDEF message
	 * arrived.
	 */
	String uri;
	String position;
	String customerId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// If running on a tablet
		boolean tablet = getResources().getBoolean(R.bool.tablet);
		
		LayoutUtils.initialize(this, getResources().getDisplayMetrics(), tablet);
		
		// Apply branding
		if (!ItvFusionApp.isInstantiated(BrandingDataManager.class)) {
			// The branding manager is created only if the application holds no instance yet.
			BrandingDataManager.instantiate((ItvFusionApp) getApplication());
		}
        try {
            // If the manager cannot be obtained, branding is skipped and startup continues.
            ItvFusionApp.getInstance(BrandingDataManager.class).applyBrandingFromAssets(this);
        } catch (InstantiationException e){}


        boolean hasNeon = hasNeon();
        ItvLog.i(TAG, "NEON available: " + hasNeon);
        // Store NEON value in preferences
        SharedPreferences.Editor prefEditor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("NEON_AVAILABLE", hasNeon);
        // commit writes the NEON_AVAILABLE flag synchronously rather than in the background.
        prefEditor.commit();
		
		uri = null;
		position = null;
		customerId = null;

		try {
			EnumMap<AnalyticsEventFactory.Param, Object> params = new EnumMap<AnalyticsEventFactory.Param, Object>(AnalyticsEventFactory.Param.class);

			// The factory signals bad parameters with WrongParameterException; that, like a
			// missing analytics manager, is only logged so startup goes on.
			params.put(AnalyticsEventFactory.Param.LOG_LEVEL_ID, 3);
			params.put(AnalyticsEventFactory.Param.LOG_VALUE, "Application started");
			params.put(AnalyticsEventFactory.Param.SYSTEM_STATUS_ID, 1);
			

			ItvFusionApp.getInstance(AnalyticsDataManager.class).addEvent(AnalyticsEventFactory.createEvent(AnalyticsEventFactory.Event.BOOT, params));
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		} catch (AnalyticsEventFactory.WrongParameterException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Replaces the stored intent so the following onResume reads the NFC data of this newest
		// intent, not of the one that first launched the activity.
		setIntent(intent);
	}

	@Override
	public void onResume() {
				
		super.onResume();
		
		boolean tablet = getResources().getBoolean(R.bool.tablet);
		
		LayoutUtils.initialize(this, getResources().getDisplayMetrics(), tablet);
		
		if(LayoutUtils.isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		Intent intent;
		
		if (LayoutUtils.isTablet()) {
			intent = new Intent(getApplicationContext(), Login.class);
		} else {
			intent = new Intent(getApplicationContext(), com.vallenex.android.itvfusion.devices.phones.Login.class);
		}
		
		// check the intent received after NFC
		processIntent(getIntent());
		
		intent.putExtra("NFC_CUSTOMER", customerId);
		intent.putExtra("NFC_URI", uri);
		intent.putExtra("NFC_POSITION", position);
		
		// LOGGED_IN is copied only when present, so the login screen can tell an absent flag from
		// false.
		if (getIntent().hasExtra("LOGGED_IN")) {
			intent.putExtra("LOGGED_IN", getIntent().getBooleanExtra("LOGGED_IN", false));
		}
		
		startActivity(intent);
		// Finishing removes this launcher from the back stack, so going back from login does not
		// return here.
		finish();
	}
	
	private void processIntent(Intent intent) {

		// NDEF records: 0 = logged in flag, 1 = customer id, 2 = URI, 3 = position
		try {
		// Any failure here, such as no NDEF extra or fewer than four records, lands in the catch
		// below and leaves all three values null.
		NdefMessage msg = (NdefMessage) intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
		// Boolean.valueOf is true only for the text "true" in any letter case; any other payload
		// counts as not logged in.
		boolean isLoggedIn = Boolean.valueOf(new String(msg.getRecords()[0].getPayload()));
		if(isLoggedIn){
			customerId = new String(msg.getRecords()[1].getPayload());
			uri = new String(msg.getRecords()[2].getPayload());
			position = new String(msg.getRecords()[3].getPayload());
		}else{
			customerId = null;
			uri = null;
			position = null;
		}
		}catch(Exception e) {

			uri = null;
			position = null;
			customerId = null;
		}
	}

    /**
     * Reads /proc/cpuinfo in 1024-byte chunks and reports whether the text contains "neon"; a
     * missing file or read error leaves the result false.
     */
    private boolean hasNeon() {

        boolean hasNeon = false;
        File file = new File("/proc", "cpuinfo");

        if (file.exists()) {
            InputStream in = null;
            String fileText = "";
            try {
                in = new BufferedInputStream(new FileInputStream(file));
                byte[] contents = new byte[1024];

                while (in.read(contents) != -1) {
                    fileText += new String(contents);
                }
                hasNeon = fileText.contains("neon");
            } catch (FileNotFoundException e) {
                ItvLog.w(TAG, e.toString());
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            }finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                        ItvLog.w(TAG, ioe.toString());
                    }
                }
            }
        } else {
            ItvLog.w(TAG, "CPU INFO file not found");
        }

        return hasNeon;
    }
}
