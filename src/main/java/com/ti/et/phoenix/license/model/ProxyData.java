package com.ti.et.phoenix.license.model;

/**
 * Proxy credentials given by the user
 */
public class ProxyData {

	private final String userName;
	private final String password;

	public ProxyData(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * @return true when there is no user name
	 */
	public boolean isInvalid() {
		// An empty name is how the dialog signals a cancel; the password is not checked.
		return (userName == null) || userName.isEmpty();
	}
}
