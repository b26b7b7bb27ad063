/*
 * parseResponse takes the first entity from the resolver's metadata, decodes and unmarshals the
 * response with the resolver's parser pool, and checks its status. It then loads the provider's
 * signing certificates once and verifies the response signature through validateSignature. Each
 * assertion then goes through its own signature, issuer and checkConditions checks before its
 * attributes are merged. All errors come from refused. The audience comes from getSpEntityId,
 * which reads the current ExecutionContextManager context, so calls need that context on the
 * thread.
 */
package com.ixvovex.pro.authentication.saml;

import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.ServiceException;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoSupport;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

/**
 * Checks an identity provider's SAML response and returns the attributes of its assertions.
 * Every assertion must be signed by the identity provider, either itself or through a signed
 * response, with a signing certificate from the provider's metadata; its time conditions must hold
 * and its audience must be this service provider. Encrypted assertions are not supported (the SP
 * metadata publishes no encryption key). Any failure is a ServiceException with code
 * PROMSG_COULD_NOT_AUTHENTICATE_SAML_USER.
 */
final class ResponseService {

    /** Allowed clock difference between the identity provider and this server. */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(3);

    private ResponseService() {}

    /**
     * Values of attributes with the same name, even across statements or assertions, are appended
     * to one list.
     */
    static Map<String, List<String>> parseResponse(IdpMetadataResolver resolver, String samlResponse) throws Exception {
        // Only the first entity is used; any further entities in the metadata are ignored.
        EntityDescriptor idp = resolver.getFirstEntityDescriptor();
        if (idp == null) {
            throw refused("no identity provider in the metadata");
        }
        Response response;
        try {
            // The MIME decoder accepts the line breaks that posted Base64 often contains. Any
            // decode or parse failure, including a cast failure when the root element is not a
            // Response, is turned into a refusal below.
            byte[] xml = Base64.getMimeDecoder().decode(samlResponse);
            response = (Response) XMLObjectSupport.unmarshallFromInputStream(resolver.getParserPool(), new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw refused("not a Base64 encoded SAML 2.0 response (" + e.getMessage() + ")");
        }
        // status stays null when Status or StatusCode is missing, and that is refused as "status
        // null".
        String status = response.getStatus() == null || response.getStatus().getStatusCode() == null ? null : response.getStatus().getStatusCode().getValue();
        if (!StatusCode.SUCCESS.equals(status)) {
            throw refused("the identity provider returned status " + status);
        }
        // getAssertions holds only plain assertions, so a response with only encrypted ones is
        // refused here.
        if (response.getAssertions().isEmpty()) {
            throw refused("no unencrypted assertion");
        }

        List<Credential> idpCredentials = getSigningCredentials(idp);
        boolean responseSigned = response.getSignature() != null;
        // A valid response signature covers the assertions inside it. An unsigned assertion is
        // then accepted, but a signed one is still verified on its own.
        if (responseSigned) {
            validateSignature(response.getSignature(), idpCredentials);
        }
        String spEntityId = getSpEntityId();
        Instant now = Instant.now();
        Map<String, List<String>> attributes = new HashMap<String, List<String>>();
        for (Assertion assertion : response.getAssertions()) {
            if (assertion.getSignature() != null) {
                validateSignature(assertion.getSignature(), idpCredentials);
            } else if (!responseSigned) {
                throw refused("the assertion is not signed");
            }
            // The issuer must equal the metadata entity ID exactly.
            if (assertion.getIssuer() == null || !idp.getEntityID().equals(assertion.getIssuer().getValue())) {
                throw refused("the assertion is not issued by " + idp.getEntityID());
            }
            checkConditions(assertion, spEntityId, now);
            for (AttributeStatement statement : assertion.getAttributeStatements()) {
                for (Attribute attribute : statement.getAttributes()) {
                    // The list is created even when no value has text, so such an attribute maps
                    // to an empty list.
                    List<String> values = attributes.computeIfAbsent(attribute.getName(), name -> new ArrayList<String>());
                    for (XMLObject value : attribute.getAttributeValues()) {
                        String text = getText(value);
                        if (text != null) {
                            values.add(text);
                        }
                    }
                }
            }
        }
        return attributes;
    }

    private static void checkConditions(Assertion assertion, String spEntityId, Instant now) throws ServiceException {
        Conditions conditions = assertion.getConditions();
        if (conditions == null) {
            throw refused("the assertion has no conditions");
        }
        // With NotBefore 10:00, now 09:58 gives 10:01, which is not before 10:00, so it is
        // accepted; now 09:56 gives 09:59 and is refused.
        if (conditions.getNotBefore() != null && now.plus(CLOCK_SKEW).isBefore(conditions.getNotBefore())) {
            throw refused("the assertion is not valid before " + conditions.getNotBefore());
        }
        // With NotOnOrAfter 10:00, now 10:02 gives 09:59, which is still before, so it is
        // accepted; now 10:03 gives 10:00 and is refused.
        if (conditions.getNotOnOrAfter() != null && !now.minus(CLOCK_SKEW).isBefore(conditions.getNotOnOrAfter())) {
            throw refused("the assertion expired at " + conditions.getNotOnOrAfter());
        }
        // Every audience restriction must name this service provider.
        List<AudienceRestriction> restrictions = conditions.getAudienceRestrictions();
        // An assertion without any AudienceRestriction is refused, and each restriction needs at
        // least one audience equal to spEntityId.
        boolean forThisSp = !restrictions.isEmpty() && restrictions.stream()
                .allMatch(restriction -> restriction.getAudiences().stream().anyMatch(audience -> spEntityId.equals(audience.getURI())));
        if (!forThisSp) {
            throw refused("the assertion is not meant for audience " + spEntityId);
        }
        // An assertion without a Subject passes. Each confirmation that has a NotOnOrAfter must
        // still be valid, with the same skew.
        if (assertion.getSubject() != null) {
            for (SubjectConfirmation confirmation : assertion.getSubject().getSubjectConfirmations()) {
                if (confirmation.getSubjectConfirmationData() != null && confirmation.getSubjectConfirmationData().getNotOnOrAfter() != null
                        && !now.minus(CLOCK_SKEW).isBefore(confirmation.getSubjectConfirmationData().getNotOnOrAfter())) {
                    throw refused("the subject confirmation expired at " + confirmation.getSubjectConfirmationData().getNotOnOrAfter());
                }
            }
        }
    }

    private static List<Credential> getSigningCredentials(EntityDescriptor idp) throws Exception {
        List<Credential> credentials = new ArrayList<Credential>();
        IDPSSODescriptor descriptor = idp.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
        if (descriptor != null) {
            for (KeyDescriptor keyDescriptor : descriptor.getKeyDescriptors()) {
                // Key descriptors marked for signing or with no use set count; only
                // encryption-only ones are skipped.
                if (keyDescriptor.getUse() != UsageType.ENCRYPTION && keyDescriptor.getKeyInfo() != null) {
                    // Every certificate becomes a candidate, so metadata that lists an old and a
                    // new key during rollover keeps working.
                    for (X509Certificate certificate : KeyInfoSupport.getCertificates(keyDescriptor.getKeyInfo())) {
                        credentials.add(new BasicX509Credential(certificate));
                    }
                }
            }
        }
        if (credentials.isEmpty()) {
            throw refused("no signing certificate in the metadata of " + idp.getEntityID());
        }
        return credentials;
    }

    private static void validateSignature(Signature signature, List<Credential> idpCredentials) throws ServiceException {
        try {
            // Checks that the signature covers exactly the signed element (no wrapping).
            new SAMLSignatureProfileValidator().validate(signature);
        } catch (SignatureException e) {
            throw refused("the signature does not follow the SAML signature profile (" + e.getMessage() + ")");
        }
        // The first certificate that verifies the signature ends the check. Failures are ignored
        // until every candidate has failed.
        for (Credential credential : idpCredentials) {
            try {
                SignatureValidator.validate(signature, credential);
                return;
            } catch (SignatureException e) {
                // try the next certificate
            }
        }
        throw refused("the signature is not valid for the identity provider's signing certificate");
    }

    private static String getText(XMLObject value) {
        if (value instanceof XSString) {
            return ((XSString) value).getValue();
        }
        if (value instanceof XSAny) {
            return ((XSAny) value).getTextContent();
        }
        // A value with no DOM yields null, and parseResponse then drops it.
        return value.getDOM() == null ? null : value.getDOM().getTextContent();
    }

    /** The same entity ID SamlAuthenticationServiceImpl gives the identity provider. */
    private static String getSpEntityId() {
        String dnsName = ExecutionContextManager.getContext().getDnsName();
        if (ExecutionContextManager.getContext().getAccountCapabilities().samlSchemaSupportEnabled()) {
            return "https://" + dnsName;
        }
        return dnsName;
    }

    /**
     * The exception is returned rather than thrown so that callers write "throw refused(...)" and
     * the compiler sees the path end.
     */
    private static ServiceException refused(String reason) {
        return new ServiceException(Message.PROMSG_COULD_NOT_AUTHENTICATE_SAML_USER.getCode(), "SAML response refused: " + reason);
    }
}
