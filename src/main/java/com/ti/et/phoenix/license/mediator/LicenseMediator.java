package com.ti.et.phoenix.license.mediator;

import com.ti.et.phoenix.license.authorization.request.AuthorizationRequest;
import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.LicenseErrorAction;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.errors.TILicenseError;
import com.ti.et.phoenix.license.exceptions.OAuthException;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.exports.ITILicenseListener;
import com.ti.et.phoenix.license.jwt.PublicKeyHandler;
import com.ti.et.phoenix.license.model.AuthTokenData;
import com.ti.et.phoenix.license.model.EntitlementInformation;
import com.ti.et.phoenix.license.model.LicenseData;
import com.ti.et.phoenix.license.model.LicenseStoreData;
import com.ti.et.phoenix.license.model.LoginData;
import com.ti.et.phoenix.license.model.PKData;
import com.ti.et.phoenix.license.model.ProxyData;
import com.ti.et.phoenix.license.oauth.LoginHandler;
import com.ti.et.phoenix.license.oauth.LogoutHandler;
import com.ti.et.phoenix.license.oauth.ProxyAuthHandler;
import com.ti.et.phoenix.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.phoenix.license.oauth.ui.OAuthProxyDialogBridge;
import com.ti.et.phoenix.license.refresh.TIRefreshHandler;
import com.ti.et.phoenix.license.release.ReleaseHandler;
import com.ti.et.phoenix.license.storage.LicenseStorageHandler;
import com.ti.et.phoenix.license.utils.TIProxy;

import java.time.Instant;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Primary class that mediates all the actions in the license framework
 *
 */
public class LicenseMediator extends CommonLicenseMediator {

	private static final Logger LOG = Logger.getLogger(LicenseMediator.class.getName());
	
	/**
	 * Receives every outcome of initializeFlow, either true/false or a TILicenseError.
	 */
	private final ITILicenseListener listener;
	private final OAuthLogInDialogBridge logInBridge;
	private final OAuthProxyDialogBridge proxyDialogBridge;
	private final LicenseStorageHandler storageHandler;
	private TIRefreshHandler refreshHandler;
	//Defines if the error should be sent to the UI or return
	private boolean isUIFlow = true;

	/**
	 * 
	 * @param listener Listener used to provide updates on the status of the 
	 * <br>licensing process
	 * @param logInBridge Interface that interacts with the application to display the User Interface
	 * @param proxyDialogBridge Interface that interacts with the application to display the proxy User Interface
	 */
	public LicenseMediator(ITILicenseListener listener,
							OAuthLogInDialogBridge logInBridge,
							OAuthProxyDialogBridge proxyDialogBridge) {
		// Call to commons
		super();
		
		this.listener = listener;
		this.logInBridge = logInBridge;
		this.proxyDialogBridge = proxyDialogBridge;

		// Reads the account path when the mediator is built, so LicenseConfig.setAcctPath must be
		// called before construction or the handler gets null.
		storageHandler = new LicenseStorageHandler(LicenseConfig.getInstance().getAcctPath());
	}
	
	/**
	 * Determines if the license web UI will be used or not
	 * <ul>
	 * <li><code>true</code> the error will be sent to the UI 
	 * throughout the licensing process</li>
	 * <li><code>false</code> error will be sent to refresh but will not be sent to the UI</li>
	 * </ul>
	 * @param isUIFlow Flag to determine if the license web UI will be used or not
	 */
	public void setIsUIFlow(boolean isUIFlow) {
		this.isUIFlow = isUIFlow;
	}

	/**
	 * Returns value of isUIFlow variable
	 * 
	 * @return boolean
	 */
	public boolean isIsUIFlow() {
		return isUIFlow;
	}
	/**
	 * Gets the license storage handler used for this process
	 * 
	 * @return LicenseStorageHandler
	 */
	LicenseStorageHandler getStorageHandler() {
		return storageHandler;
	}

	/**
	 * Creates an instance of the AuthorizationRequest
	 * 
	 * @param loginData
	 * @return AuthorizationRequest
	 */
	AuthorizationRequest createAuthorizationRequest(LoginData loginData) {
		return new AuthorizationRequest(loginData);
	}

	/**
	 * Gets a new instance of the current time encapsulated in Instant
	 * 
	 * @return Instant
	 */
	Instant getCurrentInstant() {
		return Instant.now();
	}

