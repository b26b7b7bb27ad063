/* Stand-in for the maker's net4j SSL options (not served by any registry): written from the project's calls. */
package com.ixvovex.net4j.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Key store (the listener's certificate and key) plus an optional trust store. serializeToString()
 * gives "ssl:" and the five values separated by ';'; parse() reads it back. Without
 * a trust store the key store is trusted, so a client given the server's own options accepts it.
 */
public class SSLOptions {
	private static final String PREFIX = "ssl:";

	private final String keyStoreFile;
	private final String storeType;
	private final String password;
	private final String trustStoreFile;
	private final String trustStorePassword;

	public SSLOptions(String keyStoreFile, String storeType, String password, String trustStoreFile,
			String trustStorePassword) {
		this.keyStoreFile = keyStoreFile;
		this.storeType = storeType;
		this.password = password;
		this.trustStoreFile = trustStoreFile;
		this.trustStorePassword = trustStorePassword;
	}

	public String serializeToString() {
		StringBuilder sb = new StringBuilder(PREFIX);
		for (String value : new String[] { keyStoreFile, storeType, password, trustStoreFile, trustStorePassword }) {
			if (sb.length() > PREFIX.length()) {
				sb.append(';');
			}
			// a null value is written as "-", any other as "=" and its URL encoding
			sb.append(value == null ? "-" : "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/** Reads serializeToString() output; null or "" (a plain TCP listener) gives null. */
	public static SSLOptions parse(String options) {
		if (options == null || options.isEmpty()) {
			return null;
		}
		String[] parts = options.startsWith(PREFIX) ? options.substring(PREFIX.length()).split(";", -1) : new String[0];
		if (parts.length != 5) {
			throw new IllegalArgumentException("not an SSLOptions string: " + options);
		}
		String[] v = new String[5];
		for (int i = 0; i < 5; i++) {
			v[i] = parts[i].startsWith("=") ? URLDecoder.decode(parts[i].substring(1), StandardCharsets.UTF_8) : null;
		}
		return new SSLOptions(v[0], v[1], v[2], v[3], v[4]);
	}

	public SSLContext createSSLContext() throws GeneralSecurityException, IOException {
		KeyStore keys = keyStoreFile == null ? null : load(keyStoreFile, password);
		KeyManagerFactory kmf = null;
		if (keys != null) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, chars(password));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trustStoreFile != null ? load(trustStoreFile, trustStorePassword) : keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	private KeyStore load(String file, String pass) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance(storeType == null ? KeyStore.getDefaultType() : storeType);
		try (InputStream in = Files.newInputStream(Path.of(file))) {
			store.load(in, chars(pass));
		}
		return store;
	}

	private static char[] chars(String s) {
		return s == null ? new char[0] : s.toCharArray();
	}
}
