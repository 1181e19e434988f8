package com.ti.et.phoenix.license.exceptions;

import com.ti.et.phoenix.license.errors.LicenseErrorAction;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;

/**
 * Failure of a licensing step, with the action asked of the application
 */
public class TILicenseException extends Exception {

	/**
	 * A refused authorization or license, or any other failure
	 */
	public enum LicenseErrorType {
		ENTITLEMENT_ERROR, GENERAL_ERROR
	}

	/**
	 * Not final, so a catcher can change the code or action with the setters before passing the
	 * exception on.
	 */
	private LicenseErrorCode errorCode;
	private LicenseErrorAction errorAction;

	public TILicenseException(LicenseErrorCode errorCode, String message, LicenseErrorAction errorAction) {
		super(message);
		this.errorCode = errorCode;
		this.errorAction = errorAction;
	}

	public LicenseErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(LicenseErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public LicenseErrorAction getErrorAction() {
		return errorAction;
	}

	public void setErrorAction(LicenseErrorAction errorAction) {
		this.errorAction = errorAction;
	}

	/**
	 * Every refusal of the license server is an entitlement error
	 * 
	 * @return LicenseErrorType
	 */
	public LicenseErrorType getErrorType() {
		// Any other code, a null code included, counts as an entitlement error, and so does any
		// new code unless it is added here.
		return ((errorCode == LicenseErrorCode.TI_NETWORKFAILURE) || (errorCode == LicenseErrorCode.TI_STORAGEERROR))
				? LicenseErrorType.GENERAL_ERROR : LicenseErrorType.ENTITLEMENT_ERROR;
	}
}
