/*
 * Exposes the customer database, network, VPN and migration operations to Armi2 callers, and
 * registers itself with the PRO server while its Spring lifecycle is running. Each remote method
 * takes the caller's ticket and hands a lambda to executor.executeAsRootAdmin, which runs the
 * matching call on the injected CustomerDbService, NetworkService, VpnService or
 * CustomerDbMigrationService and returns its result. The bean exists only under the
 * CO_MANAGER_AWARE profile. Which CustomerDbService implementation gets injected depends on the
 * other active profiles, such as AWS or AZURE. start() must run before calls can arrive, because
 * it sets the event logger and performs the registration.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbServiceSkeleton;
import com.ixvovex.pro.armi.customerdb.CustomerDbSetupRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbStatus;
import com.ixvovex.pro.armi.customerdb.MigrationStatus;
import com.ixvovex.pro.armi.customerdb.NetworkRecord;
import com.ixvovex.pro.armi.customerdb.VpnDeviceDescription;
import com.ixvovex.pro.armi.customerdb.VpnRecord;
import com.ixvovex.pro.armi.customerdb.VpnStatus;
import com.ixvovex.pro.armi.customerdb.VpnTunnel;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.exceptions.AccountDisabledException;

import java.util.List;

import javax.inject.Inject;

import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Armi2 entrypoint for all customerDB/VPN tasks.
 */
@Component
@Profile("CO_MANAGER_AWARE")
public class Armi2CustomerDbService extends CustomerDbServiceSkeleton implements SmartLifecycle
{
    /**
     * Name used both for the event logger and as the registration key, so start() and stop() refer
     * to the same entry on the PRO server.
     */
    private static final String SERVICE_NAME  = "CustomerDbService";
    /**
     * Set by start() and cleared by stop(); Spring reads it through isRunning() to decide whether
     * stop() needs to be called.
     */
    private              boolean isRunning;

    @Inject
    private CustomerDbService          customerDbService;
    @Inject
    private VpnService                 vpnService;
    @Inject
    private NetworkService             networkService;
    @Inject
    private CustomerDbMigrationService customerDbMigrationService;
    @Inject
    private ServiceMethodExecutor      executor;
    @Inject
    private IPROServer                 proServer;
    @Inject
    private ILogEventAppender          auditLogger;

    /**
     * Only this method turns an AccountDisabledException from the executor into a plain answer,
     * false. Every other method lets the executor's exceptions reach the caller.
     */
    @Override
    public boolean CanSetup(PROTicket ticket) throws UserException
    {
        try
        {
            return executor.executeAsRootAdmin(ticket, customerDbService::canSetup);
        }
        catch (AccountDisabledException e)
        {
            return false;
        }
    }

    @Override
    public CustomerDbStatus SetupWithNewNetwork(PROTicket ticket, CustomerDbSetupRecord record, CreateNetworkRecord network) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> customerDbService.setupWithNewNetwork(record, network));
    }

    @Override
    public CustomerDbStatus SetupWithExistingNetwork(PROTicket ticket, CustomerDbSetupRecord record, String networkId) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> customerDbService.setupWithExistingNetwork(record, networkId));
    }

    @Override
    public CustomerDbStatus GetForCurrentAccount(PROTicket ticket) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, customerDbService::getForCurrentAccount);
    }

    @Override
    public List<NetworkRecord> GetNetworksForCurrentAccount(PROTicket ticket) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, networkService::getNetworksForCurrentAccount);
    }

    @Override
    public VpnStatus CreateVpn(PROTicket ticket, String networkId, VpnRecord vpnRecord) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> vpnService.createVpn(networkId, vpnRecord));
    }

    /**
     * The lambda returns nothing, so the executor's result is discarded and only its exceptions
     * matter to the caller.
     */
    @Override
    public void DeleteVpn(PROTicket ticket, String id) throws UserException
    {
        executor.executeAsRootAdmin(ticket, () -> vpnService.deleteVpn(id));
    }

    @Override
    public NetworkRecord GetNetwork(PROTicket ticket, String id) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> networkService.get(id));
    }

    @Override
    public VpnStatus GetVpn(PROTicket ticket, String id) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> vpnService.get(id));
    }

    @Override
    public NetworkRecord CreateNetwork(PROTicket ticket, CreateNetworkRecord record) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> networkService.createNetwork(record));
    }

    @Override
    public void DeleteNetwork(PROTicket ticket, String id) throws UserException
    {
        executor.executeAsRootAdmin(ticket, () -> networkService.deleteNetwork(id));
    }

    @Override
    public List<VpnTunnel> GetTunnelStatus(PROTicket ticket, String vpnId) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> vpnService.getTunnelStatus(vpnId));
    }

    @Override
    public List<VpnDeviceDescription> GetDeviceDescriptions(PROTicket ticket) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> vpnService.getDeviceDescriptions());
    }

    @Override
    public String GenerateConfiguration(PROTicket ticket, String vpnId, String deviceId) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> vpnService.generateConfiguration(vpnId, deviceId));
    }

    /**
     * scheduledTime is passed through unchanged as epoch milliseconds; the migration service
     * converts it to a Date.
     */
    @Override
    public MigrationStatus MigrateDatabaseToTestNetwork(PROTicket ticket, String networkId, long scheduledTime) throws UserException
    {
        return executor.executeAsRootAdmin(ticket, () -> customerDbMigrationService.migrateDatabaseToTestNetwork(networkId, scheduledTime));
    }

    @Override
    public void CancelDatabaseMigration(PROTicket ticket, String migrationId) throws UserException
    {
        executor.executeAsRootAdmin(ticket, () -> customerDbMigrationService.cancelDatabaseMigration(migrationId));
    }

    /**
     * Returning true makes Spring call start() on context refresh, with no explicit trigger.
     */
    @Override
    public boolean isAutoStartup()
    {
        return true;
    }

    /**
     * Spring's asynchronous shutdown waits until the callback runs, so action.run() must follow
     * stop() even though the stop itself is synchronous.
     */
    @Override
    public void stop(Runnable action)
    {
        stop();
        action.run();
    }

    @Override
    public void start()
    {
        // The logger must be in place before registration so the first incoming call already has
        // an event logger.
        setLogger(new StandardEventLogger(SERVICE_NAME, this.auditLogger));
        // Registers this instance under SERVICE_NAME; from here on the PRO server can route Armi2
        // calls for this service to it.
        proServer.registerArmiService(SERVICE_NAME, this);
        isRunning = true;
    }

    /**
     * Unregisters the same instance that start() registered, then clears the running flag.
     */
    @Override
    public void stop()
    {
        proServer.unregisterArmiService(SERVICE_NAME, this);
        isRunning = false;
    }

    @Override
    public boolean isRunning()
    {
        return isRunning;
    }

    /**
     * Phase 0 sets where this bean starts and stops relative to other SmartLifecycle beans.
     */
    @Override
    public int getPhase()
    {
        return 0;
    }


}
