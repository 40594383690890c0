/*
 * Describes a discovered second screen and builds the text messages sent to it, while subclasses
 * supply its type, icons and capability list. A device is known by an IP address, a string device
 * id, or both. setIdentifier picks the message factory class from whichever kind it is given, and
 * each create method then calls a static method of that class by reflection. The communicator is
 * stored as a class, and its singleton is fetched through a static getInstance. equals also calls
 * isLocal, so setIdentifier and setCommunicator must both run before devices are compared or
 * hashed.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.messagefactory.AbsMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;
import com.vallenex.android.multiscreen.messagefactory.PipeMessageFactory;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public abstract class ItvScreenDevice {
	private InetAddress mAddress;
	private String mDeviceId;
	private String mName;
	/**
	 * Class whose static message methods build outgoing text. setIdentifier and setMessageFactory
	 * both overwrite it, so whichever call runs last decides the format.
	 */
	private Class<? extends AbsMessageFactory> mMessageFactory;
	/**
	 * Stored as a class, not an instance. It must be set before isLocal, equals or
	 * getCommunicator, which dereference it.
	 */
	private Class<? extends AbsMseCommunicator> mCommunicator;
	
	public enum ItvScreenCapability {
		PUSH,
		PULL,
		REMOTE,
		TRANSCODING,
	}
	
	public enum MessageCommand {
		HELLO,
		DISCOVER,
		REMOTE_KEY,
		PUSH,
		PULL,
		STOP,
		ACK
	}
	
	/**
	 * An InetAddress selects the pipe factory and a String selects the JSON factory; any other
	 * type, including null, changes nothing. The two fields are independent, so calling once with
	 * each kind keeps both, and the factory matches the last call.
	 */
	public void setIdentifier(Object identifier) {
		if (identifier instanceof InetAddress) {
			mAddress = (InetAddress) identifier;
			mMessageFactory = PipeMessageFactory.class;
		}
		else if (identifier instanceof String) {
			mDeviceId = (String) identifier;
			mMessageFactory = JSONMessageFactory.class;
		}
	}
	
	public void setMessageFactory(Class<? extends AbsMessageFactory> factory) {
		mMessageFactory = factory;
	}
	
	public void setCommunicator(Class<? extends AbsMseCommunicator> communicator) {
		mCommunicator = communicator;
	}
	
	public boolean isLocal() {
		return mCommunicator.equals(LocalMseCommunicator.class);
	}
	
	public Class<? extends AbsMseCommunicator> getCommunicatorClass() {
		return mCommunicator;
	}

	public AbsMseCommunicator getCommunicator() throws InstantiationException {
		AbsMseCommunicator communicator = null;
		Method getInstance;
		try {
			// getDeclaredMethod finds only a method declared by the communicator class itself, and
			// invoke(null) needs it to be static. If getInstance throws, as LocalMseCommunicator
			// does before instantiate has run, the exception arrives wrapped in
			// InvocationTargetException and is logged. The null result then becomes the
			// InstantiationException below.
			getInstance = mCommunicator.getDeclaredMethod("getInstance");
			communicator = (AbsMseCommunicator) getInstance.invoke(null);
		} catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException nsme) {
			ItvLog.w(getType().name(), "Failed to obtain communicator");
		}
		if (communicator == null) {
			throw new InstantiationException("Communicator returned null, maybe not instantiated");
		}
		return communicator;
	}
	
	public void setAddress(InetAddress address) {
		// A null address is ignored, so an address once set can be replaced here but never
		// cleared.
		if (address != null) {
			mAddress = address;
		}
	}
	
	public InetAddress getAddress() {
		return mAddress;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public Object getIdentifier() {
		// The device id wins when both are set. With neither set this returns null, so an
		// identifier must be set before equals or hashCode is used.
		return mDeviceId != null ? mDeviceId : mAddress;
	}
	
	public String createPushCommand(String uri, Integer position, Integer commandId, String type) {
		String message = null;
		try {
			// The lookup needs an exact match of the name and the boxed parameter types String,
			// Integer, Integer, String, so a factory declaring int instead of Integer would not be
			// found. Any reflection failure is logged under the device type and leaves the result
			// null, and callers must handle a null message.
			Method newPushMessage = mMessageFactory.getDeclaredMethod(	"newPushMessage", 
																String.class, 
																Integer.class, 
																Integer.class,
																String.class);
			message = (String) newPushMessage.invoke(null, uri, position, commandId, type);
		} catch (NoSuchMethodException nsme) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
		} catch (IllegalArgumentException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (IllegalAccessException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (InvocationTargetException ite) {
			ItvLog.e(getType().name(), ite.toString());
		}
		
		return message;
	}
	
	public String createPullCommand(Integer commandId) {
		String message = null;
		try {
			Method newPullMessage = mMessageFactory.getDeclaredMethod(	"newPullMessage", 
																Integer.class);
			// Same reflective pattern as the push command with a single Integer parameter; a
			// missing method also logs the exception text itself.
			message = (String) newPullMessage.invoke(null, commandId);
		} catch (NoSuchMethodException nsme) {
			ItvLog.e(getType().name(), nsme.toString());
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking pull messaging");
		} catch (IllegalArgumentException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (IllegalAccessException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (InvocationTargetException ite) {
			ItvLog.e(getType().name(), ite.toString());
		}
		
		return message;
	}
	
	public String createStopCommand(Integer commandId) {
		String message = null;
		try {
			Method newStopMessage = mMessageFactory.getDeclaredMethod(	"newStopMessage", 
																Integer.class);
			message = (String) newStopMessage.invoke(null, commandId);
		} catch (NoSuchMethodException nsme) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking stop messaging");
		} catch (IllegalArgumentException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (IllegalAccessException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (InvocationTargetException ite) {
			ItvLog.e(getType().name(), ite.toString());
		}
		
		return message;
	}
	
	public String createRemoteKeyCommand(ItvScreenRemoteKey key, Integer commandId) {
		String message = null;
		try {
			Method newKeyMessage = mMessageFactory.getDeclaredMethod(	"newRemoteKeyMessage",
																		ItvScreenRemoteKey.class, 
																		Integer.class);
			message = (String) newKeyMessage.invoke(null, key, commandId);
		} catch (NoSuchMethodException nsme) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
		} catch (IllegalArgumentException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (IllegalAccessException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (InvocationTargetException ite) {
			ItvLog.e(getType().name(), ite.toString());
		}
		
		return message;
	}
	
	/**
	 * playerStatus and commandId are passed unchanged to the factory's
	 * newNotificationMessage(Integer, Integer).
	 */
	public String createNotificationMessage(Integer playerStatus, Integer commandId) {
		String message = null;
		try {
			Method newNotificationMessage = mMessageFactory.getDeclaredMethod(	"newNotificationMessage", 
																Integer.class, 
																Integer.class);
			message = (String) newNotificationMessage.invoke(null, playerStatus, commandId);
		} catch (NoSuchMethodException nsme) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking notification messaging");
		} catch (IllegalArgumentException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (IllegalAccessException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (InvocationTargetException ite) {
			ItvLog.e(getType().name(), ite.toString());
		}
		
		return message;
	}
	
	public String createTranscodeCommand(String uri, ExternalSourceType contentSource, Integer commandId) {
		String message = null;
		try {
			Method newTranscodeMessage = mMessageFactory.getDeclaredMethod("newTranscodeMessage", String.class, ExternalSourceType.class, Integer.class);
			message = (String) newTranscodeMessage.invoke(null, uri, contentSource, commandId);
		} catch (NoSuchMethodException nsme) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking transcode messaging");
		} catch (IllegalArgumentException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (IllegalAccessException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (InvocationTargetException ite) {
			ItvLog.e(getType().name(), ite.toString());
		}
		
		return message;
	}
	
	public String createContentAvailableMessage(String uri, Integer commandId ) {
		String message = null;
		try {
			// The factory method looked up here is named newContentAvailableCommand, so a factory
			// must declare it under that name to produce this message.
			Method newContentAvailableMessage = mMessageFactory.getDeclaredMethod(	"newContentAvailableCommand", 
																				String.class, 
																				Integer.class);
			message = (String) newContentAvailableMessage.invoke(null, uri, commandId);
		} catch (NoSuchMethodException nsme) {
			ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking content available messaging");
		} catch (IllegalArgumentException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (IllegalAccessException iae) {
			ItvLog.e(getType().name(), iae.toString());
		} catch (InvocationTargetException ite) {
			ItvLog.e(getType().name(), ite.toString());
		}
		
		return message;
	}
	
	/**
	 * Base defaults that store nothing. They report null, ignore additions and return false unless
	 * a subclass with a mutable list overrides all three.
	 */
	public Capability getCapability(ItvScreenCapability name) {
		return null;
	}
	
	public void addCapability(Capability capability) {
		
	}
	
	public boolean updateCapability(Capability capability) {
		return false;
	}
	
	/**
	 * Linear scan of the subclass's getCapabilities. The first entry whose name equals the
	 * requested constant gives true, and an empty array gives false.
	 */
	public boolean hasCapability(ItvScreenCapability capability) {
		boolean result = false;
		for (Capability check : getCapabilities()) {
			if (check.name().equals(capability)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * True when any device capability matches any argument, and false with no arguments. For
	 * example, a device with PUSH and PULL asked for REMOTE or PULL returns true when it reaches
	 * PULL.
	 */
	public boolean hasAnyCapability(ItvScreenCapability ... capability) {
		boolean result = false;
		for (Capability check : getCapabilities()) {
			for (int i = 0; i < capability.length; i++) {
				if (check.name().equals(capability[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Each argument must appear among the device's capabilities, and the first missing one ends
	 * the scan with false. With no arguments the result is true. A device with PUSH and PULL asked
	 * for PUSH and TRANSCODING returns false at TRANSCODING.
	 */
	public boolean hasEveryCapability(ItvScreenCapability ... capability) {
		boolean result = true;
		for (int i = 0; i < capability.length; i++) {
			boolean missingCapability = true;
			for (Capability check : getCapabilities()) {
				if (capability[i].equals(check.name())) {
					missingCapability = false;
				}
			}
			if (missingCapability) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	public boolean supportsJSON() {
		// JSON support follows only from a device id being present, the same condition under which
		// setIdentifier chose the JSON factory. A later setMessageFactory does not change this
		// answer.
		return mDeviceId != null;
	}
	
	public abstract ItvScreenType getType();
	
	public abstract int getIconRes();
	
	public abstract int getHighlightedIconRes();
	
	public abstract int getPullIconRes();
	
	public abstract int getPushIconRes();
	
	public abstract int getActionBarIconRes();
	
	public abstract Capability[] getCapabilities();

	@Override
	public boolean equals(Object device) {
		// Devices are equal only if identifier, locality and JSON support all agree, so one box
		// seen once by address and once by device id counts as two devices here; matches covers
		// that case. hashCode uses the identifier alone, which gives equal devices equal hashes.
		return device instanceof ItvScreenDevice ? 	getIdentifier().equals(((ItvScreenDevice) device).getIdentifier())
											&& 	isLocal() == ((ItvScreenDevice) device).isLocal()
											&& 	supportsJSON() == ((ItvScreenDevice) device).supportsJSON(): false;
	}
	
	@Override
	public String toString() {
		return getType().name() + " : " + mName + " / " + mAddress + " / " + mDeviceId;
	}

	@Override
	public int hashCode() {
		return getIdentifier().hashCode();
	}

	/*
	 * Devices are matched by IP address or deviceId, so the same device may be
	 * known through more than one path. The following methods match such duplicates
	 * and decide which one to prefer.
	 */
	
	public boolean matches(ItvScreenDevice device) {
		boolean matched = true;
		// Addresses are compared first, and device ids only if the address check fails. A null on
		// either side skips that check, and when both checks fail the devices do not match.
		if (mAddress != null && device.mAddress != null
				&& mAddress.equals(device.mAddress)) {
			ItvLog.d(getType().name(), "Matching address found");
		}
		else if (mDeviceId != null && device.mDeviceId != null
				&& mDeviceId.equals(device.mDeviceId)) {
			ItvLog.d(getType().name(), "Matching deviceId found");
		}
		else {
			matched = false;
		}
		return matched;
	}
	
	public boolean isPreferedOver(ItvScreenDevice device) {
		// Preference needs a match plus either this device being local while the other is not, or
		// this one speaking JSON while the other does not. For example, for the same address seen
		// with the local communicator and with another one, the local record wins.
		return matches(device) 
				&& (	(isLocal() && !device.isLocal()) 
					|| 	(supportsJSON() && !device.supportsJSON()));
	}
}
