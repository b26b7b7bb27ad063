package com.ixvovex.pro.publishing;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.data.entities.PROPublishingProject;

public interface IWebUIPublishingService {

  /**
   * Removes the web UI resources of a project under the given publishing workspace.
   */
  void deleteWebuiProjectResources(PROPublishingProject project, String workspace) throws UserException, TimeOutException;

}