	/**
	 * Sets up the decoder for the JSON Web Token
	 * 
	 * @param pkData
	 * @return boolean
	 */
	boolean setPKDecoder(PKData pkData) {
		return LicenseConfig.getInstance().initializeJWTDecoder(pkData);
	}

	// Action methods for the activities to be performed
	
	/**
	 * Performs the login process and assumes that this is the first licensing
	 * <br>experience for this application.
	 * 
	 * @return boolean
	 * @throws TILicenseException
	 */
	protected boolean firstLaunch() throws TILicenseException {
		
		boolean loginProcessStatus = false;
		LoginData loginData = null;
		ProxyData proxyData = null;
		PKData pkData = null;
		AuthTokenData authTokenData = null;
		LicenseData licenseData = null;
		boolean authenticateProxy = false;
		
		// The proxy dialog runs only when a proxy is in use and demands credentials.
		if(TIProxy.isProxyUsed() && TIProxy.isProxyAuthRequired()) {
			proxyData = startProxyFlow();
			// A cancelled or invalid proxy entry skips login entirely, so firstLaunch returns
			// false without throwing.
			if(proxyData == null || proxyData.isInvalid()) {
				authenticateProxy = true;
			}
		}
		
		if(!authenticateProxy) {
			// Need to do Log in
			loginData = loginAction(); // OAuth UI
		}
				
		if (loginData != null) {
			
			LOG.log(Level.FINEST,  "LoginData: " + loginData);

			pkData = publicKeyAction();
			// Decoder setup must succeed before authorization, since the tokens that follow are
			// JWTs; failure is reported as a network failure that closes the application.
			if (pkData == null || !setPKDecoder(pkData)) {
				// Unable to save or process
				LOG.log(Level.SEVERE,  "Unable to set up decoder");
				throw new TILicenseException(LicenseErrorCode.TI_NETWORKFAILURE, "Failed to set up decoder",
						LicenseErrorAction.CLOSE_ACTION);
			}

			authTokenData = authorizationAction(createAuthorizationRequest(loginData));
			licenseData = licenseConsumptionAction(authTokenData);

			// Everything is placed in the shared store before saving, because
			// saveLicenseInformationAction works from that store rather than from these locals.
			LicenseStoreData.getInstance().setData(authTokenData, licenseData, pkData);

			// A failed save after a successful login throws with a sign-out action rather than
			// returning false.
			if (saveLicenseInformationAction(storageHandler)) {
				
				loginProcessStatus = true;
				
			} else {
				
				// Unable to save or process
				throw new TILicenseException(LicenseErrorCode.TI_STORAGEERROR, "Failed to save information",
						LicenseErrorAction.SIGNOUT_ACTION);
				
			}

		}

		return loginProcessStatus;
	}

	/**
	 * Obtains the necessary public key used for decoding the JSON Web Token and
	 * <br>performs the decoding using the pertinent installed third-party library
	 * 
	 * @return PKData
	 * @throws TILicenseException
	 */
	protected PKData publicKeyAction() throws TILicenseException {
		LOG.log(Level.FINEST,  "Public Key Action");
		return new PublicKeyHandler().initPublicKey();
	}

	/**
	 * Checks if there is a previous licensing session (ie: continue session)
	 *  
	 * @return boolean Returns <code>true</code> if there is a continue session <br>
	 * or <code>false</code> there is no previous session
	 */
	protected boolean continueSession() {
		boolean session = false;

		if (readLicenseInformationAction(storageHandler)) {
			
			LOG.log(Level.FINEST,  "License Information found and valid");
			session = true;

		} else {
			
			// Data that cannot be read is deleted so the next launch starts from a clean
			// first-launch flow.
			boolean cleanDelete = deleteLicenseInformationAction(storageHandler);
			LOG.log(Level.FINEST,  "Continue Session Delete: " + cleanDelete);
			
		}

		return session;
	}

	/**
	 * Performs the login flow in the UI and obtains the login information from the user
	 * 
	 * @return LoginData If the user successful logs in, the information is returned using 
	 * <br>this object. The information can be null.
	 * @throws TILicenseException
	 */
	protected LoginData loginAction() throws TILicenseException {

		LOG.log(Level.FINEST,  "Going to start the login flow");

		LoginHandler loginHandler = new LoginHandler(logInBridge, isUIFlow);
		return loginHandler.obtainOAuthInformation();
	}

