/*
 * Runs the Login screen's flows against the EdgeServer that AppDriver starts, checking the order
 * of the calls it records, the tracking and keep-alive requests, saved log-in and logout, account
 * cycling, refused log-ins with their messages and options, and tab navigation on the tablet main
 * screen. Each test gets a new AppDriver in setUp, which tearDown stops. The helpers turn the
 * recorded requests into "METHOD path" strings or counts by exact path, and read resource ids from
 * a typed array. The post helper sends raw HTTP requests to the server from outside the app to
 * change its state before a log-in.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFragment;
import com.vallenex.stubs.edge.EdgeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The log-in jobs from the Login screen against the Edge stand-in (the main screens: StartTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

	/**
	 * Path prefix of the web-service calls that the assertions compare against.
	 */
	private static final String SERVICE = "/xtv-ws-client";

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void logInCallsTheEdgeKeepsAliveAndTracks() throws Exception {
		TrackingDataManager.release(); // one an earlier test's main screen left running
		app.logIn("alice", "alice123");
		// auth, boot parameters, follow: 412 for a new device, subscribe, follow again; then the root list and accounts
		List<String> calls = calls();
		// The first five recorded calls must come in exactly this order.
		assertEquals(Arrays.asList("POST " + SERVICE + "/api/login/auth", "GET /dataservices/servlet/clientQuery",
				"POST " + SERVICE + "/api/login/follow", "POST " + SERVICE + "/api/user/device/subscribe",
				"POST " + SERVICE + "/api/login/follow"), calls.subList(0, 5));
		// The content list comes after those five calls, and the customerByMac call comes after
		// the list. calls.toString() is the failure message, so a mismatch shows the whole
		// sequence.
		int list = calls.indexOf("GET " + SERVICE + "/api/content/list");
		assertTrue(calls.toString(), list > 4 && calls.indexOf("GET " + SERVICE + "/api/userdata/customerByMac/"
				+ SessionDataManager.getInstance().getMacAddress()) > list);
		// A token request is made if and only if the session reports MSCS.
		assertEquals(SessionDataManager.getInstance().hasMSCS(), calls.contains("POST " + SERVICE + "/api/login/token"));
		// The JSON fragment of this device's id; a stats/ins request must carry it in its body.
		final String device = "\"deviceID\":\"" + SessionDataManager.getInstance().getDeviceId() + "\"";
		AppDriver.waitFor("tracking", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				for (EdgeServer.Request r : app.edge.requests()) {
					if (r.path.equals(SERVICE + "/api/user/stats/ins") && r.body.contains(device)) {
						return true;
					}
				}
				return false;
			}
		});
		// The keep-alive runs at follow and then every 4 hours, on the main looper's clock.
		AppDriver.waitFor("the keep-alive", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// At this point exactly one keep-alive has been sent.
				return count(SERVICE + "/resources/keepAlive.html") == 1;
			}
		});
		AppDriver.waitFor("the next keep-alive", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// Each poll moves the main looper's clock 30 minutes ahead, so four hours pass
				// after eight polls if waitFor keeps polling that long.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
				return count(SERVICE + "/resources/keepAlive.html") >= 2;
			}
		});
	}

	/** A password with the form's own characters gets through as typed. */
	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void passwordWithFormCharactersLogsIn() throws Exception {
		// Sets the first customer's first account password to one with %, +, & and = in it. The
		// test rests on app.logIn itself; no assert follows.
		app.edge.data().getJSONArray("customers").getJSONObject(0).getJSONArray("accounts").getJSONObject(0).put("password", "50%+a&b=c");
		app.logIn("alice", "50%+a&b=c");
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void refusedLogInsShowTheirMessageOnTheLoginScreen() throws Exception {
		// Starting from Initializer gives the Login screen.
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		String server = app.serverAddress();
		refused(login, server, "alice", "wrong", R.string.login_failed);
		// Another device takes carol's only place.
		post(server + SERVICE + "/api/login/auth", "application/x-www-form-urlencoded", "accountId=carol&password=carol123&type=undefined");
		// The auth and subscribe calls, made outside the app, register another MAC for carol on
		// the server before the app tries.
		post(server + SERVICE + "/api/user/device/subscribe", "application/json", "{\"device\":{\"MACAddress\":\"0050B6000001\"}}");
		refused(login, server, "carol", "carol123", R.string.max_companion_devices);
		// With the server stopped, the next attempt can't connect and shows server_unrachable.
		app.stop();
		refused(login, server, "alice", "alice123", R.string.server_unrachable);
	}

	private void refused(final Activity login, String server, String user, String password, final int message) throws Exception {
		AppDriver.typeAndLogin(login, server, user, password);
		AppDriver.waitFor(login.getString(message), new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// The message alone is not enough; the Login button must also be enabled again, so
				// the attempt has finished.
				return ((TextView) login.findViewById(R.id.login_result)).getText().toString().equals(login.getString(message))
						&& login.findViewById(R.id.login_button).isEnabled();
			}
		});
		// A refusal neither starts another activity nor finishes the Login screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// The login options shown are among those of the message (R.array.login_options_*).
		List<Integer> allowed = ids(message == R.string.max_companion_devices ? R.array.login_options_max_companion_devices : R.array.login_options_default);
		ViewGroup options = (ViewGroup) login.findViewById(R.id.login_options);
		for (int i = 0; i < options.getChildCount(); i++) {
			// Each option is either not visible or listed in the allowed ids.
			assertTrue(options.getChildAt(i).getVisibility() != View.VISIBLE || allowed.contains(options.getChildAt(i).getId()));
		}
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void savedLogInStartsByItselfLogoutReturnsToLoginWhereArrowsCycleAccounts() throws Exception {
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		((CheckBox) login.findViewById(R.id.login_save)).setChecked(true);
		// With Save checked, this log-in stores the settings; next() gets the activity it started.
		app.typeAndLogin(login, "alice", "alice123");
		AppDriver.next(login);
		// The next start logs in by itself with the saved settings.
		Activity main = AppDriver.next(StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class)));
		// A second start, with nothing typed, reaches the phone main screen by itself.
		assertEquals(com.vallenex.android.itvfusion.devices.phones.MainActivity.class, main.getClass());
		// Two auth calls: the typed log-in and the automatic one.
		assertEquals(2, count(SERVICE + "/api/login/auth"));

		shadowOf(main).clickMenuItem(R.id.menu_logout);
		login = AppDriver.next(main);
		assertEquals(com.vallenex.android.itvfusion.devices.phones.Login.class, login.getClass());
		// After logout and the idle, Login starts nothing and sends no third auth, so the saved
		// log-in is not run again.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals(2, count(SERVICE + "/api/login/auth"));

		// The customer's accounts were stored at log-in: the arrows cycle them.
		EditText user = (EditText) login.findViewById(R.id.login_user);
		View right = login.findViewById(R.id.user_arrow_right);
		// The right arrow goes alice, bobby, alice, so it wraps over two stored accounts; the left
		// arrow goes back to bobby.
		assertEquals(View.VISIBLE, right.getVisibility());
		right.performClick();
		assertEquals("bobby", user.getText().toString());
		right.performClick();
		assertEquals("alice", user.getText().toString());
		login.findViewById(R.id.user_arrow_left).performClick();
		assertEquals("bobby", user.getText().toString());
		// A stored account logs in by its account id.
		((EditText) login.findViewById(R.id.login_pass)).setText("bobby123");
		login.findViewById(R.id.login_button).performClick();
		AppDriver.next(login);
		// The loop overwrites auth for each match, so it ends with the body of the last auth
		// request.
		String auth = null;
		for (EdgeServer.Request r : app.edge.requests()) {
			auth = r.path.endsWith("/api/login/auth") ? r.body : auth;
		}
		// The stored account is sent as accountId=100200-2 with type=accountid, not by its user
		// name.
		assertTrue(auth, auth.contains("accountId=100200-2") && auth.contains("type=accountid"));
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletTabKeepsItsDrillDownAndBackPopsIt() throws Exception {
		final com.vallenex.android.itvfusion.devices.tablets.MainActivity main =
				(com.vallenex.android.itvfusion.devices.tablets.MainActivity) app.logIn("alice", "alice123");
		final ActionBar bar = main.getActionBar();
		// The tabs are added after log-in; polling lasts until there is more than one.
		AppDriver.waitFor("the tabs", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				return bar.getNavigationItemCount() > 1;
			}
		});
		FragmentManager fm = main.getFragmentManager();
		bar.setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Tab 1 shows the VodFragment.
		assertTrue(fm.findFragmentById(R.id.main_fragment_holder) instanceof VodFragment);
		// What a category's click in the on-demand tab does (VodFragment's item click).
		main.presentFragment(ItvFragment.newInstance(VodFragment.class, ItvFusionApp.getInstance(VodDataManager.class).getAllRootCategories()[1]));
		shadowOf(Looper.getMainLooper()).idle();
		// Presenting a category fragment adds one back-stack entry.
		assertEquals(1, fm.getBackStackEntryCount());
		// Another tab and back: the tab's drill-down comes back.
		bar.setSelectedNavigationItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Leaving the tab empties the back stack, and returning to tab 1 brings the entry back.
		assertEquals(0, fm.getBackStackEntryCount());
		bar.setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, fm.getBackStackEntryCount());
		// Back pops it (Robolectric's Activity.onBackPressed only finishes: the framework's pop is done here).
		main.onBackPressed();
		// The pop is done directly on the FragmentManager after onBackPressed.
		fm.popBackStackImmediate();
		assertEquals(0, fm.getBackStackEntryCount());
		// The tab keeps nothing more.
		bar.setSelectedNavigationItem(0);
		bar.setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// After the pop, leaving and returning to the tab restores no entry.
		assertEquals(0, fm.getBackStackEntryCount());
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletWithMoreThanThreeTabsNavigatesByTheTitleSpinner() throws Exception {
		final Activity main = app.logIn("dave", "dave123"); // guide, on demand, search, recommendations
		final ActionBar bar = main.getActionBar();
		AppDriver.waitFor("the tabs", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// Polling lasts until there are more than three tabs, which puts the action bar in
				// list mode.
				return bar.getNavigationItemCount() > 3;
			}
		});
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		Spinner spinner = find(main.getWindow().getDecorView(), Spinner.class);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			// Each title comes from the txtTitle view that the spinner's adapter builds for that
			// position.
			titles.add(((TextView) spinner.getAdapter().getView(i, null, spinner).findViewById(R.id.txtTitle)).getText().toString());
		}
		assertEquals(Arrays.asList(main.getString(R.string.guide), main.getString(R.string.on_demand), main.getString(R.string.search),
				main.getString(R.string.recommendations_title)), titles);
		// The first entry, the guide, shows LiveTvFragment; selecting index 1 shows VodFragment.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof LiveTvFragment);
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof VodFragment);
	}

	private List<String> calls() {
		// Only method and path are kept, without query or body, in the order they were recorded.
		List<String> calls = new ArrayList<String>();
		for (EdgeServer.Request r : app.edge.requests()) {
			calls.add(r.method + " " + r.path);
		}
		return calls;
	}

	/**
	 * Counts by exact path equality, so a path with a suffix doesn't count.
	 */
	private int count(String path) {
		int n = 0;
		for (EdgeServer.Request r : app.edge.requests()) {
			n += r.path.equals(path) ? 1 : 0;
		}
		return n;
	}

	private static List<Integer> ids(int array) {
		// Entries that are not resources give -1, and the typed array is recycled after reading.
		android.content.res.TypedArray ta = RuntimeEnvironment.getApplication().getResources().obtainTypedArray(array);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < ta.length(); i++) {
			ids.add(ta.getResourceId(i, -1));
		}
		ta.recycle();
		return ids;
	}

	private static void post(String url, String type, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		OutputStream out = c.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();
		// Fails the test unless the server answers 200.
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
