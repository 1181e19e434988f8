package com.ti.et.phoenix.license.jwt;

import com.ti.et.phoenix.license.config.LicenseConfig;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.exceptions.TILicenseException;
import com.ti.et.phoenix.license.json.TIJsonAPI;
import com.ti.et.phoenix.license.model.PKData;
import com.ti.et.phoenix.license.utils.TIHttp;

/**
 * Fetches the license server's public key
 */
public class PublicKeyHandler {

	/**
	 * @return PKData
	 * @throws TILicenseException TI_NETWORKFAILURE when the key cannot be had
	 */
	public PKData initPublicKey() throws TILicenseException {
		// No access token is sent, because the key is needed before any token can be verified.
		String answer = TIHttp.request(LicenseConfig.getInstance().obtainPKEndpoint(), null, null,
				LicenseErrorCode.TI_NETWORKFAILURE);
		// The answer's "public_key" field fills PKData.publicKey.
		return TIJsonAPI.fromJson(answer, PKData.class);
	}
}
