/*
 * Runs the server side of a Windows Negotiate (SSPI) logon through JNA. The constructor acquires
 * inbound credentials, either for an explicit domain, user and password or for the caller's own
 * logon. performAuthenticationStep is then called once per client token: it feeds the token to
 * AcceptSecurityContext and keeps the reply in outBuf for getOutBuf, until the status turns from
 * CONTINUE to COMPLETE. The credential handle, the context handle and the newConversation flag are
 * state shared by those calls. Once the exchange is complete, fillDomainAuthenticationInfo
 * impersonates the client to read its user, domain and groups, decodeSID renders SIDs as text, and
 * release frees both handles.
 */
package com.ixvovex.pro.authentication;

import com.ixvovex.pro.authentication.data.AuthData;
import com.ixvovex.pro.authentication.data.DomainAuthenticationInfo;
import com.ixvovex.pro.exceptions.ServiceException;
import com.sun.jna.LastErrorException;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.platform.win32.Sspi;
import com.sun.jna.platform.win32.SspiUtil;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance serves one conversation, because newConversation is never set back to true. Any
 * context built here stays tied to these credentials until release.
 */
public class SSPIServerAuthenticator implements ISSPIServerAuthenticator {

    /**
     * Goes into SEC_WINNT_AUTH_IDENTITY.Flags to mark the user, domain and password as UTF-16
     * strings, which matches the WString fields.
     */
    public static final int SEC_WINNT_AUTH_IDENTITY_UNICODE = 0x2;
    private static final String packageName = "Negotiate";
    /**
     * Claim flag behind lock and unlock. It is atomic so that two threads calling lock at once
     * cannot both get true.
     */
    private AtomicBoolean locked = new AtomicBoolean();
    /**
     * True until the first AcceptSecurityContext call succeeds. While it is true a step passes no
     * existing context; afterwards the step passes context as both input and output.
     */
    private boolean newConversation = true;

    /**
     * Reply token from the latest successful step. It stays null until a step succeeds, and a
     * failed step leaves the previous value in place.
     */
    private byte[] outBuf;

    private Kernel32 kernel32 = Kernel32.INSTANCE;
    private Secur32 secur32 = Secur32.INSTANCE;
    private Advapi32 advapi32 = Advapi32.INSTANCE;

    /**
     * Server credentials from AcquireCredentialsHandle, used by every step and freed in release.
     */
    private Sspi.CredHandle credentials = new Sspi.CredHandle();
    /**
     * Written by the first successful step and updated by later ones. Impersonation, revert and
     * delete all act on this same handle.
     */
    private Sspi.CtxtHandle context = new Sspi.CtxtHandle();

    private static final Logger logger = LoggerFactory.getLogger(SSPIServerAuthenticator.class);

    private static final int NAME_BUFFER_LENGTH = 256;

    /**
     * Capacity in bytes of the output buffer handed to each AcceptSecurityContext call, taken from
     * AuthData.
     */
    private final int tokenSize;

    /**
     * Built on the first lookup rather than at construction, so the constructor's own error path
     * fills it when it first needs a name.
     */
    private Map<Integer, String> errorNameMap;

    private Map<Integer, String> errorDescMap;

    /**
     * Message code carried by each ServiceException thrown here, whether from the constructor or
     * from a step.
     */
    private static final int PROMSG_PROAI_SSPI_ERROR = 263;
    /**
     * Status code that W32Errors does not supply; it gets its own entries in the name and
     * description tables.
     */
    public static final int STATUS_LOGON_FAILURE = -1073741932;