	/**
	 * Retrieves the information saved from a previous licensing session
	 * 
	 * @param storageHandler
	 * @return boolean
	 */
	protected boolean readLicenseInformationAction(LicenseStorageHandler storageHandler) {
		return storageHandler.readLicenseInfo(LicenseConfig.getInstance().getHardwareID());
	}

	/**
	 * Starts the license refresh process
	 * 
	 * @return boolean <code>true</code> processed started successfully<br>
	 * <code>false</code> thread was not able to obtain and start a new process
	 */
	protected boolean scheduleRefreshAction() {
		boolean isRefreshStart = false;
		// Each call builds a new handler and replaces the field; the isAlive check is against that
		// fresh, unstarted thread, so this normally starts it and returns true.
		refreshHandler = new TIRefreshHandler(listener, storageHandler);
		if (!refreshHandler.isAlive()) {
			refreshHandler.start();
			isRefreshStart = true;
		}

		return isRefreshStart;
	}

	/**
	 * Performs a release license and returns result
	 * 
	 * @return boolean <code>true</code> the license was released successfully <br>
	 * <code>false</code> the license was not released
	 * @throws TILicenseException
	 */
	protected boolean releaseAction() throws TILicenseException {

		LOG.log(Level.FINEST,  "Going to release license");

		return new ReleaseHandler().initReleaseFlow();
	}

	/**
	 * Performs logout process. This action does not have any effect on the release process. 
	 * <br>It just cleans up and releases the previous session
	 */
	protected void logoutAction() {

		LOG.log(Level.FINEST,  "Going to start the logout flow");

		LogoutHandler logoutHandler = new LogoutHandler();
		try {
			logoutHandler.obtainOAuthInformation();
			// Logout is done and successful
		} catch (OAuthException eOAuth) {
			// Log the error message
			LOG.log(Level.FINEST,  "Could not execute logout call: " + eOAuth.getMessage());
		}
	}

	/**
	 * Called to refresh on continue session, and re-initialize the refresh process
	 * 
	 * @throws TILicenseException
	 */
	protected void continueSessionRefreshAction() throws TILicenseException {

		LOG.log(Level.FINEST,  "Start Continue Session Refresh");

		AuthTokenData authData = LicenseStoreData.getInstance().getAuthTokenData();
		authData = refreshAuthorizationAction(authData);
		refreshLicenseAction(authData);

	}

	/**
	 * Called to refresh on close (ie: when the application is being closed)
	 * 
	 * @throws TILicenseException
	 */
	protected void closeRefreshAction() throws TILicenseException {

		LOG.log(Level.FINEST,  "Start Close Refresh Process");

		AuthTokenData authData = LicenseStoreData.getInstance().getAuthTokenData();

		refreshLicenseAction(authData);
	}

	/**
	 * Called to refresh on release
	 * 
	 * @throws TILicenseException
	 */
	protected void releaseRefreshAction() throws TILicenseException {

		LOG.log(Level.INFO,  "Start Release Refresh Process");
		
		AuthTokenData authData = LicenseStoreData.getInstance().getAuthTokenData();
		LicenseData lastLicData = LicenseStoreData.getInstance().getLicenseData();

		// Only the authorization is refreshed here, and only when checkAuthorizationRefresh says
		// so; the refreshed value is not stored by this method.
		if (checkAuthorizationRefresh(authData, lastLicData, getCurrentInstant())) {
			authData = refreshAuthorizationAction(authData);
		}

	}

	// Helper actions to keep the flow logic

