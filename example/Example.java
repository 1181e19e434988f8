/*
 * Runs a console licensing session. It starts the local license server object and, with "--proxy
 * USER:PASSWORD", a proxy that becomes the JVM's HTTPS proxy, then configures LicenseConfig. A
 * LicenseMediator gets this class as listener, a windowless TextBrowser and askProxy. The
 * entitlement is printed on success, and logout and shutdown follow either way.
 */
package example;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.TILicenseError;
import com.ti.et.phoenix.license.exports.ITILicenseListener;
import com.ti.et.phoenix.license.mediator.LicenseMediator;
import com.ti.et.phoenix.license.model.EntitlementInformation;
import com.ti.et.phoenix.license.model.ProxyData;
import com.ti.et.phoenix.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.phoenix.license.utils.TIHttp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import standin.LicenseServerStandIn;
import standin.ProxyStandIn;

/**
 * An application's part: licenses a product against the license server stand-in.
 * Arguments: EMAIL [--proxy USER:PASSWORD], the latter through the proxy stand-in
 */
public class Example implements ITILicenseListener {

	/**
	 * One reader serves every prompt, so input it has buffered past a line is not lost between
	 * calls.
	 */
	private static final BufferedReader CONSOLE = new BufferedReader(new InputStreamReader(System.in));

	public static void main(String[] args) throws Exception {
		LicenseServerStandIn server = new LicenseServerStandIn();
		ProxyStandIn proxy = null;
		if ((args.length > 2) && "--proxy".equals(args[1])) {
			// Limit 2 keeps later colons in the password: "u:pa:ss" gives "u" and "pa:ss"; without
			// a colon, credentials[1] throws ArrayIndexOutOfBoundsException.
			String[] credentials = args[2].split(":", 2);
			proxy = new ProxyStandIn(credentials[0], credentials[1]);
			// These properties route later HTTPS connections through the local proxy; plain http
			// URLs are not affected.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
		}
		LicenseConfig config = LicenseConfig.getInstance();
		config.setAcctPath("target/example");
		config.setHardwareID();
		config.setProduct(() -> "example-product");

		LicenseMediator mediator = new LicenseMediator(new Example(), new TextBrowser(args[0]), Example::askProxy);
		if (mediator.initializeFlow()) {
			EntitlementInformation info = mediator.getEntitlementInformation();
			System.out.println("Licensed to " + info.getAccount() + " until " + info.getSubscriptionExpirationDate()
					+ "; session: " + info.getSessionRemainingTime());
		}
		mediator.logoutFlow();
		server.stop();
		if (proxy != null) {
			proxy.close();
		}
	}

	@Override
	public void validateLicenseResult(boolean isValid) {
		System.out.println("License result: " + isValid);
	}

	@Override
	public void validateLicenseResult(TILicenseError error) {
		System.out.println("License error: " + error.getErrorCode() + ", " + error.getErrorAction() + ", "
				+ error.getMessage());
	}

	/** The proxy dialog: asks on the console; an empty user name cancels */
	static ProxyData askProxy(boolean isLastAuthFailed) {
		try {
			System.out.print((isLastAuthFailed ? "The proxy refused them. " : "") + "Proxy user name: ");
			String userName = CONSOLE.readLine();
			System.out.print("Proxy password: ");
			// An empty line, or null at end of input, yields a user name that ProxyData.isInvalid
			// reports as invalid.
			return new ProxyData(userName, CONSOLE.readLine());
		} catch (IOException e) {
			// A console failure returns null, which the proxy dialog contract treats as a cancel.
			return null;
		}
	}

	/**
	 * The log-in dialog as a text-mode browser: loads the login page, submits its form with the email
	 * and follows the redirect to the loopback address
	 */
	public static class TextBrowser implements OAuthLogInDialogBridge {

		private final String email;

		public TextBrowser(String email) {
			this.email = email;
		}

		@Override
		public void openLogInDialog(String loginURL) {
			try {
				String page = read(new URL(loginURL).openConnection());
				URL action = new URL(new URL(loginURL), page.replaceFirst("(?s).*action=\"([^\"]*)\".*", "$1"));
				HttpURLConnection submit = (HttpURLConnection) action.openConnection();
				// Redirects stay unfollowed so the Location header, pointing at the loopback
				// listener, can be requested separately.
				submit.setInstanceFollowRedirects(false);
				submit.setDoOutput(true);
				try (OutputStream out = submit.getOutputStream()) {
					out.write(TIHttp.form("email", email).getBytes(StandardCharsets.UTF_8));
				}
				// Requesting the redirect target hands the code to the sign-in listener; its reply
				// page is printed.
				System.out.println("Login with '" + email + "': "
						+ read(new URL(submit.getHeaderField("Location")).openConnection()));
			} catch (IOException e) {
				System.out.println("Sign-in page failed: " + e);
			}
		}

		@Override
		public void closeLogInDialog() {
			System.out.println("Login dialog closed");
		}

		private static String read(URLConnection connection) throws IOException {
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
	}
}
