/*
 * Immutable result handed to ITILicenseListener.validateLicenseResult: an error code, the action
 * asked of the application, and a message. CommonLicenseMediator.createLicenseError copies all
 * three from a TILicenseException.
 */
package com.ti.et.phoenix.license.errors;

/**
 * Licensing error handed to the application
 */
public class TILicenseError {

	private final LicenseErrorCode errorCode;
	private final LicenseErrorAction errorAction;
	private final String message;

	public TILicenseError(LicenseErrorCode errorCode, LicenseErrorAction errorAction, String message) {
		this.errorCode = errorCode;
		this.errorAction = errorAction;
		this.message = message;
	}

	public LicenseErrorCode getErrorCode() {
		return errorCode;
	}

	public LicenseErrorAction getErrorAction() {
		return errorAction;
	}

	public String getMessage() {
		return message;
	}
}
