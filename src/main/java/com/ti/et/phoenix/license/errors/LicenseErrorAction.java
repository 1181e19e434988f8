package com.ti.et.phoenix.license.errors;

/**
 * What the application is asked to do after a licensing error
 */
public enum LicenseErrorAction {
	/**
	 * In the code shown, unreadable answers and listener failures ask CLOSE_ACTION and unverified
	 * tokens ask SIGNOUT_ACTION.
	 */
	CLOSE_ACTION, SIGNOUT_ACTION, NO_ACTION
}
