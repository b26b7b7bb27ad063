package com.ixvovex.pro.authentication.saml;

import java.security.SecureRandom;
import java.util.HexFormat;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;

/**
 * Small OpenSAML helpers shared by the SAML classes. OpenSAML must be initialized first
 * (SamlAuthenticationServiceImpl does so in its constructor).
 */
final class SamlUtil {

    /**
     * One SecureRandom shared by all callers; SecureRandom is thread-safe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private SamlUtil() {}

    /** A new, empty SAML object for the element name, from the registered builders. */
    static XMLObject build(QName elementName) {
        // Throws when no builder is registered for the name, as happens before OpenSAML is
        // initialized. Callers cast the result to the type for that name.
        return XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilderOrThrow(elementName).buildObject(elementName);
    }

    /** A random XML ID: "_" and 32 hex digits, so it never starts with a digit (NCName). */
    static String randomId() {
        // 16 random bytes, 128 bits, so request IDs practically never repeat.
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return "_" + HexFormat.of().formatHex(bytes);
    }
}
