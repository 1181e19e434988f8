package com.ti.et.phoenix.license.config;

/**
 * Implemented by the application to name its product
 */
public interface LicenseFeatureName {

	/**
	 * @return the feature name sent with every license request
	 */
	String getFeatureName();
}
