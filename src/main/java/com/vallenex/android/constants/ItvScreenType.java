/*
 * Lists supported screen device types, each tied to a device class and the type string that
 * identifies it. findByType maps a type string to its constant. instantiate then creates a device
 * of that class by reflection and sets its identifier, name and communicator class.
 */
package com.vallenex.android.constants;

import com.vallenex.android.multiscreen.AbsMseCommunicator;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvDummyDevice;
import com.vallenex.android.multiscreen.ItvIpadDevice;
import com.vallenex.android.multiscreen.ItvIphoneDevice;
import com.vallenex.android.multiscreen.ItvPcDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.ItvStbDevice;
import com.vallenex.android.multiscreen.ItvWindowsTabDevice;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

/***
 * defines the supported screen device types
 *
 */
public enum ItvScreenType {
	STB(ItvStbDevice.class, "STB"),
	IPAD(ItvIpadDevice.class, "IPAD"),
	IPHONE(ItvIphoneDevice.class, "IPHONE"),
	ANDROID_TABLET(ItvAndroidTabDevice.class, "ANDROID_TABLET"),
	ANDROID_PHONE(ItvAndroidPhoneDevice.class, "ANDROID_PHONE"),
	PC(ItvPcDevice.class, "PC"),
	/**
	 * The type string need not match the constant name, so findByType("WINDOWS_TAB") fails while
	 * findByType("MICROSOFT_TABLET") returns this constant.
	 */
	WINDOWS_TAB(ItvWindowsTabDevice.class, "MICROSOFT_TABLET"),
	DUMMY(ItvDummyDevice.class, "DUMMY"),
	;

	private static final String TAG = ItvScreenType.class.getSimpleName();

	private Class<?> deviceClass;
	private String typeString;

	private ItvScreenType(Class<?> _class, String _typeString) {
		this.deviceClass = _class;
		this.typeString = _typeString;
	}
	
	public ItvScreenDevice instantiate(Object id, String name, Class<? extends AbsMseCommunicator> commClazz) {
		ItvScreenDevice instance = null;
		// newInstance needs an accessible no-argument constructor in the device class; if it
		// fails, the error is logged and null is returned, so callers must check for null.
		try {
			instance = (ItvScreenDevice) deviceClass.newInstance();
			instance.setIdentifier(id);
			instance.setName(name);
			instance.setCommunicator(commClazz);
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(TAG, e.toString());
		}
		return instance;
	}
	
	public String getTypeString() {
		return typeString;
	}
	
	public static ItvScreenType findByType(String _type) throws UnknownScreenTypeException {
		// Does an exact, case-sensitive match on the type string; a null argument matches nothing,
		// is logged and raises UnknownScreenTypeException.
		for (ItvScreenType s : values()) {
			if (s.getTypeString().equals(_type))
				return s;
		}
		ItvLog.e(TAG, "Unknown device type "+_type);
		throw new UnknownScreenTypeException(_type);
	}

}
