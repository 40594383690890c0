/*
 * Keeps the current session: it logs in through the edge manager and, when a follow-up arrives,
 * parses it into a FollowUpData, which also builds the ServicePackage singleton. It then answers
 * feature checks by combining the package features with follow-up flags. Values set before login,
 * such as hardcoded features and reverse EPG days, are applied on each later follow-up.
 * onFollowCompleted must run before the methods that read followUp or rootList, or they throw
 * NullPointerException. The list of channel filters is built once, in the constructor, from the
 * app's resources.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.res.TypedArray;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SessionDataManager implements Singleton {
	
	private static final String TAG = SessionDataManager.class.getSimpleName();
	
    public static final int DEFAULT_HTTP_PORT = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;
    
    /**
     * Matching is case-insensitive, so "AccountId" gives ACCOUNT_ID. An unknown value throws
     * IllegalArgumentException, and getByValues stops at the first such value.
     */
    public enum UsernameType {
    	ACCOUNT_ID("accountid"), 
    	CUSTOMER_ID("customerid"), 
    	RS_ID("rsid"), 
    	UNDEFINED("undefined"), 
    	ETI_TVID("etitvid");
    	
    	public final String value;
    	
    	private UsernameType(String value) {
    		this.value = value;
		}
    	
    	public static UsernameType getByValue(String lookup) {
    		for (UsernameType type : UsernameType.values()) {
				if (type.value.equalsIgnoreCase(lookup)) {
					return type;
				}
			}
    		
    		throw new IllegalArgumentException(lookup + " is not a valid login type");
    	}
    	
    	public static UsernameType[] getByValues(String... values) {
    		UsernameType[] result = new UsernameType[values.length];
    		for (int i = 0, s = values.length; i< s; i++) {
				String value = values[i];
				result[i] = getByValue(value);
			}
    		
    		return result;
    	}
	}
    
    /**
     * When null, the server's package features are used as they are. Otherwise this array replaces
     * them at the next follow-up.
     */
    private ServicePackage.Feature[] hardcodedFeatures = null;
    /**
     * -1 means no local value was set, so the server's reverse EPG days are kept.
     */
    private int reverseEpgDays = -1;
	
	private FollowUpData followUp;
	
	private ItvEdgeManager mEdgeManager;
	
	private List<ItvRootObject> rootList;
	final private ArrayList<EpgDataManager.ChannelFilter> filters;
	
	protected SessionDataManager(Context context, String host, String port, boolean useSecureConnection, int certResources) {
		
		Context appContext = context.getApplicationContext();
		
		// Initialize channel filter list
		TypedArray filtersId  = appContext.getResources().obtainTypedArray(R.array.channel_filters);
		// Resource ids are copied out before recycle() releases the array. An entry with no
		// resource id gives 0, which matches no filter and is skipped.
		final int[] filterIndexToResource = new int[filtersId.length()];

		for(int i = 0; i < filtersId.length(); i++) {
			filterIndexToResource[i] = filtersId.getResourceId(i, 0);
		}
		filtersId.recycle();
		
		filters = new ArrayList<EpgDataManager.ChannelFilter>();
		
		// The filters keep the order of the resource array, and ids other than the three known
		// ones are dropped.
		for (int resId : filterIndexToResource) {
			EpgDataManager.ChannelFilter filter = null;
			if (resId == R.id.filter_all) {
				filter = EpgDataManager.ChannelFilter.ALL;
			} else if (resId == R.id.filter_hls) {
				filter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
			} else if (resId == R.id.filter_cutv) {
				filter = EpgDataManager.ChannelFilter.CATCHUP_ENABLED;
			}
			
			if (filter != null) {
				filters.add(filter);
			}
		}
		
		mEdgeManager = new ItvEdgeManager(appContext, host, port, useSecureConnection, null, certResources);
	}
	
	/**
	 * Returns null when no instance was registered through newInstance.
	 */
	public static SessionDataManager getInstance() {
		try {
			return ItvFusionApp.getInstance(SessionDataManager.class);
		} catch (InstantiationException e) {
			return null;
		}
	}
	
	public static SessionDataManager newInstance(Context ctx, String ip, String webPortForHttp, boolean isSecured, int certificationResource) {
		SessionDataManager instance = new SessionDataManager(ctx, ip, webPortForHttp, isSecured, certificationResource);
		ItvFusionApp.onSingletonInstantiated(instance);
		
		return instance;
	}
	
	@Override
	public Class<? extends Singleton> hashClass() {
		return this.getClass();
	}
	
	public boolean login(String custNumber, String pass, UsernameType type, DeviceFollowData devFollowData) throws IOException, EdgeCommException {
		return mEdgeManager.doLogin(custNumber, pass, type, devFollowData);
	}
	
	public void onFollowCompleted(JSONObject followUp) {
		// Replaces the previous session data and rebuilds the ServicePackage singleton from the
		// new follow-up.
		this.followUp = new FollowUpData(followUp, hardcodedFeatures);

		// if reverse EPG days was set before login, re-set it again because login always initializes
		// reverse EPG days on-login with value from server (that may be absent)
		if (reverseEpgDays >= 0) {
			this.followUp.setReverseEpgDays(reverseEpgDays);
		}
		
		// Root objects registered during an earlier session are discarded here.
		// onDataManagerInstantiated needs this list to exist first.
		rootList = new ArrayList<ItvRootObject>();
	}
	
	public void onDataManagerInstantiated(ItvRootObject manager) {
		if (!rootList.contains(manager)) {
			rootList.add(manager);
		}
	}
	
	/**
	 * Returns the first registered object of that type, or null if there is none.
	 */
	public ItvRootObject getRootObject(ItvObjectType type) {
		for (ItvRootObject rObj : rootList) {
			if (rObj.getType() == type) {
				return rObj;
			}
		}
		
		return null;
	}
	
	public boolean isInitialized() {
		return followUp != null;
	}
	
	/**
	 * With a package, both the REMOTE_SCHEDULER feature and the follow-up endpoint check are
	 * required. Without one, only the follow-up check counts.
	 */
	public boolean hasRS() {
		if (ServicePackage.isInstantiated()) {
			try {
				return ServicePackage.getInstance().has(ServicePackage.Feature.REMOTE_SCHEDULER) && followUp.hasRS;
			} catch (InstantiationException e) {
				return followUp.hasRS;
			}
		} else {
			return followUp.hasRS;
		}
	}
	
	public boolean hasAnalytics() {
		return followUp.analyticsSystem != null;
	}
	
	public boolean hasPromo() {
		return followUp.promoContent != null;
	}
	
	public boolean hasMSCS() {
		return followUp.hasMSCS;
	}

	/**
	 * Treated as available unless a package exists and lacks MSE.
	 */
	public boolean hasMultiScreen() {
		if (ServicePackage.isInstantiated()) {
			try {
				return ServicePackage.getInstance().has(ServicePackage.Feature.MSE);
			} catch (InstantiationException e) {
				return true;
			}
		} else {
			return true;
		}
	}
	
	public boolean hasDeviceTracking() {
		return followUp.trackingData != null;
	}
	
	/**
	 * Needs both recommendation data and a package with RECOMMENDATIONS, so this is false when no
	 * package exists.
	 */
	public boolean hasRecommendations() {
		try {
			return followUp.recoData != null && ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.RECOMMENDATIONS);
		} catch (InstantiationException e) {
			return false;
		}
	}
	
	/**
	 * Unlike playback, live TV counts as available when no package was parsed.
	 */
	public boolean hasLiveTv() {
		if (ServicePackage.isInstantiated()) {
			try {
				return ServicePackage.getInstance().has(ServicePackage.Feature.EPG);
			} catch (InstantiationException e) {
				return false;
			}
		} else {
			return true;
		}
	}
	
	public boolean hasVod() {
		if (ServicePackage.isInstantiated()) {
			try {
				return ServicePackage.getInstance().has(ServicePackage.Feature.VOD) && followUp.hasVod;
			} catch (InstantiationException e) {
				return false;
			}
		} else {
			return followUp.hasVod;
		}
	}
	
	public boolean isDefaultParentalControl() {
		return followUp.parentalControlDefault;
	}
	
	public boolean hasPlayback() {
		try {
			return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.PLAYBACK);
		} catch (InstantiationException e) {
			ItvLog.w(TAG, e.toString());
		}
		
		return false;
	}
	
	public boolean hasAnyFeature() {
		return hasVod() || hasLiveTv() || hasRS(); 
	}
	
	public String getMasterPin() {
		return followUp.pin;
	}
	
	public String getMacAddress() {
		return followUp.macAddress;
	}
	
	/**
	 * Unlike the other checks, this calls getInstance directly, so a missing singleton gives false
	 * through the caught exception.
	 */
	public final boolean hasReverseEpg() {
		try {
			return ServicePackage.getInstance().has(ServicePackage.Feature.REVERSE_EPG) && followUp.reverseEpgDays > 0;
		} catch (InstantiationException e) {
			return false;
		}
	}
	
	public boolean hasRestartTv() {
		try {
			return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.RESTART_TV);
		} catch (InstantiationException e) {
			return false;
		}
	}
	
	public boolean hasCatchupTV() {
		try {
			return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.CATCHUP_TV);
		} catch (InstantiationException e) {
			return false;
		}
	}
	
	/**
	 * Returns the stored value without the feature check that getReverseEpgDays applies.
	 */
	public long getReverseEpgMillis() {
		return followUp.reverseEpgMillis;
	}
	
	public int getReverseEpgDays() {
		return hasReverseEpg() ? followUp.reverseEpgDays : 0;
	}
	
	public String getCurrency() {
		return followUp.currency;
	}
	
	public String getDeviceId() {
		return followUp.deviceId;
	}
	
	public String getCustomerId() {
		return followUp.customerId;
	}
	
	public String getAccountId() {
		return followUp.accountId;
	}
	
	/**
	 * The account is stored on the current follow-up, so the next onFollowCompleted discards it.
	 * When parental control is off by default, it also disables the registered
	 * ParentalControlManager.
	 */
	public void setCurrentAccount(UserAccountObject account) {
		this.followUp.currentAccount = account;
		
		if (!followUp.parentalControlDefault) {
			ItvLog.i(TAG, "parental control is disabled for " + account.getName());
			try {
				ItvFusionApp.getInstance(ParentalControlManager.class).disable();
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
	}
	
	public UserAccountObject getCurrentAccount() {
		return followUp.currentAccount;
	}
	
	public void setParentalUnlockString(String unlockString) {
		followUp.parentalUnlock = unlockString;
	}
	
	public String getParentalUnlockString() {
		return followUp.parentalUnlock;
	}
	
	public String getBrandingUri() {
		return followUp.brandingUri;
	}
	
	public String getResgionId() {
		return followUp.regionId;
	}
	
	public String getBrandingVersion() {
		return followUp.brandingVersion;
	}
	
	public void setMscsData(JSONObject mscsData) {
		followUp.mscsData = mscsData;
	}
	
	public JSONObject getMscsData() {
		return followUp.mscsData;
	}
	
	public JSONObject getParentalData() {
		return followUp.parentalData;
	}
	
	public String getServerVersion() {
		return followUp.serverVersion;
	}
	
	public String getPromoUri() {
		return followUp.promoUri;
	}
	
	public boolean isPinRequired() {
		return followUp.requiresPin;
	}
	
	public JSONObject getRemoteSchedulerData() {
		return followUp.remoteScheduler;
	}
	
	public JSONObject getRecommendationsData() {
		return followUp.recoData;
	}
	
	public JSONObject getTrackingData() {
		return followUp.trackingData;
	}
	
	public JSONObject getAnalyticsData() {
		return followUp.analyticsSystem;
	}

	public String getClientCasId() {
		return followUp.clientCasId;
	}

	public DecimalFormat getCurrencyFormatter() {
		return followUp.currencyFormatter;
	}

	public boolean isCurrencyPrefixed() {
		return followUp.currencyPrefixed;
	}
	
	public boolean hasSoftRemote() {
		try {
			return ServicePackage.isInstantiated() ? ServicePackage.getInstance().has(ServicePackage.Feature.SOFT_REMOTE) : false;
		} catch (InstantiationException e) {
			return false;
		}
	}
	
	/**
	 * Can only take features away. If shouldHave is true, or no package exists, it returns false
	 * without changing anything. Otherwise it removes the feature and returns whether it was
	 * present.
	 */
	public boolean requestFeature(ServicePackage.Feature feature, boolean shouldHave) {
		try {
			return ServicePackage.isInstantiated() ? shouldHave ? false : ServicePackage.getInstance().remove(feature) : false;
		} catch (InstantiationException e) {
			return false;
		}
	}
	
	/**
	 * Takes effect only at the next onFollowCompleted. The current package is not changed.
	 */
	public void setFeatures(ServicePackage.Feature... features) {
		hardcodedFeatures = features;
	}
	
	/**
	 * Like setFeatures, this takes effect at the next onFollowCompleted. A negative value leaves
	 * the server value in place.
	 */
	public void setReverseEpgDays(int days) {
		reverseEpgDays = days;
	}
	
	@Override
	public void cleanup() {
	}

	/**
	 * Returns the internal list itself, so changes made by callers affect every later caller.
	 */
	public ArrayList<EpgDataManager.ChannelFilter> getFilters() {
		return filters;
	}

}
