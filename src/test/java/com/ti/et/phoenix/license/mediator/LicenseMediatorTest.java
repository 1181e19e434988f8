package com.ti.et.phoenix.license.mediator;

import static com.ti.et.phoenix.license.errors.LicenseErrorCode.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.ti.et.phoenix.license.authorization.request.AuthorizationRequest;
import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.LicenseErrorAction;
import com.ti.et.phoenix.license.errors.TILicenseError;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.exports.ITILicenseListener;
import com.ti.et.phoenix.license.json.TIJsonAPI;
import com.ti.et.phoenix.license.jwt.PublicKeyHandler;
import com.ti.et.phoenix.license.model.AuthTokenData;
import com.ti.et.phoenix.license.model.EntitlementInformation;
import com.ti.et.phoenix.license.model.LicenseData;
import com.ti.et.phoenix.license.model.LicenseStoreData;
import com.ti.et.phoenix.license.model.PKData;
import com.ti.et.phoenix.license.model.ProxyData;
import com.ti.et.phoenix.license.oauth.LoginHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import example.Example.TextBrowser;
import standin.LicenseServerStandIn;
import standin.ProxyStandIn;

public class LicenseMediatorTest implements ITILicenseListener {

	/**
	 * Typed into the login form by TextBrowser; the server puts it in the access token's email
	 * claim, and the entitlement test expects it back as the account.
	 */
	private static final String EMAIL = "someone@example.com";
	/**
	 * Where the file lands once clean() sets the acct path to target/test, since getAcctPath
	 * appends actdata/actdata.properties (see acctPathAddsTheSeparatorOnlyWhenMissing).
	 */
	private static final Path ACTDATA = Paths.get("target", "test", "actdata", "actdata.properties");
	/**
	 * Shared by all tests; releaseIsRefusedOrKeepsTheDataWithoutAnAnswer stops it and starts a new
	 * one, which has a new signing key pair.
	 */
	private static LicenseServerStandIn server;

	/**
	 * Holds Booleans and TILicenseErrors in arrival order, since callbacks may come from another
	 * thread; tests read it with poll and a timeout, never with take.
	 */
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

	@Override
	public void validateLicenseResult(boolean isValid) {
		results.add(isValid);
	}

