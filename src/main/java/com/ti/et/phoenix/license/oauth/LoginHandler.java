package com.ti.et.phoenix.license.oauth;

import com.sun.net.httpserver.HttpServer;
import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.LicenseErrorAction;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.model.LoginData;
import com.ti.et.phoenix.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.phoenix.license.utils.TIHttp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

/**
 * OAuth sign-in: the bridge shows the login page, whose redirect brings the authorization code to
 * a listener on the loopback address
 */
public class LoginHandler {

	private final OAuthLogInDialogBridge logInBridge;
	private final boolean isUIFlow;

	public LoginHandler(OAuthLogInDialogBridge logInBridge, boolean isUIFlow) {
		this.logInBridge = logInBridge;
		this.isUIFlow = isUIFlow;
	}

	/**
	 * Runs the sign-in
	 * 
	 * @return LoginData, or null when the dialog closed without a code or no web UI is used
	 * @throws TILicenseException TI_NETWORKFAILURE when the loopback listener cannot start
	 */
	public LoginData obtainOAuthInformation() throws TILicenseException {
		// Without a web UI no sign-in is tried, and the caller gets null as for a closed dialog.
		if (!isUIFlow) {
			return null;
		}
		LicenseConfig config = LicenseConfig.getInstance();
		AtomicReference<String> code = new AtomicReference<>();
		HttpServer server = null;
		try {
			// This one string goes to the login page and, through LoginData, to the token request;
			// its trailing slash matches the "/" context.
			String redirectURI = LicenseConfig.LOCAL_LOOPBACK_URL + ":" + config.getPort() + "/";
			// Binds only the loopback host at the configured port, and a backlog of 0 means the
			// system default. A port already in use throws IOException, reported below.
			server = HttpServer.create(
					new InetSocketAddress(URI.create(LicenseConfig.LOCAL_LOOPBACK_URL).getHost(), config.getPort()), 0);
			server.createContext("/", exchange -> {
				// compareAndSet keeps the first code, so later requests to the listener cannot
				// replace it.
				code.compareAndSet(null, TIHttp.formValue(exchange.getRequestURI().getRawQuery(), "code"));
				byte[] page = "The sign-in has ended; this window can be closed.".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, page.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(page);
				}
				// The dialog is closed only after the answer page has been sent.
				logInBridge.closeLogInDialog();
			});
			// Started before the dialog opens so that the redirect never reaches a closed port.
			server.start();
			// openLogInDialog returns once the dialog is closed, so the code is read only after
			// that.
			logInBridge.openLogInDialog(config.obtainLoginEndpointToken() + "&" + TIHttp.form("response_type", "code",
					"client_id", config.getClientId(), "redirect_uri", redirectURI));
			return (code.get() == null) ? null : new LoginData(code.get(), redirectURI);
		} catch (IOException e) {
			throw new TILicenseException(LicenseErrorCode.TI_NETWORKFAILURE, "Sign-in listener failed: " + e.getMessage(),
					LicenseErrorAction.CLOSE_ACTION);
		} finally {
			if (server != null) {
				// Stopped on every path without delay; a later redirect finds no listener.
				server.stop(0);
			}
		}
	}
}
