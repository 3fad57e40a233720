// Stand-in for the one-time-password server that AutoPasswordProxy posts to, an outside sign-in
// service that can't be had here. Not part of the library: it keeps its accounts, one-time tokens
// and passwords in memory and computes each answer from what it is sent.
package otpserver;

import com.belrovel.autopassword.api.AutoPasswordAction;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

public class PasswordServer extends HttpServlet {

	private final String managerToken;
	private final byte[] key;
	private final SecureRandom random = new SecureRandom();
	// corp_user_id -> whether its phone is registered
	private final Map<String, Boolean> accounts = new HashMap<String, Boolean>();
	private final Set<String> oneTimeTokens = new HashSet<String>();
	// session_id -> {password, corp_user_id, random, totime}
	private final Map<String, String[]> passwords = new HashMap<String, String[]>();
	public int port;

	private PasswordServer(String managerToken, String key) {
		this.managerToken = managerToken;
		this.key = key.getBytes();
	}

	/** args: port (11040), manager token, encryption key of 16 characters */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 11040,
			args.length > 1 ? args[1] : "manager-token",
			args.length > 2 ? args[2] : "0123456789abcdef");
	}

	public static PasswordServer start(int port, String managerToken, String key) throws Exception {
		PasswordServer stub = new PasswordServer(managerToken, key);
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(stub), "/*");
		server.setHandler(context);
		server.start();
		stub.port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		System.out.println(new StringBuilder("password server stand-in on 127.0.0.1:").append(stub.port));
		return stub;
	}

	/** the password that the user's phone shows for that session, or null */
	public synchronized String password(String sessionId) {
		String[] kept = passwords.get(sessionId);
		return kept == null ? null : kept[0];
	}

	@Override
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		AutoPasswordAction action = null;
		for (AutoPasswordAction candidate : AutoPasswordAction.values()) {
			if (candidate.getUrl().equals(req.getPathInfo())) action = candidate;
		}
		if (action == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(answer(action, req).toString());
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	private JSONObject answer(AutoPasswordAction action, HttpServletRequest req) throws Exception {
		String token = req.getParameter("token");
		if (action == AutoPasswordAction.GET_SERVICEPASSWORD || action == AutoPasswordAction.CANCEL_SERVICEPASSWORD) {
			if (!oneTimeTokens.remove(token)) return result(false, "unknown token");
		} else if (action != AutoPasswordAction.GET_ONETIMETOKEN && action != AutoPasswordAction.GET_RESULT
				&& !managerToken.equals(token)) {
			return result(false, "not allowed token");
		}
		String user = req.getParameter("corp_user_id");
		long now = System.currentTimeMillis() / 1000;
		switch (action) {
		case REGISTER_ACCOUNT:
			return result(accounts.putIfAbsent(user, false) == null, "user exists");
		case CHECK_USER:
			return result(accounts.containsKey(user), "no such user");
		case CHECK_SELFCONFIRMNO:
			return result(req.getParameter("user_pw") != null && accounts.replace(user, true) != null, "no such user");
		case CHECK_MOBILE_REGISTRY:
			return result(Boolean.TRUE.equals(accounts.get(user)), "phone not registered");
		case DELETE_ACCOUNT:
			return result(accounts.remove(user) != null, "no such user");
		case GET_ONETIMETOKEN:
			String oneTimeToken = Long.toHexString(random.nextLong());
			oneTimeTokens.add(oneTimeToken);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
			return result(true, null).put("data",
				new JSONObject().put("token", Base64.encodeBase64String(cipher.doFinal(oneTimeToken.getBytes("UTF-8")))));
		case GET_SERVICEPASSWORD:
			if (!Boolean.TRUE.equals(accounts.get(user))) return result(false, "phone not registered");
			String password = String.format("%06d", random.nextInt(1000000));
			passwords.put(req.getParameter("session_id"),
				new String[] {password, user, req.getParameter("random"), String.valueOf(now + 60)});
			System.out.println(new StringBuilder("phone of ").append(user).append(" shows password ").append(password));
			return result(true, null).put("data", new JSONObject().put("totime", now + 60));
		case GET_RESULT:
			String[] kept = passwords.get(req.getParameter("sessionid"));
			if (kept == null || Long.parseLong(kept[3]) < now) return result(false, "not confirmed");
			return signed(confirmed(kept[2]), kept[1]);
		case AUTHENTICATE_USEROTP:
			for (Map.Entry<String, String[]> entry : passwords.entrySet()) {
				if (entry.getValue()[1].equals(user) && entry.getValue()[0].equals(req.getParameter("otp_token"))) {
					passwords.remove(entry.getKey());
					return signed(confirmed(req.getParameter("random")), user);
				}
			}
			return signed(result(false, "wrong password"), user);
		case CANCEL_SERVICEPASSWORD:
			passwords.remove(req.getParameter("session_id"));
			return result(true, null);
		default:
			return result(false, "unknown path");
		}
	}

	private static JSONObject result(boolean result, String failure) {
		return new JSONObject().put("result", result).put("code", result ? "000.0" : "001.0").put("msg", result ? "OK" : failure);
	}

	private static JSONObject confirmed(String random) {
		return new JSONObject().put("result", true).put("data", new JSONObject().put("random", random));
	}

	/** wraps the inner answer's text with its HMAC-SHA1 under the key */
	private JSONObject signed(JSONObject inner, String user) {
		String text = inner.toString();
		return result(true, null).put("data", new JSONObject()
			.put("hash", new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key).hmacHex(text))
			.put("data", text)
			.put("corp_user_id", user));
	}
}
