/*
 * Publishes the PROMessagingService ARMI endpoint and forwards each remote queue, connection and
 * message-state call to the injected IMessagingService. Every operation logs its name and key
 * arguments, then runs the delegate call inside executor.execute with the caller's ticket and
 * returns the result. Spring starts the bean automatically in phase 3. start installs the audit
 * event logger and registers the service with the server, and stop unregisters it.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.armi.messaging.PROConnectionInfo;
import com.ixvovex.pro.armi.messaging.PROMessageInfo;
import com.ixvovex.pro.armi.messaging.PROMessagingServiceSkeleton;
import com.ixvovex.pro.armi.messaging.QueueInfo;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProMessagingService")
public class Armi2ProMessagingService extends PROMessagingServiceSkeleton implements SmartLifecycle {

    /**
     * start passes this same key to registerArmiService and stop passes it to
     * unregisterArmiService.
     */
    private static final String SERVICE_NAME = "PROMessagingService";

    // Lifecycle support
    private boolean isRunning;

    @Inject
    private IPROServer proServer;

    @InjectLogger
    private Logger logger;

    @Inject
    private IMessagingService messageService;

    @Inject
    private ServiceMethodExecutor executor;

    @Inject
    ILogEventAppender auditLogger;

	@Override
    public QueueInfo CreateQueue(PROTicket ticket, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException {
	    logger.info("CreateQueue");
		// Because the argument's static type is List, the List overload of CreateQueue is chosen,
		// not the EntityAuthorizationList one.
		return executor.execute(ticket, () -> this.messageService.CreateQueue(ticket, peaList));
	}

	@Override
    public QueueInfo GetQueueInfo(PROTicket ticket, String queueId) throws TimeOutException, UserException {
        // This lookup and RetrieveUnreadMessageList log at debug level; every other operation in
        // this class logs at info.
        logger.debug("GetQueueInfo: "+queueId);

        return executor.execute(ticket, () -> this.messageService.GetQueueInfo(ticket, queueId));
    }

	@Override
    public int TerminateQueue(PROTicket ticket, String queueId) throws TimeOutException, UserException {
	    logger.info("TerminateQueue: "+queueId);
		// Methods that return an int pass the delegate's value through as is; this layer maps no
		// result codes.
		return executor.execute(ticket, () -> this.messageService.TerminateQueue(ticket, queueId));
    }

	@Override
    public List<PROEntityAuthorization> GetQueueAuthorization(PROTicket ticket, String queueId) throws TimeOutException, UserException {
	    logger.info("GetQueueAuthorization: " + queueId);
		return executor.execute(ticket, () -> this.messageService.GetQueueAuthorization(ticket, queueId));
    }

	@Override
    public int UpdateQueueAuthorization(PROTicket ticket, String queueId, List<PROEntityAuthorization> auth)
		throws TimeOutException, UserException {
        logger.info("UpdateQueueAuthorization: " + queueId);
        return executor.execute(ticket, () -> this.messageService.UpdateQueueAuthorization(ticket, queueId, auth));
    }

	@Override
    public PROConnectionInfo CreateConnection(PROTicket ticket, IMessageListenerService listener) throws TimeOutException, UserException {
	    logger.info("CreateConnection");
        // Here only the executor uses the ticket, and the delegate receives the listener alone;
        // TerminateConnection and RemoveQueueFromConnection also drop the ticket in the same way.
        return executor.execute(ticket, () -> this.messageService.CreateConnection(listener));
    }

	@Override
    public int TerminateConnection(PROTicket ticket, String connectionId) throws TimeOutException, UserException {
        logger.info("TerminateConnection: "+connectionId);

	    return executor.execute(ticket, () -> this.messageService.TerminateConnection(connectionId));
    }

	@Override
    public int AddQueueToConnection(PROTicket ticket, String queueid, String connectionId) throws TimeOutException, UserException {
		logger.info("AddQueueToConnection: "+queueid+":"+connectionId);

		// Unlike RemoveQueueFromConnection, this call also forwards the ticket to the delegate.
		return executor.execute(ticket, () -> this.messageService.AddQueueToConnection(ticket, queueid, connectionId));
    }

	@Override
    public int RemoveQueueFromConnection(PROTicket ticket, String queueid, String connectionId) throws TimeOutException, UserException {
		logger.info("RemoveQueueFromConnection: "+queueid+":"+connectionId);
	    return executor.execute(ticket, () -> this.messageService.RemoveQueueFromConnection(queueid, connectionId));
    }

	@Override
    public int MarkAsRead(PROTicket ticket, String[] msgList) throws TimeOutException, UserException {
	    // Arrays.toString logs every id in the array, or the text null when msgList is null.
	    logger.info("MarkAsRead: " +Arrays.toString(msgList));
		return executor.execute(ticket, () -> this.messageService.MarkAsRead(ticket, msgList));
    }

	@Override
    public int MarkAsUnread(PROTicket ticket, String[] msgList) throws TimeOutException, UserException {
	    logger.info("MarkAsUnread: "+Arrays.toString(msgList));
		return executor.execute(ticket, () -> this.messageService.MarkAsUnread(ticket, msgList));
    }

	@Override
    public List<PROMessageInfo> RetrieveUnreadMessageList(PROTicket ticket, String queueId) throws TimeOutException, UserException {
	    logger.debug("RetrieveUnreadMessageList: " + queueId);
		return executor.execute(ticket, () -> this.messageService.RetrieveUnreadMessageList(ticket, queueId));
    }

	@Override
    public int ClearMessageDatabase(PROTicket ticket, String[] queueList, int throwIfNonExisting) throws TimeOutException, UserException {

		logger.info("ClearMessageDatabase: "+Arrays.toString(queueList));
		// throwIfNonExisting is forwarded unchanged as an int.
		return executor.execute(ticket, () -> this.messageService.ClearMessageDatabase(ticket, queueList, throwIfNonExisting));
    }

    @Override
    public boolean isAutoStartup() {
        // With auto-startup, Spring calls start during context refresh and needs no explicit
        // trigger.
        return true;
    }
    @Override
    public void stop(Runnable runnable) {
        stop();
        // The callback runs once the service is unregistered and tells Spring the stop has
        // finished.
        runnable.run();
    }
    @Override
    public void start() {
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
        // isRunning becomes true only after registration returns; if registerArmiService throws,
        // the flag stays false.
        this.proServer.registerArmiService(SERVICE_NAME, this);
        isRunning = true;
    }
    @Override
    public void stop() {
        // Unregisters before it clears the flag, so isRunning still reports true if unregistering
        // throws.
        this.proServer.unregisterArmiService(SERVICE_NAME, this);
        isRunning = false;
    }
    @Override
    public boolean isRunning() {
        return isRunning;
    }
    @Override
    public int getPhase() {
        return 3;
    }

}
