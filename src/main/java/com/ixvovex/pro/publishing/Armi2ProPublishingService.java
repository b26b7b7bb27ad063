/*
 * Exposes the operations of an IPublishingService as the remotely callable PROPublishingService.
 * Each overridden skeleton method logs the call and hands a lambda wrapping the matching
 * publishingService call to the injected ServiceMethodExecutor, together with the caller's ticket.
 * Calls that also accept an API key pass a scope: PublishIXVOVEX for IXVOVEX version operations
 * and PublishApp for project operations. The rest use plain execute or executeSilent. The Spring
 * SmartLifecycle methods register the service with the PRO server under SERVICE_NAME on start and
 * unregister it on stop, and isRunning reports which of the two ran last.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROIxvovex;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;
import com.ixvovex.pro.armi.publishing.PROPublishingServiceSkeleton;
import com.ixvovex.pro.armi.publishing.PROSessionLimits;
import com.ixvovex.pro.armi.publishing.PROVersion;
import com.ixvovex.pro.armi.publishing.PROWorkerSetup;
import com.ixvovex.pro.armi.publishing.PublishAction;
import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component("armi2ProPublishingService")
public class Armi2ProPublishingService extends PROPublishingServiceSkeleton implements SmartLifecycle
{
    /**
     * Used for the audit event logger and for both registerArmiService and unregisterArmiService,
     * so registering and unregistering always use the same name.
     */
    private static final String SERVICE_NAME = "PROPublishingService";
    /**
     * Set to true by start and false by stop; Spring reads it through isRunning to decide whether
     * this bean needs stopping.
     */
    private boolean isRunning;

    @Inject
    private IPublishingService publishingService;

    @Inject
    private ServiceMethodExecutor executor;

    @Inject
    private IPROServer proServer;

    @InjectLogger
    private Logger logger;

    @Inject
    private ILogEventAppender auditLogger;

    @Override
    public void PublishIxvovexVersion(PROTicket ticket, IFileRetriever retriever, IPROPublishCallback progressCallback) {
        logger.debug("PublishIxvovexVersion");
        // The method is void, so it goes through executeSilent and nothing is returned to the
        // caller; progressCallback is passed on to publishingService as given.
        executor.executeSilent(ticket, () -> publishingService.PublishIxvovexVersion(ticket, retriever, progressCallback));
    }

    @Override
    public PROIxvovexEntry UpdateIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex, String description,
                                                List<PROEntityAuthorization> peaList) throws TimeOutException, UserException {
        logger.info("UpdateIxvovexVersionInfo: " + ixvovex);
        return executor.execute(ticket, () -> publishingService.UpdateIxvovexVersionInfo(ticket, ixvovex, description, peaList));
    }

    @Override
    public PROIxvovexEntry GetIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException {
        logger.debug("GetIxvovexVersionInfo: " + ixvovex);
        // Unlike UpdateIxvovexVersionInfo, reads and deletes of IXVOVEX versions also accept an API
        // key, limited to the PublishIXVOVEX scope.
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.GetIxvovexVersionInfo(ticket, ixvovex),
            IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public int DeleteIxvovexVersion(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException {
        logger.debug("DeleteIxvovexVersion: " + ixvovex);
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.DeleteIxvovexVersion(ticket, ixvovex),
            IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public List<PROIxvovexEntry> RetrieveIxvovexList(PROTicket ticket) throws TimeOutException, UserException {
        logger.debug("RetrieveIxvovexList");
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.RetrieveIxvovexList(ticket),
            IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public int DeleteUnusedIxvovexVersions(PROTicket ticket) throws TimeOutException, UserException {
        // This IXVOVEX call has no log line; it forwards to the lower-case
        // deleteUnusedIxvovexVersions and returns that method's int unchanged.
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.deleteUnusedIxvovexVersions(ticket),
            IxvovexDefs.APIKeyScope.PublishIXVOVEX);
    }

    @Override
    public void PublishProject(PROTicket ticket, PROProject project, String description,
                               IFileRetriever retriever, String ixvovexVersionId, List<KeyValuePair> attributes,
                               PublishAction action, String categoryId, IPROPublishCallback progressCallback) {
        // project.name is read before the executor runs, so a null project throws
        // NullPointerException here rather than inside the executor.
        logger.info("PublishProject: " + project.name + " / " + project.version);
        // The sessionType argument of publishingService.PublishProject is fixed to "auto" here;
        // the V2 service is the entry point that lets a client choose it.
        executor.executeSilentWithAPIKeySupport(ticket,
                () -> publishingService.PublishProject(ticket, project, description, retriever, ixvovexVersionId,
                        attributes, action, categoryId, "auto", progressCallback),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public PROProjectEntry UpdateProjectInfo(PROTicket ticket, PROProject project, String description, String ixvovexVersionId,
        List<KeyValuePair> attributes, List<PROEntityAuthorization> peaList, String categoryId) throws TimeOutException, UserException {
        logger.info("UpdateProjectInfo: " + project.name + " / " + project.version);
        // Project operations accept API keys with the PublishApp scope, not PublishIXVOVEX.
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.UpdateProjectInfo(ticket, project,
            description, ixvovexVersionId, attributes, peaList, categoryId), IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public PROProjectEntry GetProjectInfo(PROTicket ticket, PROProject project) throws TimeOutException, UserException {
        logger.debug("GetProjectInfo: " + project.name + " / " + project.version);
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.GetProjectInfo(ticket, project),
            IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public int DeleteProject(PROTicket ticket, PROProject project) throws TimeOutException, UserException {
        logger.info("DeleteProject: " + project.name + " / " + project.version);
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.DeleteProject(ticket, project),
            IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public List<PROProjectEntry> RetrieveProjectList(PROTicket ticket) throws TimeOutException, UserException {
        logger.info("RetrieveProjectList");
        return executor.executeWithAPIKeySupport(ticket, () -> publishingService.RetrieveProjectList(ticket),
            IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public PROWorkerSetup GetRunDetails(PROTicket ticket, PROProject project, String profileName) throws TimeOutException, UserException {
        logger.debug("GetRunDetails: " + project.name + " / " + project.version);
        // GetRunDetails, GetClientRunDetails and GetLimits use plain execute with no API key
        // scope, unlike the project calls above; profileName is passed through unchanged.
        return executor.execute(ticket, () -> publishingService.GetRunDetails(ticket, project, profileName));
    }

    @Override
    public PROClientSetup GetClientRunDetails(PROTicket ticket, PROProject project) throws TimeOutException, UserException {
        logger.debug("GetClientRunDetails: " + project.name + " / " + project.version);
        return executor.execute(ticket, () -> publishingService.GetClientRunDetails(ticket, project));
    }

    @Override
    public PROSessionLimits GetLimits(PROTicket ticket, PROProject project, int sessionType) throws TimeOutException, UserException {
        logger.debug("GetLimits: " + project.name + " / " + project.version);
        return executor.execute(ticket, () -> publishingService.GetLimits(ticket, project, sessionType));
    }

    @Override
    public PROVersion GetProVersion(String dnsName) throws TimeOutException, UserException {
        logger.debug("GetProVersion");
        // This call has no ticket, so the executor receives the dnsName string in its place;
        // dnsName is not forwarded to publishingService.
        return executor.execute(dnsName, () -> publishingService.GetProVersion());
    }

    @Override
    public boolean isAutoStartup() {
        // Returning true makes Spring call start by itself once the context has refreshed, with no
        // explicit start call needed.
        return true;
    }

    @Override
    public void stop(Runnable r) {
        // This is the asynchronous stop of SmartLifecycle. The work is done synchronously, then
        // r.run() tells Spring this bean has finished stopping; without that call Spring waits
        // until its shutdown timeout.
        stop();
        r.run();
    }

    @Override
    public void start() {
        // The event logger is set before registerArmiService, so it is already in place when the
        // service is handed to proServer.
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
        // Spring starts beans in ascending phase order and stops them in descending order, so this
        // service starts after beans in lower phases and stops before them.
        return 3;
    }
}
