/*
 * Parses the "followUp" JSON object returned after login into device, localization, account, theme
 * and service fields that the session manager reads. The constructor takes each section only when
 * its key is present and otherwise falls back to null, false or empty values. From the
 * localization section it builds a currency formatter. When service package data is present, it
 * creates the ServicePackage singleton before the reverse EPG check, which reads that singleton.
 * Reverse EPG days and milliseconds are kept in step by both the constructor and
 * setReverseEpgDays.
 */
package com.vallenex.android.backoffice.session;

import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.utils.ItvLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.json.JSONObject;

class FollowUpData {
	
	private static final String TAG = FollowUpData.class.getSimpleName();

	final String customerId;
	final String deviceId;
	final String ipAddress;
	final String uuid;
	final String macAddress;
	final String clientCasId;
	
	final String currency;
	final String decimalStyle;
	/**
	 * Read with optBoolean, so a missing or non-boolean value gives false (suffix).
	 */
	final boolean currencyPrefixed; //TRUE - in case the currency symbol prefixes the price, FALSE - in case it suffixes it
	/**
	 * The pattern and decimal separator come from decimalStyle, and grouping is off. Without a
	 * usable style it formats with '.' and two decimals.
	 */
	final DecimalFormat currencyFormatter;
	
	final String accountId;
	final boolean hasVod;
	final JSONObject parentalData;
	final boolean parentalControlDefault;
	/**
	 * The only user data that is changed after parsing, set by
	 * SessionDataManager.setCurrentAccount.
	 */
	UserAccountObject currentAccount;
	final String regionId;
	final String pin;
	String parentalUnlock;
	final boolean requiresPin;
	
	final String brandingUri;
	final String brandingVersion;
	
	JSONObject mscsData;
	final boolean hasMSCS;
	
	final JSONObject remoteScheduler;
	final JSONObject recoData;
	final boolean hasRS;
	final JSONObject trackingData;
	final JSONObject analyticsSystem;
	
	final JSONObject servicePackages;
	
	JSONObject promoContent;
	String promoUri;
	
	/**
	 * Not final because setReverseEpgDays may override the server value after parsing.
	 */
	int reverseEpgDays;
	long reverseEpgMillis;
	
	final String serverVersion;

