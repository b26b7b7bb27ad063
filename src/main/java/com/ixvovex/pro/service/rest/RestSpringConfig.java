/*
 * Under CO_MANAGER_AWARE, this defines the primary RestTemplate, wired with the cloud-manager
 * error handler and every ClientHttpRequestInterceptor bean, including the current-user header
 * injector.
 */
package com.ixvovex.pro.service.rest;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
@Profile("CO_MANAGER_AWARE")
public class RestSpringConfig {

    @Bean
    @Primary
    public RestTemplate cloudManagerRestTemplate(
            CloudManagerResponseErrorHandler errorHandler,
            List<ClientHttpRequestInterceptor> interceptors) {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setErrorHandler(errorHandler);
        restTemplate.setInterceptors(interceptors);
        return restTemplate;
    }
}
