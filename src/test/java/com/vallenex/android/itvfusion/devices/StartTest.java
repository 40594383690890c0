/*
 * Drives the app in Robolectric from its Initializer entry activity, checks the Login screen on a
 * phone-sized and a tablet-sized configuration, and checks the main screen each reaches after
 * logging in through AppDriver. Screen size comes from the @Config qualifiers on each test, and
 * that alone decides which Login and MainActivity class is expected. Every test finishes by
 * drawing its activity's window into a PNG through save. The login tests call AppDriver.stop in a
 * finally block, so a failed assertion does not leave it running for the next test.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way the host does, from Initializer, and checks the Login screen on a phone
 * and on a tablet. It is also the README's start command: each screen it shows is saved as a
 * picture under target/screens. It also logs in against the Edge stand-in, which it starts, and
 * saves the main screen: the phone's tiles and the tablet's tabs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Runs Initializer, then the activity it starts, and returns that activity, resumed. */
	static Activity start(Intent extras) {
		// setup() takes the activity through create, start and resume, which is where Initializer
		// is expected to fire its next intent and finish.
		Activity initializer = Robolectric.buildActivity(Initializer.class, extras).setup().get();
		Intent next = shadowOf(initializer).getNextStartedActivity();
		assertNotNull("Initializer started nothing", next);
		assertTrue(initializer.isFinishing());
		// The started class is read from the captured intent; asSubclass fails fast if that class
		// is not an Activity.
		Activity started = Robolectric.buildActivity(shadowOf(next).getIntentClass().asSubclass(Activity.class), next).setup().get();
		// Runs the tasks the new activity posted to the main looper, so callers see its views laid
		// out and filled.
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A window not yet measured has zero size, and Bitmap.createBitmap rejects zero
		// dimensions, so each side is clamped to at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		// The result is ignored because the directory may already exist; a real failure surfaces
		// when the stream is opened.
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		try {
			// Quality 100 is ignored for PNG, which is lossless; the finally block closes the file
			// even if compress throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private void checkLogin(Class<? extends Activity> expected, String picture) throws Exception {
		// The intent names Initializer as its component, so start builds Initializer from it
		// exactly as a launcher would.
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		assertEquals(expected, login.getClass());
		assertTrue(login.findViewById(R.id.login_server) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_user) instanceof EditText);
		assertTrue(login.findViewById(R.id.login_pass) instanceof EditText);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
		assertTrue(login.findViewById(R.id.login_result) instanceof TextView);
		save(login, picture);
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneStartsAtLogin() throws Exception {
		checkLogin(com.vallenex.android.itvfusion.devices.phones.Login.class, "phone-login");
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletStartsAtLogin() throws Exception {
		checkLogin(com.vallenex.android.itvfusion.devices.tablets.Login.class, "tablet-login");
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneLogsInToItsTiles() throws Exception {
		AppDriver app = new AppDriver();
		try {
			final Activity main = app.logIn("alice", "alice123");
			assertEquals(com.vallenex.android.itvfusion.devices.phones.MainActivity.class, main.getClass());
			// The fragment is added asynchronously after login, so the checks below wait until
			// both the MAIN fragment and its live TV tile exist.
			AppDriver.waitFor("the main fragment", new AppDriver.Condition() {
				@Override
				public boolean holds() {
					return main.getFragmentManager().findFragmentByTag("MAIN") != null && main.findViewById(R.id.main_content_live_tv) != null;
				}
			});
			// Premium: the guide and on-demand tiles; the recordings tile only with the remote scheduler.
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_content_live_tv).getVisibility());
			assertEquals(View.VISIBLE, main.findViewById(R.id.main_content_vod).getVisibility());
			// The recordings tile must be visible exactly when the session reports hasRS, and
			// hidden otherwise.
			assertEquals(SessionDataManager.getInstance().hasRS(), main.findViewById(R.id.main_content_dvr).getVisibility() == View.VISIBLE);
			save(main, "phone-main");
		} finally {
			app.stop();
		}
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletLogsInToItsTabs() throws Exception {
		AppDriver app = new AppDriver();
		try {
			final Activity main = app.logIn("alice", "alice123");
			assertEquals(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class, main.getClass());
			final ActionBar bar = main.getActionBar();
			AppDriver.waitFor("the tabs", new AppDriver.Condition() {
				@Override
				public boolean holds() {
					// The tabs are filled in after the activity resumes, so the checks wait for at
					// least one navigation item and a fragment in the holder.
					return bar.getNavigationItemCount() > 0 && main.getFragmentManager().findFragmentById(R.id.main_fragment_holder) != null;
				}
			});
			List<String> tabs = new ArrayList<String>();
			for (int i = 0; i < bar.getTabCount(); i++) {
				tabs.add(bar.getTabAt(i).getText().toString());
			}
			assertEquals("Guide", tabs.get(0));
			assertEquals("On Demand", tabs.get(1));
			assertTrue(tabs.toString(), tabs.contains("Search"));
			assertEquals(SessionDataManager.getInstance().hasRS(), tabs.contains("Recordings"));
			// More than three tabs go to the title spinner (list navigation), as the resources allow.
			assertEquals(tabs.size() > 3 ? ActionBar.NAVIGATION_MODE_LIST : ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
			assertEquals(tabs.size(), bar.getNavigationItemCount());
			// The first tab, Guide, must be the one selected, so its LiveTvFragment fills the
			// holder.
			assertTrue(main.getFragmentManager().findFragmentById(R.id.main_fragment_holder) instanceof LiveTvFragment);
			save(main, "tablet-main");
		} finally {
			app.stop();
		}
	}
}
