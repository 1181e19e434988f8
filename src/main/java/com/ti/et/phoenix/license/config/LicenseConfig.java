package com.ti.et.phoenix.license.config;

import com.ti.et.phoenix.license.config.hw.HardwareID;
import com.ti.et.phoenix.license.json.TIJsonAPI;
import com.ti.et.phoenix.license.json.TIJsonImplementation;
import com.ti.et.phoenix.license.jwt.JWTDecoderImplementation;
import com.ti.et.phoenix.license.jwt.TIJWTDecoderAPI;
import com.ti.et.phoenix.license.model.PKData;
import com.ti.et.phoenix.license.utils.TIProxy;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide singleton holding licensing settings. Built lazily on first getInstance; the
 * environment URL and locale are fixed at that moment and never re-read.
 */
public class LicenseConfig {

	private static final Logger LOG = Logger.getLogger(LicenseConfig.class.getName());
	
	private static final String DEFAULT_LOCALE = "en";
	private static final String CHINESE_LOCALE = "zh";
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String ACCT_FOLDER_NAME = "actdata";
	private static final String ACCT_FILE_NAME = "actdata.properties";
	private static final char FILE_SEPARATOR = File.separatorChar;
	private static final String PROD_ENV_URL = "https://license.example";
	private static final String PREPROD_ENV_URL = "https://license-staging.example";
	public static final String LOCAL_LOOPBACK_URL = "http://127.0.0.1";
	
	private static LicenseConfig instance;

	private String featureName;
	private String environmentURL = null;
	private int availablePort = -1;
	private LicTokenEndpoint tokenEndpoint;
	private HardwareID hardwareID = null;
	private String acctFilePath = null;
	private String appLocale = DEFAULT_LOCALE;

	private LicenseConfig() {
		// Setting implementation
		TIJsonAPI.init(new TIJsonImplementation());
		TIJWTDecoderAPI.init(new JWTDecoderImplementation());
		
		setEnvironmentURL();
		defineLicenseLocale();
		TIProxy.setHttpProxy();
	}

	/**
	 * Synchronized so concurrent first callers cannot run the constructor twice and re-install the
	 * APIs.
	 */
	public static synchronized LicenseConfig getInstance() {
		if (instance == null) {
			instance = new LicenseConfig();
		}
		return instance;
	}

	public void setProduct(LicenseFeatureName featureName) {
		this.featureName = featureName.getFeatureName();
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getEnvironmentURL() {
		return environmentURL;
	}

	public String getClientId() {
		return CLIENT_ID;
	}

	/**
	 * Gets a free local port, generating one on first use
	 * 
	 * @return port number
	 * @throws IOException
	 */
	public int getPort() throws IOException {
		// -1 marks "not yet generated"; once set, the same port is returned on every later call
		// even if it has since been taken.
		if (availablePort == -1) {
			generatePort();
		}
		return availablePort;
	}

	/**
	 * Creates and Initializes the Hardware ID handler
	 */
	public void setHardwareID() {
		hardwareID = new HardwareID();
		hardwareID.initalize();
	}

	/**
	 * Gets the Hardware ID handler
	 * 
	 * @return HardwareID
	 */
	public HardwareID getHardwareID() {
		return hardwareID;
	}

	/**
	 * Builds the path of the actdata properties file inside the actdata
	 * directory under the given directory
	 * 
	 * @param dirAcctFile
	 *            The user path
	 */
	public void setAcctPath(String dirAcctFile) {
		String path = "";
		// Null or empty gives a path relative to the working directory, e.g.
		// "actdata/actdata.properties" on Unix.
		if ((dirAcctFile != null) && !dirAcctFile.isEmpty()) {
			// Adds a separator only when missing, so "/home/u" and "/home/u/" both give
			// "/home/u/actdata/actdata.properties".
			path = dirAcctFile + (dirAcctFile.endsWith(String.valueOf(FILE_SEPARATOR)) ? "" : FILE_SEPARATOR);
		}

		acctFilePath = path + ACCT_FOLDER_NAME + FILE_SEPARATOR + ACCT_FILE_NAME;
		LOG.log(Level.FINEST, "Path: " + acctFilePath);
	}

	/**
	 * Gets the path of the actData properties file
	 * 
	 * @return actData path
	 */
	public String getAcctPath() {
		return acctFilePath;
	}

	public String getLicenseLocale() {
		return appLocale;
	}

	/**
	 * Selects the UAT or production environment URL
	 */
	private void setEnvironmentURL() {
		// The null check keeps an already chosen URL; only the constructor calls this, so in
		// practice it runs once.
		if (environmentURL == null) {
			if (environmentSwitch()) {
				environmentURL = PREPROD_ENV_URL;
			} else {
				environmentURL = PROD_ENV_URL;
			}
		}
		LOG.log(Level.FINEST, "Environment: " + environmentURL);
	}

	/**
	 * Method determines if the UAT environment should be used to login or not
	 * 
	 * @return boolean
	 */
	private boolean environmentSwitch() {
		// Only the exact value "UAT" selects pre-production; unset or any other value falls back
		// to production.
		return "UAT".equals(System.getenv("EDTECH_URL"));
	}

	/**
	 * Defines the locale to use for localizable web pages
	 */
	private void defineLicenseLocale() {
		appLocale = Locale.getDefault().getLanguage();
		// Chinese is mapped to the default "en"; every other language code passes through
		// unchanged.
		if (CHINESE_LOCALE.equals(appLocale)) {
			appLocale = DEFAULT_LOCALE;
		}
		LOG.log(Level.FINEST, "License Locale: " + appLocale);
	}

	/**
	 * Sets the license token endpoint using specific attributes
	 */
	private void setTokenEndpoint() {
		tokenEndpoint = new LicTokenEndpoint(environmentURL, appLocale);
	}

	/**
	 * Built once from the environment URL and locale current at first use; later changes to either
	 * are not picked up.
	 */
	private LicTokenEndpoint getTokenEndpoint() {
		if (tokenEndpoint == null) {
			setTokenEndpoint();
		}
		return tokenEndpoint;
	}

	/**
	 * Obtains a free local port from the system
	 * 
	 * @throws IOException
	 */
	private void generatePort() throws IOException {

		int port = 0;
		// Port 0 asks the OS for any free port; the socket is closed right away, so the port is
		// only known to have been free at this moment.
		try (ServerSocket socketPort = new ServerSocket(0)) {
			port = socketPort.getLocalPort();
			LOG.log(Level.FINEST, "Local Port: " + port);
		} catch (IOException ioe) {
			LOG.log(Level.FINEST, "Unable to generate random port: " + ioe);
			throw ioe;
		}

		availablePort = port;
	}

	// Interface API

	public String obtainLoginEndpointToken() {
		return getTokenEndpoint().getLoginURL();
	}

	public String obtainPKEndpoint() {
		return getTokenEndpoint().getPKURL();
	}

	public String obtainTokenEndpoint() {
		return getTokenEndpoint().getTokenURL();
	}

	public String obtainLicenseEndpoint() {
		return getTokenEndpoint().getLicenseURL();
	}

	public String obtainReleaseEndpoint() {
		return getTokenEndpoint().getReleaseURL();
	}

	public String obtainLogoutEndpoint() {
		return getTokenEndpoint().getLogoutURL();
	}

	public boolean initializeJWTDecoder(PKData pkData) {
		return TIJWTDecoderAPI.initializeVerification(pkData);
	}
	
	public void setHttpProxy() {
		TIProxy.setHttpProxy();
	}
}
