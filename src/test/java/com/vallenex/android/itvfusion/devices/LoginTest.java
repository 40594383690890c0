package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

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
	public void phoneLogsInToMainScreen() throws Exception {
		Activity main = app.logIn("alice", "alice123");
		assertEquals(com.vallenex.android.itvfusion.devices.phones.MainActivity.class, main.getClass());
		StartTest.save(main, "phone-main");
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletLogsInToMainScreen() throws Exception {
		Activity main = app.logIn("alice", "alice123");
		assertEquals(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class, main.getClass());
		StartTest.save(main, "tablet-main");
	}
}
