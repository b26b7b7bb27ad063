/*
 * Spring component that manages messaging queues, connections and stored messages through three
 * DAOs. Each public operation first loads its entities by id and then hands them to an ms-prefixed
 * helper. Queue operations check the caller's ticket against the queue's encoded authorization
 * before they change or read anything. Flag 4 is used with the read-authorization error and flag 8
 * with the write-authorization error. The listener of each live connection is held in memory by
 * the injected listener manager. CreateConnection fills that manager, TerminateConnection empties
 * it, and attaching a queue reads from it.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.armi.messaging.PROConnectionInfo;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.messaging.PROMessageId;
import com.ixvovex.pro.armi.messaging.PROMessageInfo;
import com.ixvovex.pro.armi.messaging.QueueInfo;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.HostUtils;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROMessagingConnectionDao;
import com.ixvovex.pro.data.dao.IPROMessagingMessageDao;
import com.ixvovex.pro.data.dao.IPROMessagingQueueDao;
import com.ixvovex.pro.data.entities.PROMessagingConnection;
import com.ixvovex.pro.data.entities.PROMessagingMessage;
import com.ixvovex.pro.data.entities.PROMessagingQueue;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.user.UserService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component( "messagingService" )
public class MessagingService extends LifecycleBeanWithMessageSupport implements IMessagingService {
    @Inject
    private IPROMessagingQueueDao queueDao;

    @Inject
    private IPROMessagingConnectionDao connectionDao;

    @Inject
    private IPROMessagingMessageDao messageDao;

    /**
     * This server's own listener, which is handed back to every new connection as its remote
     * endpoint.
     */
    @Inject
    private IMessageListenerService proMessageListener;

    @Inject
    private UserService userService;

    /**
     * Holds each connection's client-side listener in memory, keyed by connection id; queued
     * messages are relayed to it when a queue is attached.
     */
    @Inject
    private IRemoteMessageListenerManager remoteMessageListeners;

    @Inject
    private PermissionService permissionService;

    @InjectLogger
    private Logger logger;

    /**
     * Map a PROEntityAuthorization list to an EntityAuthorizationList instance. The input list can be empty, in
     * which case we need to grant the user full access to the queue.
     *
     * @param ticket  The ticket
     * @param peaList The incoming list
     * @return An EntityAuthorizationList
     */
    EntityAuthorizationList toAuthList( PROTicket ticket, List<PROEntityAuthorization> peaList ) {
        final EntityAuthorizationList authList;
        // An empty list becomes one entry for the ticket's own user entity with all three
        // permissions true, so the creator keeps full access; a non-empty list is used as given,
        // and the caller gets no implicit entry.
        if ( peaList.size() == 0 ) {
            authList = new EntityAuthorizationList( new Entity( ticket.user.entity ), new Authorization( true, true, true ) );
        } else {
            authList = new EntityAuthorizationList( peaList );
        }

        return authList;
    }

    @Override
    @Transactional( rollbackFor = UserException.class )
    public QueueInfo CreateQueue( PROTicket ticket, EntityAuthorizationList authList ) throws UserException {
        try {
            return msCreateQueue( ticket, authList );
        } catch ( DaoException e ) {
            throw createServiceException( e );
        }
    }

    /**
     * Same as the overload above, after converting the wire-level list with toAuthList, so an
     * empty list grants the creator full access.
     */
    @Override
    @Transactional( rollbackFor = UserException.class )
    public QueueInfo CreateQueue( PROTicket ticket, List<PROEntityAuthorization> peaList ) throws UserException {
        try {
            return msCreateQueue( ticket, toAuthList( ticket, peaList ) );
        } catch ( DaoException e ) {
            throw createServiceException( e );
        }
    }

    /**
     * A missing queue fails with the not-found error before msGetQueueInfo checks the read
     * permission.
     */
    @Override
    @Transactional( readOnly = true )
    public QueueInfo GetQueueInfo( PROTicket ticket, String queueId ) throws UserException {
        PROMessagingQueue queue = getMessagingQueue( queueId );
        return msGetQueueInfo( ticket, queue );
    }


    /**
     * Closes and unlinks the queue but does not delete it, and its stored messages remain.
     */
    @Override
    @Transactional( rollbackFor = UserException.class )
    public int TerminateQueue( PROTicket ticket, String queueId ) throws UserException {
        PROMessagingQueue queue = getMessagingQueue( queueId );
        return msTerminateQueue( ticket, queue );
    }

    @Override
    @Transactional( readOnly = true )
    public List<PROEntityAuthorization> GetQueueAuthorization( PROTicket ticket, String queueId ) throws UserException {
        PROMessagingQueue queue = getMessagingQueue( queueId );
        // Returns the queue's stored authorization, decoded back into wire entries.
        checkPermission( 4, queue, ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_R );

        return EntityAuthorizationList.createPROEntityAuthorizationList( queue.getAuthorization() );
    }

    @Override
    @Transactional( rollbackFor = UserException.class )
    public int UpdateQueueAuthorization( PROTicket ticket, String queueId, List<PROEntityAuthorization> peaList ) throws UserException {
        PROMessagingQueue queue = getMessagingQueue( queueId );
        checkPermission( 8, queue, ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_W );

        // The new list replaces the old one entirely; an empty list leaves only the caller, with
        // full access, and drops every earlier entry.
        final EntityAuthorizationList authList = toAuthList( ticket, peaList );

        queue.setAuthorization( authList.encode() );
        queueDao.update( queue );

        // Always 0; failures are reported only through exceptions.
        return 0;
    }

    /**
     * Takes no ticket, so no permission is checked when a connection is opened.
     */
    @Override
    @Transactional( rollbackFor = UserException.class )
    public PROConnectionInfo CreateConnection( IMessageListenerService lsHost ) throws UserException {
        try {
            return msCreateConnection( lsHost );
        } catch ( DaoException e ) {
            throw createServiceException( e );
        }
    }

    @Override
    @Transactional( rollbackFor = UserException.class )
    public int TerminateConnection( String connectionId ) throws UserException {
        PROMessagingConnection conn = getMessagingConnection( connectionId );
        return msTerminateConnection( conn );
    }

    @Override
    @Transactional( rollbackFor = UserException.class )
    public int AddQueueToConnection( PROTicket ticket, String queueId, String connectionId ) throws TimeOutException, UserException {
        try {
            // The connection is looked up before the queue, so when both ids are unknown the
            // connection error is the one reported.
            PROMessagingConnection conn = getMessagingConnection( connectionId );
            PROMessagingQueue queue = getMessagingQueue( queueId );
            return msAddQueueToConnection( ticket, queue, conn );
        } catch ( TimeOutException | UserException e ) {
            logger.error( e.getMessage() );
            throw e;
        }
    }

    private PROMessagingConnection getMessagingConnection( String connectionId ) throws ServiceException {
        PROMessagingConnection conn = null;
        // A DaoException is swallowed so that a failed lookup and an absent row both end in the
        // same not-found ServiceException, which holds the invalid-connection headline and a
        // detail that names the id.
        try {
            conn = connectionDao.find( connectionId );
        } catch ( DaoException e ) {
            // Ignore and throw our own service exception
        }
        if ( conn == null ) {
            throw new ServiceException( MessageSupport.Message.PROMSG_PROM_CONNNFOUND.getCode(), messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_CONNINV ), messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_CONNNFOUND, connectionId ) );
        }
        return conn;
    }

    @Override
    @Transactional( rollbackFor = UserException.class )
    public int RemoveQueueFromConnection( String queueId, String connectionId ) throws UserException {
        // Lookup order matches AddQueueToConnection: an unknown connection is reported before an
        // unknown queue.
        PROMessagingConnection conn = getMessagingConnection( connectionId );
        PROMessagingQueue queue = getMessagingQueue( queueId );
        return msRemoveQueueFromConnection( queue, conn );
    }

    private PROMessagingQueue getMessagingQueue( String queueId ) throws ServiceException {
        PROMessagingQueue queue = null;
        try {
            // As with connections, a DAO failure and a missing row produce the same queue
            // not-found ServiceException.
            queue = queueDao.find( queueId );
        } catch ( DaoException e ) {
            // Ignore and throw our own service exception
        }
        if ( queue == null ) {
            throw new ServiceException( MessageSupport.Message.PROMSG_PROM_QUEUENFOUND.getCode(), messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUEUEINV ), messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUEUENFOUND, queueId ) );
        }
        return queue;
    }

    @Override
    @Transactional( rollbackFor = UserException.class )
    public int MarkAsRead( PROTicket ticket, String[] msgList ) throws UserException {
        // Ids that fail to load or are unknown are skipped without error. Each found message is
        // checked for read permission and its queued flag is set to 0. retVal only ever takes
        // msMarkAs's 0, and a permission failure stops the loop at that message.
        int retVal = 0;
        for ( String messageId : msgList ) {
            PROMessagingMessage message = null;
            try {
                message = messageDao.find( messageId );
            } catch ( DaoException e ) {
            }
            if ( message != null ) {
                retVal = msMarkAs( ticket, message, 0 );
            }
        }
        return retVal;
    }

    @Override
    @Transactional( rollbackFor = UserException.class )
    public int MarkAsUnread( PROTicket ticket, String[] msgList ) throws UserException {
        int retVal = 0;
        for ( String messageId : msgList ) {
            PROMessagingMessage message = null;
            try {
                message = messageDao.find( messageId );
            } catch ( DaoException e ) {
            }
            if ( message != null ) {
                retVal = msMarkAs( ticket, message, 1 );
            }
        }
        return retVal;
    }

    @Override
    @Transactional( readOnly = true )
    public List<PROMessageInfo> RetrieveUnreadMessageList( PROTicket ticket, String queueId ) throws UserException {
        PROMessagingQueue queue = getMessagingQueue( queueId );
        return msRetrieveUnreadMessageList( ticket, queue );
    }


    @Override
    @Transactional( rollbackFor = UserException.class )
    public int ClearMessageDatabase( PROTicket ticket, String[] queueList, int throwIfNonExisting ) throws UserException {
        // Any positive value turns on strict mode; 0 or a negative value makes missing queues and
        // per-queue failures non-fatal.
        boolean throwExceptions = throwIfNonExisting > 0;
        // Collects the cleared ids for the single debug line at the end, for example "q1;q3;" when
        // q2 was missing in lenient mode.
        StringBuilder queueIds = new StringBuilder();
        for ( String queueId : queueList ) {
            try {
                PROMessagingQueue queue = null;
                try {
                    queue = queueDao.find( queueId );
                } catch ( DaoException e ) {
                }

                if ( queue == null ) {
                    if ( throwExceptions ) {
                        throw new ServiceException( MessageSupport.Message.PROMSG_PROM_QUEUENFOUND.getCode(), messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUEUEINV ), messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUEUENFOUND, queueId ) );
                    }
                } else {
                    msClearMessageDatabase( ticket, queue );
                    queueIds.append( queue.getId() ).append( ";" );
                }
            } catch ( UserException e ) {
                logger.error( e.getMessage() );
                if ( throwExceptions ) {
                    throw e;
                }
            }
        }
        logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUEUECONTDEL, queueIds.toString() ) );
        // Always 0, even when some queues were skipped in lenient mode.
        return 0;
    }

    // // // Private helper methods

    private QueueInfo msCreateQueue( PROTicket ticket, EntityAuthorizationList auth ) throws DaoException {
        QueueInfo qi = new QueueInfo();

        PROMessagingQueue queue = new PROMessagingQueue();
        // The owner is resolved from the ticket's user entity through UserService.
        queue.setOwner( userService.getUser( ticket.user.entity ) );
        queue.setAuthorization( auth.encode() );

        queue = queueDao.create( queue );

        // The id is read from the entity returned by create, not from the instance built above.
        qi.queueID = queue.getId();

        logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUECREATE, queue.getId() ) );
        return qi;
    }

    private QueueInfo msGetQueueInfo( PROTicket ticket, PROMessagingQueue queue ) throws UserException {
        checkPermission( 4, queue, ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_R );

        QueueInfo qi = new QueueInfo();

        qi.queueID = queue.getId();
        // Counts every stored message of the queue, read or unread, while queueStatus carries the
        // closed flag that msTerminateQueue sets to 1.
        qi.queuedMsg = queue.getMessages().size();
        qi.queueStatus = queue.getClosed();

        logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUEUEINFO, queue.getId() ) );

        return qi;
    }

    private int msTerminateQueue( PROTicket ticket, PROMessagingQueue queue ) throws UserException {
        checkPermission( 8, queue, ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_W );

        queue.setClosed( 1 );
        // Clearing the connections drops the queue's side of every link. Messages are not touched
        // here; msClearMessageDatabase deletes them after this call.
        queue.setConnections( null );
        queueDao.update( queue );

        logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_QUEUEDESTR, queue.getId() ) );

        return 0;
    }

    private PROConnectionInfo msCreateConnection( IMessageListenerService lsHost ) throws DaoException {
        // The connection is stamped with the name of the host running this service.
        PROMessagingConnection conn = new PROMessagingConnection( HostUtils.getThisHostName() );

        connectionDao.create( conn );

        PROConnectionInfo info = new PROConnectionInfo();

        info.id = conn.getId();
        // The caller receives this server's listener as its remote, while the caller's own lsHost
        // is stored below so that messages can be relayed to it.
        info.remote = proMessageListener;

        // Registered after create, using the id the connection has at that point as the map key.
        remoteMessageListeners.put( conn, lsHost );

        logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_CONNCREATED, conn.getId() ) );

        return info;
    }

    private int msTerminateConnection( PROMessagingConnection conn ) {
        // Each linked queue drops the connection and is saved before the connection row is
        // deleted; the listener registration is removed last, and the method returns 0.
        for ( PROMessagingQueue queue : conn.getQueues() ) {
            queue.removeConnection( conn );
            queueDao.update( queue );
        }

        conn.setQueues( null );
        connectionDao.delete( conn.getId() );

        remoteMessageListeners.remove( conn );

        logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_CONNCLOSED, conn.getId() ) );

        return 0;
    }

    private int msAddQueueToConnection( PROTicket ticket, PROMessagingQueue queue, PROMessagingConnection connection ) throws TimeOutException, UserException {
        logger.trace( "enter msAddQueueToConnection" );

        try {
            checkPermission( 4, queue, ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_R );

            // get returns null both when no listener was registered and when the registered stub's
            // connection is closed. In that case the queue is not linked and nothing is relayed,
            // yet the link message is still logged and 0 returned.
            final IMessageListenerService listener = remoteMessageListeners.get( connection );

            if ( listener != null ) {
                // Both sides of the link are set and both entities are saved before any message is
                // relayed.
                queue.addConnection( connection );
                connection.addQueue( queue );
                queueDao.update( queue );
                connectionDao.update( connection );

                logger.debug( "Relaying {} messages to connection", queue.getMessages().size() );

                // Deliver the messages that are still queued to the new connection
                for ( PROMessagingMessage message : queue.getMessages() ) {
                    // Only messages with queued equal to 1 are relayed; for example, with three
                    // stored messages of which two are queued, SendAsyncMessage is called twice.
                    // The flag is left unchanged here.
                    if ( message.getQueued() == 1 ) {
                        // The id triple lets the receiver tie the message back to this connection,
                        // message and queue.
                        PROMessageId msgId = new PROMessageId();
                        msgId.connectionId = connection.getId();
                        msgId.msgId = message.getId();
                        msgId.queueId = queue.getId();

                        PROMessageData msgData = new PROMessageData();
                        msgData.messageBody = message.getMessageData();
                        msgData.flags = message.getFlags();
                        msgData.messageId = msgId;

                        if ( logger.isDebugEnabled() )
                            logger.debug( "sending msg with msgId='" + msgData.messageId + "' to '" + connection.getId() + "'" );

                        listener.SendAsyncMessage( ticket, msgData );
                    }
                }
            }

            logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_CONNQUEUE, queue.getId(), connection.getId() ) );
        } finally {
            logger.trace( "leave msAddQueueToConnection" );
        }
        return 0;
    }

    /**
     * Updates and saves only the queue's side of the link, and checks no permission because no
     * ticket is passed.
     */
    private int msRemoveQueueFromConnection( PROMessagingQueue queue, PROMessagingConnection connection ) {
        queue.removeConnection( connection );
        queueDao.update( queue );

        logger.debug( messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_CONNREMQUEUE, queue.getId(), connection.getId() ) );

        return 0;
    }

    /**
     * queued is the new flag value: 0 from MarkAsRead, 1 from MarkAsUnread. The permission is
     * checked against the queue that owns the message.
     */
    private int msMarkAs( PROTicket ticket, PROMessagingMessage message, int queued ) throws UserException {
        checkPermission( 4, message.getQueue(), ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_R );

        message.setQueued( queued );

        messageDao.update( message );

        return 0;
    }

    private List<PROMessageInfo> msRetrieveUnreadMessageList( PROTicket ticket, PROMessagingQueue queue ) throws UserException {
        checkPermission( 4, queue, ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_R );

        // Which messages count as unread is decided by the DAO query.
        List<PROMessagingMessage> messages = messageDao.getUnreadMessagesByQueue( queue );

        List<PROMessageInfo> infoList = new ArrayList<>();
        for ( PROMessagingMessage message : messages ) {
            PROMessageInfo info = new PROMessageInfo();

            // Only the message and queue ids are set; the connection id is left as the
            // PROMessageInfo instance provides it.
            info.messageId.msgId = message.getId();
            info.messageId.queueId = queue.getId();
            info.flags = message.getFlags();
            info.sendTime = message.getDateSent();
            infoList.add( info );
        }

        return infoList;
    }

    /**
     * Checks the write flag, terminates the queue, then deletes all of its messages, so the queue
     * ends closed, unlinked and empty while its row remains.
     */
    private void msClearMessageDatabase( PROTicket ticket, PROMessagingQueue queue ) throws UserException {
        logger.info( "ClearMessageDatabase: " + queue.getId() );

        checkPermission( 8, queue, ticket, MessageSupport.Message.PROMSG_PROM_QUEUEAUTH_W );

        msTerminateQueue( ticket, queue );

        // All messages are to be removed
        messageDao.deleteMessagesByQueue( queue );
    }

    // // // Helper methods

    private void checkPermission( int permissionFlags, PROMessagingQueue queue, PROTicket ticket, MessageSupport.Message errorMessageId ) throws ExpectedUserException {
        // Checks against the queue's encoded authorization. A failure carries the given message's
        // code, a generic messaging-error headline and the given message's text.
        permissionService.checkPermission( permissionFlags, queue.getAuthorization(), ticket,
                errorMessageId.getCode(),
                messageSource.getMessage( MessageSupport.Message.PROMSG_PROM_ERR ),
                messageSource.getMessage( errorMessageId ) );
    }

    /**
     * Phase 1, one above the listener manager's phase 0.
     */
    public int getPhase() {
        return 1;
    }
}
