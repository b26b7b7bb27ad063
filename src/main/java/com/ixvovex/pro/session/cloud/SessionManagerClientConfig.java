/*
 * Defines the Spring beans used to call Session Manager over REST. A dedicated ObjectMapper maps
 * JSON snake_case names to Java field names and ignores unknown properties. The RestTemplate,
 * built on an Apache HttpClient, uses that mapper to convert bodies and to read error responses.
 */
package com.ixvovex.pro.session.cloud;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.util.Timeout;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Configures the REST client for Session Manager (CLOUD profile only).
 */
@Configuration
@Profile("CLOUD")
public class SessionManagerClientConfig {

    @Bean
    @Qualifier("sessionManagerObjectMapper")
    public ObjectMapper sessionManagerObjectMapper() {
        // With SNAKE_CASE, a Java field such as errorId binds to the JSON key error_id.
        return new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Bean
    @Qualifier("sessionManagerRestTemplate")
    public RestTemplate sessionManagerRestTemplate(
            @Qualifier("sessionManagerObjectMapper") ObjectMapper objectMapper) {

        // A connection must open within 5 seconds, and a response must arrive within 45 seconds.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(Timeout.ofMilliseconds(5_000))
                .setResponseTimeout(Timeout.ofMilliseconds(45_000))
                .build();

        HttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .build();

        HttpComponentsClientHttpRequestFactory factory =
                new HttpComponentsClientHttpRequestFactory(httpClient);

        RestTemplate restTemplate = new RestTemplate(factory);
        // Dropping the default Jackson converters and inserting this one at index 0 makes JSON go
        // through the snake_case mapper, tried before any other converter.
        restTemplate.getMessageConverters()
                .removeIf(c -> c instanceof MappingJackson2HttpMessageConverter);
        restTemplate.getMessageConverters()
                .add(0, new MappingJackson2HttpMessageConverter(objectMapper));

        // Error responses become SessionManagerException instead of the default client and server
        // exceptions.
        restTemplate.setErrorHandler(new SessionManagerErrorHandler(objectMapper));

        return restTemplate;
    }
}
