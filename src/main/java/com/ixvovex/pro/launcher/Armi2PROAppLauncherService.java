/*
 * Exposes app launch and seat operations as a remote service and forwards each call to the
 * injected AppLauncherService through ServiceMethodExecutor, passing the caller's ticket. Desktop
 * launch, web UI launch and data-session lookup use the API-key-aware path with the Authentication
 * scope. Seat claim and delete use the plain ticket path, and release goes through executeSilent.
 * The web UI launch reports its result to a callback instead of returning it. As a SmartLifecycle
 * bean it installs an audit event logger and registers itself with the server on start, and
 * unregisters on stop.
 */
package com.ixvovex.pro.launcher;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.launcher.DataSessionDetails;
import com.ixvovex.pro.armi.launcher.ILaunchWebUiAppCallback;
import com.ixvovex.pro.armi.launcher.LaunchAppRequest;
import com.ixvovex.pro.armi.launcher.LaunchDesktopAppResponse;
import com.ixvovex.pro.armi.launcher.PROAppLauncherServiceSkeleton;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

@Component
public class Armi2PROAppLauncherService extends PROAppLauncherServiceSkeleton implements SmartLifecycle {

    /**
     * Used both as the registration key with the server and as the name of the audit event logger.
     */
    public static final String SERVICE_NAME = "PROAppLauncherService";
    private static final Logger logger = LoggerFactory.getLogger(Armi2PROAppLauncherService.class);

    /**
     * Changed only by start and stop.
     */
    private boolean isRunning;

    @Inject
    private IPROServer proServer;
    @Inject
    private ServiceMethodExecutor executor;
    @Inject
    private AppLauncherService appLauncherService;
    @Inject
    private ILogEventAppender auditLogger;

    @Override
    public LaunchDesktopAppResponse LaunchDesktopApp(LaunchAppRequest request)
            throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(request.ticket,
                () -> appLauncherService.launchDesktopApp(request), IxvovexDefs.APIKeyScope.Authentication);
    }

    @Override
    public String ClaimSeat(PROTicket proTicket, String seatId)
            throws TimeOutException, UserException {
        return executor.execute(proTicket, () -> appLauncherService.claimSeat(proTicket, seatId));
    }

    @Override
    public void ReleaseSeat(PROTicket proTicket, String seatId) {
        executor.executeSilent(proTicket, () -> appLauncherService.releaseSeat(proTicket, seatId));
    }

    @Override
    public int DeleteReservedSeat(PROTicket proTicket, String seatId)
            throws TimeOutException, UserException {
        return executor.execute(proTicket, () -> appLauncherService.deleteReservedSeat(proTicket, seatId));
    }

    @Override
    public DataSessionDetails GetDataSessionDetails(final PROTicket proTicket, String seatId)
            throws TimeOutException, UserException {
        // The ticket is used only by the executor; the lookup itself receives just the seat id.
        return executor.executeWithAPIKeySupport(proTicket, () -> appLauncherService.getDataSessionDetails(seatId),
                IxvovexDefs.APIKeyScope.Authentication);
    }

    @Override
    public void LaunchWebUiApp(LaunchAppRequest request, ILaunchWebUiAppCallback callback) {
        // Becomes true only once the launch has returned, so the log line below can say which
        // notification stage had been reached.
        boolean bSuccess = false;
        try {
            try {
                String result = executor.executeWithAPIKeySupport(request.ticket,
                        () -> appLauncherService.launchWebUiApp(request),
                        IxvovexDefs.APIKeyScope.Authentication);
                bSuccess = true;
                callback.onSuccess(result);
            } catch (UserException e) {
                // A UserException from the launch goes back to the caller as an error code and
                // message instead of propagating.
                callback.onError(e.getErrorCode(), e.getMessage());
            }
        } catch (ConnectionException ex) {
            // A ConnectionException from the inner block is logged and not rethrown, so the caller
            // gets no further notice.
            logger.error("could not notify of {} starting of webui app launch service {}", bSuccess ? "successfull" : "unsuccessfull",
                    request.toString());
        }
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    @Override
    public int getPhase() {
        // Spring starts lifecycle beans in ascending phase order and stops them in descending
        // order, so this service is registered last and unregistered first.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isAutoStartup() {
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        // Spring waits for this callback, so it runs only after unregistration is done.
        callback.run();
    }

    @Override
    public void start() {
        // The logger is set before registration, so it is in place once the service can be
        // reached.
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
        proServer.registerArmiService(SERVICE_NAME, this);
        this.isRunning = true;
    }

    @Override
    public void stop() {
        proServer.unregisterArmiService(SERVICE_NAME, this);
        this.isRunning = false;
    }

}
