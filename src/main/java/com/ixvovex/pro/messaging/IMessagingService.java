/*
 * Declares the messaging operations behind the remote PROMessagingService. These cover creating,
 * inspecting, authorizing and terminating queues, opening and closing listener connections,
 * attaching queues to them, and marking, listing or clearing messages. Armi2ProMessagingService
 * forwards each remote call to the matching method here.
 */
package com.ixvovex.pro.messaging;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.armi.messaging.PROConnectionInfo;
import com.ixvovex.pro.armi.messaging.PROMessageInfo;
import com.ixvovex.pro.armi.messaging.QueueInfo;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;

import java.util.List;

public interface IMessagingService {

    /**
     * The two CreateQueue overloads accept authorizations either as an EntityAuthorizationList or
     * as a List of PROEntityAuthorization.
     */
    QueueInfo CreateQueue(PROTicket ticket, EntityAuthorizationList authorizations) throws TimeOutException, UserException;
    QueueInfo CreateQueue(PROTicket ticket, List<PROEntityAuthorization> authorizations) throws TimeOutException, UserException;
    QueueInfo GetQueueInfo(PROTicket ticket, String queueId) throws TimeOutException, UserException;
    int TerminateQueue(PROTicket ticket, String queueId) throws TimeOutException, UserException;
    /**
     * The two authorization methods declare only UserException, not TimeOutException.
     */
    List<PROEntityAuthorization> GetQueueAuthorization(PROTicket ticket, String queueId) throws UserException;
    int UpdateQueueAuthorization(PROTicket ticket, String queueId, List<PROEntityAuthorization> authorizations) throws UserException;

    /**
     * CreateConnection, TerminateConnection and RemoveQueueFromConnection take no ticket, unlike
     * the rest of the interface.
     */
    PROConnectionInfo CreateConnection(IMessageListenerService listener) throws TimeOutException, UserException;
    int TerminateConnection(String connectionId) throws TimeOutException, UserException;
    int AddQueueToConnection(PROTicket ticket, String queueId, String connectionId) throws TimeOutException, UserException;
    int RemoveQueueFromConnection(String queueId, String connectionId) throws TimeOutException, UserException;
    int MarkAsRead(PROTicket ticket, String[] msgList) throws TimeOutException, UserException;
    int MarkAsUnread(PROTicket ticket, String[] msgList) throws TimeOutException, UserException;
    List<PROMessageInfo> RetrieveUnreadMessageList(PROTicket ticket, String queueId) throws TimeOutException, UserException;
    /**
     * throwIfNonExisting is typed as an int, not as a boolean.
     */
    int ClearMessageDatabase(PROTicket ticket, String[] queueList, int throwIfNonExisting) throws TimeOutException, UserException;
}
