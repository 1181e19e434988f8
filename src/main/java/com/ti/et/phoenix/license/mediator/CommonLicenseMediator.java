package com.ti.et.phoenix.license.mediator;

import com.ti.et.phoenix.license.authorization.request.AuthorizationRequest;
import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.errors.TILicenseError;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.model.AuthTokenData;
import com.ti.et.phoenix.license.model.LicenseData;
import com.ti.et.phoenix.license.model.LicenseStoreData;
import com.ti.et.phoenix.license.storage.LicenseStorageHandler;
import com.ti.et.phoenix.license.utils.TIHttp;

import java.time.Instant;

/**
 * License server actions shared by the mediator and the refresh process
 */
public class CommonLicenseMediator {

	/**
	 * Saves the session of LicenseStoreData for this machine
	 * 
	 * @return false when it cannot be saved
	 */
	public boolean saveLicenseInformationAction(LicenseStorageHandler storageHandler) {
		// The hardware ID ties the saved session to this machine.
		return storageHandler.saveLicenseInfo(LicenseConfig.getInstance().getHardwareID());
	}

	/**
	 * Deletes the saved session
	 * 
	 * @return false when it is still there
	 */
	public boolean deleteLicenseInformationAction(LicenseStorageHandler storageHandler) {
		return storageHandler.deleteLicenseInfo();
	}

	/**
	 * @return the error handed to the application for this exception
	 */
	public TILicenseError createLicenseError(TILicenseException e) {
		return new TILicenseError(e.getErrorCode(), e.getErrorAction(), e.getMessage());
	}

	/**
	 * Exchanges the authorization code for tokens
	 */
	public AuthTokenData authorizationAction(AuthorizationRequest request) throws TILicenseException {
		return requestTokens(request.toForm());
	}

	/**
	 * Asks for a license of the product for this machine
	 */
	public LicenseData licenseConsumptionAction(AuthTokenData authTokenData) throws TILicenseException {
		LicenseConfig config = LicenseConfig.getInstance();
		// A refusal here is TI_LICENSEREFUSED, and the returned license token must verify in
		// LicenseData.fromJson.
		return LicenseData.fromJson(TIHttp.request(config.obtainLicenseEndpoint(), authTokenData.getAccessToken(),
				TIHttp.form("feature", config.getFeatureName(), "hwid", config.getHardwareID().getHWIDString()),
				LicenseErrorCode.TI_LICENSEREFUSED));
	}

	/**
	 * Refreshes the tokens and stores them
	 */
	public AuthTokenData refreshAuthorizationAction(AuthTokenData authTokenData) throws TILicenseException {
		// The old refresh token is sent; the answer replaces the stored tokens and sets the
		// token-updated mark.
		AuthTokenData refreshed = requestTokens(TIHttp.form("grant_type", "refresh_token", "refresh_token",
				authTokenData.getRefreshToken(), "client_id", LicenseConfig.getInstance().getClientId()));
		LicenseStoreData.getInstance().setAuthTokenData(refreshed);
		return refreshed;
	}

	/**
	 * Asks for a new license and stores it
	 */
	public void refreshLicenseAction(AuthTokenData authTokenData) throws TILicenseException {
		// Uses the tokens as given, so callers refresh them first when checkAuthorizationRefresh
		// says so.
		LicenseStoreData.getInstance().setLicenseData(licenseConsumptionAction(authTokenData));
	}

	/**
	 * @return true when the access token is expired at now or runs out before the license's refresh
	 *         time
	 */
	public boolean checkAuthorizationRefresh(AuthTokenData authTokenData, LicenseData licenseData, Instant now) {
		// Example: iat 1000 plus expiresIn 3600 gives 4600; with now at 2000 and RFR at 5000 a
		// refresh is due, because 4600 < 5000.
		long accessExpiry = authTokenData.getIssuedAt() + authTokenData.getExpiresIn();
		// With <= the token is refreshed even when it expires at exactly the current second.
		return (accessExpiry <= now.getEpochSecond()) || (accessExpiry < licenseData.getRFR());
	}

	private AuthTokenData requestTokens(String form) throws TILicenseException {
		// Both grants go to this one endpoint; any refusal is TI_AUTHORIZATIONREFUSED, and the new
		// access token must verify.
		return AuthTokenData.fromJson(TIHttp.request(LicenseConfig.getInstance().obtainTokenEndpoint(), null, form,
				LicenseErrorCode.TI_AUTHORIZATIONREFUSED));
	}
}
