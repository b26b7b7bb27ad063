/*
 * Publishes an uploaded IXVOVEX package. publish creates a per-service work folder, downloads the
 * archive into it, extracts and validates only Manifest.json, then extracts the whole archive. It
 * then uploads the client file and the archive to storage under the master ticket and records the
 * version with both storage ids. The PROPublishingIxvovex passed in is filled step by step, first
 * the work folder and then the name, description, architecture and runtimes from the manifest, so
 * later steps depend on earlier ones. Failures surface as ServiceException with localized
 * messages, and progress text goes to the callback between steps.
 */
package com.ixvovex.pro.publishing;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_AIMEXISTS;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_AIMFILEMIS;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_ERR;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_EXTRACT_ERROR;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_INVAIMNAME;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_INVVERREF;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_PROJECTENV;
import static com.ixvovex.pro.data.i18n.MessageSupport.Message.PROMSG_PROP_PUBAIMERR;

import com.ixvovex.armi.ConnectionException;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROPublishingInfo;
import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.ITicketSupport;
import com.ixvovex.pro.common.files.ArchiveExtractorHelper;
import com.ixvovex.pro.common.files.FileService;
import com.ixvovex.pro.common.utils.validation.InputValidationResult;
import com.ixvovex.pro.common.utils.validation.VersionValidator;
import com.ixvovex.pro.data.dao.IPROPublishingIxvovexDao;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExtractionException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.DirectoryStructureService;
import com.ixvovex.pro.service.user.ProjectService;
import com.ixvovex.pro.storage.IStorageService;
import com.ixvovex.pro.storage.retriever.FileRetrieverHelper;

import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;

@Component
public class IxvovexPublisher extends LifecycleBeanWithMessageSupport implements IIxvovexPublisher {

    @Inject
    private IStorageService ss;

    @Inject
    private ITicketSupport ticketSupport;

    @Inject
    private FileService fileService;

    @Inject
    private IPROPublishingIxvovexDao ixvovexDao;

    @Inject
    private ManifestService manifestService;

    @Inject
    private DirectoryStructureService directoryStructureService;

    @Inject
    private ProjectService projectService;

    @Inject
    private FileRetrieverHelper fileRetrieverHelper;

    /**
     * Execution phase for the getPhase() method.
     */
    private static final int RUN_PHASE = 3;

    /**
     * Storage path for the uploaded archive copy; the client file goes to the sibling
     * ClientIxvovexVersion path.
     */
    private static final String[] ZIP_BUCKET_PATH = { "PublicData", "SessionIxvovexVersion" };

    private PROPublishingInfo createPROPublishingInfo(PROPublishingIxvovex ixvovexVersion) {
        PROPublishingInfo pubInfo = new PROPublishingInfo();
        pubInfo.name = ixvovexVersion.getName();
        pubInfo.serviceName = ixvovexVersion.getServiceName();
        return pubInfo;
    }

    @Override
    public PROPublishingInfo publish(PROPublishingIxvovex ixvovexVersion, IFileRetriever retriever, IPROPublishCallback publishCallback) throws TimeOutException, UserException, DaoException {

        // name and packageName hold the same retriever value: name only feeds progress messages,
        // while packageName builds the file path.
        String name = retriever.GetName();

        String id = ixvovexVersion.getServiceName();

        // The service name is used as a path segment here and as the marker file name written by
        // storeDesktopClient.
        String relativeWorkFolderPath = "IXVOVEX" + File.separator + id;
        String workFolderPath = createWorkFolder(ixvovexVersion, relativeWorkFolderPath);

        String packageName = retriever.GetName();
        // Rejects names such as "../x" before anything is downloaded or written.
        checkInsideFolder(workFolderPath, packageName);
        String fullFileName = workFolderPath + File.separator + packageName;
        fileRetrieverHelper.downloadFile(retriever, fullFileName);

        // Runs before full extraction, so a bad manifest, an empty or duplicate id, or a failed
        // version check aborts with only the manifest unpacked.
        ManifestService.Manifest manifest = verifyPackage(ixvovexVersion, publishCallback, name, workFolderPath, fullFileName);


        extractPackage(publishCallback, name, workFolderPath, fullFileName);
        publishCallback.onProgress("Extracted, processing IXVOVEX Version " + name);

        // Must follow verifyPackage because the entity's name is only then set from manifest.id;
        // for example, id "2.1" gives the label "Ixvovex_2.1".
        String clientObjLabel = "Ixvovex_" + ixvovexVersion.getName();
        // One authorization list is built from the entity and applied to both storage objects.
        List<PROEntityAuthorization> auth = EntityAuthorizationList.createPROEntityAuthorizationList(ixvovexVersion.getAuthorization());
        // Both uploads run with this master ticket rather than a ticket tied to the caller.
        @SuppressWarnings("JdkObsolete") PROTicket masterTicket = ticketSupport.getMasterTicket();

        String clientObjectId = storeDesktopClient(publishCallback, name, id, workFolderPath, manifest, clientObjLabel, auth, masterTicket);

        logger.trace("Save the 7z somewhere we can find it back later on");
        String sessionObjectId = ss.PutObjectVersionLocal(masterTicket, ZIP_BUCKET_PATH, clientObjLabel, packageName, auth, fullFileName);

        // The version is recorded only after both uploads have returned their ids, so an exception
        // in any earlier step leaves no record from this call.
        projectService.createIxvovexVersion(ixvovexVersion, clientObjectId, sessionObjectId);

        publishCallback.onProgress("Cleanup for IXVOVEX Version " + name);

        // Only the downloaded archive is removed, asynchronously; the extracted files, the marker
        // file and the work folder stay in place.
        fileService.removeFileOrDirectoryAsync(fullFileName);
        return createPROPublishingInfo(ixvovexVersion);
    }

