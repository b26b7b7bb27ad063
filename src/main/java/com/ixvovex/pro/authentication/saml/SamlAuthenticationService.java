package com.ixvovex.pro.authentication.saml;

import com.ixvovex.pro.armi.authentication.PROTicket;

/**
 * SAML 2.0 service provider: builds requests for an environment's identity provider, turns its
 * response into a ticket and publishes this service provider's metadata.
 */
public interface SamlAuthenticationService {

    /** Redirect URL carrying an AuthnRequest for the environment's identity provider. */
    String generateRequest(String environment) throws Exception;

    /** As generateRequest, with the given assertion consumer URL instead of the web server's. */
    String generateRequestWithResponseUri(String environment, String responseUri) throws Exception;

    /** Validates a Base64 SAML response and returns a ticket for the user it names. */
    PROTicket handleResponse(String environment, String samlResponse) throws Exception;

    /** This service provider's metadata as an XML string. */
    String spMetadata() throws Exception;
}
