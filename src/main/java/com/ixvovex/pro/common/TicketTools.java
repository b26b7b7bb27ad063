package com.ixvovex.pro.common;

import com.ixvovex.pro.armi.authentication.PROTicket;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing and encoding helpers for tickets, passwords and API keys.
 */
public class TicketTools {

	private static final String TICKET_HMAC = "HmacSHA256";

	private TicketTools() {
	}

	/**
	 * Standard Base64 with padding.
	 */
	public static String toBase64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * The form in which an API key is stored and looked up: SHA-256 of its UTF-8 bytes as lower
	 * case hex (64 characters).
	 */
	public static String createApiKeyHash(String apiKey) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// SHA-256 gives 32 bytes, hence always 64 hex characters.
			return HexFormat.of().formatHex(digest.digest(apiKey.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("SHA-256 is not available", e);
		}
	}

	/**
	 * Signature of a ticket: HMAC-SHA256 (lower case hex) with the cluster instance key over the
	 * user (entity, environment, username), dnsName, groups, sequenceNumber, expiration and useAD.
	 * These are exactly the fields MessagingPayload carries between nodes, so a ticket rebuilt
	 * from a payload keeps a valid hash; ticketHash itself, apiKey and mfa_required are not signed.
	 * Strings are length-prefixed so that no two different tickets give the same input.
	 */
	public static String ticketHashCode(PROTicket ticket, String key) {
		// Any change to the fields, their order or their encoding changes every hash, so tickets
		// signed before no longer verify.
		StringBuilder sb = new StringBuilder();
		// Example: no user, dnsName "a.b", groups {1, 2}, sequenceNumber 5, expiration 9, useAD
		// false gives "-|3:a.b|2:1,2,|5|9|false".
		if (ticket.user != null) {
			sb.append(ticket.user.entity).append('|');
			appendString(sb, ticket.user.environment);
			appendString(sb, ticket.user.username);
		} else {
			sb.append("-|");
		}
		appendString(sb, ticket.dnsName);
		if (ticket.groups != null) {
			// The count prefix keeps a null groups array ("-") apart from an empty one ("0:").
			sb.append(ticket.groups.length).append(':');
			for (int group : ticket.groups) {
				sb.append(group).append(',');
			}
		} else {
			sb.append('-');
		}
		sb.append('|');
		sb.append(ticket.sequenceNumber).append('|');
		sb.append(ticket.expiration).append('|');
		sb.append(ticket.useAD);
		return hmacDigest(sb.toString(), key, TICKET_HMAC);
	}

	private static void appendString(StringBuilder sb, String value) {
		if (value == null) {
			sb.append("-|");
		} else {
			// "ab" becomes "2:ab|", so a '|' inside a value cannot move a field boundary.
			sb.append(value.length()).append(':').append(value).append('|');
		}
	}

	/**
	 * HMAC of the UTF-8 bytes of msg with the UTF-8 bytes of key, as lower case hex.
	 *
	 * @param alg a javax.crypto.Mac algorithm, e.g. "hmacSHA256" (names are case-insensitive)
	 */
	public static String hmacDigest(String msg, String key, String alg) {
		try {
			// A null key is treated like an empty one.
			byte[] keyBytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
			if (keyBytes.length == 0) {
				// SecretKeySpec refuses an empty key; HMAC pads keys with zero bytes, so a single
				// zero byte gives the same result as the empty key.
				keyBytes = new byte[1];
			}
			Mac mac = Mac.getInstance(alg);
			mac.init(new SecretKeySpec(keyBytes, alg));
			return HexFormat.of().formatHex(mac.doFinal(msg.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			// An unknown algorithm name and a rejected key both end here.
			throw new IllegalArgumentException("Cannot compute " + alg + " digest", e);
		}
	}
}
