/*
 * End-to-end multiscreen tests that drive the app's own screens under Robolectric against a local
 * MscsServer and SetTopBox. They cover choosing a device, push, pull, remote keys, transcoding,
 * discovery on the local network and the tablet overlay. setUp starts the server, writes its
 * address into customer 700800's multiscreen data before any login, then starts the box under that
 * same customer. Each test logs in and waits with waitForStb until the box is listed, then acts
 * through the UI helpers and checks what the box received with waitForMessage. tearDown releases
 * StbManager first, then stops the box, the server and the app.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.LocalMseCommunicator;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.stubs.multiscreen.MscsServer;
import com.vallenex.stubs.multiscreen.SetTopBox;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Multiscreen through the app's own screens, against the MSCS and set-top box stand-ins: erin's
 * service package has Multiscreen and Soft Remote Control, and her set-top box "Living room" is
 * registered before she logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiscreenTest {

	private static final String PHONE = "w411dp-h891dp-port";
	private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

	private AppDriver app;
	private MscsServer mscs;
	private SetTopBox stb;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		mscs = new MscsServer();
		// Port 0 lets the system choose a free port, and getAddress then reports it.
		mscs.start(0);
		JSONArray customers = app.edge.data().getJSONArray("customers");
		for (int i = 0; i < customers.length(); i++) {
			// Only this customer's record gets the server address; the box below registers under
			// the same id, so app and box meet at this server.
			if (customers.getJSONObject(i).getString("customerId").equals("700800")) {
				customers.getJSONObject(i).getJSONObject("multiscreenData").put("multiScreenAddress", mscs.getAddress());
			}
		}
		stb = new SetTopBox(mscs.getAddress(), "700800", "STB-7", "Living room", app.edge.getPort());
		// The box starts before any test logs in, so it is already registered when the app first
		// asks for the list.
		stb.start();
	}

	@After
	public void tearDown() {
		// Releasing the singleton keeps one test's device list out of the next.
		StbManager.release();
		stb.stop();
		mscs.stop();
		app.stop();
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneChoosesStbAndPushesToIt() throws Exception {
		final Activity main = app.logIn("erin", "erin123");
		waitForStb();
		// The menu item is taken before the choice so its title and icon can be checked
		// afterwards.
		MenuItem mse = shadowOf(main).getOptionsMenu().findItem(R.id.menu_mse);
		ListView list = openDevices(main);
		// Row 0 is this device itself and row 1 the registered box.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(((ItvScreenDevice) list.getAdapter().getItem(0)).getName().startsWith("Your device"));
		assertEquals("Living room", ((ItvScreenDevice) list.getAdapter().getItem(1)).getName());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		assertEquals("Living room", mse.getTitle().toString());
		// Drawables are compared by constant state because getDrawable returns a new instance each
		// time.
		assertEquals(main.getDrawable(R.drawable.ic_action_stb).getConstantState(), mse.getIcon().getConstantState());

		// With the box chosen, tapping channel row 0 is expected to send the box a PushContent
		// carrying that channel's URI.
		tapChannel(main, 0);
		assertEquals("/api/content/channel/101", waitForMessage("PushContent", 1).getString("URI"));
		assertEquals("/api/content/channel/101", stb.playing());

		stb.setStandby(true);
		tapChannel(main, 1);
		// The box in standby still receives the second push but keeps playing channel 101, and the
		// app shows a toast naming the box.
		waitForMessage("PushContent", 2);
		AppDriver.waitFor("the standby toast", new AppDriver.Condition() {
			public boolean holds() {
				return "Living room is in standby.".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertEquals("/api/content/channel/101", stb.playing());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phonePullsFromStbAndRemoteControlsIt() throws Exception {
		Activity main = app.logIn("erin", "erin123");
		waitForStb();
		ListView list = openDevices(main);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		MenuItem remote = shadowOf(main).getOptionsMenu().findItem(R.id.menu_remote);
		// Once the box is chosen, the remote item is expected to be enabled.
		assertTrue(remote.isEnabled());
		main.onOptionsItemSelected(remote);
		idle();
		pressKeys(main.getFragmentManager().findFragmentByTag("REMOTE").getView());
		assertKeys();

		// The box now plays channel 103, so the pull has something to fetch.
		stb.play("/api/content/channel/103");
		list = openDevices(main);
		assertEquals("your own device has nothing to pull", View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.itv_screen_pull).getVisibility());
		list.getAdapter().getView(1, null, list).findViewById(R.id.itv_screen_pull).performClick();
		idle();
		// The pull's random number must come back in the Notification, tying the reply to the
		// request; PlayStatus 0 is the value the tests treat as success.
		String random = waitForMessage("PullContent", 1).getString("RandomNum");
		waitForPlaying("/api/content/channel/103");
		JSONObject ok = waitForMessage("Notification", 1);
		assertEquals(random, ok.getString("RandomNum"));
		assertEquals("0", ok.getString("PlayStatus"));

		// The set-top box leaves: the MSCS tells of the changed list, and the open list drops it.
		stb.stop();
		final Fragment devices = main.getFragmentManager().findFragmentByTag("MULTISCREEN");
		AppDriver.waitFor("the set-top box gone from the list", new AppDriver.Condition() {
			public boolean holds() {
				return ((ListView) ReflectionHelpers.getField(devices, "mseList")).getAdapter().getCount() == 1;
			}
		});
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneAnswersPushAndPullFromStb() throws Exception {
		Activity main = app.logIn("erin", "erin123");
		waitForStb();
		// This is the app's own device id, which the box addresses its pull and push to.
		String me = SessionDataManager.getInstance().getDeviceId();
		String random = stb.pull(me);
		// With nothing playing, the app answers a pull with a Notification carrying the request's
		// random number and NO_CONTENT.
		JSONObject none = waitForMessage("Notification", 1);
		assertEquals(random, none.getString("RandomNum"));
		assertEquals(String.valueOf(PlayStatus.NO_CONTENT.getValue()), none.getString("PlayStatus"));

		random = stb.push(me, "/api/content/channel/104");
		waitForPlaying("/api/content/channel/104");
		// After a push, the app plays the URI and acknowledges with status 0 and the push's random
		// number.
		JSONObject ok = waitForMessage("Notification", 2);
		assertEquals(random, ok.getString("RandomNum"));
		assertEquals("0", ok.getString("PlayStatus"));

		random = stb.pull(me);
		// Once playing, the app answers a pull by pushing its current URI back with the same
		// random number.
		JSONObject back = waitForMessage("PushContent", 1);
		assertEquals(random, back.getString("RandomNum"));
		assertEquals("/api/content/channel/104", back.getString("URI"));

		// The player's own device list pushes to the set-top box too.
		main.findViewById(R.id.mse_toggle).performClick();
		idle();
		View flipper = main.findViewById(R.id.mse_flipper);
		ListView devices = (ListView) flipper.findViewById(R.id.mse_list);
		// The player's own list has one row, the box; the menu list also shows this device.
		assertEquals(1, devices.getAdapter().getCount());
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		flipper.findViewById(R.id.mse_list_push).performClick();
		idle();
		// This is the second PushContent at the box; the first was the answer to the pull.
		assertEquals("/api/content/channel/104", waitForMessage("PushContent", 2).getString("URI"));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phonePlaysChannelTranscodedByStb() throws Exception {
		Activity main = app.logIn("erin", "erin123");
		waitForStb();
		// Row 4 is channel 105. Here the app is expected to ask the box with GetContent instead of
		// pushing.
		tapChannel(main, 4);
		JSONObject get = waitForMessage("GetContent", 1);
		assertEquals("/api/content/channel/105", get.getString("URI"));
		waitForPlaying("/api/content/channel/105");
		// Playback uses the transcoded HLS stream on the Edge, not the channel's own stream.
		assertEquals(app.serverAddress() + "/streams/transcoded/105.m3u8",
				ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable().getPlaybackUrl());
		// The closing Notification echoes the GetContent's random number.
		assertEquals(get.getString("RandomNum"), waitForMessage("Notification", 1).getString("RandomNum"));
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneHearsStbOnLocalNetwork() throws Exception {
		// This box is never started, so it does not register with the server; the app hears it
		// only through listen below.
		final SetTopBox bedroom = new SetTopBox(mscs.getAddress(), "700800", "STB-8", "Bedroom", app.edge.getPort());
		try {
			Activity main = app.logIn("erin", "erin123");
			waitForStb();
			// The box speaks only after the app's UDP socket is bound, so its message has a
			// receiver.
			AppDriver.waitFor("the app listening on UDP 7878", new AppDriver.Condition() {
				public boolean holds() throws Exception {
					DatagramSocket socket = ReflectionHelpers.getField(LocalMseCommunicator.getInstance(), "listenerSocket");
					return socket != null && socket.isBound();
				}
			});
			// On loopback: the app is 127.0.0.1, the set-top box speaks from 127.0.0.2.
			bedroom.listen(InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.1"));
			AppDriver.waitFor("the local set-top box listed", new AppDriver.Condition() {
				public boolean holds() throws Exception {
					// A count of 2 means the server's box plus the one heard locally.
					return StbManager.getInstance().getCount() == 2;
				}
			});
			ListView list = openDevices(main);
			// There are three rows: this device, the server's box and the local box, which is
			// expected last.
			assertEquals(3, list.getAdapter().getCount());
			ItvScreenDevice local = (ItvScreenDevice) list.getAdapter().getItem(2);
			assertEquals("Bedroom", local.getName());
			// The local device keeps the address it spoke from; the push below goes there over
			// UDP.
			assertEquals(InetAddress.getByName("127.0.0.2"), local.getAddress());
			list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
			idle();
			// Row 2 is channel 103. The push reaches the local box directly, and the server does
			// not relay it.
			tapChannel(main, 2);
			AppDriver.waitFor("a push over UDP", new AppDriver.Condition() {
				public boolean holds() {
					return bedroom.received("PushContent").size() == 1;
				}
			});
			assertEquals("/api/content/channel/103", bedroom.playing());
		} finally {
			bedroom.stop();
		}
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletOverlaysReachStb() throws Exception {
		Activity main = app.logIn("erin", "erin123");
		waitForStb();
		// The box plays channel 103 before the overlay is used, so the pull later has content.
		stb.play("/api/content/channel/103");
		// The companion action makes the box the target, which the menu title then shows.
		chooseOnTablet(main, R.id.mse_list_companion);
		MenuItem mse = shadowOf(main).getOptionsMenu().findItem(R.id.menu_mse);
		assertEquals("Living room", mse.getTitle().toString());

		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_remote));
		idle();
		View remote = main.findViewById(R.id.main_remote_control);
		// On the tablet the remote shows in an overlay holder in the main layout, not in a tagged
		// fragment.
		assertEquals(View.VISIBLE, main.findViewById(R.id.rc_overlay_holder).getVisibility());
		pressKeys(remote);
		assertKeys();

		chooseOnTablet(main, R.id.mse_list_pull);
		waitForPlaying("/api/content/channel/103");
		assertEquals("0", waitForMessage("Notification", 1).getString("PlayStatus"));

		// Clearing the box's playback shows that the later push is what brings channel 103 back to
		// it.
		stb.play(null);
		chooseOnTablet(main, R.id.mse_list_push);
		assertEquals("/api/content/channel/103", waitForMessage("PushContent", 1).getString("URI"));
		assertEquals("/api/content/channel/103", stb.playing());
	}

	/** Tablet: the devices menu opens the MSE overlay; the set-top box's row, then an action. */
	private static void chooseOnTablet(Activity main, int action) {
		// Each call reopens the overlay, so the two rows are checked again each time; row 1 is the
		// box.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_mse));
		idle();
		View flipper = main.findViewById(R.id.main_mse_flipper);
		ListView devices = (ListView) flipper.findViewById(R.id.mse_list);
		assertEquals(2, devices.getAdapter().getCount());
		devices.performItemClick(devices.getAdapter().getView(1, null, devices), 1, 1);
		// The view id chooses what to do with the selected row: companion, pull or push.
		flipper.findViewById(action).performClick();
		idle();
	}

	/** Key 1 on the keypad, red, guide; on the touch pad a tap in the centre and a swipe up. */
	private static void pressKeys(View remote) {
		// Lets the remote lay itself out (it squares the touch pad before its first draw).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		remote.findViewById(R.id.pad_one).performClick();
		remote.findViewById(R.id.color_red).performClick();
		remote.findViewById(R.id.control_epg).performClick();
		View pad = remote.findViewById(R.id.navigation);
		float x = pad.getWidth() / 2f;
		float y = pad.getHeight() / 2f;
		// A zero width would mean the pad was never laid out, and every touch would land at the
		// corner.
		assertTrue(x > 0);
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at one point, 50 ms apart, make a tap, expected at the box as code 23.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A second of main-looper time passes between the tap and the swipe, so they reach the pad
		// as two separate gestures.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger moves 90 pixels up in 60 ms, expected at the box as code 10 (scroll up).
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y - 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x, y - 90, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y - 90, 0));
		idle();
	}

	/** The keys pressKeys pressed, as the set-top box got them. */
	private void assertKeys() throws Exception {
		// A timeout is swallowed so that the equality below reports the keys that actually
		// arrived.
		try {
			AppDriver.waitFor("the keys at the set-top box", new AppDriver.Condition() {
				public boolean holds() {
					return stb.keys().size() >= 5;
				}
			});
		} catch (AssertionError e) {
			// told below
		}
		// Order matters: keypad 1 (49), red (88), guide (0), tap (23), swipe up (10).
		assertEquals(Arrays.asList(49, 88, 0, 23, 10), stb.keys());
	}

	private static void waitForPlaying(final String uri) throws Exception {
		AppDriver.waitFor("playing " + uri, new AppDriver.Condition() {
			public boolean holds() throws Exception {
				// Whether the player exists is checked first; until it does, nothing counts as
				// playing.
				ItvPlayableObject playing = ItvFusionApp.isInstantiated(MinervaPlayer.class) ? ItvFusionApp.getInstance(MinervaPlayer.class).pullPlayable() : null;
				return playing != null && uri.equals(playing.getUri());
			}
		});
	}

	/** Opens the devices menu: the MultiscreenFragment's list. */
	private static ListView openDevices(Activity main) {
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_mse));
		idle();
		// The list is read from the fragment's private mseList field.
		return ReflectionHelpers.getField(main.getFragmentManager().findFragmentByTag("MULTISCREEN"), "mseList");
	}

	/** Opens the guide (if need be) and, once it shows what the channel has on now, taps its logo cell. */
	private static void tapChannel(Activity main, final int index) throws Exception {
		// The guide is opened from the live TV tile only when it is not already on screen.
		if (main.findViewById(R.id.epg_view) == null) {
			main.findViewById(R.id.main_content_live_tv).performClick();
			idle();
		}
		final EpgView epg = (EpgView) main.findViewById(R.id.epg_view);
		// The wait lasts until the guide's page has a current programme for this row, so the tap
		// does not hit an empty grid.
		AppDriver.waitFor("the guide", new AppDriver.Condition() {
			public boolean holds() {
				EpgPage page = ReflectionHelpers.getField(epg, "mData");
				return page != null && page.getProgram(index, System.currentTimeMillis()) != null;
			}
		});
		float x = (Float) ReflectionHelpers.getField(epg, "mChannelWidth") / 2;
		// y skips the timeslot header and lands mid-row: header + (index + 0.5) × row height. With
		// a header of 40 and rows of 80, row 2 gives 40 + 2.5 × 80 = 240.
		float y = (Float) ReflectionHelpers.getField(epg, "mTimeslotHeight") + (index + 0.5f) * (Float) ReflectionHelpers.getField(epg, "mChannelHeight");
		long now = SystemClock.uptimeMillis();
		epg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up at the same instant make a tap, at half the channel column's width.
		epg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Waits until the set-top box got count messages with this Command; returns the last. */
	private JSONObject waitForMessage(final String command, final int count) throws Exception {
		AppDriver.waitFor(count + " " + command + " at the set-top box", new AppDriver.Condition() {
			public boolean holds() {
				// The check uses >= so that later messages of the same command do not hide the one
				// asked for. get(count - 1) returns the count-th message, so count 2 returns the
				// second.
				return stb.received(command).size() >= count;
			}
		});
		return stb.received(command).get(count - 1);
	}

	/** Waits until the app lists the set-top box with the capabilities of its Hello. */
	private static void waitForStb() throws Exception {
		AppDriver.waitFor("the set-top box listed", new AppDriver.Condition() {
			public boolean holds() throws Exception {
				// Only the box's Hello with capabilities gives TRANSCODING, so this waits for the
				// capabilities as well as the listing.
				return StbManager.isInstantiated() && StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING).size() == 1;
			}
		});
	}
}
