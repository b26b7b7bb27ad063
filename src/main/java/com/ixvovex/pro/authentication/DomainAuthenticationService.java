/*
 * Negotiates a domain ticket by choosing an OS-specific negotiator at call time and delegating to
 * it. On Windows the Windows negotiator is used as is. Elsewhere, the JAAS and Kerberos settings
 * are first written into JVM system properties from the configured authentication data, and then
 * the Linux negotiator is returned. Phase 2 places this bean alongside the remote services in
 * Spring's start and stop order.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.DomainNegotationData;
import com.ixvovex.pro.authentication.data.AuthData;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;

import jakarta.inject.Inject;

import java.net.URL;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("domainAuthenticationService")
public class DomainAuthenticationService extends LifecycleBeanWithMessageSupport implements IDomainAuthenticationService {
    private static final String SPNEGO_CONF = "spnego.conf";
    @Inject
    private ConfigurationService configurationService;
    @Inject
    private DomainTicketNegotiatorWindows domainTicketNegotiatorWindows;
    @Inject
    private DomainTicketNegotiatorLinux domainTicketNegotiatorLinux;


    /**
     * rollbackFor makes a UserException roll back the transaction too; by default Spring rolls
     * back only on unchecked exceptions.
     */
    @Transactional(rollbackFor = UserException.class)
    @Override
    public NegotiateStatus NegotiateDomainTicket(DomainNegotationData data) throws TimeOutException, UserException {
        NegotiateStatus retval = getDomainTicketNegotiator().negotiateDomainTicket(data);
        // data.responseMessage is logged after negotiation, so it shows whatever the negotiator
        // left in it.
        logger.debug("NegotiateStatus = {}, response message = {}", retval, data.responseMessage);
        return retval;
    }

    private DomainTicketNegotiator getDomainTicketNegotiator() throws ServiceException {
        if (SystemUtils.IS_OS_WINDOWS) {
            logger.trace("Using Windows implementation");
            return domainTicketNegotiatorWindows;
        } else {
            logger.trace("Using Linux implementation");
            AuthData serviceProviderCredentials = configurationService.getAuthData();

            // set value for the spnego.conf file
            URL url = Thread.currentThread().getContextClassLoader().getResource(SPNEGO_CONF);
            if (url == null) {
                throw new IllegalArgumentException("Could not find spnego.conf");
            }
            // These are JVM-wide properties rewritten on every non-Windows negotiation, so they
            // also apply to any other JAAS or Kerberos use in the same process.
            System.setProperty("java.security.auth.login.config", url.toExternalForm());

            // set values for the Krb5LoginModule
            System.setProperty("java.security.krb5.realm", serviceProviderCredentials.getDomain());
            System.setProperty("java.security.krb5.kdc", serviceProviderCredentials.getDomain());

            return domainTicketNegotiatorLinux;
        }
    }

    @Override
    public int getPhase() {
        return 2;
    }
}
