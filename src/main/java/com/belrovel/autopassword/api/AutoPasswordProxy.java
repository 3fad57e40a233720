/*
 * Forwards a servlet request to an OTP service over plain HTTP and returns the service's JSON text
 * or a locally built JSON error. The endpoint is chosen by matching the numeric action parameter
 * against AutoPasswordAction type codes. Each branch first checks that the action's required
 * parameters are present, then posts all request parameters plus extra fields. Password issue and
 * cancel first fetch a one-time token and decrypt it with the shared key. Result and OTP checks
 * verify an echoed random value and an HMAC-SHA1 of the inner payload before storing the user id
 * in the session under AUTOPASSWORD.ID.
 */
package com.belrovel.autopassword.api;

import com.util.HttpConnection;
import com.util.HttpParameter;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoPasswordProxy {

	static final String URLSCHEMA = "http://";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Defaults to the loopback host and port 11040; the other overloads differ only in which of
	 * host and port the caller supplies.
	 */
	public static String execute(HttpServletRequest req, 
			String managerToken, String encryptionKey, String corpId, 
			String checked_corp_user_id
			) {
		return execute("127.0.0.1", 11040, req, managerToken, 
			encryptionKey, corpId, checked_corp_user_id);
	}
	public static String execute(int port, HttpServletRequest req, 
			String managerToken, String encryptionKey, String corpId, 
			String checked_corp_user_id) {
		return execute("127.0.0.1", port, req, managerToken, 
			encryptionKey, corpId, checked_corp_user_id);
	}
	public static String execute(String ip, int port, HttpServletRequest req, 
			String managerToken, String encryptionKey, String corpId,
			String checked_corp_user_id
	) {
		// A missing action parameter selects type 0, the CHECK_SELFCONFIRMNO branch; a non-numeric
		// value makes Integer.parseInt throw NumberFormatException, which this method does not
		// catch.
		int action = req.getParameter("action") == null ? 0 : Integer.parseInt(req.getParameter("action"));
		if (action == AutoPasswordAction.CHECK_SELFCONFIRMNO.getType()) {
			try {
				checkParameter(req, AutoPasswordAction.CHECK_SELFCONFIRMNO.getParameters());
			} catch (Exception e) {
				// Z00.6 reports a missing required parameter, with checkParameter's message as
				// msg; every branch builds this same response.
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			String result = new HttpConnection().sendPost(
				new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.CHECK_SELFCONFIRMNO.getUrl()).toString(), 
				new HttpParameter().add(req)
				.add("token", managerToken)
				);
			return result;
		} else if (action == AutoPasswordAction.CHECK_USER.getType()) {
			// The four account branches need a caller-supplied corp_user_id and answer Z11.0 when
			// it is null, before any parameter check; the id is then added after the request's own
			// parameters.
			if (checked_corp_user_id == null) {
				return "{\"result\":false, \"code\":\"Z11.0\",\"msg\":\"not allowed request\"}";
			}
			try {
				checkParameter(req, AutoPasswordAction.CHECK_USER.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			String result = new HttpConnection().sendPost(
				new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.CHECK_USER.getUrl()).toString(), 
				new HttpParameter().add(req)
				.add("token", managerToken)
				.add("corp_user_id", checked_corp_user_id)
				);
			return result;
		} else if (action == AutoPasswordAction.REGISTER_ACCOUNT.getType()) {
			if (checked_corp_user_id == null) {
				return "{\"result\":false, \"code\":\"Z11.0\",\"msg\":\"not allowed request\"}";
			}
			try {
				checkParameter(req, AutoPasswordAction.REGISTER_ACCOUNT.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			String result = new HttpConnection().sendPost(
					new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.REGISTER_ACCOUNT.getUrl()).toString(), 
					new HttpParameter().add(req)
					.add("token", managerToken)
					.add("corp_user_id", checked_corp_user_id)
					);
			return result;		
		} else if (action == AutoPasswordAction.CHECK_MOBILE_REGISTRY.getType()) {
			if (checked_corp_user_id == null) {
				return "{\"result\":false, \"code\":\"Z11.0\",\"msg\":\"not allowed request\"}";
			}
			try {
				checkParameter(req, AutoPasswordAction.CHECK_MOBILE_REGISTRY.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			String result = new HttpConnection().sendPost(
					new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.CHECK_MOBILE_REGISTRY.getUrl()).toString(), 
					new HttpParameter().add(req)
					.add("token", managerToken)
					.add("corp_user_id", checked_corp_user_id)
					);
			return result;
		} else if (action == AutoPasswordAction.DELETE_ACCOUNT.getType()) {
			if (checked_corp_user_id == null) {
				return "{\"result\":false, \"code\":\"Z11.0\",\"msg\":\"not allowed request\"}";
			}
			try {
				checkParameter(req, AutoPasswordAction.DELETE_ACCOUNT.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			String result = new HttpConnection().sendPost(
					new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.DELETE_ACCOUNT.getUrl()).toString(), 
					new HttpParameter().add(req)
					.add("token", managerToken)
					.add("corp_user_id", checked_corp_user_id)
					);
			return result;
		} else if (action == AutoPasswordAction.GET_SERVICEPASSWORD.getType()) {
			try {
				checkParameter(req, AutoPasswordAction.GET_SERVICEPASSWORD.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			String result;
			try {
				// Issuing a password takes two calls: a one-time token is requested from the
				// GET_ONETIMETOKEN endpoint, then the decrypted token is sent as the token field
				// of the GET_SERVICEPASSWORD call.
				result = new HttpConnection().sendPost(
					new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.GET_ONETIMETOKEN.getUrl()).toString(),
					new HttpParameter()
						.add("period", "3000")
					);
				JSONObject json = new JSONObject(result);
				// A failed token response is passed back to the caller unchanged.
				if (!json.getBoolean("result")) {
					return result;
				} 
				JSONObject tokenData = json.getJSONObject("data");
				// The token arrives Base64-encoded and AES-encrypted under encryptionKey; a
				// decryption failure throws IllegalStateException, which the catch below turns
				// into Z00.1.
				String oneTimeToken = getDecryptAES(tokenData.getString("token"), encryptionKey.getBytes());
				// The session id is sent both as session_id and as random; GET_RESULT later
				// compares the returned random with the current session id.
				HttpParameter hp = new HttpParameter().add(req)
					.add("token", oneTimeToken)
					.add("client_ip", String.valueOf(req.getRemoteAddr()))
					.add("session_id", req.getSession().getId())
					.add("sessionterm", "60000")
					.add("server_type", "0")
					.add("ahead", "1")
					.add("random", req.getSession().getId())
					.add("sso", "N");
				result = new HttpConnection().sendPost(
					new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.GET_SERVICEPASSWORD.getUrl()).toString(),
					hp);
				json = new JSONObject(result);
				if (json.getBoolean("result")) {
					JSONObject datajson = json.getJSONObject("data");
					// restTime is the number of seconds left until totime, an epoch-seconds value;
					// for example totime 5060 with the clock at 5000 seconds gives 60.
					datajson.put("restTime", datajson.getInt("totime") -(int)(System.currentTimeMillis()/1000));
					return json.toString();
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a reply that is not JSON or lacks an expected key, ends
				// here as Z00.1.
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.1\",\"msg\":\"Unknown Server Error:").append(e.getMessage()).append("\"}").toString();
			}
		} else if (action == AutoPasswordAction.GET_RESULT.getType()) { 
			try {
				checkParameter(req, AutoPasswordAction.GET_RESULT.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			HttpParameter hp = new HttpParameter().add(req)
					.add("sessionid", req.getSession().getId());
			// The lookup is keyed by the session id, so it has to run in the same session that
			// requested the password.
			String result = new HttpConnection().sendPost(
				new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.GET_RESULT.getUrl()).toString(),
				hp);
			try {
				JSONObject jsonResult = new JSONObject(result);
				if (!jsonResult.getBoolean("result")) {
					return result;
				}
				JSONObject data = jsonResult.getJSONObject("data");
				String hash = data.getString("hash");
				String realresult = data.getString("data");
				// data.data holds the inner result as a JSON string, which is parsed again; the
				// HMAC is computed over that exact string, not over a re-serialised object.
				jsonResult = new JSONObject(realresult);
				if (jsonResult.getBoolean("result")) {
					// The inner random has to equal this session's id, which GET_SERVICEPASSWORD
					// sent as random; a mismatch gives 001.6.
					if (req.getSession().getId().equals(jsonResult.getJSONObject("data").getString("random"))) {
						// The expected hash is an HMAC-SHA1 of the inner string keyed with
						// encryptionKey, compared as lowercase hex; a null from getHash counts as
						// a mismatch.
						String hash_cv = getHash(realresult, encryptionKey);
						if (hash_cv != null && hash_cv.equals(hash)) {
							// Only after both checks pass is the user id recorded, here taken from
							// the service's outer data object.
							req.getSession().setAttribute("AUTOPASSWORD.ID", data.getString("corp_user_id"));
							return "{\"result\":true, \"code\":\"000.0\",\"msg\":\"OK\"}";
						} else {
							return "{\"result\":false, \"code\":\"001.5\",\"msg\":\"hashError\"}";
						}
						
					} else {
						return "{\"result\":false, \"code\":\"001.6\",\"msg\":\"Forgery\"}";
					}
				} else {
					return jsonResult.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// An unparseable reply is returned raw; org.json also throws JSONException for a
				// missing key, so that case lands here too.
				return result;
			}
		} else if (action == AutoPasswordAction.AUTHENTICATE_USEROTP.getType()) {
			try {
				checkParameter(req, AutoPasswordAction.AUTHENTICATE_USEROTP.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			// A fresh 32-hex-digit value per call, which the service has to echo back inside the
			// signed data.
			String random = newRandomToken();
			// session_yn is Y for auth_type 0, 1 or 2 and for an absent value, which becomes 0;
			// any other number, such as 3, gives N.
			int auth_type = req.getParameter("auth_type") == null ? 0 : Integer.parseInt(req.getParameter("auth_type"));
			// セッション持続
			HttpParameter hp = new HttpParameter().add(req)
				.add("random", random)
				.add("token", managerToken)
				.add("session_yn", auth_type != 0 && auth_type != 1 && auth_type != 2 ? "N" : "Y")
				.add(req);
			String result = new HttpConnection().sendPost(
				new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.AUTHENTICATE_USEROTP.getUrl()).toString(),
				hp);
			try {
				JSONObject json = new JSONObject(result);
				if (!json.getBoolean("result")) {
					return result;
				}
				JSONObject data = json.getJSONObject("data");
				String hash = data.getString("hash");
				String realresult = data.getString("data");
				json = new JSONObject(realresult);
				if (json.getBoolean("result")) {
					// The echoed random must match the value generated above for this call,
					// otherwise 001.6 is returned.
					if (random.equals(json.getJSONObject("data").getString("random"))) {
						String hash_cv = getHash(realresult, encryptionKey);
						if (hash_cv != null && hash_cv.equals(hash)) {
							// Unlike GET_RESULT, the stored id comes from the request's
							// corp_user_id parameter, which checkParameter required.
							req.getSession().setAttribute("AUTOPASSWORD.ID", req.getParameter("corp_user_id"));
							return "{\"result\":true, \"code\":\"000.0\",\"msg\":\"OK\"}";
						} else {
							return "{\"result\":false, \"code\":\"001.5\",\"msg\":\"hashError\"}";
						}
					} else {
						return "{\"result\":false, \"code\":\"001.6\",\"msg\":\"Forgery\"}";
					}
				} else {
					return json.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure in parsing or reading the reply ends here as 000.1.
				return new StringBuilder("{\"result\":false,\"code\":\"000.1\",\"msg\":\"Unknown Server Error:").append(e.getMessage()).append("\"}").toString();
			}
		} else if (action == AutoPasswordAction.CANCEL_SERVICEPASSWORD.getType()){
			try {
				checkParameter(req, AutoPasswordAction.CANCEL_SERVICEPASSWORD.getParameters());
			} catch (Exception e) {
				return new StringBuilder("{\"result\":false, \"code\":\"Z00.6\",\"msg\":\"").append(e.getMessage()).append("\"}").toString();
			}
			try {
				// Cancel uses the same one-time-token exchange as GET_SERVICEPASSWORD and returns
				// the cancel reply without parsing it.
				String result = new HttpConnection().sendPost(
					new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.GET_ONETIMETOKEN.getUrl()).toString(),
					new HttpParameter()
						.add("period", "3000")
					);
				JSONObject json = new JSONObject(result);
				if (!json.getBoolean("result")) {
					return result;
				} 
				JSONObject tokenData = json.getJSONObject("data");
				String oneTimeToken = getDecryptAES(tokenData.getString("token"), encryptionKey.getBytes());
				HttpParameter hp = new HttpParameter().add(req)
					.add("token", oneTimeToken)
					.add("session_id", req.getSession().getId());
				result = new HttpConnection().sendPost(
					new StringBuilder(URLSCHEMA).append(ip).append(":").append(port).append(AutoPasswordAction.CANCEL_SERVICEPASSWORD.getUrl()).toString(),
					hp);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when an exception was caught above.
			return "{\"result\":false, \"code\":\"Z00.1\",\"msg\":\"Unknown ServerError\"}"; 
		}
		// An action number with no branch, such as 10, yields null rather than JSON.
		return null;
	}
	
	/**
	 * 16 random bytes from the shared SecureRandom become 32 hex digits.
	 */
	private static String newRandomToken() {
		byte[] bytes = new byte[16];
		RANDOM.nextBytes(bytes);
		return byteArrayToHex(bytes);
	}

	/**
	 * Stops at the first absent name, and its message names that parameter.
	 */
	private static void checkParameter(HttpServletRequest req, String[] requiredNames) throws Exception {
		for (String name : requiredNames) {
			// Skips the empty name that split yields for actions with no required parameters.
			if ("".equals(name)) continue;
			if (req.getParameter(name) == null) {
				throw new Exception("Parameter Name " + name + " must not be null.");
			}
		}
	}
	

	/**
	 * Since the IV is the key itself, only a 16-byte key passes init; other lengths throw and are
	 * rethrown as IllegalStateException.
	 */
	private static String getDecryptAES(String encrypted, byte[] key) {
		String strRet = null;

		// the key doubles as the IV
		byte[] iv = key;

		if(key == null || iv == null) return null;

		try {
			SecretKey secureKey = new SecretKeySpec(key, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

			cipher.init(Cipher.DECRYPT_MODE, secureKey, new IvParameterSpec(iv));

			byte[] byteStr = Base64.decodeBase64(encrypted);

			// Decrypted bytes are read as UTF-8; a wrong key or bad padding raises an exception
			// from doFinal.
			strRet = new String(cipher.doFinal(byteStr), "UTF-8");
		}
		catch(Exception e){
			throw new IllegalStateException(e);
		}

		return strRet;
	}
	
    /**
     * HMAC(SHA1) 암호화
     * 
     * @param data	: 검증 데이터
     * @param secretKey	: 유저 토큰
     * @return hex encoded HMAC, or null on failure
     */
    private static String getHash(String data, String secretKey){
    	String HMAC_SHA1_ALGORITHM = "HmacSHA1";
        try {
            byte[] rawHmac;
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(secretKey.getBytes(),
                    HMAC_SHA1_ALGORITHM);

            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            // Both key and data are turned into bytes by String.getBytes() with the platform
            // default charset.
            mac.init(signingKey);

            // compute the hmac on input data bytes
            rawHmac = mac.doFinal(data.getBytes());

            // A 20-byte SHA-1 MAC becomes 40 hex digits.
            return byteArrayToHex(rawHmac);
            
        } catch(Exception ex) {
        	return null;
        }
    }

    private static String byteArrayToHex(byte[] ba) {
    	// Null or empty input gives null, not an empty string.
    	if (ba == null || ba.length == 0) return null;
    	StringBuffer sb = new StringBuffer(ba.length*2);
    	for ( int x=0; x< ba.length; x++ ) {
    		// left-pad with 0 and keep the last two hex digits
    		String hexNumber = new StringBuilder("0").append(Integer.toHexString(0xff & ba[x])).toString();
    		// For byte -1, 0xff & -1 is 255, so "0ff" keeps "ff"; for byte 5, "05" stays "05".
    		sb.append(hexNumber.substring(hexNumber.length()-2));
    	}
    	return sb.toString();
    }
}
