/*
 * Exposes network create, delete, list and lookup by calling a remote HTTP API through the
 * injected RestTemplate, and is registered only under the CO_MANAGER_AWARE profile. Each method
 * builds its URL with CloudManagerHelper, makes one request, and passes the payload through
 * Converter in one or both directions, so the class keeps no state of its own between calls.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.cloud.cloudmanager.common.dto.NetworkResponse;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.customerdb.CreateNetworkRecord;
import com.ixvovex.pro.armi.customerdb.NetworkRecord;
import com.ixvovex.pro.common.context.ExecutionContextManager;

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
public class NetworkServiceImpl extends LifecycleBeanWithMessageSupport implements NetworkService {

    @Inject
    private Converter converter;

    @Inject
    private RestTemplate restTemplate;

    @Override
    public NetworkRecord createNetwork(CreateNetworkRecord record) {
        return converter.convert(
                restTemplate.postForObject(CloudManagerHelper.getNetworksUrl(), converter.convert(record), NetworkResponse.class)
        );
    }

    @Override
    public void deleteNetwork(String id) {
        restTemplate.delete(CloudManagerHelper.getNetworksUrl(id));
    }

    @Override
    public List<NetworkRecord> getNetworksForCurrentAccount() {
        // The account is read from ExecutionContextManager's current context rather than passed
        // in, and becomes a path segment such as 42/networks/ under the accounts URL.
        Long accountId = ExecutionContextManager.getContext().getAccountId();

        // exchange with a ParameterizedTypeReference is used because a generic
        // List<NetworkResponse> cannot be named by a class literal, as getForObject would need.
        ResponseEntity<List<NetworkResponse>> networkResponseList = restTemplate.exchange(
                CloudManagerHelper.getAccountsUrl(accountId + "/networks/"),
                HttpMethod.GET,
                null,
                new ParameterizedTypeReference<List<NetworkResponse>>() {});
        return networkResponseList.getBody().stream().map(converter::convert).collect(Collectors.toList());
    }

    @Override
    public NetworkRecord get(String id) {
        return converter.convert(
                restTemplate.getForObject(CloudManagerHelper.getNetworksUrl(id), NetworkResponse.class)
        );
    }

    public int getPhase() {
        return 0;
    }
}