	@Override
	public void validateLicenseResult(TILicenseError error) {
		results.add(error);
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new LicenseServerStandIn();
		LicenseConfig.getInstance().setHardwareID();
		LicenseConfig.getInstance().setProduct(() -> "test-product");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	@Before
	public void clean() throws Exception {
		// Reset each time because acctPathAddsTheSeparatorOnlyWhenMissing leaves the config
		// pointing elsewhere.
		LicenseConfig.getInstance().setAcctPath(Paths.get("target", "test").toString());
		Files.deleteIfExists(ACTDATA);
		server.requests.clear();
	}

	private LicenseMediator mediator(String email) {
		// An empty email makes the server redirect with error=access_denied instead of a code,
		// which the tests use to end a flow at the login page.
		return new LicenseMediator(this, new TextBrowser(email), isLastAuthFailed -> null);
	}

	private TILicenseError error() throws InterruptedException {
		// Gives null after 10 s without a callback, and the cast fails if a Boolean arrived
		// instead, so a wrong result fails the test at once.
		return (TILicenseError) results.poll(10, SECONDS);
	}

	/** Stores a session: tokens of a real sign-in at the stand-in and a license made of claims */
	private AuthTokenData session(long refreshIn) throws Exception {
		PKData pkData = new PublicKeyHandler().initPublicKey();
		// The key comes from the running server, so tokens it signs verify; it is fetched again on
		// each call because a restarted server has a new key pair.
		assertTrue(LicenseConfig.getInstance().initializeJWTDecoder(pkData));
		AuthTokenData authData = new CommonLicenseMediator().authorizationAction(
				new AuthorizationRequest(new LoginHandler(new TextBrowser(EMAIL), true).obtainOAuthInformation()));
		long now = Instant.now().getEpochSecond();
		// exp is 93,810 s ahead: 86,400 + 7,200 + 180 + 30, so the remaining time reads 1 days 2
		// hours 3 minutes with a 30 s margin for the test to run; rfr sets when the refresh is
		// due.
		LicenseStoreData.getInstance().setData(authData, TIJsonAPI.fromJson("{\"iat\":" + now + ",\"exp\":"
				+ (now + 93_810) + ",\"rfr\":" + (now + refreshIn) + ",\"ibe\":1893499200}", LicenseData.class), pkData);
		// Drops the sign-in requests so callers assert only on their own.
		server.requests.clear();
		return authData;
	}

	@Test
	public void firstLaunchSignsInAndReportsTheRefusedLicense() throws Exception {
		assertFalse(mediator(EMAIL).initializeFlow());
		TILicenseError error = error();
		assertEquals(TI_LICENSEREFUSED, error.getErrorCode());
		assertEquals(LicenseErrorAction.CLOSE_ACTION, error.getErrorAction());
		// The exact order of the first launch: login page, form post, public key, code exchange,
		// then the license request that the server's /license context answers with 403.
		assertEquals(List.of("GET /oauth/authorize", "POST /oauth/authorize", "GET /oauth/pk", "POST /oauth/token",
				"POST /license/consume"), server.requests);
		// A refused license leaves nothing saved.
		assertFalse(Files.exists(ACTDATA));
	}

	@Test
	public void loginClosedWithoutSigningInGivesFalse() throws Exception {
		// The sign-in is denied, so the listener gets false and not an error.
		assertFalse(mediator("").initializeFlow());
		assertEquals(false, results.poll(10, SECONDS));
	}

	@Test
	public void signsInThroughTheAuthenticatingProxy() throws Exception {
		List<Boolean> asked = new ArrayList<>();
		// First call: the empty user cancels. Second call: the wrong password draws a 407, then
		// the right one is sent, so asked collects false, false, true.
		Iterator<ProxyData> answers = List.of(new ProxyData("", ""), new ProxyData("bob", "wrong"),
				new ProxyData("bob", "secret")).iterator();
		try (ProxyStandIn proxy = new ProxyStandIn("bob", "secret")) {
			// These JDK properties point HTTPS at the proxy for this test only; the finally block
			// clears them so other tests connect directly.
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(proxy.getPort()));
			LicenseMediator mediator = new LicenseMediator(this, new TextBrowser(EMAIL), isLastAuthFailed -> {
				asked.add(isLastAuthFailed);
				return answers.next();
			});
			// An empty user name cancels before any login page
			assertFalse(mediator.initializeFlow());
			assertEquals(false, results.poll(10, SECONDS));
			// The cancel comes before any request reaches the server.
			assertTrue(server.requests.isEmpty());

			mediator.initializeFlow();
			// Getting this far means the Basic credentials reached the CONNECT tunnel, which
			// TIProxy allows by clearing jdk.http.auth.tunneling.disabledSchemes.
			assertEquals(TI_LICENSEREFUSED, error().getErrorCode());
			assertEquals(List.of(false, false, true), asked);
			assertTrue(server.requests.contains("POST /oauth/token"));
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
	}

	@Test
	public void unusableSavedSessionIsDeletedAndFirstLaunchRuns() throws Exception {
		String hwid = LicenseConfig.getInstance().getHardwareID().getHWIDString();
		// One file is written for another hardware ID; the other matches the hardware ID but has
		// no readable tokens or key.
		for (String saved : new String[] { "hwid=another", "hwid=" + hwid + "\nauth=unreadable" }) {
			// clean() deletes only the file, and on a first run the folder does not exist.
			Files.createDirectories(ACTDATA.getParent());
			Files.writeString(ACTDATA, saved);
			// The empty email ends the first-launch sign-in that follows, so the flow gives false.
			assertFalse(mediator("").initializeFlow());
			assertEquals(false, results.poll(10, SECONDS));
			assertFalse(Files.exists(ACTDATA));
			assertTrue(server.requests.contains("GET /oauth/authorize"));
		}
	}

	@Test
	public void entitlementInformationComesFromTheSession() throws Exception {
		session(600);
		EntitlementInformation info = mediator("").getEntitlementInformation();
		assertEquals(EMAIL, info.getAccount());
		assertEquals("2030-01-01", info.getSubscriptionExpirationDate());
		assertEquals("1 days 2 hours 3 minutes", info.getSessionRemainingTime());
		// rfr and iat are 600 s apart, hence 10 minutes.
		assertEquals("10 minutes", info.getRefreshPeriodInMinutes());
	}

	@Test
	public void refreshRunsAtTheRefreshTimeUnlessCancelledOrPaused() throws Exception {
		// The refresh is due 3 s after the session starts; the access token lasts 3600 s, so no
		// token refresh runs first.
		session(3);
		LicenseMediator mediator = mediator("");
		assertTrue(mediator.scheduleRefreshAction());
		mediator.cancelRefreshProcess();
		mediator.scheduleRefreshAction();
		mediator.pauseRefreshProcess();
		// 5 s is past the 3 s refresh time, so nothing may arrive while paused, and the cancelled
		// schedule must not fire either.
		assertNull(results.poll(5, SECONDS));
		mediator.enableRefreshProcess();
		assertEquals(TI_LICENSEREFUSED, error().getErrorCode());
		// A single license request shows that only the re-enabled schedule ran.
		assertEquals(List.of("POST /license/consume"), server.requests);
	}

	@Test
	public void closeRefreshStopsTheThreadAndOnlyLogsTheRefusal() throws Exception {
		session(600);
		LicenseMediator mediator = mediator("");
		// The refresh is not due for 10 minutes, so the request below can only come from
		// closeRefreshFlow.
		mediator.scheduleRefreshAction();
		mediator.closeRefreshFlow();
		assertEquals(List.of("POST /license/consume"), server.requests);
		// The refusal reaches no listener.
		assertNull(results.poll(1, SECONDS));
	}

	@Test
	public void releaseIsRefusedOrKeepsTheDataWithoutAnAnswer() throws Exception {
		session(600);
		LicenseMediator mediator = mediator("");
		assertTrue(mediator.saveLicenseInformationAction(mediator.getStorageHandler()));
		// The server's /license context answers 403, which TIHttp reports as the given
		// TI_RELEASEREFUSED.
		assertEquals(TI_RELEASEREFUSED, mediator.releaseLicenseFlow().getErrorCode());

		// An expired access token is refreshed first: refused, the data is deleted
		AuthTokenData expired = TIJsonAPI.fromJson("{\"refresh_token\":\"unknown\",\"iat\":1}", AuthTokenData.class);
		LicenseStoreData.getInstance().setAuthTokenData(expired);
		assertEquals(TI_AUTHORIZATIONREFUSED, mediator.releaseLicenseFlow().getErrorCode());
		assertFalse(Files.exists(ACTDATA));

		// Without an answer nothing is asked of the application and the data stays
		assertTrue(mediator.saveLicenseInformationAction(mediator.getStorageHandler()));
		server.stop();
		try {
			TILicenseError error = mediator.releaseLicenseFlow();
			assertEquals(TI_NETWORKFAILURE, error.getErrorCode());
			// The test expects NO_ACTION here, although TIHttp gives CLOSE_ACTION for a network
			// failure.
			assertEquals(LicenseErrorAction.NO_ACTION, error.getErrorAction());
			assertTrue(Files.exists(ACTDATA));
		} finally {
			// Restarted for the tests that follow, even when the asserts fail.
			server = new LicenseServerStandIn();
		}
	}

	@Test
	public void logoutDeletesTheDataAndRevokesTheRefreshToken() throws Exception {
		AuthTokenData authData = session(600);
		LicenseMediator mediator = mediator("");
		assertTrue(mediator.saveLicenseInformationAction(mediator.getStorageHandler()));
		// The server's /oauth/logout drops the refresh token, so its token endpoint answers 400 to
		// the refresh below.
		mediator.logoutFlow();
		assertFalse(Files.exists(ACTDATA));
		try {
			mediator.refreshAuthorizationAction(authData);
			fail("The refresh token was not revoked");
		} catch (TILicenseException e) {
			assertEquals(TI_AUTHORIZATIONREFUSED, e.getErrorCode());
		}
	}

	@Test
	public void acctPathAddsTheSeparatorOnlyWhenMissing() {
		LicenseConfig config = LicenseConfig.getInstance();
		for (String dir : new String[] { "/home/u", "/home/u/" }) {
			config.setAcctPath(dir);
			assertEquals("/home/u/actdata/actdata.properties", config.getAcctPath());
		}
		// Both null and empty give a path relative to the working directory.
		for (String dir : new String[] { null, "" }) {
			config.setAcctPath(dir);
			assertEquals("actdata/actdata.properties", config.getAcctPath());
		}
	}

	@Test
	public void authorizationRefreshWhenTheAccessTokenIsExpiredOrEndsBeforeTheRefreshTime() throws Exception {
		CommonLicenseMediator common = new CommonLicenseMediator();
		// Issued at 1000 with a 3600 s lifetime, the token ends at 4600; with rfr 4000 it outlasts
		// the refresh time.
		AuthTokenData authData = TIJsonAPI.fromJson("{\"iat\":1000,\"expires_in\":3600}", AuthTokenData.class);
		LicenseData license = TIJsonAPI.fromJson("{\"rfr\":4000}", LicenseData.class);
		assertFalse(common.checkAuthorizationRefresh(authData, license, Instant.ofEpochSecond(2000)));
		// At 4600 the token ends exactly now, which already counts as expired.
		assertTrue(common.checkAuthorizationRefresh(authData, license, Instant.ofEpochSecond(4600)));
		// Here the token ends at 4600, before the refresh time of 5000, so it is refreshed ahead
		// of time even though it is valid at 2000.
		assertTrue(common.checkAuthorizationRefresh(authData, TIJsonAPI.fromJson("{\"rfr\":5000}", LicenseData.class),
				Instant.ofEpochSecond(2000)));
	}
}
