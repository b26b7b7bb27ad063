/*
 * Reads the license server location from configuration at initialization and answers
 * connected-client queries by polling the server's monitor port. initializeService first parses
 * the client profile into host, monitor port and profile name. Then, except on macOS, it checks
 * the PRO license through the native binding and keeps the customer text. Both connected-client
 * queries go through getConnected, which fetches fresh statistics under the lock, filters them and
 * maps each entry to a ConnectedClient.
 */
package com.ixvovex.pro.license;

import com.ixvovex.LicenseServer.ClientStatistics;
import com.ixvovex.LicenseServer.ServerStatistics;
import com.ixvovex.LicenseServer.connect.LicenseServerMonitor;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.license.jni.JNALicensing;
import com.ixvovex.pro.service.config.ConfigurationService;

import jakarta.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.stereotype.Component;

/**
 * All functionality concerning connecting to the license server to get license/logged in info.
 */
@Component
public class LicenseServerServiceImpl extends LifecycleBeanWithMessageSupport implements LicenseServerService {
	@Inject
	private ConfigurationService configurationService;
	/**
	 * Shared by every query; getServerStatistics connects and disconnects it on each call.
	 */
	private LicenseServerMonitor licenseServerMonitor = new LicenseServerMonitor();
	private String licenseServerProfile;
	private String licenseServerHost;
	private int licenseServerMonitorPort;
	/**
	 * Serializes use of licenseServerMonitor, so concurrent queries don't interleave their
	 * Connect, read and Disconnect steps.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Stays null on macOS, where setupProProfile skips the license check.
	 */
	private String proLicenseInfo;

	@Override
	protected void initializeService() throws Exception {
		// The client profile is parsed first, so a missing profile fails initialization before the
		// native licensing library is loaded by new JNALicensing().
		setupClientProfile();
		setupProProfile();
	}

	private void setupProProfile() throws UserException {
		// the PRO license is not checked on macOS
		if (!SystemUtils.IS_OS_MAC_OSX) {
			String proLicenseProfile = configurationService.getProProfile();
			JNALicensing jnaLicensing = new JNALicensing();

			jnaLicensing.connect(proLicenseProfile);
			// isConnected(true) allows a reconnect attempt. If that still fails, bean
			// initialization aborts with the localized invalid-license message.
			if (!jnaLicensing.isConnected(true)) {
				logger.error("Cannot start IXVOVEX PRO Server without a valid PRO license. Please check that {} is correct", proLicenseProfile);
				throw new BeanInitializationException(messageSource.getMessage(MessageSupport.Message.PROMSG_COMMON_LICENSEINV));
			}
			proLicenseInfo = jnaLicensing.getCustomerText();
		}
	}

	private void setupClientProfile() throws UserException {
		String clientProfile = configurationService.getClientProfile();
		// An empty value aborts initialization; a null value would instead throw
		// NullPointerException at this check.
		if (clientProfile.isEmpty()) {
			throw new BeanInitializationException("Could not find client profile value in config");
		}

		logger.info("Client profile is {}.", clientProfile);

		// Expected format is host:port,profile, with the colon before the first comma. For
		// example, "lic01:27000,SALES" gives host lic01, port 27000, monitor port 27001 and
		// profile SALES. A missing separator or a non-numeric port throws from substring or
		// parseInt.
		int portIndex = clientProfile.indexOf(':');
		int profileIndex = clientProfile.indexOf(',');

		licenseServerHost = clientProfile.substring(0, portIndex);
		int licenseServerPort = Integer.parseInt(clientProfile.substring(portIndex + 1, profileIndex));

		// The monitor is reached one port above the license port, and only this derived port is
		// kept in a field.
		licenseServerMonitorPort = licenseServerPort + 1;
		licenseServerProfile = clientProfile.substring(profileIndex + 1);

		logger.info("Client profile: host is {}, port is {}, monitor port is {}, profile is {}.", licenseServerHost, licenseServerPort, licenseServerMonitorPort, licenseServerProfile);
	}

	@Override
	public List<ConnectedClient> getConnectedToClientProfile() throws TimeOutException, UserException {
		// Profile names are compared without regard to case.
		return getConnected(clientStatistics -> clientStatistics.profile.equalsIgnoreCase(licenseServerProfile));
	}

	@Override
	public List<ConnectedClient> getAllConnected() throws TimeOutException, UserException {
		return getConnected(clientStatistics -> true);
	}

	private List<ConnectedClient> getConnected(Predicate<? super ClientStatistics> predicate) throws TimeOutException, UserException {
		ServerStatistics allStats = getServerStatistics();
		// Created per call because SimpleDateFormat is not thread-safe; it parses in the JVM's
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return allStats.clients.stream().filter(predicate).map(clientStatistics -> {
			// If parsing fails, the error is logged and the client is reported as logged on since
			// now, so one bad entry does not fail the whole list.
			Date loggedOnSince = new Date();

			try {
				loggedOnSince = format.parse(clientStatistics.loggedOnSince);
			} catch (ParseException e) {
				logger.error("Could not parse date {}: {}", clientStatistics.loggedOnSince, e.getMessage());
			}

			logger.debug("clientStatistics: {}",clientStatistics);

			return new ConnectedClient(clientStatistics.username, clientStatistics.hostName, clientStatistics.hostAddress, loggedOnSince);
		}).collect(Collectors.toList());
	}

	@Override
	public String getProLicenseInfo() {
		return proLicenseInfo;
	}

	/**
	 * Fetch ServerStatistics from the license server monitor.
	 *
	 * @return The Metrics for the server
	 */
	private ServerStatistics getServerStatistics() throws UserException, TimeOutException {
		// Each call opens a fresh monitor connection and requests every statistics section. The
		// finally block disconnects even when Connect or the query throws, and releases the lock
		// last.
		lock.lock();
		try {
			licenseServerMonitor.Connect(licenseServerHost, licenseServerMonitorPort, 0);
			return licenseServerMonitor.get_Monitor().GetServerStatistics(true, true, true, true);
		} finally {
			licenseServerMonitor.Disconnect();
			lock.unlock();
		}
	}

	@Override
	public int getPhase() {
		// Phase 0 starts this bean before Armi2ProLicenseService, whose phase is Integer.MAX_VALUE
		// and which reads getProLicenseInfo.
		return 0;
	}
}
