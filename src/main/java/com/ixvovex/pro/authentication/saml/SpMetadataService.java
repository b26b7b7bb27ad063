/*
 * Produces the service provider's SAML metadata as an XML string. It builds an EntityDescriptor
 * with the given entity ID, a fresh random ID and a one-day cache duration and validity. That
 * descriptor holds one SP SSO descriptor, which advertises SAML 2.0, a single default HTTP-POST
 * assertion consumer at the given address, a signing key from KeyService and the unspecified
 * NameID format. The object tree is then marshalled to DOM and serialized. The class is
 * static-only.
 */
package com.ixvovex.pro.authentication.saml;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.io.MarshallerFactory;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.NameIDType;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.w3c.dom.Element;

class SpMetadataService {

    /**
     * Used for both cacheDuration and validUntil, so the output tells consumers to refetch daily
     * and expires one day after generation.
     */
    private static final int CACHE_DURATION_IN_DAYS = 1;

    private SpMetadataService() {}

    static String generate(String entityId, String assertionDestination) throws Exception {
        EntityDescriptor entityDescriptor = (EntityDescriptor) SamlUtil.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        entityDescriptor.setCacheDuration(Duration.ofDays(CACHE_DURATION_IN_DAYS));
        // Computed at call time, so each call produces a different expiry.
        entityDescriptor.setValidUntil(Instant.now().plus(CACHE_DURATION_IN_DAYS, ChronoUnit.DAYS));
        entityDescriptor.setEntityID(entityId);
        // A new random ID is generated on every call, so two outputs never match exactly.
        entityDescriptor.setID(SamlUtil.randomId());

        entityDescriptor.getRoleDescriptors().add(getSpSsoDescriptor(assertionDestination));

        MarshallerFactory marshallerFactory = XMLObjectProviderRegistrySupport.getMarshallerFactory();
        // Marshallers come from the registry that OpenSAML initialization fills in.
        Marshaller marshaller = marshallerFactory.getMarshaller(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        Element element = marshaller.marshall(entityDescriptor);

        return SerializeSupport.nodeToString(element);
    }

    private static SPSSODescriptor getSpSsoDescriptor(String assertionDestination) throws Exception {
        SPSSODescriptor spDescriptor = (SPSSODescriptor) SamlUtil.build(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        // The metadata declares that requests are not signed and that signed assertions are not
        // required.
        spDescriptor.setAuthnRequestsSigned(false);
        spDescriptor.setWantAssertionsSigned(false);
        spDescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);
        // Only one consumer is advertised: index 0, marked default, using the POST binding.
        spDescriptor.getAssertionConsumerServices().add(getAssertionConsumerService(assertionDestination, true, 0, SAMLConstants.SAML2_POST_BINDING_URI));

        addKeys(spDescriptor);
        addNameIDFormat(spDescriptor);

        return spDescriptor;
    }

    private static AssertionConsumerService getAssertionConsumerService(String assertionDestination, boolean isDefault, int index, String binding) {
        AssertionConsumerService consumer = (AssertionConsumerService) SamlUtil.build(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        consumer.setLocation(assertionDestination);
        consumer.setBinding(binding);
        // When isDefault is false, the attribute stays unset instead of being written as false.
        if (isDefault) {
            consumer.setIsDefault(true);
        }
        consumer.setIndex(index);
        return consumer;
    }

    private static void addKeys(SPSSODescriptor spDescriptor) throws Exception {
        Credential credential = KeyService.getCredential();
        X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
        // The entity certificate is embedded in the generated KeyInfo.
        keyInfoGeneratorFactory.setEmitEntityCertificate(true);
        KeyInfoGenerator keyInfoGenerator = keyInfoGeneratorFactory.newInstance();

        // Only a signing key descriptor is published; no encryption key is added.
        addKey(keyInfoGenerator, credential, UsageType.SIGNING, spDescriptor);
    }

    private static void addKey(KeyInfoGenerator keyInfoGenerator, Credential credential, UsageType usageType, SPSSODescriptor spDescriptor) throws Exception {
        KeyDescriptor keyDescriptor = (KeyDescriptor) SamlUtil.build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
        keyDescriptor.setUse(usageType);
        keyDescriptor.setKeyInfo(keyInfoGenerator.generate(credential));
        spDescriptor.getKeyDescriptors().add(keyDescriptor);
    }

    private static void addNameIDFormat(SPSSODescriptor spDescriptor) {
        NameIDFormat nameIDFormat = (NameIDFormat) SamlUtil.build(NameIDFormat.DEFAULT_ELEMENT_NAME);
        // The unspecified format leaves the choice of NameID format to the IdP.
        nameIDFormat.setURI(NameIDType.UNSPECIFIED);
        spDescriptor.getNameIDFormats().add(nameIDFormat);
    }
}
