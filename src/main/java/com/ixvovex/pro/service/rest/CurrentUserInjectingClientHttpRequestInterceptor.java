/*
 * Active under CO_MANAGER_AWARE, this interceptor adds an Authorization header to each outgoing
 * RestTemplate request, naming the current account and user from the execution context. When no
 * user is present, the request still goes out, just without the header.
 */
package com.ixvovex.pro.service.rest;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;

import java.io.IOException;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.stereotype.Component;

@Component
@Profile("CO_MANAGER_AWARE")
public class CurrentUserInjectingClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(CurrentUserInjectingClientHttpRequestInterceptor.class);

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        ExecutionContext context = ExecutionContextManager.getContext();
        PROUser proUser = context.getUserInfo();
        if (proUser != null) {
            // the header value is limited to 64 characters
            String user = StringUtils.substring("Account: " + context.getAccountId() + "; " + proUser.username + "@" + proUser.environment, 0, 64);
            logger.debug("Adding auth header with user " + user);
            // The value is encoded from the platform default charset bytes, so 64 ASCII characters
            // make at most 88 Base64 characters; headers.set replaces any Authorization value
            // already present.
            String encodedCredentials = Base64.getEncoder().encodeToString(user.getBytes());
            HttpHeaders headers = request.getHeaders();
            headers.set(HttpHeaders.AUTHORIZATION, encodedCredentials);
        } else {
            logger.warn("Could not find current user");
        }
        return execution.execute(request, body);
    }

}
