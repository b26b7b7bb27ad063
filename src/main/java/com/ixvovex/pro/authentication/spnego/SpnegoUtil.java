package com.ixvovex.pro.authentication.spnego;

import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import com.sun.security.jgss.AuthorizationDataEntry;
import com.sun.security.jgss.ExtendedGSSContext;
import com.sun.security.jgss.InquireType;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.jaaslounge.decoding.DecodingException;

/**
 * Server side of SPNEGO/Kerberos with the JDK's GSS-API. For each new handshake the service account
 * logs on to the KDC with its password through the JAAS entry "spnego-server" (from the spnego.conf
 * that DomainAuthenticationService points JAAS at) and accepts the client's token with its keys.
 * A handshake that needs more steps keeps its context under the caller's key for up to 5 minutes.
 */
public final class SpnegoUtil {

    private static final String LOGIN_ENTRY = "spnego-server";
    /** Unfinished handshakes older than this are dropped. */
    private static final long PENDING_TIMEOUT_MS = 300000;

    private static final byte[] SPNEGO_OID_DER = {0x06, 0x06, 0x2b, 0x06, 0x01, 0x05, 0x05, 0x02};
    private static final byte[] KRB5_OID_DER = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02};
    /** The Kerberos OID as Windows clients wrongly encode it (1.2.840.48018.1.2.2). */
    private static final byte[] MS_KRB5_OID_DER = {0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x82, (byte) 0xf7, 0x12, 0x01, 0x02, 0x02};
    private static final byte[] NTLMSSP = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * Entries leave when a step continues them or when they expire; expired ones are removed only
     * during a later call to authenticate.
     */
    private static final Map<String, PendingContext> pendingContexts = new ConcurrentHashMap<String, PendingContext>();

    private SpnegoUtil() {}

    /**
     * Runs one step of the exchange for the Base64 client token. The result has a principal when
     * the client is authenticated, otherwise only the token to send back.
     */
    public static AuthenticationResult authenticate(String userWithDomain, String password, String base64Token, String key)
            throws GSSException, PrivilegedActionException, LoginException, DecodingException {
        byte[] token;
        try {
            token = Base64.getDecoder().decode(base64Token);
        } catch (IllegalArgumentException e) {
            throw new DecodingException("The client token is not Base64", e);
        }
        long now = System.currentTimeMillis();
        // Runs on every call and disposes what it drops, so a handshake idle for more than 5
        // minutes must start over.
        pendingContexts.values().removeIf(pending -> {
            boolean expired = now - pending.created > PENDING_TIMEOUT_MS;
            if (expired) {
                dispose(pending.context);
            }
            return expired;
        });

        // remove, not get: one step owns the context at a time, and it is put back only if still
        // unfinished. A null key never continues a handshake.
        PendingContext pending = key == null ? null : pendingContexts.remove(key);
        GSSContext context;
        if (pending != null) {
            context = pending.context;
        } else {
            // Only a new handshake has its first token checked and logs in to the KDC;
            // continuation tokens go straight to the stored context.
            checkInitialToken(token);
            GSSCredential credential = getAcceptorCredential(userWithDomain, password);
            context = GSSManager.getInstance().createContext(credential);
        }

        byte[] outToken;
        try {
            outToken = context.acceptSecContext(token, 0, token.length);
        } catch (GSSException e) {
            dispose(context);
            throw e;
        }
        if (!context.isEstablished()) {
            // Without a key an unfinished handshake cannot continue, so its context is disposed
            // now, though the reply token is still returned.
            if (key != null) {
                pendingContexts.put(key, new PendingContext(context, now));
            } else {
                dispose(context);
            }
            return new AuthenticationResult(null, outToken);
        }
        String clientName;
        String[] groupSids;
        try {
            // Name and PAC must be read before dispose ends the context; the finally disposes it
            // even when the PAC is malformed.
            clientName = context.getSrcName().toString();
            // The user's group SIDs come from the PAC in the ticket's authorization data.
            groupSids = PacGroupSids.of((AuthorizationDataEntry[]) ((ExtendedGSSContext) context).inquireSecContext(InquireType.KRB5_GET_AUTHZ_DATA));
        } finally {
            dispose(context);
        }
        // lastIndexOf splits at the last '@': "a@b@REALM" gives user "a@b" and domain "REALM".
        int at = clientName.lastIndexOf('@');
        String userName = at < 0 ? clientName : clientName.substring(0, at);
        String domainName = at < 0 ? "" : clientName.substring(at + 1);
        return new AuthenticationResult(new SpnegoPrincipal(new SpnegoLogonInfo(userName, domainName, groupSids)), outToken);
    }

    /**
     * A first token must be a GSS token for SPNEGO or Kerberos; NTLM, which Windows clients fall
     * back to when they get no Kerberos ticket, is not supported.
     */
    private static void checkInitialToken(byte[] token) throws DecodingException {
        // A raw NTLM message starts with "NTLMSSP\0"; it fails with UnsupportedOperationException
        // rather than DecodingException.
        if (startsWith(token, 0, NTLMSSP)) {
            throw new UnsupportedOperationException("NTLM is not supported, the client must use Kerberos");
        }
        // 0x60 is the tag of a GSS-API initial context token.
        if (token.length < 2 || token[0] != 0x60) {
            throw new DecodingException("The client token is not a SPNEGO or Kerberos token");
        }
        // Skip the DER length of the GSS token header to reach the mechanism OID.
        int pos = (token[1] & 0x80) == 0 ? 2 : 2 + (token[1] & 0x7f);
        // With length byte 0x82 the OID starts at 4, with 0x3f at 2. A plain Kerberos token is
        // accepted as is.
        if (startsWith(token, pos, KRB5_OID_DER)) {
            return;
        }
        if (!startsWith(token, pos, SPNEGO_OID_DER)) {
            throw new DecodingException("The client token is not a SPNEGO or Kerberos token");
        }
        // The mechanism list is not parsed; either Kerberos OID anywhere in the token is enough.
        if (indexOf(token, KRB5_OID_DER) < 0 && indexOf(token, MS_KRB5_OID_DER) < 0) {
            throw new UnsupportedOperationException("The client offers no Kerberos mechanism (NTLM is not supported)");
        }
    }

    private static GSSCredential getAcceptorCredential(String userWithDomain, String password) throws LoginException, PrivilegedActionException {
        // Answers only name and password callbacks; a login module asking for anything else fails
        // the login with UnsupportedCallbackException.
        LoginContext loginContext = new LoginContext(LOGIN_ENTRY, new Subject(), callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(userWithDomain);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        });
        loginContext.login();
        // Created as the logged-in subject so GSS takes the service keys from it. A null name
        // accepts for any principal those keys cover, for SPNEGO and Kerberos 5.
        return Subject.doAs(loginContext.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager.getInstance().createCredential(
                null, GSSCredential.INDEFINITE_LIFETIME, new Oid[] {new Oid("1.3.6.1.5.5.2"), new Oid("1.2.840.113554.1.2.2")}, GSSCredential.ACCEPT_ONLY));
    }

    private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
        // False when the prefix would run past the end, so short tokens never cause an exception.
        return data.length >= offset + prefix.length && Arrays.equals(data, offset, offset + prefix.length, prefix, 0, prefix.length);
    }

    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (startsWith(data, i, part)) {
                return i;
            }
        }
        return -1;
    }

    private static void dispose(GSSContext context) {
        try {
            // Disposal errors are ignored, so cleanup never replaces the step's result or original
            // exception.
            context.dispose();
        } catch (GSSException e) {
            // nothing left to release
        }
    }

    private static final class PendingContext {
        private final GSSContext context;
        private final long created;

        private PendingContext(GSSContext context, long created) {
            this.context = context;
            this.created = created;
        }
    }

    /** The client authenticated by a completed exchange. */
    public static final class SpnegoPrincipal {
        private final SpnegoLogonInfo logonInfo;

        SpnegoPrincipal(SpnegoLogonInfo logonInfo) {
            this.logonInfo = logonInfo;
        }

        public SpnegoLogonInfo getLogonInfo() {
            return logonInfo;
        }
    }

    /** One step's outcome: the principal once authenticated (else null) and the token for the client. */
    public static final class AuthenticationResult {
        private final SpnegoPrincipal principal;
        private final byte[] outToken;

        /**
         * outToken may be null when the final step has nothing to send back.
         */
        AuthenticationResult(SpnegoPrincipal principal, byte[] outToken) {
            this.principal = principal;
            this.outToken = outToken;
        }

        public SpnegoPrincipal getPrincipal() {
            return principal;
        }

        public byte[] getOutToken() {
            return outToken;
        }
    }
}
