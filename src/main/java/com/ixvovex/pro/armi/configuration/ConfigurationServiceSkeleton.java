/*
 * Declares the server side of account configuration: directory settings, job retention, portal
 * customization, tunnels, allowed IP ranges, queue priorities and profile lookups.
 * GetCustomizationConfig, GetAllIPRangeConfigs, GetAllTunnelConfigs and
 * RetrieveLoginPageBackground take only a dnsName, and every other method needs a PROTicket.
 * Tunnels, IP ranges and queue priorities share one shape: a list call, a get and a delete by long
 * id, and a save that takes the whole record.
 */
package com.ixvovex.pro.armi.configuration;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.storage.IFileRetriever;

import java.util.List;

/** Server side of the remote service registered as "PROConfigurationService". */
public abstract class ConfigurationServiceSkeleton extends Skeleton {
	public abstract AdSettings GetAdSettings(PROTicket ticket) throws TimeOutException, UserException;

	public abstract void SaveAdSettings(PROTicket ticket, AdSettings adSettings) throws TimeOutException, UserException;

	public abstract String GetJobRetentionTime(PROTicket ticket) throws TimeOutException, UserException;

	public abstract void SaveJobRetentionTime(PROTicket ticket, String newValue) throws TimeOutException, UserException;

	public abstract CustomizationConfig GetCustomizationConfig(String dnsName) throws TimeOutException, UserException;

	/**
	 * Takes an UpdatedCustomizationConfig whose images arrive as storage-package IFileRetriever
	 * objects to pull, with delete flags beside them, whereas GetCustomizationConfig returns the
	 * images as string ids.
	 */
	public abstract void SaveCustomizationConfig(PROTicket ticket, UpdatedCustomizationConfig newConfig) throws TimeOutException, UserException;

	public abstract void SaveTunnelConfig(PROTicket ticket, TunnelConfig tunnelConfig) throws TimeOutException, UserException;

	public abstract void DeleteTunnelConfig(PROTicket ticket, long id) throws TimeOutException, UserException;

	public abstract List<IPRangeConfig> GetAllIPRangeConfigs(String dnsName) throws TimeOutException, UserException;

	public abstract IPRangeConfig GetIPRangeConfig(PROTicket ticket, long id) throws TimeOutException, UserException;

	/**
	 * Saving or deleting an IP range also takes the client's IP string, which the tunnel and queue
	 * priority calls do not.
	 */
	public abstract void SaveIPRangeConfig(PROTicket ticket, IPRangeConfig ipRangeConfig, String clientIP) throws TimeOutException, UserException;

	public abstract void DeleteIPRangeConfig(PROTicket ticket, long id, String clientIP) throws TimeOutException, UserException;

	public abstract String[] GetWorkerProfiles(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * Returns the storage package's IFileRetriever, not Api.IFileRetriever.
	 */
	public abstract IFileRetriever RetrieveLoginPageBackground(String dnsName) throws TimeOutException, UserException;

	public abstract String GetClientProfile(PROTicket ticket) throws TimeOutException, UserException;

	public abstract String GetInstance(PROTicket ticket) throws TimeOutException, UserException;

	public abstract List<QueuePriority> GetAllQueuePriorities(PROTicket ticket) throws TimeOutException, UserException;

	public abstract QueuePriority GetQueuePriority(PROTicket ticket, long id) throws TimeOutException, UserException;

	public abstract void SaveQueuePriority(PROTicket ticket, QueuePriority queuePriority) throws TimeOutException, UserException;

	public abstract void DeleteQueuePriority(PROTicket ticket, long id) throws TimeOutException, UserException;

	/**
	 * The default priority is read as an int but written as a String, so a caller converts it
	 * before calling SetDefaultQueuePriority.
	 */
	public abstract int GetDefaultQueuePriority(PROTicket ticket) throws TimeOutException, UserException;

	public abstract void SetDefaultQueuePriority(PROTicket ticket, String newValue) throws TimeOutException, UserException;

	public abstract TunnelConfig GetTunnelConfig(PROTicket ticket, long id) throws TimeOutException, UserException;

	public abstract List<TunnelConfig> GetAllTunnelConfigs(String dnsName) throws TimeOutException, UserException;
}
