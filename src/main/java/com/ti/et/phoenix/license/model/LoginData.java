package com.ti.et.phoenix.license.model;

/**
 * The authorization code and the redirect URI of a sign-in
 */
public class LoginData {

	private final String code;
	/**
	 * Kept so that the token request repeats the exact redirect URI used at login.
	 */
	private final String redirectURI;

	public LoginData(String code, String redirectURI) {
		this.code = code;
		this.redirectURI = redirectURI;
	}

	public String getCode() {
		return code;
	}

	public String getRedirectURI() {
		return redirectURI;
	}
}
