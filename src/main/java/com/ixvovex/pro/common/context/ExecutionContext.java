/*
 * Holds one account's settings for the work being done: DNS name, database schema, account id,
 * storage and region details, concurrency and CPU and memory limits, customization profile,
 * capabilities, licenses, the disabled flag and the current user's ticket. Instances come only
 * from the two static factories, and every field stays changeable through setters.
 * AbstractExecutionContextService fills one from a client account, and ExecutionContextManager
 * binds it to the current thread. getLogString turns its identity and the ticket's user into a log
 * prefix.
 */
package com.ixvovex.pro.common.context;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.data.entities.AccountCapabilities;
import com.ixvovex.pro.data.entities.CustomizationProfile;

/**
 * ExecutionContext contains account specific properties, and is set based on the requested DNS. The resulting {@link ExecutionContext} is used at runtime to
 * run IXVOVEX with the correct settings.
 */
public class ExecutionContext {
	/**
	 * ExecutionContextManager.getDbSchemaOrDefault returns this when no context is set on the
	 * thread.
	 */
	public static final String DEFAULT_SCHEMA = "ixvovex";

	private String region;
	private String dnsName;
	private String databaseSchema;
	private Long accountId;
	/**
	 * The ticket is not filled from the account. getUserInfo and getLogString read the user from
	 * it, and both treat a missing ticket as no user.
	 */
	private PROTicket ticket;
	private String s3BucketName;
	private String kmsId;
	private String accountName;

	/**
	 * These limits are nullable Integers. Contexts built by AbstractExecutionContextService store
	 * 0 for any value the account leaves null, but direct setter calls can still store null.
	 */
	private Integer concurrentUsers;
	private Integer concurrentSolves;

	private Integer dataSessionCpuUnits;
	private Integer solverSessionCpuUnits;

	private Integer maxDataSessionMemory;
	private Integer maxSolverSessionMemory;

	private Integer maxDataSessionCpuUnits;
	private Integer maxSolverSessionCpuUnits;

	private Integer reserveDataSessionMemory;
	private Integer reserveSolverSessionMemory;

	private Integer taskSessionCpuUnits;
	private Integer taskSessionMemory;

	private Integer extServiceMemory;

	private Integer concurrentTasks;
	private String taskLicenses;

	private CustomizationProfile customizationProfile;

	/**
	 * Never null: the constructor sets default capabilities, and setCapabilities replaces them
	 * with capabilities built from a bitmask.
	 */
	private AccountCapabilities accountCapabilities;

	private String solverLicenses;
	private boolean disabled;

	/**
	 * Used when only a schema is known. The DNS name becomes "internal:" followed by the schema,
	 * for example "internal:ixvovex", and the account id is null.
	 */
	public static ExecutionContext forSchema(String databaseSchema) {
		return new ExecutionContext("internal:" + databaseSchema, databaseSchema, null);
	}

	public static ExecutionContext forDnsName(String dnsName, String databaseSchema, Long accountId) {
		return new ExecutionContext(dnsName, databaseSchema, accountId);
	}

	private ExecutionContext(String dnsName, String databaseSchema, Long accountId) {
		this.dnsName = dnsName;
		this.databaseSchema = databaseSchema;
		this.accountId = accountId;
		accountCapabilities = new AccountCapabilities();
	}

	/**
	 * This method will append the environment/username if they are available.
	 */
	public String getLogString() {
		// forSchema("ixvovex") with no ticket gives "[-/internal:ixvovex/ixvovex] ". With a ticket
		// for admin in ROOT it gives "[-/internal:ixvovex/ixvovex/ROOT/admin] ". Both end with a
		// space.
		final String general = "" + orDash(accountId) + "/" + orDash(dnsName) + "/" + orDash(databaseSchema);
		final PROUser userInfo = getUserInfo();
		if (userInfo != null) {
			return "[" + general + "/" + userInfo.environment + "/" + userInfo.username + "] ";
		} else {
			return "[" + general + "] ";
		}
	}

	/**
	 * A null value becomes "-", so a missing account id, DNS name or schema still leaves three
	 * slash-separated fields. Other values use toString, so account id 42 prints as "42".
	 */
	private String orDash(Object input) {
		if (input == null) {
			return "-";
		} else {
			return input.toString();
		}
	}

	public String getDatabaseSchema() {
		return databaseSchema;
	}

	public void setDatabaseSchema(String databaseSchema) {
		this.databaseSchema = databaseSchema;
	}

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public PROTicket getTicket() {
		return ticket;
	}

	public void setTicket(PROTicket ticket) {
		this.ticket = ticket;
	}

