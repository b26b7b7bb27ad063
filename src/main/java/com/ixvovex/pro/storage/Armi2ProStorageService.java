/*
 * Publishes the storage operations as a remote ARMI service and relays every call to the injected
 * IStorageService. Each remote method wraps the matching storageService call in a lambda and hands
 * it to ServiceMethodExecutor.executeWithAPIKeySupport, together with the caller's ticket and the
 * PublishApp API-key scope, and the executor's result is returned unchanged. Spring drives the
 * lifecycle through SmartLifecycle. start installs the event logger and registers this instance
 * with the PRO server under a fixed service name, stop unregisters it, and a boolean flag records
 * which of the two ran last.
 */
package com.ixvovex.pro.storage;

import com.ixvovex.armi.ILogEventAppender;
import com.ixvovex.armi.StandardEventLogger;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.IPROServer;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.storage.BucketInfosResponse;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.armi.storage.LastObjectsVersionInfosResponse;
import com.ixvovex.pro.armi.storage.PROBucketInfo;
import com.ixvovex.pro.armi.storage.PROObjectInfo;
import com.ixvovex.pro.armi.storage.PROObjectVersionInfo;
import com.ixvovex.pro.armi.storage.PROStorageServiceSkeleton;
import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.common.ServiceMethodExecutor;

import jakarta.inject.Inject;

import java.util.List;

import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * The bean name lets other beans select this instance by name, and Spring fills the injected
 * fields before it calls start.
 */
@Component("armi2ProStorageService")
public class Armi2ProStorageService extends PROStorageServiceSkeleton implements SmartLifecycle {

    /**
     * Registration and unregistration both use this name together with this instance, so it must
     * stay the same between start and stop; it also labels the event logger.
     */
    private static final String SERVICE_NAME = "PROStorageService";
    /**
     * Only start and stop set this flag, and Spring reads it through isRunning when deciding
     * whether this bean still needs stopping at shutdown.
     */
    private boolean isRunning;
    /**
     * Receives this service in start and drops it in stop.
     */
    @Inject
    private IPROServer proServer;
    /**
     * Does the actual storage work; this class adds no logic of its own around the calls.
     */
    @Inject
    private IStorageService storageService;
    /**
     * Runs every delegated call, and because each call is wrapped in a lambda, storageService is
     * reached only when the executor invokes that lambda.
     */
    @Inject
    private ServiceMethodExecutor executor;
    /**
     * Sink for the StandardEventLogger that start builds and installs.
     */
    @Inject
    ILogEventAppender auditLogger;

    /**
     * Every remote method below follows one pattern: the same ticket goes to the executor and,
     * inside the lambda, to storageService, and the scope is PublishApp in every case, so reading
     * and writing calls pass the same scope.
     */
    @Override
    public String CreateBucket(final PROTicket ticket, final String[] path, final String label,
                               final List<PROEntityAuthorization> peaList) throws TimeOutException, UserException {
        // The lambda captures the final parameters, and its result becomes the executor's return
        // value and then this method's.
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.CreateBucket(ticket, path, label, peaList)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public int DeleteBucket(final PROTicket ticket, final String[] path) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.DeleteBucket(ticket, path)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public int UpdateBucket(final PROTicket ticket, final String[] path, final List<PROEntityAuthorization> peaList)
            throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.UpdateBucket(ticket, path, peaList)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public int RenameBucket(final PROTicket ticket, final String[] path, final String oldLabel,
                            final String newLabel) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.RenameBucket(ticket, path, oldLabel, newLabel)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public boolean ExistsBucket(PROTicket ticket, String[] bucketPath) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.ExistsBucket(ticket, bucketPath)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    /**
     * No file content is read here; the IFileRetriever produced by storageService is returned as
     * is.
     */
    @Override
    public IFileRetriever GetObjectVersion(final PROTicket ticket,
                                           final String id) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.GetObjectVersion(ticket, id)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    /**
     * The caller's retriever is passed through untouched, so the upload source is consumed by
     * storageService and not by this class.
     */
    @Override
    public String PutObjectVersion(final PROTicket ticket, final String[] path, final String label,
                                   final String fileName,  final List<PROEntityAuthorization> peaList,
                                   final IFileRetriever retriever) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.PutObjectVersion(ticket, path, label, fileName, peaList, retriever)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    /**
     * This method takes version ids, like GetObjectVersion and GetVersionInfo, whereas
     * DeleteObjectAllVersions below addresses one object by its path and label.
     */
    @Override
    public int DeleteObjectVersion(final PROTicket ticket, final String[] ids) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.DeleteObjectVersion(ticket, ids)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }


