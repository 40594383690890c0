package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The rules log-in rests on: the Login screen's message for each answer of auth, follow and
 * subscribe, the boot parameters, and the service-package features that decide tiles and tabs.
 * Answers the stand-in's data can't give (other error codes) come from a scripted server here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginRulesTest {

	private static final String AUTH = "/xtv-ws-client/api/login/auth";
	private static final String BOOT = "/dataservices/servlet/clientQuery";
	private static final String FOLLOW = "/xtv-ws-client/api/login/follow";
	private static final String SUBSCRIBE = "/xtv-ws-client/api/user/device/subscribe";

	/** Status and body by path; a path not listed answers 404. */
	private final Map<String, Object[]> answers = new HashMap<String, Object[]>();
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		// Port 0 takes any free port, which logIn reads back; backlog 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Object[] answer = answers.get(exchange.getRequestURI().getPath());
				// Status and body depend on the path alone; the query and the method are ignored.
				byte[] body = (answer == null ? "" : (String) answer[1]).getBytes("UTF-8");
				// -1 tells HttpServer there is no body, while 0 would mean a chunked body of any
				// length. So an empty or unlisted answer goes out with no body at all.
				exchange.sendResponseHeaders(answer == null ? 404 : (Integer) answer[0], body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String error(String code, String more) {
		return "{\"MinervaError\":{\"code\":\"" + code + "\",\"message\":\"m\",\"name\":\"n\",\"additionalMessage\":\"" + more + "\"}}";
	}

	private void answer(String path, int code, String body) {
		answers.put(path, new Object[]{code, body});
	}

	/** Presses Login against the scripted server and returns the message the Login screen shows. */
	private String logIn(final Activity login) throws Exception {
		final TextView result = (TextView) login.findViewById(R.id.login_result);
		// Cleared first, so the wait below can't pass on the previous attempt's message.
		result.setText("");
		AppDriver.typeAndLogin(login, "http://127.0.0.1:" + server.getAddress().getPort(), "alice", "alice123");
		AppDriver.waitFor("a message", new AppDriver.Condition() {
			@Override
			public boolean holds() {
				// The message alone is not enough: the attempt counts as done only once Login is
				// enabled again.
				return result.length() > 0 && login.findViewById(R.id.login_button).isEnabled();
			}
		});
		return result.getText().toString();
	}

	@Test
	public void refusalsShowTheMessageOfTheirCode() throws Exception {
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		// Auth passes and boot parameters are empty for every case, so each case is decided by
		// follow and subscribe.
		answer(AUTH, 200, "{}");
		answer(BOOT, 200, "");
		Object[][] cases = {
				// follow's answer, subscribe's answer (on a 412), the message
				{403, error("0002-1108", ""), null, R.string.max_companion_devices},
				{403, error("0004-1105", ""), null, R.string.provision_problem},
				{403, error("0001-9999", ""), null, R.string.login_failed},
				{500, "", null, R.string.login_failed},
				{412, error("", ""), new Object[]{412, error("0002-1108", "")}, R.string.max_companion_devices},
				{412, error("", ""), new Object[]{500, ""}, R.string.login_failed},
		};
		for (Object[] c : cases) {
			answer(FOLLOW, (Integer) c[0], (String) c[1]);
			// A null subscribe entry maps the path to null, which the handler treats like an
			// unlisted path, so subscribe then answers 404.
			answers.put(SUBSCRIBE, (Object[]) c[2]);
			assertEquals(c[1] + " " + c[2], login.getString((Integer) c[3]), logIn(login));
		}
		// 1103: the device belongs to another customer; the message names the device of the error.
		answer(FOLLOW, 403, error("0002-1103", "D-77"));
		assertEquals(login.getString(R.string.deprovisioned_devices_contact_provider), logIn(login));
		assertEquals(login.getString(R.string.login_device_id) + " D-77", ((TextView) login.findViewById(R.id.login_device_id)).getText().toString());
		// The TV-ID codes come with auth, as plain text; a wrong password is any other refusal.
		answer(AUTH, 457, "TVID server down");
		assertEquals(login.getString(R.string.tvid_server_unreachable), logIn(login));
		answer(AUTH, 401, error("", ""));
		assertEquals(login.getString(R.string.login_failed), logIn(login));
	}

	@Test
	public void bootParametersSetTheCasServerAndPurchaseFlags() throws Exception {
		Activity login = StartTest.start(new Intent(RuntimeEnvironment.getApplication(), Initializer.class));
		answer(AUTH, 200, "{}");
		// Follow is refused, so each log-in stops on the Login screen with a message after the
		// boot parameters were read.
		answer(FOLLOW, 403, error("0004-1105", ""));
		answer(BOOT, 200, "BootParameters=\"-casrv=cas.example.net -casname=VCAS -purchaseallowed=true -freepurchaseallowed=false\"");
		logIn(login);
		assertEquals("cas.example.net", ItvEdgeManager.CAS_SERVER);
		assertEquals("VCAS", ItvEdgeManager.CAS_NAME);
		assertTrue(ItvEdgeManager.PURCHASE_ALLOWED);
		assertFalse(ItvEdgeManager.FREE_PURCHASE_ALLOWED);
		// Only "true", in any case, allows; a value ends at a space or the closing quote.
		answer(BOOT, 200, "BootParameters=\"-purchaseallowed=yes -casrv=none -freepurchaseallowed=TRUE\"");
		logIn(login);
		assertEquals("none", ItvEdgeManager.CAS_SERVER);
		assertFalse(ItvEdgeManager.PURCHASE_ALLOWED);
		assertTrue(ItvEdgeManager.FREE_PURCHASE_ALLOWED);
		// An error answer leaves them as they are.
		answer(BOOT, 500, "BootParameters=\"-purchaseallowed=true\"");
		logIn(login);
		assertFalse(ItvEdgeManager.PURCHASE_ALLOWED);
	}

	private static JSONObject follow(boolean hasVod, JSONObject rs, String active, JSONObject packages) throws Exception {
		JSONObject followUp = new JSONObject()
				.put("userData", new JSONObject().put("accountId", "A").put("hasVOD", hasVod).put("parentalData", new JSONObject()))
				.put("servicePackages", new JSONObject().put("activePackage", active).put("packages", packages))
				.putOpt("mobileRs", rs);
		return new JSONObject().put("followUp", followUp);
	}

	private static JSONObject pack(String name, String... features) throws Exception {
		JSONArray list = new JSONArray();
		for (String feature : features) {
			list.put(new JSONObject().put("name", feature));
		}
		return new JSONObject().put("name", name).put("features", new JSONObject().put("feature", list));
	}

	@Test
	public void theActivePackagesFeaturesDecideTheServices() throws Exception {
		// Built directly, with no log-in, so follow bodies can be fed to onFollowCompleted one
		// after another; each call replaces the services the previous one set.
		SessionDataManager s = SessionDataManager.newInstance(RuntimeEnvironment.getApplication(), "127.0.0.1", "7780", false, R.raw.edgekeystore);
		JSONObject rs = new JSONObject().put("endPoint", "http://127.0.0.1:1/rs").put("userName", "alice");
		JSONObject packages = new JSONObject().put("package", new JSONArray()
				.put(pack("Premium", "EPG", "VOD Catalog", "Video playback", "Remote Scheduling Mobile", "Soft Remote Control"))
				.put(pack("Other", "Multiscreen Experience", "Mobile CatchUp TV", "Recommendations")));
		// Only the active package counts; VOD also needs the account's hasVOD, RS its server data.
		s.onFollowCompleted(follow(true, rs, "Premium", packages));
		assertTrue(s.hasLiveTv() && s.hasVod() && s.hasPlayback() && s.hasRS());
		assertFalse(s.hasMultiScreen() || s.hasCatchupTV() || s.hasSoftRemote());
		// This mobileRs has no userName, and hasVOD is false.
		s.onFollowCompleted(follow(false, new JSONObject().put("endPoint", "http://127.0.0.1:1/rs"), "Premium", packages));
		assertFalse(s.hasVod() || s.hasRS());
		assertTrue(s.hasAnyFeature());
		// Nothing to show: the Login screen says so instead of starting the main screen.
		s.onFollowCompleted(follow(true, null, "Other", packages));
		assertFalse(s.hasLiveTv() || s.hasVod() || s.hasRS() || s.hasAnyFeature() || s.hasPlayback());
		assertTrue(s.hasMultiScreen() && s.hasCatchupTV());
		// A lone package or feature may come as an object instead of an array.
		JSONObject lone = new JSONObject().put("name", "Basic").put("features", new JSONObject().put("feature", new JSONObject().put("name", "EPG")));
		s.onFollowCompleted(follow(false, null, "Basic", new JSONObject().put("package", lone)));
		assertTrue(s.hasLiveTv());
		assertFalse(s.hasPlayback());
	}
}
