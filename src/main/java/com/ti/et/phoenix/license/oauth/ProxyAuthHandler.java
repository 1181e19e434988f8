package com.ti.et.phoenix.license.oauth;

import com.ti.et.phoenix.license.model.ProxyData;
import com.ti.et.phoenix.license.oauth.ui.OAuthProxyDialogBridge;

/**
 * Asks the application for proxy credentials
 */
public class ProxyAuthHandler {

	private final OAuthProxyDialogBridge proxyDialogBridge;

	public ProxyAuthHandler(OAuthProxyDialogBridge proxyDialogBridge) {
		this.proxyDialogBridge = proxyDialogBridge;
	}

	/**
	 * @param isLastAuthFailed <code>true</code> when the proxy refused the last credentials
	 * @return ProxyData, or null when the dialog was cancelled
	 */
	public ProxyData obtainProxyAuthInformation(boolean isLastAuthFailed) {
		// Called again with true after a refusal; null means the dialog was cancelled.
		return proxyDialogBridge.showProxyDialog(isLastAuthFailed);
	}
}
