/*
 * Exposes project tag lookup and tag assignment remotely as ProjectTagService, forwarding each
 * call through ServiceMethodExecutor to the injected ProjectTagService. Only setTags accepts an
 * API key, with PublishApp scope; findByNameAndTag uses plain execute. Neither method logs. The
 * SmartLifecycle methods register and unregister the service with the PRO server in the same way
 * the publishing services do.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.ProjectTagServiceSkeleton;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * Unlike the two publishing services, this component has no explicit bean name, so Spring derives
 * one from the class name.
 */
@Component
public class Armi2ProjectTagService extends ProjectTagServiceSkeleton implements SmartLifecycle
{
    private static final String SERVICE_NAME = "ProjectTagService";
    private boolean isRunning;

    @Inject
    private ProjectTagService projectTagService;

    @Inject
    private ServiceMethodExecutor executor;

    @Inject
    private IPROServer proServer;

    @InjectLogger
    private Logger logger;

    @Inject
    private ILogEventAppender auditLogger;

    @Override
    public List<PROProject> findByNameAndTag(PROTicket ticket, String name, String tag) throws UserException {
        return executor.execute(ticket, () -> projectTagService.findByNameAndTag(ticket, name, tag));
    }

    @Override
    public PROProject setTags(PROTicket ticket, PROProject project, String[] tags) throws UserException {
        // Tag changes share the PublishApp scope with the project publishing calls; the tags array
        // is forwarded as given.
        return executor.executeWithAPIKeySupport(ticket, () -> projectTagService.setTags(ticket, project, tags), IxvovexDefs.APIKeyScope.PublishApp);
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
        // Uses the same phase 3 as both publishing services, so all three start and stop within
        // the same lifecycle phase.
        return 3;
    }
}
