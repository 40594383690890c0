/*
 * Robolectric tests of NFC hand-over, of branding from the Edge's theme, and of the browser links
 * on the Login and main screens. nfc builds an NDEF_DISCOVERED intent from text payloads, and
 * beamed reads back what the main activity would beam. playChannel101 starts a live channel and
 * waits for its stream. themeRequests counts requests for the theme zip in the Edge's log, so the
 * tests can tell a download from reuse. brandingColoursAndStoredVersion writes the theme zip and
 * stored version itself and leaves the Edge out.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.vallenex.android.itvfusion.devices.AppDriver.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** NFC hand-over, branding from the Edge's theme, and the links to the operator's pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfcBrandingTest {

	/**
	 * The received intent sets this type so that it matches the app's NDEF records.
	 */
	private static final String MIME = "application/com.vallenex.android.itvfusion.devices";
	/**
	 * themeRequests matches requests by this path's file name.
	 */
	private static final String THEME = "/download/theme/default/Android/Android_Theme.zip";

	private AppDriver app;

	@Before
	public void setUp() throws Exception {
		app = new AppDriver();
	}

	@After
	public void tearDown() {
		app.stop();
	}

	private static Intent nfc(String... payloads) {
		NdefRecord[] records = new NdefRecord[payloads.length];
		for (int i = 0; i < payloads.length; i++) {
			// Each payload becomes its own MIME record, in order, and all of them go into one
			// NdefMessage.
			records[i] = NdefRecord.createMime(MIME, payloads[i].getBytes());
		}
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		intent.setType(MIME);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)});
		return intent;
	}

	private static String[] beamed(Activity main) {
		// The activity is cast to the callback it implements; a null event is passed.
		NdefRecord[] records = ((NfcAdapter.CreateNdefMessageCallback) main).createNdefMessage(null).getRecords();
		// The last record is not a payload: it must hold the package name, which the assertion
		// below checks.
		String[] payloads = new String[records.length - 1];
		for (int i = 0; i < payloads.length; i++) {
			payloads[i] = new String(records[i].getPayload());
		}
		assertEquals("com.vallenex.android.itvfusion.devices", new String(records[payloads.length].getPayload()));
		return payloads;
	}

	private void playChannel101(Activity main) throws Exception {
		// The EPG data must be loaded before channel 101 can be looked up.
		ready();
		((SharedMain) main).startPlaybackOf(ItvFusionApp.getInstance(EpgDataManager.class).getChannelWithId(101), true, true, 0);
		waitForPath(main, "/streams/live/vnews.m3u8");
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneNfcHandOverResumesForTheSameCustomer() throws Exception {
		// Beaming side: the message carries what plays now.
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		((CheckBox) login.findViewById(R.id.login_save)).setChecked(true);
		// Saving the credentials lets later NFC launches log in without typing.
		app.typeAndLogin(login, "alice", "alice123");
		Activity main = AppDriver.next(login);
		// Before anything plays, the first payload is false: there is nothing to hand over.
		assertEquals("false", beamed(main)[0]);
		playChannel101(main);
		String[] beam = beamed(main);
		// The payloads are the playing flag, customer id, content URI and position in seconds; a
		// live channel gives 0.
		assertEquals("true 100200 /api/content/channel/101 0", beam[0] + " " + beam[1] + " " + beam[2] + " " + beam[3]);

		// Receiving side, logged in with saved credentials: the same customer's content resumes there.
		app.edge.markPaid(5005);
		login = StartTest.start(nfc("true", "100200", "/api/content/asset/5005", "95"));
		final Activity resumed = AppDriver.next(login);
		waitForPath(resumed, "/streams/vod/5005.m3u8");
		// Duration and preparation are faked through the shadow. The beamed 95 s must then become
		// a position of 95000 ms.
		shadowOf(video(resumed)).setDuration(4800000);
		shadowOf(video(resumed)).getOnPreparedListener().onPrepared(new MediaPlayer());
		AppDriver.waitFor("the position", new AppDriver.Condition() {
			public boolean holds() {
				return video(resumed).getCurrentPosition() == 95000;
			}
		});

		// Another customer's beam logs in but plays nothing.
		login = StartTest.start(nfc("true", "300400", "/api/content/asset/5005", "95"));
		Activity other = AppDriver.next(login);
		// Customer 300400 is not the one logged in, so the URI is not passed on.
		assertFalse(other.getIntent().hasExtra("NFC_URI"));
		// Nothing plays on that screen, so it beams false.
		assertEquals("false", beamed(other)[0]);
	}

	private static JSONObject theme(String version) throws Exception {
		return new JSONObject().put("themeURI", THEME).put("themeVersion", version);
	}

	private int themeRequests() {
		int count = 0;
		for (Object request : app.edge.requests()) {
			count += request.toString().contains("Android_Theme.zip") ? 1 : 0;
		}
		return count;
	}

	@Test
	@Config(qualifiers = "w411dp-h891dp-port")
	public void phoneBrandingIsDownloadedAppliedAndReused() throws Exception {
		app.edge.data().put("theme", theme("1"));
		Activity main = app.logIn("alice", "alice123");
		ready();
		// The first login makes two requests to the zip path; later logins add none for the same
		// version and one for a new version.
		assertEquals(2, themeRequests());
		assertEquals("Vallenex TV", String.valueOf(main.getActionBar().getTitle()));
		// The main-screen logo (main_logo.png; the main screen shows it when there are no promos) is loaded.
		assertEquals(160, ItvFusionApp.getInstance(BrandingDataManager.class).getMainScreenLogo().getWidth());
		main.findViewById(R.id.main_content_live_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View guide = main.findViewById(R.id.epg_view);
		// Only the RGB bits are compared; alpha is masked off.
		assertEquals(0x102A43, ((ColorDrawable) guide.getBackground()).getColor() & 0xFFFFFF);
		StartTest.save(main, "phone-branded-guide");

		// The next Login screen shows the theme's login logo; the same version is not fetched again.
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		ImageView loginLogo = (ImageView) login.findViewById(R.id.login_itv_logo);
		// The login logo is 120 wide, which sets it apart from the 160-wide main screen logo.
		assertEquals(120, ((BitmapDrawable) loginLogo.getDrawable()).getBitmap().getWidth());
		app.typeAndLogin(login, "alice", "alice123");
		main = AppDriver.next(login);
		ready();
		assertEquals(2, themeRequests());
		assertEquals("Vallenex TV", String.valueOf(main.getActionBar().getTitle()));

		// A new version asks for the checksum, and the unchanged zip is not downloaded again.
		app.edge.data().put("theme", theme("2"));
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		main = app.logIn("alice", "alice123");
		ready();
		// A single extra request with the title unchanged shows that the zip was not downloaded
		// again.
		assertEquals(3, themeRequests());
		assertEquals("Vallenex TV", String.valueOf(main.getActionBar().getTitle()));
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletShowsOperatorLogoAndBeamsWhatPlays() throws Exception {
		app.edge.data().put("theme", theme("1"));
		Activity main = app.logIn("alice", "alice123");
		Bitmap operatorLogo = ItvFusionApp.getInstance(BrandingDataManager.class).getOperatorLogo();
		assertNotNull(operatorLogo);
		// The tablet's home icon must be the operator logo bitmap itself.
		assertTrue(operatorLogo.sameAs(((BitmapDrawable) ((ImageView) main.findViewById(android.R.id.home)).getDrawable()).getBitmap()));
		playChannel101(main);
		String[] beam = beamed(main);
		assertEquals("true 100200 /api/content/channel/101 0", beam[0] + " " + beam[1] + " " + beam[2] + " " + beam[3]);
		StartTest.save(main, "tablet-branded");
	}

	@Test
	public void brandingColoursAndStoredVersion() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The zip sits in the app's external Downloads directory, where BrandingDataManager reads
		// it in this test.
		File zip = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Android_Theme.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("branding.json"));
		out.write(new JSONObject().put("mainScreenTitle", "Stored").put("colorList", new JSONObject()
				.put("epgBackground", "#102A43").put("epgTextColor", "#FFFFFF").put("epgGridColor", "blue-ish")
				.put("playingChannelSelectionColor", "#F7C948")).toString().getBytes("UTF-8"));
		out.close();
		// commit writes synchronously, so the stored version is there before instantiate runs.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putString("BRANDING_FILE_KEY", "7").commit();
		// The stored version is used as it is: no communicator is needed (none is given).
		BrandingDataManager branding = BrandingDataManager.instantiate(context, null, "7", "http://127.0.0.1:9/none");
		assertNotNull(branding);
		assertEquals("Stored", branding.getTitle());
		assertEquals(0x102A43, branding.getEpgBackground() & 0xFFFFFF);
		// Alpha is accepted from 0xFE upward rather than exactly 0xFF, allowing for rounding.
		assertTrue(branding.getEpgBackground() >>> 24 >= 0xFE);
		// White is kept as a colour, not taken for "none" (-1).
		assertTrue(branding.getEpgTextColor() != -1);
		// White is checked as at least FEFEFE, with the same tolerance.
		assertTrue((branding.getEpgTextColor() & 0xFFFFFF) >= 0xFEFEFE);
		// The selection overlay keeps its own translucency; a colour that does not parse, or none, keeps the layout's.
		assertEquals(0xF7C948, branding.getChannelSelectorColor() & 0xFFFFFF);
		// The selection colour's alpha must be about 0x80, give or take 1.
		assertTrue(Math.abs((branding.getChannelSelectorColor() >>> 24) - 0x80) <= 1);
		// The grid colour is given as blue-ish, which does not parse, so it gives -1; the
		// background has no entry at all and also gives -1.
		assertEquals(-1, branding.getEpgGridColor());
		assertEquals(-1, branding.getBackground());
	}

	private static String opened(Activity activity) {
		// The browser intent is recorded, not started; getNextStartedActivity also takes it off
		// the queue, so each call reads the next one.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
	public void tabletLinksOpenInTheBrowser() throws Exception {
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		// Register has no address here: hidden; Manage devices only after the device-limit error.
		assertEquals(View.GONE, login.findViewById(R.id.login_option_register).getVisibility());
		assertEquals(View.GONE, login.findViewById(R.id.login_option_manage_devices).getVisibility());
		login.findViewById(R.id.login_option_forgot_credentials).performClick();
		// Forgot credentials opens the URL from its string resource.
		assertEquals(login.getString(R.string.login_url_forgot_credentials), opened(login));

		// carol may have one device, and another one of hers is subscribed already: this one is
		// refused, and the Login screen offers Manage devices instead.
		post("/xtv-ws-client/api/login/auth", "accountId=carol&password=carol123");
		post("/xtv-ws-client/api/user/device/subscribe", "{\"device\":{\"MACAddress\":\"0A1B2C3D4E5F\"}}");
		app.typeAndLogin(login, "carol", "carol123");
		final TextView result = (TextView) login.findViewById(R.id.login_result);
		AppDriver.waitFor("the refusal", new AppDriver.Condition() {
			public boolean holds() {
				return result.getText().toString().equals(result.getContext().getString(R.string.max_companion_devices));
			}
		});
		// After the refusal, Forgot credentials is hidden and Manage devices shows in its place.
		assertEquals(View.GONE, login.findViewById(R.id.login_option_forgot_credentials).getVisibility());
		View manage = login.findViewById(R.id.login_option_manage_devices);
		assertEquals(View.VISIBLE, manage.getVisibility());
		manage.performClick();
		assertEquals(login.getString(R.string.url_manage_devices), opened(login));

		// On the main screen, the menu item opens the same page.
		app.typeAndLogin(login, "alice", "alice123");
		Activity main = AppDriver.next(login);
		Menu menu = shadowOf(main).getOptionsMenu();
		assertTrue(menu.findItem(R.id.menu_manage_devices).isVisible());
		menu.performIdentifierAction(R.id.menu_manage_devices, 0);
		assertEquals(main.getString(R.string.url_manage_devices), opened(main));
	}

	/** What another device of the customer sends the Edge. */
	private void post(String path, String body) throws Exception {
		// Each call opens a new connection. Reading the response code makes the request run, and
		// the code must be 200.
		HttpURLConnection connection = (HttpURLConnection) new URL(app.serverAddress() + path).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.getBytes("UTF-8"));
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}
}
