/*
 * Publishes a container image from the cloud registry as a stored IXVOVEX version record; the bean
 * is active only under the CLOUD profile. A request carries a display string and a client
 * architecture. It is parsed into a CloudImage and passed through validate: permission, image
 * present in the registry, supported architecture, unused name. Only then is a record built with
 * the fixed linux64 server architecture, an encoded authorization list, the current time, the
 * owner and a server runtime derived from the client runtime. That record is created through the
 * DAO inside a transaction, and DaoException is handed to wrapDaoException.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.authentication.PermissionService;
import com.ixvovex.pro.authentication.data.Authorization;
import com.ixvovex.pro.authentication.data.Entity;
import com.ixvovex.pro.authentication.data.EntityAuthorization;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.data.dao.IPROPublishingIxvovexDao;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.service.user.UserService;

import jakarta.inject.Inject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Profile("CLOUD")
public class CloudPublishingService extends LifecycleBeanWithMessageSupport {

  /**
   * This is the full set of client architectures that validate accepts.
   * getCloudClientArchitectures returns this array itself, not a copy.
   */
  private static final String[] ARCHITECTURES = new String[]{"x86", "x64"};
  private static final int RUN_PHASE = 3;
  private static final String SERVER_ARCHITECTURE = "linux64";
  private static final String RUNTIME = "gcc61";
  /**
   * This is the server runtime chosen for client runtimes that contain CONAN_CMAKE_MARKER and not
   * VS2022_MARKER.
   */
  private static final String CONAN_CMAKE_RUNTIME = "cm_gcc61";
  private static final String CONAN_CMAKE_MARKER = "cm_";
  private static final String VS2022_MARKER = "vc143";
  private static final String GCC11_RUNTIME = "gcc11";

  public static final String IXVOVEX_VERSION_DOCKER_REPOSITORY = "private/ixvovex";

  @Inject
  private CloudContainerRegistryService cloudContainerRegistryService;

  @Inject
  private UserService userService;

  @Inject
  private IPROPublishingIxvovexDao ixvovexDao;

  @Inject
  private PermissionService permissionService;

  String[] getCloudClientArchitectures() {
    return ARCHITECTURES;
  }

  /**
   * Copies the registry's version set into an array, so the order follows that set's iteration
   * order.
   */
  public String[] getCloudIxvovexVersions() throws IOException {
    Set<String> ixvovexVersions = this.cloudContainerRegistryService.getCloudIxvovexVersions();
    String[] result = new String[ixvovexVersions.size()];
    ixvovexVersions.toArray(result);
    return result;
  }

  @Transactional(rollbackFor = UserException.class)
  public void publishIxvovexVersion(PROTicket ticket, String cloudIxvovexVersion, String clientArchitecture) throws UserException, IOException {
    try {
      // The argument is expected in the form toCloudVersionString produces, for example a version
      // alone or a version, a space and a prettified runtime.
      CloudImage ci = CloudImage.fromCloudVersionString(cloudIxvovexVersion);
      logger.info("Started IXVOVEX version {}-{}-{} publishing", ci.version, clientArchitecture, ci.clientRuntime);

      // Validation runs before anything is built, so a rejected request creates no record.
      validate(ticket, ci, clientArchitecture);

      String name = getName(ci, clientArchitecture);
      String description = getDescription(ci, clientArchitecture);

      PROPublishingIxvovex newIxvovex = new PROPublishingIxvovex();
      newIxvovex.setArchitecture(SERVER_ARCHITECTURE);
      newIxvovex.setAuthorization(getAuthorization(ticket));
      // The timestamp is formatted as local time in the JVM's default time zone, for example
      // "2024-01-31 14:05:09".
      newIxvovex.setDatePublish(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
      newIxvovex.setDescription(description);
      newIxvovex.setName(name);
      newIxvovex.setOwner(this.userService.getUser(ticket.user.entity));
      // The stored client runtime is the raw form that depretifyClientRuntime produced, not the
      // prettified one.
      newIxvovex.setRuntime(selectServerRuntime(ci.clientRuntime));
      newIxvovex.setClientRuntime(ci.clientRuntime);

      // The name is unique at this point only because validate checked ixvovexDao.exists against
      // the same getName result.
      this.ixvovexDao.create(newIxvovex);

      logger.info("Created IXVOVEX version {}-{}-{} with name {}", ci.version, clientArchitecture, ci.clientRuntime, name);
    } catch (DaoException e) {
      wrapDaoException(e);
    }
  }

  /**
   * The order of checks matters: VS2022_MARKER is tested first, so "cm_vc143" maps to "gcc11" and
   * not "cm_gcc61". An empty runtime matches neither marker and falls through to "gcc61".
   */
  private String selectServerRuntime(String clientRuntime) {
    if (clientRuntime.contains(VS2022_MARKER)) {
      return GCC11_RUNTIME;
    }
    else if (clientRuntime.contains(CONAN_CMAKE_MARKER)) {
      return CONAN_CMAKE_RUNTIME;
    }
    else {
      return RUNTIME;
    }
  }

  /**
   * Example with version "2.1" and architecture "x64": "IXVOVEX 2.1 (linux64 server session, x64
   * client session)". With a runtime, its prettified form is appended inside the parentheses.
   */
  private String getDescription(CloudImage ci, String clientArchitecture) {
    if (ci.clientRuntime.isEmpty()) {
      return "IXVOVEX " + ci.version + " (" + SERVER_ARCHITECTURE + " server session, " + clientArchitecture + " client session)";
    } else {
      return "IXVOVEX " + ci.version + " (" + SERVER_ARCHITECTURE + " server session, " + clientArchitecture + " client session, " + ClientSetupHelperCloud.pretifyClientRuntime(ci.clientRuntime) + ")";
    }
  }

  /**
   * Example: "2.1-linux64-x64", or "2.1-linux64-x64-vc143" when a runtime is set. The record name
   * and the duplicate check in validate both come from this method, so they always agree.
   */
  private String getName(CloudImage ci, String clientArchitecture) {
    if (ci.clientRuntime.isEmpty()) {
      return ci.version + "-" + SERVER_ARCHITECTURE + "-" + clientArchitecture;
    } else {
      return ci.version + "-" + SERVER_ARCHITECTURE + "-" + clientArchitecture + "-" + ci.clientRuntime;
    }
  }

  /**
   * The checks run in this order: permission, image lookup in the registry, architecture, then
   * name uniqueness. The first failure throws, so later checks never run for a rejected request.
   */
  private void validate(PROTicket ticket, CloudImage ci, String clientArchitecture) throws ExpectedUserException, IOException {
    this.permissionService.checkPermission(8,
      1073746944L,
      ticket,
      Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NOAUTH.getCode(),
      this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
      this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NOAUTH));

    // Set.contains depends on CloudImage.equals, so the parsed runtime must exactly match the one
    // the registry reports, including "" for images without a runtime.
    Set<CloudImage> images = this.cloudContainerRegistryService.getCloudImages();
    String[] allAvailableArchitectures = getCloudClientArchitectures();

    if (!images.contains(ci)) {
      this.logger.error("could not find '{}' in available docker images", ci.toCloudVersionString());
      throw new ExpectedUserException(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NO_DOCKER_IMAGE.getCode(),
        this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
        this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_NO_DOCKER_IMAGE, ci.version));
    }

    if (!Arrays.asList(allAvailableArchitectures).contains(clientArchitecture)) {
      throw new ExpectedUserException(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_UNSUPPORTED_CLIENT_ARCHITECTURE.getCode(),
        this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
        this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_UNSUPPORTED_CLIENT_ARCHITECTURE, clientArchitecture));
    }

    if (this.ixvovexDao.exists(getName(ci, clientArchitecture))) {
      throw new ExpectedUserException(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_EXISTS.getCode(),
        this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_ERR),
        this.messageSource.getMessage(Message.PROMSG_PROP_IXVOVEX_ACTIVATE_EXISTS));
    }
  }

  // The publishing user and two fixed entities get access to the new IXVOVEX version
  private String getAuthorization(PROTicket ticket) {
    // The entries are added in the order user, entity 640, everyone. The everyone entry differs
    // from the other two only in its second flag, which is false. The encoded string is what gets
    // stored on the record.
    EntityAuthorizationList authList = new EntityAuthorizationList();
    authList.add(new EntityAuthorization(new Entity(ticket.user.entity),
      new Authorization(true, true, true)));
    authList.add(new EntityAuthorization(new Entity(640),
      new Authorization(true, true, true)));
    authList.add(new EntityAuthorization(new Entity(Entity.EVERYONE),
      new Authorization(true, false, true)));
    return (authList.encode());
  }

  /**
   * Reports RUN_PHASE, which is 3, as the lifecycle phase.
   */
  @Override
  public int getPhase() {
    return RUN_PHASE;
  }
}