    /**
     * Stores the created path on the entity before publish continues. An IOException from
     * directory creation becomes a ServiceException naming the relative path.
     */
    private String createWorkFolder(PROPublishingIxvovex ixvovexVersion, String relativeWorkFolderPath) throws DaoException, ServiceException {
        // Each service name gets its own folder under the publishing root, e.g. root/IXVOVEX/svc1.
        String workFolderPath = getWorkspaceValue() + File.separator + relativeWorkFolderPath;
        try {
            fileService.createDirectoryIfNotExists(workFolderPath, "rwxr-xr-x");
        } catch (IOException e) {
            throw new ServiceException(PROMSG_PROP_PROJECTENV.getCode(), messageSource.getMessage(PROMSG_PROP_PUBAIMERR), messageSource.getMessage(PROMSG_PROP_PROJECTENV, relativeWorkFolderPath), e);
        }
        ixvovexVersion.setWorkFolder(workFolderPath);
        return workFolderPath;
    }

    private String storeDesktopClient(IPROPublishCallback publishCallback, String name, String id, String workFolderPath, ManifestService.Manifest manifest, String clientObjLabel, List<PROEntityAuthorization> auth, PROTicket masterTicket) throws TimeOutException, UserException {
        logger.trace("Check and upload the client IXVOVEX version");
        // The client file named by the manifest goes through the same containment check as the
        // archive name before it is used.
        checkInsideFolder(workFolderPath, manifest.client);
        String clientFile = workFolderPath + File.separator + manifest.client;
        try {
            // The client file must have come out of the full extraction; if it is absent, the
            // message names the manifest's client entry.
            if (!fileService.fileOrDirectoryExists(clientFile)) {
                throw new ServiceException(PROMSG_PROP_AIMFILEMIS.getCode(), messageSource.getMessage(PROMSG_PROP_PUBAIMERR), messageSource.getMessage(PROMSG_PROP_AIMFILEMIS, manifest.client));
            }

            // Writes a file named after the service id, with that id as its content, into the work
            // folder; for example, file "svc1" containing "svc1".
            FileUtils.write(new File(workFolderPath, id), id);

        } catch (IOException e) {
            // Failures of the existence check and of the marker write are both wrapped here.
            throw new ServiceException(PROMSG_PROP_PUBAIMERR.getCode(), "IOException: " + e.getMessage(), e);
        }
        publishCallback.onProgress("Uploading to storage IXVOVEX Version " + name);
        String[] clientBucketPath = { "PublicData", "ClientIxvovexVersion" };
        return ss.PutObjectVersionLocal(masterTicket, clientBucketPath, clientObjLabel, manifest.client, auth, clientFile);
    }

    private void extractPackage(IPROPublishCallback publishCallback, String name, String workFolderPath, String fullFileName) throws ServiceException, ConnectionException {
        publishCallback.onProgress("Extracting IXVOVEX Version " + name);
        extract7Zip(fullFileName, workFolderPath);
    }

