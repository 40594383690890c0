/*
 * Robolectric tests on the rules that the live TV screens rely on. The first builds the
 * quick-navigation adapter from a lineup of proxy channels. The second logs in against the Edge
 * server through AppDriver and checks the real EpgDataManager and ParentalControlManager: lineup
 * filters and parental unlock, how an EPG window is paged from the server, the running programme,
 * and which programmes get a catch-up or restart URL.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager.ChannelFilter;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;
import com.vallenex.stubs.edge.EdgeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** The rules the guide and playback rest on: lineups and filters, EPG paging, current programme, catch-up and restart URLs, quick navigation groups. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class LiveTvRulesTest {

	/**
	 * A TvChannel made as a dynamic proxy that answers four methods: getChannelIntNumber returns
	 * the number, getChannelNumber returns it as text, getTitle returns "Ch" plus the number, and
	 * equals compares by identity. Any other method returns null.
	 */
	private static TvChannel channel(final int number) {
		return (TvChannel) Proxy.newProxyInstance(TvChannel.class.getClassLoader(), new Class<?>[]{TvChannel.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				return name.equals("getChannelIntNumber") ? (Object) number : name.equals("getChannelNumber") ? String.valueOf(number)
						: name.equals("getTitle") ? "Ch" + number : name.equals("equals") ? (Object) (proxy == args[0]) : null;
			}
		});
	}

	@Test
	public void quickNavigationKeepsTheLowestChannelOfEachHundred() {
		// Unsorted on purpose: from 0 to 99 the lowest is 3 (not 7 or 18), from 100 to 199 there
		// is no channel, and from 200 to 299 the lowest is 201 (not 250). This gives three slots:
		// 3, null, 201.
		TvChannel[] lineup = {channel(7), channel(3), channel(250), channel(18), channel(201)};
		ArrayAdapter<TvChannel> adapter = QuickChannelNavigationHelper.getAdapterForLineup(RuntimeEnvironment.getApplication(), lineup);
		assertEquals(3, adapter.getCount());
		assertEquals(3, adapter.getItem(0).getChannelIntNumber());
		assertNull(adapter.getItem(1));
		assertEquals(201, adapter.getItem(2).getChannelIntNumber());
		// A filled slot shows the number and the title separated by a space, and is enabled.
		TextView first = (TextView) adapter.getView(0, null, null);
		assertEquals("3 Ch3", first.getText().toString());
		assertTrue(first.isEnabled());
		// The empty slot reuses the first row as convertView, yet must come back blank and
		// disabled.
		View empty = adapter.getView(1, first, null);
		assertEquals("", ((TextView) empty).getText().toString());
		assertFalse(empty.isEnabled());
		// An empty lineup gives no adapter at all rather than an empty one.
		assertNull(QuickChannelNavigationHelper.getAdapterForLineup(RuntimeEnvironment.getApplication(), new TvChannel[0]));
	}

	/**
	 * The channel numbers joined by single spaces, so a whole lineup compares as one string.
	 */
	private static String numbers(TvChannel[] lineup) {
		StringBuilder text = new StringBuilder();
		for (TvChannel channel : lineup) {
			text.append(channel.getChannelNumber()).append(' ');
		}
		return text.toString().trim();
	}

	/**
	 * The first programme whose half-open span [start, end) holds the time in milliseconds, or
	 * null if there is none.
	 */
	private static TvProgram at(ItvList<TvProgram> row, long time) {
		for (TvProgram program : row) {
			if (program.getStartDateTime() <= time && time < program.getEndDateTime()) {
				return program;
			}
		}
		return null;
	}

	@Test
	public void lineupsPagesAndPlaybackUrls() throws Exception {
		AppDriver app = new AppDriver();
		try {
			app.logIn("gina", "gina123");
			final EpgDataManager epg = ItvFusionApp.getInstance(EpgDataManager.class);
			ParentalControlManager parental = ItvFusionApp.getInstance(ParentalControlManager.class);

			// filters cycle All, HLS (no channel without a stream), catch-up; locked lineups leave the adult channel out
			assertEquals("1 2 3 4 5", numbers(epg.getChannelLineupForFilter(ChannelFilter.ALL)));
			// getNextFilteredLineup returns the filter that follows the given one, paired with
			// that filter's lineup; after CATCHUP_ENABLED it wraps round to ALL.
			assertEquals(ChannelFilter.HLS_CHANNELS, epg.getNextFilteredLineup(ChannelFilter.ALL).first);
			assertEquals("1 2 3 4", numbers(epg.getNextFilteredLineup(ChannelFilter.ALL).second));
			assertEquals("1 2 5", numbers(epg.getNextFilteredLineup(ChannelFilter.HLS_CHANNELS).second));
			assertEquals(ChannelFilter.ALL, epg.getNextFilteredLineup(ChannelFilter.CATCHUP_ENABLED).first);
			// The unlock PIN is accepted and adds channel 18 to both lineups; locking again
			// afterwards keeps it out of the checks below.
			assertTrue(parental.unlock("9753"));
			assertEquals("1 2 3 4 5 18", numbers(epg.getChannelLineupForFilter(ChannelFilter.ALL)));
			assertEquals("1 2 3 4 18", numbers(epg.getChannelLineupForFilter(ChannelFilter.HLS_CHANNELS)));
			parental.lock();

			// the window from three hours back: forward pages end at the first short page, reverse EPG fills the past
			final TvChannel[] lineup = epg.getChannelLineupForFilter(ChannelFilter.ALL);
			// The window starts three hours back and lasts 6 * 3600 seconds, while from is in
			// milliseconds.
			final long from = System.currentTimeMillis() - 3 * 3600000L;
			epg.getMultithreadedEpgPage(0, 3, from, 6 * 3600, lineup);
			// The pages are fetched on other threads, so optEpgPage with the same arguments is
			// polled until channel index 0 has programmes at both ends of the window.
			AppDriver.waitFor("the window", new AppDriver.Condition() {
				public boolean holds() {
					ItvList<TvProgram> row = epg.optEpgPage(0, 3, from, 6 * 3600, lineup).getChannelWithIndex(0);
					return row != null && at(row, from) != null && at(row, from + 6 * 3600000L) != null;
				}
			});
			int forward = 0;
			for (EdgeServer.Request r : app.edge.requests()) {
				assertFalse(r.toString(), r.toString().contains("/channel/101/schedule?size=50&restricted=false&page=1"));
				forward += r.toString().contains("/channel/101/schedule?size=50&restricted=false&page=0") ? 1 : 0;
			}
			// Exactly one request for page 0 and none for page 1: the first page was short, so
			// paging stopped there.
			assertEquals(1, forward);
			ItvList<TvProgram> row = epg.optEpgPage(0, 1, from, 6 * 3600, lineup).getChannelWithIndex(0);
			// Programmes in a row must be in order without overlap: each one ends no later than
			// the next one starts.
			for (int i = 1; i < row.size(); i++) {
				assertTrue(row.get(i - 1).getEndDateTime() <= row.get(i).getStartDateTime());
			}

			// current programme; catch-up for a past one, restart for the running one, nothing for a future one or a channel without catch-up
			long now = System.currentTimeMillis();
			TvProgram running = epg.getCurrentProgram(lineup[0]);
			assertTrue(running.getStartDateTime() <= now && now < running.getEndDateTime());
			String base = app.serverAddress() + "/streams/catchup/";
			assertEquals(base + "10102.m3u8", ((Playable) epg.get(at(row, from))).getPlaybackUrl());
			// The running programme's restart URL ends with the last path segment of its URI plus
			// ".m3u8".
			assertEquals(base + running.getUri().substring(running.getUri().lastIndexOf('/') + 1) + ".m3u8", ((Playable) epg.get(running)).getPlaybackUrl());
			assertEquals("", ((Playable) epg.get(at(row, running.getEndDateTime()))).getPlaybackUrl());
			// Index 2 is channel 3, which is not in the catch-up lineup "1 2 5", so even its past
			// programme has an empty URL.
			ItvList<TvProgram> movies = epg.optEpgPage(2, 1, from, 6 * 3600, lineup).getChannelWithIndex(2);
			assertEquals("", ((Playable) epg.get(at(movies, from))).getPlaybackUrl());
		} finally {
			// Stops the Edge server even when an assertion fails.
			app.stop();
		}
	}
}
