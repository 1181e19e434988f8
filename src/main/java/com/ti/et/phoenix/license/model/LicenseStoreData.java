/*
 * Single process-wide holder of the current tokens, license and server key, passing tokens and
 * license on to one EntitlementInformation. Data setters and getters lock the instance, so the
 * refresh thread and the mediator see whole updates. tokenUpdated records a token refresh until
 * restoreTokenUpdated clears it.
 */
package com.ti.et.phoenix.license.model;

import java.time.Instant;

/**
 * Process-wide store of the current session
 */
public class LicenseStoreData {

	private static final LicenseStoreData INSTANCE = new LicenseStoreData();

	/**
	 * Final and returned as is by getEntitlementInformation, so a caller's reference reflects
	 * later updates made here.
	 */
	private final EntitlementInformation entitlementInformation = new EntitlementInformation();
	private AuthTokenData authTokenData;
	private LicenseData licenseData;
	private PKData pkData;
	private boolean tokenUpdated;

	private LicenseStoreData() {
	}

	public static LicenseStoreData getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores a whole session
	 */
	public synchronized void setData(AuthTokenData authTokenData, LicenseData licenseData, PKData pkData) {
		this.authTokenData = authTokenData;
		entitlementInformation.updateAuthTokenData(authTokenData);
		// Going through setLicenseData keeps the entitlement in step with the license.
		setLicenseData(licenseData);
		this.pkData = pkData;
	}

	/**
	 * Stores refreshed tokens and marks them updated
	 */
	public synchronized void setAuthTokenData(AuthTokenData authTokenData) {
		// Re-passing the current license and key changes only the tokens; the monitor is
		// reentrant, so this nested synchronized call does not block.
		setData(authTokenData, licenseData, pkData);
		tokenUpdated = true;
	}

	/**
	 * Stores a new license
	 */
	public synchronized void setLicenseData(LicenseData licenseData) {
		this.licenseData = licenseData;
		entitlementInformation.updateLicenseData(licenseData);
	}

	public synchronized AuthTokenData getAuthTokenData() {
		return authTokenData;
	}

	public synchronized LicenseData getLicenseData() {
		return licenseData;
	}

	public synchronized PKData getPKData() {
		return pkData;
	}

	public synchronized boolean isTokenUpdated() {
		return tokenUpdated;
	}

	/**
	 * Clears the mark of updated tokens
	 */
	public synchronized void restoreTokenUpdated() {
		tokenUpdated = false;
	}

	/**
	 * Records the time of the last license refresh
	 */
	public void setLastRefreshTime(Instant lastRefresh) {
		entitlementInformation.setLastRefresh(lastRefresh);
	}

	public EntitlementInformation getEntitlementInformation() {
		return entitlementInformation;
	}
}