    /**
     * Acquires the credentials up front so each step can reuse them. Any status other than
     * SEC_E_OK becomes a ServiceException carrying its mnemonic and description, so no instance
     * exists without credentials.
     */
    public SSPIServerAuthenticator( AuthData authData ) throws ServiceException
    {

        this.credentials = new Sspi.CredHandle();
        Sspi.TimeStamp expiry = new Sspi.TimeStamp();

        int retval;
        Pointer identityPointer = Pointer.NULL;

        // When authData is empty, identityPointer stays NULL and the package uses the caller's own
        // logon credentials instead of an explicit identity.
        if ( authData.notEmpty() )
        {
            SEC_WINNT_AUTH_IDENTITY identity = new SEC_WINNT_AUTH_IDENTITY();
            identity.Domain = new WString( authData.getDomain() );
            // Lengths are counted in UTF-16 chars via String.length, not in bytes. A six-character
            // domain gives DomainLength 6.
            identity.DomainLength = new NativeLong( authData.getDomain().length() );
            identity.User = new WString( authData.getUsername() );
            identity.UserLength = new NativeLong( authData.getUsername().length() );
            identity.Password = new WString( authData.getPassword() );
            identity.PasswordLength = new NativeLong( authData.getPassword().length() );
            identity.Flags = new NativeLong( SEC_WINNT_AUTH_IDENTITY_UNICODE );
            // write copies the Java field values into the structure's native memory, which is what
            // identityPointer refers to during the native call.
            identity.write();
            identityPointer = identity.getPointer();
        }

        this.tokenSize = authData.getTokenSize();

        logger.trace( "Invoking AcquireCredentials" );
        // SECPKG_CRED_INBOUND asks for credentials that accept incoming client logons rather than
        // start outgoing ones.
        retval = secur32.AcquireCredentialsHandle( authData.getUsername(), packageName, Sspi.SECPKG_CRED_INBOUND,
                null, identityPointer, null, null, this.credentials, expiry );
        if ( retval != W32Errors.SEC_E_OK ) {
            String errorMessage = getErrorMessage( retval );
            logger.error( "AcquireCredentials:{}", errorMessage );
            throw new ServiceException( PROMSG_PROAI_SSPI_ERROR, errorMessage );
        }
        logger.trace( "AcquireCredentials:SEC_E_OK" );
    }

    @Override
    public boolean lock()
    {
        return locked.compareAndSet( false, true );
    }

    @Override
    public void unlock()
    {
        locked.set( false );
    }

    /**
     * Returns the mnemonic and the description of an SSPI status code.
     *
     * @param retval The status code to describe.
     *
     * @return The mnemonic and description, separated by a colon.
     */
    public final String getErrorMessage( int retval ) {
        // For example, SEC_E_LOGON_DENIED gives "SEC_E_LOGON_DENIED:The logon failed."
        return getErrorTokenName( retval ) + ":" + getErrorDescription( retval );
    }

    /**
     * Builds the name table on the first call, then looks up retval. A code not in the table
     * yields "<unknown error:N>" with the decimal code, so 5 gives "<unknown error:5>".
     */
    public final String getErrorTokenName( int retval ) {
        if( this.errorNameMap == null ) {
            this.errorNameMap = new HashMap<>();

            // Implement the missing errors

            this.errorNameMap.put( W32Errors.SEC_E_INSUFFICIENT_MEMORY, "SEC_E_INSUFFICIENT_MEMORY" );
            this.errorNameMap.put( W32Errors.SEC_E_INTERNAL_ERROR, "SEC_E_INTERNAL_ERROR" );
            this.errorNameMap.put( W32Errors.SEC_E_NO_CREDENTIALS, "SEC_E_NO_CREDENTIALS" );
            this.errorNameMap.put( W32Errors.SEC_E_NOT_OWNER, "SEC_E_NOT_OWNER" );
            this.errorNameMap.put( W32Errors.SEC_E_SECPKG_NOT_FOUND, "SEC_E_SECPKG_NOT_FOUND" );
            this.errorNameMap.put( W32Errors.SEC_E_UNKNOWN_CREDENTIALS, "SEC_E_UNKNOWN_CREDENTIALS" );
            this.errorNameMap.put( W32Errors.SEC_E_BAD_BINDINGS, "SEC_E_BAD_BINDINGS" );
            this.errorNameMap.put( W32Errors.SEC_E_INCOMPLETE_MESSAGE, "SEC_E_INCOMPLETE_MESSAGE" );
            this.errorNameMap.put( W32Errors.SEC_E_INVALID_HANDLE, "SEC_E_INVALID_HANDLE" );
            this.errorNameMap.put( W32Errors.SEC_E_INVALID_TOKEN, "SEC_E_INVALID_TOKEN" );
            this.errorNameMap.put( W32Errors.SEC_E_LOGON_DENIED, "SEC_E_LOGON_DENIED" );
            this.errorNameMap.put( W32Errors.SEC_E_NO_AUTHENTICATING_AUTHORITY, "SEC_E_NO_AUTHENTICATING_AUTHORITY" );
            this.errorNameMap.put( W32Errors.SEC_E_SECURITY_QOS_FAILED, "SEC_E_SECURITY_QOS_FAILED" );
            this.errorNameMap.put( W32Errors.SEC_E_UNSUPPORTED_FUNCTION, "SEC_E_UNSUPPORTED_FUNCTION" );
            this.errorNameMap.put( W32Errors.SEC_I_COMPLETE_AND_CONTINUE, "SEC_I_COMPLETE_AND_CONTINUE" );
            this.errorNameMap.put( W32Errors.SEC_I_COMPLETE_NEEDED, "SEC_I_COMPLETE_NEEDED" );
            this.errorNameMap.put( W32Errors.SEC_I_COMPLETE_AND_CONTINUE, "SEC_I_COMPLETE_AND_CONTINUE" );
            this.errorNameMap.put( STATUS_LOGON_FAILURE, "STATUS_LOGON_FAILURE" );
            this.errorNameMap.put( W32Errors.SEC_E_OK, "SEC_E_OK" );
        }
        if( this.errorNameMap.containsKey( retval ) ) {
            return this.errorNameMap.get( retval );
        }
        return "<unknown error:" + retval + ">";
    }

