/*
 * Checks that both service-starter calls fail through their callbacks with the unexpected-error
 * message code, instead of doing any work, on premises. Each call gets a recorder for its callback
 * interface. The recorder puts the arguments of each callback into one shared queue, and the test
 * reads them back in the order the calls were made.
 */
package com.ixvovex.pro.servicestarter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixvovex.armi.ArmiClient;
import com.ixvovex.pro.AppTestBase;
import com.ixvovex.pro.armi.service.ExternalServiceRequest;
import com.ixvovex.pro.armi.service.ILaunchContainerCallback;
import com.ixvovex.pro.armi.service.IObtainServiceUriCallback;
import com.ixvovex.pro.armi.service.LaunchContainerSpec;
import com.ixvovex.pro.armi.service.Timeouts;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ServiceStarterTest extends AppTestBase {

	@Test
	void startingServicesIsNotImplementedOnPremises() throws Exception {
		// Both recorders share this queue, and each entry holds the arguments of one callback. The
		// two calls run one after the other, so the first poll belongs to obtainServiceUri and the
		// second to launchContainer.
		BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
		LaunchContainerSpec spec = new LaunchContainerSpec();
		spec.serviceId = "container-1";
		try (ArmiClient client = connect()) {
			client.call("PROServiceStarterService", "obtainServiceUri", logOnAsAdmin(client), new ExternalServiceRequest(),
					recorder(IObtainServiceUriCallback.class, calls));
			assertEquals(Message.PROMSG_UNEXPECTEDNERROR.getCode(), calls.poll(10, TimeUnit.SECONDS)[1]);
			client.call("PROServiceStarterService", "launchContainer", logOnAsAdmin(client), spec, "app", new Timeouts(), "small",
					recorder(ILaunchContainerCallback.class, calls));
			// launchContainer's callback passes the service id first and the message code second,
			// so this entry should read "container-1" followed by the error code.
			Object[] error = calls.poll(10, TimeUnit.SECONDS);
			assertEquals(List.of("container-1", Message.PROMSG_UNEXPECTEDNERROR.getCode()), List.of(error[0], error[1]));
		}
	}
}
