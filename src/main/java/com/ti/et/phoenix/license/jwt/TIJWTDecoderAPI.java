package com.ti.et.phoenix.license.jwt;

import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.model.PKData;

/**
 * Token verification of the license library, through the installed implementation
 */
public final class TIJWTDecoderAPI {

	/**
	 * Null until init; the same instance keeps the key set by initializeVerification, so decode
	 * must use it too.
	 */
	private static JWTDecoderImplementation implementation;

	private TIJWTDecoderAPI() {
	}

	/**
	 * Installs the implementation
	 */
	public static void init(JWTDecoderImplementation decoderImplementation) {
		implementation = decoderImplementation;
	}

	/**
	 * @return false when the server's public key cannot be used
	 */
	public static boolean initializeVerification(PKData pkData) {
		// Must succeed before any decode, because AuthTokenData and LicenseData parsing verify
		// through it.
		return implementation.initializeVerification(pkData);
	}

	/**
	 * @return the verified token's claims as JSON
	 */
	public static String decode(String token) throws TILicenseException {
		return implementation.decode(token);
	}
}
