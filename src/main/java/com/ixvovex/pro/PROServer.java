/*
 * Starts the backend ARMI core at the earliest lifecycle phase and lets other services attach to
 * it. On start it begins metrics, builds the core from configuration with the metrics registry,
 * then opens one listen service for each configured URI. On stop it shuts down the core and then
 * metrics. registerArmiService and unregisterArmiService read armiCore, so callers must use them
 * only between this bean's start and stop.
 */
package com.ixvovex.pro;

import com.ixvovex.armi.ARMI;
import com.ixvovex.armi.IConfig;
import com.ixvovex.armi.ICore;
import com.ixvovex.armi.IObjectRegistrar;
import com.ixvovex.armi.ISkeletonObject;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.BasicConfigService;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.config.ListenConfig;
import com.ixvovex.pro.web.metrics.BasicMetricsService;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.stereotype.Component;

@Component("proServer")
public class PROServer extends LifecycleBeanWithMessageSupport implements IPROServer {
	
	@Inject private ConfigurationService configurationService;
	@Inject private BasicConfigService basicConfigService;
	
	private ICore armiCore;
	private BasicMetricsService metricsService;

	@Override
	protected void initializeService() throws ServiceException {
		try {
			logger.info("entering");

			this.metricsService = new BasicMetricsService();
			// Metrics must start before the core, because the core's config takes the metric
			// registry.
			this.metricsService.start("Backend");

			this.armiCore = createArmiCore();
			// Listening uses armiCore, so it must come after the core is created.
			startListening();

			logger.info("IXVOVEX PRO Server started successfully");
		} catch (Exception e) {
			// Any failure, including an empty listen list, is rewrapped with a localized init
			// message, and LifecycleBean.start then wraps it again as a
			// BeanInstantiationException.
			throw new RuntimeException(messageSource.getMessage(MessageSupport.Message.PROMSG_COMMON_ERRINIT_CFG), e);
		}
	}

	private ICore createArmiCore() throws Exception {
		IConfig config = configurationService.getArmiConfig();
		config.setCoreName("backend");
		config.setMetricRegistry(this.metricsService.getMetricRegistry());
		return ARMI.createInstance(ARMI.createDefaultResourceResolver(), config);
	}

	void startListening() throws UserException {
		List<ListenConfig> lListenConfigs = configurationService.getListenConfigs();
		// An empty list is an error, not a no-op.
		if (lListenConfigs.isEmpty()) {
			throw new BeanInitializationException("No ARMI ports to listen to");
		}

		for (ListenConfig listenConfig : lListenConfigs) {
			logger.trace("Starting listen service: {}", listenConfig.uri);
			this.armiCore.startListenService(listenConfig.uri, listenConfig.options);
			logger.trace("Started listen service: {}", listenConfig.uri);
		}
	}

	@Override
	public ICore getArmiCore() {
		return this.armiCore;
	}
	
	@Override
	public void registerArmiService(String serviceName, ISkeletonObject serviceImplementation) {
		logger.info(serviceName + ": starting...");
		ICore armiCore = getArmiCore();
		IObjectRegistrar registrar = armiCore.getObjectRegistrar();
		// The service is activated before it is registered; unregisterArmiService undoes the two
		// steps in reverse order.
		armiCore.activate(serviceImplementation);
		registrar.registerObject(serviceName, serviceImplementation);
		logger.info(serviceName + ": started.");
	}

	@Override
	public void unregisterArmiService(String serviceName, ISkeletonObject serviceImplementation) {
		logger.info(serviceName + ": stopping...");
		ICore armiCore = getArmiCore();
		IObjectRegistrar registrar = armiCore.getObjectRegistrar();
		registrar.unregisterObject(serviceName);
		armiCore.deactivate(serviceImplementation);
		logger.info(serviceName + ": stopped.");
	}

	@Override
	protected void finalizeService() {
		logger.info("IXVOVEX PRO Server finalizeService()");
		// Shuts down in the reverse order of start: the core first, then metrics.
		this.armiCore.shutdown();
		metricsService.stop();

		logger.info("IXVOVEX PRO Server stopped");
	}

	@Override
	public int getPhase() {
		// lowest phase: starts first, stops last
		return Integer.MIN_VALUE;
	}
}
