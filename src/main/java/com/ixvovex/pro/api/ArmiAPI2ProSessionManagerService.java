/*
 * Exposes session management over the ARMI API by adapting each remote call to the internal
 * session manager. Each method converts the caller's API ticket, plus any API session, project or
 * request-info argument, to internal form through the converter. It then runs the session-manager
 * call through the executor with that ticket, converting any structured result back to API form.
 * Spring's lifecycle registers the service with the server under a fixed name on start and
 * unregisters it on stop.
 */
package com.ixvovex.pro.api;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.api.Api.Project;
import com.ixvovex.pro.armi.api.Api.RequestInfo;
import com.ixvovex.pro.armi.api.Api.Session;
import com.ixvovex.pro.armi.api.Api.SessionInfo;
import com.ixvovex.pro.armi.api.Api.SessionManagerServiceSkeleton;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.session.ISessionManagerService;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armiAPI2ProSessionManagerService")
public class ArmiAPI2ProSessionManagerService extends SessionManagerServiceSkeleton implements SmartLifecycle {

  /**
   * Serves as both the logger name and the registration key, so start and stop always use the same
   * value.
   */
  private static final String SERVICE_NAME = "API-SessionManagerService-1.0";

  private boolean isRunning;

  @Inject
  private IPROServer proServer;

  @Inject
  private ISessionManagerService sessionManager;

  @Inject
  private ServiceMethodExecutor executor;

  @Inject
  private ILogEventAppender auditLogger;

  @Inject
  private IAPIConverter apiConverter;


  @Override
  public Session NewSession(String apiTicket, Project project) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    PROProject _project = apiConverter.Project_fromAPI(project);

    // Exactly one authorization entry is passed to the session manager for the new session.
    PROEntityAuthorization auth = new PROEntityAuthorization();
    auth.deny = false;
    auth.entity = ticket.user.entity;
    auth.authorization = 0b111;
    // Grant the caller's own entity all three authorization bits on the new session
    List<PROEntityAuthorization> projectsAuths = Collections.singletonList(auth);
    // Ticket and project are converted before the executor runs, so a conversion failure is thrown
    // directly from this method; only the manager call and the result conversion run inside it.
    return executor.execute(ticket, () -> apiConverter.Session_toAPI(sessionManager.NewSession(ticket, _project, projectsAuths)));
  }

  @Override
  public int StartSession(String apiTicket, Session session, String licenseName, int priorityAdjustment, int scheduledAt) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    PROSession _session = apiConverter.Session_fromAPI(session);
    return executor.execute(ticket, () -> sessionManager.StartSession(ticket, _session, licenseName, priorityAdjustment, scheduledAt));
  }

  @Override
  public int InterruptSession(String apiTicket, Session session) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    PROSession _session = apiConverter.Session_fromAPI(session);
    return executor.execute(ticket, () -> sessionManager.InterruptSession(ticket, _session));
  }

  @Override
  public int SetRequestInfo(String apiTicket, Session session, RequestInfo requestInfo) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    PROSession _session = apiConverter.Session_fromAPI(session);
    PRORequestInfo _requestInfo = apiConverter.RequestInfo_fromAPI(requestInfo);
    return executor.execute(ticket, () -> sessionManager.SetRequestInfo(ticket, _session, _requestInfo));
  }

  @Override
  public SessionInfo RetrieveSessionInfo(String apiTicket, String id) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    // The single id is wrapped in a one-element array because the session manager looks up a list,
    // and the converter then turns the returned list into one SessionInfo.
    return executor.execute(ticket, () -> apiConverter.SessionInfo_toAPI(sessionManager.RetrieveSessionList(ticket, new String[] { id })));
  }

  @Override
  public List<SessionInfo> RetrieveSessions(String apiTicket) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    // The user filter is built with "*" in both text fields and entity -1 rather than taken from
    // ticket.user, so this code does not narrow the listing to the caller.
    PROUser anyUser = new PROUser();
    anyUser.username = "*";
    anyUser.environment = "*";
    anyUser.entity = -1;
    return executor.execute(ticket, () -> apiConverter.SessionInfos_toAPI(sessionManager.RetrieveNotFinishedSessionList(ticket, anyUser)));
  }

  @Override
  public int ClearSessionDatabase(String apiTicket, String[] ids) throws TimeOutException, UserException {
    PROTicket ticket = apiConverter.Ticket_fromAPI(apiTicket);
    return executor.execute(ticket, () -> sessionManager.ClearSessionDatabase(ticket, ids));
  }

  //---- SmartLifecycle implementation
  @Override
  public boolean isAutoStartup() {
    return true;
  }

  @Override
  public void stop(Runnable callback) {
    // Stops synchronously, then runs the callback, which Spring waits for before continuing
    // shutdown.
    stop();
    callback.run();
  }

  @Override
  public void start() {
    // The logger is set before registration so that a call arriving as soon as the service is
    // registered already has it.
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
    // Phase 3 is above the storage service's 2 and the audit appender's 1, so Spring starts this
    // service last and stops it first.
    return 3;
  }
}
