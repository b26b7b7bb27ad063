/*
 * Fallback IServiceStarter for any run without the CLOUD profile, and both of its operations
 * refuse to start anything. Each throws NotImplementedException, an unchecked exception rather
 * than a UserException, so callers that turn only UserException into an error result do not catch
 * it.
 */
package com.ixvovex.pro.servicestarter;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.service.ExternalServiceRequest;
import com.ixvovex.pro.armi.service.LaunchContainerSpec;
import com.ixvovex.pro.armi.service.Timeouts;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component("ServiceStarter")
@Profile("!CLOUD")
public class ServiceStarterLocal extends LifecycleBeanWithMessageSupport implements IServiceStarter {
    @Override
    public String obtainServiceUri(ExternalServiceRequest externalServiceRequest) throws UserException {
        throw new NotImplementedException("Starting services is not implemented");
    }


    @Override
    public String launchContainer(PROTicket ticket, LaunchContainerSpec spec, String storedApp, Timeouts timeouts, String performanceProfile) {
        throw new NotImplementedException("Launching Containers is not implemented");
    }

    @Override
    public int getPhase() {
        return 0;
    }
}
