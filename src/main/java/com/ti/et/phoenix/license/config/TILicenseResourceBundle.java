/*
 * Loads the library's texts once, on first use, from the license bundle for the default locale.
 */
package com.ti.et.phoenix.license.config;

import java.util.ResourceBundle;

/**
 * Texts of the license library
 */
public final class TILicenseResourceBundle {

	public static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.ti.et.phoenix.license.config.license");

	private TILicenseResourceBundle() {
	}
}
