package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.VideoView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.stubs.edge.EdgeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does, against the Edge stand-in on 127.0.0.1: start, log in, wait for
 * the work that the app does on other threads.
 */
public class AppDriver {

	public final EdgeServer edge;

	public AppDriver() throws Exception {
		// A playback that the previous test left in flight keeps the app's static lock: each test starts free.
		unlockPlayback();
		// The multiscreen code broadcasts to the subnet of the address it finds: keep it on loopback.
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x00ffffff;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
		edge = new EdgeServer();
		edge.start(0);
	}

	public void stop() {
		edge.stop();
	}

	public String serverAddress() {
		return "http://127.0.0.1:" + edge.getPort();
	}

	/** Runs what other threads posted to the main thread until the condition holds, or fails after a while. */
	public static void waitFor(String what, Condition condition) throws Exception {
		// This is real time, not the app's clock, because background threads need it to finish
		// their work.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Runs only tasks already due. The looper's clock does not move, so delayed messages
			// stay queued; await is the one for those.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// A short sleep lets the app's worker threads progress between checks.
			Thread.sleep(20);
		}
	}

	public interface Condition {
		/**
		 * An exception thrown here ends the wait and fails the test.
		 */
		boolean holds() throws Exception;
	}

	/** Types the server, user and password into the Login screen and presses Login. */
	public void typeAndLogin(Activity login, String user, String password) {
		typeAndLogin(login, serverAddress(), user, password);
	}

	/** The same, against the given server address. */
	public static void typeAndLogin(Activity login, String server, String user, String password) {
		((EditText) login.findViewById(R.id.login_server)).setText(server);
		((EditText) login.findViewById(R.id.login_user)).setText(user);
		((EditText) login.findViewById(R.id.login_pass)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Waits until the activity starts another one, and returns that one, created and resumed. */
	public static Activity next(final Activity from) throws Exception {
		// The array lets the anonymous class hand the intent back out.
		final Intent[] started = new Intent[1];
		waitFor("an activity started by " + from.getClass().getName(), new Condition() {
			@Override
			public boolean holds() {
				// getNextStartedActivity removes the intent it returns, so the intent is kept here
				// rather than read again.
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
		// setup() takes the new activity through create, start and resume before it is returned.
		Activity next = Robolectric.buildActivity(shadowOf(started[0]).getIntentClass().asSubclass(Activity.class), started[0]).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return next;
	}

	/** From the app's start to its main screen. */
	public Activity logIn(String user, String password) throws Exception {
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		typeAndLogin(login, user, password);
		Activity main = next(login);
		assertNotNull(main);
		return main;
	}

	// ---- helpers the device tests share ----

	/** Like waitFor, but the app's clock moves on too (delayed messages, layout). */
	public static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// Unlike waitFor, the condition is checked before any idling, so one that already holds
		// returns without running the looper.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// Moves the looper's clock 50 ms per round, so posted delays and animations fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A playback request that an earlier test left unfinished would block every later one (a static lock). */
	public static void unlockPlayback() throws Exception {
		// The class and field are named by string, so a rename in the app makes this call throw.
		ReflectionHelpers.setStaticField(Class.forName("com.vallenex.android.MinervaActivity$StartPlaybackTask"), "locked", false);
	}

	/** Waits until the main screen has finished starting (its player is made last). */
	public static void ready() throws Exception {
		waitFor("the main screen", new Condition() {
			@Override
			public boolean holds() {
				return ItvFusionApp.isInstantiated(MinervaPlayer.class);
			}
		});
	}

	/** Waits until a request to the Edge holds the text. */
	public void awaitRequest(final String request) throws Exception {
		await(request, new Condition() {
			@Override
			public boolean holds() {
				// Matches against all requests so far, so a request made before this call also
				// counts.
				return edge.requests().toString().contains(request);
			}
		});
	}

	/** The shown views of the type under root, in drawing order (the last on top). */
	public static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
		// Pre-order walk: a parent comes before its children, and later siblings come after
		// earlier ones. A hidden view's children are hidden too, so none of them are added.
		if (type.isInstance(root) && root.isShown()) {
			found.add(type.cast(root));
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			views(((ViewGroup) root).getChildAt(i), type, found);
		}
		return found;
	}

	/** The first shown view of the type under view, or null. */
	public static <T extends View> T find(View view, Class<T> type) {
		List<T> found = views(view, type, new ArrayList<T>());
		return found.isEmpty() ? null : found.get(0);
	}

	/** The view with the id, once it shows with a size a user can tap. */
	public static View shown(final Activity main, final int id) throws Exception {
		await("view " + id, new Condition() {
			@Override
			public boolean holds() {
				View view = main.findViewById(id);
				return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
			}
		});
		return main.findViewById(id);
	}

	/** Taps the shown item with this title on top: a list row, a gallery item, a tile or a category tab. */
	public static void tap(final Activity main, final String title) throws Exception {
		await(title, new Condition() {
			@Override
			public boolean holds() {
				List<View> all = views(main.getWindow().getDecorView(), View.class, new ArrayList<View>());
				// Walks backward so the topmost match wins. Returning true right after makes
				// exactly one tap per call.
				for (int i = all.size() - 1; i >= 0; i--) {
					View view = all.get(i);
					if (view.getTag() instanceof CommonInfo && title.equals(((CommonInfo) view.getTag()).getTitle())) {
						// A row of an AdapterView is clicked through the list so that the list's
						// item listener fires.
						if (view.getParent() instanceof AdapterView) {
							AdapterView<?> list = (AdapterView<?>) view.getParent();
							list.performItemClick(view, list.getPositionForView(view), 0);
						} else {
							view.performClick();
						}
						return true;
					}
				}
				return false;
			}
		});
	}

	/** Selects the action bar's tab with this title once the tabs and a first screen are there. */
	public static void selectTab(Activity main, int title) throws Exception {
		selectTab(main, main.getString(title));
	}

	public static void selectTab(final Activity main, final String title) throws Exception {
		final ActionBar bar = main.getActionBar();
		await("tab " + title, new Condition() {
			@Override
			public boolean holds() {
				// Tabs are tried only once the fragment holder has a fragment, that is, once a
				// first screen shows.
				for (int i = 0; main.getFragmentManager().findFragmentById(R.id.main_fragment_holder) != null && i < bar.getTabCount(); i++) {
					if (title.contentEquals(bar.getTabAt(i).getText())) {
						// With more than three tabs the bar lists them in a spinner, in the same order.
						if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
							bar.setSelectedNavigationItem(i);
						} else {
							bar.selectTab(bar.getTabAt(i));
						}
						return true;
					}
				}
				return false;
			}
		});
		idle();
	}

	/** The latest dialog, once it shows the view. */
	public static Dialog dialog(final int withView) throws Exception {
		// Runs pending work first so that a dialog about to show is seen.
		idle();
		await("a dialog with view " + withView, new Condition() {
			@Override
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && dialog.findViewById(withView) != null && dialog.findViewById(withView).isShown();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	/** The latest dialog, once it is an alert (not a progress dialog) on show. */
	public static AlertDialog alert() throws Exception {
		idle();
		await("an alert", new Condition() {
			@Override
			public boolean holds() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// ProgressDialog is a subclass of AlertDialog, hence the extra check.
				return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static VideoView video(Activity main) {
		return (VideoView) main.findViewById(R.id.hls_player_window);
	}

	/** Waits until the player plays a path that ends so. */
	public static void waitForPath(final Activity main, final String end) throws Exception {
		waitFor("playback of " + end, new Condition() {
			@Override
			public boolean holds() {
				return video(main) != null && String.valueOf(shadowOf(video(main)).getVideoPath()).endsWith(end);
			}
		});
	}

	/** The guide, once it is laid out with its data, and settled. */
	public static EpgView guide(final Activity main) throws Exception {
		await("the guide", new Condition() {
			@Override
			public boolean holds() {
				EpgView epg = (EpgView) main.findViewById(R.id.epg_view);
				// mData is read by reflection and is set once the guide has its data.
				return epg != null && epg.getWidth() > 0 && ReflectionHelpers.getField(epg, "mData") != null;
			}
		});
		// Two more seconds of app time let scrolling and layout settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return (EpgView) main.findViewById(R.id.epg_view);
	}
}
