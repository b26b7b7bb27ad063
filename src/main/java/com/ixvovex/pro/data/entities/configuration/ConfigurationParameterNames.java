/*
 * The names used to find nodes in the configuration tree. Each constant carries the camelCase
 * string that getChild, getStringValue and setParameterValue compare against, and withSuffix
 * builds names for numbered or per-host nodes from that string. Blank lines group related
 * constants, but lookups depend only on getName(), never on the constant order.
 */
package com.ixvovex.pro.data.entities.configuration;

/**
 * Names of the nodes of the configuration tree. getName() is the name stored in the database
 * (column name of configuration_parameters); the tree root is BASE.
 */
public enum ConfigurationParameterNames {
    BASE("base"),

    AUTHENTICATION("authentication"),
    SERVICE_ACCOUNT("serviceAccount"),
    AD_DOMAIN("adDomain"),
    AD_USERNAME("adUsername"),
    AD_PASSWORD("adPassword"),
    AD_TOKEN_SIZE("adTokenSize"),
    TICKET_EXPIRATION_TIME("ticketExpirationTime"),
    CLUSTER_INSTANCE_KEY("clusterInstanceKey"),

    PUBLISHING("publishing"),
    LICENSE_PROFILES("licenseProfiles"),
    CLIENT_PROFILE("clientProfile"),
    SEAT_RESERVATION_TIMEOUT("seatReservationTimeout"),
    CLIENT_LIBRARY("clientLibrary"),
    VERSION("version"),
    OBJECT_ID_CLIENT_LIBRARY("objectIdClientLibrary"),

    SERVER("server"),
    ARMI("armi"),
    CONNECT_TIMEOUT("connectTimeout"),
    BROKER_URL("brokerUrl"),
    LICENSE_PROFILE("licenseProfile"),
    INTERNAL_URI("internalUri"),
    WEB_URI("webUri"),
    PORTAL_PORTS("portalPorts"),
    HTTP_PORT("httpPort"),
    HTTPS_PORT("httpsPort"),
    PKCS12FILE("pkcs12File"),
    KEYSTORE_PASSWORD("keystorePassword"),
    LISTEN_PORTS("listenPorts"),
    URI("uri"),
    WEB_SOCKETS_PROXY("webSocketsProxy"),
    TUNNELS("tunnels"),
    CONTEXT("context"),
    SOCKET_ADDRESS("socketAddress"),
    USER_GROUPS("userGroups"),
    IP_RANGES("ipRanges"),
    IP_RANGE("ipRange"),
    IP_RANGE_DESCRIPTION("ipRangeDescription"),
    IP_RANGE_USER("ipRangeUser"),
    IP_RANGE_TIMESTAMP("ipRangeTimestamp"),
    FILE_RETRIEVER("fileRetriever"),
    BUFFER_SIZE("bufferSize"),
    TELEMETRY("telemetry"),
    ENABLE_STORING("enableStoring"),

    SESSION("session"),
    JOB_RETENTION_IN_DAYS("jobRetentionInDays"),
    QUEUE_PRIORITY("queuePriority"),
    DEFAULT_LEVEL("defaultLevel"),

    PORTAL_CUSTOMIZATION("portalCustomization"),
    LOGIN_IMAGE("loginImage"),
    PAGE_IMAGE("pageImage"),
    CONTACT_DETAILS("contactDetails"),
    CONTACT_TITLE("contactTitle"),

    STORAGE("storage"),
    WORKSPACE("workspace");

    /**
     * This differs from Enum.name(): SERVICE_ACCOUNT.name() is "SERVICE_ACCOUNT", while getName()
     * returns "serviceAccount", which is the value used in the database.
     */
    private final String name;

    ConfigurationParameterNames(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Name of a numbered or per-host node, e.g. "tunnels_0" or "internalUri_myhost".
     */
    public String withSuffix(int suffix) {
        // The int goes through String.valueOf, so IP_RANGE.withSuffix(3) gives "ipRange_3".
        return withSuffix(String.valueOf(suffix));
    }

    public String withSuffix(String suffix) {
        // Uses the stored camelCase name and appends the suffix unchanged, so "Web01" gives
        // "internalUri_Web01", which does not match "internalUri_web01". This is why
        // ConfigurationParameterUtils lower-cases host names first.
        return name + "_" + suffix;
    }
}
