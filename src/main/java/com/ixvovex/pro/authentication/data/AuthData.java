package com.ixvovex.pro.authentication.data;

import org.apache.commons.lang3.StringUtils;

/**
 * Credentials of the domain (Active Directory) service account, plus the SSPI token buffer size.
 */
public class AuthData {

	private String domain;
	private String username;
	private String password;
	/**
	 * SSPI token buffer size, stored as given; no range is checked here.
	 */
	private int tokenSize;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getTokenSize() {
		return tokenSize;
	}

	public void setTokenSize(int tokenSize) {
		this.tokenSize = tokenSize;
	}

	/**
	 * True when domain, user name and password are all set, i.e. a service account is configured.
	 */
	public boolean notEmpty() {
		// A null or empty value counts as unset. tokenSize is not checked, so a zero token size
		// still reports a configured account.
		return StringUtils.isNoneEmpty(domain, username, password);
	}
}
