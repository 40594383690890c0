/*
 * Drives the Live TV guide and player through the app's own screens under Robolectric as a
 * logged-in user, and checks both what the views show and which requests reach the EdgeServer that
 * AppDriver runs. Each test gets a new AppDriver from setUp, which tearDown stops. The helpers
 * read EpgView's private geometry by reflection (channel column width, timeslot header height, row
 * height, vertical scroll offset) to turn a lineup row into view coordinates. They then dispatch
 * synthetic MotionEvents and advance the paused main looper so that posted work runs. The waits
 * poll through AppDriver.waitFor until the guide's page holds programmes, a text is visible, a
 * stream URL is reached or an alert appears.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.stubs.edge.EdgeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The Live TV guide and playback, from the main screen, against the Edge stand-in (gina has reverse EPG). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTvTest {

	/**
	 * One day in milliseconds (24 × 3600 × 1000). It bounds the span of a day tab, and the time
	 * zone test uses it to split the UTC day at noon.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Created anew for every test; its edge field holds the requests recorded so far.
	 */
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so the driver is stopped in every case.
		app.stop();
	}

	// ---- helpers ----

	private static void settle() {
		// Moves the paused main looper's clock two seconds ahead and runs every task due in that
		// span, such as delayed posts after a click or a touch. Tasks due later stay queued, which
		// is why the refresh check idles 62 seconds on its own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static float dim(EpgView epg, String field) {
		// Reads a private numeric field of EpgView by name and widens it to float, whatever its
		// boxed type. Int and float fields can then be mixed in coordinate arithmetic.
		return ReflectionHelpers.<Number>getField(epg, field).floatValue();
	}

	/** A tap, or a drag by dx, dy. */
	private static void touch(View v, float x, float y, float dx, float dy) {
		// All events share this down time, and their event times step by 10 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0 || dy != 0) {
			// The first move goes 20 px along each axis that moves, because signum gives -1, 0 or
			// 1. The second move goes to the full offset. For example, dy = -400 from y 600 moves
			// to 580 and then to 200.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + Math.signum(dx) * 20, y + Math.signum(dy) * 20, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		}
		// UP is sent at the end point; with dx and dy both zero the sequence is a down and an up
		// at one spot, which is a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Lets the click or fling that the gesture caused finish its posted work before the caller
		// checks the result.
		settle();
	}

	/** Taps the row of a lineup index: in the channel column, or in the programme cells at the left edge. */
	private static void tapRow(EpgView epg, int row, boolean programme) {
		// currentY is the guide's vertical scroll offset. Subtracting it maps a row's content
		// position to where the row is drawn in the view.
		int y = ReflectionHelpers.getField(epg, "currentY");
		// Half the channel width lands in the channel cell, while channel width + 5 lands just
		// right of the column, in the first programme cell. The y value is the header height plus
		// the middle of the row: with header 40, row height 80, row 1 and offset 0, it is 40 + 1.5
		// × 80 = 160.
		touch(epg, programme ? dim(epg, "mChannelWidth") + 5 : dim(epg, "mChannelWidth") / 2,
				dim(epg, "mTimeslotHeight") + (row + 0.5f) * dim(epg, "mChannelHeight") - y, 0, 0);
	}

	private static EpgPage page(EpgView epg) {
		// The EpgPage the guide currently holds; null until one is loaded, which shown() waits
		// out.
		return ReflectionHelpers.getField(epg, "mData");
	}

	/** The programme the guide shows at the left edge of a row, once its page is there. */
	private static TvProgram shown(final EpgView epg, final int row) throws Exception {
		// A one-slot array, so that the anonymous Condition can hand back the programme it found.
		final TvProgram[] found = new TvProgram[1];
		AppDriver.waitFor("programmes in row " + row, new AppDriver.Condition() {
			public boolean holds() {
				EpgPage page = page(epg);
				// Looks up the programme at a point 5 s past the guide's current time, and keeps
				// polling while the page or that programme is missing.
				found[0] = page == null ? null : page.getProgram(row, epg.getCurrentTime() + 5000);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Whether a TextView under the view shows the text. */
	private static boolean shows(View view, String text) {
		// Matches a substring, and only in a view that isShown, which also requires every ancestor
		// to be visible.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text) && view.isShown()) {
			return true;
		}
		// Depth-first over the children; for a view that is not a ViewGroup the loop condition
		// fails at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	private String url(String path) {
		// The full URL under the test server, which the tests compare with the stream URL the
		// player reaches.
		return app.serverAddress() + path;
	}

	/** Requests that hold the text. */
	private int count(String text) {
		// Each recorded request counts at most once, and the match is a substring of its toString.
		// A prefix such as "GET /images/" therefore counts every image request.
		int n = 0;
		for (EdgeServer.Request r : app.edge.requests()) {
			n += r.toString().contains(text) ? 1 : 0;
		}
		return n;
	}

	// ---- phone ----

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneGuideDaysFiltersDrawerAndRefresh() throws Exception {
		// Logs in as gina and gets the main activity that the log-in opened.
		final Activity main = app.logIn("gina", "gina123");
		main.findViewById(R.id.main_content_live_tv).performClick();
		EpgView epg = guide(main);
		TvChannel[] lineup = epg.getChannelLineup();
		assertEquals(5, lineup.length);
		assertEquals("1", lineup[0].getChannelNumber());
		assertEquals("Vallenex News", lineup[0].getTitle());
		TvProgram now = shown(epg, 0);
		// The programme at the left of row 0 spans the present moment, so the guide opens at now.
		assertTrue(now.getStartDateTime() <= System.currentTimeMillis() && System.currentTimeMillis() < now.getEndDateTime());
		// At least one forward schedule page for channel 101 was requested with size 50 and a
		// dateFrom.
		assertTrue(count("GET /xtv-ws-client/api/content/channel/101/schedule?size=50&restricted=false&page=0&dateFrom=") > 0);
		assertTrue(count("GET /images/") >= 5);
		StartTest.save(main, "phone-guide");

		LinearLayout days = (LinearLayout) main.findViewById(R.id.live_tv_days_holder);
		// 15 day tabs: Yesterday at index 0, Today at 1, then 13 more.
		assertEquals(15, days.getChildCount());
		assertEquals("Yesterday", ((TextView) days.getChildAt(0)).getText().toString());
		assertEquals("Today", ((TextView) days.getChildAt(1)).getText().toString());
		// Index 2 is the day after Today.
		days.getChildAt(2).performClick();
		settle();
		// Each tab's tag holds the timestamp of its own midnight. The guide's time must fall in
		// [midnight, midnight + DAY), and the tab must be selected.
		long midnight = (Long) days.getChildAt(2).getTag(R.id.epg_day_timestamp);
		assertTrue(epg.getCurrentTime() >= midnight && epg.getCurrentTime() < midnight + DAY);
		assertTrue(days.getChildAt(2).isSelected());
		// A programme in row 0 ends after that midnight, so a page covering the chosen day has
		// loaded.
		assertTrue(shown(epg, 0).getEndDateTime() > midnight);
		// Here midnight is the start of the day after Today, so midnight - DAY is the start of
		// Today. After the Yesterday click the guide's time must lie before Today began.
		days.getChildAt(0).performClick();
		settle();
		assertTrue(epg.getCurrentTime() < midnight - DAY);
		// Going before today brings exactly one request of the other form, with size 1440 and a
		// dateTo, unlike the size 50, dateFrom pages going forward.
		assertEquals(1, count("GET /xtv-ws-client/api/content/channel/101/schedule?size=1440&dateTo="));

		// the corner cell cycles the filters
		touch(epg, 5, 5, 0, 0);
		// A tap at (5, 5), the top-left corner cell, moves the filter from ALL to HLS_CHANNELS,
		// which leaves 4 of the 5 channels. The next tap moves to CATCHUP_ENABLED with 3 channels,
		// and the third tap returns to ALL.
		assertEquals(EpgDataManager.ChannelFilter.HLS_CHANNELS, epg.getChannelFilter());
		assertEquals(4, epg.getChannelLineup().length);
		touch(epg, 5, 5, 0, 0);
		assertEquals(EpgDataManager.ChannelFilter.CATCHUP_ENABLED, epg.getChannelFilter());
		assertEquals(3, epg.getChannelLineup().length);
		touch(epg, 5, 5, 0, 0);
		assertEquals(EpgDataManager.ChannelFilter.ALL, epg.getChannelFilter());

		// the quick navigation drawer: one entry for channels 1-99
		ListView list = (ListView) main.findViewById(R.id.channels_list);
		// A single drawer entry, whose text is the first channel's number followed by its title.
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals("1 Vallenex News", ((TextView) item).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.thumb).getVisibility());

		// the minute refresh brings the begin time back to now
		long begin = ReflectionHelpers.getField(epg, "startMillis");
		// Moves startMillis 1800000 ms back, then idles 62 s so the minute refresh runs at least
		// once. Afterwards startMillis must equal what EpgDataManager.getStartTime gives for the
		// same argument, so the refresh recomputed it instead of keeping the shifted value.
		ReflectionHelpers.setField(epg, "startMillis", begin - 1800000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertEquals(ItvFusionApp.getInstance(EpgDataManager.class).getStartTime(1800000L), (long) ReflectionHelpers.<Long>getField(epg, "startMillis"));
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phonePlaysChannelWithControls() throws Exception {
		final Activity main = app.logIn("gina", "gina123");
		main.findViewById(R.id.main_content_live_tv).performClick();
		EpgView epg = guide(main);
		// Tapping the channel cell of row 0 tunes to that channel.
		tapRow(epg, 0, false);
		waitForPath(main, url("/streams/live/vnews.m3u8"));
		ShadowVideoView video = shadowOf(video(main));
		// Robolectric's VideoView never prepares by itself. Calling the app's prepared listener by
		// hand, with a bare MediaPlayer, is what lets the app start playback, and the state
		// becomes START.
		video.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
		settle();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		StartTest.save(main, "phone-playing");

		View pause = main.findViewById(R.id.hls_controls_pause_resume);
		// Each click toggles between PAUSE and START. The state is checked without settle(), so
		// the toggle takes effect within the click.
		pause.performClick();
		assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
		pause.performClick();
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		main.findViewById(R.id.hls_controls_fullscreen).performClick();
		settle();
		// a swipe up in full screen tunes to the next channel
		View frame = (View) video(main).getParent();
		// A 400 px upward drag from (200, 600) on the video's parent, in full screen, tunes the
		// next channel in the lineup.
		touch(frame, 200, 600, 0, -400);
		waitForPath(main, url("/streams/live/sport1.m3u8"));
		main.findViewById(R.id.hls_controls_stop).performClick();
		settle();
		// The stop control leaves the video in STOP.
		assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

		// Docs & Nature has no stream on mobile
		epg = guide(main);
		// Row 4 is the fifth channel; instead of a stream URL, the app shows the video_error
		// alert.
		tapRow(epg, 4, false);
		waitForAlert(main.getString(R.string.video_error));
	}

	private static void waitForShown(final Activity main, final String text) throws Exception {
		AppDriver.waitFor(text, new AppDriver.Condition() {
			public boolean holds() {
				// Searches the whole window from the decor view, so a text counts wherever it is
				// shown on the screen.
				return shows(main.getWindow().getDecorView(), text);
			}
		});
	}

	private String catchupUrl(TvProgram programme) {
		// Builds the stream URL from the last segment of the programme URI. For a URI ending in
		// /abc, the result is server + "/streams/catchup/abc.m3u8".
		return url("/streams/catchup/" + programme.getUri().substring(programme.getUri().lastIndexOf('/') + 1) + ".m3u8");
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneDetailsRestartCatchupAndBookmark() throws Exception {
		final Activity main = app.logIn("gina", "gina123");
		main.findViewById(R.id.main_content_live_tv).performClick();
		EpgView epg = guide(main);
		// The running programme is taken before the tap so that the details screen can be checked
		// against its title and description.
		TvProgram running = shown(epg, 0);
		// Tapping the programme cell rather than the channel cell opens the details screen.
		tapRow(epg, 0, true);
		View restart = AppDriver.shown(main, R.id.details_restart_btn);
		waitForShown(main, running.getTitle());
		waitForShown(main, running.getDescription());
		StartTest.save(main, "phone-details");
		// Restart on a programme still running plays it from its catch-up stream.
		restart.performClick();
		waitForPath(main, catchupUrl(running));
		main.findViewById(R.id.hls_controls_stop).performClick();
		settle();
		main.onBackPressed();
		settle();

		// three hours back: a programme that has ended, on a catch-up channel
		epg = guide(main);
		// mSecondWidth is pixels per second, so this dx covers 10800 s of the guide. At 0.05 px/s
		// it would be 540 px. The rightward drag moves the guide three hours back.
		touch(epg, 200, 400, 3 * 3600 * dim(epg, "mSecondWidth"), 0);
		TvProgram past = shown(epg, 0);
		assertTrue(past.getEndDateTime() < System.currentTimeMillis());
		tapRow(epg, 0, true);
		View play = AppDriver.shown(main, R.id.details_play_btn);
		waitForShown(main, past.getTitle());
		play.performClick();
		waitForPath(main, catchupUrl(past));
		ShadowVideoView video = shadowOf(video(main));
		// Gives the video the programme's length in milliseconds as its duration.
		video.setDuration((int) (past.getEndDateTime() - past.getStartDateTime()));
		video.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
		// A tap on the video frame shows the controls, including the seek bar.
		touch((View) video(main).getParent(), 200, 100, 0, 0);
		SeekBar seek = (SeekBar) main.findViewById(R.id.hls_controls_seek);
		assertTrue(seek.isShown());
		// setProgress alone doesn't call onStopTrackingTouch, which is called here by hand. The
		// position becomes 360000 ms, which is 6 minutes.
		seek.setProgress(360000);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(360000, video(main).getCurrentPosition());
		// Rewind goes from 360000 to 180000. Fast-forward and then rewind end at 180000 again, so
		// the two move by the same step.
		main.findViewById(R.id.hls_controls_rew).performClick();
		assertEquals(180000, video(main).getCurrentPosition());
		main.findViewById(R.id.hls_controls_ff).performClick();
		main.findViewById(R.id.hls_controls_rew).performClick();
		assertEquals(180000, video(main).getCurrentPosition());
		settle();
		main.findViewById(R.id.hls_controls_stop).performClick();
		// Stopping sends a bookmark whose position is in seconds: 180000 ms becomes 180.
		app.awaitRequest("<BookmarkContentInput><content>" + past.getUri() + "</content><position>180</position>");

		main.onBackPressed();
		settle();
		epg = guide(main);
		tapRow(epg, 0, true);
		View resume = AppDriver.shown(main, R.id.details_resume_btn);
		waitForShown(main, past.getTitle());
		// The stored bookmark makes the Resume button enabled. Resuming, after a manual prepare,
		// starts again at 180000 ms.
		assertTrue(resume.isEnabled());
		resume.performClick();
		video.getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
		settle();
		assertEquals(180000, video(main).getCurrentPosition());
	}

	private static void waitForAlert(final String message) throws Exception {
		AppDriver.waitFor(message, new AppDriver.Condition() {
			public boolean holds() {
				// The latest alert's message is compared as a string; a null message becomes
				// "null" and never matches.
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
			}
		});
	}

	/** Where the local date is not UTC's, the guide opens on the Today tab. */
	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneGuideOpensOnTodayWhereTheDateDiffersFromUtc() throws Exception {
		// The default zone is saved here and restored in finally, so later tests in the same JVM
		// keep it.
		TimeZone zone = TimeZone.getDefault();
		// 13 hours ahead from noon UTC on, 13 hours behind before it
		TimeZone.setDefault(new SimpleTimeZone((System.currentTimeMillis() % DAY >= DAY / 2 ? 13 : -13) * 3600000, "UTC+-13"));
		// At 15:00 UTC the zone is +13, so the local time is 04:00 the next day. At 09:00 UTC it
		// is -13, so the local time is 20:00 the day before. Either way the local date differs
		// from the UTC date.
		try {
			Activity main = app.logIn("gina", "gina123");
			main.findViewById(R.id.main_content_live_tv).performClick();
			guide(main);
			LinearLayout days = (LinearLayout) main.findViewById(R.id.live_tv_days_holder);
			assertEquals("Today", ((TextView) days.getChildAt(1)).getText().toString());
			// Today stays at index 1 and is the selected tab.
			assertTrue(days.getChildAt(1).isSelected());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneVisualOnPlayerShowsLicenceRefusal() throws Exception {
		final Activity main = app.logIn("gina", "gina123");
		// the player MainActivity builds from hls_player, here the VisualOn one
		MinervaPlayer player = (MinervaPlayer) Class.forName("com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer")
				.getDeclaredConstructor(Context.class, RelativeLayout.class).newInstance(main, main.findViewById(R.id.main_player_holder));
		// Registers this player as the MinervaPlayer singleton, so the app uses it. The main
		// activity's private playerManager and playerListener are then wired in by reflection.
		ItvFusionApp.onSingletonInstantiated(MinervaPlayer.class, player);
		player.setFullScreenManager(ReflectionHelpers.<PlayerManager>getField(main, "playerManager"));
		player.setPlayerListener(ReflectionHelpers.<PlayerListener>getField(main, "playerListener"));
		main.findViewById(R.id.main_content_live_tv).performClick();
		tapRow(guide(main), 0, false);
		// The player adds a view tagged SURFACE; polling lasts until it exists.
		AppDriver.waitFor("the surface", new AppDriver.Condition() {
			public boolean holds() {
				return main.getWindow().getDecorView().findViewWithTag("SURFACE") != null;
			}
		});
		// The player received the live stream URL of the first channel.
		assertEquals(url("/streams/live/vnews.m3u8"), ReflectionHelpers.getField(player, "m_strVideoPath"));
		// Robolectric's SurfaceView has a fake holder. Calling surfaceCreated on each registered
		// callback by hand is what lets the player go on, and here it ends in the playback_error
		// alert.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) main.getWindow().getDecorView().findViewWithTag("SURFACE")).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		waitForAlert(main.getString(R.string.playback_error));
	}

	// ---- tablet ----

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletGuideDrawerPreviewAndPlayback() throws Exception {
		final Activity main = app.logIn("gina", "gina123");
		EpgView epg = guide(main);
		// On the tablet the guide is on screen right after log-in, with all five channels.
		assertEquals(5, epg.getChannelLineup().length);

		// the thumb follows the drawer, open and closed by a jump
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView list = (ListView) main.findViewById(R.id.channels_list);
		// Opened without animation, the drawer moves the thumb by the list's width, within 1 px.
		drawer.openDrawer(Gravity.LEFT, false);
		settle();
		assertEquals(list.getWidth(), main.findViewById(R.id.thumb).getTranslationX(), 1f);
		StartTest.save(main, "tablet-guide-drawer");
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
		// computeScroll lets the drawer finish closing after the item click, so the thumb's
		// translation returns to 0.
		drawer.computeScroll();
		assertEquals(0f, main.findViewById(R.id.thumb).getTranslationX(), 1f);

		// Tapping the channel cell of row 1 tunes the second channel.
		tapRow(epg, 1, false);
		waitForPath(main, url("/streams/live/sport1.m3u8"));

		TvProgram running = shown(epg, 0);
		assertTrue(running.getStartDateTime() <= System.currentTimeMillis() && System.currentTimeMillis() < running.getEndDateTime());
		tapRow(epg, 0, true);
		final String title = running.getTitle();
		// On the tablet the programme cell opens a dialog. Polling lasts until its Restart button
		// is shown and the title appears in it.
		AppDriver.waitFor("the preview", new AppDriver.Condition() {
			public boolean holds() {
				View restart = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(R.id.details_restart_btn);
				return restart != null && restart.isShown() && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), title);
			}
		});
		View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		View restart = popup.findViewById(R.id.details_restart_btn);
		assertTrue(shows(popup, running.getDescription()));
		StartTest.save(main, "tablet-preview");
		// Restart from the dialog plays the catch-up stream of the running programme.
		restart.performClick();
		waitForPath(main, catchupUrl(running));
	}
}
