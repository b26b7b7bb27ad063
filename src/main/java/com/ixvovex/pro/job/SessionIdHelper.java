/*
 * Derives stable identifiers by joining fields with Arrays.toString and hashing the result with
 * MD5 into a 32-character lowercase hex string. Equal inputs always give the same id, and changing
 * any field changes it. Seat and data-session ids use the device and the ticket's user name,
 * environment and DNS name. The external-service id uses the request's service, image and command
 * fields plus the current account id.
 */
package com.ixvovex.pro.job;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.service.ExternalServiceRequest;
import com.ixvovex.pro.common.context.ExecutionContextManager;

import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.stereotype.Component;

@Component
public class SessionIdHelper
{

    public static String calculateSeatId(String deviceId, PROTicket ticket)
    {
        String[] fields = { deviceId, ticket.user.username, ticket.user.environment, ticket.dnsName };
        return DigestUtils.md5Hex(Arrays.toString(fields));
    }

    public static String calculateDataSessionId(String appName, String appVersion, String deviceId, PROTicket ticket)
    {
        // Same scheme as the seat id, with app name and version in front, so a new app version
        // yields a different data session id.
        String[] fields = { appName, appVersion, deviceId, ticket.user.username, ticket.user.environment, ticket.dnsName };
        return DigestUtils.md5Hex(Arrays.toString(fields));
    }

    public static String calculateExternalServiceId(ExternalServiceRequest ESRequest)
    {
        // An execution context must be set, because the account id is read from it and converted
        // with toString; the id depends on the account as well as on the request.
        String[] fields = { ESRequest.serviceName, ESRequest.imageName, ESRequest.imageVersion, ESRequest.imagePort, ESRequest.commandLine, ExecutionContextManager.getContext().getAccountId()
                .toString() };
        return DigestUtils.md5Hex(Arrays.toString(fields));
    }
}
