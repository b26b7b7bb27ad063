/*
 * Serves as the base for the OS-specific domain ticket negotiators. Subclasses implement
 * negotiateDomainTicket and call fillTicket once the domain, user name and groups are known.
 * fillTicket then asks IAuthenticationService for a ticket and stores it in the negotiation data.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.pro.armi.authentication.DomainNegotationData;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;

import jakarta.inject.Inject;

import org.slf4j.Logger;

public abstract class DomainTicketNegotiator
{
    @InjectLogger
    protected Logger logger;

    @Inject
    private IAuthenticationService authenticationService;

    @Inject
    protected IMessageSupport messageSource;

    @Inject
    protected ConfigurationService configurationService;

    /**
     * Message code carried by the ServiceException that fillTicket throws when ticket creation
     * fails.
     */
    protected static final int PROMSG_PROAI_SSPI_ERROR = 263;

    abstract NegotiateStatus negotiateDomainTicket (DomainNegotationData data) throws ServiceException;

    protected NegotiateStatus fillTicket (DomainNegotationData data, String domain, String username, String[] domainGroups) throws ServiceException {
        // Any exception, checked or not, becomes a ServiceException with this code, keeping the
        // original message and cause; data.ticket is assigned only when GetDomainTicket returns
        // normally.
        try {
            data.ticket = authenticationService.GetDomainTicket(domain, username, domainGroups);
            return NegotiateStatus.COMPLETE;
        } catch (Exception ex) {
            logger.debug("An exception while filling the ticket: {}", ex.getMessage());
            throw new ServiceException(PROMSG_PROAI_SSPI_ERROR, ex.getMessage(), ex);
        }
    }
}
