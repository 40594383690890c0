package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import com.vallenex.android.itvfusion.R;
import com.vallenex.stubs.edge.EdgeServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives the app as a user does, against the Edge stand-in on 127.0.0.1: start, log in, wait for
 * the work that the app does on other threads.
 */
public class AppDriver {

	public final EdgeServer edge;

	public AppDriver() throws Exception {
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
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public interface Condition {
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
		final Intent[] started = new Intent[1];
		waitFor("an activity started by " + from.getClass().getName(), new Condition() {
			@Override
			public boolean holds() {
				started[0] = shadowOf(from).getNextStartedActivity();
				return started[0] != null;
			}
		});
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
}
