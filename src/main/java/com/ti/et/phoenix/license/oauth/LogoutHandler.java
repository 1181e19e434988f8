package com.ti.et.phoenix.license.oauth;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.exceptions.OAuthException;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.model.AuthTokenData;
import com.ti.et.phoenix.license.model.LicenseStoreData;
import com.ti.et.phoenix.license.utils.TIHttp;

/**
 * Ends the stored session at the license server by revoking its refresh token
 */
public class LogoutHandler {

	/**
	 * @throws OAuthException when there is no session or the server does not revoke it
	 */
	public void obtainOAuthInformation() throws OAuthException {
		// Only reads the store; neither the store nor the saved session is cleared here.
		AuthTokenData authTokenData = LicenseStoreData.getInstance().getAuthTokenData();
		if (authTokenData == null) {
			throw new OAuthException("No session to log out");
		}
		LicenseConfig config = LicenseConfig.getInstance();
		try {
			// The refresh token is revoked; the answer body is ignored, and only a failure counts.
			TIHttp.request(config.obtainLogoutEndpoint(), null, TIHttp.form("token", authTokenData.getRefreshToken(),
					"client_id", config.getClientId()), LicenseErrorCode.TI_AUTHORIZATIONREFUSED);
		} catch (TILicenseException e) {
			// The error code and action are dropped; only the message goes on.
			throw new OAuthException(e.getMessage());
		}
	}
}
