/*
 * Maps each numeric action code to the path of an OTP service endpoint and to the request
 * parameters that must be present before the call is forwarded.
 */
package com.belrovel.autopassword.api;

public enum AutoPasswordAction {
	/**
	 * The type numbers are compared against the request's numeric action parameter to pick a
	 * branch.
	 */
	CHECK_SELFCONFIRMNO (0, "/otp/rest/autopassword/mobileRegistry", "user_pw"),
	CHECK_USER (1, "/otp/rest/autopassword/checkRegistryUser", ""),
	REGISTER_ACCOUNT (2, "/otp/rest/autopassword/addAccout", ""),
	CHECK_MOBILE_REGISTRY (3, "/otp/rest/autopassword/checkMobileRegistry", ""),
	DELETE_ACCOUNT (4, "/otp/rest/autopassword/delCorpUserInfo", ""),
	GET_SERVICEPASSWORD (5, "/otp/rest/adapter/auth/getSimpleROTP", "corp_user_id,auth_type"),
	GET_RESULT (6, "/otp/getResult", ""),
	AUTHENTICATE_USEROTP (7, "/otp/rest/adapter/auth/checkSecureOTP", "corp_user_id,otp_token,auth_type"),
	CANCEL_SERVICEPASSWORD (8, "/otp/rest/adapter/auth/cancelROTP", "corp_user_id"),
	GET_ONETIMETOKEN (9, "/otp/rest/token/getTokenForOneTime", "");
	
	private int type;
	private String url;
	private String parameters; 
	private AutoPasswordAction (int type, String url, String parameters) {
		this.type = type;
		this.url = url;
		this.parameters = parameters;
	}
	public String getUrl() {
		return url;
	}
	public int getType() {
		return type;
	}
	/**
	 * Required names are stored comma-joined, so "corp_user_id,auth_type" gives two names, while
	 * "" gives a single empty string that checkParameter skips.
	 */
	public String[] getParameters() {
		return parameters.split(",");
	}
}
