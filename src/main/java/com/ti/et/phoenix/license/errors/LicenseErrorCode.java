package com.ti.et.phoenix.license.errors;

/**
 * Codes of the licensing errors
 */
public enum LicenseErrorCode {
	/** The license server did not answer */
	TI_NETWORKFAILURE,
	/** The license information could not be saved */
	TI_STORAGEERROR,
	/** The sign-in or a token was refused */
	TI_AUTHORIZATIONREFUSED,
	/** The license was refused */
	TI_LICENSEREFUSED,
	/** The release was refused */
	TI_RELEASEREFUSED
}
