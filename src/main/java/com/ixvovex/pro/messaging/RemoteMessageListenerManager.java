/*
 * Keeps the client-side listener of each connection in an in-memory map keyed by connection id.
 * put fills the map, get reads it and remove empties it. get also drops entries whose remote stub
 * reports a closed connection, so callers get null for both unknown and closed connections.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.armi.messaging.MessageListenerServiceStub;
import com.ixvovex.pro.data.entities.PROMessagingConnection;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class RemoteMessageListenerManager extends LifecycleBeanWithMessageSupport implements IRemoteMessageListenerManager {

    /**
     * A second put for the same id replaces the earlier listener.
     */
    private final HashMap<String, IMessageListenerService> remoteMessageListeners = new HashMap<>();

    private final static Logger logger = LoggerFactory.getLogger(RemoteMessageListenerManager.class);


    @Override
    public void put(PROMessagingConnection callerConnection,  IMessageListenerService msgListener) {
        remoteMessageListeners.put(callerConnection.getId(), msgListener);
        logger.debug("added IMessageListenerService for connection with id '" + callerConnection.getId() + "', totalSize = " + remoteMessageListeners.size());
    }

    @Override
    public IMessageListenerService get(PROMessagingConnection callerConnection) {
        IMessageListenerService result = remoteMessageListeners.get(callerConnection.getId());
        if (result != null) {
            logger.debug("found IMessageListenerService for connection with id '" + callerConnection.getId() + "'");
            try {
                // A listener that is not a MessageListenerServiceStub fails this cast. Any
                // exception from the cast or the open check lands in the catch, which returns the
                // listener without checking it.
                MessageListenerServiceStub stub = (MessageListenerServiceStub) result;
                if(stub.getRemoteObject().getConnection().isOpen()) {
                    return result;
                }
                // The remote connection is closed: drop the stale listener and report none
                remoteMessageListeners.remove(callerConnection.getId());
                return null;
            } catch (Exception e) {
                return result;
            }
        } else {
            logger.debug("could not find IMessageListenerService for connection with id '" + callerConnection.getId() + "'");
            // Here result is null, so an unknown id yields null.
            return result;
        }
    }

    @Override
    public void remove(PROMessagingConnection callerConnection) {
        remoteMessageListeners.remove(callerConnection.getId());
        logger.debug("removed IMessageListenerService for connection with id '" + callerConnection.getId() + "', totalSize = " + remoteMessageListeners.size());
    }

    /**
     * Phase 0, below MessagingService's phase 1.
     */
    public int getPhase() {
        return 0;
    }
}
