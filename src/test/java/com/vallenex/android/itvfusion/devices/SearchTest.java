/*
 * Exercises search through the UI on phone and tablet configurations. Each test logs in through a
 * fresh AppDriver, submits a query from the action-bar SearchView or from the tablet's Search tab,
 * and checks which results appear and what tapping them opens. The helpers await, groups and tabs
 * poll with waitFor until asynchronous loads finish. row scrolls and idles so a view holder exists
 * before it is clicked. The paging tests add 55 assets to app.edge's data before logIn and count
 * the search requests app.edge records. One test starts its own RsServer and stops it in a finally
 * block.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.SearchDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultipleSourcesFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.SearchPhoneFragment;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;
import com.vallenex.stubs.edge.EdgeServer;
import com.vallenex.stubs.rs.RsServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Search on phone and tablet against the Edge stand-in: the action-bar search and the tablet's Search tab, results
 * merged (phone) or one gallery per provider (tablet), paging, and what a tap on a result opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

	/**
	 * Resource qualifiers: a 411dp-wide portrait screen, and one with smallest width 800dp in
	 * landscape, so each test gets the layouts and fragments of that size class.
	 */
	private static final String PHONE = "w411dp-h891dp-port";
	private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

	/**
	 * Fresh for each test and stopped afterwards, so edits to app.edge's data never leak into the
	 * next test.
	 */
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private static Fragment top(Activity main) {
		// The fragment in main_fragment_holder, where the screens checked here are placed; null
		// when nothing is there yet.
		return main.getFragmentManager().findFragmentById(R.id.main_fragment_holder);
	}

	/** Waits until the top fragment is a new one of the type, with its view. */
	private static <T extends Fragment> T await(final Activity main, final Class<T> type, final Fragment old) throws Exception {
		waitFor(type.getSimpleName(), new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// It must differ from old, so a repeated search from a screen of the same type
				// waits for the new fragment, and its view must exist so callers can look up
				// children; a null old accepts any instance.
				return type.isInstance(top(main)) && top(main) != old && top(main).getView() != null;
			}
		});
		return type.cast(top(main));
	}

	/** The phone's action-bar search: the search item, the query typed and submitted. */
	private static SearchPhoneFragment phoneSearch(Activity main, String query) throws Exception {
		// Captured before the menu click so await can tell the new results fragment from the one
		// already on top.
		Fragment old = top(main);
		shadowOf(main).clickMenuItem(R.id.menu_search);
		((SearchView) main.getActionBar().getCustomView()).setQuery(query, true);
		return await(main, SearchPhoneFragment.class, old);
	}

	/** The tablet's action-bar search of the fragment on show. */
	private static void tabletSearch(Activity main, String query) {
		((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
	}

	private static RecyclerView list(Fragment search) {
		// The phone's single results list; the tablet's per-provider galleries are reached through
		// gallery instead.
		return (RecyclerView) search.getView().findViewById(R.id.vod_content_phone_list);
	}

	/** The types of the rows (FOOTER for the footer row). */
	private static List<String> types(RecyclerView list) {
		RecyclerAdapter<?> adapter = (RecyclerAdapter<?>) list.getAdapter();
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// The footer row has no item, so its type is checked by layout before getItem is
			// called.
			types.add(adapter.getItemViewType(i) == R.layout.search_footer ? "FOOTER" : adapter.getItem(i).getType().name());
		}
		return types;
	}

	private static View row(RecyclerView list, int position) {
		// Scrolling first makes the RecyclerView bind a holder for the position; an unbound
		// position gives null from findViewHolderForAdapterPosition, and itemView would then
		// throw.
		list.scrollToPosition(position);
		idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static CommonInfo item(RecyclerView list, int position) {
		return ((RecyclerAdapter<?>) list.getAdapter()).getItem(position);
	}

	/** What the phone's details of an item show in the action bar. */
	private static String title(Fragment details) {
		idle();
		// String.valueOf turns a null title into the text null instead of throwing.
		return String.valueOf(details.getActivity().getActionBar().getTitle());
	}

	private static String title(View view) {
		return ((TextView) view.findViewById(R.id.vod_phone_asset_title)).getText().toString();
	}

	/** The list of episodes or sources (phone MultipleSourcesFragment, tablet two-pane preview), once it shows that many groups. */
	private static ExpandableListView groups(final ExpandableListView list, final int groups) throws Exception {
		waitFor(groups + " groups", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// Requires child views as well, because callers click getChildAt rows right after.
				return list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == groups && list.getChildCount() > 0;
			}
		});
		return list;
	}

	private void back(Activity main, int times) {
		for (int i = 0; i < times; i++) {
			// Each press is followed by idle so its fragment transaction completes before the next
			// press.
			main.onBackPressed();
			idle();
		}
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneSearchMergesProvidersAndOpensEachResult() throws Exception {
		Activity main = app.logIn("alice", "alice123");
		SearchPhoneFragment search = phoneSearch(main, "movie");
		RecyclerView list = list(search);
		assertEquals("Results for \"movie\"", main.getActionBar().getTitle());
		// On demand, then the guide's airing and its film, then the channel; each provider gave all it has: no footer.
		assertEquals("[ASSET, TV_SCHEDULE, MOVIE, TV_CHANNEL]", types(list).toString());
		assertEquals(View.GONE, search.getView().findViewById(R.id.vod_expanded_single_gallery_no_results).getVisibility());
		StartTest.save(main, "phone-search");

		row(list, 0).performClick();
		// The on-demand asset at row 0 opens its details, titled in the action bar.
		assertEquals("Robot Friends: The Movie", title(await(main, DetailsFragment.class, search)));
		back(main, 1);
		row(list, 2).performClick();
		MultipleSourcesFragment film = await(main, MultipleSourcesFragment.class, search);
		// The film has one airing group; clicking its first row opens that airing's details.
		ExpandableListView airings = groups((ExpandableListView) film.getView().findViewById(R.id.sources_list), 1);
		airings.performItemClick(airings.getChildAt(0), 0, 0);
		assertEquals("Summer Road", title(await(main, DetailsFragment.class, film)));
		// Two presses undo the details and then the sources screen, returning to the very same
		// search fragment.
		back(main, 2);
		assertTrue(top(main) == search);
		row(list, 3).performClick();
		waitForPath(main, "/streams/live/mmax.m3u8");

		SearchPhoneFragment none = phoneSearch(main, "zzzz");
		assertEquals("Results for \"zzzz\"", main.getActionBar().getTitle());
		// Zero items: with nothing found there is no footer row either.
		assertEquals(0, list(none).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, none.getView().findViewById(R.id.vod_expanded_single_gallery_no_results).getVisibility());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneSeasonAndShowListTheirSources() throws Exception {
		Activity main = app.logIn("alice", "alice123");
		SearchPhoneFragment search = phoneSearch(main, "robot");
		RecyclerView list = list(search);
		assertEquals("[ASSET, TV_SCHEDULE, SEASON]", types(list).toString());
		row(list, 2).performClick();
		MultipleSourcesFragment season = await(main, MultipleSourcesFragment.class, search);
		// Episodes 4 (aired, no catch-up: no source) and 5 (tomorrow); the first one is loaded and opened.
		final ExpandableListView episodes = groups((ExpandableListView) season.getView().findViewById(R.id.sources_list), 2);
		waitFor("the first episode", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return episodes.isGroupExpanded(0);
			}
		});
		// Episode 4 has no source, so its expanded group has no child rows.
		assertEquals(0, episodes.getExpandableListAdapter().getChildrenCount(0));
		// With group 0 expanded but childless, flat position 1 is group 1's header, so this
		// expands episode 5.
		episodes.performItemClick(episodes.getChildAt(1), 1, 0);
		waitFor("the second episode's airing", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return episodes.isGroupExpanded(1) && episodes.getExpandableListAdapter().getChild(1, 0) != null;
			}
		});
		// Idle lets the list lay out the new child row, which sits at flat position 2 below both
		// headers.
		idle();
		View airing = episodes.getChildAt(2);
		episodes.performItemClick(airing, 2, 0);
		assertEquals("Robot Friends", title(await(main, DetailsFragment.class, season)));
		back(main, 2);

		// A show (episodes without a season): its airings, now and tomorrow.
		search = phoneSearch(main, "football");
		list = list(search);
		assertEquals("[TV_SCHEDULE, TV_SCHEDULE, SHOW]", types(list).toString());
		row(list, 2).performClick();
		ExpandableListView airings = groups((ExpandableListView) await(main, MultipleSourcesFragment.class, search).getView().findViewById(R.id.sources_list), 2);
		assertEquals("Football Live", ((CommonInfo) airings.getExpandableListAdapter().getGroup(1)).getTitle());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phonePagesThroughTheProvidersUntilAllAreDone() throws Exception {
		addAssets("Movie Night");
		Activity main = app.logIn("alice", "alice123");
		RecyclerView list = list(phoneSearch(main, "movie"));
		// A full page from on demand (50 of 56), two at a time from each provider while they last; then the footer.
		List<String> types = types(list);
		assertEquals("[ASSET, ASSET, TV_SCHEDULE, MOVIE, TV_CHANNEL, ASSET]", types.subList(0, 6).toString());
		// 54 rows: 50 on-demand assets, the guide's two results (airing and film), the one
		// channel, and the footer.
		assertEquals(50 + 2 + 1 + 1, types.size());
		assertEquals("FOOTER", types.get(types.size() - 1));
		// Near the end the next page comes, from on demand only: the others had less than a page.
		row(list, types.size() - 1);
		final RecyclerView results = list;
		waitFor("the next page", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// 59 rows: all 56 assets plus the 2 guide results and 1 channel, with the footer
				// gone.
				return results.getAdapter().getItemCount() == 56 + 2 + 1;
			}
		});
		types = types(list);
		assertFalse(types.contains("FOOTER"));
		assertEquals("Movie Night 55", item(list, types.size() - 1).getTitle());
		// Scrolling to the start and back to the end must not fetch again: on demand asked for
		// page=1 once and never for page=2, and the channel search never asked for page=1.
		row(list, 0);
		row(list, types.size() - 1);
		assertEquals(1, count("/vod/search", "page=1"));
		assertEquals(0, count("/vod/search", "page=2"));
		assertEquals(0, count("/livetv/search", "page=1"));
	}

	/** 55 more on-demand assets, in no category, titled "title 1" to "title 55". */
	private void addAssets(String title) throws Exception {
		for (int i = 1; i <= 55; i++) {
			// Ids run from 9001 to 9055, each with an empty category list and the same price.
			app.edge.data().getJSONArray("assets").put(new JSONObject().put("id", 9000 + i).put("categories", new JSONArray()).put("title", title + " " + i).put("price", 1.99));
		}
	}

	private int count(String path, String query) {
		int count = 0;
		for (EdgeServer.Request r : app.edge.requests()) {
			// A request counts when its path ends with the given path and its query contains the
			// text anywhere.
			count += r.path.endsWith(path) && r.query.contains(query) ? 1 : 0;
		}
		return count;
	}

	@Test
	@Config(qualifiers = PHONE)
	public void restrictedResultsShowAsRestrictedAndAskForThePin() throws Exception {
		// Bobby's limit is 2: the R-rated film is restricted, the PG one is not.
		Activity main = app.logIn("bobby", "bobby123");
		SearchPhoneFragment search = phoneSearch(main, "harbour");
		RecyclerView list = list(search);
		assertTrue(item(list, 0).isRestricted());
		// The restricted row shows the restricted string in place of its title, while the PG film
		// keeps its own.
		assertEquals(main.getString(R.string.restricted), title(row(list, 0)));
		assertEquals("Harbour Holiday", title(row(list, 1)));
		row(list, 0).performClick();
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The tap opened a dialog and left the search fragment on top, so no details screen
		// opened.
		assertTrue(top(main) == search);
	}

	@Test
	@Config(qualifiers = PHONE)
	public void channelSearchMatchesTitleOrCallSignOverTheLineup() throws Exception {
		app.logIn("alice", "alice123");
		SearchDataManager manager = ItvFusionApp.getInstance(SearchDataManager.class);
		// Title or call sign, any case; each with the programme on now.
		List<CommonInfo> found = manager.search("vallenex", EpgDataManager.LIVE_CHANNELS_ROOT).get(EpgDataManager.LIVE_CHANNELS_ROOT);
		assertEquals(1, found.size());
		assertEquals("VNEWS", ((ChannelScheduleCarrier) found.get(0)).getChannel().getCallSign());
		assertNotNull(((ChannelScheduleCarrier) found.get(0)).getSchedule());
		found = manager.search("Mmax", EpgDataManager.LIVE_CHANNELS_ROOT).get(EpgDataManager.LIVE_CHANNELS_ROOT);
		assertEquals("Movie Max", found.get(0).getTitle());
		// The adult channel is left out; one answer, no more pages.
		assertTrue(manager.search("late", EpgDataManager.LIVE_CHANNELS_ROOT).get(EpgDataManager.LIVE_CHANNELS_ROOT).isEmpty());
		// The channel search answers at once, so its end of results is already reached.
		assertTrue(manager.isEndOfResultsReached(EpgDataManager.LIVE_CHANNELS_ROOT));
	}

	/** The galleries of the tablet's SearchFragment, one per provider. */
	private static ViewGroup galleries(Fragment search) {
		// Holds one child per provider that was searched; each child carries a title, a gallery
		// and a no-results view.
		return (ViewGroup) search.getView().findViewById(R.id.vod_expanded_galleries);
	}

	private static RecyclerView gallery(Fragment search, int index) {
		return (RecyclerView) galleries(search).getChildAt(index).findViewById(R.id.vod_expanded_single_gallery_gallery);
	}

	private static String galleryTitle(Fragment search, int index) {
		return ((TextView) galleries(search).getChildAt(index).findViewById(R.id.vod_expanded_single_gallery_title)).getText().toString();
	}

	private static String searchTitle(Fragment search) {
		// The heading text is the first child of the title container.
		return ((TextView) ((ViewGroup) search.getView().findViewById(R.id.title)).getChildAt(0)).getText().toString();
	}

	private static ActionBar tabs(final Activity main) throws Exception {
		final ActionBar bar = main.getActionBar();
		waitFor("the tabs", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// Waits until the tabs exist and a fragment is on top, so the options menu's
				// search item can be used.
				return bar.getNavigationItemCount() > 0 && top(main) != null;
			}
		});
		return bar;
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletSearchFromTheGuideShowsGalleriesAndPreviews() throws Exception {
		Activity main = app.logIn("alice", "alice123");
		// The guide's fragment, kept so await can recognise the search fragment that replaces it.
		Fragment guide = top(main);
		tabs(main);
		tabletSearch(main, "movie");
		SearchFragment search = await(main, SearchFragment.class, guide);
		assertEquals("Guide: results for \"movie\"", searchTitle(search));
		// A search from the guide tab covers its two providers, the guide and the channels.
		assertEquals(2, galleries(search).getChildCount());
		assertEquals("Guide", galleryTitle(search, 0));
		assertEquals("Channels", galleryTitle(search, 1));
		idle();
		StartTest.save(main, "tablet-search");
		RecyclerView guideResults = gallery(search, 0);
		assertEquals("TV_SCHEDULE", item(guideResults, 0).getType().name());
		row(guideResults, 0).performClick();
		// A plain airing opens a preview dialog; the film at row 1 opens the two-pane list with
		// one group.
		dialog(R.id.preview_content).dismiss();
		row(guideResults, 1).performClick();
		Dialog film = dialog(R.id.two_pane_preview_list);
		groups((ExpandableListView) film.findViewById(R.id.two_pane_preview_list), 1);
		film.dismiss();
		row(gallery(search, 1), 0).performClick();
		waitForPath(main, "/streams/live/mmax.m3u8");

		// From the On Demand tab: its one provider.
		selectTab(main, "On Demand");
		Fragment vod = top(main);
		tabletSearch(main, "harbour");
		search = await(main, SearchFragment.class, vod);
		assertEquals("On Demand: results for \"harbour\"", searchTitle(search));
		// From the On Demand tab only that provider is searched, and it finds both harbour films.
		assertEquals(2, gallery(search, 0).getAdapter().getItemCount());
		// Searched again in place: nothing found says so.
		tabletSearch(main, "zzzz");
		final SearchFragment again = search;
		waitFor("no results", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return searchTitle(again).equals("On Demand: no results for \"zzzz\"");
			}
		});
		// The second search reused the same fragment instead of replacing it.
		assertTrue(top(main) == search);
		assertEquals(View.VISIBLE, galleries(search).getChildAt(0).findViewById(R.id.vod_expanded_single_gallery_no_results).getVisibility());
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletSearchTabSearchesEveryProviderAndPages() throws Exception {
		addAssets("Robot Parade");
		Activity main = app.logIn("alice", "alice123");
		selectTab(main, "Search");
		// A null old accepts whichever SearchFragment the tab shows.
		SearchFragment search = await(main, SearchFragment.class, null);
		assertEquals(main.getString(R.string.submit_query), searchTitle(search));
		tabletSearch(main, "robot");
		final SearchFragment results = search;
		waitFor("the results in place", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return galleries(results) != null;
			}
		});
		assertTrue(top(main) == search);
		assertEquals("Results for \"robot\"", searchTitle(search));
		assertEquals("On Demand", galleryTitle(search, 0));
		assertEquals("Guide", galleryTitle(search, 1));
		// The third gallery found nothing for robot and shows its no-results view.
		assertEquals(View.VISIBLE, galleries(search).getChildAt(2).findViewById(R.id.vod_expanded_single_gallery_no_results).getVisibility());
		// On demand pages on its own near its end: 50 of 56, then the 6 left.
		final RecyclerView vod = gallery(search, 0);
		// The first page holds 50 of the 56 matching assets; scrolling to row 49 loads the
		// remaining 6 into the same gallery.
		assertEquals(50, vod.getAdapter().getItemCount());
		row(vod, 49);
		waitFor("the next page", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return vod.getAdapter().getItemCount() == 56;
			}
		});
		// A season opens the two-pane preview with its episodes.
		RecyclerView guide = gallery(search, 1);
		assertEquals("SEASON", item(guide, 1).getType().name());
		row(guide, 1).performClick();
		Dialog season = dialog(R.id.two_pane_preview_list);
		groups((ExpandableListView) season.findViewById(R.id.two_pane_preview_list), 2);
		season.dismiss();
		// A show opens the same way, with its airings.
		tabletSearch(main, "football");
		waitFor("the show", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// The galleries are rebuilt by the new search, so each lookup is guarded until the
				// guide gallery exists again.
				RecyclerView guide = galleries(results) != null && galleries(results).getChildCount() > 1 ? gallery(results, 1) : null;
				return guide != null && guide.getAdapter() != null && guide.getAdapter().getItemCount() == 3 && "SHOW".equals(item(guide, 2).getType().name());
			}
		});
		row(gallery(search, 1), 2).performClick();
		Dialog show = dialog(R.id.two_pane_preview_list);
		ExpandableListView airings = groups((ExpandableListView) show.findViewById(R.id.two_pane_preview_list), 2);
		assertEquals("Football Live", ((CommonInfo) airings.getExpandableListAdapter().getGroup(1)).getTitle());
	}

	@Test
	@Config(qualifiers = PHONE)
	public void phoneSearchFindsRecordingsToo() throws Exception {
		RsServer rs = new RsServer();
		rs.start(0);
		try {
			// The endpoint and account are set before logIn, like the other setup that login
			// reads.
			app.edge.setRemoteScheduler(rs.endPoint());
			rs.addAccount("alice", "alice123", "100200-1", false);
			rs.scheduled("alice", RsServer.NDVR, 105, "Deep Ocean", false);
			Activity main = app.logIn("alice", "alice123");
			SearchPhoneFragment search = phoneSearch(main, "ocean");
			RecyclerView list = list(search);
			// Yesterday's airing (catch-up) and tomorrow's, then the recording of yesterday's.
			assertEquals("[TV_SCHEDULE, TV_SCHEDULE, RECORDING]", types(list).toString());
			row(list, 2).performClick();
			assertEquals("Deep Ocean", title(await(main, DetailsFragment.class, search)));
		} finally {
			// Stopped in finally because this test, not the class, owns the server.
			rs.stop();
		}
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletSearchOfTheChannelsAloneNamesThem() throws Exception {
		// The guide's root is not searchable and carol has no on demand: the Search tab has the channels only.
		app.edge.data().getJSONArray("roots").getJSONObject(0).remove("search");
		Activity main = app.logIn("carol", "carol123");
		selectTab(main, "Search");
		SearchFragment search = await(main, SearchFragment.class, null);
		tabletSearch(main, "news");
		final SearchFragment results = search;
		waitFor("the results in place", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return galleries(results) != null;
			}
		});
		assertEquals("Channels: results for \"news\"", searchTitle(search));
		// Only one gallery, so the heading names the channels provider.
		assertEquals(1, galleries(search).getChildCount());
		assertEquals("Vallenex News", item(gallery(search, 0), 0).getTitle());
	}
}
