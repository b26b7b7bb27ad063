package com.ixvovex.pro.publishing;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.publishing.IPROPublishCallback;
import com.ixvovex.pro.armi.publishing.PROIxvovex;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;
import com.ixvovex.pro.armi.publishing.PROSessionLimits;
import com.ixvovex.pro.armi.publishing.PROVersion;
import com.ixvovex.pro.armi.publishing.PROWorkerSetup;
import com.ixvovex.pro.armi.publishing.PublishAction;
import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.armi.storage.IFileRetriever;

import java.io.IOException;
import java.util.List;

/**
 * IPublishingService contains the publishing operations the web-service provides.
 *
 */
public interface IPublishingService {

  /**
   * Publishes an IXVOVEX version from the uploaded file.
   *
   * @param file     The uploaded IXVOVEX version
   * @param callback Report progress to client here
   */
  void PublishIxvovexVersion(PROTicket ticket, IFileRetriever file, IPROPublishCallback callback) throws UserException, TimeOutException, IOException;

  /**
   * To be able to update some data when something is changed.
   *
   * @param ixvovex
   * @param Description
   * @param authorization
   */
  PROIxvovexEntry UpdateIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex, String Description, List<PROEntityAuthorization> authorization) throws TimeOutException, UserException;

  /**
   * Gives the info for a given IXVOVEX version.
   *
   * @param ixvovex
   * @return The PROIxvovexEntry
   */
  PROIxvovexEntry GetIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException;

  /**
   * Deletes a specific IXVOVEX version.
   *
   * @param ixvovex
   */
  int DeleteIxvovexVersion(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException;

  /**
   * list of all available IXVOVEX versions
   */
  List<PROIxvovexEntry> RetrieveIxvovexList(PROTicket ticket) throws TimeOutException, UserException;

  /**
   * Publish the project.
   *
   * @param project
   * @param IxvovexVersionID     The IXVOVEX Version to be used to publish the project
   * @param callback           Report progress to client here
   */
  void PublishProject(PROTicket ticket, PROProject project, String description, IFileRetriever fileRetriever, String IxvovexVersionID,
                      List<KeyValuePair> attributes, PublishAction action, String categoryId, String sessionType,
                      IPROPublishCallback callback) throws UserException, TimeOutException, IOException;

  /**
   * To be able to update some data when something is changed.
   *
   * @param project
   * @param Description
   * @param IxvovexVersion
   * @param Attributes
   * @param authorization
   * @param category
   * @return Changed info.
   */
  PROProjectEntry UpdateProjectInfo(PROTicket ticket, PROProject project, String Description, String IxvovexVersion,
                                    List<KeyValuePair> Attributes, List<PROEntityAuthorization> authorization,
                                    String category) throws TimeOutException, UserException;

  /**
   * Delivers the information of the project that needed to be delivered
   *
   * @param project The project to be inspected.
   */
  PROProjectEntry GetProjectInfo(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

  /**
   * Remove this Project from the storage.
   *
   * @param project
   */
  int DeleteProject(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

  /**
   * list of all published projects
   */
  List<PROProjectEntry> RetrieveProjectList(PROTicket ticket) throws TimeOutException, UserException;

  /**
   * Gives the worker setup for running the project.
   *
   * @param project
   */
  PROWorkerSetup GetRunDetails(PROTicket ticket, PROProject project, String profileName) throws TimeOutException, UserException;

  /**
   * Gives the worker setup for running the project.
   *
   * @param project
   */
  PROWorkerSetup GetRunDetails(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

  /**
   * Gives the client setup for running the project.
   *
   * @param project
   */
  PROClientSetup GetClientRunDetails(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

  /**
   * Gives the version of the server.
   */
  PROVersion GetProVersion() throws TimeOutException, UserException;

  /**
   * Gives the session limits for the project.
   *
   * @param project
   */
  PROSessionLimits GetLimits(PROTicket ticket, PROProject project, int sessionType) throws TimeOutException, UserException;

  /**
   * Deletes unused IXVOVEX versions.
   */
  int deleteUnusedIxvovexVersions(PROTicket ticket) throws TimeOutException, UserException;

}
