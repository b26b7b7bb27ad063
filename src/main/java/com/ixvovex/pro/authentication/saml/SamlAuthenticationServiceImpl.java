/*
 * Drives SAML single sign-on for named environments. It builds authentication requests and
 * service-provider metadata, and it turns an identity provider's response into a ticket. Each
 * environment's IdP metadata comes from a cached resolver, which is rebuilt when the environment's
 * configured metadata URL changes and dropped when that URL becomes blank. All resolvers share one
 * daemon timer, one HTTP client with 5-second timeouts and one parser pool; init creates these
 * after construction and destroy releases them. Response handling reads the name, group,
 * given-name and email claims, sanitizes the name and hands them to the authentication service,
 * which may create the user.
 */
package com.ixvovex.pro.authentication.saml;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.authentication.IAuthenticationService;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.user.EnvironmentService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.resolver.ResolverException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;

import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.util.Timeout;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SamlAuthenticationServiceImpl implements SamlAuthenticationService {
    private static final Logger logger = LoggerFactory.getLogger(SamlAuthenticationServiceImpl.class);

    private static final String ASSERTION_PAGE = "/sso/saml/assertion.html";
    private static final String ATTRIBUTE_GROUPS = "http://schemas.xmlsoap.org/claims/Group";
    private static final String ATTRIBUTE_GIVEN_NAME = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/givenname";
    private static final String ATTRIBUTE_NAME = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
    private static final String ATTRIBUTE_EMAIL = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress";

    /**
     * Milliseconds, so 5 seconds, applied to both the connection-request and the response timeouts
     * of the shared HTTP client.
     */
    private static final int REQUEST_TIMEOUT = 5000;
    /**
     * Refresh bounds for every resolver: 300000 ms is 5 minutes, and 14400000 ms is 4 hours.
     */
    private static final int MIN_REFRESH_DELAY = 300000;
    private static final int MAX_REFRESH_DELAY = 14400000;

    private BasicParserPool parserPool;
    private Timer backgroundTaskTimer;
    private CloseableHttpClient httpClient;
    /**
     * Plain HashMap guarded by this object's lock, shared by every call on this singleton; it is keyed by
     * environment name and owns its resolvers, which are destroyed when they are replaced or at
     * shutdown.
     */
    private Map<String, IdpMetadataResolver> metadataResolverMap = new HashMap<String, IdpMetadataResolver>();

    @Inject private EnvironmentService environmentService;
    @Inject private IAuthenticationService authenticationService;
    @Inject private MessageSupport messageSource;
    @Inject private ConfigurationService configurationService;

    @PostConstruct
    public void init() throws ComponentInitializationException {
        // Daemon timer, so scheduled metadata refresh tasks do not keep the JVM alive at shutdown.
        backgroundTaskTimer = new Timer(true);
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofMilliseconds(REQUEST_TIMEOUT))
                .setResponseTimeout(Timeout.ofMilliseconds(REQUEST_TIMEOUT))
                .build();
        httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
        parserPool = new BasicParserPool();
        // The pool must be initialized before any resolver is created with it, which is why this
        // runs at startup.
        parserPool.initialize();
    }

    @PreDestroy
    public synchronized void destroy() {
        backgroundTaskTimer.purge();
        backgroundTaskTimer.cancel();
        try {
            httpClient.close();
        } catch (IOException e) {
            logger.warn("Error closing HTTP client", e);
        }
        for (IdpMetadataResolver resolver : metadataResolverMap.values()) {
            resolver.destroy();
        }
        metadataResolverMap.clear();
    }

    public SamlAuthenticationServiceImpl() throws InitializationException {
        // Sets up OpenSAML's global configuration, which builder and marshaller lookups such as
        // those in SpMetadataService depend on.
        InitializationService.initialize();
    }

    @Override
    @Transactional(readOnly = true)
    public String generateRequest(String environment) throws Exception {
        // May create or replace this environment's cached resolver as a side effect.
        EntityDescriptor entityDescriptor = getIdpEntityDescriptor(environment);
        return RequestService.generate(getEntityId(), getAssertionPage(), entityDescriptor);
    }

    @Override
    @Transactional(readOnly = true)
    public String generateRequestWithResponseUri(String environment, String responseUri) throws Exception {
        EntityDescriptor entityDescriptor = getIdpEntityDescriptor(environment);
        // Same as generateRequest, except the caller chooses where the IdP should deliver its
        // response instead of the fixed assertion page.
        return RequestService.generate(getEntityId(), responseUri, entityDescriptor);
    }

    private EntityDescriptor getIdpEntityDescriptor(String environment) throws Exception {
        IdpMetadataResolver resolver = getIdpMetadataResolver(environment);
        EntityDescriptor entityDescriptor = resolver.getFirstEntityDescriptor();
        // Metadata that loads but yields no entity descriptor is reported the same way as an
        // environment without SAML.
        if (entityDescriptor == null) {
            throw new ServiceException(Message.PROMSG_PROAI_NON_SAML_ENVIRONMENT.getCode(), "No entity descriptor found in IDP metadata for environment: " + environment);
        }
        return entityDescriptor;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public PROTicket handleResponse(String environment, String samlResponse) throws Exception {
        // Claims come back as attribute name mapped to its list of values, read through this
        // environment's resolver.
        Map<String, List<String>> userAttributes = ResponseService.parseResponse(getIdpMetadataResolver(environment), samlResponse);

        // Only the first value of the name claim counts; a missing or empty list gives "", which
        // is rejected.
        String username = userAttributes.getOrDefault(ATTRIBUTE_NAME, Collections.emptyList()).stream().findFirst().orElse("");
        if (username.isEmpty()) {
            throw new ServiceException(Message.PROMSG_PROAI_NO_SAML_ATTRIBUTE.getCode(), messageSource.getMessage(Message.PROMSG_PROAI_NO_SAML_ATTRIBUTE, ATTRIBUTE_NAME));
        }

        // Groups are mandatory: at least one value is required, and all values are passed on.
        List<String> groups = userAttributes.getOrDefault(ATTRIBUTE_GROUPS, Collections.emptyList());
        if (groups.isEmpty()) {
            throw new ServiceException(Message.PROMSG_PROAI_NO_SAML_ATTRIBUTE.getCode(), messageSource.getMessage(Message.PROMSG_PROAI_NO_SAML_ATTRIBUTE, ATTRIBUTE_GROUPS));
        }

        // A missing given name falls back to the username, and a missing email falls back to "".
        String fullname = userAttributes.getOrDefault(ATTRIBUTE_GIVEN_NAME, Collections.emptyList()).stream().findFirst().orElse(username);
        String email = userAttributes.getOrDefault(ATTRIBUTE_EMAIL, Collections.emptyList()).stream().findFirst().orElse("");

        PROAuthenticationEnvironment env = this.environmentService.getEnvByName(environment);
        // Replace characters not allowed in user names
        username = username.replaceAll("[^a-zA-Z0-9._-]", "_");

        try {
            return authenticationService.getTicketAndCreateUserIfNeeded(env, username, groups.toArray(new String[groups.size()]), fullname, email);
        } catch (ServiceException e) {
            // Only ServiceException is wrapped, adding the sanitized username and the original
            // message and keeping the cause; other exceptions propagate as they are.
            throw new ServiceException(Message.PROMSG_COULD_NOT_AUTHENTICATE_SAML_USER.getCode(), messageSource.getMessage(Message.PROMSG_COULD_NOT_AUTHENTICATE_SAML_USER, username, e.getMessage()), e);
        }
    }

    @Override
    @Transactional(readOnly = true)
    public String spMetadata() throws Exception {
        return SpMetadataService.generate(getEntityId(), getAssertionPage());
    }

    /**
     * Synchronized on this instance, so lookups, replacement and creation of resolvers are
     * serialized. The environment is reloaded on each call so that URL changes are noticed.
     */
    private synchronized IdpMetadataResolver getIdpMetadataResolver(String environment) throws Exception {
        IdpMetadataResolver resolver = metadataResolverMap.get(environment);
        PROAuthenticationEnvironment env = this.environmentService.getEnvByName(environment);
        String metadataUrl = env.getSamlMetadataUrl();

        // A blank URL means the environment is no longer SAML-enabled: any cached resolver is
        // destroyed, and the call then fails.
        if (metadataUrl == null || metadataUrl.isEmpty()) {
            // This means that the resolver is outdated
            logger.info("found MetadataResolver for environment '" + environment + "' is no longer valid, because metadataUrl is empty, removing it");
            if (resolver != null) {
                metadataResolverMap.remove(environment);
                resolver.destroy();
                resolver = null;
            }
            throw new ServiceException(Message.PROMSG_PROAI_NON_SAML_ENVIRONMENT.getCode(), messageSource.getMessage(Message.PROMSG_PROAI_NON_SAML_ENVIRONMENT, environment));
        }

        URI metadataURI = null;
        try {
            metadataURI = new URI(metadataUrl);
        } catch (URISyntaxException e) {
            // A malformed URL is reported as a resolver failure, and the cached entry is left
            // untouched.
            throw new ResolverException("Illegal URL syntax", e);
        }

        // The cached resolver is reused only if its URI equals the ASCII form of the configured
        // URL; any difference triggers replacement.
        if (resolver == null || !resolver.getMetadataURI().equals(metadataURI.toASCIIString())) {
            if (resolver != null) {
                logger.info("found MetadataResolver for environment '" + environment + "' linked to '" + resolver.getMetadataURI() + "' while new metadata url is '" + metadataURI.toASCIIString() + "', removing found resolver");
                metadataResolverMap.remove(environment);
                // The resolver is removed from the map before it is destroyed, so no later lookup
                // can return it.
                resolver.destroy();
                resolver = null;
            }

            logger.info("creating new resolver for environment '" + environment + "' linked to metadata url '" + metadataURI.toASCIIString() + "'");
            // The raw configured URL is passed, while the comparison above uses its ASCII form.
            resolver = new IdpMetadataResolver(backgroundTaskTimer, httpClient, metadataUrl);
            resolver.setId(environment);
            resolver.setParserPool(parserPool);
            resolver.setRequireValidMetadata(true);
            resolver.setMinRefreshDelay(Duration.ofMillis(MIN_REFRESH_DELAY));
            resolver.setMaxRefreshDelay(Duration.ofMillis(MAX_REFRESH_DELAY));
            // All setters must precede initialize. The put comes after it, so if initialize
            // throws, nothing is cached and the next call retries.
            resolver.initialize();

            metadataResolverMap.put(environment, resolver);
        }

        return resolver;
    }

    private String getAssertionPage() throws ServiceException {
        return this.configurationService.getWebUri() + ASSERTION_PAGE;
    }

    private String getEntityId() {
        String dnsName = ExecutionContextManager.getContext().getDnsName();
        boolean samlEnabled = ExecutionContextManager.getContext().getAccountCapabilities().samlSchemaSupportEnabled();
        if (samlEnabled) {
            return "https://" + dnsName;
        } else {
            return dnsName;
        }
    }
}
