package com.ti.et.phoenix.license.storage;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.config.hw.HardwareID;
import com.ti.et.phoenix.license.json.TIJsonAPI;
import com.ti.et.phoenix.license.model.AuthTokenData;
import com.ti.et.phoenix.license.model.LicenseData;
import com.ti.et.phoenix.license.model.LicenseStoreData;
import com.ti.et.phoenix.license.model.PKData;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the session in the actdata properties file
 */
public class LicenseStorageHandler {

	private static final Logger LOG = Logger.getLogger(LicenseStorageHandler.class.getName());

	private static final String HWID = "hwid";
	private static final String AUTH = "auth";
	private static final String LICENSE = "license";
	private static final String PUBLIC_KEY = "public_key";

	private final String acctPath;

	public LicenseStorageHandler(String acctPath) {
		this.acctPath = acctPath;
	}

	/**
	 * Loads the saved session into LicenseStoreData, verifying its tokens with the saved key
	 * 
	 * @return false when there is none, it was written for another hardware ID or it is not valid
	 */
	public boolean readLicenseInfo(HardwareID hardwareID) {
		Properties info = new Properties();
		// A missing or unreadable file throws into the catch, so no file gives false just like a
		// bad one.
		try (Reader reader = Files.newBufferedReader(Paths.get(acctPath))) {
			info.load(reader);
			PKData pkData = new PKData(info.getProperty(PUBLIC_KEY));
			// The hardware ID is compared first, so a file saved on another machine never reaches
			// initializeJWTDecoder.
			if (!hardwareID.getHWIDString().equals(info.getProperty(HWID))
					|| !LicenseConfig.getInstance().initializeJWTDecoder(pkData)) {
				return false;
			}
			// Both fromJson calls run before setData, so if either throws, LicenseStoreData is
			// left as it was.
			LicenseStoreData.getInstance().setData(AuthTokenData.fromJson(info.getProperty(AUTH)),
					LicenseData.fromJson(info.getProperty(LICENSE)), pkData);
			return true;
		} catch (Exception e) {
			// FINEST because a missing file, the usual first launch, also ends here.
			LOG.log(Level.FINEST, "No valid license information: " + e);
			return false;
		}
	}

	/**
	 * Saves the session of LicenseStoreData, creating the actdata folder
	 * 
	 * @return false when it cannot be saved
	 */
	public boolean saveLicenseInfo(HardwareID hardwareID) {
		LicenseStoreData store = LicenseStoreData.getInstance();
		Properties info = new Properties();
		try {
			// Every property is set before the file is opened. A null value, which Properties
			// rejects, returns false and leaves the saved file untouched.
			info.setProperty(HWID, hardwareID.getHWIDString());
			info.setProperty(AUTH, TIJsonAPI.toJson(store.getAuthTokenData()));
			info.setProperty(LICENSE, TIJsonAPI.toJson(store.getLicenseData()));
			info.setProperty(PUBLIC_KEY, store.getPKData().getPublicKey());
			Path path = Paths.get(acctPath);
			// toAbsolutePath guarantees a parent even for a bare file name, whose relative parent
			// would be null.
			Files.createDirectories(path.toAbsolutePath().getParent());
			// The default options truncate an existing file, so the old session is replaced, not
			// merged.
			try (Writer writer = Files.newBufferedWriter(path)) {
				info.store(writer, null);
			}
			return true;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Unable to save license information: " + e);
			return false;
		}
	}

	/**
	 * Deletes the saved session
	 * 
	 * @return false when it is still there
	 */
	public boolean deleteLicenseInfo() {
		try {
			// A file that is already gone counts as deleted.
			Files.deleteIfExists(Paths.get(acctPath));
			return true;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, "Unable to delete license information: " + e);
			return false;
		}
	}
}
