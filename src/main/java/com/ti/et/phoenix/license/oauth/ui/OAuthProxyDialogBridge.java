package com.ti.et.phoenix.license.oauth.ui;

import com.ti.et.phoenix.license.model.ProxyData;

/**
 * Implemented by the application to ask the user for proxy credentials
 */
public interface OAuthProxyDialogBridge {

	/**
	 * @param isLastAuthFailed <code>true</code> when the proxy refused the last credentials
	 * @return ProxyData, or null when cancelled
	 */
	ProxyData showProxyDialog(boolean isLastAuthFailed);
}
