/*
 * Launches the application by loading a Spring XML context, logging its active profiles and
 * refreshing it, and exits the process with status -1 if any step fails; stop halts that same
 * static context and then ends the execution context.
 */
package com.ixvovex.pro;

import com.ixvovex.pro.common.context.ExecutionContextManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericXmlApplicationContext;

public class IxvovexPro {
	private static final Logger LOG = LoggerFactory.getLogger(IxvovexPro.class);
	/**
	 * Static, so that stop acts on the context that main loaded.
	 */
	private static final GenericXmlApplicationContext ctx = new GenericXmlApplicationContext();
	
	private IxvovexPro() {
		// entry class only
	}

	public static void main(String[] args) {
		start(args);
	}

	private static void start(String[] args) {
		LOG.info("Starting IxvovexPro launcher");

		try {
			LOG.info("Starting Spring context...");
			ctx.load("ixvovex-pro.xml");
			for (String profile : ctx.getEnvironment().getActiveProfiles()) {
				LOG.info("Profile: {}", profile);
			}
			// Refresh creates the beans and starts the auto-start lifecycle beans, so the services
			// come up here.
			ctx.refresh();
			LOG.info("Spring context has started.");
			LOG.info("IxvovexPro launcher completed.");
		} catch (Exception ex) {
			LOG.error(ex.toString(), ex);
			System.exit(-1);
		}
	}

	public static void stop(String[] args) {
		LOG.info("Shutting down IxvovexPro...");
		ctx.stop();
		
		ExecutionContextManager.endContext();
		LOG.info("IxvovexPro stopped.");
	}
}
