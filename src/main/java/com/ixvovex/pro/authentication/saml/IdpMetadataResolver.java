package com.ixvovex.pro.authentication.saml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Timer;

import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.apache.hc.client5.http.HttpResponseException;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.opensaml.saml.metadata.resolver.impl.AbstractReloadingMetadataResolver;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

/**
 * Identity provider metadata loaded from a URL and reloaded in the background on the given timer.
 * http(s) URLs are fetched with the given HttpClient 5 client, file URLs are read directly; parsing,
 * validity checks and refresh scheduling are OpenSAML's.
 */
class IdpMetadataResolver extends AbstractReloadingMetadataResolver {

    private final HttpClient httpClient;
    private final String metadataURI;

    IdpMetadataResolver(Timer backgroundTaskTimer, HttpClient httpClient, String metadataUrl) throws ResolverException {
        super(backgroundTaskTimer);
        this.httpClient = httpClient;
        try {
            // Stored in ASCII form so non-ASCII characters are percent-encoded. A syntax error
            // fails construction, so the same string parses again in fetchMetadata.
            this.metadataURI = new URI(metadataUrl).toASCIIString();
        } catch (URISyntaxException e) {
            throw new ResolverException("Illegal URL syntax", e);
        }
    }

    /** The metadata URL in its ASCII form. */
    public String getMetadataURI() {
        return metadataURI;
    }

    /** The first entity in the metadata, or null if it holds none. */
    public EntityDescriptor getFirstEntityDescriptor() {
        Iterator<EntityDescriptor> entities = iterator();
        // Only the first entity is used; metadata listing several providers yields whichever comes
        // first, and empty metadata yields null.
        return entities.hasNext() ? entities.next() : null;
    }

    @Override
    protected String getMetadataIdentifier() {
        return metadataURI;
    }

    @Override
    protected byte[] fetchMetadata() throws ResolverException {
        try {
            URI uri = new URI(metadataURI);
            // A file URI is read from disk without the HTTP client; every other scheme goes
            // through the client.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return Files.readAllBytes(Paths.get(uri));
            }
            return httpClient.execute(new HttpGet(uri), response -> {
                // Any status but 200 becomes an HttpResponseException, which the catch below wraps
                // with the URL.
                if (response.getCode() != HttpStatus.SC_OK) {
                    throw new HttpResponseException(response.getCode(), response.getReasonPhrase());
                }
                return EntityUtils.toByteArray(response.getEntity());
            });
        } catch (IOException | URISyntaxException | RuntimeException e) {
            throw new ResolverException("Could not fetch SAML metadata from " + metadataURI, e);
        }
    }
}
