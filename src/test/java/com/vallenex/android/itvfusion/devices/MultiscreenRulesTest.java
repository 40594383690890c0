/*
 * Unit checks on StbManager's default command listener: pipe and JSON commands are fed straight to
 * it under Robolectric, with no network. The same file checks the pure message builders,
 * PlayStatus parsing and the RCMapper key codes. setUp sets the static customer id, device type
 * and name, builds the singleton and takes its listener by reflection. Each test then feeds
 * commands through receive, which drains the main looper before the assertions run. tearDown
 * releases the singleton so every test starts from an empty device list.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout.RCListener.Keys;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice.ItvScreenCapability;
import com.vallenex.android.multiscreen.LocalMseCommunicator;
import com.vallenex.android.multiscreen.MscsHttpCommunicator;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.multiscreen.capabilities.Transcode;
import com.vallenex.android.multiscreen.messagefactory.PipeMessageFactory;

import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The rules the multiscreen jobs rest on: messages in and out, the device list, statuses and key codes. */
@RunWith(RobolectricTestRunner.class)
public class MultiscreenRulesTest {

	private StbManager manager;
	private OnCommandReceivedListener listener;

	@Before
	public void setUp() throws Exception {
		// The statics are set before instantiate. Incoming commands are matched against this
		// customer id, and the outgoing pipe messages in messagesStatusesAndKeyCodes carry it.
		StbManager.customerId = "700800";
		StbManager.deviceType = ItvScreenType.ANDROID_PHONE;
		StbManager.deviceName = "phone";
		StbManager.instantiate((ItvFusionApp) RuntimeEnvironment.getApplication());
		manager = StbManager.getInstance();
		// Reflection is needed because getDefaultCommandListener is not public; the tests call
		// this listener object directly in place of a communicator.
		listener = ReflectionHelpers.callInstanceMethod(manager, "getDefaultCommandListener");
	}

	@After
	public void tearDown() {
		// Without release, the singleton and its device list would carry over into the next test.
		StbManager.release();
	}

	@Test
	public void commandsFromOtherDevicesChangeTheList() throws Exception {
		InetAddress kitchen = InetAddress.getByName("127.0.0.5");
		// A pipe Hello names the customer, the device and its type; another customer's is ignored.
		receive(kitchen, "MSE_cmd_Hello|700800|Kitchen|STB", LocalMseCommunicator.class);
		receive(kitchen, "MSE_cmd_Hello|999999|Elsewhere|STB", LocalMseCommunicator.class);
		List<ItvScreenDevice> push = manager.getDevicesWithCapability(ItvScreenCapability.PUSH);
		assertEquals(1, push.size());
		assertEquals("Kitchen", push.get(0).getName());
		assertEquals(kitchen, push.get(0).getIdentifier());
		// A device known only from a pipe Hello is expected not to support JSON.
		assertFalse(push.get(0).supportsJSON());

		// A JSON Hello first without capabilities (as the MSCS list gives it), then with Transcoding.
		String hello = "{\"Command\":\"hello\",\"CustomerID\":\"700800\",\"DeviceID\":\"STB-9\",\"Type\":\"STB\",\"DeviceName\":\"Den\"";
		// The address is null because this command comes through the HTTP communicator, not a
		// socket.
		receive(null, hello + "}", MscsHttpCommunicator.class);
		assertTrue(manager.getDevicesWithCapability(ItvScreenCapability.TRANSCODING).isEmpty());
		// The loop runs twice, with streams 3 and then 1, and stops at -1. On the second pass the
		// same device must be updated in place: still one transcoder, now with 1 stream, and no
		// duplicate entry.
		for (int streams = 3; streams > 0; streams -= 2) {
			receive(null, hello + ",\"DeviceCapabilities\":[{\"CapabilityName\":\"Transcoding\",\"CapabilityFeatures\":{\"AvailableTranscoderStreams\":"
					+ streams + "}},{\"CapabilityName\":\"Teleport\"}]}", MscsHttpCommunicator.class);
			List<ItvScreenDevice> transcoders = manager.getDevicesWithCapability(ItvScreenCapability.TRANSCODING);
			assertEquals(1, transcoders.size());
			assertEquals(streams, ((Transcode) transcoders.get(0).getCapability(ItvScreenCapability.TRANSCODING)).getAvailableStreams());
		}
		// Two devices have one of the capabilities: Den has TRANSCODING, so Kitchen must have
		// REMOTE from its pipe Hello. Only Den has both PUSH and TRANSCODING.
		assertEquals(2, manager.getDevicesWithAnyCapability(ItvScreenCapability.TRANSCODING, ItvScreenCapability.REMOTE).size());
		assertEquals(1, manager.getDevicesWithEveryCapability(ItvScreenCapability.PUSH, ItvScreenCapability.TRANSCODING).size());

		// A push is answered with the pipe ack whoever sends it; a ByeBye drops the sender.
		assertEquals("MSE_cmd_Notification|700800|77|true",
				listener.onCommandReceived(kitchen, "MSE_cmd_PushContent|700800|/api/content/channel/101|0|77", LocalMseCommunicator.class));
		receive(kitchen, "MSE_cmd_ByeBye|700800", LocalMseCommunicator.class);
		// The count falls from 2 to 1, leaving only Den.
		assertEquals(1, manager.getCount());

		// A device heard on the local network is dropped after 180 s of silence; MSCS ones are not.
		receive(kitchen, "{\"Command\":\"Hello\",\"CustomerID\":\"700800\",\"DeviceID\":\"STB-5\",\"Type\":\"STB\",\"DeviceName\":\"Kitchen\"}",
				LocalMseCommunicator.class);
		// A JSON Hello from a socket address adds a second device beside the one from MSCS.
		assertEquals(2, manager.getCount());
		// Exactly 180 s of main-looper time keeps the device, and one more second removes it, so
		// expiry comes strictly after 180 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		assertEquals(2, manager.getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, manager.getCount());
		// The survivor is identified by its DeviceID, not by an address.
		assertEquals("STB-9", manager.getStb(0).getIdentifier());
	}

