/*
 * Drives the app under Robolectric to check parental control end to end. Each UI test logs a user
 * in through a fresh AppDriver, opens the guide or plays a channel, and reads the lock state from
 * the ParentalControlManager that ItvFusionApp holds. The helpers chain: openGuide waits for the
 * guide and returns programme 10305. unlockDialog waits for a showing alert dialog, and enter
 * types into it, clicks its positive button and drains the main looper so the dialog's reaction
 * has run before any assert. The last test never logs in; it builds manager instances with
 * instantiate and probes getPermissions with anonymous ParentalyRestricted objects.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.VideoView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Parental control: the lock menu item, restricted content while locked, the session's default. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParentalTest {

	/**
	 * Created before each test and stopped after it, so no test sees another's session or edited
	 * server data.
	 */
	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		// Runs after every test, a failing one included, because JUnit always calls @After
		// methods.
		app.stop();
	}

	private static ParentalControlManager parental() throws Exception {
		// Looked up on each call rather than kept in a field, so after instantiate the asserts
		// reach whatever instance ItvFusionApp holds at that moment.
		return ItvFusionApp.getInstance(ParentalControlManager.class);
	}

	private static EpgDataManager epg() throws Exception {
		return ItvFusionApp.getInstance(EpgDataManager.class);
	}

	/** The content ids of the channels the guide shows. */
	private static List<String> lineup(Activity main) {
		List<String> ids = new ArrayList<String>();
		// Reads the lineup the EpgView currently shows, so after a lock or unlock the result
		// reflects what the view has applied, not just the manager's flag.
		for (TvChannel channel : ((EpgView) main.findViewById(R.id.epg_view)).getChannelLineup()) {
			ids.add(channel.getContentId());
		}
		return ids;
	}

	/** Opens the guide and waits for its channels and for programme 10305 ("Late Show Cinema", rating level 4) on channel 103. */
	private static TvProgram openGuide(final Activity main) throws Exception {
		ready();
		main.findViewById(R.id.main_content_live_tv).performClick();
		// A one-element array because the anonymous Condition can only write through a final
		// local.
		final TvProgram[] film = new TvProgram[1];
		AppDriver.waitFor("the guide", new AppDriver.Condition() {
			public boolean holds() throws Exception {
				EpgView guide = (EpgView) main.findViewById(R.id.epg_view);
				// Asks for a single channel, so index 0 is channel 103's programme list; the array
				// or that entry may still be null while loading, which the loop guard tolerates.
				ItvList<TvProgram>[] cached = epg().getCachedEpg(new TvChannel[] {epg().getChannelWithId(103)});
				for (int i = 0; cached != null && cached[0] != null && i < cached[0].size(); i++) {
					if ("10305".equals(cached[0].get(i).getContentId())) {
						film[0] = cached[0].get(i);
					}
				}
				// Holds only once the programme is found and the guide has a non-empty lineup, so
				// callers can assert on either without waiting again.
				return film[0] != null && guide != null && guide.getChannelLineup() != null && guide.getChannelLineup().length > 0;
			}
		});
		return film[0];
	}

	private static AlertDialog unlockDialog() throws Exception {
		AppDriver.waitFor("the unlock dialog", new AppDriver.Condition() {
			public boolean holds() {
				// Checks isShowing too, since the latest dialog may be one dismissed earlier in
				// the same test.
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static EditText field(AlertDialog dialog) {
		// Takes the view set on the dialog as its PIN field; the cast fails if the dialog holds
		// any other view.
		return (EditText) shadowOf(dialog).getView();
	}

	private static void enter(AlertDialog dialog, String pin) {
		field(dialog).setText(pin);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the looper's queued work settles the dialog, the lock state and its hint before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String videoPath(Activity main) {
		VideoView video = (VideoView) main.findViewById(R.id.hls_player_window);
		// Null when the layout has no player window; otherwise the path last given to the
		// VideoView, which stays null until playback starts.
		return video == null ? null : shadowOf(video).getVideoPath();
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneLockMenuAndRestrictedContent() throws Exception {
		// bobby's limits (rating level 2) restrict "Late Show Cinema" (level 4); channel 106 is adult.
		final Activity main = app.logIn("bobby", "bobby123");
		TvProgram film = openGuide(main);
		assertTrue(parental().isLocked());
		assertFalse(lineup(main).contains("106"));
		assertTrue(lineup(main).contains("103"));
		assertNull("a restricted programme has no title: the guide writes Restricted", film.getTitle());
		// The permission expires when the programme ends: start plus the duration in seconds times
		// 1000, so a 3600 s programme starting at T expires at T + 3 600 000.
		assertEquals(film.getStartDateTime() + film.getDuration() * 1000, parental().getPermissions(film).getExpireTime());

		// Playing restricted content (the adult channel's programme) asks for the PIN first; a wrong
		// one keeps the dialog open with its hint.
		((SharedMain) main).startPlaybackOf(epg().getChannelWithId(106), true, true, 0);
		AlertDialog dialog = unlockDialog();
		assertEquals(main.getString(R.string.pin_hint), field(dialog).getHint().toString());
		// 0000 is not the account's PIN, so the dialog stays open and only its hint changes.
		enter(dialog, "0000");
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.wrong_pin), field(dialog).getHint().toString());
		assertTrue(parental().isLocked());
		assertNull(videoPath(main));

		// The account's PIN (the primary account's, server 6.0) unlocks and plays.
		enter(dialog, "1234");
		// The dialog closes and the lock lifts at once, while playback and the lineup refresh
		// arrive later, hence the wait below.
		assertFalse(dialog.isShowing());
		assertFalse(parental().isLocked());
		AppDriver.waitFor("playback and the full lineup", new AppDriver.Condition() {
			public boolean holds() {
				String path = videoPath(main);
				return path != null && path.endsWith("/streams/live/late.m3u8") && lineup(main).contains("106");
			}
		});
		// The same programme object fetched while locked now returns its title, so getTitle reads
		// the lock state at call time.
		assertEquals("Late Show Cinema", film.getTitle());

		// The menu item locks again, and asks the PIN to unlock.
		shadowOf(main).clickMenuItem(R.id.menu_unlock);
		// Idle lets the menu action finish before the lock state and lineup are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(parental().isLocked());
		assertFalse(lineup(main).contains("106"));
		assertNull(film.getTitle());
		// The same menu item, pressed while locked, opens the unlock dialog instead of locking.
		shadowOf(main).clickMenuItem(R.id.menu_unlock);
		enter(unlockDialog(), "1234");
		assertFalse(parental().isLocked());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletUnlocksWithPasswordBelowServer60() throws Exception {
		// Set before logIn so the session sees server 5.7; the dialog then asks for the account
		// password, and the PIN 1234 is refused.
		app.edge.data().put("serverVersion", "5.7");
		Activity main = app.logIn("alice", "alice123");
		ready();
		assertTrue(parental().isLocked());
		shadowOf(main).clickMenuItem(R.id.menu_unlock);
		AlertDialog dialog = unlockDialog();
		assertEquals(main.getString(R.string.password_hint), field(dialog).getHint().toString());
		enter(dialog, "1234");
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.wrong_password), field(dialog).getHint().toString());
		enter(dialog, "alice123");
		assertFalse(dialog.isShowing());
		assertFalse(parental().isLocked());
		shadowOf(main).clickMenuItem(R.id.menu_unlock);
		// Asserted straight after the click with no idle, so locking from the menu takes effect
		// synchronously.
		assertTrue(parental().isLocked());
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void sessionDefaultOffDisablesParentalControl() throws Exception {
		// Edits the first account of the first customer before logIn, which is alice's here, so
		// her session starts with the default off.
		JSONObject alice = app.edge.data().getJSONArray("customers").getJSONObject(0).getJSONArray("accounts").getJSONObject(0);
		alice.put("parentalControlDefault", false);
		final Activity main = app.logIn("alice", "alice123");
		openGuide(main);
		assertTrue(parental().isDisabled());
		assertFalse(parental().isLocked());
		assertTrue(lineup(main).contains("106"));
		// The adult channel plays without a PIN, and the menu item can't lock.
		((SharedMain) main).startPlaybackOf(epg().getChannelWithId(106), true, true, 0);
		AppDriver.waitFor("playback", new AppDriver.Condition() {
			public boolean holds() {
				String path = videoPath(main);
				return path != null && path.endsWith("/streams/live/late.m3u8");
			}
		});
		shadowOf(main).clickMenuItem(R.id.menu_unlock);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(parental().isLocked());
		// Passes when no dialog was ever created or the latest one is not showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private static ParentalyRestricted item(final ItvObjectType type, final boolean restricted, final boolean adult) throws Exception {
		// The rating data carries only the restricted flag, and each object gets its own response,
		// so permissions depend on type and the two flags alone.
		final ParentalControlManager.AssetParentalData rating = new ParentalControlManager.AssetParentalData(new JSONObject().put("restricted", restricted));
		final ParentalControlManager.Response response = new ParentalControlManager.Response(true, -1);
		return new ParentalyRestricted() {
			public ParentalControlManager.Response getParentalResponseObject() {
				return response;
			}

			public boolean isAdult() {
				return adult;
			}

			public boolean isRestricted() {
				return restricted;
			}

			public ParentalControlManager.AssetParentalData getRatingData() {
				return rating;
			}

			public ItvObjectType getType() {
				return type;
			}
		};
	}

	private static boolean allowed(ItvObjectType type, boolean restricted, boolean adult) throws Exception {
		return parental().getPermissions(item(type, restricted, adult)).isAllowed();
	}

	@Test
	public void permissionsPerObjectTypeAndRating() throws Exception {
		// Default on with blockUnrated false, so the unrated check below starts allowed.
		ParentalControlManager.instantiate(true, new JSONObject().put("blockUnrated", false), null);
		assertTrue(parental().isLocked());
		// Assets, bundles and TV items follow their rating's restricted flag; the adult flag does not count for them.
		for (ItvObjectType type : new ItvObjectType[] {ItvObjectType.ASSET, ItvObjectType.BUNDLE, ItvObjectType.MOVIE, ItvObjectType.SEASON, ItvObjectType.EPISODE}) {
			assertFalse(type.name(), allowed(type, true, false));
			assertTrue(type.name(), allowed(type, false, true));
		}
		// Channels follow the adult flag only; programmes and recordings either flag.
		assertFalse(allowed(ItvObjectType.TV_CHANNEL, false, true));
		assertTrue(allowed(ItvObjectType.TV_CHANNEL, true, false));
		for (ItvObjectType type : new ItvObjectType[] {ItvObjectType.TV_SCHEDULE, ItvObjectType.RECORDING}) {
			assertFalse(type.name(), allowed(type, true, false));
			assertFalse(type.name(), allowed(type, false, true));
			assertTrue(type.name(), allowed(type, false, false));
		}
		// Unrated content (no object) is allowed only when the account does not block it.
		assertTrue(parental().getPermissions(null).isAllowed());
		// Without a blockUnrated key the new instance blocks unrated content.
		ParentalControlManager.instantiate(true, new JSONObject(), null);
		assertFalse(parental().getPermissions(null).isAllowed());
		// Disabled: everything is allowed, any PIN unlocks and lock does nothing.
		parental().disable();
		assertTrue(allowed(ItvObjectType.TV_CHANNEL, true, true));
		// While disabled, unlock accepts any text and returns true.
		assertTrue(parental().unlock("wrong"));
		parental().lock();
		assertFalse(parental().isLocked());
		// A default that is off never blocks unrated content.
		ParentalControlManager.instantiate(false, new JSONObject().put("blockUnrated", true), null);
		// The first argument false wins over blockUnrated true.
		assertTrue(parental().isNotRatedAllowed());
	}
}