    private ManifestService.Manifest verifyPackage(PROPublishingIxvovex ixvovexVersion, IPROPublishCallback publishCallback, String name, String workFolderPath, String fullFileName) throws ServiceException, ConnectionException {
        publishCallback.onProgress("Checking validity of IXVOVEX Version " + name);

        logger.trace("Check the file manifest");
        String manifestFile = workFolderPath + File.separator + "Manifest.json";
        // Only Manifest.json is unpacked at this point, into the work folder, so manifestFile
        // points at it.
        extract7Zip(fullFileName, workFolderPath, "Manifest.json");
        ManifestService.Manifest manifest = manifestService.readAndValidateManifest(manifestFile);
        ixvovexVersion.setName(manifest.id);
        // validateName runs before the VersionValidator, so an empty or already published id is
        // reported with its own message first.
        validateName(ixvovexVersion.getName());

        VersionValidator validator = new VersionValidator();
        InputValidationResult validationResult = validator.validate(ixvovexVersion.getName());
        if (validationResult.failed()) {
            throw new ServiceException(PROMSG_PROP_INVAIMNAME.getCode(), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_INVAIMNAME, ixvovexVersion.getName()));
        }

        // Manifest fields are copied onto the entity only after both checks pass.
        ixvovexVersion.setDescription(manifest.description);
        ixvovexVersion.setArchitecture(manifest.architecture);
        ixvovexVersion.setRuntime(manifest.runtime);
        ixvovexVersion.setClientRuntime(manifest.clientRuntime);
        return manifest;
    }

    /**
     * Resolves fileName against the normalized absolute folder and accepts it only if the result
     * lies strictly below that folder. With folder /w/IXVOVEX/svc1, "a.7z" passes, while "../x"
     * normalizes to /w/IXVOVEX/x and fails. An empty name or "." resolves to the folder itself and
     * fails, and an absolute name resolves to itself outside the folder and fails. Names the
     * platform cannot parse as a path also fail.
     */
    private void checkInsideFolder(String folder, String fileName) throws ServiceException {
        boolean inside;
        try {
            Path base = Paths.get(folder).toAbsolutePath().normalize();
            Path target = base.resolve(fileName).normalize();
            inside = target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            inside = false;
        }
        if (!inside) {
            throw new ServiceException(PROMSG_PROP_PUBAIMERR.getCode(), messageSource.getMessage(PROMSG_PROP_PUBAIMERR), "Invalid file name: " + fileName);
        }
    }

    /**
     * Rejects an empty name, then any name ixvovexDao already reports as existing, each with its
     * own message.
     */
    void validateName(String name) throws ServiceException {
        if (name.length() < 1) {
            throw new ServiceException(PROMSG_PROP_INVVERREF.getCode(), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_INVVERREF));
        }
        if (ixvovexDao.exists(name)) {
            throw new ServiceException(PROMSG_PROP_AIMEXISTS.getCode(), messageSource.getMessage(PROMSG_PROP_ERR), messageSource.getMessage(PROMSG_PROP_AIMEXISTS));
        }
    }

    @Override
    public int getPhase() {
        return RUN_PHASE;
    }

    /**
     * Root under which createWorkFolder places IXVOVEX/<service name>.
     */
    String getWorkspaceValue() {
        return directoryStructureService.getPublishingFolder();
    }

    /**
     * With no fileNames the helper receives an empty array, as in extractPackage; verifyPackage
     * passes only Manifest.json.
     */
    void extract7Zip(String archiveFullPath, String extractPath, String... fileNames) throws ServiceException {
        // A trailing separator is added because the extractor gets the target as a folder prefix,
        // e.g. "/w/IXVOVEX/svc1" becomes "/w/IXVOVEX/svc1/".
        if (!extractPath.endsWith(File.separator)) {
            extractPath += File.separator;
        }
        try {
            ArchiveExtractorHelper.extract(archiveFullPath, extractPath, fileNames);
        } catch (ExtractionException ex) {
            // Walks the cause chain so that the message of the deepest cause is reported; for
            // example, an ExtractionException caused by an IOException "disk full" yields "disk
            // full".
            String msg = ex.getMessage();
            for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
                msg = cause.getMessage();
            }
            throw new ServiceException(PROMSG_PROP_EXTRACT_ERROR.getCode(), messageSource.getMessage(PROMSG_PROP_EXTRACT_ERROR, msg), ex);
        }
    }

}
