package com.ti.et.phoenix.license.oauth.ui;

/**
 * Implemented by the application to show the sign-in web page
 */
public interface OAuthLogInDialogBridge {

	/**
	 * Shows the sign-in page and returns once the dialog is closed
	 * 
	 * @param loginURL the page to show
	 */
	void openLogInDialog(String loginURL);

	/**
	 * Closes the sign-in dialog
	 */
	void closeLogInDialog();
}
