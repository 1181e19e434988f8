package com.ti.et.phoenix.license.model;

import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.json.TIJsonAPI;
import com.ti.et.phoenix.license.jwt.TIJWTDecoderAPI;

import java.time.Instant;

/**
 * The license token and its claims, in epoch seconds
 */
public class LicenseData {

	private String licenseToken;
	private long iat;
	private long exp;
	private long rfr;
	private long ibb;
	private long ibe;

	/**
	 * Reads a license endpoint answer (also the saved form) with the verified license token's claims
	 */
	public static LicenseData fromJson(String json) throws TILicenseException {
		// Only license_token is taken from the outer JSON; every time value comes from the
		// verified token's claims.
		String token = TIJsonAPI.fromJson(json, LicenseData.class).licenseToken;
		LicenseData data = TIJsonAPI.fromJson(TIJWTDecoderAPI.decode(token), LicenseData.class);
		// The token is set again so the object can be saved and read back.
		data.licenseToken = token;
		return data;
	}

	public String getLicenseToken() {
		return licenseToken;
	}

	public long getIAT() {
		return iat;
	}

	/**
	 * @return end of the offline session
	 */
	public long getEXP() {
		return exp;
	}

	/**
	 * @return time of the next refresh
	 */
	public long getRFR() {
		return rfr;
	}

	/**
	 * @return subscription begin
	 */
	public long getIBB() {
		return ibb;
	}

	/**
	 * @return subscription end
	 */
	public long getIBE() {
		return ibe;
	}

	/**
	 * @return true once the offline session has ended
	 */
	public boolean isOffSessExp() {
		// The check is inclusive, so at exactly exp the session counts as ended.
		return Instant.now().getEpochSecond() >= exp;
	}
}
