/*
 * Exposes bucket and object storage over the ARMI API by adapting each remote call to the internal
 * storage service. Each method converts the caller's API ticket to its internal form and runs the
 * storage call through the executor with that ticket. Results such as bucket info, object info or
 * file retrievers are converted back to API types. Start and stop register and unregister the
 * service with the server under a fixed name, in the same way as the session API service but one
 * phase earlier.
 */
package com.ixvovex.pro.api;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.api.Api.BucketInfo;
import com.ixvovex.pro.armi.api.Api.IFileRetriever;
import com.ixvovex.pro.armi.api.Api.ObjectInfo;
import com.ixvovex.pro.armi.api.Api.StorageServiceSkeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.storage.IStorageService;

import jakarta.inject.Inject;

import java.util.Collections;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armiAPI2ProStorageService")
public class ArmiAPI2ProStorageService extends StorageServiceSkeleton implements SmartLifecycle {

  private static final String SERVICE_NAME = "API-StorageService-1.0";
  private boolean isRunning;

  @Inject
  private IPROServer proServer;

  @Inject
  private IStorageService storageService;

  @Inject
  private ServiceMethodExecutor executor;

  @Inject
  private ILogEventAppender auditLogger;

  @Inject
  private IAPIConverter apiConverter;


  @Override
  public BucketInfo GetBucketInfo(String apiTicket, String[] path, String label) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    // The single label is wrapped in a one-element array for the storage lookup, and the converter
    // turns the returned list into one BucketInfo; GetObjectInfo follows the same pattern.
    return executor.execute(ticket, () -> apiConverter.BucketInfo_toAPI(storageService.GetBucketInfo(ticket, path, new String[] { label })));
  }

  @Override
  public int DeleteObjectAllVersions(String apiTicket, String[] path, String label) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    return executor.execute(ticket, () -> storageService.DeleteObjectAllVersions(ticket, path, label));
  }

  @Override
  public ObjectInfo GetObjectInfo(String apiTicket, String[] path, String label) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    return executor.execute(ticket, () -> apiConverter.ObjectInfo_toAPI(storageService.GetObjectInfo(ticket, path, new String[] { label })));
  }

  @Override
  public IFileRetriever GetObjectVersion(String apiTicket, String id) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    return executor.execute(ticket, () -> apiConverter.FileRetriever_toAPI(storageService.GetObjectVersion(ticket, id)));
  }

  @Override
  public String CreateBucket(String apiTicket, String[] path, String label) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    // An empty list is passed as the fourth argument, so buckets created through this API carry no
    // entries in it.
    return executor.execute(ticket, () -> storageService.CreateBucket(ticket, path, label, Collections.emptyList()));
  }

  @Override
  public String PutObjectVersion(String apiTicket, String[] path, String label, String fileName, IFileRetriever fileRetriever) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    return executor.execute(ticket, () -> {
      // Unlike the other conversions, this one runs inside the lambda: FileRetriever_fromAPI
      // declares ServiceException, which this method's signature does not, so it must be thrown
      // within the executed callable.
      com.ixvovex.pro.armi.storage.IFileRetriever _fileRetriever = apiConverter.FileRetriever_fromAPI(fileRetriever);
      return storageService.PutObjectVersion(ticket, path, label, fileName, Collections.emptyList(), _fileRetriever);
    });
  }


  //---- SmartLifecycle implementation
  @Override
  public boolean isAutoStartup() {
    return true;
  }

  @Override
  public void stop(Runnable callback) {
    stop();
    callback.run();
  }

  @Override
  public void start() {
    setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
    proServer.registerArmiService(SERVICE_NAME, this);
    isRunning = true;
  }

  @Override
  public void stop() {
    proServer.unregisterArmiService(SERVICE_NAME, this);
    isRunning = false;
  }

  @Override
  public boolean isRunning() {
    return isRunning;
  }

  @Override
  public int getPhase() {
    // Phase 2 starts this service after the audit appender (phase 1) and before the session
    // service (phase 3), and stops it in reverse order.
    return 2;
  }
}
