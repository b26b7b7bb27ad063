package com.ixvovex.pro.authentication.spnego;

/**
 * The client a completed SPNEGO exchange authenticated: user and domain come from the Kerberos
 * principal ("user@REALM"), the group SIDs from the PAC in the service ticket (PacGroupSids).
 */
public class SpnegoLogonInfo {

    private final String userName;
    private final String domainName;
    private final String[] groupSids;

    /**
     * The array is kept as given and returned as is by getGroupSids. The domain is empty when the
     * principal has no realm.
     */
    public SpnegoLogonInfo(String userName, String domainName, String[] groupSids) {
        this.userName = userName;
        this.domainName = domainName;
        this.groupSids = groupSids;
    }

    public String getUserName() {
        return userName;
    }

    public String getDomainName() {
        return domainName;
    }

    public String[] getGroupSids() {
        return groupSids;
    }
}
