package com.ti.et.phoenix.license.exports;

import com.ti.et.phoenix.license.errors.TILicenseError;

/**
 * Implemented by the application to receive the results of licensing
 */
public interface ITILicenseListener {

	/**
	 * @param isValid <code>true</code> when licensed, <code>false</code> when nothing was done
	 */
	void validateLicenseResult(boolean isValid);

	/**
	 * @param error the error that ended licensing or a refresh
	 */
	void validateLicenseResult(TILicenseError error);
}
