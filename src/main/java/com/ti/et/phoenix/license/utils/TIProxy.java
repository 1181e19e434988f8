package com.ti.et.phoenix.license.utils;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.model.ProxyData;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;

/**
 * Proxy settings of the calls to the license server
 */
public final class TIProxy {

	private TIProxy() {
	}

	/**
	 * Turns on the system proxy lookup and lets Basic proxy credentials reach HTTPS tunnels. Runs
	 * inside LicenseConfig's constructor, so it must not call LicenseConfig.getInstance()
	 */
	public static void setHttpProxy() {
		// The JDK disables Basic for HTTPS tunnels by default; the empty list below re-enables it.
		System.setProperty("java.net.useSystemProxies", "true");
		// Read once, when the JDK's HTTP classes load
		System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
	}

	/**
	 * @return true when a proxy is selected for the environment URL
	 */
	public static boolean isProxyUsed() {
		// select returns a DIRECT entry when there is no proxy, so only a non-DIRECT entry counts.
		// A malformed URL throws IllegalArgumentException.
		return ProxySelector.getDefault().select(URI.create(LicenseConfig.getInstance().getEnvironmentURL()))
				.stream().anyMatch(proxy -> proxy.type() != Proxy.Type.DIRECT);
	}

	/**
	 * @return true when the proxy answers 407 to a request for the environment URL
	 */
	public static boolean isProxyAuthRequired() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(
					LicenseConfig.getInstance().getEnvironmentURL()).openConnection();
			// HEAD avoids a body. Any IOException, such as no network, reads as no proxy
			// authentication.
			connection.setRequestMethod("HEAD");
			return connection.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Answers the proxy's challenges with the user's credentials
	 */
	public static void setAuthenticator(ProxyData proxyData) {
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Credentials go only to proxy challenges. A server challenge gets null, so the
				// user's proxy password never reaches the license server.
				return (getRequestorType() == RequestorType.PROXY)
						? new PasswordAuthentication(proxyData.getUserName(), proxyData.getPassword().toCharArray())
						: null;
			}
		});
	}
}