	/**
	 * Starts the licensing process
	 * 
	 * @return boolean <code>true</code> If the process finished successfully <br>
	 * or<br>
	 * <code>false</code> If the process had encountered a problem
	 * 
	 */
	public boolean initializeFlow() {
		boolean bLicenseFlow = true;

		LOG.log(Level.INFO,  "Starting lic process");

		try {
			boolean bContinueSession = false;

			// Continue Session Flow
			if (continueSession()) {
				
				LOG.log(Level.INFO,  "Continue session");

				// Refresh failure does not necessarily end the flow: only entitlement errors or an
				// expired offline session do, other errors launch as offline.
				try {
					continueSessionRefreshAction();

					// Saves refreshed tokens and license; the result is only logged.
					boolean bStorageFile = saveLicenseInformationAction(storageHandler);
					LOG.log(Level.FINEST,  "Continue Session Refresh Save: " + bStorageFile);

					bContinueSession = true;
				} catch (TILicenseException e) {
					LOG.log(Level.SEVERE,  "Continue Session: Could not refresh license");

					// Authorization Error or the license is off session expired
					if ((e.getErrorType() == TILicenseException.LicenseErrorType.ENTITLEMENT_ERROR) ||
						(LicenseStoreData.getInstance().getLicenseData().isOffSessExp())) {
						
						// If deleting fails the error is not reported and bLicenseFlow stays true,
						// so the flow carries on to first launch.
						if (deleteLicenseInformationAction(storageHandler)) {
							// Only send error back if the delete is successful
							TILicenseError error = createLicenseError(e);
							listener.validateLicenseResult(error);
							bLicenseFlow = false;
						}
						
					} else {
						// When only authorization tokens have been updated
						if (LicenseStoreData.getInstance().isTokenUpdated()) {
							
							boolean bStorageFile = saveLicenseInformationAction(storageHandler);
							LOG.log(Level.FINEST,  "Continue Session Auth Refresh Save: " + bStorageFile);
							
						}

						LOG.log(Level.FINEST,  "Application will launch as if offline");
						bContinueSession = true;
					}

				} finally {
					// Always clears the token-updated flag so later checks, e.g. in
					// releaseLicenseFlow, only see updates made after this point.
					LicenseStoreData.getInstance().restoreTokenUpdated();
				}

			}

			// First launch runs when there was no session or the session was discarded without
			// reporting an error.
			if (bLicenseFlow && (!bContinueSession)) {
				// Need to login, perform OAuth, release, etc.
				// First launch

				if (!firstLaunch()) {
					
					// Nothing happened from login process
					// Complete the process
					LOG.log(Level.FINEST,  "No actions from login process");
					
					listener.validateLicenseResult(false);
					
					// Do not perform any process
					bLicenseFlow = false;
				}
			}

			if (bLicenseFlow) {
				// The success result is sent only if the refresh thread started; otherwise the
				// listener hears nothing yet true is returned.
				if (scheduleRefreshAction()) {					
					LicenseStoreData.getInstance().setLastRefreshTime(getCurrentInstant());
					listener.validateLicenseResult(true);
				}
			}

		} catch(TILicenseException e) {
			
			LOG.log(Level.FINEST,  "Initialize Error");
			
			TILicenseError error = createLicenseError(e);
			listener.validateLicenseResult(error);
			
			bLicenseFlow = false;
		}

		return bLicenseFlow;
	}

	/**
	 * Gets the Entitlement Information
	 * 
	 * @return EntitlementInformation
	 */
	public EntitlementInformation getEntitlementInformation() {
		
		LOG.log(Level.INFO,  "Obtain Entitlement Information");
		
		return LicenseStoreData.getInstance().getEntitlementInformation();
	}

	/**
	 * Completes the release licensing process by clearing threads and
	 * <br>deleting stored data
	 * 
	 * @return boolean
	 */
	protected boolean releaseShutdownAction() {
		if ((refreshHandler != null) && refreshHandler.isAlive()) {
			refreshHandler.shutdown();
		}

		deleteLicenseInformationAction(storageHandler);

		return true;
	}

	/**
	 * Completes the release licensing process by clearing threads, 
	 * <br>deleting stored data and starts a logout process
	 * 
	 * @return TILicenseError
	 */
	public TILicenseError releaseLicenseFlow() {
		LOG.log(Level.INFO,  "Starting release process");

		TILicenseError error = null;
		TILicenseException e = null;

		// Pause Refresh Process then proceed with Release Flow
		if ((refreshHandler != null) && refreshHandler.isAlive()) {
			refreshHandler.pause();
		}

		try {
			releaseRefreshAction();
		} catch (TILicenseException eRefresh) {

			// A network failure keeps the license: no action is asked of the application and
			// refresh resumes. Any other refresh error discards local data.
			if (eRefresh.getErrorCode().equals(LicenseErrorCode.TI_NETWORKFAILURE)) {
				eRefresh.setErrorAction(LicenseErrorAction.NO_ACTION);
				if (refreshHandler != null) {
					refreshHandler.restore();
				}
			} else {
				releaseShutdownAction();
			}

			e = eRefresh;
		}

		if (e == null) {
			try {
				// Logout follows only a successful release; a false result leaves data and the
				// paused refresh untouched and returns null.
				if (releaseAction()) {
					releaseShutdownAction();

					// Not caring much about the result at the moment
					logoutAction();
				}

			} catch (TILicenseException eRelease) {

				boolean bSuccessRelease = false;

				// If tokens changed during the failed release, they must be persisted; if that
				// save fails, the stored data is dropped and a sign-out is requested.
				if (LicenseStoreData.getInstance().isTokenUpdated()) {

					if (!saveLicenseInformationAction(storageHandler)) {
						// If auth tokens are updated it means authorization and/or license was performed
						// Throw a storage error, the application will delete the stored data
						eRelease.setErrorCode(LicenseErrorCode.TI_STORAGEERROR);
						eRelease.setErrorAction(LicenseErrorAction.SIGNOUT_ACTION);

						bSuccessRelease = releaseShutdownAction();
					}
				}

				error = createLicenseError(eRelease);

				// Refresh is resumed unless the local data has just been shut down.
				if ((!bSuccessRelease) && (refreshHandler != null)) {
					refreshHandler.restore();
				}

			}

		} else {
			error = createLicenseError(e);
		}

		return error;
	}