	/**
	 * Returns null when no ticket is set, and also when the ticket's own user field is null.
	 */
	public PROUser getUserInfo() {
		return ticket != null ? ticket.user : null;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getDnsName() {
		return dnsName;
	}

	/**
	 * Changing the DNS name after the context is bound changes what getLogString prints.
	 * ExecutionContextManager writes its "host" log entry only in startContext, so that entry
	 * keeps the old name.
	 */
	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	public String getKmsId() {
		return kmsId;
	}

	public void setKmsId(String kmsId) {
		this.kmsId = kmsId;
	}

	public String getS3BucketName() {
		return s3BucketName;
	}

	public void setS3BucketName(String s3BucketName) {
		this.s3BucketName = s3BucketName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public Integer getConcurrentUsers() {
		return concurrentUsers;
	}

	public void setConcurrentUsers(Integer concurrentUsers) {
		this.concurrentUsers = concurrentUsers;
	}

	public Integer getConcurrentSolves() {
		return concurrentSolves;
	}

	public void setConcurrentSolves(Integer concurrentSolves) {
		this.concurrentSolves = concurrentSolves;
	}

	public Integer getConcurrentTasks() {
		return concurrentTasks;
	}

	public void setConcurrentTasks(Integer concurrentTasks) {
		this.concurrentTasks = concurrentTasks;
	}

	public CustomizationProfile getCustomizationProfile() {
		return customizationProfile;
	}

	public void setCustomizationProfile(CustomizationProfile customizationProfile) {
		this.customizationProfile = customizationProfile;
	}

	public Integer getDataSessionCpuUnits() {
		return dataSessionCpuUnits;
	}

	public void setDataSessionCpuUnits(Integer dataSessionCpuUnits) {
		this.dataSessionCpuUnits = dataSessionCpuUnits;
	}

	public Integer getSolverSessionCpuUnits() {
		return solverSessionCpuUnits;
	}

	public void setSolverSessionCpuUnits(Integer solverSessionCpuUnits) {
		this.solverSessionCpuUnits = solverSessionCpuUnits;
	}

	public Integer getMaxDataSessionMemory() {
		return maxDataSessionMemory;
	}

	public void setMaxDataSessionMemory(Integer maxDataSessionMemory) {
		this.maxDataSessionMemory = maxDataSessionMemory;
	}

	public Integer getMaxSolverSessionMemory() {
		return maxSolverSessionMemory;
	}

	public void setMaxSolverSessionMemory(Integer maxSolverSessionMemory) {
		this.maxSolverSessionMemory = maxSolverSessionMemory;
	}

	public Integer getReserveDataSessionMemory() {
		return reserveDataSessionMemory;
	}

	public void setReserveDataSessionMemory(Integer reserveDataSessionMemory) {
		this.reserveDataSessionMemory = reserveDataSessionMemory;
	}

	public Integer getReserveSolverSessionMemory() {
		return reserveSolverSessionMemory;
	}

	public void setReserveSolverSessionMemory(Integer reserveSolverSessionMemory) {
		this.reserveSolverSessionMemory = reserveSolverSessionMemory;
	}

	public Integer getMaxDataSessionCpuUnits() {
		return maxDataSessionCpuUnits;
	}

	public void setMaxDataSessionCpuUnits(Integer maxDataSessionCpuUnits) {
		this.maxDataSessionCpuUnits = maxDataSessionCpuUnits;
	}

	public Integer getMaxSolverSessionCpuUnits() {
		return maxSolverSessionCpuUnits;
	}

	public void setMaxSolverSessionCpuUnits(Integer maxSolverSessionCpuUnits) {
		this.maxSolverSessionCpuUnits = maxSolverSessionCpuUnits;
	}

	public Integer getTaskSessionCpuUnits() {
		return taskSessionCpuUnits;
	}

	public void setTaskSessionCpuUnits(Integer taskSessionCpuUnits) {
		this.taskSessionCpuUnits = taskSessionCpuUnits;
	}

	public Integer getTaskSessionMemory() {
		return taskSessionMemory;
	}
	
	public Integer getExtServiceMemory() {
		return extServiceMemory;
	}

	public void setTaskSessionMemory(Integer taskSessionMemory) {
		this.taskSessionMemory = taskSessionMemory;
	}
	
	public void setExtServiceMemory(Integer extServiceMemory) {
		this.extServiceMemory = extServiceMemory;
	}

	/**
	 * The bitmask is unboxed, so a null argument throws NullPointerException. The previous
	 * capabilities object is replaced, not updated.
	 */
	public void setCapabilities(Integer capabilitiesBitmask) {
		this.accountCapabilities = new AccountCapabilities(capabilitiesBitmask.intValue());
	}

	public AccountCapabilities getAccountCapabilities() {
		return accountCapabilities;
	}


	public String getSolverLicenses() {
		return solverLicenses;
	}


	
	public void setSolverLicenses(String solverLicenses) {
		this.solverLicenses = solverLicenses;
	}

	public String getTaskLicenses() {
		return taskLicenses;
	}


	
	public void setTaskLicenses(String taskLicenses) {
		this.taskLicenses = taskLicenses;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
}