	/**
	 * Precondition: the argument must hold a "followUp" object, because every
	 * optJSONObject("followUp") result is dereferenced. A null features array keeps the server's
	 * active package features, while a non-null array replaces them.
	 */
	protected FollowUpData(JSONObject followUpData, ServicePackage.Feature... features) {
		if (followUpData.optJSONObject("followUp").has("device")) {
			JSONObject device = followUpData.optJSONObject("followUp").optJSONObject("device");
			customerId = device.optString("customerId");
			deviceId = device.optString("deviceId");
			ipAddress = device.optString("IPAddress");
			uuid = device.optString("uuid");
			macAddress = device.optString("MACAddress");
			clientCasId = device.optString("clientCasId");
		} else {
			// A chained assignment gives every device field null when the section is missing.
			customerId = deviceId = ipAddress = uuid = macAddress = clientCasId = null;
		}
		
		// Defaults used when localization is missing or decimalStyle gives no separator, which
		// yields the pattern "######.00".
		char decimalMark = '.';
		int decimalPoints = 2;
		
		if (followUpData.optJSONObject("followUp").has("localization")) {
			JSONObject localization = followUpData.optJSONObject("followUp").optJSONObject("localization");
			currency = localization.optString("currencyCharCode");
			decimalStyle = localization.optString("decimalStyle");
			currencyPrefixed = localization.optBoolean("currencyPrefixed");
			
			if (validateDecimalStyle(decimalStyle)) {
				// The last non-'9' character is taken as the decimal mark and the digits after it
				// as the decimal count. For "999,999.99" the separators are ",.", so the mark is
				// '.', and 10 - 7 - 1 = 2 decimals.
				String separators = decimalStyle.replaceAll("9", "");
				if (separators.length() > 0) {
					decimalMark = separators.charAt(separators.length() - 1);
					decimalPoints = decimalStyle.length() - decimalStyle.lastIndexOf(decimalMark) - 1;
				}
			}
		} else {
			currency = decimalStyle = "";
			currencyPrefixed = false;
		}
		
		StringBuilder format = new StringBuilder();
		format.append("######");
		// A style whose mark is its last character gives 0 decimals, so the pattern is just
		// "######" with no fraction part.
		if (decimalPoints > 0) {
			format.append(".");
			for (int i = 0; i < decimalPoints; i++) {
				format.append("0");
			}
		}
		
		currencyFormatter = new DecimalFormat(format.toString());
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setDecimalSeparator(decimalMark);
		currencyFormatter.setDecimalFormatSymbols(decimalFormatSymbols);
		currencyFormatter.setGroupingUsed(false);
		
		if (followUpData.optJSONObject("followUp").has("userData")) {
			JSONObject userData = followUpData.optJSONObject("followUp").optJSONObject("userData");
			accountId = userData.optString("accountId");
			hasVod = userData.optBoolean("hasVOD");
			parentalData = userData.optJSONObject("parentalData");
			// The defaults differ by case: a missing key gives true, but a missing userData
			// section gives false (in the else branch).
			parentalControlDefault = userData.optBoolean("parentalControlDefault", true);
			regionId = userData.optString("localizationId", "default");
			pin = userData.optString("pin", null);
			requiresPin = userData.optBoolean("requiresPin", true);
		} else {
			accountId = pin = regionId = null;
			hasVod = false;
			parentalData = null;
			parentalControlDefault = requiresPin = false;
		}
		
		if (followUpData.optJSONObject("followUp").has("theme")) {
			JSONObject theme = followUpData.optJSONObject("followUp").optJSONObject("theme");
			brandingUri = theme.optString("themeURI", null);
			brandingVersion = theme.optString("themeVersion", null);
		} else {
			brandingUri = brandingVersion = null;
		}
		
		if (followUpData.optJSONObject("followUp").has("mobileRs")) {
			remoteScheduler = followUpData.optJSONObject("followUp").optJSONObject("mobileRs");
			// Remote scheduling is usable only if the object exists and has both a non-empty
			// "endPoint" and a non-empty "userName".
			hasRS = remoteScheduler != null && 
					!remoteScheduler.optString("endPoint", "").equals("") && 
					!remoteScheduler.optString("userName").equals("");
		} else {
			remoteScheduler = null;
			hasRS = false;
		}
		
		if (followUpData.optJSONObject("followUp").has("analytics")) {
			analyticsSystem = followUpData.optJSONObject("followUp").optJSONObject("analytics");
		} else {
			analyticsSystem = null;
		}
		
		if (followUpData.optJSONObject("followUp").has("multiscreenData")) {
			hasMSCS = followUpData.optJSONObject("followUp").optJSONObject("multiscreenData").optBoolean("multiscreenFlag");
		} else {
			hasMSCS = false;
		}
		
		if (followUpData.optJSONObject("followUp").has("servicePackages")) {
			servicePackages = followUpData.optJSONObject("followUp").optJSONObject("servicePackages");
			// This must run before the reverse EPG check below, which asks the singleton for
			// REVERSE_EPG.
			if (hasServicePackages()) {
				ServicePackage.instantiate(servicePackages, features);
			}
		} else {
			servicePackages = null;
		}
		
		if (followUpData.optJSONObject("followUp").has("deviceRecordData")) {
			trackingData = followUpData.optJSONObject("followUp").optJSONObject("deviceRecordData");
		} else {
			trackingData = null;
		}
		
		if (followUpData.optJSONObject("followUp").has("recommendations")) {
			recoData = followUpData.optJSONObject("followUp").optJSONObject("recommendations");
		} else {
			recoData = null;
		}
		
		if (hasReverseEpgFeature() && followUpData.optJSONObject("followUp").has("reverseEpg")) {
			reverseEpgDays = followUpData.optJSONObject("followUp").optInt("reverseEpg");
			// The 24L factor makes the product long, so large day counts cannot overflow int; 7
			// days gives 604800000 ms.
			reverseEpgMillis = reverseEpgDays * 24L * 60L * 60L * 1000L;
		} else {
			// The value is read only if the package has REVERSE_EPG, so otherwise the server value
			// is ignored and both fields are zero.
			reverseEpgMillis = reverseEpgDays = 0;
		}
		
		serverVersion = followUpData.optJSONObject("followUp").optString("serverversion");
		
		ItvLog.d(TAG, "followUp parsed, serverVersion: " + serverVersion);
	}
	
	private boolean validateDecimalStyle(String decimalStyle) {
		return decimalStyle.length() > 5 && decimalStyle.replaceAll("9", "").replaceAll(".", "").replaceAll(",", "").length() == 0;
	}
	
	final void setReverseEpgDays(int reverseEpgDays) {
		this.reverseEpgDays = reverseEpgDays;
		reverseEpgMillis = reverseEpgDays * 24L * 60L * 60L * 1000L;
	}
	
	final boolean hasServicePackages() {
		return servicePackages != null;
	}
	
	/**
	 * Returns false when the singleton has not been built yet. The catch is needed only for the
	 * checked exception of getInstance.
	 */
	final boolean hasReverseEpgFeature() {
		boolean value = false;
		try {
			value = ServicePackage.isInstantiated() ? ServicePackage.getInstance().has(ServicePackage.Feature.REVERSE_EPG) : false;
		} catch (InstantiationException e) {}
		
		return value;
	}
	
}
