/*
 * Tracks the multi-screen devices found on the network, runs the discovery and messaging protocol
 * with them, and passes playback requests on to the player. Both initialize overloads must run
 * before start, because they set deviceAddress, wifiEnabled and the JSON Discover/Hello/ByeBye
 * strings. start sends Discover to the subnet broadcast address and schedules a Hello that
 * MseHandler resends every 60 s. Incoming text, in JSON or pipe form, goes through the default
 * listener, parseCommand and MseMessage, and is then dispatched by command. Changes to the device
 * list are posted to the main looper, and a local device that stops sending Hello is removed by a
 * delayed handler message keyed by its hash code.
 */
package com.vallenex.android.multiscreen;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.multiscreen.capabilities.Capability;
import com.vallenex.android.multiscreen.capabilities.CapabilityFactory;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StbManager implements Singleton{

	private static final int MAX_TIME_RANDOMIZER = 500;

	/**
	 * Milliseconds between periodic Hello broadcasts; add_sync also uses it for the local-device
	 * timeout, 3 * 60000 + 500 = 180500 ms, so a device is dropped after missing three Hellos.
	 */
	private static final int SEND_HELLO_INTERVAL = 60000;
	
	private static final String TAG = StbManager.class.getSimpleName();

    /**
     * Set by initialize(WifiManager, ...) and read when building the pipe Hello, the pipe ByeBye
     * and the acknowledgement strings, so they must be set before start runs.
     */
    public static ItvScreenType deviceType;
    public static String customerId;
    public static String deviceName;


    // Constant commands
    private static final String ACK_MSG = "MSE_cmd_Notification";
    /**
     * The same strings also seed MseHeader, so outgoing pipe messages and the header matching in
     * parseCommand use identical text.
     */
    private static final String BYE_MSG = "MSE_cmd_ByeBye";
    private static final String DISCOVER_CMD = "MSE_cmd_Discover";
    private static final String HELLO_CMD = "MSE_cmd_Hello";

    // this device's address
    private static InetAddress deviceAddress;

    // is wifi on
    private static boolean wifiEnabled;
    // broadcast address according to our ip and subnet mask
    private static InetAddress broadcastAddress;
    // dummy device with address set to broadcast address
    private static ItvDummyDevice dummyBroadcast;


    /**
     * Receives an added/removed callback plus a full array snapshot of the list on every change;
     * when null, the list still changes but nobody is told.
     */
    private OnItvScreenChangeListener itvScreenListener;

    /**
     * Kept only so reInstantiate can rebuild the MSCS communicator with the same arguments; there
     * the context is cast to Activity.
     */
    private Context mContext;
    private int mCertRes;

	/**
	 * Target of incoming REMOTEKEY commands; while null those commands are dropped.
	 */
	private RemoteKeyEmulator remoteEmulator;

    // JSON format command strings
    private static String jsonDiscover, jsonHello, jsonByeBye;

    /**
     * Handles incoming push, pull, notification and content-available requests; while null, push
     * and content-available are only acknowledged, and pull and notification are ignored.
     */
    private PlayerCommunicator playerCommunicator;
    
	/**
	 * Single entry point for text received by any AbsMseCommunicator; the returned string is a
	 * reply to send back (a pipe acknowledgement), or null for no reply.
	 */
	private OnCommandReceivedListener defaultOnCommandReceivedListener = new OnCommandReceivedListener() {

		@Override
		public void onResponseReceived(InetAddress address, String response) {
		}

		@Override
		public String onCommandReceived(InetAddress address, String command, Class<? extends AbsMseCommunicator> comunicatorClass) {
			try{
				// A null command is treated as a reset signal from that communicator: every listed
				// device reached through that communicator class is removed, asynchronously on the
				// main looper.
				if(command == null) {
					clearAllDevices(comunicatorClass);
					return null;
				}

				// Tries JSON first and falls back to pipe form; text that is neither throws
				// PipeParseException, which is caught at the end and yields null.
				JSONObject commandJSON = parseCommand(command);//to json

				MseMessage rcvdMessage = new MseMessage(commandJSON); //to MseMessage
				
				// Messages whose source address equals this device's own address are skipped, so
				// this device's own broadcast Hello or Discover is never added as a peer; if
				// either address is unknown, the message is processed.
				if(address == null || deviceAddress == null || !address.equals(deviceAddress)) {
					// Messages for another customer are ignored. getCustomerId is never null,
					// because MseMessage requires CustomerID.
					if(rcvdMessage.getCustomerId().equals(customerId)){
						// The sender is resolved by DeviceID first, then by source address (the
						// address is null for MSCS traffic), and otherwise becomes a fresh
						// ItvDummyDevice, so replies can still be addressed.
						ItvScreenDevice sender = getDeviceWithId(rcvdMessage.getDeviceId());
						if(sender == null && address != null) { 		//address may be null in case of mscs device
							sender = getDeviceWithAddress(address);
						}
						if(sender == null) {
							sender = new ItvDummyDevice();
							if(address != null) {
								sender.setIdentifier(address);
							}
						}
						
						// DeviceID is preferred because it does not change when the IP does; pipe
						// messages carry none, so their address is used. The identifier's hashCode
						// is the key for list lookups and timeout messages below.
						Object identifier = rcvdMessage.getDeviceId() != null ? rcvdMessage.getDeviceId() : address;
						
						ItvLog.d(TAG, "Received " + rcvdMessage.getCommand().name() + " from " + String.valueOf(identifier));
						switch(rcvdMessage.getCommand()){
							// A Discover is answered straight to the sender with this device's
							// Hello, in the format chosen by the message's protocol.
							case DISCOVER:
								try {
									switch(rcvdMessage.getProtocol()) {
									case JSON2:
										LocalMseCommunicator.getInstance().sendCommand(sender, getJSONHelloCommand(), false);
										break;
										
									case PIPE:
										LocalMseCommunicator.getInstance().sendCommand(sender, getPipeHelloCommand(), false);
										break;
									}
								} catch (InstantiationException e) {
								}
								break;
	
							// A Hello builds a new device object of the announced type, attaches
							// any capabilities declared in the message, and hands it to add;
							// add_sync decides whether it is new and re-arms its timeout.
							case HELLO:
								if(identifier != null) {
									try {
										// An unrecognized Type string throws
										// UnknownScreenTypeException, which is logged, and the
										// Hello is dropped.
										ItvScreenDevice device = ItvScreenType.findByType(rcvdMessage.getType()).instantiate(identifier, rcvdMessage.getDeviceName(), comunicatorClass);
										device.setAddress(address);
										
										Capability[] extra = rcvdMessage.getExtraCapability();
										if(extra != null) {
											for(int i = 0; i < extra.length; ++i) {
												device.addCapability(extra[i]);
											}
										}
										add(device);
									} catch (UnknownScreenTypeException e) {
										ItvLog.w(TAG, e.toString());
									}
								}
								break;
								
							// The push is forwarded only when the sender is already in the list;
							// in every case an acknowledgement with result true is returned.
							case PUSHCONTENT:
								boolean contentIsPlayable = false;
								
								if(playerCommunicator != null && identifier != null && findItvScreenWithHash(identifier.hashCode()) != -1) {
									ItvScreenDevice itvScreen = null;
									if(findItvScreenWithHash(identifier.hashCode()) != -1) {
										itvScreen = itvScreenList.get(findItvScreenWithHash(identifier.hashCode()));
									}
									ItvLog.d(TAG, ""+playerCommunicator);
									ItvLog.d(TAG, ""+itvScreen);
									ItvLog.d(TAG, ""+rcvdMessage.getUri());
									ItvLog.d(TAG, ""+rcvdMessage.getPosition());
									try {
										contentIsPlayable = playerCommunicator.pushContent(itvScreen,
												rcvdMessage.mCommandId, rcvdMessage.getUri(), rcvdMessage.getPosition(), rcvdMessage.getContentSource());
									} catch (InstantiationException e) {
										ItvLog.w(TAG, e.toString());
									}
									ItvLog.d(TAG, "Content is playable" + contentIsPlayable);
								} else {
									ItvLog.w(TAG, "PlayerCommunicator not set");
								}

								// The acknowledgement echoes RandomNum: for command id 1234 the
								// reply is MSE_cmd_Notification|customerId|1234|true. When
								// RandomNum was missing, the id is -1.
								return getAckMessage(rcvdMessage.getCommandId(), true);//pipe
							
							// Only non-dummy (already known) senders get a reply: either a push of
							// what is playing now, at its current position, or a NO_CONTENT
							// status. Trailers get no push. A dummy sender falls through to break
							// and gets no acknowledgement.
							case PULLCONTENT:
								if(sender.getType() != ItvScreenType.DUMMY) {//remote device
									ItvLog.d(TAG, "PullContent received from " + sender);
									Playable currentlyPlaying = null;
									if(playerCommunicator != null) {
										try {
											currentlyPlaying = playerCommunicator.pullContent();
										} catch (InstantiationException e) {
											ItvLog.w(TAG, e.toString());
										}
									
										if(currentlyPlaying != null){
											//transcoded header not applied
										    if(currentlyPlaying.getType() != ItvObjectType.TRAILER) {
										        try {
										            sendPushCommand(sender, (ItvCommonObject) currentlyPlaying, currentlyPlaying.getPosition(), rcvdMessage.getCommandId());
										        } catch (DeviceNotFoundException e) {
										            ItvLog.w(TAG, e.toString());
										        }
										    }
										}else{
											try {
												sendStatusUpdate(sender, PlayStatus.NO_CONTENT.getValue(), rcvdMessage.getCommandId());
											} catch (DeviceNotFoundException e) {
												ItvLog.w(TAG, e.toString());
											}
										}
									}
									return getAckMessage(rcvdMessage.getCommandId(), true);
								}
								break;
	
							// The pending timeout message for this device shares the hash key, so
							// it is cancelled first and cannot fire after the device has gone.
							case BYEBYE:
								if(identifier != null) {
									mseHandler.removeMessages(identifier.hashCode());//get rid of dying device messages
									removeDeviceWithHash(identifier.hashCode());
								}
								break;
								
							// The key code defaults to 0 when KeyCode is missing; mapping the
							// number to a key is left to ItvScreenRemoteKey.getByKeyCode.
							case REMOTEKEY:
								if(remoteEmulator != null) {
									remoteEmulator.emulateKey(ItvScreenRemoteKey.getByKeyCode(Integer.valueOf(rcvdMessage.getKeyCode())));
								}
								break;
								
							// The status comes from PlayStatus.parse on PlayStatus, which is -1
							// when the field is absent, together with the original command id.
							case NOTIFICATION:
								if(playerCommunicator != null){
									playerCommunicator.onNotificationReceived(sender, rcvdMessage.getCommandId(), rcvdMessage.getStatus());
								}
								break;
								
							// Handled like PUSHCONTENT: it is forwarded only for a listed sender
							// and always acknowledged, but the URI and playback URL come from a
							// TranscodedContent parsed from the raw JSON.
							case CONTENTAVAILABLE:
								ItvLog.d(TAG, "ContentAvailable received from " + sender);
                                if(playerCommunicator != null && identifier != null && findItvScreenWithHash(identifier.hashCode()) != -1) {
									ItvScreenDevice itvScreen = null;
									if(findItvScreenWithHash(identifier.hashCode()) != -1) {
										itvScreen = itvScreenList.get(findItvScreenWithHash(identifier.hashCode()));
									}
									ItvLog.d(TAG, ""+playerCommunicator);
									ItvLog.d(TAG, ""+itvScreen);
									ItvLog.d(TAG, ""+rcvdMessage.getUri());
									ItvLog.d(TAG, ""+rcvdMessage.getPosition());
									try {
										TranscodedContent transcoded = new TranscodedContent(commandJSON);
										playerCommunicator.availableContent(itvScreen, rcvdMessage.mCommandId, transcoded.uri, transcoded.playbackUrl);
									} catch (InstantiationException e) {
										ItvLog.w(TAG, e.toString());
									} catch (MalformedURLException e) {
										ItvLog.w(TAG, e.toString());
									}
								} else {
									ItvLog.w(TAG, "PlayerCommunicator not set");
								}

								return getAckMessage(rcvdMessage.getCommandId(), true);//pipe
							
								default: 
								return null;
						}//switch
					}//same customer id
				}//also local ip
			} catch (IndexOutOfBoundsException e) {				
			} catch (PipeParseException e) {
				// Text that cannot be parsed is logged, and no reply is returned.
				ItvLog.w(TAG, e.toString());
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			}
			return null;
		}
	};

	
		
	// List of discovered devices
	private ArrayList<ItvScreenDevice> itvScreenList = new ArrayList<ItvScreenDevice>();
	/**
	 * Carries the periodic Hello, outgoing commands and per-device timeouts. A Handler built
	 * without a Looper binds to the looper of the thread that constructs this manager.
	 */
	private MseHandler mseHandler = new MseHandler(this);
	/**
	 * Every list mutation (the *_sync methods) is posted here, so the device list changes only on
	 * the main thread, whatever thread a command arrived on.
	 */
	private final Handler async = new Handler(Looper.getMainLooper());
	
	/**
	 * Instances are created through instantiate, which registers the single instance with
	 * ItvFusionApp.
	 */
	protected StbManager() {}
	
	public void setRemoteEmulator(RemoteKeyEmulator emulator) {
		remoteEmulator = emulator;
	}
	
	/**
	 * Holds the manager weakly, so delayed messages queued for minutes do not keep it alive. A
	 * what value that is not one of the handled command codes is a device hash code, and its
	 * delivery means that device timed out.
	 */
	private static class MseHandler extends Handler {
		private final WeakReference<StbManager> stbManager;
		
		private MseHandler(StbManager manager) {		
			stbManager = new WeakReference<StbManager>(manager);
		}

		private static final int SEND_MSE_COMMAND = 1;
		private static final int SEND_HELLO = 0;
		private static final int SEND_CONTENT_AVAILABLE = 999;
		
		@Override
		public void handleMessage(Message msg) {
			StbManager manager = stbManager.get();
			if(manager != null) {
				switch(msg.what){
					// Re-registers the default listener, sends JSON and pipe Hello to the
					// broadcast dummy when there is one, and then reschedules itself, so the loop
					// runs until stop clears the queue.
					case SEND_HELLO:
						AbsMseCommunicator.setOnCommandReceivedListener(manager.getDefaultCommandListener());
						if(dummyBroadcast != null) {
							try {
								LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, manager.getJSONHelloCommand(), false);
								LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, manager.getPipeHelloCommand(), false);
							} catch (InstantiationException e) {
							}
						}
						sendEmptyMessageDelayed(SEND_HELLO, SEND_HELLO_INTERVAL);
						break;
		
					// Each command goes out through its recipient's own communicator, so local and
					// MSCS devices use their own transports; commands without a recipient or body
					// are dropped.
					case SEND_MSE_COMMAND:
						Command command = (Command) msg.obj;
						if(command != null){
							try {
								if(command.getRecipient() != null && command.getBody() != null) {
									command.getRecipient().getCommunicator().sendCommand(command.getRecipient(), command.getBody(), false);
								}
							} catch (InstantiationException e) {
								ItvLog.w(TAG, e.toString());
							}
						}
						break;
						
					// No Hello arrived within the timeout set in add_sync, so the device is
					// presumed gone.
					default:
						manager.removeDeviceWithHash(msg.what);
				}
			}
		}
		
		/**
		 * Clearing the reference first means any message still dispatched afterwards finds no
		 * manager and does nothing; removing all callbacks and messages then ends the Hello loop
		 * and every timeout.
		 */
		public void stop() {
			stbManager.clear();
			removeCallbacksAndMessages(null);
		}
	}

    /**
     * Expects initialize to have run. The first Hello goes out after 3000 ms. JSON Discover is
     * sent at once and pipe Discover 2000 ms later. Any exception is logged, leaving whatever
     * state was set before it.
     */
    public void start(Context context, int certificateRes) {
    	try{
			mContext = context;
			mCertRes = certificateRes;

			// Change listener from broadcast to MSE communicator
			AbsMseCommunicator.setOnCommandReceivedListener(getDefaultCommandListener());
			LocalMseCommunicator.instantiate((ItvFusionApp) context.getApplicationContext());

	        // The Hello is scheduled before the broadcast address is known; if no broadcast
	        // address is found, the loop still runs but each tick sends nothing.
	        mseHandler.sendEmptyMessageDelayed(MseHandler.SEND_HELLO, 3000);

			// populate dummy broadcast address
	        try {
	        	// Any exception here, including an interface with no address equal to
	        	// deviceAddress, is treated as no local network: no broadcast dummy is created,
	        	// and only MSCS devices can be found.
	        	broadcastAddress = getBroadcastFor(deviceAddress);
	        } catch (Exception e) {
	        	ItvLog.w(TAG, "Getting broadcast address failed, presuming no local network available for MSE");//TODO: find way to take care of intermittent wifi
	        	broadcastAddress = null;
			}

			if(broadcastAddress != null) {
				dummyBroadcast = new ItvDummyDevice();
				dummyBroadcast.setIdentifier(broadcastAddress);
				
				try {
					LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, getJSONDiscoveryCommand(), false);
					LocalMseCommunicator.getInstance().sendCommandDelayed(dummyBroadcast, getPipeDiscoveryCommand(), false, 2000);
				} catch (InstantiationException e) {
				}
			} else {
				dummyBroadcast = null;
			}
			// The MSCS HTTP communicator is created only when the session reports MSCS; start
			// passes true for the last argument, and reInstantiate passes false.
			if(SessionDataManager.getInstance().hasMSCS()){
				MscsHttpCommunicator.instantiate(context, certificateRes, true);
			}
    	}catch(Exception e){
    		ItvLog.e(TAG, e.toString());
    	}
	}

    /**
     * wifiEnabled only records that a WifiManager service object was returned; it does not check
     * whether the radio is on.
     */
    public static void initialize(Context context, String customer, ItvScreenType type, String name) {
    	Context applicationContext = context.getApplicationContext();
    	// The address is resolved once and cached in deviceAddress; later calls keep the first
    	// value.
    	if(deviceAddress==null) getIpAddress(applicationContext);//init deviceAddress
    	WifiManager wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
    	wifiEnabled =  wifiManager != null;
    	initialize(wifiManager, customer, type, name);
    }
    
    public static String getIpAddress(Context context) {
    	if(deviceAddress==null){
    		 try {
    			 WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    			 if(wm != null) {
    				 DhcpInfo dh = wm.getDhcpInfo();
    				 // An ipAddress of zero means DHCP gave nothing, so the code falls through to
    				 // the interface scan.
    				 if(dh != null && dh.ipAddress != 0) {
    					 int ip = dh.ipAddress;
    					 byte[] mirrorAddr = ByteBuffer.allocate(4).putInt(ip).array();
    					 
    					 byte[] addr = new byte[4];
    					 for (int i = 0; i < 4; i++) {
    						 addr[i] = mirrorAddr[3-i];
    					 }
    					 
    					 try {
    						 InetAddress address = InetAddress.getByAddress(addr);
    						 if(address != null) {
    							 deviceAddress = address;
    							 return deviceAddress.getHostAddress();
    						 }
    					 } catch (UnknownHostException e) {
    						 // deliberately empty
    					 }				
    				 }
    			 }
    			 for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
    				 NetworkInterface intf = en.nextElement();
    				 for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
    					 InetAddress inetAddress = enumIpAddr.nextElement();
    					 // For IPv4, site-local means 10/8, 172.16/12 or 192.168/16, so public and
    					 // loopback addresses are skipped.
    					 if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {
    						 deviceAddress = inetAddress;
    						 ItvLog.d(TAG, deviceAddress.getHostAddress());
    						 break;
    					 }
    				 }
    				 // Stops the outer loop as well, so the first matching address across all
    				 // interfaces wins.
    				 if(deviceAddress != null) {
    					 break;
    				 }
    			 }
    		 } catch (SocketException ex) {
    			 ItvLog.e(TAG, ex.toString());
    		 }
    	}
    	return deviceAddress != null ? deviceAddress.getHostAddress():"0.0.0.0";
    }

    /**
     * Stores identity and builds the JSON Discover, Hello and ByeBye strings once; all of them
     * carry the session DeviceID and ProtocolVersion 2.0. A JSONException is swallowed, leaving
     * whatever fields were already added.
     */
    public static void initialize(WifiManager wifiManager, String customer, ItvScreenType type, String name) {
    	customerId = customer;
    	deviceType = type;
    	deviceName = name;

    	LocalMseCommunicator.setLocalAddress(deviceAddress, wifiManager);

    	JSONObject jsonDiscoverObject = new JSONObject();
    	JSONObject jsonHelloObject = new JSONObject();
    	JSONObject jsonByeByeObject = new JSONObject();

        try {
		    jsonDiscoverObject.put("Command", "Discover");
		    jsonDiscoverObject.put("CustomerID", customer);
		    jsonDiscoverObject.put("DeviceID", SessionDataManager.getInstance().getDeviceId());
		    jsonDiscoverObject.put("ProtocolVersion", "2.0");

		    jsonHelloObject.put("Command", "Hello");
		    jsonHelloObject.put("CustomerID", customer);
		    jsonHelloObject.put("DeviceID", SessionDataManager.getInstance().getDeviceId());
		    jsonHelloObject.put("Type", type.getTypeString());
		    jsonHelloObject.put("DeviceName", name);
		    jsonHelloObject.put("ProtocolVersion", "2.0");

            jsonByeByeObject.put("Command", "ByeBye");
            jsonByeByeObject.put("CustomerID", customer);
            jsonByeByeObject.put("DeviceID", SessionDataManager.getInstance().getDeviceId());
            jsonByeByeObject.put("ProtocolVersion", "2.0");
		} catch (JSONException e) {
		}
        // Cached as strings so the getJSON* methods return them without rebuilding; they stay null
        // until this method has run.
        jsonDiscover = jsonDiscoverObject.toString();
        jsonHello = jsonHelloObject.toString();
        jsonByeBye = jsonByeByeObject.toString();
    }

    @Override
	public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    public static StbManager getInstance() throws InstantiationException {
        return ItvFusionApp.getInstance(StbManager.class);
    }

    public static boolean isInstantiated() {
        return ItvFusionApp.isInstantiated(StbManager.class);
    }

    /**
     * Initializes StbManager.
     * @param app application instance.
     */
    public static void instantiate(ItvFusionApp app) {
        StbManager instance = new StbManager();
        ItvFusionApp.onSingletonInstantiated(instance);
    }

    /**
     * Set listener to be notified of players discovered/lost
     * @param listener by default listened to be <b>null</b>
     */
    public void setOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
        this.itvScreenListener = listener;
        ItvLog.d(TAG, "Listener set");
    }

    /**
     * Posts the removal to the main looper, so it is safe to call from a communicator's receive
     * thread.
     */
    private void clearAllDevices(final Class<? extends AbsMseCommunicator > communicator) {
    	async.post(new Runnable() {
			@Override
			public void run() {
				clearAllDevices_sync(communicator);
			}
		});
    }
    
    /**
     * Matching devices are collected before any is removed, because removing from itvScreenList
     * inside the for-each would throw ConcurrentModificationException. The match is on the
     * communicator's exact class, and each removal fires its own listener callbacks.
     */
    private void clearAllDevices_sync(Class<? extends AbsMseCommunicator > communicator) {
    	ArrayList<ItvScreenDevice> oldDevices = new ArrayList<ItvScreenDevice>();
		for(ItvScreenDevice device: itvScreenList) {
			try {
				if(device.getCommunicator().getClass().equals(communicator)) {
					oldDevices.add(device);
				}
			} catch (InstantiationException e) {
			    ItvLog.d(TAG, "Failed to remove device " + e.toString());
			}
		}
		
		ItvLog.d(TAG, "Removing " + oldDevices.size() + " devices from " + communicator.getSimpleName()); 
		if(oldDevices.size() > 0) {
			for(ItvScreenDevice device: oldDevices) {
				boolean deviceRemoved = itvScreenList.remove(device);
				ItvLog.d(TAG, "Device " + device.toString() + " removed from backend " + deviceRemoved);
				if(itvScreenListener != null) {
					ItvLog.i(TAG, "Removing device " + device.toString() + " from listview");
					itvScreenListener.itvScreenRemoved(device);
					ItvScreenDevice[] array = new ItvScreenDevice[itvScreenList.size()];
					itvScreenListener.itvScreenListUpdated(itvScreenList.toArray(array));
				}
			}
		}
    }
    
    /**
     * Drops every listed device that matches thisDevice and is outranked by it according to
     * isPreferedOver. It removes synchronously, because its caller add_sync already runs on the
     * main looper.
     */
    private boolean removeInferiorDevices(ItvScreenDevice thisDevice) {
    	ArrayList<ItvScreenDevice> inferiorDevices = new ArrayList<ItvScreenDevice>();
		for(ItvScreenDevice device: itvScreenList) {
			if(thisDevice.matches(device) && thisDevice.isPreferedOver(device)) {
				inferiorDevices.add(device);
			}
		}
		
		int count = inferiorDevices.size();
		ItvLog.d(TAG, "Removing " + count + " inferior devices");
		if(count > 0) {
			for(ItvScreenDevice device: inferiorDevices) {
				removeDeviceWithHash_sync(device.hashCode());
			}
		}
		
		return count > 0;
    }

    /**
     * Adds a device to the list on the main thread.
     * @param device discovered player
     */
    private void add(final ItvScreenDevice device) {
    	async.post(new Runnable() {
			@Override
			public void run() {
				add_sync(device);				
			}
		});
    }

    /**
     * Add new ItvScreen to list to playable screens.
     * @param thisDevice device to add to list
     * @return true if device is added, false if it was already listed
     */
    private boolean add_sync(ItvScreenDevice thisDevice) {
    	// Any Hello cancels the pending timeout. Only local devices get a new one, 180500 ms
    	// ahead; remote devices have no timeout here and stay until removed by ByeBye or a reset.
    	mseHandler.removeMessages(thisDevice.hashCode());//because device was heard from.
    	if(thisDevice.isLocal()) {
    		mseHandler.sendEmptyMessageDelayed(thisDevice.hashCode(), (SEND_HELLO_INTERVAL * 3) + 500);
    	}

		// Entries this device outranks are dropped first, so findSameOrBetter only sees entries
		// that are equal to it or ranked above it.
		removeInferiorDevices(thisDevice);
    	
    	boolean result = false;
	    // At -1 nothing equal or better is listed and the device is added; otherwise the existing
	    // entry is kept.
	    int index = findSameOrBetter(thisDevice);
	    if(index == -1) {
	    	result = true;
	        ItvLog.d(TAG, "list does not contain " + thisDevice.toString());
	        itvScreenList.add(thisDevice);
	        if(itvScreenListener != null) {
	        	itvScreenListener.itvScreenAdded(thisDevice);
				ItvScreenDevice[] array = new ItvScreenDevice[itvScreenList.size()];
	            itvScreenListener.itvScreenListUpdated(itvScreenList.toArray(array));
	        }
	        ItvLog.d(TAG, "New device added. Device count: " + (itvScreenList.size()));
	    } else {
	    	ItvLog.d(TAG, "list already contains " + thisDevice.toString());
	    	//capability update if any
			Capability transcode = thisDevice.getCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
	    	if(transcode != null) {
	    		if(itvScreenList.get(index).updateCapability(transcode) && itvScreenListener != null) {
					ItvScreenDevice[] array = new ItvScreenDevice[itvScreenList.size()];
	    			itvScreenListener.itvScreenListUpdated(itvScreenList.toArray(array));
	    		}
	    	}
        }
	    return result;
    }
    
    /**
     * Optimize delivery of MSE commands for devices on local network with the same Id
     * Local network JSON > Local network Pipe > Remote network (JSON == Pipe)
     * @param thisDevice device given by a command caller
     * @return device that should recieve MSE command by optimization <device.matches(returned device) == true>, may return argument device.
     * @throws DeviceNotFoundException thrown if neither the argument device, nor it's better/remote/local counter parts were found 
     */
	private ItvScreenDevice optLocalNetworkDevice(ItvScreenDevice thisDevice) throws DeviceNotFoundException {
		ItvScreenDevice localDevice = null, remoteDevice = null, result = null;
		
		for(ItvScreenDevice device: itvScreenList) {
			if(device.matches(thisDevice) && device.isLocal()) {
				localDevice = device;
				if(device.supportsJSON()) {
					break;
				}
			} else if(device.matches(thisDevice) && !device.isLocal()) {
				remoteDevice = device;
			}
		}
		
		if(localDevice != null) {// default
			result = localDevice;
		} else if(remoteDevice != null) {
			result = remoteDevice;
		}
		
		if(result == null){
			throw new DeviceNotFoundException(thisDevice);
		}
		
		return result;
	}
	
	/**
	 * Check if device is on list or if there is the same device that is preferred by been local or implementing JSON
	 * @param thisDevice
	 * @return index of same device or better (by remote, type, protocol)
	 */
    private int findSameOrBetter(ItvScreenDevice thisDevice) {
        int i;
        int count = itvScreenList.size();
        for(i = 0; i < count; ++i) {
        	ItvScreenDevice device = itvScreenList.get(i);
        	if(device.equals(thisDevice) || device.isPreferedOver(thisDevice)) {
        		ItvLog.d(TAG, "Same of better found: " + device.toString() + "\nlike " + thisDevice.toString() +
        				"\nequal ");
        		return i;
        	}
        }
        return -1;
    }
    
    /**
     * Each of the three capability filters returns a new list, so callers may change it without
     * touching itvScreenList.
     */
    public ArrayList<ItvScreenDevice> getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability capability) {
    	ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
	    for(ItvScreenDevice device: itvScreenList) {
	    	if(device.hasCapability(capability)) {
	    		result.add(device);
	    	}
	    }
	    return result;
    }
    
    /**
     * Keeps devices that have at least one of the given capabilities; the next method requires all
     * of them.
     */
    public ArrayList<ItvScreenDevice> getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability... capability) {
    	ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
	    for(ItvScreenDevice device: itvScreenList) {
	    	if(device.hasAnyCapability(capability)) {
	    		result.add(device);
	    	}
	    }
	    return result;
    }
    
    public ArrayList<ItvScreenDevice> getDevicesWithEveryCapability(ItvScreenDevice.ItvScreenCapability... capability) {
    	ArrayList<ItvScreenDevice> result = new ArrayList<ItvScreenDevice>();
	    for(ItvScreenDevice device: itvScreenList) {
	    	if(device.hasEveryCapability(capability)) {
	    		result.add(device);
	    	}
	    }
	    return result;
    }

    /**
     * Get count of discovered players avaliable at network
     *
     * @return playable Screens count
     */
    public int getCount() {
        return this.itvScreenList.size();
    }

    /**
     * Get first matching itvscreen instance with give identifier
     * @param id
     * @return
     */
    public ItvScreenDevice getDeviceWithId(String id) {
        if(id!=null) {
            for(int i = 0; i < itvScreenList.size(); i++) {
                ItvScreenDevice stb = itvScreenList.get(i);
                if(stb.getIdentifier().equals(id)) {
                    return stb;
                }
            }
        }
        return null;
    }
    
    /**
     * Get first matching itvscreen instance with give address
     * @param address
     * @return
     */
    public ItvScreenDevice getDeviceWithAddress(InetAddress address) {
        ItvScreenDevice stb;
        for(int i = 0; i < itvScreenList.size(); i++) {
            stb = itvScreenList.get(i);
            if(address.equals(stb.getAddress())) {
                return stb;
            }
        }
        return null;
    }

    /**
     * Get discovered player from list of all discovered players at list position index
     *
     * @param index List index of desired set-top-box
     * @return ItvScreen instance
     */
    public ItvScreenDevice getStb(int index) {
        return index < itvScreenList.size() ? itvScreenList.get(index) : null;
    }
    
    /**
     * Find index of an ItvScreen instance via it's hashcode
     * @param hashCode
     * @return
     */
    public int findItvScreenWithHash(int hashCode) {
        int i;
        for(i=0;i<itvScreenList.size();i++) {
            if(itvScreenList.get(i).hashCode() == hashCode) {
                return i;
            }
        }
        return -1;
    }

    public void logList(){
    	ItvLog.d(TAG, "Device count: "+itvScreenList.size());
    	for(int i = 0; i < itvScreenList.size(); ++i){
    		ItvLog.d(TAG, "Device " + i + ": " + itvScreenList.get(i).toString());
    	}
    }

    /**
     * Filters by getCommunicatorClass with exact class equality, so subclasses of the given
     * communicator do not match.
     */
    public ArrayList<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMseCommunicator> communicator) {
    	ArrayList<ItvScreenDevice> list = new ArrayList<ItvScreenDevice>();
    	for(ItvScreenDevice device: itvScreenList) {
    		if(device.getCommunicatorClass().equals(communicator)) {
    			list.add(device);
    		}
    	}
    	return list;
    }

    /**
     * Removes the device with this hashcode from list of found players, if present.
     */
    private void removeDeviceWithHash(final int hash) {
    	async.post(new Runnable() {
			@Override
			public void run() {
				removeDeviceWithHash_sync(hash);
			}
		});
    }
    
    /**
     * Removes the first entry with this hash and notifies the listener; it returns false when no
     * entry has it, for example when the device was already removed.
     */
    private boolean removeDeviceWithHash_sync(int hash) {
    	boolean result = false;
	    int index = findItvScreenWithHash(hash);
	    if(index != -1) {
	    	ItvLog.d(TAG, "Removing device " + (itvScreenList.get(index).getName()) + itvScreenList.get(index).getIdentifier().toString() + " presumed dead");
	    	ItvScreenDevice itvScreen = itvScreenList.remove(index);
		    
			result = true;
		    if(itvScreenListener != null) {
		        itvScreenListener.itvScreenRemoved(itvScreen);
				ItvScreenDevice[] array = new ItvScreenDevice[itvScreenList.size()];
		        itvScreenListener.itvScreenListUpdated(itvScreenList.toArray(array));
			}
	    } else {
	    	ItvLog.d(TAG, "Device not found, ignoring remove command");
	    }
	    
	    return result;
    }

    protected OnCommandReceivedListener getDefaultCommandListener(){
    	return defaultOnCommandReceivedListener;
    }

    public void setPlayerCommunicator(PlayerCommunicator listener) {
        playerCommunicator = listener;
    }
    
    private InetAddress getBroadcastFor(InetAddress clientAddress) throws SocketException, UnknownHostException {
    	if(wifiEnabled && clientAddress != null) {
			NetworkInterface iface = NetworkInterface.getByInetAddress(clientAddress);
			if(iface != null) {
				List<InterfaceAddress> theAddresses = iface.getInterfaceAddresses();

				InterfaceAddress firstAddress = null;
				for ( int i = 0; i < theAddresses.size(); i ++ ) {
					//firstly and always check address correspondence to self address
					InetAddress theAddress = theAddresses.get(i).getAddress();
					if ( theAddress.equals(clientAddress) ) {
						firstAddress = theAddresses.get(i);
						break;
					}
				}
				// getBroadcast returns null for IPv6 addresses, so on an IPv6-only match start
				// ends up with no broadcast dummy.
				return firstAddress.getBroadcast();
			}
    	}
    	return null;
    }


    /**
     * Accepts either a JSON object or pipe text and always returns JSON. Pipe fields are mapped by
     * header, so "MSE_cmd_PullContent|cust|42" becomes Command PullContent, CustomerID cust,
     * RandomNum "42". Text that is not JSON and has no pipe character throws PipeParseException.
     */
    private JSONObject parseCommand(String sentence) throws PipeParseException {
	JSONObject json = null;
	try {
	    json = new JSONObject(sentence);
	} catch(JSONException e) {
	    json = null;
	}
	
	if(json == null) { //parse pipe command
	    if(sentence.contains("|")) {
	        // StringTokenizer skips empty fields, so "A||B" yields two tokens and later fields
	        // shift position.
	        StringTokenizer tok = new StringTokenizer(sentence, "|");
	        int counter = 0;
	        String[] result = new String[tok.countTokens()];
	
	        while(tok.hasMoreTokens()) {
	            result[counter++] = tok.nextToken();
	        }
	
	        // A pipe header that matches none of the branches leaves an empty object; MseMessage
	        // then throws JSONException for the missing Command.
	        String resultCmd = result[0];
	        try{
	            json = new JSONObject();
	            //	Hello command
	            if(resultCmd!=null){
		            if(resultCmd.equals(MseHeader.HELLO_CMD.msg)) {
		                json.put("Command", "Hello");
		                json.put("CustomerID", result[1]);
		                json.put("DeviceName", result[2]);
		                json.put("Type", result[3]);
		            } else if(resultCmd.equals(MseHeader.PUSH_CMD.msg)) {//	Push command 
		                json.put("Command", "PushContent");
		                json.put("CustomerID", result[1]);
		                json.put("URI", result[2]);
		                json.put("Position", result[3]);
		                json.put("RandomNum", result[4]);
		            } else if(resultCmd.equals(MseHeader.PULL_CMD.msg)) {
		        	//	Pull content command
		                json.put("Command", "PullContent");
		                json.put("CustomerID", result[1]);
		                json.put("RandomNum", result[2]);
		            } else if (resultCmd.equals(MseHeader.REMOTE_KEY_CMD.msg)){
		        	//	Remote key command
		                json.put("Command", "RemoteKey");
		                json.put("CustomerID", result[1]);
		                json.put("KeyCode", result[2]);
		            } else if(resultCmd.equals(MseHeader.DISCOVER_CMD.msg)) {
		            	json.put("Command", "Discover");
		            	json.put("CustomerID", result[1]);
		            } else if(resultCmd.equals(MseHeader.BYE_MSG.msg)) {
		            	json.put("Command", "ByeBye");
		            	json.put("CustomerID", result[1]);
		            }
	            }
	        } catch (Exception e) {
	            // Too few fields for a header (ArrayIndexOutOfBoundsException) or a failed put
	            // ends here and is reported as a PipeParseException.
	            throw new PipeParseException(sentence + " is not a valid MSE command");
	        }
	    } else {
	        throw new PipeParseException(sentence + " is not a valid MSE command");
	    }
	}
	return json;
    }

    /**
     * Pipe form: header|customerId|commandId|result, for example
     * MSE_cmd_Notification|cust|1234|true.
     */
    private String getAckMessage(int commandIdNumber, boolean result) {
    	return  new StringBuilder().append(ACK_MSG).append('|').append(customerId)
    			.append('|').append(commandIdNumber).append('|').append(result).toString();
    }
    
    /**
     * The pipe Hello uses the enum constant name of deviceType, while the JSON Hello uses
     * getTypeString, so the two can carry different type strings.
     */
    private String getPipeHelloCommand() {
    	return new StringBuilder().append(HELLO_CMD).append('|').append(customerId).append('|').append(deviceName).append('|').append(deviceType.name()).toString();
    }

    private String getPipeDiscoveryCommand() {
    	return new StringBuilder().append(DISCOVER_CMD).append('|').append(customerId).toString();
    }

    private String getPipeByeMessage() {
    	return new StringBuilder().append(BYE_MSG).append('|').append(customerId).toString();
    }
    
    private String getJSONHelloCommand() {
        return jsonHello;
    }

    private String getJSONDiscoveryCommand() {
    	return jsonDiscover;
    }

    private String getJSONByeMessage() {
        return jsonByeBye;
    }
    
    /**
     * Picks a random command id and returns it, so the caller can match later notifications that
     * carry the same id.
     */
    public int sendPushCommand(ItvScreenDevice device, CommonInfo playable, int position) throws DeviceNotFoundException {
    	return sendPushCommand(device, playable, position, getRandomCommandId());
    }

	public int sendPushCommand(ItvScreenDevice device, CommonInfo playable, int position, int commandId) throws DeviceNotFoundException {
    	return sendPushCommand(device, playable.getUri(), position, commandId, playable.getExternalSourceType().getType());
    }
    
    /**
     * Resolves the best matching entry first; the body is built by that device in its own format,
     * and the message is queued on mseHandler rather than sent inline, so sending never happens on
     * the caller's stack.
     */
    private int sendPushCommand(ItvScreenDevice device, String uri, int position, int commandId, String type) throws DeviceNotFoundException {
    	ItvScreenDevice closestDevice = optLocalNetworkDevice(device);
    	ItvLog.d(TAG, "Closest device: " + closestDevice);
    	Command command = new Command(closestDevice, String.valueOf(commandId), closestDevice.createPushCommand(uri, position, commandId, type));
        mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND, command));
	    return commandId;
    }
    
    /**
     * Same routing as push; the returned id identifies the transcode request in later replies.
     */
    public int sendTranscodeCommand(ItvScreenDevice device, String uri, ExternalSourceType contentSource) throws DeviceNotFoundException {
    	int commandId = getRandomCommandId();
    	ItvScreenDevice closestDevice = optLocalNetworkDevice(device);
    	ItvLog.d(TAG, "Closest device: " + closestDevice);

    	Command command = new Command(closestDevice, String.valueOf(commandId), closestDevice.createTranscodeCommand(uri, contentSource, commandId));
        mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND, command));

        return commandId;
    }
    
    /**
     * Returns the random id used, so a later reply carrying that id can be matched to this pull.
     */
    public int sendPullCommand(ItvScreenDevice device) throws DeviceNotFoundException {
    	int commandId = getRandomCommandId();
    	ItvScreenDevice closestDevice = optLocalNetworkDevice(device);
    	ItvLog.d(TAG, "Closest device: " + closestDevice);

    	Command command = new Command(closestDevice, String.valueOf(commandId), closestDevice.createPullCommand(commandId));
        mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND, command));

        return commandId;
    }
    
    /**
     * Key commands are queued with a null Command id, and their id is not returned to the caller.
     */
    public void sendKeyCommand(ItvScreenDevice device, ItvScreenRemoteKey key) throws DeviceNotFoundException {
    	int commandId = getRandomCommandId();
    	ItvScreenDevice closestDevice = optLocalNetworkDevice(device);
    	ItvLog.d(TAG, "Closest device: " + closestDevice);
        Command command = new Command(closestDevice, null, closestDevice.createRemoteKeyCommand(key, commandId));//no need for command id of key command
        mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND, command));
    }

	/**
	 * Does nothing without a broadcast address; unlike start, it sends the pipe Discover
	 * immediately after the JSON one.
	 */
	public void sendDiscoverCommand() {
		if(dummyBroadcast != null) {
			try {
				LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, getJSONDiscoveryCommand(), false);
				LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, getPipeDiscoveryCommand(), false);
			} catch (InstantiationException e) {
			}
		}
	}
    
    /**
     * Routed like the other sends; used by onCommandReceived to answer a pull when nothing is
     * playing.
     */
    public void sendStatusUpdate(ItvScreenDevice device, int statusCode, int commandId) throws DeviceNotFoundException {
    	ItvScreenDevice closestDevice = optLocalNetworkDevice(device);
    	ItvLog.d(TAG, "Closest device: " + closestDevice);
    	Command command = new Command(closestDevice, String.valueOf(commandId), closestDevice.createNotificationMessage(statusCode, commandId));
    	if(command != null){
    		mseHandler.sendMessage(mseHandler.obtainMessage(MseHandler.SEND_MSE_COMMAND, command));
    	}
    }
    
    /**
     * Extends Throwable rather than Exception, so catch (Exception) blocks do not catch it;
     * callers must catch it by name.
     */
    public static class DeviceNotFoundException extends Throwable{
		private static final long serialVersionUID = 1L;

		private ItvScreenDevice mDevice;

		public DeviceNotFoundException(ItvScreenDevice device){
    		mDevice = device;
    	}

		public ItvScreenDevice getDevice(){
			return mDevice;
		}
    }

	 // random nr 0-64k
    private int getRandomCommandId() {
    	// nextInt(65535) yields 0 to 65534 inclusive; a new Random is created on each call.
    	return (new Random()).nextInt(65535);
    }

    
	/**
	 * Only the MSCS communicator is rebuilt. Its devices are cleared through the main-looper
	 * queue, and the release and re-creation run on the UI thread; mContext must be an Activity,
	 * or the cast throws ClassCastException.
	 */
	public void reInstantiate(final Class<? extends AbsMseCommunicator> communicator){
		if(communicator.equals(MscsHttpCommunicator.class)){
			clearAllDevices(communicator);
			((Activity) mContext).runOnUiThread(new Runnable(){

				@Override
				public void run() {
					MscsHttpCommunicator.release();
					try{
						MscsHttpCommunicator.instantiate(mContext, mCertRes, false);
					}catch(InstantiationException e){
						ItvLog.w(TAG, "MSCSHttpCommunicator failed to re-instantiate: " + e.toString());
					}
				}
			});
		}
	}

	public static void release() {
		ItvFusionApp.release(StbManager.class);
	}

	/**
	 * Builds the pipe push layout that parseCommand reads back:
	 * header|customer|uri|position|random. A URI containing '|' would split into extra fields.
	 */
	public String getNfcPushCommand(String uri, int position){
		return new StringBuilder().append(MseHeader.PUSH_CMD.msg).append('|').append(customerId).append('|')
				.append(uri).append('|').append(position).append('|')
				.append(getRandomCommandId()).toString();
	}
	
	/**
	 * The device is looked up by the hash of the address string, and the command is fed through
	 * the default listener as if it had come from that device; the listener's reply is discarded,
	 * and any failure is logged.
	 */
	public void nfcCommandReceived(String address, String command) {
		try {
			ItvScreenDevice nfcDevice = getStb(findItvScreenWithHash(address.hashCode()));
			defaultOnCommandReceivedListener.onCommandReceived(nfcDevice.getAddress(), command, nfcDevice.getCommunicator().getClass());
		} catch (Exception e) {
			ItvLog.w(TAG, "NFC failed: " + e.toString());
		}
	} 
	
	/**
	 * Announces departure with pipe and JSON ByeBye, then stops the handler, which ends the Hello
	 * loop and all device timeouts, and releases both communicators.
	 */
	@Override
	public void cleanup(){
        if(dummyBroadcast != null) {
			try {
				LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, getPipeByeMessage(), false);
				LocalMseCommunicator.getInstance().sendCommand(dummyBroadcast, getJSONByeMessage(), false);
			} catch (InstantiationException e) {
			}
        }
        
        if(mseHandler != null) {
        	mseHandler.stop();
        }
        
        LocalMseCommunicator.release();
        MscsHttpCommunicator.release();
    }

    /**
     * Pairs a recipient with a prepared body for the SEND_MSE_COMMAND path; equality and hashCode
     * use only the id string.
     */
    private class Command {
    	
    	private ItvScreenDevice recepient;
    	private String commandId, commandBody;
    	
		public Command(ItvScreenDevice device, String id, String body) {
			this.recepient = device;
			this.commandId = id;
			this.commandBody = body;
		}
		
		public ItvScreenDevice getRecipient() {
			return this.recepient;
		}
		
		public String getId() {
			return commandId;
		}
		
		public String getBody() {
			return commandBody;
		}
		
		@Override
		public boolean equals(Object o) {
	    	return this.commandId.equals(((Command) o).getId());
	    }

	    @Override
	    public int hashCode() {
	        return this.commandId.hashCode();
	    }
    }
    
	/**
	 * Pipe headers used by parseCommand, which recognizes six of them: Hello, PushContent,
	 * PullContent, RemoteKey, Discover and ByeBye.
	 */
	private enum MseHeader {
		HELLO_CMD(StbManager.HELLO_CMD),
    	DISCOVER_CMD(StbManager.DISCOVER_CMD),
    	PUSH_CMD("MSE_cmd_PushContent"),
    	PULL_CMD("MSE_cmd_PullContent"),
    	STOP_CMD("MSE_cmd_StopPlayback"),
    	ACK_MSG(StbManager.ACK_MSG),
    	BYE_MSG(StbManager.BYE_MSG),
    	UNKNOWN_MSG(""),
    	REMOTE_KEY_CMD("MSE_cmd_RemoteKey");
		
		private String msg;
		MseHeader(String msg) {
			this.msg = msg;
		}
	}

	/**
	 * MSE 2.0 message resident integrity handling class
	 */
	private static class MseMessage
	{
		/**
		 * Built from one parsed JSON command; optional fields fall back to defaults, so handlers
		 * receive values rather than exceptions.
		 */
		private Command mCommand;
		private PlayStatus mStatus;
		private int mCommandId;
		private String mCustomerId;
		private String mDeviceId; // identification that doesn't change on IP change
		private String mDeviceName;
		private String mType;
		private String mUri;
		private String mContentSource;
		private int mKeyCode;
		private int mPosition;
		private Protocol mProtocol;
		private String playbackUrl;

		private Capability[] mExtra = null;

		@SuppressWarnings("unused")
		protected MseMessage(JSONObject command) throws JSONException
		{
			try {
			    // "PushContent" is upper-cased with Locale.US to PUSHCONTENT, so the lookup does
			    // not depend on the device language; a missing or unknown command becomes a
			    // JSONException.
			    mCommand = Command.valueOf(command.getString("Command").toUpperCase(Locale.US));//resolves emun from String
			} catch(Exception e) {
			    throw new JSONException("Command cannot be parsed to emun");
			}
			// CustomerID is required: getString throws JSONException when it is missing, and the
			// message is dropped.
			mCustomerId = command.getString("CustomerID");
			mType = command.optString("Type"); // device type, not mandatory field
			mDeviceId = command.optString("DeviceID", null); // device identifier record
			mDeviceName = command.optString("DeviceName");

			mUri = command.optString("URI", null);
			mContentSource = command.optString("ContentType", null);
			mPosition = command.optInt("Position");
			mKeyCode = command.optInt("KeyCode");
			// -1 when RandomNum is absent, and that value is then echoed in acknowledgements.
			mCommandId = command.optInt("RandomNum", -1);
			mStatus = PlayStatus.parse(command.optInt("PlayStatus", -1));

			// Set to JSON2 for every message, including ones converted from pipe text by
			// parseCommand.
			mProtocol = Protocol.JSON2;

			playbackUrl = command.optString("Playback");

			// mExtra stays null when DeviceCapabilities is absent or not an array, and becomes an
			// empty array when every listed capability is unknown.
			if(command.has("DeviceCapabilities")) {
				ItvLog.d(TAG, "device " + mDeviceName + " has extra capabilities");
				JSONArray capabilities = command.optJSONArray("DeviceCapabilities");
				if(capabilities != null) {
					int count = capabilities.length();
					ItvLog.d(TAG, "device " + mDeviceName + " has " + count + " extra capabilities");
					List<Capability> known = new ArrayList<Capability>();
					for(int i = 0; i < count; ++i) {
						JSONObject capability = capabilities.getJSONObject(i);
						String name = capability.optString("CapabilityName").toUpperCase();
						JSONObject features = capability.optJSONObject("CapabilityFeatures");
						ItvLog.d(TAG, "device " + mDeviceName + " has declared capability " + name);
						try {
							// A name CapabilityFactory rejects with IllegalArgumentException is
							// logged and skipped, so only recognized capabilities reach the
							// device.
							Capability cap = CapabilityFactory.newCapability(name, features);
							known.add(cap);
							ItvLog.d(TAG, "device " + mDeviceName + " added capability " + name);
						} catch(IllegalArgumentException e) {
							ItvLog.e(TAG, "unknown capability " + name);
						}
					}

					mExtra = new Capability[known.size()];
					mExtra = known.toArray(mExtra);
					ItvLog.d(TAG, "device " + mDeviceName + " has " + mExtra.length + " capabilities");
				}
			}//end extra capability serialization
		}

		private Command getCommand() {
			return mCommand;
		}

		private PlayStatus getStatus(){
			return mStatus;
		}

		private String getCustomerId() {
			return mCustomerId;
		}

		private String getDeviceId() {
			return mDeviceId;
		}

		private String getDeviceName() {
			return mDeviceName;
		}

		private String getUri() {
			return mUri;
		}

		private int getPosition() {
			return mPosition;
		}

		private int getKeyCode() {
			return mKeyCode;
		}

		private int getCommandId() {
			return mCommandId;
		}

		private Protocol getProtocol() {
			return mProtocol;
		}

		private String getContentSource(){
			return mContentSource;
		}

		private String getType(){
			return mType;
		}

		private Capability[] getExtraCapability(){//deserialized capability
			return mExtra;
		}

		private String getPlaybackUrl(){
			return playbackUrl;
		}

		/**
		 * Constant names equal the upper-cased Command field values, which is what the valueOf
		 * lookup in the constructor relies on.
		 */
		private enum Command
		{
			HELLO,
			DISCOVER,
			PUSHCONTENT,
			PULLCONTENT,
			REMOTEKEY,
			BYEBYE,
			NOTIFICATION,
			CONTENTAVAILABLE
		}

		private enum Protocol
		{
			PIPE,
			JSON2
		}
	}

	/**
	 * Extends Throwable, so it must be caught by name, as onCommandReceived does; parseCommand
	 * throws it for text that is neither valid JSON nor well-formed pipe text.
	 */
	private static class PipeParseException extends Throwable {
		private static final long serialVersionUID = 1L;

		public PipeParseException(String text) {
			super(text);
		}
	}

}
