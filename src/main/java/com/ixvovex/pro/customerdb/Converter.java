/*
 * Maps between the Cloud Manager DTOs and the Armi records used by this package's services.
 * Requests sent to Cloud Manager take the account id from the current execution context. Responses
 * have their enum statuses and types turned into localized text through message keys. Nullable
 * response strings become empty strings, and a null migration becomes an empty MigrationStatus, so
 * clients receive filled fields. Network conversion reuses the VPN and migration converters for
 * nested data.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbMigrationResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.CustomerDbResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.NetworkRequest;
import com.ixvovex.cloud.cloudmanager.common.dto.NetworkResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.VpnDeviceResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.VpnRequest;
import com.ixvovex.cloud.cloudmanager.common.dto.VpnResponse;
import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.CustomerDbStatus;
import com.ixvovex.pro.armi.customerdb.MigrationStatus;
import com.ixvovex.pro.armi.customerdb.NetworkRecord;
import com.ixvovex.pro.armi.customerdb.VpnDeviceDescription;
import com.ixvovex.pro.armi.customerdb.VpnRecord;
import com.ixvovex.pro.armi.customerdb.VpnStatus;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.i18n.IMessageSupport;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("CO_MANAGER_AWARE")
class Converter
{
    /**
     * Resolves the message keys built from enum names into the localized text placed in status and
     * type fields.
     */
    @Inject
    private IMessageSupport messageSource;

    /**
     * The status text comes from key "PROMSG_VPN_STATUS_" plus the enum constant name, so a
     * constant X looks up "PROMSG_VPN_STATUS_X". A null status in the response fails here.
     */
    VpnStatus convert(VpnResponse response)
    {
        VpnStatus vpnStatus = new VpnStatus();
        vpnStatus.vpnRecord.onPremiseCIDR = response.getOnPremiseCIDR();
        vpnStatus.vpnRecord.onPremisePublicIP = response.getOnPremisePublicIP();
        vpnStatus.vpnRecord.description = response.getDescription();
        vpnStatus.id = response.getId();
        vpnStatus.status = messageSource.getMessage("PROMSG_VPN_STATUS_" + response.getStatus().name());
        vpnStatus.networkId = response.getNetworkId();
        return vpnStatus;
    }

    /**
     * The account id comes from the execution context, not from the record, so this must run where
     * a context is set. VPNs are therefore always requested for the caller's own account.
     */
    VpnRequest convert(String networkId, VpnRecord vpnRecord)
    {
        Long accountId = ExecutionContextManager.getContext().getAccountId();
        VpnRequest vpnRequest = new VpnRequest();
        vpnRequest.setAccountId(accountId);
        vpnRequest.setOnPremiseCIDR(vpnRecord.onPremiseCIDR);
        vpnRequest.setOnPremisePublicIP(vpnRecord.onPremisePublicIP);
        vpnRequest.setNetworkId(networkId);
        vpnRequest.setDescription(vpnRecord.description);
        return vpnRequest;
    }

    /**
     * The VPN list must be non-null because it is streamed. pinghost and migration may be null:
     * pinghost becomes "", and migration becomes an empty MigrationStatus.
     */
    NetworkRecord convert(NetworkResponse response)
    {
        NetworkRecord networkRecord = new NetworkRecord();
        networkRecord.id = response.getId();
        networkRecord.cidr = response.getCidr();
        networkRecord.status = messageSource.getMessage("PROMSG_NETWORK_STATUS_" + response.getStatus().name());
        networkRecord.type = messageSource.getMessage("PROMSG_NETWORK_TYPE_" + response.getType().name());
        networkRecord.vpns = convertVpns(response.getVpns());
        networkRecord.pinghost = emptyInsteadOfNull(response.getPinghost());
        networkRecord.migration = convert(response.getMigration());
        return networkRecord;
    }

    /**
     * Keeps the input order of the VPNs; each element goes through convert(VpnResponse).
     */
    private List<VpnStatus> convertVpns(List<VpnResponse> vpns)
    {
        return vpns.stream().map(this::convert).collect(Collectors.toList());
    }

    /**
     * As with VPN requests, the account id is taken from the execution context.
     */
    NetworkRequest convert(CreateNetworkRecord record)
    {
        Long accountId = ExecutionContextManager.getContext().getAccountId();
        NetworkRequest networkRequest = new NetworkRequest();
        networkRequest.setAccountId(accountId);
        networkRequest.setCidr(record.cidr);
        networkRequest.setAssignAutomatically(record.assignAutomatically);
        return networkRequest;
    }

    /**
     * A response without a network gets cidr "" rather than a null. The status key is formed as
     * "PROMSG_CUSTOMER_DB_STATUS_" plus the enum name.
     */
    CustomerDbStatus convert(CustomerDbResponse response)
    {
        CustomerDbStatus customerDbStatus = new CustomerDbStatus();
        customerDbStatus.id = response.getId();
        customerDbStatus.cidr = response.getNetwork() != null ? response.getNetwork().getCidr() : "";
        customerDbStatus.dbClass = response.getDbClass();
        customerDbStatus.dbStorageSize = response.getDbStorageSize();
        customerDbStatus.endpointAlias = emptyInsteadOfNull(response.getAlias());
        customerDbStatus.status = messageSource.getMessage("PROMSG_CUSTOMER_DB_STATUS_" + response.getStatus().name());
        return customerDbStatus;
    }

    private String emptyInsteadOfNull(String string)
    {
        return Optional.ofNullable(string).orElse("");
    }

    /**
     * Null-tolerant because networks may have no migration. A null input returns a MigrationStatus
     * with its default field values. Otherwise the scheduled Date is stored as epoch milliseconds,
     * the same unit the migration request accepts.
     */
    public MigrationStatus convert(CustomerDbMigrationResponse migrationResponse)
    {
        MigrationStatus migrationStatus = new MigrationStatus();
        if (migrationResponse != null)
        {
            migrationStatus.id = migrationResponse.getId();
            migrationStatus.scheduledTime = migrationResponse.getScheduledTime().getTime();
            migrationStatus.status = messageSource.getMessage("PROMSG_CUSTOMER_DB_MIGRATION_STATUS_" + migrationResponse.getStatus().name());
        }
        return migrationStatus;
    }

    VpnDeviceDescription convert(VpnDeviceResponse response)
    {
        VpnDeviceDescription result = new VpnDeviceDescription();
        result.id = response.getId();
        result.platform = response.getPlatform();
        result.vendor = response.getVendor();
        result.version = response.getVersion();
        return result;
    }
}