    @Override
    public int DeleteObjectAllVersions(final PROTicket ticket, final String[] path,
                                       final String label) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.DeleteObjectAllVersions(ticket, path, label)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public int UpdateObject(final PROTicket ticket, final String[] path, final String label,
                            final List<PROEntityAuthorization> peaList) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.UpdateObject(ticket, path, label, peaList)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public int RenameObject(final PROTicket ticket, final String[] path, final String oldLabel,
                            final String newLabel) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.RenameObject(ticket, path, oldLabel, newLabel)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public boolean ExistsObject(PROTicket ticket, String[] path) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.ExistsObject(ticket, path)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    /**
     * maxKeys and offset are forwarded unchanged, so any limits on them are left to
     * storageService.
     */
    @Override
    public String[] ListBuckets(final PROTicket ticket, final String[] path, final int maxKeys,
                                final int offset) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.ListBuckets(ticket, path, maxKeys, offset)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public String[] ListObjects(final PROTicket ticket, final String[] path, final int maxKeys,
                                final int offset) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.ListObjects(ticket, path, maxKeys, offset)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public String[] ListVersions(final PROTicket ticket, final String[] path, final String label,
                                 final int maxKeys, final int offset) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.ListVersions(ticket, path, label, maxKeys, offset)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public List<PROBucketInfo> GetBucketInfo(final PROTicket ticket,
                                             final String[] path,
                                             final String[] label) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.GetBucketInfo(ticket, path, label)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public List<PROObjectInfo> GetObjectInfo(final PROTicket ticket, final String[] path,
                                             final String[] label) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.GetObjectInfo(ticket, path, label)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public List<PROObjectVersionInfo> GetVersionInfo(final PROTicket ticket,
                                                     final String[] ids) throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.GetVersionInfo(ticket, ids)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    /**
     * continuationToken is relayed untouched, and this class keeps no paging state between calls.
     */
    @Override
    public LastObjectsVersionInfosResponse RequestLastObjectsVersionInfos(PROTicket ticket,
                                                                          String[] path,
                                                                          String continuationToken)
            throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.RequestLastObjectsVersionInfos(ticket, path, continuationToken)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    @Override
    public BucketInfosResponse RequestBucketInfos(PROTicket ticket, String[] path, String continuationToken)
        throws TimeOutException, UserException {
        return executor.executeWithAPIKeySupport(ticket,
                () -> (storageService.RequestBucketInfos(ticket, path, continuationToken)),
                IxvovexDefs.APIKeyScope.PublishApp);
    }

    /**
     * Returning true makes Spring call start by itself when the context refreshes.
     */
    @Override
    public boolean isAutoStartup() {
        return true;
    }

    /**
     * During asynchronous shutdown Spring waits for the callback, so r must run after stop has
     * unregistered the service; if it never ran, the shutdown would stall until its timeout.
     */
    @Override
    public void stop(Runnable r) {
        stop();
        r.run();
    }

    @Override
    public void start() {
        // The logger is installed before registration, so calls that arrive right after
        // registerArmiService already find it set.
        setLogger(new StandardEventLogger(SERVICE_NAME, auditLogger));
        // From this point the PRO server can route remote calls to this instance.
        proServer.registerArmiService(SERVICE_NAME, this);
        isRunning = true;
    }

    /**
     * Unregisters with the same name and instance that start used; the logger installed in start
     * is left in place.
     */
    @Override
    public void stop() {
        proServer.unregisterArmiService(SERVICE_NAME, this);
        isRunning = false;
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Spring starts lower phases first and stops them last, so this service registers after beans
     * in phases below 2 and unregisters before them.
     */
    @Override
    public int getPhase() {
        return 2;
    }


}
