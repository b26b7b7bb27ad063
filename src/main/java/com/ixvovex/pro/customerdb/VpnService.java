/*
 * Declares VPN operations: creating one on a network, deleting it, fetching its status, listing
 * supported device descriptions and producing configuration text for a given VPN and device
 * description.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.pro.armi.customerdb.VpnDeviceDescription;
import com.ixvovex.pro.armi.customerdb.VpnRecord;
import com.ixvovex.pro.armi.customerdb.VpnStatus;
import com.ixvovex.pro.armi.customerdb.VpnTunnel;

import java.util.List;

public interface VpnService {
    VpnStatus createVpn(String networkId, VpnRecord vpnRecord);
    void deleteVpn(String id);
    List<VpnTunnel> getTunnelStatus(String vpnId);

    List<VpnDeviceDescription> getDeviceDescriptions();
    String generateConfiguration(String id, String deviceDescriptionId);
    VpnStatus get(String id);
}
