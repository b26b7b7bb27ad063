package com.ixvovex.pro.metering;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.Activity;
import com.ixvovex.pro.armi.metering.SessionActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Telemetry event pushed to the log processor. The event time is transient, so serializers that
 * honour transient leave it out. It is taken at construction, not from the session.
 */
public class SessionMetricEvent {
	private transient Date eventTime;
	private String account;
	private String env;
	private String user;
	private String id;
	private String type;
	private String app;
	private String appVersion;
	private List<SessionMetricActivity> activities;

	/**
	 * Convert from webservice type to the event type
	 * @param accountName
	 * @param operator
	 * @param sa
	 */
	public SessionMetricEvent(String accountName, PROTicket operator, SessionActivity sa) {
		// The list is always non-null after construction, and an empty activity list gives an
		// empty list.
		activities = new ArrayList<SessionMetricActivity>();
		eventTime = new Date();
		this.account = accountName;
		// Environment and user come from the operator's ticket, and the session fields come from
		// the characteristics. A null user or null characteristics throws here.
		this.env = operator.user.environment;
		this.user = operator.user.username;
		this.id = sa.characteristics.id;
		this.type = sa.characteristics.type;
		this.app = sa.characteristics.app;
		this.appVersion = sa.characteristics.appVersion;
		for (Activity ac : sa.activities) {
			activities.add(new SessionMetricActivity(ac));
		}
	}

	/**
	 * Creates an empty event.
	 */
	public SessionMetricEvent() {
		// Every string starts as "" rather than null, so the setters can fill the fields in any
		// order.
		activities = new ArrayList<SessionMetricActivity>();
		eventTime = new Date();
		account = "";
		env = "";
		user = "";
		id = "";
		type = "";
		app = "";
		appVersion = "";
	}


	/**
	 * @return the eventTime
	 */
	public Date getEventTime() {
		return eventTime;
	}

	/**
	 * @return the account
	 */
	public String getAccount() {
		return account;
	}

	/**
	 * @return the env
	 */
	public String getEnv() {
		return env;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @return the app
	 */
	public String getApp() {
		return app;
	}

	/**
	 * @return the appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @return the activities
	 */
	public List<SessionMetricActivity> getActivities() {
		return activities;
	}

	/**
	 * @param account the account to set
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * @param env the env to set
	 */
	public void setEnv(String env) {
		this.env = env;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @param app the app to set
	 */
	public void setApp(String app) {
		this.app = app;
	}

	/**
	 * @param appVersion the appVersion to set
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * @param activities the activities to set
	 */
	public void setActivities(List<SessionMetricActivity> activities) {
		// Stores the caller's list as given, and may set it to null.
		this.activities = activities;
	}


}
