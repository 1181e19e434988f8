package standin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.ti.et.phoenix.license.utils.TIHttp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the license server, which cannot be had here: HTTPS on 127.0.0.1:443 with a
 * certificate for license.example and license-staging.example, made by keytool when missing. The
 * sign-in is a plain stand-in: the login page takes an email, codes and refresh tokens give RS256
 * access tokens signed with a key pair made at start. The licence part always refuses.
 */
public final class LicenseServerStandIn {

	private static final Path KEY_STORE = Paths.get("target", "standin.p12");
	private static final String PASSWORD = "changeit";

	/** Method and path of each request, in order */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
	private final KeyPair keyPair;
	private final HttpsServer server;

	/**
	 * Starts the stand-in, making its certificate when missing
	 */
	public LicenseServerStandIn() throws Exception {
		if (!Files.exists(KEY_STORE)) {
			Files.createDirectories(KEY_STORE.getParent());
			Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-keyalg", "RSA", "-alias", "standin", "-dname", "CN=license.example", "-ext",
					"SAN=dns:license.example,dns:license-staging.example", "-validity", "3650", "-storetype", "PKCS12",
					"-keystore", KEY_STORE.toString(), "-storepass", PASSWORD).inheritIO().start();
			if (keytool.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(KeyStore.getInstance(KEY_STORE.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		handle("/oauth/authorize", this::authorize);
		handle("/oauth/pk", exchange -> reply(exchange, 200, "{\"public_key\":\""
				+ Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()) + "\"}"));
		handle("/oauth/token", this::token);
		handle("/oauth/logout", exchange -> reply(exchange,
				(refreshTokens.remove(value(body(exchange), "token")) != null) ? 200 : 400, ""));
		handle("/license", exchange -> reply(exchange, 403, "{\"error\":\"no license: refused by the stand-in\"}"));
		server.start();
	}

	/**
	 * Stops the stand-in
	 */
	public void stop() {
		server.stop(0);
	}

	private void handle(String path, HttpHandler handler) {
		server.createContext(path, exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			handler.handle(exchange);
		});
	}

	/** The login page; its form posts the email and is answered with a redirect */
	private void authorize(HttpExchange exchange) throws IOException {
		if ("GET".equals(exchange.getRequestMethod())) {
			reply(exchange, 200, "<form method=\"post\" action=\"" + exchange.getRequestURI()
					+ "\">Email <input name=\"email\"> <button>Sign in</button></form>");
			return;
		}
		String email = value(body(exchange), "email");
		String code = UUID.randomUUID().toString();
		codes.put(code, email);
		exchange.getResponseHeaders().set("Location", value(exchange.getRequestURI().getRawQuery(), "redirect_uri")
				+ (email.isEmpty() ? "?error=access_denied" : "?code=" + code));
		reply(exchange, 302, "");
	}

	/** Exchanges a code or a refresh token for tokens */
	private void token(HttpExchange exchange) throws IOException {
		String form = body(exchange);
		boolean isCode = "authorization_code".equals(value(form, "grant_type"));
		String refreshToken = isCode ? UUID.randomUUID().toString() : value(form, "refresh_token");
		String email = isCode ? codes.remove(value(form, "code")) : refreshTokens.get(refreshToken);
		if ((email == null) || email.isEmpty()) {
			reply(exchange, 400, "{\"error\":\"invalid_grant\"}");
			return;
		}
		refreshTokens.put(refreshToken, email);
		Instant now = Instant.now();
		String accessToken = JWT.create().withClaim("email", email).withIssuedAt(now)
				.withExpiresAt(now.plusSeconds(3600))
				.sign(Algorithm.RSA256((RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate()));
		reply(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + refreshToken
				+ "\",\"expires_in\":3600}");
	}

	private static String value(String form, String name) {
		return Objects.toString(TIHttp.formValue(form, name), "");
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
