package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way the host does, from Initializer, and checks the Login screen on a phone
 * and on a tablet. It is also the README's start command: each screen it shows is saved as a
 * picture under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Runs Initializer, then the activity it starts, and returns that activity, resumed. */
	static Activity start(Intent extras) {
		Activity initializer = Robolectric.buildActivity(Initializer.class, extras).setup().get();
		Intent next = shadowOf(initializer).getNextStartedActivity();
		assertNotNull("Initializer started nothing", next);
		assertTrue(initializer.isFinishing());
		Activity started = Robolectric.buildActivity(shadowOf(next).getIntentClass().asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private void checkLogin(Class<? extends Activity> expected, String picture) throws Exception {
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
}
