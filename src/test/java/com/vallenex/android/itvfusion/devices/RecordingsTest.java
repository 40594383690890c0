/*
 * Drives the app's recordings screens under Robolectric against a local remote-scheduler server
 * (RsServer), logging in through AppDriver and checking both the views and the server's
 * per-account state. setUp gives every test the same account with five scheduled programmes, and
 * tearDown stops the server and the app. Fetches and clicks settle asynchronously, so each check
 * runs inside AppDriver.await and polls views, the guide's page (read by reflection) or rs.state
 * until it holds. The static helpers awaitRecordings, hour and tapProgramme are also called from
 * RecordingsRulesTest, so their behaviour is shared by both test classes.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.stubs.rs.RsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recordings jobs against the Edge and remote-scheduler stand-ins, as a user does them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTest {

	private static final String PHONE = "w411dp-h891dp-port";
	private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
	private static final long MINUTE = 60000L;
	/**
	 * Used by hour() to round the clock down to a whole hour; guide times in these tests are
	 * offsets from that hour.
	 */
	private static final long HOUR = 60 * MINUTE;

	private AppDriver app;
	private RsServer rs;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		rs = new RsServer();
		// The server is started before its endPoint is read, because that address is what the
		// app's Edge is pointed at for every remote-scheduler call.
		rs.start(0);
		app.edge.setRemoteScheduler(rs.endPoint());
		// The last argument is false here, while the whole-home DVR accounts in
		// RecordingsRulesTest pass true, so alice is offered a choice of DVRs (Network DVR and
		// Living Room).
		rs.addAccount("alice", "alice123", "100200-1", false);
		// What alice scheduled before: a film that aired yesterday, a series with one episode
		// aired and one to come, a show recording now (this hour), and two programmes on the
		// one-tuner box whose times overlap (the later one is at risk).
		rs.scheduled("alice", RsServer.NDVR, 105, "Deep Ocean", false);
		// The series flag is why the list shows this title as a group with two items, "Robot
		// Friends (2)".
		rs.scheduled("alice", RsServer.NDVR, 104, "Robot Friends", true);
		rs.scheduled("alice", RsServer.NDVR, 104, "Animal Pals", false);
		rs.scheduled("alice", RsServer.BOX, 104, "Cartoon Time", false);
		rs.scheduled("alice", RsServer.BOX, 102, "Tennis Open", false);
	}

	@After
	public void tearDown() {
		rs.stop();
		app.stop();
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneListsRecordingsByTitle() throws Exception {
		final Activity main = app.logIn("alice", "alice123");
		awaitRecordings(main, rs);
		shown(main, R.id.main_content_dvr).performClick();
		// Sorting by title gives alphabetical group order, which the expected string in the next
		// lines depends on.
		shown(main, R.id.recordings_sort_title).performClick();
		ExpandableListView list = waitForList(main);
		awaitGroups(list, "[Animal Pals, Cartoon Time, Deep Ocean, Robot Friends (2), Tennis Open]");
		StartTest.save(main, "phone-recordings");
		// A finished recording: its details, play, stop (the bookmark goes to the RS), Resume.
		tapGroup(main, "Deep Ocean");
		shown(main, R.id.details_play_btn).performClick();
		await("playback of the recording", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				VideoView video = (VideoView) main.findViewById(R.id.hls_player_window);
				String path = video == null ? null : shadowOf(video).getVideoPath();
				// The recording plays as HLS from the RS itself: the path must start with its
				// endPoint plus "streams/" and end in .m3u8.
				return path != null && path.startsWith(rs.endPoint() + "streams/") && path.endsWith(".m3u8");
			}
		});
		((VideoView) main.findViewById(R.id.hls_player_window)).seekTo(130000);
		// Idling a second lets the seek settle before stop. The bookmark sent is then 130000 ms,
		// that is 130 s or 2 min 10 s, which the RS stores as "00:02:10".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		main.getWindow().getDecorView().findViewWithTag("stop").performClick();
		await("the bookmark", new AppDriver.Condition() {
			@Override
			public boolean holds() throws Exception {
				// Each RS state line holds the title, the status and the bookmark, so this matches
				// only once the stop has reached the server.
				return rs.state("alice").contains("Deep Ocean DONE_FULL 00:02:10");
			}
		});
		main.onBackPressed();
		tapGroup(main, "Deep Ocean");
		((VideoView) main.findViewById(R.id.hls_player_window)).seekTo(0);
		// The position was reset to 0 just before Resume, so any later position can only come from
		// the stored bookmark.
		shown(main, R.id.details_resume_btn).performClick();
		final ShadowVideoView player = shadowOf((VideoView) main.findViewById(R.id.hls_player_window));
		await("playback again", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return player.getCurrentVideoState() == ShadowVideoView.START;
			}
		});
		// A 12-hour duration (43200000 ms) keeps the 130000 ms bookmark inside the media. Calling
		// onPrepared by hand stands in for the player becoming ready, which is when the app
		// applies the bookmark.
		player.setDuration(43200000);
		player.getOnPreparedListener().onPrepared(new MediaPlayer());
		idle();
		// 130000 here matches the "00:02:10" bookmark saved before.
		assertEquals(130000, ((VideoView) main.findViewById(R.id.hls_player_window)).getCurrentPosition());
		// Stopped within half a second of Resume: nothing queued for the player runs after the stop.
		main.getWindow().getDecorView().findViewWithTag("stop").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** After the Edge log-in the RS refuses the Edge password: its dialog asks; Skip, then OK (wrong, right) with Save, then the saved one. */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneAsksForTheRsPassword() throws Exception {
		// bobby's RS password differs from the Edge password "bobby123". The RS log-in tried with
		// the Edge password is therefore refused, and the RS dialog appears.
		rs.addAccount("bobby", "rs-bobby", "100200-2", false);
		final Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		((CheckBox) login.findViewById(R.id.login_save)).setChecked(false);
		app.typeAndLogin(login, "bobby", "bobby123");
		// Skipping the RS log-in still opens the main screen, but the next assert requires the DVR
		// entry to be hidden.
		shown(login, R.id.login_rs_skipbutton).performClick();
		Activity main = AppDriver.next(login);
		assertEquals(View.GONE, shown(main, R.id.main_content_live_tv).getRootView().findViewById(R.id.main_content_dvr).getVisibility());

		final Activity again = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		((CheckBox) again.findViewById(R.id.login_save)).setChecked(true);
		app.typeAndLogin(again, "bobby", "bobby123");
		// The dialog fills in the RS user name from the Edge log-in.
		assertEquals("bobby", ((TextView) shown(again, R.id.login_rs_user)).getText().toString());
		((EditText) again.findViewById(R.id.login_rs_pass)).setText("bobby123");
		again.findViewById(R.id.login_rs_okbutton).performClick();
		await("the refusal", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// A wrong password keeps the dialog open and shows the login_failed text in its
				// result line.
				return again.getString(R.string.login_failed).equals(((TextView) again.findViewById(R.id.login_rs_result)).getText().toString());
			}
		});
		((EditText) again.findViewById(R.id.login_rs_pass)).setText("rs-bobby");
		again.findViewById(R.id.login_rs_okbutton).performClick();
		shown(AppDriver.next(again), R.id.main_content_dvr);

		// Nothing is typed this time; reaching the DVR entry proves both log-ins ran from the
		// saved data.
		Activity third = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		// Saved with the Edge password: this start logs in to both by itself.
		shown(AppDriver.next(third), R.id.main_content_dvr);
	}

	/**
	 * Phone: from the guide, a programme's details, record on the Network DVR, single: the record button's state and the
	 * guide's mark; its cancel; then a series (a task per programme of it), cancelled as a whole.
	 */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneSchedulesFromTheGuide() throws Exception {
		final Activity main = app.logIn("alice", "alice123");
		awaitRecordings(main, rs);
		main.findViewById(R.id.main_content_live_tv).performClick();
		final EpgView epg = guide(main);
		// 70 minutes after the start of the current hour; for example, at 14:25 it is 15:10. In
		// guide row 4 at that time is a programme alice has not scheduled yet.
		final long starGazers = hour() + 70 * MINUTE;
		tapProgramme(epg, 4, starGazers);
		Button record = (Button) shown(main, R.id.details_record_btn);
		// The details button reads Record while nothing is scheduled, and cancel_recording once a
		// task exists (checked further down).
		assertEquals(main.getString(R.string.record), record.getText().toString());
		record.performClick();
		Button single = (Button) shown(main, R.id.recordings_single_rec);
		Button series = (Button) main.findViewById(R.id.recordings_series_rec);
		ViewGroup dvrs = (ViewGroup) main.findViewById(R.id.recordings_dvr_list);
		// The DVR list keeps this order: the Network DVR first, the box second.
		assertEquals("Network DVR", ((TextView) dvrs.getChildAt(0).findViewById(R.id.dvr_item_name)).getText().toString());
		assertEquals("Living Room", ((TextView) dvrs.getChildAt(1).findViewById(R.id.dvr_item_name)).getText().toString());
		// Single stays disabled until a DVR is picked. After picking one, series stays disabled
		// for this programme.
		assertFalse(single.isEnabled());
		dvrs.getChildAt(0).performClick();
		assertTrue(single.isEnabled());
		assertFalse(series.isEnabled());
		single.performClick();
		awaitState("Star Gazers IDLE.READY");
		// Once the task exists, the record flow shows the programme's schedules list in place of
		// the DVR choices.
		shown(main, R.id.recordings_schedules_list);
		// The first back returns to the details, and the second (further down) returns to the
		// guide.
		main.onBackPressed();
		await("the record button's state", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				View button = main.findViewById(R.id.details_record_btn);
				return button != null && main.getString(R.string.cancel_recording).equals(((Button) button).getText().toString());
			}
		});
		main.onBackPressed();
		await("the guide's mark", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				EpgPage page = ReflectionHelpers.getField(epg, "mData");
				TvProgram programme = page == null ? null : page.getProgram(4, starGazers);
				// The guide's cached page must be refreshed for the mark to change, so this polls
				// the page rather than the server.
				return programme != null && programme.isScheduled() == Task.SINGLE_RECORDING;
			}
		});

		// Cancel it: its schedules list, the row, Yes; nothing stays scheduled, so back to the details.
		tapProgramme(epg, 4, starGazers);
		shown(main, R.id.details_record_btn).performClick();
		// One row means only the single task is listed; its button starts the cancel.
		clickRow((ListView) shown(main, R.id.recordings_schedules_list), 1);
		confirm();
		await("the task gone and the details back", new AppDriver.Condition() {
			@Override
			public boolean holds() throws Exception {
				View record = main.findViewById(R.id.details_record_btn);
				// With no task left for the programme, the schedules list goes away and the
				// details with the record button come back.
				return !rs.state("alice").toString().contains("Star Gazers") && main.findViewById(R.id.recordings_schedules_list) == null
						&& record != null && record.isShown();
			}
		});
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		// One minute after the guide's current time on row 1 is a programme already on air.
		// Recording it as a series yields one task recording now and one waiting.
		tapProgramme(epg, 1, epg.getCurrentTime() + MINUTE);
		shown(main, R.id.details_record_btn).performClick();
		shown(main, R.id.recordings_dvr_list);
		((ViewGroup) main.findViewById(R.id.recordings_dvr_list)).getChildAt(0).performClick();
		shown(main, R.id.recordings_series_rec).performClick();
		awaitState("Football Live ACTIVE.RECORDING.FROMSTART.OK", "Football Live IDLE.READY");
		// The master row and the series' two tasks; the master row's button removes the whole series.
		clickRow((ListView) shown(main, R.id.recordings_schedules_list), 3);
		confirm();
		await("the series gone", new AppDriver.Condition() {
			@Override
			public boolean holds() throws Exception {
				String state = rs.state("alice").toString();
				return !state.contains("Football Live IDLE") && !state.contains("Football Live ACTIVE");
			}
		});
	}

	/** Phone list: delete a recording (confirmed), re-enable the task at risk (the other one on the box goes at risk), delete a task. */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneManagesTheList() throws Exception {
		final Activity main = app.logIn("alice", "alice123");
		awaitRecordings(main, rs);
		shown(main, R.id.main_content_dvr).performClick();
		shown(main, R.id.recordings_sort_title).performClick();
		final ExpandableListView list = waitForList(main);
		awaitGroups(list, "[Animal Pals, Cartoon Time, Deep Ocean, Robot Friends (2), Tennis Open]");
		// Deep Ocean's item is enabled, so its button asks to delete it, and confirm answers Yes.
		manage(main, "Deep Ocean", true);
		confirm();
		awaitGroups(list, "[Animal Pals, Cartoon Time, Robot Friends (2), Tennis Open]");
		assertFalse(rs.state("alice").toString().contains("Deep Ocean"));
		// Tennis Open is at risk because it overlaps Cartoon Time on the one-tuner box.
		assertTrue(rs.state("alice").contains("Tennis Open IDLE.ATRISK"));
		// Tennis Open's item is the disabled one, so its button re-enables it. That makes it ready
		// and pushes Cartoon Time at risk instead.
		manage(main, "Tennis Open", false);
		awaitState("Tennis Open IDLE.READY", "Cartoon Time IDLE.ATRISK");
		// Now that the item is enabled, the same button deletes it.
		manage(main, "Tennis Open", true);
		confirm();
		awaitGroups(list, "[Animal Pals, Cartoon Time, Robot Friends (2)]");
		assertFalse(rs.state("alice").toString().contains("Tennis Open"));
	}

	/** Clicks the management button of the list's row with that title, once its item is enabled (or not). */
	private static void manage(final Activity main, final String title, final boolean enabled) throws Exception {
		// The click is made inside holds on the first poll that finds the row, so it fires once;
		// returning false keeps polling while the list is rebuilt.
		await("row " + title + " " + enabled, new AppDriver.Condition() {
			@Override
			public boolean holds() {
				ExpandableListView list = find(main.getWindow().getDecorView(), ExpandableListView.class);
				for (int i = 0; list != null && i < list.getChildCount(); i++) {
					TextView text = (TextView) list.getChildAt(i).findViewById(R.id.recordings_item_title);
					View button = list.getChildAt(i).findViewById(R.id.recordings_item_management_btn);
					// The button's tag is the row's UIRecItem. Its enabled flag tells apart the
					// same title before and after a re-enable.
					if (text != null && text.getText().toString().equals(title) && ((UIRecItem) button.getTag()).isEnabled() == enabled) {
						button.performClick();
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Compares the whole joined string, so both the group order and the child counts must match
	 * before it returns.
	 */
	private static void awaitGroups(final ExpandableListView list, final String groups) throws Exception {
		await("the list " + groups, new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return groups(list).toString().equals(groups);
			}
		});
	}

	/** Tablet: the Recordings tab, its sort toggles (again: descending), expand-all, and a recording's preview. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletListsRecordingsInItsTab() throws Exception {
		final Activity main = app.logIn("alice", "alice123");
		awaitRecordings(main, rs);
		selectTab(main, R.string.recordings);
		ExpandableListView list = waitForList(main);
		ToggleButton byTitle = (ToggleButton) shown(main, R.id.title_title_btn);
		// The title toggle starts checked, with ascending order.
		assertTrue(byTitle.isChecked());
		awaitGroups(list, "[Animal Pals, Cartoon Time, Deep Ocean, Robot Friends (2), Tennis Open]");
		// Pressing the checked title toggle again reverses the order to descending.
		byTitle.performClick();
		assertEquals("[Tennis Open, Robot Friends (2), Deep Ocean, Cartoon Time, Animal Pals]", groups(list).toString());
		ToggleButton byChannel = (ToggleButton) main.findViewById(R.id.title_channel_btn);
		// Choosing channel unchecks title; the groups then follow the channel numbers given to
		// scheduled, 105 first and 102 last.
		byChannel.performClick();
		assertTrue(byChannel.isChecked());
		assertFalse(byTitle.isChecked());
		assertEquals("[Deep Ocean, Robot Friends (2), Animal Pals, Cartoon Time, Tennis Open]", groups(list).toString());
		// Group 1 is Robot Friends, the one group with children, so expand-all is what opens it.
		assertFalse(list.isGroupExpanded(1));
		main.findViewById(R.id.title_expand_btn).performClick();
		assertTrue(list.isGroupExpanded(1));
		tapGroup(main, "Deep Ocean");
		await("the preview", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// The preview is the latest dialog, found by any shown text equal to the title.
				return ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Deep Ocean");
			}
		});
		StartTest.save(main, "tablet-recordings");
	}

	/** Tablet: the guide's preview of a programme, its record toggle, the Network DVR, single; the guide marks it. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletSchedulesFromThePreview() throws Exception {
		final Activity main = app.logIn("alice", "alice123");
		awaitRecordings(main, rs);
		final EpgView epg = guide(main);
		final long starGazers = hour() + 70 * MINUTE;
		tapProgramme(epg, 4, starGazers);
		// On tablet the tap opens a preview dialog rather than a details screen, and the record
		// control there is a toggle.
		await("the record toggle", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				Dialog latest = ShadowDialog.getLatestDialog();
				View record = latest == null ? null : latest.findViewById(R.id.details_record_btn);
				return record != null && record.isShown();
			}
		});
		final Dialog preview = ShadowDialog.getLatestDialog();
		ToggleButton record = (ToggleButton) preview.findViewById(R.id.details_record_btn);
		assertFalse(record.isChecked());
		record.performClick();
		ViewGroup dvrs = (ViewGroup) preview.findViewById(R.id.live_tv_preview_dvr_list);
		// Two DVRs, as on the phone; the single button waits for one to be picked.
		assertEquals(2, dvrs.getChildCount());
		assertFalse(preview.findViewById(R.id.live_tv_preview_single_rec).isEnabled());
		dvrs.getChildAt(0).performClick();
		preview.findViewById(R.id.live_tv_preview_single_rec).performClick();
		awaitState("Star Gazers IDLE.READY");
		await("the guide's mark", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				EpgPage page = ReflectionHelpers.getField(epg, "mData");
				TvProgram programme = page == null ? null : page.getProgram(4, starGazers);
				return programme != null && programme.isScheduled() == Task.SINGLE_RECORDING;
			}
		});
	}

	/**
	 * Collects shown TextView texts depth first. A TextView that is not shown is skipped, and a
	 * ViewGroup is searched child by child.
	 */
	private static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		if (view instanceof TextView && view.isShown()) {
			list.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return list;
	}

	/** Clicks the first row's button of a schedules list once it has that many rows. */
	private static void clickRow(final ListView schedules, final int rows) throws Exception {
		// Waits for an exact row count, then presses only the button of row 0.
		await(rows + " schedule rows", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return schedules.getChildCount() == rows;
			}
		});
		schedules.getChildAt(0).findViewById(R.id.rec_schedule_item_button).performClick();
	}

	/**
	 * Waits until this test's RS has been asked for the recordings: the data manager of this log-in is the one
	 * registered then (the app's singletons outlive a test), and its lists are there.
	 */
	static void awaitRecordings(Activity main, final RsServer rs) throws Exception {
		await("the recordings", new AppDriver.Condition() {
			@Override
			public boolean holds() throws Exception {
				// Both are needed: the request shows this test's server was asked, and a non-empty
				// list shows the data arrived.
				return rs.requests().toString().contains("BrowseRecordedAssets")
						&& !ItvFusionApp.getInstance(RecordingsDataManager.class).getAllRecordings(System.currentTimeMillis()).isEmpty();
			}
		});
	}

	/**
	 * Rounds down to the hour: with now at 5,400,000 ms (1.5 h), now % HOUR is 1,800,000, giving
	 * 3,600,000.
	 */
	static long hour() {
		long now = System.currentTimeMillis();
		return now - now % HOUR;
	}

	/** Taps a guide row at a time. */
	static void tapProgramme(EpgView epg, int row, long time) {
		// x is the channel column width plus the seconds from the guide's current time times the
		// pixels per second. The division by 1000 truncates to whole seconds first; for example,
		// 90 s at 0.5 px per second lands 45 px past the column.
		float x = ReflectionHelpers.<Float>getField(epg, "mChannelWidth")
				+ (float) ((time - epg.getCurrentTime()) / 1000 * ReflectionHelpers.<Double>getField(epg, "mSecondWidth"));
		// y is below the time-slot header, halfway into the row (row + 0.5), minus the guide's
		// vertical scroll currentY. Row 4 is therefore hit 4.5 row heights below the header.
		float y = ReflectionHelpers.<Float>getField(epg, "mTimeslotHeight") + (row + 0.5f) * ReflectionHelpers.<Float>getField(epg, "mChannelHeight")
				- ReflectionHelpers.<Integer>getField(epg, "currentY");
		long t = SystemClock.uptimeMillis();
		// A down and an up 30 ms apart at the same point make a tap. The idle that follows lets
		// the click handler run.
		epg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		epg.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void awaitState(final String... lines) throws Exception {
		await("RS state " + Arrays.toString(lines), new AppDriver.Condition() {
			@Override
			public boolean holds() throws Exception {
				// Every given line must be present; other lines in the state may be there too.
				return rs.state("alice").containsAll(Arrays.asList(lines));
			}
		});
	}

	/** Presses Yes on the confirm dialog. */
	private static void confirm() throws Exception {
		// alert() returns the dialog AppDriver finds as current; the positive button is Yes.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Clicks the recordings list's row with that title. */
	private static void tapGroup(final Activity main, final String title) throws Exception {
		await("row " + title, new AppDriver.Condition() {
			@Override
			public boolean holds() {
				ExpandableListView list = find(main.getWindow().getDecorView(), ExpandableListView.class);
				for (int i = 0; list != null && i < list.getChildCount(); i++) {
					TextView text = (TextView) list.getChildAt(i).findViewById(R.id.recordings_item_title);
					if (text != null && text.getText().toString().equals(title)) {
						// The flat position is the first visible position plus the child index, so
						// this also works when the list is scrolled.
						list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, i);
						return true;
					}
				}
				return false;
			}
		});
	}

	private static ExpandableListView waitForList(final Activity main) throws Exception {
		final ExpandableListView[] list = new ExpandableListView[1];
		await("the recordings list", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				list[0] = find(main.getWindow().getDecorView(), ExpandableListView.class);
				// The adapter must exist and have at least one group, since an empty list is not
				// ready yet.
				return list[0] != null && list[0].getExpandableListAdapter() != null && list[0].getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		return list[0];
	}

	/** Each group's title row text, with its child count when it has children. */
	private static List<String> groups(ExpandableListView list) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			// Passing a null convertView builds a fresh collapsed row, so the text does not depend
			// on which rows are on screen.
			View row = adapter.getGroupView(i, false, null, list);
			String title = ((TextView) row.findViewById(R.id.recordings_item_title)).getText().toString();
			// A count is added only when a group has children, e.g. "Robot Friends (2)" but "Deep
			// Ocean".
			titles.add(adapter.getChildrenCount(i) > 0 ? title + " (" + adapter.getChildrenCount(i) + ")" : title);
		}
		return titles;
	}
}
