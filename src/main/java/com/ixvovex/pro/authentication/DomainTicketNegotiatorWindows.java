/*
 * Runs one SSPI negotiation step per call and keeps a server authenticator for each negotiation
 * key between calls, so a multi-message handshake continues on the same context. An authenticator
 * is built from the configured AuthData on the first message for a key and locked for the duration
 * of the step. On COMPLETE, the resolved domain, user and groups go to the inherited fillTicket.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.pro.armi.authentication.DomainNegotationData;
import com.ixvovex.pro.authentication.data.AuthData;
import com.ixvovex.pro.authentication.data.DomainAuthenticationInfo;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DomainTicketNegotiatorWindows extends DomainTicketNegotiator{

    /**
     * Shared by all callers. Every read and write happens inside synchronized (authenticatorMap),
     * because a HashMap has no thread safety of its own.
     */
    private final Map<String, ISSPIServerAuthenticator> authenticatorMap = new HashMap<>();

    @Override
    NegotiateStatus negotiateDomainTicket(DomainNegotationData data) throws ServiceException {
        ISSPIServerAuthenticator authenticator;
        // The lookup and the insert happen under one lock, so two first messages with the same key
        // get the same authenticator.
        synchronized (authenticatorMap) {
            if (authenticatorMap.containsKey(data.key)) {
                authenticator = authenticatorMap.get(data.key);
            } else {
                AuthData authData = configurationService.getAuthData();
                authenticator = new SSPIServerAuthenticator(authData);
                authenticatorMap.put(data.key, authenticator);
            }
        }
        // The lock is taken before the try, so a failed lock throws without unlocking, removing or
        // releasing the map entry.
        if (!authenticator.lock()) {
            String errorMessage = "Could not lock authenticator!";
            logger.error("negotiateDomainTicket:{}", errorMessage);
            throw new ServiceException(PROMSG_PROAI_SSPI_ERROR, errorMessage);
        }
        // The authenticator is dropped, and its handles freed, after completion, an exception or any
        // other status; only a CONTINUE step keeps it for the next message.
        boolean bRemoveAuthenticator = true;
        try {
            NegotiateStatus retval = authenticator.performAuthenticationStep(data.data);
            if (retval.isComplete()) {
                DomainAuthenticationInfo dai = new DomainAuthenticationInfo();
                // This exception passes through finally with the removal flag still true, so the
                // authenticator is dropped and released as well.
                if (!authenticator.fillDomainAuthenticationInfo(dai)) {
                    String errorMessage = messageSource.getMessage(Message.PROMSG_PROAI_ADNOGROUPS);
                    logger.error("negotiateDomainTicket:{}", errorMessage);
                    throw new ServiceException(MessageSupport.Message.PROMSG_PROAI_ADNOGROUPS.getCode(), errorMessage);
                }
                retval = fillTicket(data, dai.getDomainName(), dai.getUserName(), dai.getDomainGroups());
            } else if (retval.isContinue()) {
                bRemoveAuthenticator = false;
                data.data = authenticator.getOutBuf();
            }
            return retval;
        } finally {
            authenticator.unlock();
            if (bRemoveAuthenticator) {
                synchronized (authenticatorMap) {
                    authenticatorMap.remove(data.key);
                }
                authenticator.release();
            }
        }
    }

}
