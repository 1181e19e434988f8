package com.ti.et.phoenix.license.exceptions;

/**
 * Failure of a sign-in or logout call
 */
public class OAuthException extends Exception {

	/**
	 * Only a message is kept; LogoutHandler passes on the message of the TILicenseException it
	 * caught.
	 */
	public OAuthException(String message) {
		super(message);
	}
}
