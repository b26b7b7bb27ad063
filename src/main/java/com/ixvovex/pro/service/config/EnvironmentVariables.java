/*
 * Names the environment variables the service reads, each constant's name being the variable name
 * itself. get returns the raw value, and getOr supplies a fallback when the variable is unset.
 */
package com.ixvovex.pro.service.config;

public enum EnvironmentVariables {

    RO_DB_URI,
    DB_URI, DB_USERNAME, DB_PASSWORD, LICENSE_SERVER_URI, BACKEND_URI, BROKER_URI,
    BROKER_USERNAME, BROKER_PASSWORD,
    TELEMETRY_LOG_STREAM, AUDIT_LOG_STREAM, SECURITY_LOG_STREAM,COMPONENT_VERSION,
    CACHE_URL,
    S3_ROLE_ARN,

    CLOUD_MANAGER_URL,
    AZURE_SERVICE_PRINCIPAL_APP_ID,
    AZURE_SERVICE_PRINCIPAL_KEY,
    AZURE_SUBSCRIPTION_ID,
    AZURE_CONTAINER_REGISTRY_NAME,
    AZURE_CONTAINER_REGISTRY_RESOURCE_GROUP,
    AZURE_TENANT_ID,

    AZURE_TOPIC_SUBSCRIPTIION_POSTFIX,

    AZURE_DATA_MOUNT_DIR,

    AUDIT_LOG_ANALYTICS_WORKSPACE_ID,
    AUDIT_LOG_ANALYTICS_API_KEY,

    AZURE_KEYVAULT_URL,

    IXVOVEX_TELEMETRY_ENDPOINT,
    IXVOVEX_TELEMETRY_AUTH_TOKEN,


    ;

    /**
     * Returns null when the variable is not set.
     */
    public String get() {
        return System.getenv(name());
    }

    /**
     * Only an unset variable falls back to the default; a variable set to the empty string is
     * returned as empty.
     */
    public String getOr(String defaultValue) {
        String result = System.getenv(name());
        if (result == null) {
            return defaultValue;
        }
        return result;
    }

}
