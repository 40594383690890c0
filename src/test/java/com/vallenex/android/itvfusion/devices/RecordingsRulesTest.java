package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.remotescheduler.Dvr;
import com.vallenex.android.remotescheduler.RecAsset;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.remotescheduler.RemoteSchedulerManager;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.stubs.rs.RsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rules the recordings jobs rest on: states and markers, grouping, sorts, single vs series, DVR choices, re-login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port")
public class RecordingsRulesTest {

	private static final long MINUTE = 60000L;

	private AppDriver app;
	private RsServer rs;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
		rs = new RsServer();
		rs.start(0);
		app.edge.setRemoteScheduler(rs.endPoint());
	}

	@After
	public void tearDown() {
		rs.stop();
		app.stop();
	}

	/**
	 * Tasks and assets by the RS's state, grouped by title and channel (across DVRs), sorted four ways; the guide's
	 * markers (one, series, disabled, two at once).
	 */
	@Test
	public void statesGroupsSortsAndMarkers() throws Exception {
		rs.addAccount("alice", "alice123", "100200-1", false);
		rs.scheduled("alice", RsServer.NDVR, 105, "Deep Ocean", false);
		rs.scheduled("alice", RsServer.NDVR, 104, "Robot Friends", true);
		rs.scheduled("alice", RsServer.NDVR, 104, "Animal Pals", false);
		rs.scheduled("alice", RsServer.BOX, 104, "Cartoon Time", false);
		rs.scheduled("alice", RsServer.BOX, 102, "Tennis Open", false);
		rs.scheduled("alice", RsServer.NDVR, 104, "Cartoon Time", false);
		rs.scheduled("alice", RsServer.NDVR, 102, "Football Live", true);
		final Activity main = app.logIn("alice", "alice123");
		RecordingsTest.awaitRecordings(main, rs);
		final RecordingsDataManager rdm = ItvFusionApp.getInstance(RecordingsDataManager.class);
		final ArrayList<UIRecItem> groups = new ArrayList<UIRecItem>();
		// The recording assets of Animal Pals and Football Live are left out while their tasks record.
		AppDriver.await("the groups", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				groups.clear();
				groups.addAll(rdm.getAllRecordings(System.currentTimeMillis()));
				RecordingsDataManager.sortScheduleGroupsByTitle(groups, "asc");
				return describe(groups, true).equals("[Animal Pals: TASK_RECORDING, Cartoon Time: TASK_PENDING TASK_PENDING, Deep Ocean: ASSET_INGESTED,"
						+ " Football Live: TASK_RECORDING TASK_PENDING, Robot Friends: ASSET_INGESTED TASK_PENDING, Tennis Open: TASK_DISABLED]");
			}
		});
		RecordingsDataManager.sortScheduleGroupsByTitle(groups, "desc");
		assertEquals("[Tennis Open, Robot Friends, Football Live, Deep Ocean, Cartoon Time, Animal Pals]", describe(groups, false));
		RecordingsDataManager.sortScheduleGroupsByDate(groups, "asc");
		assertEquals("[Deep Ocean, Football Live, Robot Friends, Animal Pals, Cartoon Time, Tennis Open]", describe(groups, false));
		RecordingsDataManager.sortScheduleGroupsByChannel(groups, "desc");
		assertEquals("[Football Live, Tennis Open, Robot Friends, Animal Pals, Cartoon Time, Deep Ocean]", describe(groups, false));
		// By device, then the groups with more items first (the device order stays among equals).
		RecordingsDataManager.sortScheduleGroupsByDevice(groups, "asc");
		assertEquals("[Football Live, Robot Friends, Cartoon Time, Tennis Open, Animal Pals, Deep Ocean]", describe(groups, false));
		assertTrue(rs.requests().contains("GET /ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0&deviceId=Network%20DVR 200"));

		main.findViewById(R.id.main_content_live_tv).performClick();
		final long hour = RecordingsTest.hour();
		final EpgView epg = AppDriver.guide(main);
		final String[] marks = new String[1];
		AppDriver.await("the guide's marks", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				EpgPage page = ReflectionHelpers.getField(epg, "mData");
				long now = System.currentTimeMillis();
				marks[0] = mark(page, 3, now) + ", " + mark(page, 3, hour + 90 * MINUTE) + ", " + mark(page, 1, now) + ", "
						+ mark(page, 1, hour + 150 * MINUTE) + ", " + mark(page, 4, hour + 90 * MINUTE);
				return !marks[0].contains("null");
			}
		});
		assertEquals("Animal Pals SINGLE_RECORDING, Cartoon Time CONFLICTING_RECORDING, Football Live SERIES_RECORDING,"
				+ " Tennis Open SINGLE_RECORDING_DISABLED, Star Gazers UNSCHEDULED", marks[0]);

	}

	/**
	 * A whole-home DVR account: no DVR to choose, lists and schedules without a device; an expired session: lists and
	 * deletes log in again on 413, the bookmark on 403; query values go out encoded; a refused re-login fails a cancel and a schedule.
	 */
	@Test
	public void wholeHomeDvrAndExpiredSessions() throws Exception {
		rs.addAccount("bobby", "bobby123", "100200-2", true);
		rs.scheduled("bobby", RsServer.NDVR, 105, "Deep Ocean", false);
		final Activity main = app.logIn("bobby", "bobby123");
		RecordingsTest.awaitRecordings(main, rs);
		final RecordingsDataManager rdm = ItvFusionApp.getInstance(RecordingsDataManager.class);
		assertTrue(rdm.hasWHDVR());
		assertTrue(rs.requests().contains("GET /ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0 200"));

		// Scheduling: the whole-home DVR is the one choice, chosen already.
		main.findViewById(R.id.main_content_live_tv).performClick();
		RecordingsTest.tapProgramme(AppDriver.guide(main), 4, RecordingsTest.hour() + 70 * MINUTE);
		AppDriver.shown(main, R.id.details_record_btn).performClick();
		assertEquals("WHDVR", ((TextView) AppDriver.shown(main, R.id.recordings_whdvr_overlay).findViewById(R.id.dvr_item_name)).getText().toString());
		assertEquals(View.GONE, ((View) main.findViewById(R.id.recordings_dvr_list).getParent()).getVisibility());
		main.findViewById(R.id.recordings_single_rec).performClick();
		awaitRequest(0, "POST /ScheduleManager/CreateRecordSchedule 200");
		AppDriver.await("the new task", new AppDriver.Condition() {
			@Override
			public boolean holds() throws Exception {
				return rs.state("bobby").contains("Star Gazers IDLE.READY");
			}
		});

		// Lists after the session expired: 413, log-in, the list again.
		rs.expireSessions();
		int from = rs.requests().size();
		rdm.resume();
		awaitRequest(from, "GET /ContentManager/BrowseRecordedAssets?requestedCount=1000&startingIndex=0 200");
		assertEquals("[GET /ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0 413, POST /UserManager/Login 200,"
				+ " GET /ScheduleManager/BrowseRecordTasks?requestedCount=1000&startingIndex=0 200,"
				+ " GET /ContentManager/BrowseRecordedAssets?requestedCount=1000&startingIndex=0 200]", rs.requests().subList(from, from + 4).toString());

		// The bookmark after the session expired: 403, log-in, the bookmark again.
		rs.expireSessions();
		from = rs.requests().size();
		UIRecItem deepOcean = rdm.getAllRecordings(System.currentTimeMillis()).get(0);
		assertTrue(RemoteSchedulerManager.getInstance().setBookmark("Network DVR", ((RecAsset) deepOcean).getPlayableId(), "00:00:10", "00:00:00"));
		assertEquals("[POST /ContentManager/UpdateRecordedAsset 403, POST /UserManager/Login 200, POST /ContentManager/UpdateRecordedAsset 200]",
				rs.requests().subList(from, from + 3).toString());
		assertTrue(rs.state("bobby").contains("Deep Ocean DONE_FULL 00:00:10"));

		// Search: the text goes out encoded.
		RemoteSchedulerManager.getInstance().resetPagingForSearch();
		assertEquals(1, RemoteSchedulerManager.getInstance().getNextSearchPage("deep ocean", null).length());
		assertTrue(rs.requests().contains("GET /ContentManager/SearchRecordedAssets?searchString=deep%20ocean 200"));

		// Cancelling a task and scheduling after the session expired and the password changed: the refused log-in is an
		// error, not done.
		UIRecItem starGazers = rdm.getAllRecordings(System.currentTimeMillis()).get(1);
		assertEquals("Star Gazers", starGazers.getTitle());
		rs.expireSessions();
		rs.addAccount("bobby", "changed", "100200-2", true);
		try {
			rdm.removeItem(starGazers);
			fail("cancelled");
		} catch (RemoteSchedulerException expected) {
			assertEquals(401, expected.getErrorCode());
		}
		try {
			RemoteSchedulerManager.getInstance().createSchedule(null, 105, "DIGITAL", "Deep Ocean", "2030-01-01T10:00:00+0000", 3600000L, "");
			fail("scheduled");
		} catch (RemoteSchedulerException expected) {
			assertEquals(RemoteSchedulerException.Service.CREATE_SCHEDULE, expected.getService());
		}
	}

	/** Waits for a request after the first ones. */
	private void awaitRequest(final int after, final String request) throws Exception {
		AppDriver.await(request, new AppDriver.Condition() {
			@Override
			public boolean holds() {
				List<String> requests = rs.requests();
				return requests.subList(after, requests.size()).contains(request);
			}
		});
	}

	/** Group titles, with their items' states when asked. */
	private static String describe(List<UIRecItem> groups, boolean states) {
		List<String> list = new ArrayList<String>();
		for (UIRecItem group : groups) {
			StringBuilder text = new StringBuilder(group.getTitle());
			for (int i = 0; states && i < group.getRecChildren().size(); i++) {
				text.append(i == 0 ? ": " : " ").append(group.getRecChildren().get(i).getStatus());
			}
			list.add(text.toString());
		}
		return list.toString();
	}

	/** The title and mark of a guide programme ("null" while it is not there). */
	private static String mark(EpgPage page, int row, long time) {
		TvProgram programme = page == null ? null : page.getProgram(row, time);
		return programme == null ? "null" : programme.getTitle() + " " + programme.isScheduled();
	}

	private static String names(List<Dvr> dvrs) {
		List<String> list = new ArrayList<String>();
		for (Dvr dvr : dvrs) {
			list.add(dvr.getName());
		}
		return list.toString();
	}
}
