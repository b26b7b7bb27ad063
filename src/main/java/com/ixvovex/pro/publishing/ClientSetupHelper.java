/*
 * Builds the client setup for one published project from the given license profile; which
 * implementation applies depends on the active Spring profile.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

public interface ClientSetupHelper
{
    PROClientSetup getClientSetup(PROPublishingProject projectfile, String licenseProfile) throws ServiceException, DaoException;
}
