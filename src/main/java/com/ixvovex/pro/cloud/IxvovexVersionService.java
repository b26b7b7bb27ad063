/*
 * Cloud implementation of the version operations, backed by a container image registry and by
 * publishing records. A version id has the form version-linux64-clientArchitecture, with an
 * optional trailing -clientRuntime. generateId builds ids in that form and ActivateIxvovexVersion
 * splits them, so the two must stay in step. A version counts as activated exactly when a
 * publishing record with that id as its name exists. Activation checks the image against the
 * registry and then stores a record with a derived server runtime and a fixed set of grants.
 * Deactivation hands the id to the publishing service. DAO failures become ServiceExceptions with
 * localized messages.
 */
package com.ixvovex.pro.cloud;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.cloud.IxvovexVersion;
import com.ixvovex.pro.armi.publishing.PROIxvovex;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorization;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.dao.IPROPublishingIxvovexDao;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.publishing.ClientSetupHelperCloud;
import com.ixvovex.pro.publishing.CloudContainerRegistryService;
import com.ixvovex.pro.publishing.CloudImage;
import com.ixvovex.pro.publishing.IPublishingService;
import com.ixvovex.pro.service.user.UserService;

import jakarta.inject.Inject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component(value = "ixvovexVersionService")
@Profile("CLOUD")
public class IxvovexVersionService extends LifecycleBeanWithMessageSupport implements IIxvovexVersionService {

    private static final int RUN_PHASE = 3;
    private static final String SERVER_ARCHITECTURE = "linux64";
    /**
     * Each registry image produces one version for each entry here. validate also accepts only
     * these architectures.
     */
    private static final String[] CLIENT_ARCHITECTURES = {"x86", "x64"};
    private static final String SERVER_RUNTIME = "gcc61";
    private static final String SERVER_CONAN_CMAKE_RUNTIME = "cm_gcc61";
    /**
     * selectServerRuntime tests for these markers with contains.
     */
    private static final String CONAN_CMAKE_MARKER = "cm_";
    private static final String VS2022_MARKER = "vc143";
    private static final String GCC11_RUNTIME = "gcc11";

    @Inject
    private CloudContainerRegistryService cloudContainerRegistryService;

    @Inject
    private IPROPublishingIxvovexDao ixvovexDao;

    @Inject
    private PermissionService permissionService;

    @Inject
    private UserService userService;

    @Inject
    private IPublishingService publishingService;

    /**
     * Lists every registry image crossed with every client architecture. For example, two images
     * give four versions, grouped by image in the set's iteration order.
     */
    @Override
    public List<IxvovexVersion> GetIxvovexVersions(final PROTicket ticket) throws UserException {
        try {
            final Set<CloudImage> cloudImages = cloudContainerRegistryService.getCloudImages();
            final List<IxvovexVersion> result = new ArrayList<>();
            for (final CloudImage cloudImage: cloudImages)
                for(final String clientArchitecture : CLIENT_ARCHITECTURES) {
                    final IxvovexVersion ixvovexVersion = new IxvovexVersion();
                    ixvovexVersion.id = generateId(cloudImage, clientArchitecture);
                    ixvovexVersion.activated = ixvovexDao.exists(ixvovexVersion.id);
                    if (ixvovexVersion.activated) {
                        // For activated entries, the grants shown are rebuilt from the caller's
                        // ticket rather than decoded from the stored record, unlike
                        // GetIxvovexVersion.
                        ixvovexVersion.authorization = getAuthorizationList(ticket);
                        final PROPublishingIxvovex proPublishingIxvovex = ixvovexDao.getByName(ixvovexVersion.id);
                        ixvovexVersion.activation_date = proPublishingIxvovex.getDatePublish();
                    }
                    result.add(ixvovexVersion);
                }

            return result;
        } catch (final DaoException e) {
            // The DAO's error code and message key are carried into a ServiceException, and the
            // message is resolved through messageSource.
            throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
        } catch (final IOException e) {
            logger.error("IOException at " + ExecutionContextManager.getContext().getLogString(), e);
            // A registry IOException is logged with the execution context and reported to the
            // caller only as a generic unexpected-error code.
            throw new UserException(MessageSupport.Message.PROMSG_UNEXPECTEDNERROR.getCode(), e);
        }
    }

    /**
     * Looks only at the publishing records, never the registry. Any id gets a result, and an id
     * with no record comes back not activated, with authorization and activation_date left unset.
     */
    @Override
    public IxvovexVersion GetIxvovexVersion(final PROTicket ticket, final String ixvovexVersionID) throws UserException {
        try {
            final IxvovexVersion ixvovexVersion = new IxvovexVersion();
            ixvovexVersion.id = ixvovexVersionID;
            ixvovexVersion.activated = ixvovexDao.exists(ixvovexVersion.id);
            if (ixvovexVersion.activated) {
                final PROPublishingIxvovex proPublishingIxvovex = ixvovexDao.getByName(ixvovexVersion.id);
                ixvovexVersion.authorization = decodeAuthorizationList(proPublishingIxvovex.getAuthorization());
                ixvovexVersion.activation_date = proPublishingIxvovex.getDatePublish();
            }
            return ixvovexVersion;
        } catch (final DaoException e) {
            throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
        }
    }

