package com.ti.et.phoenix.license.errors;

/**
 * Codes of the licensing errors: no answer, a failed save, and the server's refusals
 */
public enum LicenseErrorCode {
	/**
	 * getErrorType counts the first two codes as general errors and every other code as an
	 * entitlement error.
	 */
	TI_NETWORKFAILURE, TI_STORAGEERROR, TI_AUTHORIZATIONREFUSED, TI_LICENSEREFUSED, TI_RELEASEREFUSED
}
