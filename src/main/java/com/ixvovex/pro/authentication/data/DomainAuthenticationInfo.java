package com.ixvovex.pro.authentication.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The user, domain and domain groups of a client that completed a Windows (SSPI) handshake.
 */
public class DomainAuthenticationInfo {

	private String userName;
	private String domainName;
	private final List<String> domainGroups = new ArrayList<>();

	public String getUserName() {
		return userName;
	}

	/**
	 * From the NUL-padded buffer that LookupAccountSid filled.
	 */
	public void setUserName(char[] userName) {
		// String.trim removes every char up to U+0020, so it drops the NUL padding as well as
		// spaces.
		this.userName = new String(userName).trim();
	}

	public String getDomainName() {
		return domainName;
	}

	/**
	 * From the NUL-padded buffer that LookupAccountSid filled.
	 */
	public void setDomainName(char[] domainName) {
		this.domainName = new String(domainName).trim();
	}

	public String[] getDomainGroups() {
		// Returns a copy; changing the array leaves the stored groups unchanged.
		return domainGroups.toArray(new String[0]);
	}

	public void addDomainGroup(String group) {
		domainGroups.add(group);
	}
}
