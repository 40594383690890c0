/*
 * Robolectric tests that drive the app on a phone and on a tablet configuration through login,
 * live TV or on-demand, playback, search and logout. Each step waits until an event of the
 * expected type has reached a local AnalyticsServer, and each run ends by checking the batch
 * headers. setUp starts the Edge server through AppDriver and the analytics server, then puts the
 * analytics server's follow data into the Edge's data so the app sends its events there. tearDown
 * stops both. A third test builds one event directly with AnalyticsEventFactory.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.VideoView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsEventFactory.Event;
import com.vallenex.android.analytics.AnalyticsEventFactory.Param;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.stubs.analytics.AnalyticsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/** Analytics: the app's events reach the analytics stand-in that the Edge's follow names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsTest {

	/**
	 * A fresh driver, and so a fresh Edge server, is made for each test.
	 */
	private AppDriver app;
	private AnalyticsServer analytics;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		// Started with the key "k3y" and port 0, then registered with the Edge in the next step.
		analytics = new AnalyticsServer("k3y");
		analytics.start(0);
		// One event per batch, so each is sent as soon as it is queued.
		app.edge.data().put("analytics", analytics.followData(1, 1));
	}

	@After
	public void tearDown() {
		app.stop();
		analytics.stop();
	}

	/**
	 * Field "10" of every event received so far, in arrival order, so an index here matches the
	 * same index in analytics.events().
	 */
	private List<Integer> types() throws Exception {
		List<Integer> types = new ArrayList<Integer>();
		for (JSONObject event : analytics.events()) {
			types.add(event.getInt("10"));
		}
		return types;
	}

	/**
	 * Polls through AppDriver.waitFor until an event of the type has arrived, then returns the
	 * earliest such event. waitFor runs the main looper between checks and throws an
	 * AssertionError after 60 seconds.
	 */
	private JSONObject waitForType(final int type) throws Exception {
		AppDriver.waitFor("analytics event " + type, new AppDriver.Condition() {
			public boolean holds() throws Exception {
				return types().contains(type);
			}
		});
		return analytics.events().get(types().indexOf(type));
	}

	/** Every batch came with the checksum the server checks, and names this device, customer and account. */
	private void checkBatches(int subsystemType) throws Exception {
		// No batch may have been rejected. Every batch must carry the caller's subsystem type in
		// "2" (4 for the phone run, 5 for the tablet run), "100200" in "4", "100200-1" in "5" and
		// non-empty text in "3".
		assertEquals(0, analytics.rejected());
		for (JSONObject batch : analytics.batches()) {
			assertEquals(subsystemType, batch.getInt("2"));
			assertEquals("100200", batch.getString("4"));
			assertEquals("100200-1", batch.getString("5"));
			assertTrue(batch.getString("3").length() > 0);
		}
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneEventsReachServer() throws Exception {
		// The first event expected is type 104, with "Application started" in field "20", followed
		// by 101.
		final Activity main = app.logIn("alice", "alice123");
		assertEquals("Application started", waitForType(104).getString("20"));
		waitForType(101);
		// ready() waits until the MinervaPlayer instance exists, so the click lands on a fully
		// started main screen.
		ready();
		main.findViewById(R.id.main_content_live_tv).performClick();
		waitForType(1);
		((SharedMain) main).startPlaybackOf(ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(101), true, true, 0);
		// Playback is started directly on channel 101; this waits until the VideoView has been
		// given a path.
		AppDriver.waitFor("playback", new AppDriver.Condition() {
			public boolean holds() {
				VideoView video = (VideoView) main.findViewById(R.id.hls_player_window);
				return video != null && shadowOf(video).getVideoPath() != null;
			}
		});
		// The shadow VideoView does not prepare on its own, so the stored OnPreparedListener is
		// called with a bare MediaPlayer; event 51 is expected only after this call.
		shadowOf((VideoView) main.findViewById(R.id.hls_player_window)).getOnPreparedListener().onPrepared(new MediaPlayer());
		JSONObject tuneIn = waitForType(51);
		// Event 51 carries the channel id "101" in "14" and 1 in "13".
		assertEquals("101", tuneIn.getString("14"));
		assertEquals(1, tuneIn.getInt("13"));
		// The player's buttons are found by tag: pause yields event 53 with 4 in "18", and stop
		// yields 52 for the same channel.
		main.getWindow().getDecorView().findViewWithTag("pause").performClick();
		assertEquals(4, waitForType(53).getInt("18"));
		main.getWindow().getDecorView().findViewWithTag("stop").performClick();
		assertEquals("101", waitForType(52).getString("14"));
		shadowOf(main).clickMenuItem(R.id.menu_search);
		((SearchView) main.getActionBar().getCustomView()).setQuery("news", true);
		// On the phone the SearchView is the action bar's custom view; submitting "news" yields
		// event 81 with the query in "16".
		assertEquals("news", waitForType(81).getString("16"));
		main.onBackPressed();
		// Event 2 is expected only after two back presses.
		main.onBackPressed();
		waitForType(2);
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		// Logout yields 102; the phone's batches must carry subsystem type 4.
		waitForType(102);
		checkBatches(4);
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletEventsReachServer() throws Exception {
		final Activity main = app.logIn("alice", "alice123");
		waitForType(101);
		ActionBar bar = main.getActionBar();
		// Compares each tab's text with the on-demand label; there is no break, so the last
		// matching tab is selected.
		for (int i = 0; i < bar.getTabCount(); i++) {
			if (main.getString(R.string.on_demand).equals(String.valueOf(bar.getTabAt(i).getText()))) {
				bar.selectTab(bar.getTabAt(i));
			}
		}
		waitForType(3);
		// Rent, paid meanwhile (the stand-in answers UNPAID until a test marks the asset paid).
		tap(main, "Steel Harbour");
		// dialog() waits until the details dialog shows its rent button.
		View rentButton = dialog(R.id.details_rent_btn).findViewById(R.id.details_rent_btn);
		app.edge.markPaid(5001);
		rentButton.performClick();
		// alert() skips progress dialogs; the PIN goes into the first shown EditText and is
		// confirmed with the positive button.
		AlertDialog pin = alert();
		views(pin.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText("1234");
		pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		JSONObject purchase = waitForType(41);
		// Purchase event 41 carries 7 in "13" and the price "4.99" in "16".
		assertEquals(7, purchase.getInt("13"));
		assertEquals("4.99", purchase.getString("16"));
		// The rented asset 5001 must reach the player before the manual onPrepared call that
		// triggers event 31.
		AppDriver.waitFor("the rented film", new AppDriver.Condition() {
			public boolean holds() {
				VideoView video = (VideoView) main.findViewById(R.id.hls_player_window);
				return video != null && String.valueOf(shadowOf(video).getVideoPath()).endsWith("/streams/vod/5001.m3u8");
			}
		});
		shadowOf((VideoView) main.findViewById(R.id.hls_player_window)).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Stopping the rented film then yields event 36.
		assertEquals(7, waitForType(31).getInt("13"));
		main.getWindow().getDecorView().findViewWithTag("stop").performClick();
		waitForType(36);
		((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery("harbour", true);
		// On the tablet the SearchView is the search menu item's action view, not the action bar's
		// custom view; "harbour" yields event 82.
		assertEquals("harbour", waitForType(82).getString("16"));
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		waitForType(102);
		// The tablet's batches must carry subsystem type 5.
		checkBatches(5);
	}

	@Test
	public void eventFieldsFollowTheType() throws Throwable {
		Map<Param, Object> params = new EnumMap<Param, Object>(Param.class);
		params.put(Param.LOG_LEVEL_ID, 3);
		params.put(Param.OBJECT_TYPE_ID, 1);
		params.put(Param.OBJECT_ID, "101");
		params.put(Param.PROTOCOL_TYPE_ID, 2);
		// AnalyticsEventFactory.NULL marks a parameter as given but empty.
		params.put(Param.SUB_OBJECT_ID, AnalyticsEventFactory.NULL);
		params.put(Param.DURATION, 60);
		// The time is the server's: local time plus the offset the last server answer gave.
		long now = System.currentTimeMillis() / 1000;
		AnalyticsEventFactory.setServerTime(now + 3600);
		JSONObject event = AnalyticsEventFactory.createEvent(Event.TUNE_IN, params);
		assertEquals(51, event.getInt("10"));
		// Field "11" must be within 2 seconds of local time plus 3600, which leaves room for the
		// clock to tick between the two readings.
		assertTrue(Math.abs(event.getLong("11") - now - 3600) <= 2);
		assertEquals("1", event.getString("12"));
		assertEquals("101", event.getString("14"));
		// A NULL parameter is left out, one the type does not declare is not written.
		assertFalse(event.has("22"));
		assertFalse(event.has("21"));
		// Seven fields in all, counting the type in "10" and the time in "11".
		assertEquals(7, event.length());
		// The server time is static state, so it is set back to local time before other events are
		// created.
		AnalyticsEventFactory.setServerTime(now);
		// A missing or wrongly typed parameter refuses the event.
		params.remove(Param.PROTOCOL_TYPE_ID);
		try {
			AnalyticsEventFactory.createEvent(Event.TUNE_IN, params);
			fail("missing parameter accepted");
		} catch (AnalyticsEventFactory.WrongParameterException expected) {
		}
		// A String where the type expects a number is refused like a missing value.
		params.put(Param.PROTOCOL_TYPE_ID, "2");
		try {
			AnalyticsEventFactory.createEvent(Event.TUNE_IN, params);
			fail("wrong type accepted");
		} catch (AnalyticsEventFactory.WrongParameterException expected) {
		}
	}
}
