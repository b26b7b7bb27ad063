/*
 * Builds the argument list that starts a session process and the attribute map that describes the
 * session. Each start method goes through buildBasicCommand, which first refreshes the user's
 * token and then emits flag and value pairs for endpoint, DNS name, token, session, project and
 * startup mode. The solver and data variants append their own pairs to that list. The attribute
 * maps are layered, with each overload adding entries to the map of the one below it.
 */
package com.ixvovex.pro.job.command;

import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.job.runner.entities.IxvovexSessionAttributes;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.publishing.IIxvovexVersionHelper;

import jakarta.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class SessionCommandBuilder
{

    private static final Logger logger = LoggerFactory.getLogger(SessionCommandBuilder.class);

    @Inject
    ConfigurationService configurationService;

    @Inject
    IUserTokenUpdater userTokenUpdater;

    @Inject
    private IIxvovexVersionHelper ixvovexVersionHelper;

    /**
     * sessionCallbackURL must not be null, and an empty string leaves out --sessionCallback.
     * idleSessionTimeout is unboxed for the comparison, so it must not be null, and 0 leaves out
     * --idleSessionTimeout.
     */
    public List<String> buildStartSolverSessionCommand(PROAuthenticationUser user, PROSessionRequest session, PROPublishingProject pproject, String sessionCallbackURL, Integer idleSessionTimeout, SessionType sessionType)
            throws ServiceException
    {

        List<String> command = buildBasicCommand(user, session.getId(), pproject.getId(), pproject.getName(), pproject.getVersion(), sessionType);

        if (!sessionCallbackURL.isEmpty())
        {
            command.addAll(Arrays.asList("--sessionCallback", sessionCallbackURL));
        }

        if (idleSessionTimeout != 0)
        {
            command.addAll(Arrays.asList("--idleSessionTimeout", idleSessionTimeout.toString()));
        }
        return command;
    }

    public List<String> buildStartDataSessionCommand(String sessionId, PROPublishingProject project, PROAuthenticationUser user, String seatId)
            throws ServiceException
    {

        // Data sessions always start in WebUI mode, whatever the project.
        List<String> command = buildBasicCommand(user, sessionId, project.getId(), project.getName(), project.getVersion(), SessionType.WEBUI);

        String encodedlicenseKey = seatId;
        try
        {
            // URL-encodes the seat id for use as the license key; if encoding fails, the unencoded
            // value is kept and only a warning is logged.
            encodedlicenseKey = URLEncoder.encode(encodedlicenseKey, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            logger.warn("buildStartDataSessionCommand", e);
        }

        // Appends license flags after the basic ones, so the session id appears twice, under
        // --sessionId and --ioSessionId.
        command.addAll(Arrays.asList("--licenseKey", encodedlicenseKey, "--licenseEndPoint", configurationService.getLicenseEndpoint(), "--ioSessionId", sessionId));
        return command;
    }

    public List<String> buildStartRESTSessionCommand(PROAuthenticationUser user, String sessionId, PROPublishingProject project) throws ServiceException {
        return buildBasicCommand(user, sessionId, project.getId(), project.getName(), project.getVersion(), SessionType.REST);
    }

    private List<String> buildBasicCommand(PROAuthenticationUser user, String sessionId, Integer projectId, String projectName, String projectVersion, SessionType sessionType)
            throws ServiceException
    {

        // Runs before the token is read below, so a user without a token gets one first. The
        // returned user replaces the argument because its token may have just been set.
        user = userTokenUpdater.updateToken(user);

        String endpoint = configurationService.getInternalURI();

        String encodedProjectName = projectName;
        String encodedProjectVersion = projectVersion;

        try
        {
            // URLEncoder turns spaces into '+' and escapes reserved characters, e.g. "My Project"
            // becomes "My+Project". UTF-8 is a charset every Java platform must support, and on
            // failure the raw value is kept.
            encodedProjectName = URLEncoder.encode(encodedProjectName, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            logger.warn("buildBasicCommand", e);
        }

        try
        {
            encodedProjectVersion = URLEncoder.encode(encodedProjectVersion, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            logger.warn("buildBasicCommand", e);
        }

        // A LinkedList is returned instead of the fixed-size Arrays.asList view so callers can
        // append more flags with addAll. Each value follows its flag, and projectId must not be
        // null since toString is called on it.
        return new LinkedList<>(Arrays.asList("--endpoint", endpoint, "--dnsName", ExecutionContextManager.getContext().getDnsName(), "--logonToken", user.getToken(), "--sessionId", sessionId, "--projectId", projectId.toString(),
                "--projectName", encodedProjectName, "--projectVersion", encodedProjectVersion, "--startupMode", getStartupMode(sessionType)));
    }

    private String getStartupMode(SessionType sessionType)
    {
        // Any session type not listed here yields an empty string, which is still passed as the
        // value after --startupMode.
        switch (sessionType)
        {
        case WEBUI:
            return "WebUI";
        case SOLVER:
            return "server";
        case VERIFY:
            return "verify";
        case REST:
            return "rest";
        }

        return "";
    }

    public Map<String, String> buildAttributes(PROPublishingProject project, SessionType sessionType) throws ServiceException
    {
        Map<String, String> result = new HashMap<>();

        // Holds only runtime, architecture and version from the project's release. The cloud
        // subclass overrides this method to add image, port and limit entries chosen by session
        // type.
        result.putAll(buildAttributes(project.getIxvovexVersion()));

        return result;
    }

    public Map<String, String> buildAttributes(PROPublishingProject project, String workerProfile, SessionType sessionType) throws ServiceException
    {
        Map<String, String> result = new HashMap<>();

        // This calls the overridable two-argument form, so under a subclass the worker profile is
        // added on top of that subclass's attributes.
        result.putAll(buildAttributes(project, sessionType));

        result.put(IxvovexSessionAttributes.WORKER_PROFILE.name(), workerProfile);

        return result;
    }

    /**
     * Runtime, architecture and version of the project's IXVOVEX release, keyed by attribute enum
     * name.
     */
    private Map<String, String> buildAttributes(PROPublishingIxvovex ixvovex) throws ServiceException
    {
        Map<String, String> result = new HashMap<>();

        result.put(IxvovexSessionAttributes.RUNTIME.name(), ixvovex.getRuntime());
        result.put(IxvovexSessionAttributes.ARCHITECTURE.name(), ixvovex.getArchitecture());

        String version = ixvovexVersionHelper.getIxvovexVersion(ixvovex);
        result.put(IxvovexSessionAttributes.IXVOVEX_VERSION.name(), version);
        return result;
    }
}
