/*
 * Removes the stored and on-disk resources of a published web UI project.
 * deleteWebuiProjectResources acts only when the project's app type is web UI. It first uses the
 * master ticket to delete every version of the project's client storage object, when one exists.
 * It then asks the file service to remove the project's version folders under the WebUI and Models
 * folders of the given workspace. The storage label and both folder paths are built from the
 * project's name and version.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.common.ITicketSupport;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.files.FileService;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.storage.IStorageService;

import jakarta.inject.Inject;

import java.io.File;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Implementation for the webUI publishing service
 */
@Component("webuiPublishingService")
public class WebUIPublishingService implements IWebUIPublishingService {
    @Inject
    private FileService _fileService;

    @Inject
    private IStorageService ss;

    @Inject
    private ITicketSupport _ticketSupport;

    @InjectLogger
    private Logger _logger;

    private static final String WEBUI_BASE_FOLDER = "WebUI-Publishing";
    static final String WEBUI_FOLDER = WEBUI_BASE_FOLDER + File.separator + "WebUI";
    private static final String WEBUI_STORAGE_OBJECT_SUFFIX = "webui";
    private static final String[] CLIENT_BUCKET_PATH = {"PublicData", "ClientApplication"};

    @Override
    public void deleteWebuiProjectResources(PROPublishingProject project, String workspace) throws UserException, TimeOutException {
        if (project.getAppType().isWebUi()) {
            // delete the stored webui object, if present
            String webUiStorageObjectLabel = getWebUiStorageObjectLabel(project);
            // The master ticket, not a caller's ticket, is used for both the existence check and
            // the deletion.
            PROTicket masterTicket = _ticketSupport.getMasterTicket();
            if (ss.objectExists(masterTicket, CLIENT_BUCKET_PATH, getWebUiStorageObjectLabel(project))) {
                _logger.trace("deleting webui project");
                ss.DeleteObjectAllVersions(masterTicket, CLIENT_BUCKET_PATH, webUiStorageObjectLabel);
            }
            // webui folder
            deletePublishingData(project, WEBUI_FOLDER, workspace);
            // models folder
            deletePublishingData(project, MODELS_FOLDER, workspace);
        }
    }

    @SuppressWarnings("WeakerAccess")
    private void deletePublishingData(PROPublishingProject project, String folder, String workspace) throws UserException {
        // For workspace "/ws", project "Sales" and version "3", the WebUI folder resolves to
        // "/ws/WebUI-Publishing/WebUI/Sales/3" with a "/" separator.
        final String publishingData = workspace + File.separator + folder + File.separator + project.getName() + File.separator + project.getVersion();

        _logger.debug("Deleting publishing data from {}", publishingData);
        // The removal is asynchronous, so this method may return before the folder is gone.
        _fileService.removeFileOrDirectoryAsync(publishingData);

    }

    @SuppressWarnings("WeakerAccess")
    private String getWebUiStorageObjectLabel(PROPublishingProject project) {
        // For name "Sales" and version "3", this gives "Sales_3_webui".
        return project.getName() + "_" + project.getVersion() + "_" + WEBUI_STORAGE_OBJECT_SUFFIX;
    }

    static final String MODELS_FOLDER = WEBUI_BASE_FOLDER + File.separator + "/Models";
}
