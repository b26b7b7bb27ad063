/*
 * Declares the conversions between the remote API's types and the server's internal types that the
 * API service adapters rely on. The fromAPI methods turn incoming API values into internal ones,
 * and the toAPI methods turn internal results back into API values. Tickets travel over the API as
 * plain strings.
 */
package com.ixvovex.pro.api;

import com.ixvovex.pro.armi.api.Api.BucketInfo;
import com.ixvovex.pro.armi.api.Api.ConnectionInfo;
import com.ixvovex.pro.armi.api.Api.IFileRetriever;
import com.ixvovex.pro.armi.api.Api.MessageData;
import com.ixvovex.pro.armi.api.Api.ObjectInfo;
import com.ixvovex.pro.armi.api.Api.Project;
import com.ixvovex.pro.armi.api.Api.RequestInfo;
import com.ixvovex.pro.armi.api.Api.Session;
import com.ixvovex.pro.armi.api.Api.SessionInfo;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.messaging.IMessageListenerService;
import com.ixvovex.pro.armi.messaging.PROConnectionInfo;
import com.ixvovex.pro.armi.messaging.PROMessageData;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.armi.storage.PROBucketInfo;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

public interface IAPIConverter {
  PROTicket Ticket_fromAPI(String in);

  String Ticket_toAPI(PROTicket in);

  PROProject Project_fromAPI(Project in);

  PROSession Session_fromAPI(Session in);

  Session Session_toAPI(PROSession in);

  PRORequestInfo RequestInfo_fromAPI(RequestInfo in);

  /**
   * Takes a list but returns one SessionInfo; the session adapter calls it with the result of a
   * one-id lookup, and BucketInfo_toAPI and ObjectInfo_toAPI are used the same way.
   */
  SessionInfo SessionInfo_toAPI(List<PROSessionListEntry> in);

  List<SessionInfo> SessionInfos_toAPI(List<PROSessionListEntry> in);

  BucketInfo BucketInfo_toAPI(List<PROBucketInfo> in);

  ObjectInfo ObjectInfo_toAPI(List<PROObjectInfo> in);

  IFileRetriever FileRetriever_toAPI(com.ixvovex.pro.armi.storage.IFileRetriever in);

  /**
   * The only conversion declared to throw a checked exception, so the storage adapter runs it
   * inside the executor's lambda.
   */
  com.ixvovex.pro.armi.storage.IFileRetriever FileRetriever_fromAPI(IFileRetriever in) throws ServiceException;

  PROMessageData MessageData_fromAPI(MessageData in);

  IMessageListenerService MessageListenerService_fromAPI(com.ixvovex.pro.armi.api.Api.IMessageListenerService in);

  ConnectionInfo ConnectionInfo_toAPI(PROConnectionInfo in);
}
