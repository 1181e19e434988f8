package com.ti.et.phoenix.license.model;

import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.json.TIJsonAPI;
import com.ti.et.phoenix.license.jwt.TIJWTDecoderAPI;

/**
 * Tokens of the token endpoint, with the issue time and email of the access token
 */
public class AuthTokenData {

	private String accessToken;
	private String refreshToken;
	private long expiresIn;
	/**
	 * iat and email come only from the verified access token, never from the outer JSON.
	 */
	private long iat;
	private String email;

	/**
	 * Reads a token endpoint answer (also the saved form) with the verified access token's claims
	 */
	public static AuthTokenData fromJson(String json) throws TILicenseException {
		AuthTokenData data = TIJsonAPI.fromJson(json, AuthTokenData.class);
		// The claims are read into this same class, but only iat and email are copied. A saved
		// session is verified again on load, and any failure throws before a field is used.
		AuthTokenData claims = TIJsonAPI.fromJson(TIJWTDecoderAPI.decode(data.accessToken), AuthTokenData.class);
		data.iat = claims.iat;
		data.email = claims.email;
		return data;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public long getExpiresIn() {
		return expiresIn;
	}

	public long getIssuedAt() {
		return iat;
	}

	public String getEmail() {
		return email;
	}
}