    @Override
    @Transactional(rollbackFor = {UserException.class}, propagation = Propagation.REQUIRES_NEW)
    public void ActivateIxvovexVersion(final PROTicket ticket, final String ixvovexVersionID) throws UserException {
        try {
            // For example, "1.2-linux64-x64-cm_vc143" splits into version "1.2", architecture
            // "x64" and runtime "cm_vc143". The second part is ignored. With exactly three parts
            // the runtime is empty, and with five or more parts the runtime is also empty.
            final String[] parts = ixvovexVersionID.split("-");
            if (parts.length < 3)
                throw new ServiceException(MessageSupport.Message.PROMSG_PROAI_INVALID_IXVOVEX_VERSION_ID.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_INVALID_IXVOVEX_VERSION_ID, ixvovexVersionID));
            final String version = parts[0];
            final String clientArchitecture = parts[2];
            final String clientRuntime = parts.length == 4 ? parts[3] : "";

            // A duplicate activation is rejected before the registry is queried or anything is
            // written.
            if (ixvovexDao.exists(ixvovexVersionID))
                throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_EXISTS.getCode(),
                        messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
                        messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_EXISTS));

            logger.info("Start publishing IXVOVEX version {}", ixvovexVersionID);
            final CloudImage cloudImage = new CloudImage(version, clientRuntime);

            try {
                // Only the IOException is wrapped here. ExpectedUserException from validate
                // propagates unchanged and rolls the transaction back.
                validate(ticket, cloudImage, clientArchitecture);
            } catch (final IOException e) {
                logger.error("IOException at " + ExecutionContextManager.getContext().getLogString(), e);
                throw new UserException(MessageSupport.Message.PROMSG_UNEXPECTEDNERROR.getCode(), e);
            }

            final String description = getDescription(cloudImage, clientArchitecture);

            final PROPublishingIxvovex newIxvovex = new PROPublishingIxvovex();
            newIxvovex.setName(ixvovexVersionID);
            newIxvovex.setDescription(description);
            newIxvovex.setArchitecture(SERVER_ARCHITECTURE);
            // The client runtime sets the server runtime. For example, "cm_gcc61" stores
            // "cm_gcc61", and an empty runtime stores "gcc61".
            newIxvovex.setRuntime(selectServerRuntime(clientRuntime));
            newIxvovex.setClientRuntime(clientRuntime);
            newIxvovex.setAuthorization(getAuthorization(ticket));
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. It
            // formats in the JVM's default time zone.
            newIxvovex.setDatePublish(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            newIxvovex.setOwner(userService.getUser(ticket.user.entity));
            // Because of REQUIRES_NEW, this insert is committed or rolled back independently of
            // any transaction the caller holds.
            ixvovexDao.create(newIxvovex);
            logger.info("IXVOVEX version {} published.", ixvovexVersionID);
        } catch (final DaoException e) {
            throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
        }
    }

    @Override
    @Transactional(rollbackFor = {UserException.class, TimeOutException.class})
    public void DeactivateIxvovexVersion(final PROTicket ticket, final String ixvovexVersionID) throws UserException, TimeOutException {
        // Only the name is set, because the publishing service finds and removes the version by
        // that name.
        final PROIxvovex proIxvovex = new PROIxvovex();
        proIxvovex.name = ixvovexVersionID;
        publishingService.DeleteIxvovexVersion(ticket, proIxvovex);
    }

    /**
     * The VS2022 marker is tested first, so "cm_vc143" yields "gcc11" even though it also contains
     * "cm_". Anything with neither marker falls back to "gcc61".
     */
    private String selectServerRuntime(final String clientRuntime) {
        if(clientRuntime.contains(VS2022_MARKER))
            return GCC11_RUNTIME;
        if(clientRuntime.contains(CONAN_CMAKE_MARKER))
            return SERVER_CONAN_CMAKE_RUNTIME;
        return SERVER_RUNTIME;
    }
    /**
     * For example, version "1.2" with an empty runtime and "x86" gives "1.2-linux64-x86". With
     * runtime "cm_gcc61", the same inputs give "1.2-linux64-x86-cm_gcc61".
     */
    private String generateId(final CloudImage cloudImage, final String clientArchitecture) {
        if (cloudImage.clientRuntime.isEmpty())
            return cloudImage.version + "-" + SERVER_ARCHITECTURE + "-" + clientArchitecture;
        return cloudImage.version + "-" + SERVER_ARCHITECTURE + "-" + clientArchitecture + "-" + cloudImage.clientRuntime;
    }

    /**
     * There are three grants: the caller's entity gets read, write and execute; entity 640 gets
     * the same; and everyone gets read and execute. These are the same grants that
     * getAuthorization(PROTicket) encodes for storage.
     */
    private List<PROEntityAuthorization> getAuthorizationList(final PROTicket ticket) {
        final List<PROEntityAuthorization> authorizationList = new ArrayList<PROEntityAuthorization>();
        authorizationList.add(getAuthorization(ticket.user.entity, true, true, true));
        authorizationList.add(getAuthorization(640, true, true, true));
        authorizationList.add(getAuthorization(Entity.EVERYONE, true, false, true));
        return authorizationList;
    }

    /**
     * Deny is always false, so every entry built here is a grant, never a denial.
     */
    private PROEntityAuthorization getAuthorization(final int entity, final boolean read, final boolean write, final boolean execute) {
        final PROEntityAuthorization authorization = new PROEntityAuthorization();
        authorization.entity = entity;
        authorization.authorization = new com.ixvovex.pro.authentication.data.Authorization(read, write, execute).encode();
        authorization.deny = false;
        return authorization;
    }

    /**
     * This encoded string is stored on the publishing record, and GetIxvovexVersion decodes it
     * back through decodeAuthorizationList.
     */
    private String getAuthorization(final PROTicket ticket) {
        final EntityAuthorizationList authList = new EntityAuthorizationList();
        authList.add(new EntityAuthorization(new Entity(ticket.user.entity),
                new com.ixvovex.pro.authentication.data.Authorization(true, true, true)));
        authList.add(new EntityAuthorization(new Entity(640),
                new com.ixvovex.pro.authentication.data.Authorization(true, true, true)));
        authList.add(new EntityAuthorization(new Entity(Entity.EVERYONE),
                new com.ixvovex.pro.authentication.data.Authorization(true, false, true)));
        return authList.encode();
    }

    /**
     * Converts each decoded entry in order, so the returned list matches the stored order
     * one-to-one.
     */
    private List<PROEntityAuthorization> decodeAuthorizationList(final String authList) {
        final List<EntityAuthorization> authorizationList = EntityAuthorizationList.decode(authList);
        final List<PROEntityAuthorization> proAuthorizationList = new ArrayList<PROEntityAuthorization>();

        EntityAuthorization ea;
        PROEntityAuthorization pea;
        for (final Iterator<EntityAuthorization> iter = authorizationList.iterator(); iter.hasNext();) {
            ea = iter.next();
            pea = EntityAuthorization.createPROEntityAuthorization(ea);
            proAuthorizationList.add(pea);
        }
        return proAuthorizationList;
    }

    private void validate(final PROTicket ticket, final CloudImage cloudImage, final String clientArchitecture) throws ExpectedUserException, IOException {
        final boolean USE_LATEST_IXVOVEX = true;
        if (!USE_LATEST_IXVOVEX)
            permissionService.checkPermission(8, 1073746944L, ticket,
                    MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NOAUTH.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NOAUTH));

        // The registry is queried again on every activation, so the check uses the current image
        // set rather than a cached one.
        final Set<CloudImage> cloudImages = cloudContainerRegistryService.getCloudImages();

        // A missing image is reported with only its version in the user message. The log line gets
        // the full cloud version string.
        if (!cloudImages.contains(cloudImage)) {
            logger.error("Cannot find '{}' in cloud images.", cloudImage.toCloudVersionString());
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NO_DOCKER_IMAGE.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NO_DOCKER_IMAGE, cloudImage.version));
        }

        // The architecture is checked after the image. A request with both a missing image and a
        // bad architecture reports only the missing image.
        if (!Arrays.asList(CLIENT_ARCHITECTURES).contains(clientArchitecture))
            throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_UNSUPPORTED_CLIENT_ARCHITECTURE.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_IXVOVEX_ACTIVATE_UNSUPPORTED_CLIENT_ARCHITECTURE, clientArchitecture));
    }

    /**
     * For example, version "1.2" with "x64" and no runtime gives "IXVOVEX 1.2 (linux64 server
     * session, x64 client session)". A runtime adds its prettified form as a final item.
     */
    private String getDescription(final CloudImage cloudImage, final String clientArchitecture) {
        if (cloudImage.clientRuntime.isEmpty())
            return "IXVOVEX " + cloudImage.version + " (linux64 server session, " + clientArchitecture + " client session)";

        return "IXVOVEX " + cloudImage.version + " (linux64 server session, " + clientArchitecture + " client session, " + ClientSetupHelperCloud.pretifyClientRuntime(cloudImage.clientRuntime) + ")";
    }

    @Override
    public int getPhase() {
        return RUN_PHASE;
    }
}
