/*
 * Plays the identity provider in the SAML tests. Each instance holds one RSA key with a
 * self-signed certificate and writes metadata naming that certificate and a redirect sign-on
 * service. It also builds Base64 responses whose single assertion is signed with whatever
 * credential the caller passes. Passing a credential from newCredential instead gives a response
 * whose signature does not match the published metadata.
 */
package com.ixvovex.pro.authentication.saml;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.Signer;

/**
 * The identity provider of the SAML tests: a key pair with a self-signed certificate, metadata
 * naming them, and responses signed with a given key.
 */
final class TestIdentityProvider {

	/**
	 * Issuer of every assertion and entity id of the metadata.
	 */
	static final String ENTITY_ID = "https://idp.test";
	static final String SSO_URL = "https://idp.test/sso";
	/**
	 * Attribute names that the responses use for the user name and the group.
	 */
	static final String NAME = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
	static final String GROUP = "http://schemas.xmlsoap.org/claims/Group";

	/**
	 * Created once per instance; its certificate is the one writeMetadata publishes.
	 */
	final BasicX509Credential credential = newCredential();

	/**
	 * Generates a 2048-bit RSA key pair and a certificate whose issuer and subject are the same
	 * name. The certificate has serial 1, is valid from one day before now to one day after, and
	 * is signed with SHA256withRSA by its own private key. Checked exceptions are wrapped in
	 * IllegalStateException so the method can initialise a field.
	 */
	static BasicX509Credential newCredential() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keys = generator.generateKeyPair();
			X500Name name = new X500Name("CN=idp.test");
			Instant now = Instant.now();
			return new BasicX509Credential(new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.ONE, Date.from(now.minus(1, ChronoUnit.DAYS)), Date.from(now.plus(1, ChronoUnit.DAYS)), name,
					keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()))), keys.getPrivate());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes the metadata (signing certificate, HTTP-Redirect sign-on service) and returns its file URL. */
	String writeMetadata(Path file) throws Exception {
		EntityDescriptor entity = (EntityDescriptor) SamlUtil.build(EntityDescriptor.DEFAULT_ELEMENT_NAME);
		entity.setEntityID(ENTITY_ID);
		IDPSSODescriptor idp = (IDPSSODescriptor) SamlUtil.build(IDPSSODescriptor.DEFAULT_ELEMENT_NAME);
		idp.addSupportedProtocol(SAMLConstants.SAML20P_NS);
		KeyDescriptor key = (KeyDescriptor) SamlUtil.build(KeyDescriptor.DEFAULT_ELEMENT_NAME);
		key.setUse(UsageType.SIGNING);
		X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
		// Puts the certificate itself into KeyInfo, so the metadata alone is enough to check
		// signatures.
		keyInfo.setEmitEntityCertificate(true);
		key.setKeyInfo(keyInfo.newInstance().generate(credential));
		idp.getKeyDescriptors().add(key);
		SingleSignOnService sso = (SingleSignOnService) SamlUtil.build(SingleSignOnService.DEFAULT_ELEMENT_NAME);
		sso.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
		sso.setLocation(SSO_URL);
		idp.getSingleSignOnServices().add(sso);
		entity.getRoleDescriptors().add(idp);
		Files.writeString(file, SerializeSupport.nodeToString(XMLObjectSupport.marshall(entity)));
		// This file URI is what AssociateEnvironmentWithSaml receives.
		return file.toUri().toString();
	}

	/** A Base64 response with one assertion for the audience, carrying the attributes, signed with the signer's key. */
	static String response(BasicX509Credential signer, String audience, String name, String group) throws Exception {
		// The Response itself gets neither an issuer nor a signature; only the assertion carries
		// both.
		Response response = (Response) SamlUtil.build(Response.DEFAULT_ELEMENT_NAME);
		response.setID(SamlUtil.randomId());
		response.setIssueInstant(Instant.now());
		Status status = (Status) SamlUtil.build(Status.DEFAULT_ELEMENT_NAME);
		status.setStatusCode((StatusCode) SamlUtil.build(StatusCode.DEFAULT_ELEMENT_NAME));
		status.getStatusCode().setValue(StatusCode.SUCCESS);
		response.setStatus(status);

		Assertion assertion = (Assertion) SamlUtil.build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID(SamlUtil.randomId());
		assertion.setIssueInstant(Instant.now());
		assertion.setIssuer((Issuer) SamlUtil.build(Issuer.DEFAULT_ELEMENT_NAME));
		assertion.getIssuer().setValue(ENTITY_ID);
		Conditions conditions = (Conditions) SamlUtil.build(Conditions.DEFAULT_ELEMENT_NAME);
		// The window runs from 60 seconds before building to 300 seconds after, so a response is
		// accepted only within those five minutes.
		conditions.setNotBefore(Instant.now().minusSeconds(60));
		conditions.setNotOnOrAfter(Instant.now().plusSeconds(300));
		AudienceRestriction restriction = (AudienceRestriction) SamlUtil.build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
		restriction.getAudiences().add((Audience) SamlUtil.build(Audience.DEFAULT_ELEMENT_NAME));
		// The audience is the caller's value: the tests pass DNS to match this server and another
		// host to provoke a refusal.
		restriction.getAudiences().get(0).setURI(audience);
		conditions.getAudienceRestrictions().add(restriction);
		assertion.setConditions(conditions);
		AttributeStatement statement = (AttributeStatement) SamlUtil.build(AttributeStatement.DEFAULT_ELEMENT_NAME);
		statement.getAttributes().add(attribute(NAME, name));
		statement.getAttributes().add(attribute(GROUP, group));
		assertion.getAttributeStatements().add(statement);
		response.getAssertions().add(assertion);

		// The signature goes on the assertion and uses exclusive canonicalisation with RSA-SHA256.
		Signature signature = (Signature) SamlUtil.build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(signer);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		assertion.setSignature(signature);
		// Signing works on the DOM, so the whole response is marshalled first. signObject then
		// fills in the signature value, and the DOM is serialised only after that; otherwise the
		// signature would be empty.
		XMLObjectSupport.marshall(response);
		Signer.signObject(signature);
		return Base64.getEncoder().encodeToString(SerializeSupport.nodeToString(response.getDOM()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds an attribute with the given name and, for a non-null value, one xs:string value. A
	 * null value leaves the attribute with no values, which is how a response without a user is
	 * made.
	 */
	private static Attribute attribute(String name, String value) {
		Attribute attribute = (Attribute) SamlUtil.build(Attribute.DEFAULT_ELEMENT_NAME);
		attribute.setName(name);
		if (value != null) {
			XSString text = XMLObjectProviderRegistrySupport.getBuilderFactory().<XSString>getBuilderOrThrow(XSString.TYPE_NAME)
					.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
			text.setValue(value);
			attribute.getAttributeValues().add(text);
		}
		return attribute;
	}
}