	@Test
	public void messagesStatusesAndKeyCodes() {
		// The last argument does not appear in the pipe text. The fields are customer, URI, offset
		// and random number.
		assertEquals("MSE_cmd_PushContent|700800|/api/content/channel/101|30|7",
				PipeMessageFactory.newPushMessage("/api/content/channel/101", 30, 7, "BACKOFFICE"));
		assertEquals("MSE_cmd_PullContent|700800|9", PipeMessageFactory.newPullMessage(9));
		// The message carries the key's code, 88 for THINK_KEY_RED, which Keys.RED below also maps
		// to; the second argument does not appear in it.
		assertEquals("MSE_cmd_RemoteKey|700800|88", PipeMessageFactory.newRemoteKeyMessage(ItvScreenRemoteKey.THINK_KEY_RED, 1));

		for (PlayStatus status : PlayStatus.values()) {
			// Round trip: every status must parse back from its own value.
			assertEquals(status, PlayStatus.parse(status.getValue()));
		}
		// Values with no status, whether negative or out of range, give UNKNOWN_ERROR, not null.
		assertEquals(PlayStatus.UNKNOWN_ERROR, PlayStatus.parse(-1));
		assertEquals(PlayStatus.UNKNOWN_ERROR, PlayStatus.parse(42));

		// Pairs of key and expected code. CENTER and KEY_ENTER both give 23, so the mapping is not
		// one-to-one.
		Object[][] codes = {{Keys.EPG, 0}, {Keys.MENU, 2}, {Keys.EXIT, 3}, {Keys.STOP, 5}, {Keys.DOUBLE_TAP, 6},
				{Keys.SCROLL_LEFT, 7}, {Keys.SCROLL_RIGHT, 8}, {Keys.REC, 9}, {Keys.SCROLL_UP, 10}, {Keys.SCROLL_DOWN, 11},
				{Keys.PG_UP, 15}, {Keys.PG_DOWN, 16}, {Keys.LEFT, 19}, {Keys.UP, 20}, {Keys.RIGHT, 21}, {Keys.DOWN, 22},
				{Keys.CENTER, 23}, {Keys.KEY_ENTER, 23}, {Keys.CH_SWITCH, 24}, {Keys.KEY_DELETE, 40}, {Keys.KEY_ZERO, 48},
				{Keys.KEY_ONE, 49}, {Keys.KEY_TWO, 50}, {Keys.KEY_THREE, 51}, {Keys.KEY_FOUR, 52}, {Keys.KEY_FIVE, 53},
				{Keys.KEY_SIX, 54}, {Keys.KEY_SEVEN, 55}, {Keys.KEY_EIGHT, 56}, {Keys.KEY_NINE, 57}, {Keys.RED, 88},
				{Keys.GREEN, 89}, {Keys.YELLOW, 90}, {Keys.BLUE, 91}, {Keys.VOLUME_UP, 92}, {Keys.VOLUME_DOWN, 93}, {Keys.MUTE, 94}};
		for (Object[] code : codes) {
			// The key's name is the failure message, so a mismatch says which key failed.
			assertEquals(code[0].toString(), code[1], RCMapper.getKeyFor((Keys) code[0]).getRemoteKey());
		}
		// Gesture keys such as KEYBOARD and PINCH_IN have no remote key and give null.
		assertNull(RCMapper.getKeyFor(Keys.KEYBOARD));
		assertNull(RCMapper.getKeyFor(Keys.PINCH_IN));
	}

	/**
	 * Delivers a command as if the given communicator class had received it, then drains the main
	 * looper so anything the listener posted has run before the next assertion.
	 */
	private void receive(InetAddress from, String command, Class<? extends com.vallenex.android.multiscreen.AbsMseCommunicator> via) {
		listener.onCommandReceived(from, command, via);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
