package com.ixvovex.pro.authentication;

import com.ixvovex.pro.authentication.data.DomainAuthenticationInfo;
import com.ixvovex.pro.exceptions.ServiceException;

/**
 * One server-side SSPI handshake state. Callers must hold the lock around each step and release it
 * afterwards.
 */
public interface ISSPIServerAuthenticator {

    boolean lock();

    void unlock();

    /**
     * Consumes the client token; on CONTINUE the reply comes from getOutBuf.
     */
    NegotiateStatus performAuthenticationStep(byte[] inToken) throws ServiceException;

    /**
     * Returns false when the domain information cannot be filled in.
     */
    boolean fillDomainAuthenticationInfo(DomainAuthenticationInfo retval);

    byte[] getOutBuf();

    /**
     * Frees the native credentials and security context once the handshake is over.
     */
    void release();

}
