package com.ixvovex.pro.authentication.saml;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;

/**
 * The service provider's signing credential, published in its metadata. It is a self-signed RSA
 * key pair made on first use and kept in memory for the life of the process, so the certificate
 * in the metadata changes after a restart.
 */
final class KeyService {

    private static final String SUBJECT = "CN=ixvovex-pro-saml-sp";
    private static final int KEY_SIZE = 2048;
    private static final int VALIDITY_IN_DAYS = 3650;

    private static Credential credential;

    private KeyService() {}

    /**
     * Synchronized so concurrent first calls make only one key pair. Later calls return that same
     * credential until the process ends.
     */
    static synchronized Credential getCredential() throws Exception {
        if (credential == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            Instant now = Instant.now();
            X500Name subject = new X500Name(SUBJECT);
            // The serial is the creation time in milliseconds. Validity starts a day back to allow
            // for a provider with a slow clock, and lasts 3650 days.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    BigInteger.valueOf(now.toEpochMilli()),
                    Date.from(now.minus(1, ChronoUnit.DAYS)),
                    Date.from(now.plus(VALIDITY_IN_DAYS, ChronoUnit.DAYS)),
                    subject, keyPair.getPublic());
            // Self-signed: issuer and subject are the same name, and the new private key signs its
            // own certificate with SHA-256.
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            credential = new BasicX509Credential(certificate, keyPair.getPrivate());
        }
        return credential;
    }
}
