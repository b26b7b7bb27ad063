/*
 * Declares the server side of an account's customer database and its private networking, with
 * every call taking the caller's PROTicket. Setup comes in two forms: SetupWithNewNetwork with a
 * CreateNetworkRecord, or SetupWithExistingNetwork with the id of a network from
 * GetNetworksForCurrentAccount or CreateNetwork. A VPN is created under a network id and addressed
 * afterwards by its own id.
 */
package com.ixvovex.pro.armi.customerdb;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the remote service registered as "CustomerDbService". */
public abstract class CustomerDbServiceSkeleton extends Skeleton {
	public abstract boolean CanSetup(PROTicket ticket) throws TimeOutException, UserException;

	public abstract CustomerDbStatus SetupWithNewNetwork(PROTicket ticket, CustomerDbSetupRecord record, CreateNetworkRecord network) throws TimeOutException, UserException;

	public abstract CustomerDbStatus SetupWithExistingNetwork(PROTicket ticket, CustomerDbSetupRecord record, String networkId) throws TimeOutException, UserException;

	public abstract CustomerDbStatus GetForCurrentAccount(PROTicket ticket) throws TimeOutException, UserException;

	public abstract List<NetworkRecord> GetNetworksForCurrentAccount(PROTicket ticket) throws TimeOutException, UserException;

	public abstract VpnStatus CreateVpn(PROTicket ticket, String networkId, VpnRecord vpnRecord) throws TimeOutException, UserException;

	public abstract void DeleteVpn(PROTicket ticket, String id) throws TimeOutException, UserException;

	public abstract NetworkRecord GetNetwork(PROTicket ticket, String id) throws TimeOutException, UserException;

	public abstract VpnStatus GetVpn(PROTicket ticket, String id) throws TimeOutException, UserException;

	public abstract NetworkRecord CreateNetwork(PROTicket ticket, CreateNetworkRecord record) throws TimeOutException, UserException;

	public abstract void DeleteNetwork(PROTicket ticket, String id) throws TimeOutException, UserException;

	public abstract List<VpnTunnel> GetTunnelStatus(PROTicket ticket, String vpnId) throws TimeOutException, UserException;

	public abstract List<VpnDeviceDescription> GetDeviceDescriptions(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * Needs a VPN id and a device id, such as the id of a VpnDeviceDescription from
	 * GetDeviceDescriptions.
	 */
	public abstract String GenerateConfiguration(PROTicket ticket, String vpnId, String deviceId) throws TimeOutException, UserException;

	/**
	 * scheduledTime is a long, and the returned MigrationStatus carries the id that
	 * CancelDatabaseMigration takes.
	 */
	public abstract MigrationStatus MigrateDatabaseToTestNetwork(PROTicket ticket, String networkId, long scheduledTime) throws TimeOutException, UserException;

	public abstract void CancelDatabaseMigration(PROTicket ticket, String migrationId) throws TimeOutException, UserException;
}