	/**
	 * Deletes data and performs a logout action on the License Server
	 */
	public void logoutFlow() {
		releaseShutdownAction();

		// Not caring much about the result at the moment
		logoutAction();
	}

	/**
	 * Executes the refresh on closing of the application
	 */
	public void closeRefreshFlow() {

		LOG.log(Level.INFO,  "Starting Close refresh process");

		try {
			
			// Waits for a running refresh to finish before the close refresh, so both do not
			// update tokens at once.
			if ((refreshHandler != null) && refreshHandler.isAlive()) {
				if (refreshHandler.isRefreshExecuting()) {
					LOG.log(Level.FINEST,  "Refresh process is executing. Waiting to be completed");
					boolean bWaitRefresh = refreshHandler.waitForCompletion();
					LOG.log(Level.FINEST,  "Status: " + bWaitRefresh);
				}
				refreshHandler.shutdown();
			}

			closeRefreshAction();
			// The save result is ignored; close proceeds either way.
			saveLicenseInformationAction(storageHandler);

		} catch (TILicenseException e) {
			LOG.log(Level.SEVERE,  "Failed to perform refresh process at close: " + e.getErrorCode());
		}

	}

	/**
	 * Stops the refresh process in any state
	 */
	public void cancelRefreshProcess() {
		
		LOG.log(Level.FINEST,  "Canceling Refresh");

		if ((refreshHandler != null) && refreshHandler.isAlive()) {
			refreshHandler.shutdown();
		}
	}

	/**
	 * Pauses the refresh process if it is awaiting or sleeping
	 */
	public void pauseRefreshProcess() {
		if ((refreshHandler != null) && refreshHandler.isAlive()) {
			refreshHandler.pause();
		}
	}

	/**
	 * Restore and enables the refresh process. 
	 */
	public void enableRefreshProcess() {
		if ((refreshHandler != null) && refreshHandler.isAlive()) {
			refreshHandler.restore();
		}
	}

	// Proxy Specific Helper actions
	
	/**
	 * Performs the proxy authentication in the UI
	 * 
	 * @param isLastAuthFailed 
	 * <br><code>true</code> the authentication failed last time
	 * <br><code>false</code> no previous authentication or it succeeded
	 * 
	 * @return ProxyData If the authentication is successful, the information is
	 *         returned using this object. The information could be null.
	 */
	protected ProxyData proxyAuthAction(boolean isLastAuthFailed) {
		LOG.log(Level.INFO,  "Going to start the proxy authentication flow");
		
		ProxyAuthHandler proxyAuthHandler = new ProxyAuthHandler(proxyDialogBridge);
		return proxyAuthHandler.obtainProxyAuthInformation(isLastAuthFailed);
	}

	/**
	 * Performs proxy authentication and sets the information in the proxy,
	 * <br>repeating while the proxy still requires authentication
	 */
	public ProxyData startProxyFlow() {

		// Repeats the dialog while the proxy still rejects the credentials; the flag passed in
		// tells the dialog the previous attempt failed.
		ProxyData proxyData = null;
		boolean initRequired = false;

		do {
			proxyData = proxyAuthAction(initRequired);
			// Cancel or invalid input ends the loop and returns that value so the caller can skip
			// login.
			if ((proxyData == null) || proxyData.isInvalid()) {
				break;
			}

			TIProxy.setAuthenticator(proxyData);
			initRequired = TIProxy.isProxyAuthRequired();
		} while (initRequired);

		return proxyData;
	}

}
