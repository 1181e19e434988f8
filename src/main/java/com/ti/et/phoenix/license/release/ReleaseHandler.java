package com.ti.et.phoenix.license.release;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.model.LicenseStoreData;
import com.ti.et.phoenix.license.utils.TIHttp;

/**
 * Returns the stored license to the license server
 */
public class ReleaseHandler {

	/**
	 * @return true once the server has taken the license back
	 * @throws TILicenseException TI_RELEASEREFUSED when refused, TI_NETWORKFAILURE without an answer
	 */
	public boolean initReleaseFlow() throws TILicenseException {
		LicenseConfig config = LicenseConfig.getInstance();
		LicenseStoreData store = LicenseStoreData.getInstance();
		// Any answer but 200 throws here: a 4xx other than 407 as TI_RELEASEREFUSED, everything
		// else as TI_NETWORKFAILURE. The true below therefore only follows a 200, whose body is
		// ignored.
		TIHttp.request(config.obtainReleaseEndpoint(), store.getAuthTokenData().getAccessToken(),
				TIHttp.form("license_token", store.getLicenseData().getLicenseToken(), "hwid",
						config.getHardwareID().getHWIDString()), LicenseErrorCode.TI_RELEASEREFUSED);
		return true;
	}
}
