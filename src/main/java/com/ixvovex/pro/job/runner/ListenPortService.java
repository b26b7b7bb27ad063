/*
 * Base for services that start a process for a session and return its address only once that
 * address accepts connections. launchAndWait runs the supplied send action. On a UserException it
 * asks the gateway to terminate the session, calls the subclass's deleteSession and rethrows the
 * error as an ExpectedUserException. Otherwise it waits through ListenPortHelper and deletes the
 * session again if that wait throws a ServiceException. Subclasses choose HTTP or plain-socket
 * probing through isHttpListenPort.
 */
package com.ixvovex.pro.job.runner;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.entities.ListenUri;

import jakarta.inject.Inject;

public abstract class ListenPortService extends LifecycleBeanWithMessageSupport {

    @Inject
    private ListenPortHelper listenPortHelper;

    @Inject
    protected ISessionCommandGateway sessionStateChangeService;


    protected ListenUri launchAndWait(String sessionId, SessionSendAction sender) throws UserException, TimeOutException {
        logger.info("Creating new process for session {}", sessionId);
        ListenUri listenUri;
        try {
            listenUri = sender.send();
        } catch (UserException e) {
            // Termination is requested before the local delete; if this call throws, deleteSession
            // is skipped and that exception propagates instead.
            sessionStateChangeService.sendSessionTerminateRequest(sessionId);
            deleteSession(sessionId);
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROCESS_EXCEPTION, e.getMessage()), e);
        }
        waitUntilPortIsListening(sessionId, listenUri.getHost(), listenUri.getPort());
        return listenUri;
    }

    private void waitUntilPortIsListening(String sessionId, String host, int port) throws UserException, TimeOutException {
        try{
            listenPortHelper.waitUntilPortIsListening(host, port, isHttpListenPort());
        }
        catch(ServiceException e){
            deleteSession(sessionId);
            throw e;
        }

    }

    protected abstract void deleteSession(String sessionId) throws UserException, TimeOutException;

    protected abstract boolean isHttpListenPort();

    public int getPhase() {
        return 0;
    }
}
