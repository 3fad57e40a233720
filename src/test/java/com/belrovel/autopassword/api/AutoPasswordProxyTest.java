/*
 * Checks AutoPasswordProxy end to end. One in-memory password server from otpserver is started for
 * the whole class. Each test builds mock servlet requests from an action number and parameters,
 * sends them through the proxy and HttpConnection over HTTP, and checks the returned JSON text or
 * the session attribute AUTOPASSWORD.ID. The server's accounts last across tests while the session
 * is new for each, so each test uses its own user name.
 */
package com.belrovel.autopassword.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import otpserver.PasswordServer;

/** Each call goes through the proxy and com.util over HTTP to the stand-in password server. */
public class AutoPasswordProxyTest {

	/**
	 * The server is started with this same token and key, so it accepts the proxy's posts and the
	 * proxy's HMAC check of signed answers passes. OK is the exact text expected from a successful
	 * poll or typed password.
	 */
	private static final String TOKEN = "manager-token";
	private static final String KEY = "0123456789abcdef";
	private static final String OK = "{\"result\":true, \"code\":\"000.0\",\"msg\":\"OK\"}";
	private static PasswordServer server;
	/**
	 * JUnit 4 makes one instance per test method, so each test gets a fresh session. Every request
	 * is put in it, so the server keys the password by its id and the proxy's mark lands where the
	 * tests read it.
	 */
	private final MockHttpSession session = new MockHttpSession();

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take any free port, which is read back through server.port.
		server = PasswordServer.start(0, TOKEN, KEY);
	}

	/** a request of the page's, in this test's session: name, value, name, value... */
	private String call(int port, String key, String checked, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setSession(session);
		// Steps by two, taking a name and then its value, so params must come in pairs.
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		// checked is the user the page treats as signed in; null means nobody is signed in. The
		// port and key arguments let tests aim at a closed port or sign with a wrong key.
		return AutoPasswordProxy.execute("127.0.0.1", port, req, TOKEN, key, "corp", checked);
	}

	private String call(String checked, String... params) {
		return call(server.port, KEY, checked, params);
	}

	private static boolean result(String answer) {
		return new JSONObject(answer).getBoolean("result");
	}

	/** registers the account and its phone */
	private String registered(String user) {
		// Action 2 registers the account, then action 0 with user_pw registers its phone, which
		// the server requires before handing out a service password.
		call(user, "action", "2");
		call(user, "action", "0", "corp_user_id", user, "user_pw", "pw");
		return user;
	}

	private JSONObject servicePassword(String user) {
		// Action 5 with auth_type 0 asks for a service password tied to this session, which the
		// server keeps for 60 seconds.
		return new JSONObject(call(user, "action", "5", "corp_user_id", user, "auth_type", "0"));
	}

	@Test
	public void registerAccountThenCheckUser() {
		assertFalse(result(call("ann", "action", "1")));
		assertTrue(result(call("ann", "action", "2")));
		assertTrue(result(call("ann", "action", "1")));
	}

	@Test
	public void registerPhoneThenCheckIt() {
		call("bob", "action", "2");
		assertFalse(result(call("bob", "action", "3")));
		assertTrue(result(call("bob", "action", "0", "corp_user_id", "bob", "user_pw", "pw")));
		assertTrue(result(call("bob", "action", "3")));
	}

	@Test
	public void deleteAccount() {
		call("cid", "action", "2");
		assertTrue(result(call("cid", "action", "4")));
		assertFalse(result(call("cid", "action", "1")));
	}

	@Test
	public void servicePasswordGivesRestTime() {
		JSONObject answer = servicePassword(registered("dan"));
		assertTrue(answer.getBoolean("result"));
		int restTime = answer.getJSONObject("data").getInt("restTime");
		// The range 58 to 60 rather than exactly 60 allows for seconds passing between the server
		// setting its expiry and the proxy computing the rest.
		assertTrue(restTime >= 58 && restTime <= 60);
	}

	@Test
	public void pollMarksTheSession() {
		servicePassword(registered("eve"));
		assertEquals(OK, call("eve", "action", "6"));
		assertEquals("eve", session.getAttribute("AUTOPASSWORD.ID"));
	}

	@Test
	public void typedPasswordMarksTheSession() {
		servicePassword(registered("fay"));
		// The password is read from the server by this session's id, the same value the server
		// prints as shown on the user's phone.
		assertEquals(OK, call("fay", "action", "7", "corp_user_id", "fay", "auth_type", "0",
			"otp_token", server.password(session.getId())));
		assertEquals("fay", session.getAttribute("AUTOPASSWORD.ID"));
	}

	@Test
	public void cancelEndsThePoll() {
		servicePassword(registered("gus"));
		assertTrue(result(call("gus", "action", "8", "corp_user_id", "gus")));
		// After cancel, action 8, the server no longer holds the password, so the poll fails and
		// the session gets no mark.
		assertFalse(result(call("gus", "action", "6")));
		assertNull(session.getAttribute("AUTOPASSWORD.ID"));
	}

	@Test
	public void missingParameterOrSignInIsRefused() {
		// These refusals carry the proxy's own codes: Z00.6 for a missing user_pw and Z11.0 when
		// no user is signed in.
		assertEquals("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"Parameter Name user_pw must not be null.\"}",
			call("hal", "action", "0", "corp_user_id", "hal"));
		assertEquals("{\"result\":false, \"code\":\"Z11.0\",\"msg\":\"not allowed request\"}", call(null, "action", "2"));
	}

	@Test
	public void wrongPasswordOrForeignHashIsRefused() {
		servicePassword(registered("ivy"));
		assertFalse(result(call("ivy", "action", "7", "corp_user_id", "ivy", "auth_type", "0", "otp_token", "x")));
		// Polling with a key other than the server's makes the HMAC on the server's signed answer
		// fail to match, giving hashError with code 001.5.
		assertEquals("{\"result\":false, \"code\":\"001.5\",\"msg\":\"hashError\"}",
			call(server.port, "fedcba9876543210", "ivy", "action", "6"));
		assertNull(session.getAttribute("AUTOPASSWORD.ID"));
	}

	@Test
	public void unreachableServerOrUnknownActionIsAnswered() throws Exception {
		// Opening and closing a socket on port 0 gives a port that is most likely free, so posts
		// to it fail to connect and HttpConnection answers with code Z00.1.
		ServerSocket socket = new ServerSocket(0);
		int closed = socket.getLocalPort();
		socket.close();
		assertEquals("Z00.1", new JSONObject(call(closed, KEY, "jay", "action", "2")).getString("code"));
		assertEquals("Z00.1", new JSONObject(call(closed, KEY, "jay", "action", "6")).getString("code"));
		// An action number the proxy has no case for yields null instead of a JSON answer.
		assertNull(call("jay", "action", "10"));
	}
}
