package com.ti.et.phoenix.license.config;

/**
 * Endpoints of the license server of one environment
 */
public class LicTokenEndpoint {

	private final String environmentURL;
	private final String locale;

	/**
	 * A trailing slash on environmentURL would double the slash, because every path below begins
	 * with one.
	 */
	public LicTokenEndpoint(String environmentURL, String locale) {
		this.environmentURL = environmentURL;
		this.locale = locale;
	}

	/**
	 * @return the localized login page; more parameters follow with '&amp;'
	 */
	public String getLoginURL() {
		// The locale is appended unencoded; the URL already has a query, so callers add parameters
		// with '&'.
		return environmentURL + "/oauth/authorize?ui_locales=" + locale;
	}

	public String getPKURL() {
		return environmentURL + "/oauth/pk";
	}

	public String getTokenURL() {
		return environmentURL + "/oauth/token";
	}

	public String getLicenseURL() {
		return environmentURL + "/license/consume";
	}

	public String getReleaseURL() {
		return environmentURL + "/license/release";
	}

	public String getLogoutURL() {
		return environmentURL + "/oauth/logout";
	}
}
