/*
 * Map-like store that links each PROMessagingConnection to a remote IMessageListenerService, with
 * add, lookup and removal.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.data.entities.PROMessagingConnection;

public interface IRemoteMessageListenerManager {
    void put(PROMessagingConnection connection, IMessageListenerService service);

    IMessageListenerService get(PROMessagingConnection connection);

    void remove(PROMessagingConnection connection);
}