    /**
     * Follows the same lazy-table pattern as getErrorTokenName but returns a descriptive sentence.
     * It produces the same unknown-error text for codes it does not hold.
     */
    public final String getErrorDescription( int retval ) {
        if( this.errorDescMap == null ) {
            this.errorDescMap = new HashMap<>();

            // Implement the missing errors

            errorDescMap.put( W32Errors.SEC_E_INSUFFICIENT_MEMORY, "There is not enough memory available to complete the requested action." );
            errorDescMap.put( W32Errors.SEC_E_INTERNAL_ERROR, "An error occurred that did not map to an SSPI error code." );
            errorDescMap.put( W32Errors.SEC_E_NO_CREDENTIALS, "No credentials are invalid or not specified." );
            errorDescMap.put( W32Errors.SEC_E_NOT_OWNER, "The caller of the function does not have the necessary credentials." );
            errorDescMap.put( W32Errors.SEC_E_SECPKG_NOT_FOUND, "The requested security package does not exist." );
            errorDescMap.put( W32Errors.SEC_E_UNKNOWN_CREDENTIALS, "The credentials supplied to the package were not recognized." );
            errorDescMap.put( W32Errors.SEC_E_BAD_BINDINGS, "The function failed. Channel binding policy was not satisfied." );
            errorDescMap.put( W32Errors.SEC_E_INCOMPLETE_MESSAGE, "The function succeeded. The data in the input buffer is " +
                    "incomplete. The application must read additional data from the client and call the last function again." );
            errorDescMap.put( W32Errors.SEC_E_INVALID_HANDLE, "The function failed. The handle passed to the function is " +
                    "not valid." );
            errorDescMap.put( W32Errors.SEC_E_INVALID_TOKEN, "The function failed. The token passed to the function is not " +
                    "valid." );
            errorDescMap.put( W32Errors.SEC_E_LOGON_DENIED, "The logon failed." );
            errorDescMap.put( W32Errors.SEC_E_NO_AUTHENTICATING_AUTHORITY, "The function failed. No authority could be " +
                    "contacted for authentication. This could be due to the following conditions:\n" +
                    "The domain name of the authenticating party is incorrect.\n" +
                    "The domain is unavailable.\n" +
                    "The trust relationship has failed." );
            errorDescMap.put( W32Errors.SEC_E_SECURITY_QOS_FAILED, "The function failed. A context attribute flag that is " +
                    "not valid was specified in the fContextReq parameter. This value can be returned when using the " +
                    "Digest SSP." );
            errorDescMap.put( W32Errors.SEC_E_UNSUPPORTED_FUNCTION, "The function failed. A context attribute flag that is " +
                    "not valid (ASC_REQ_DELEGATE or ASC_REQ_PROMPT_FOR_CREDS) was specified in the fContextReq parameter. " +
                    "This value can be returned when using the Schannel SSP." );
            errorDescMap.put( W32Errors.SEC_I_COMPLETE_AND_CONTINUE, "The function succeeded. The server must call " +
                    "CompleteAuthToken and pass the output token to the client. The server then waits for a return " +
                    "token from the client and then makes another call to AcceptSecurityContext (General)." );
            errorDescMap.put( W32Errors.SEC_I_COMPLETE_NEEDED, "The function succeeded. The server must finish building " +
                    "the message from the client and then call the CompleteAuthToken function." );
            errorDescMap.put( W32Errors.SEC_I_COMPLETE_AND_CONTINUE, "The function succeeded. The server must send the " +
                    "output token to the client and wait for a returned token. The returned token should be passed in " +
                    "pInput for another call to AcceptSecurityContext (General)." );
            errorDescMap.put( STATUS_LOGON_FAILURE, "The function failed. The AcceptSecurityContext (General) function " +
                    "was called after the specified context was established. This value can be returned when using the " +
                    "Digest SSP." );
            errorDescMap.put( W32Errors.SEC_E_OK, "No Error." );
        }
        if( errorDescMap.containsKey( retval ) ) {
            return errorDescMap.get( retval);
        }
        return "<unknown error:" + retval + ">";
    }

