package com.ixvovex.pro.web.metrics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the metric registry that the ARMI core reports to. While started, the registry is also
 * available by name through SharedMetricRegistries.
 */
public class BasicMetricsService {

	private static final Logger logger = LoggerFactory.getLogger(BasicMetricsService.class);

	private final MetricRegistry metricRegistry = new MetricRegistry();
	private String name;

	/**
	 * SharedMetricRegistries.add throws IllegalArgumentException if a registry of that name is
	 * already there, so call stop before starting again under the same name.
	 */
	public void start(String name) {
		this.name = name;
		SharedMetricRegistries.add(name, metricRegistry);
		logger.info("Metrics registry {} started", name);
	}

	public void stop() {
		// Does nothing unless started; clearing name makes a second stop a no-op.
		if (name != null) {
			SharedMetricRegistries.remove(name);
			logger.info("Metrics registry {} stopped", name);
			name = null;
		}
	}

	public MetricRegistry getMetricRegistry() {
		return metricRegistry;
	}
}
