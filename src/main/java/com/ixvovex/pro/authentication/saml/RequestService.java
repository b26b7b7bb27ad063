/*
 * generate calls getRedirectSsoUrl first, which throws before any object is built if the provider
 * has no usable endpoint. It then fills an AuthnRequest through SamlUtil.build, so OpenSAML must
 * already be initialized, then marshals, deflates and encodes it into a query parameter on that
 * endpoint. No state is kept between calls.
 */
package com.ixvovex.pro.authentication.saml;

import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.ServiceException;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;

/**
 * Builds an (unsigned, as the SP metadata states) AuthnRequest for an identity provider and
 * returns it as an HTTP-Redirect binding URL to the provider's single sign-on service. The
 * response is asked for with the HTTP-POST binding at the given assertion consumer URL.
 */
final class RequestService {

    private RequestService() {}

    static String generate(String spEntityId, String assertionConsumerUrl, EntityDescriptor idp) throws Exception {
        // The same URL is also set as Destination, which must match the endpoint the browser is
        // sent to.
        String ssoUrl = getRedirectSsoUrl(idp);

        AuthnRequest request = (AuthnRequest) SamlUtil.build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        request.setID(SamlUtil.randomId());
        request.setIssueInstant(Instant.now());
        request.setDestination(ssoUrl);
        request.setAssertionConsumerServiceURL(assertionConsumerUrl);
        // The provider is asked to post its response to assertionConsumerUrl rather than redirect.
        request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);

        Issuer issuer = (Issuer) SamlUtil.build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(spEntityId);
        request.setIssuer(issuer);

        NameIDPolicy nameIDPolicy = (NameIDPolicy) SamlUtil.build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
        nameIDPolicy.setFormat(NameIDType.UNSPECIFIED);
        nameIDPolicy.setAllowCreate(true);
        request.setNameIDPolicy(nameIDPolicy);

        // HTTP-Redirect binding: raw DEFLATE, then Base64, then URL encoding.
        byte[] xml = SerializeSupport.nodeToString(XMLObjectSupport.marshall(request)).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        // nowrap=true produces raw DEFLATE with no zlib header or checksum, which the Redirect
        // binding expects; with a zlib header the provider cannot inflate the request.
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        // Closing the stream finishes the last deflate block before toByteArray reads it; a
        // supplied Deflater is not ended by the stream, so the finally block frees its native
        // memory.
        try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, deflater)) {
            out.write(xml);
        } finally {
            deflater.end();
        }
        // Base64 output can contain '+', '/' and '=', which would break the query string unless
        // URL-encoded.
        String encoded = URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8);
        return ssoUrl + (ssoUrl.contains("?") ? "&" : "?") + "SAMLRequest=" + encoded;
    }

    private static String getRedirectSsoUrl(EntityDescriptor idp) throws ServiceException {
        IDPSSODescriptor descriptor = idp.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (descriptor != null) {
            // The first Redirect-binding service in metadata order wins; other bindings such as
            // POST are skipped.
            for (SingleSignOnService service : descriptor.getSingleSignOnServices()) {
                if (SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(service.getBinding())) {
                    return service.getLocation();
                }
            }
        }
        throw new ServiceException(Message.PROMSG_PROAI_NON_SAML_ENVIRONMENT.getCode(), "No SAML 2.0 single sign-on service with HTTP-Redirect binding in the IDP metadata of " + idp.getEntityID());
    }
}