    @Override
    public NegotiateStatus performAuthenticationStep(byte[] data) throws ServiceException {
        Sspi.TimeStamp lifetime = new Sspi.TimeStamp();
        int retval;
        IntByReference attribs = new IntByReference();
        // The output buffer has tokenSize bytes of room for the reply, while the input buffer
        // wraps the client's bytes as they are.
        SspiUtil.ManagedSecBufferDesc outBuffDesc = new SspiUtil.ManagedSecBufferDesc( Sspi.SECBUFFER_TOKEN, this.tokenSize );
        SspiUtil.ManagedSecBufferDesc inBuffDesc = new SspiUtil.ManagedSecBufferDesc( Sspi.SECBUFFER_TOKEN, data );

        logger.trace( "Invoke AcceptSecurityContext( token.length = {} ) ", data.length );
        // On the first round no context goes in and context receives the new one. Later rounds
        // pass the same handle both in and out so the package carries on that conversation.
        retval = secur32.AcceptSecurityContext( this.credentials, this.newConversation ? null : this.context, inBuffDesc,
                0, Sspi.SECURITY_NATIVE_DREP, this.context, outBuffDesc, attribs, lifetime );
        logger.trace( "AcceptSecurityContext => {}", getErrorTokenName( retval ) );
        // SSPI failure codes have the high bit set, so as Java ints they are negative. Zero and
        // positive codes mean success or an informational result.
        if ( retval < 0 ) {
            String errorMessage = getErrorMessage( retval );
            logger.error( "AcceptSecurityContext:{}", errorMessage );
            throw new ServiceException( PROMSG_PROAI_SSPI_ERROR, errorMessage );
        }
        // These success codes ask the server to call CompleteAuthToken before continuing. This
        // class has no such step, so they end the exchange with an exception.
        if ( retval == W32Errors.SEC_I_COMPLETE_AND_CONTINUE || retval == W32Errors.SEC_I_COMPLETE_NEEDED ) {
            String errorMessage = getErrorMessage( retval );
            logger.error( "AcceptSecurityContext:Digest SSP unexpected:{}", errorMessage );
            throw new ServiceException( PROMSG_PROAI_SSPI_ERROR, errorMessage );
        }

        // Reached only after both checks pass, so a failed step leaves outBuf and newConversation
        // exactly as they were.
        this.outBuf = outBuffDesc.getBuffer( 0 ).getBytes();
        this.newConversation = false;

        // Only SEC_I_CONTINUE_NEEDED keeps the exchange going. Any other non-negative status
        // reaching here, such as SEC_E_OK, gives COMPLETE.
        return retval == W32Errors.SEC_I_CONTINUE_NEEDED
                ? NegotiateStatus.CONTINUE
                : NegotiateStatus.COMPLETE;
    }

