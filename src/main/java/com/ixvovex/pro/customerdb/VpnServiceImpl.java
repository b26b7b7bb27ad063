/*
 * Implements VpnService against a remote HTTP API under the CO_MANAGER_AWARE profile. RestTemplate
 * makes each request and Converter maps between local records and response DTOs. Every method is a
 * single stateless call whose URL comes from CloudManagerHelper.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.cloud.cloudmanager.common.dto.VpnDeviceResponse;
import com.ixvovex.cloud.cloudmanager.common.dto.VpnResponse;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.customerdb.VpnDeviceDescription;
import com.ixvovex.pro.armi.customerdb.VpnRecord;
import com.ixvovex.pro.armi.customerdb.VpnStatus;
import com.ixvovex.pro.armi.customerdb.VpnTunnel;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Profile("CO_MANAGER_AWARE")
public class VpnServiceImpl extends LifecycleBeanWithMessageSupport implements VpnService{

    @Inject
    private RestTemplate restTemplate;

    @Inject
    private Converter converter;

    @Override
    public VpnStatus createVpn(String networkId, VpnRecord vpnRecord) {
        // The network id travels inside the request body that Converter builds from both
        // arguments, not in the URL.
        return converter.convert(
                restTemplate.postForObject(CloudManagerHelper.getVpnsUrl(), converter.convert(networkId, vpnRecord), VpnResponse.class)
        );
    }

    @Override
    public void deleteVpn(String id) {
        restTemplate.delete(CloudManagerHelper.getVpnsUrl(id));
    }

    @Override
    public List<VpnTunnel> getTunnelStatus(String vpnId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<VpnDeviceDescription> getDeviceDescriptions() {
        // A ParameterizedTypeReference keeps the List<VpnDeviceResponse> element type, which a
        // plain class literal would lose to erasure.
        ResponseEntity<List<VpnDeviceResponse>> vpnsResponse = restTemplate.exchange(
                CloudManagerHelper.getVpnDevicesUrl(),
                HttpMethod.GET,
                null,
                new ParameterizedTypeReference<List<VpnDeviceResponse>>() {});

        return vpnsResponse.getBody().stream().map(converter::convert).collect(Collectors.toList());
    }

    @Override
    public String generateConfiguration(String vpnId, String deviceId) {
        // Argument order matters here: the device id comes first in the path, so device d1 and VPN
        // v1 give the vpn-devices URL with the suffix d1/configuration/v1. The body is returned as
        // raw text with no conversion.
        return restTemplate.getForObject(CloudManagerHelper.getVpnDevicesUrl(deviceId + "/configuration/" + vpnId), String.class);
    }

    @Override
    public VpnStatus get(String id) {
        return converter.convert(
                restTemplate.getForObject(CloudManagerHelper.getVpnsUrl(id), VpnResponse.class)
        );
    }

    /**
     * Phase 0 is the value this bean reports for ordering lifecycle start and stop.
     */
    public int getPhase() {
        return 0;
    }
}
