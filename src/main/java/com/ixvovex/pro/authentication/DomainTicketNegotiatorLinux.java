/*
 * Performs one server-side GSS/SPNEGO negotiation step for a domain login. The request is checked,
 * the service account from configuration is qualified with its domain, and the client token is
 * passed Base64-encoded to SpnegoUtil together with the negotiation key. If a principal comes
 * back, its domain, user name and group SIDs go to the inherited fillTicket. Otherwise the reply
 * token is written back into the same data object and CONTINUE is returned.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.pro.armi.authentication.DomainNegotationData;
import com.ixvovex.pro.authentication.data.AuthData;
import com.ixvovex.pro.authentication.spnego.SpnegoLogonInfo;
import com.ixvovex.pro.authentication.spnego.SpnegoUtil;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.ServiceException;

import java.security.PrivilegedActionException;

import javax.security.auth.login.LoginException;

import org.apache.commons.codec.binary.Base64;
import org.ietf.jgss.GSSException;
import org.jaaslounge.decoding.DecodingException;
import org.springframework.stereotype.Component;

@Component
public class DomainTicketNegotiatorLinux  extends DomainTicketNegotiator{

    @Override
    NegotiateStatus negotiateDomainTicket(DomainNegotationData data) throws ServiceException {
        // A null object or a null token is rejected before configuration is read, so empty
        // requests never reach the account lookup.
        if(data == null || data.data == null){
            String errorMessage = messageSource.getMessage(Message.PROMSG_PROAI_ADEMPTYDATA);
            logger.error("Empty data {}",data);
            throw  new ServiceException(MessageSupport.Message.PROMSG_PROAI_ADEMPTYDATA.getCode(), errorMessage);
        }

        AuthData serviceProviderCredentials = configurationService.getAuthData();

        if(!serviceProviderCredentials.notEmpty()){
            logger.error("ServiceProviderCredentials invalid. Please check Active directory configuration section in the PRO configurator");
            String errorMessage = messageSource.getMessage(Message.PROMSG_PROAI_ADINVALIDCONFIG);
            logger.error("negotiateDomainTicket:{}", errorMessage);
            throw new ServiceException(MessageSupport.Message.PROMSG_PROAI_ADINVALIDCONFIG.getCode() , errorMessage);
        }
        SpnegoUtil.AuthenticationResult spnegoResult;
        try {
            String userNameWithDomain = serviceProviderCredentials.getUsername();
            // A name that already holds "@" is used as is. Otherwise the configured domain is
            // appended, so "svc" with domain "CORP" becomes "svc@CORP".
            if(!userNameWithDomain.contains("@")) {
                userNameWithDomain += "@" + serviceProviderCredentials.getDomain();
            }
            spnegoResult = SpnegoUtil.authenticate(userNameWithDomain,
                    serviceProviderCredentials.getPassword(),
                    Base64.encodeBase64String(data.data),
                    data.key);
        } catch (GSSException | PrivilegedActionException | LoginException | DecodingException | UnsupportedOperationException ex) {
            // All five exception types map to the same error code. The cause's message is put into
            // the localized text, and the exception itself only goes to the log.
            String errorMessage = messageSource.getMessage(Message.PROMSG_PROAI_ADKERBEROSERROR, ex.getMessage());
            logger.error("negotiateDomainTicket: " + errorMessage, ex);
            throw new ServiceException(Message.PROMSG_PROAI_ADKERBEROSERROR.getCode(), errorMessage);
        }
        NegotiateStatus retval;
        if (spnegoResult.getPrincipal() != null) {
            final SpnegoLogonInfo logonInfo = spnegoResult.getPrincipal().getLogonInfo();
            retval = fillTicket(data, logonInfo.getDomainName(), logonInfo.getUserName(), logonInfo.getGroupSids());
        } else {
            // With no principal yet, the reply token replaces the request token in data.data, so
            // the same object carries it back for the next round.
            data.data = spnegoResult.getOutToken();
            retval = NegotiateStatus.CONTINUE;
        }
        return retval;
    }
}