    @Override
    public boolean fillDomainAuthenticationInfo( DomainAuthenticationInfo dai ) {

        boolean retval;
        // Needs a context built by performAuthenticationStep. While impersonating, the calling
        // thread acts as the client until RevertSecurityContext.
        long ss = this.secur32.ImpersonateSecurityContext( this.context );
        logger.trace( "ImpersonateSecurityContext returned: {}", ss );
        if ( ss < 0 ) {
            logger.error( "ImpersonateSecurityContext returned: {}", ss );
            return false;
        }

        WinNT.HANDLEByReference tokenHandle = new WinNT.HANDLEByReference();
        WinNT.HANDLE threadHandle = this.kernel32.GetCurrentThread();
        // With openAsSelf false, access is checked against the impersonated client. TOKEN_QUERY is
        // all that GetTokenInformation needs.
        retval = advapi32.OpenThreadToken( threadHandle, WinNT.TOKEN_QUERY, false, tokenHandle );
        logger.trace( "OpenThreadToken returned: {}", retval );
        if (!retval ) {
            logger.error( "OpenThreadToken returned false" );
            return false;
        }

        logger.trace( "get token user information size" );
        IntByReference tokenInformationLength = new IntByReference();
        // This first call, with a null buffer and length 0, only asks for the size. It is expected
        // to fail with ERROR_INSUFFICIENT_BUFFER and write the needed byte count into
        // tokenInformationLength. If the probe succeeds instead, control falls to the exception in
        // the outer else.
        if ( !this.advapi32.GetTokenInformation( tokenHandle.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenUser, null, 0, tokenInformationLength ) ) {

            int rc = Kernel32.INSTANCE.GetLastError();

            if ( rc != W32Errors.ERROR_INSUFFICIENT_BUFFER ) {
                throw new RuntimeException( "Expected GetTokenInformation to fail with ERROR_INSUFFICIENT_BUFFER" );
            }

            logger.trace( "get token user information" );
            // The structure is allocated with exactly the reported byte count, then the second
            // call fills it.
            WinNT.TOKEN_USER user = new WinNT.TOKEN_USER( tokenInformationLength.getValue() );
            // A failure on the real query raises LastErrorException carrying the system error
            // code.
            if ( !this.advapi32.GetTokenInformation( tokenHandle.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenUser, user, tokenInformationLength.getValue(), tokenInformationLength ) ) {
                throw new LastErrorException( Kernel32.INSTANCE.GetLastError() );
            }

            logger.trace( "invoking advapi32.LookupAccountSid" );
            PointerByReference type = new PointerByReference();
            IntByReference accountLength = new IntByReference();
            IntByReference domainLength = new IntByReference();
            char[] account;
            char[] domain;
            // Both name buffers hold NAME_BUFFER_LENGTH (256) chars. LookupAccountSid overwrites the lengths
            // with the actual character counts, so they are reset before every lookup.
            accountLength.setValue( NAME_BUFFER_LENGTH );
            domainLength.setValue( NAME_BUFFER_LENGTH );
            account = new char[ accountLength.getValue() ];
            domain = new char[ domainLength.getValue() ];

            logger.trace( "invoking advapi32.LookupAccountSid" );
            // Writes the names into the freshly allocated char arrays, whose unused tail stays at
            // zero chars.
            retval = advapi32.LookupAccountSid(null, user.User.Sid, account, accountLength, domain, domainLength, type);
            logger.trace( "advapi32.LookupAccountSid retval= {}", retval );

            dai.setUserName( account );
            dai.setDomainName( domain );

            logger.trace( "DomainName: {}", "[" + dai.getDomainName() + "], userName: [" + dai.getUserName() + "], SID: [" + decodeSID( user.User.Sid.getBytes() ) + "]" );

            ///////////////////////////////
            /// get group information
            ///////////////////////////////
            if ( !this.advapi32.GetTokenInformation( tokenHandle.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenGroups, null, 0, tokenInformationLength ) ) {
                rc = Kernel32.INSTANCE.GetLastError();
                if ( rc != W32Errors.ERROR_INSUFFICIENT_BUFFER )
                    throw new RuntimeException( "Expected GetTokenInformation to fail with ERROR_INSUFFICIENT_BUFFER" );

                WinNT.TOKEN_GROUPS groups = new WinNT.TOKEN_GROUPS( tokenInformationLength.getValue() );
                if ( !this.advapi32.GetTokenInformation( tokenHandle.getValue(), WinNT.TOKEN_INFORMATION_CLASS.TokenGroups, groups, tokenInformationLength.getValue(), tokenInformationLength ) ) {
                    throw new LastErrorException( Kernel32.INSTANCE.GetLastError() );
                }
                // One entry per group SID in the token. The same length holders and type holder
                // are reused for every lookup.
                for ( WinNT.SID_AND_ATTRIBUTES group : groups.getGroups() ) {

                    logger.trace( "group: {}", decodeSID( group.Sid.getBytes() ) );

                    accountLength.setValue( NAME_BUFFER_LENGTH );
                    domainLength.setValue( NAME_BUFFER_LENGTH );
                    account = new char[ accountLength.getValue() ];
                    domain = new char[ domainLength.getValue() ];
                    retval = advapi32.LookupAccountSid(null, group.Sid, account, accountLength, domain, domainLength, type);
                    logger.trace("advapi32.LookupAccountSid retval= {}", retval);
                    // trim strips every char up to the space, including the zero chars left at the
                    // end of the buffers, so the names compare as plain strings.
                    String groupDomainName = new String( domain ).trim();
                    String accountName = new String( account ).trim();

                    logger.trace( "groupDomainName: {}", groupDomainName);
                    // A group is added by name only when its lookup succeeded and its domain
                    // equals the user's domain. Any other group is added as its SID string, for
                    // example S-1-5-32-545, rather than by name.
                    if ( retval && groupDomainName.equals( dai.getDomainName() ) ) {
                        logger.trace( "Adding group {}", accountName );
                        dai.addDomainGroup( accountName );
                    } else {
                        // The looked-up name, which may be empty, goes only to the log here.
                        accountName = decodeSID( group.Sid.getBytes() );
                        logger.trace( "Adding group {} ({})", accountName, new String( account ).trim() );
                        dai.addDomainGroup( accountName );
                    }

                }
                // Ends the impersonation so the thread returns to its own identity before the
                // token handle is closed.
                ss = this.secur32.RevertSecurityContext( this.context );
                if ( ss < 0 ) {
                    logger.error( "RevertSecurityContext returned: {}", ss );
                    return false;
                }
                // A failure to close the token raises LastErrorException carrying the system error
                // code.
                if ( !this.kernel32.CloseHandle( tokenHandle.getValue() ) ) {
                    throw new LastErrorException( Kernel32.INSTANCE.GetLastError() );
                }
            } else {
                // A group-size probe that succeeds with no buffer is treated as an error.
                throw new RuntimeException( "Expected GetTokenInformation to fail with ERROR_INSUFFICIENT_BUFFER" );
            }
        } else {
            throw new RuntimeException( "Expected GetTokenInformation to fail with ERROR_INSUFFICIENT_BUFFER" );
        }
        // Reached only when both token queries, the revert and the close all succeeded.
        return true;
    }

