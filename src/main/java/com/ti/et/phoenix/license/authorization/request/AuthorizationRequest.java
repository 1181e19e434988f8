/*
 * Builds the form body that trades a sign-in's authorization code at the token endpoint, combining
 * LoginData with the configured client id.
 */
package com.ti.et.phoenix.license.authorization.request;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.model.LoginData;
import com.ti.et.phoenix.license.utils.TIHttp;

/**
 * Authorization-code grant for the token endpoint
 */
public class AuthorizationRequest {

	private final LoginData loginData;

	public AuthorizationRequest(LoginData loginData) {
		this.loginData = loginData;
	}

	/**
	 * @return the grant as a form
	 */
	public String toForm() {
		// The redirect_uri repeats the one LoginHandler sent with the login request, as the code
		// exchange requires.
		return TIHttp.form("grant_type", "authorization_code", "code", loginData.getCode(), "redirect_uri",
				loginData.getRedirectURI(), "client_id", LicenseConfig.getInstance().getClientId());
	}
}
