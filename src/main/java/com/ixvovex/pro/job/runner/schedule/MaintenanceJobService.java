/*
 * After construction it builds one template for the request queue and a daemon scheduler thread.
 * Each tick sends one request per enabled account, all sharing a fresh run key, and shutdown stops
 * the scheduler.
 */
package com.ixvovex.pro.job.runner.schedule;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.ClientAccountDao;
import com.ixvovex.pro.data.entities.ClientAccount;
import com.ixvovex.pro.job.runner.config.JmsTemplateFactory;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.entities.StartMaintenanceJobRequest;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.springframework.jms.core.JmsTemplate;

/**
 * Every five minutes asks for a maintenance run of each enabled account on
 * MAINTENANCE_JOB_REQUEST_QUEUE.
 */
public class MaintenanceJobService {

	private static final long PERIOD_MINUTES = 5;

	@InjectLogger
	private Logger logger;

	@Inject
	private JmsTemplateFactory jmsTemplateFactory;

	@Inject
	private ClientAccountDao clientAccountDao;

	private JmsTemplate requestJmsTemplate;
	private ScheduledExecutorService scheduler;

	@PostConstruct
	public void startSchedule() {
		// false makes it a point-to-point queue; the name carries the version suffix only if
		// QueuesAndTopics.init ran before this.
		requestJmsTemplate = jmsTemplateFactory.jmsTemplate(QueuesAndTopics.MAINTENANCE_JOB_REQUEST_QUEUE.get(), false);
		scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "maintenance-jobs");
			thread.setDaemon(true);
			return thread;
		});
		// The first round comes five minutes after startup, not at once.
		scheduler.scheduleAtFixedRate(this::runMaintenanceJobs, PERIOD_MINUTES, PERIOD_MINUTES, TimeUnit.MINUTES);
	}

	@PreDestroy
	public void stopSchedule() {
		// Stops future rounds and interrupts one in progress.
		scheduler.shutdownNow();
	}

	public void runMaintenanceJobs() {
		try {
			// One key per round, so every account's request in the same round carries the same
			// key.
			String runKey = UUID.randomUUID().toString();
			for (ClientAccount account : clientAccountDao.getAll()) {
				if (account.isDisabled()) {
					continue;
				}
				StartMaintenanceJobRequest request = new StartMaintenanceJobRequest(account.getId(), runKey);
				logger.debug("Sending {}", request);
				requestJmsTemplate.convertAndSend(request);
			}
		} catch (RuntimeException e) {
			logger.error("Could not request the maintenance runs", e);
		}
	}
}
