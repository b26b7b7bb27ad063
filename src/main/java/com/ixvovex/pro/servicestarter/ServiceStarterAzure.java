/*
 * Starts external services and containers through the inherited sessionStateChangeService and
 * records their run metrics under the AZURE profile. launchContainer hashes the request into a
 * launch id and reuses the address of a container already running under that id. Otherwise, with a
 * stored app, it writes a log blob and a bootstrapper config to Azure storage and passes a read
 * SAS URL of the config; without one, it passes the spec's argv. After starting, it stores a
 * SessionRun with a zero-duration activity, and handle later overwrites that duration with the
 * seconds elapsed since the run was created.
 */
package com.ixvovex.pro.servicestarter;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.metering.Activity;
import com.ixvovex.pro.armi.metering.SessionCharacteristics;
import com.ixvovex.pro.armi.service.ExternalServiceRequest;
import com.ixvovex.pro.armi.service.LaunchContainerSpec;
import com.ixvovex.pro.armi.service.Timeouts;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.files.IAzureStorageHelper;
import com.ixvovex.pro.data.dao.SessionRunDao;
import com.ixvovex.pro.data.dao.SessionRunMetricsDao;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.data.entities.SessionState;
import com.ixvovex.pro.data.entities.SessionType;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.job.SessionIdHelper;
import com.ixvovex.pro.job.runner.GenericSessionCallbackListener;
import com.ixvovex.pro.job.runner.ListenPortService;
import com.ixvovex.pro.job.runner.SessionStatusInfo;
import com.ixvovex.pro.job.runner.entities.ListenUri;
import com.ixvovex.pro.job.runner.entities.SessionCallback;
import com.ixvovex.pro.service.config.DirectoryStructureService;
import com.ixvovex.pro.servicestarter.appbootstrapper.ApplicationConfig;
import com.ixvovex.pro.servicestarter.appbootstrapper.EnvironmentVariable;
import com.ixvovex.pro.servicestarter.appbootstrapper.LauncherConfig;
import com.ixvovex.pro.servicestarter.appbootstrapper.SessionConfig;
import com.ixvovex.pro.servicestarter.appbootstrapper.TimeoutsConfig;
import com.ixvovex.pro.storage.IStorageService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.hc.core5.net.URIBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("ServiceStarter")
@Profile("AZURE")
@Transactional(rollbackFor = UserException.class)
public class ServiceStarterAzure
        extends ListenPortService
        implements IServiceStarter, GenericSessionCallbackListener {

    @Inject
    private IAzureStorageHelper azureStorageHelper;

    @Inject
    private IStorageService storageService;

    @Inject
    private DirectoryStructureService directoryStructureService;

    /**
     * Read once in the constructor; every Logs and LaunchConfig blob path begins with this data
     * folder.
     */
    private final String storagePrefix;

    @Autowired
    private SessionRunDao sessionRunDao;

    @Autowired
    private SessionRunMetricsDao sessionRunMetricsDao;

    @Autowired
    public ServiceStarterAzure(DirectoryStructureService directoryStructureService) {
        this.storagePrefix = directoryStructureService.getDataFolder();
    }

    @Override
    public String obtainServiceUri(ExternalServiceRequest externalServiceRequest) throws UserException, TimeOutException {
        // The command line is split on each single whitespace character, so two spaces in a row
        // produce an empty argument, e.g. "run  -x" gives [run, , -x]; a non-numeric imagePort
        // makes Integer.parseInt throw NumberFormatException.
        String sessionId = SessionIdHelper.calculateExternalServiceId(externalServiceRequest);
        ListenUri listenUri = sessionStateChangeService.startExternalService(sessionId, externalServiceRequest.serviceName, Arrays.asList(externalServiceRequest.commandLine.split("\\s")),
                externalServiceRequest.imageName, externalServiceRequest.imageVersion, Integer.parseInt(externalServiceRequest.imagePort), -1L);

        String serviceUri = new URIBuilder().setHost(listenUri.getHost()).setPort(listenUri.getPort()).setScheme("tcp").toString();
        logger.info("Service URI: " + serviceUri);
        return serviceUri;
    }

    /**
     * Returns true only when the first status entry is in a running state and has an address, and
     * only then copies that host and port into the caller's listenUri as an output parameter. Any
     * exception from the status lookup is logged and treated as not running, so the caller goes on
     * to start a new container.
     */
    boolean isContainerRunning(String sessionId, ListenUri listenUri) {
        List<SessionStatusInfo> infos;
        try {
            infos = sessionStateChangeService.getSessionStatusInfo(SessionType.EXTERNAL_SERVICE, List.of(sessionId));
        }
        catch (Exception e) {
            logger.warn("isContainerRunning: failed to get session info for {}: {}", sessionId, e.getMessage());
            return false;
        }
        if (infos.isEmpty()) {
            return false;
        }
        SessionStatusInfo info = infos.get(0);
        if (info.state().isRunning() && info.listenUri() != null)
        {
            listenUri.setHost(info.listenUri().getHost());
            listenUri.setPort(info.listenUri().getPort());
            return true;
        }
        return false;
    }

    @Override
    public String launchContainer(PROTicket ticket, LaunchContainerSpec spec, String storedApp, Timeouts timeouts, String performanceProfile) throws UserException, TimeOutException {
        // unset maxRuntime and maxIdle default to 1h and 5m
        timeouts.maxRuntime = (( timeouts.maxRuntime <= 0 ) ? 3600 : timeouts.maxRuntime);
        // The defaults are written back into the caller's Timeouts object, so every later step
        // sees 3600 and 300 instead of values at or below zero.
        timeouts.maxIdle = (( timeouts.maxIdle <= 0 ) ? 300 : timeouts.maxIdle);

        // Identical requests from the same account hash to the same launch id, which lets an
        // already running container be found and reused instead of a second one being launched.
        String launcherId = calculateSessionLaunchId(spec, storedApp);
        logger.info("checking if container for " + spec.toString() + " with unique id " + launcherId + " is there");
        ListenUri listenUri = new ListenUri();
        if (!isContainerRunning(launcherId, listenUri)) {
            logger.info("Container for {} is not running constructing ...", launcherId);
            List<String> parameters;
            int listenPort = 0;

            if (storedApp != null && !storedApp.isEmpty()) {
                listenPort = 7171; // listen port of the app bootstrapper

                // time-limited SAS url for the stored app, valid for maxRuntime + 60 seconds
                String appUrl = urlForStoredApp(ticket, storedApp, timeouts.maxRuntime+60);
                logger.info("using appUrl for {}", storedApp);

                // logUrl is the name of blob file to save docker output and AppBootstrapper logs; need a timestamp because same task might be executed multiple times
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

                String logRoot = storagePrefix + "/" + "Logs";
                // this should be <data root>/Logs/<spec.serviceId>/<timestamp>/<guid>.txt
                String logUrl = logRoot + "/" + spec.serviceId + "/" + timeStamp + "/" + launcherId + ".txt";

                logger.info("creating blob={} for logging", logUrl);
                // The empty append blob is created before any SAS URL is issued for it; the write
                // URL goes into the launcher config and the read URL is only logged.
                azureStorageHelper.createAppendBlob(logUrl);

                // sasUrl must have a unique blob target and a write permission
                String logSasUrl = azureStorageHelper.createSasURL(logUrl, true, timeouts.maxRuntime + 60);
                logger.info("using write SAS url for log blob {}", logUrl);

                // for reads, keep the URL valid 14 days
                long daysReadExpires = 14;
                // 14 days in seconds: 14 * 24 * 60 * 60 = 1209600.
                long secondsReadExpires = daysReadExpires * 24 * 60 * 60;
                String readLogSasUrl = azureStorageHelper.createSasURL(logUrl, false, secondsReadExpires);
                logger.info("use logUrl to read: {}", readLogSasUrl);

                List<EnvironmentVariable> env = new ArrayList<>();
                // Converts each ARMI EnvironmentVariable into the bootstrapper's
                // EnvironmentVariable with the same name and value, keeping their order.
                for (com.ixvovex.pro.armi.service.EnvironmentVariable kv : spec.appConfig.env) {
                    env.add( new EnvironmentVariable(kv.name, kv.value));
                }

                ApplicationConfig appConfig = new ApplicationConfig(Arrays.asList(spec.appConfig.argv), env, spec.appConfig.listenPort);

                // Carries the defaulted limits into the bootstrapper config, so a request with
                // maxRuntime 0 and maxIdle 0 is configured with 3600 and 300.
                TimeoutsConfig timeoutsConfig = new TimeoutsConfig(timeouts.maxRuntime, timeouts.maxIdle,1);

                LauncherConfig launcherConfig = new LauncherConfig("docker", logSasUrl, listenPort, timeoutsConfig, "debug");

                SessionConfig sessionConfig = new SessionConfig(appUrl, appConfig, launcherConfig);

                String configJson = null;
                try {
                    // Serializes the whole SessionConfig tree as indented JSON; a serialization
                    // failure is rethrown unchecked and aborts the launch before the config blob
                    // is uploaded.
                    configJson = new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(sessionConfig);
                } catch (JsonProcessingException e) {
                    throw new RuntimeException(e);
                }
                logger.info("Generated json config for launcherId {}", launcherId);

                String configRoot = storagePrefix + "/" + "LaunchConfig";
                // this should be <data root>/LaunchConfig/<spec.serviceId>-<timestamp>-<guid>.json
                String configPath = configRoot + "/" + spec.serviceId + "-" + timeStamp + "-" + launcherId + ".json";
                logger.info("Uploading config into blob={}", configPath);

                byte[] content = configJson.getBytes(StandardCharsets.UTF_8);
                azureStorageHelper.uploadFile(configPath, new ByteArrayInputStream(content), content.length);

                // read-only SAS url for the config, valid for maxRuntime + 60 seconds
                String configUrl = azureStorageHelper.createSasURL(configPath,false, timeouts.maxRuntime + 60);
                logger.info("Using SAS url for config blob={} to launch container", configPath);

                // With a stored app, the container receives a single parameter, the read SAS URL
                // of the config, and the port passed below is the bootstrapper's 7171 rather than
                // the app's listenPort.
                parameters = Arrays.asList(configUrl);
            } else {
                logger.info("No stored app, launching plain container");
                // A plain container has no bootstrapper, so the spec's own listenPort must be set
                // and its argv becomes the parameter list unchanged; env variables have nothing to
                // carry them here and are rejected with an unchecked exception.
                if (spec.appConfig.listenPort == 0) {
                    throw new IllegalArgumentException("listenPort must be specified when launching without an accompanying storedApp");
                }
                if (spec.appConfig.env != null && !spec.appConfig.env.isEmpty()) {
                    throw new UnsupportedOperationException("env variables are not supported when specifying a container without an accompanying storedApp");
                }
                parameters = Arrays.asList(spec.appConfig.argv);
                listenPort = spec.appConfig.listenPort;
            }
            logger.info("ServiceStarterAzure: waiting for listenURI for launcherId {}", launcherId);
            // Passes maxRuntime times 1000, e.g. 3600 becomes 3600000; the 1000L literal makes the
            // product a long.
            listenUri = sessionStateChangeService.startExternalService(launcherId, spec.serviceId, parameters,
                    spec.image.name, spec.image.tag, listenPort, timeouts.maxRuntime * 1000L);
            logger.info("ServiceStarterAzure: got listenURI {} for launcherId {}; will init the session run metrics", listenUri.toString(), launcherId);
            // now we have a listenURI; we can already report SessionRun metrics, since session id, app and type are all available (type always extsrv)
            final Long clientAccountId = ExecutionContextManager.getContext().getAccountId();
            final long memoryLimit = ExecutionContextManager.getContext().getExtServiceMemory();
            final SessionCharacteristics sessionCharacteristics = new SessionCharacteristics();
            // The characteristics carry the launch id, which is the same id the external session
            // was just started under.
            sessionCharacteristics.id = launcherId;
            sessionCharacteristics.app = storedApp;
            sessionCharacteristics.appVersion = "";
            sessionCharacteristics.type = "extsrv";
            try {
                final SessionRun sessionRun = sessionRunDao.updateOrElseInsert(clientAccountId, ticket, sessionCharacteristics, memoryLimit);
                logger.info("ServiceStarterAzure: stored session RUN info for {} with this id {}", launcherId, sessionRun.getSessionId());
                // also store a dummy session run metric for this session run
                final Activity extServiceActivity = new Activity();
                extServiceActivity.name = storedApp;
                extServiceActivity.duration = 0;
                extServiceActivity.peakMemory = 0;
                // The initial activity has duration 0 and peakMemory 0; handle overwrites the
                // duration on each later callback for this session.
                sessionRunMetricsDao.updateOrElseInsert(sessionRun, extServiceActivity);
                logger.info("ServiceStarterAzure: stored session RUN activity info for {} with this name {}", launcherId, extServiceActivity.name);
            } catch (DaoException e) {
                // it is ok to warn if exception happened here; SessionRun metrics are not so important
                logger.warn("ServiceStarterAzure: exception while storing RUN info for {}: {}", launcherId, e.getMessage());
            }
        }
        else
        {
            logger.info("Container for {} is already running, using listenUri={}", launcherId, listenUri);
        }
        return listenUri.getHost() + ":" + listenUri.getPort();
    }

    private String urlForStoredApp(PROTicket ticket, String storedApp, long secondsToExpire) throws UserException {
        String protoPrefix = "pro://";
        String appUrl = storedApp;
        if (appUrl.toLowerCase().startsWith(protoPrefix)) {
            appUrl = appUrl.substring(protoPrefix.length());
            String[] appPath = appUrl.split("/");
            String appFilename = appPath[appPath.length - 1];
            appPath = Arrays.copyOf(appPath, appPath.length - 1);
            List<PROObjectInfo> objectInfos = storageService.GetObjectInfo(ticket, appPath, new String[] {appFilename});
            String pathOnStorage = storageService.getObjectVersionPath(ticket, objectInfos.get(0).lastVersionID);
            return azureStorageHelper.createSasURL(pathOnStorage, secondsToExpire);
        }
        return appUrl;
    }

    /**
     * Joins account id, service id, image name and tag, stored app, every argv entry and each env
     * pair as name=value with colons, then returns the 32-character MD5 hex of that string. For
     * example, fields 7, svc, img, 1.0, app.zip and run become 7:svc:img:1.0:app.zip:run;
     * reordering argv or env changes the id.
     */
    private String calculateSessionLaunchId(LaunchContainerSpec spec, String storedApp) {
        List<String> fields = new ArrayList<>();
        fields.add(ExecutionContextManager.getContext().getAccountId().toString());
        fields.add(spec.serviceId);
        fields.add(spec.image.name);
        fields.add(spec.image.tag);
        // A null storedApp is joined as the text "null"; a null env adds no fields.
        fields.add(storedApp);
        fields.addAll(Arrays.asList(spec.appConfig.argv));
        for (int i = 0; spec.appConfig.env != null && i < spec.appConfig.env.size(); i++) {
            com.ixvovex.pro.armi.service.EnvironmentVariable envVar = spec.appConfig.env.get(i);
            fields.add(envVar.name + "=" + envVar.value);
        }

        String allFields = String.join(":", fields);
        return DigestUtils.md5Hex(allFields);
    }

    @Override
    protected void deleteSession(String sessionId) {

    }

    @Override
    protected boolean isHttpListenPort() {
        return false;
    }

    @Override
    public int getPhase() {
        return 0;
    }

    /**
     * Finds the SessionRun for the callback's session id and, unless the state is unknown,
     * overwrites its activity with the elapsed seconds, keeping peak memory at 0. Sessions without
     * a SessionRun are ignored, and a DaoException is only logged, so a DAO failure does not
     * propagate out of the callback.
     */
    @Override
    public void handle(SessionCallback sessionCallback) throws Exception {
        final String sessionId = sessionCallback.getSessionId();
        final SessionState state = sessionCallback.getState();
        logger.info("ServiceStarter received callback for session {} in state {}", sessionId, state.toString());

        try
        {
            final Optional<SessionRun> sessionRun = sessionRunDao.findBySessionId(sessionId);
            if (!sessionRun.isPresent())
            {
                // we were called for a sessionId which is not in the database; forget that and exit
                return;
            }
            // post the duration of the run so far
            if (!state.isUnknown()) {
                // Both times are converted to UTC wall-clock values before subtracting, so they
                // share one basis; e.g. created 10:00:00 and now 10:05:30 give PT5M30S, or 330
                // seconds.
                final LocalDateTime currentDateTimeUTC = LocalDateTime.now(ZoneId.of("UTC"));
                Date creationDate = sessionRun.get().getCreatedAt();
                Instant instant = creationDate.toInstant();
                ZoneId z = ZoneId.of("UTC");
                ZonedDateTime zdt = instant.atZone(z);
                final LocalDateTime creationDateTimeUTC = zdt.toLocalDateTime();
                final Duration duration = Duration.between(creationDateTimeUTC, currentDateTimeUTC);
                logger.info("ServiceStarter received callback for session {}; creation time UTC: {}; current UTC: {}; duration: {}, seconds: {}", sessionId, creationDateTimeUTC, currentDateTimeUTC, duration.toString(), duration.getSeconds());
                final Activity extServiceActivity = new Activity();
                extServiceActivity.name = sessionRun.get().getApp();
                extServiceActivity.duration = duration.getSeconds();
                extServiceActivity.peakMemory = 0; // dummy value
                sessionRunMetricsDao.updateOrElseInsert(sessionRun.get(), extServiceActivity);
            }
            else
            {
                logger.info("ServiceStarter received callback for session {} in UNKNOWN state; NOT updating metrics", sessionId);
            }
        }
        catch (DaoException e) {
            // it is ok to warn if exception happened here; SessionRun metrics are not so important
            logger.warn("ServiceStarterAzure: exception while handle SessionCallback for {}: {}", sessionId, e.getMessage());
        }
    }

    @Override
    public boolean canHandle(SessionType sessionType) {
        // we have to handle callbacks for EXTERNAL_SERVICE sessions
        return sessionType == SessionType.EXTERNAL_SERVICE;
    }
}
