package com.ti.et.phoenix.license.json;

import com.ti.et.phoenix.license.errors.LicenseErrorAction;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.exceptions.TILicenseException;

/**
 * JSON of the license library, through the installed implementation
 */
public final class TIJsonAPI {

	/**
	 * Must be set by init before use; toJson throws NullPointerException until then.
	 */
	private static TIJsonImplementation implementation;

	private TIJsonAPI() {
	}

	/**
	 * Installs the implementation
	 */
	public static void init(TIJsonImplementation jsonImplementation) {
		implementation = jsonImplementation;
	}

	/**
	 * @throws TILicenseException TI_NETWORKFAILURE when the JSON cannot be read
	 */
	public static <T> T fromJson(String json, Class<T> type) throws TILicenseException {
		try {
			return implementation.fromJson(json, type);
		} catch (RuntimeException e) {
			throw new TILicenseException(LicenseErrorCode.TI_NETWORKFAILURE, "Unreadable answer: " + e.getMessage(),
					LicenseErrorAction.CLOSE_ACTION);
		}
	}

	/**
	 * Writes an object as JSON
	 */
	public static String toJson(Object value) {
		return implementation.toJson(value);
	}
}
