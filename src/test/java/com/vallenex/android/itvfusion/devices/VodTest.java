/*
 * Exercises the on-demand screens end to end on phone and tablet configurations, driving taps and
 * dialogs through AppDriver helpers and checking both the screen and the requests the server side
 * recorded. Each test gets a fresh AppDriver in setUp, logs in to set main, and shares these
 * helpers, which all read from main's window, so main must be assigned before any of them is
 * called. Several flows chain helpers: watchAndStop plays an asset and waits for its bookmark
 * request, then resumesAt130 reopens the asset and expects the player to seek back to that
 * bookmark. Player state is read from Robolectric's VideoView shadow, whose prepared callback the
 * test fires itself.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The on-demand jobs from the main screen against the Edge stand-in: browse, details, trailer, rent, play, resume, promo, recommendations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VodTest {

	private static final String PHONE = "w411dp-h891dp-port";
	private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

	private AppDriver app;
	private Activity main;

	@Before
	public void setUp() throws Exception {
		// A new driver per test keeps sessions and recorded requests from leaking between tests.
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		// Runs even when the test fails, so the driver is always stopped.
		app.stop();
	}

	/** The last one shown (the one on top). */
	<T extends View> T top(Class<T> type) {
		List<T> found = views(main.getWindow().getDecorView(), type, new ArrayList<T>());
		// Returns null when no view of that type is present; callers dereference the result
		// directly, so they must only call it once such a view is on screen.
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** The text of every TextView shown. */
	static String texts(View root) {
		StringBuilder text = new StringBuilder();
		for (TextView view : views(root, TextView.class, new ArrayList<TextView>())) {
			// Each text is followed by '|', so "A|B|" means B came right after A in view order;
			// tests use this to check adjacency, such as a row title followed by its first item.
			text.append(view.getText()).append('|');
		}
		return text.toString();
	}

	String screen() {
		return texts(main.getWindow().getDecorView());
	}

	ShadowVideoView player() {
		return shadowOf((VideoView) main.findViewById(R.id.hls_player_window));
	}

	void awaitPlaying(final String path) throws Exception {
		await("playback of " + path, new AppDriver.Condition() {
			@Override
			public boolean holds() {
				VideoView video = (VideoView) main.findViewById(R.id.hls_player_window);
				// Matches the full URL, the server address plus the path, and also requires the
				// shadow to be in the START state, so a path that is set but not started does not
				// count.
				return video != null && (app.serverAddress() + path).equals(shadowOf(video).getVideoPath())
						&& shadowOf(video).getCurrentVideoState() == ShadowVideoView.START;
			}
		});
	}

	/** Types a PIN into the purchase dialog and presses OK; returns the dialog. */
	AlertDialog enterPin(String pin) throws Exception {
		alert();
		// Lets the dialog opened by the preceding click be shown before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Assumes the PIN field is the first EditText in the dialog.
		views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>()).get(0).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the click's follow-up work so the caller can tell from isShowing whether the PIN
		// was accepted; a rejected PIN leaves the dialog open.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	/** Phone: the main screen's promo banner rotates; VOD tile, categories, sub-categories, more pages as the list scrolls; details and trailer. */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneRotatesPromoAndBrowsesToDetailsAndTrailer() throws Exception {
		app.edge.startWebOn(80);
		main = app.logIn("alice", "alice123");
		app.awaitRequest("GET /promoted/promo1.png");
		// Once the first promo shows, the one scheduled next is the second (0, 1, 0, ...).
		final PromoDataManager.Promoted[] promos = PromoDataManager.getInstance().getPromoted();
		// Reads the fragment's private handler so the test can inspect which promo message is
		// queued without waiting through a full rotation.
		final Handler banner = ReflectionHelpers.getField(main.getFragmentManager().findFragmentById(R.id.main_fragment_holder), "promoHandler");
		await("the next promo scheduled", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// Messages use what 0 with the promo as their object; waiting for either one
				// avoids racing the first display before asserting that the second is next.
				return banner.hasMessages(0, promos[0]) || banner.hasMessages(0, promos[1]);
			}
		});
		assertTrue(banner.hasMessages(0, promos[1]));
		app.awaitRequest("GET /promoted/promo2.png");
		shown(main, R.id.main_content_vod).performClick();
		tap(main, "Movies");
		tap(main, "Action");
		tap(main, "Shorts");
		await("first page", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// The first page holds 50 items, matching size=50 in the request checked below.
				return top(ListView.class).getCount() == 50;
			}
		});
		// Selecting near the end of the list makes it request the next page, which is page=1.
		top(ListView.class).setSelection(45);
		await("second page", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return top(ListView.class).getCount() == 60;
			}
		});
		// The second page brought only 10 items (60 - 50), fewer than the page size, so selecting
		// the last item must not trigger a page=2 request.
		top(ListView.class).setSelection(59);
		// Gives any page load that wrongly fired one second of looper time to show up in the
		// recorded requests.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		String requests = app.edge.requests().toString();
		assertTrue(requests, requests.contains("/category/13/items?size=50&restricted=false&page=1"));
		assertFalse("a short page is the last", requests.contains("/category/13/items?size=50&restricted=false&page=2"));
		main.onBackPressed();
		tap(main, "Steel Harbour");
		shown(main, R.id.details_buttons);
		String details = screen();
		for (String field : new String[]{"Steel Harbour", "102 min", "R | Action", "$4.99 for 2 days", "Director: Mara Quint", "Cast: Ivo Brand"}) {
			assertTrue(field + " in " + details, details.contains(field));
		}
		shown(main, R.id.details_trailer_btn).performClick();
		awaitPlaying("/streams/trailer/5001.m3u8");
	}

	/** Phone: Rent asks the PIN, the unpaid answer is told, the paid asset plays; stop posts the bookmark and Resume starts there. */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneRentsPlaysAndResumes() throws Exception {
		main = app.logIn("alice", "alice123");
		shown(main, R.id.main_content_vod).performClick();
		tap(main, "Movies");
		tap(main, "Action");
		tap(main, "Steel Harbour");
		shown(main, R.id.details_rent_btn).performClick();
		// A wrong PIN keeps the dialog open and sends no purchase, so the server has no status for
		// asset 5001 yet.
		AlertDialog dialog = enterPin("0000");
		assertTrue(dialog.isShowing());
		assertEquals(null, app.edge.purchaseStatus(5001));
		enterPin("1234");
		await("unpaid told", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// On phone the unpaid purchase is reported as a toast with the comm_error text;
				// String.valueOf copes with no toast having been shown yet.
				return main.getString(R.string.comm_error).equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
		assertEquals("UNPAID", app.edge.purchaseStatus(5001));
		// Once the server marks the asset paid, the second rent succeeds and playback starts.
		app.edge.markPaid(5001);
		shown(main, R.id.details_rent_btn).performClick();
		enterPin("1234");
		watchAndStop(5001, 130);
		main.onBackPressed();
		resumesAt130("Steel Harbour");
	}

	/** Tablet: On demand tab, rows per sub-category with paging, drill-down titled with its path, preview popup and trailer; the popup closes on pause. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletBrowsesToPreviewAndTrailer() throws Exception {
		main = app.logIn("alice", "alice123");
		selectTab(main, R.string.on_demand);
		tap(main, "Steel Harbour");
		// On tablet, details open in a popup dialog rather than a screen, so its text is read from
		// the dialog's window.
		String details = texts(dialog(R.id.popup_c9).getWindow().getDecorView());
		for (String field : new String[]{"Steel Harbour", "102 min", "R | Action", "$4.99 for 2 days", "Director: Mara Quint", "Cast: Ivo Brand"}) {
			assertTrue(field + " in " + details, details.contains(field));
		}
		app.awaitRequest("GET /images/160/240/0/0/asset/5001.png");
		dialog(R.id.popup_c9).findViewById(R.id.details_trailer_btn).performClick();
		awaitPlaying("/streams/trailer/5001.m3u8");
		tap(main, "Shorts");
		await("path title and first page", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return screen().contains("Movies > Action > Shorts") && top(RecyclerView.class).getAdapter().getItemCount() == 50;
			}
		});
		// Scrolling to position 49, the last of the first 50 items, makes the row fetch its next
		// page.
		top(RecyclerView.class).scrollToPosition(49);
		await("second page", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return top(RecyclerView.class).getAdapter().getItemCount() == 60;
			}
		});
		tap(main, "Shorts 49");
		Dialog preview = dialog(R.id.popup_c9);
		// Pausing the activity must close the preview popup opened just before.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		assertFalse(preview.isShowing());
	}

	/** Tablet: Rent asks the PIN, the unpaid answer is told, the paid asset plays; stop posts the bookmark and Resume starts there. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletRentsAndPlays() throws Exception {
		main = app.logIn("alice", "alice123");
		selectTab(main, R.string.on_demand);
		tap(main, "Steel Harbour");
		dialog(R.id.popup_c9).findViewById(R.id.details_rent_btn).performClick();
		AlertDialog pin = enterPin("9999");
		assertTrue(pin.isShowing());
		enterPin("1234");
		await("unpaid told", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// On tablet the unpaid answer comes as a showing dialog containing the comm_error
				// text instead of a toast.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.comm_error));
			}
		});
		assertEquals("UNPAID", app.edge.purchaseStatus(5001));
		// The error dialog is closed first so the next tap reaches the list and opens a new
		// preview popup.
		ShadowDialog.getLatestDialog().dismiss();
		app.edge.markPaid(5001);
		tap(main, "Steel Harbour");
		dialog(R.id.popup_c9).findViewById(R.id.details_play_btn).performClick();
		watchAndStop(5001, 130);
		resumesAt130("Steel Harbour");
	}

	/** Opens the asset again, presses Resume and checks the player seeks to its bookmark once ready. */
	void resumesAt130(String title) throws Exception {
		tap(main, title);
		// The Resume button sits in the popup on tablet and on the details screen on phone.
		View resume = main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity
				? dialog(R.id.popup_c9).findViewById(R.id.details_resume_btn) : shown(main, R.id.details_resume_btn);
		((VideoView) main.findViewById(R.id.hls_player_window)).seekTo(0);
		resume.performClick();
		awaitPlaying("/streams/vod/5001.m3u8");
		// 6120000 ms is 102 minutes, the length shown on the details screen.
		player().setDuration(6120000);
		// The shadow does not prepare media itself, so the test fires the prepared listener, after
		// which the app seeks to the bookmark.
		player().getOnPreparedListener().onPrepared(new MediaPlayer());
		await("seek to the bookmark", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// 130 seconds from watchAndStop is 130000 ms.
				return ((VideoView) main.findViewById(R.id.hls_player_window)).getCurrentPosition() == 130000;
			}
		});
	}

	/** Watches the shown asset to the second, then stops it with the player's stop button. */
	void watchAndStop(int asset, int second) throws Exception {
		awaitPlaying("/streams/vod/" + asset + ".m3u8");
		((VideoView) main.findViewById(R.id.hls_player_window)).seekTo(second * 1000);
		await("playback under way", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// Waits until no view carries the INACTIVE tag before pressing stop.
				return main.getWindow().getDecorView().findViewWithTag("INACTIVE") == null;
			}
		});
		main.getWindow().getDecorView().findViewWithTag("stop").performClick();
		// Example: asset 5001 stopped at 130 s must produce a request containing
		// /bookmark/5001/130.
		app.awaitRequest("/bookmark/" + asset + "/" + second);
	}

	boolean lastSeen() {
		// Only checks that the key exists, not which asset it names.
		return PreferenceManager.getDefaultSharedPreferences(main).contains("LAST_SEEN_ASSET_ID");
	}

	/** Phone, an account that needs no PIN: Rent buys at once; past the purchase limit the app says so (code 1304). */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneRentsWithoutPinUpToTheLimit() throws Exception {
		main = app.logIn("dave", "dave123");
		shown(main, R.id.main_content_vod).performClick();
		tap(main, "Movies");
		tap(main, "Action");
		final String[] titles = {"Steel Harbour", "Night Runner", "Treasure Hunters"};
		final int[] ids = {5001, 5002, 5008};
		for (int i = 0; i < 3; i++) {
			final int asset = ids[i];
			// The toast count is taken before the tap, so the wait below ends on this purchase's
			// answer and not an earlier one.
			final int toasts = ShadowToast.shownToastCount();
			tap(main, titles[i]);
			shown(main, R.id.details_rent_btn).performClick();
			await("purchase answer", new AppDriver.Condition() {
				@Override
				public boolean holds() {
					return ShadowToast.shownToastCount() > toasts;
				}
			});
			// The first two purchases are recorded as UNPAID; the third, 5008, exceeds the limit
			// and leaves no status on the server.
			assertEquals(asset == 5008 ? null : "UNPAID", app.edge.purchaseStatus(asset));
			main.onBackPressed();
		}
		assertEquals(main.getString(R.string.limit_exceeded), ShadowToast.getTextOfLatestToast());
	}

	/** Phone, session with Recommendations: the recommendations row, and the last-seen row once an asset was watched past the threshold. */
	@Test
	@Config(qualifiers = PHONE)
	public void phoneRecommendsAfterLastSeen() throws Exception {
		main = app.logIn("dave", "dave123");
		shown(main, R.id.main_content_vod).performClick();
		tap(main, main.getString(R.string.recommendations_title));
		tap(main, "Robot Friends: The Movie");
		shown(main, R.id.details_play_btn).performClick();
		watchAndStop(5005, 100);
		// Stopping at 100 s records no last-seen asset, while 130 s below does, so the threshold
		// lies between those two positions.
		assertFalse(lastSeen());
		shown(main, R.id.details_play_btn).performClick();
		watchAndStop(5005, 130);
		assertTrue(lastSeen());
		main.onBackPressed();
		// Two back presses leave the details screen and the title list, returning to the
		// categories.
		main.onBackPressed();
		tap(main, main.getString(R.string.recommendations_title));
		tap(main, main.getString(R.string.recommendation_for_last_seen) + " Robot Friends: The Movie");
		await("related to the last seen", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				ListView list = top(ListView.class);
				// The last-seen row holds exactly one related asset, Little Cloud.
				return list.getCount() == 1 && ((CommonInfo) list.getItemAtPosition(0)).getTitle().equals("Little Cloud");
			}
		});
	}

	/** Tablet, session with Recommendations: first category row, last-seen row (paged by its own manager), Recommendations tab. */
	@Test
	@Config(qualifiers = TABLET)
	public void tabletRecommendsAfterLastSeenAndShowsRecommendationsTab() throws Exception {
		main = app.logIn("dave", "dave123");
		selectTab(main, R.string.on_demand);
		tap(main, main.getString(R.string.recommendations_title));
		tap(main, "Robot Friends: The Movie");
		dialog(R.id.popup_c9).findViewById(R.id.details_play_btn).performClick();
		watchAndStop(5005, 130);
		tap(main, "Kids");
		tap(main, main.getString(R.string.recommendations_title));
		final String row = main.getString(R.string.recommendation_for_last_seen) + " Robot Friends: The Movie";
		await("last-seen row", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return screen().contains(row + "|Little Cloud|");
			}
		});
		// Loaded (once or twice) by the data manager's first page; paging it through VodDataManager asked again and failed.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Two matches of the path split the text into three pieces, so at most two recommendation
		// requests for asset 5005 are allowed.
		assertTrue(app.edge.requests().toString().split("/recommendations/vod/5005").length <= 3);
		selectTab(main, R.string.recommendations_title);
		await("Recommendations tab stripe", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// The stripe of the recommended assets: all but the one watched.
				return screen().contains("vodRecommendationsPath|") && top(RecyclerView.class).getAdapter().getItemCount() == 7;
			}
		});
	}
}
