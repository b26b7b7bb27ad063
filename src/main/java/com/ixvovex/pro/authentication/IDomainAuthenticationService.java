/*
 * Declares one domain-login negotiation step that takes the exchange data and reports CONTINUE or
 * COMPLETE.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.DomainNegotationData;

public interface IDomainAuthenticationService {

    NegotiateStatus NegotiateDomainTicket(DomainNegotationData negotiationData) throws TimeOutException, UserException;

}
