/*
 * Builds security events recording that an API key was created or deleted. The two factories
 * differ only in the event type they pass. The key, user and environment names go into a nested
 * details object for SecurityEvent, and the user and environment names are also passed to it
 * separately.
 */
package com.ixvovex.pro.logging.security;

public class APIKeyChangedSecurityEvent extends SecurityEvent {

	public static APIKeyChangedSecurityEvent apiKeyCreated(String keyName, String userName, String envName) {
		return new APIKeyChangedSecurityEvent(keyName, userName, envName, SecurityEventType.API_KEY_CREATED);
	}
	
    public static APIKeyChangedSecurityEvent apiKeyDeleted(String keyName, String userName, String envName) {
        return new APIKeyChangedSecurityEvent(keyName, userName, envName, SecurityEventType.API_KEY_DELETED);
    }
	
	APIKeyChangedSecurityEvent(String keyName, String userName, String envName, SecurityEventType securityEventType) {
		super(new APIKeyChangedSecurityEventDetails(keyName, userName, envName), securityEventType, userName, envName);
	}
	
	static class APIKeyChangedSecurityEventDetails {
		public APIKeyChangedSecurityEventDetails(String keyName, String userName, String envName) {
			this.keyName = keyName;
			this.userName = userName;
			this.envName = envName;
		}

		final String keyName;
		final String userName;
		final String envName;
	}
}
