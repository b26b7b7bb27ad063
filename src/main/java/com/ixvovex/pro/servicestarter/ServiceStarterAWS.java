/*
 * Starts external services as containers under the AWS profile and returns their address as a tcp
 * URI. launchAndWait, from ListenPortService, wraps the start call. Its ListenUri result supplies
 * the host and port for the URI. Container launching throws NotImplementedException. Session
 * deletion does nothing, and the listen port is reported as non-HTTP.
 */
package com.ixvovex.pro.servicestarter;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.service.ExternalServiceRequest;
import com.ixvovex.pro.armi.service.LaunchContainerSpec;
import com.ixvovex.pro.armi.service.Timeouts;
import com.ixvovex.pro.job.SessionIdHelper;
import com.ixvovex.pro.job.runner.ListenPortService;
import com.ixvovex.pro.job.runner.entities.ListenUri;

import java.util.Arrays;

import org.apache.commons.lang.NotImplementedException;
import org.apache.http.client.utils.URIBuilder;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component(value = "ServiceStarter")
@Profile("AWS")
public class ServiceStarterAWS extends ListenPortService implements IServiceStarter {

    @Override
    public String obtainServiceUri(final ExternalServiceRequest externalServiceRequest) throws UserException, TimeOutException {

        // Same start as the Azure starter, wrapped in launchAndWait so the port is checked too.
        final String sessionId = SessionIdHelper.calculateExternalServiceId(externalServiceRequest);

        // The command line is split on each single whitespace character, so consecutive spaces
        // produce empty arguments; a non-numeric imagePort throws NumberFormatException before
        // anything starts.
        final ListenUri listenUri = launchAndWait(sessionId, () -> sessionStateChangeService.startExternalService(sessionId, externalServiceRequest.serviceName,
                Arrays.asList(externalServiceRequest.commandLine.split("\\s")), externalServiceRequest.imageName, externalServiceRequest.imageVersion,
                Integer.parseInt(externalServiceRequest.imagePort), -1L));

        return new URIBuilder()
                .setHost(listenUri.getHost())
                .setPort(listenUri.getPort())
                .setScheme("tcp").toString();
    }

	@Override
	public String launchContainer(PROTicket ticket, LaunchContainerSpec spec, String storedApp, Timeouts timeouts,
			String performanceProfile) throws UserException, TimeOutException {
		throw new NotImplementedException("Launching Containers is not implemented");
	}

	@Override
    protected void deleteSession(final String sessionId) {
	    // Intentionally left empty.
    }

	/**
	 * Tells the inherited listen-port handling that the service port does not speak HTTP.
	 */
	@Override
	protected boolean isHttpListenPort() {
		return false;
	}

	@Override
	public int getPhase() {
		return 0;
	}
	
}
