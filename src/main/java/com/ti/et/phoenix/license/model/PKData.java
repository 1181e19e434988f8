package com.ti.et.phoenix.license.model;

/**
 * The license server's public key, base64 X.509
 */
public class PKData {

	/**
	 * Decoded in JWTDecoderImplementation; any other format makes initializeVerification return
	 * false.
	 */
	private final String publicKey;

	public PKData(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPublicKey() {
		return publicKey;
	}
}
