package com.ti.et.phoenix.license.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.ti.et.phoenix.license.errors.LicenseErrorAction;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.model.PKData;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RS256 verification of the server's tokens with java-jwt; expiry is judged by the callers
 */
public class JWTDecoderImplementation {

	/**
	 * Null until initializeVerification succeeds; decode then fails with a NullPointerException
	 * that is reported as TI_AUTHORIZATIONREFUSED.
	 */
	private Algorithm algorithm;

	/**
	 * @return false when the server's public key is not a base64 X.509 RSA key
	 */
	public boolean initializeVerification(PKData pkData) {
		try {
			byte[] key = Base64.getDecoder().decode(pkData.getPublicKey());
			// A non-RSA key fails the cast, and ClassCastException is a RuntimeException, so that
			// also gives false. With no private key, this algorithm can only verify.
			algorithm = Algorithm.RSA256((RSAPublicKey) KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(key)), null);
			return true;
		} catch (GeneralSecurityException | RuntimeException e) {
			return false;
		}
	}

	/**
	 * @return the verified token's claims as JSON
	 * @throws TILicenseException TI_AUTHORIZATIONREFUSED when the server did not sign it
	 */
	public String decode(String token) throws TILicenseException {
		try {
			DecodedJWT jwt = JWT.decode(token);
			// This checks only the signature; exp and the other time claims are not judged here.
			algorithm.verify(jwt);
			// The payload is base64url without padding, which the URL decoder accepts.
			return new String(Base64.getUrlDecoder().decode(jwt.getPayload()), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			throw new TILicenseException(LicenseErrorCode.TI_AUTHORIZATIONREFUSED, "Token not verified: " + e.getMessage(),
					LicenseErrorAction.SIGNOUT_ACTION);
		}
	}
}
