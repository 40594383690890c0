/*
 * Holds a remote-scheduler account as parsed fields next to its raw JSON, and moves it between
 * components through a Parcel. Setters are package-private, so only code in this package fills an
 * instance, usually starting from the empty constructor. apiLevel is the only public field. The
 * Parcel constructor reads the JSON string first and then each field in the same order
 * writeToParcel writes them, so the two methods must change together.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RSUser implements Parcelable {

	/**
	 * Nothing in this class compares apiLevel with these values.
	 */
	public final static int REMOTE_SCHEDULER_10 = 1;
	public final static int REMOTE_SCHEDULER_20 = 2;
	public final static String TAG = RSUser.class.getSimpleName();
	
	private int accountId;
	
	/**
	 * The raw JSON is kept apart from the typed fields; each setter changes only its own field, so
	 * nothing here keeps the two in sync.
	 */
	private JSONObject userData;
	private String pin;
	private boolean active;
	private String customerId;
	private String timeZone;
	private int utcOffset;
	private String timeStyle;
	private boolean rsdvrServiceEnabled;
	private boolean whdvrServiceEnabled;
	private boolean ppvServiceEnabled;
	private boolean promoChannelServiceEnabled;
	private String email;
	private String username;
	/**
	 * Public and writable directly, unlike the other fields, which change only through
	 * package-private setters.
	 */
	public int apiLevel;

	
	public RSUser(){
		
	}
	
	public RSUser(Parcel in){
		
		// A string that fails to parse is logged and leaves userData null. Reading still goes on,
		// because the string has already been consumed, so the later fields stay aligned.
		try {
			String json = in.readString();
			if (json != null) {
				userData = new JSONObject(json);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}

		// The read order must match writeToParcel exactly; a mismatch shifts every later value
		// into the wrong field.
		accountId = in.readInt();
		pin = in.readString();
		active = in.readByte() != 0;
		customerId = in.readString();
		timeZone = in.readString();
		utcOffset = in.readInt();
		timeStyle = in.readString();
		rsdvrServiceEnabled = in.readByte() != 0;
		whdvrServiceEnabled = in.readByte() != 0;
		ppvServiceEnabled = in.readByte() != 0;
		promoChannelServiceEnabled = in.readByte() != 0;
		email = in.readString();
		username = in.readString();
		apiLevel = in.readInt();
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		// A null userData, for example after the empty constructor, or after reading a parcel whose
		// JSON failed to parse, is written as a null string.
		dest.writeString(userData != null ? userData.toString() : null);
		dest.writeInt(accountId);
		dest.writeString(pin);
		// Booleans travel as one byte each, 1 or 0, and read back as true for any nonzero byte.
		dest.writeByte((byte) (active ? 1 : 0));
		dest.writeString(customerId);
		dest.writeString(timeZone);
		dest.writeInt(utcOffset);
		dest.writeString(timeStyle);
		dest.writeByte((byte) (rsdvrServiceEnabled ? 1 : 0));
		dest.writeByte((byte) (whdvrServiceEnabled ? 1 : 0));
		dest.writeByte((byte) (ppvServiceEnabled ? 1 : 0));
		dest.writeByte((byte) (promoChannelServiceEnabled ? 1 : 0));
		dest.writeString(email);
		dest.writeString(username);
		dest.writeInt(apiLevel);
	}

	/**
	 * Android rebuilds instances through this static field, and newArray only allocates an empty
	 * array of the given size.
	 */
	public static final Parcelable.Creator<RSUser> CREATOR = new Parcelable.Creator<RSUser>() {
		@Override
		public RSUser createFromParcel(Parcel in) {
			return new RSUser(in);
		}

		@Override
		public RSUser[] newArray(int size) {
			return new RSUser[size];
		}
	};
	
	//-----------------------------------------------------------------------------------------------
	//									GETTERS && SETTERS										 *
	//-----------------------------------------------------------------------------------------------	

	public JSONObject getUserData() {
		return userData;
	}

	/**
	 * Stores the reference it is given, with no copy and no change to the typed fields.
	 */
	void setUserData(JSONObject userData) {
		this.userData = userData;
	}

	public int getAccountId() {
		return accountId;
	}

	void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getPin() {
		return pin;
	}

	void setPin(String pin) {
		this.pin = pin;
	}

	public boolean isActive() {
		return active;
	}

	void setActive(boolean active) {
		this.active = active;
	}

	public String getCustomerId() {
		return customerId;
	}

	void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getTimeZone() {
		return timeZone;
	}

	void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public int getUtcOffset() {
		return utcOffset;
	}

	void setUtcOffset(int utcOffset) {
		this.utcOffset = utcOffset;
	}

	public String getTimeStyle() {
		return timeStyle;
	}

	void setTimeStyle(String timeStyle) {
		this.timeStyle = timeStyle;
	}
	
	public boolean isRSDVRServiceEnabled() {
		return rsdvrServiceEnabled;
	}

	void setRSDVRServiceEnabled(boolean rsdvrServiceEnabled) {
		this.rsdvrServiceEnabled = rsdvrServiceEnabled;
	}

	public boolean isWHDVRServiceEnabled() {
		return whdvrServiceEnabled;
	}

	void setWHDVRServiceEnabled(boolean whdvrServiceEnabled) {
		this.whdvrServiceEnabled = whdvrServiceEnabled;
	}

	/**
	 * Returns the flag set by setPPVServiceEnabled.
	 */
	public boolean ispPVServiceEnabled() {
		return ppvServiceEnabled;
	}

	void setPPVServiceEnabled(boolean ppvServiceEnabled) {
		this.ppvServiceEnabled = ppvServiceEnabled;
	}

	public boolean isPromoChannelServiceEnabled() {
		return promoChannelServiceEnabled;
	}

	void setPromoChannelServiceEnabled(boolean promoChannelServiceEnabled) {
		this.promoChannelServiceEnabled = promoChannelServiceEnabled;
	}

	public String getEmail() {
		return email;
	}

	void setEmail(String email) {
		this.email = email;
	}

	public String getUsername() {
		return username;
	}

	void setUsername(String username) {
		this.username = username;
	}
}
