/*
 * Declares the two operations that turn a request into the address of a running service: one for a
 * named external service and one for a container described by a LaunchContainerSpec. Failures are
 * signalled with UserException or TimeOutException.
 */
package com.ixvovex.pro.servicestarter;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.service.ExternalServiceRequest;
import com.ixvovex.pro.armi.service.LaunchContainerSpec;
import com.ixvovex.pro.armi.service.Timeouts;

public interface IServiceStarter {
    public String obtainServiceUri(ExternalServiceRequest externalServiceRequest) throws UserException, TimeOutException;

    public String launchContainer(PROTicket ticket, LaunchContainerSpec spec, String storedApp, Timeouts timeouts, String performanceProfile) throws UserException, TimeOutException;
}
