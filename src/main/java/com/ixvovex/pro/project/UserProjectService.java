/*
 * Queries about a user's projects and environments, each taking the caller's ticket. Only
 * getFullProjectInfo, which selects one project by app name and version, declares a checked
 * ServiceException.
 */
package com.ixvovex.pro.project;

import com.ixvovex.pro.armi.authentication.PROEnvInfo;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.project.FullProjectInfo;
import com.ixvovex.pro.exceptions.ServiceException;

import java.util.List;

public interface UserProjectService {

	List<FullProjectInfo> getAvailableProjects(PROTicket ticket);
	boolean isAdminInSomeEnvironment(PROTicket ticket);
	List<PROEnvInfo> getEnvironmentListReadableByUser(PROTicket ticket);
	FullProjectInfo getFullProjectInfo(PROTicket ticket, String appName, String appVersion) throws ServiceException;

}
