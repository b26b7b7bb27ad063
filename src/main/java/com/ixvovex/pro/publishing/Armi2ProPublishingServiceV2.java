/*
 * Exposes a second remote publishing interface, PROPublishingServiceV2, whose one operation,
 * PublishProject, takes a sessionType from the caller and passes it on to IPublishingService; the
 * first service passes a fixed value instead. The call runs through the ServiceMethodExecutor with
 * API key support limited to the PublishApp scope. The SmartLifecycle methods register and
 * unregister the service with the PRO server under a name distinct from the first service's.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROPublishingServiceV2Skeleton;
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

@Component("armi2ProPublishingServiceV2")
public class Armi2ProPublishingServiceV2 extends PROPublishingServiceV2Skeleton implements SmartLifecycle
{
    /**
     * Differs from the first service's name; start and stop both pass it to proServer, so the
     * register and unregister calls must keep using the same value.
     */
    private static final String SERVICE_NAME = "PROPublishingServiceV2";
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
    public void PublishProject(PROTicket ticket, PROProject project, String description,
                               IFileRetriever retriever, String ixvovexVersionId, List<KeyValuePair> attributes,
                               PublishAction action, String categoryId, String sessionType, IPROPublishCallback progressCallback) {
        logger.info("PublishProject: " + project.name + " / " + project.version);
        // executeSilentWithAPIKeySupport returns nothing here, matching the void method; a null
        // project already fails in the log line above, before this call.
        executor.executeSilentWithAPIKeySupport(ticket,
                () -> publishingService.PublishProject(ticket, project, description,retriever, ixvovexVersionId, attributes,
                    action, categoryId, sessionType, progressCallback), IxvovexDefs.APIKeyScope.PublishApp);

    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable r) {
        stop();
        r.run();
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
        return 3;
    }
}