    @Override
    public byte[] getOutBuf() {
        // Returns the stored array itself, not a copy, so a caller changing it changes outBuf.
        return this.outBuf;
    }

    @Override
    public void release()
    {
        // A context exists only once a step has succeeded.
        if ( !this.newConversation ) {
            this.secur32.DeleteSecurityContext( this.context );
        }
        this.secur32.FreeCredentialsHandle( this.credentials );
    }

    // return a string form of the SID byte array.
    public static String decodeSID( byte[] sid )
    {
        StringBuilder strSid = new StringBuilder( "S-" );

        // get version
        int revision = sid[ 0 ];
        strSid.append( Integer.toString( revision ) );

        //next byte is the count of sub-authorities
        int countSubAuths = sid[ 1 ] & 0xFF;

        //get the authority
        long authority = 0;
        for( int i = 2; i <= 7; i++ )
        {
            // The shift runs from 40 bits for byte 2 down to 0 for byte 7, so byte 7 is the least
            // significant. Authority bytes 0,0,0,0,0,5 give 5.
            authority |= ( ( long ) ( sid[ i ] & 0xFF ) ) << ( 8 * ( 5 - ( i - 2 ) ) );
        }
        strSid.append( "-" );
        // The authority is printed in decimal, so an authority of 16 appears as "16".
        strSid.append( Long.toString( authority ) );

        //iterate all the sub-authorities
        int offset = 8;
        int size = 4; //4 bytes for each sub auth
        for( int j = 0; j < countSubAuths; j++ )
        {
            long subAuthority = 0;
            for( int k = 0; k < size; k++ )
            {
                // Byte k is shifted by 8·k, so bytes 18,0,0,0 give 18 and bytes 0,1,0,0 give 256.
                // Masking with 0xFF and widening to long keeps values of 2^31 and above positive.
                subAuthority |= (long) ( sid[ offset + k ] & 0xFF ) << ( 8 * k );
            }

            strSid.append( "-" );
            strSid.append( subAuthority );

            offset += size;
        }
        return strSid.toString();
    }

    /**
     * The SEC_WINNT_AUTH_IDENTITY structure represents username, domain and password credentials, passed to
     * AcquireCredentialsHandle.
     */
    public static class SEC_WINNT_AUTH_IDENTITY extends Structure {

        /**
         * Each string is paired with its length in characters, and Flags tells the package which
         * character set the strings use.
         */
        public WString User;
        public NativeLong UserLength;
        public WString Domain;
        public NativeLong DomainLength;
        public WString Password;
        public NativeLong PasswordLength;
        public NativeLong Flags;

        /**
         * JNA lays out native memory in the order returned here, so it must match the native field
         * order of the identity structure.
         */
        @SuppressWarnings( "rawtypes" )
        @Override
        protected List getFieldOrder() {
            return Arrays.asList( new String[]{ "User", "UserLength", "Domain", "DomainLength", "Password", "PasswordLength", "Flags" } );
        }

    }

}
