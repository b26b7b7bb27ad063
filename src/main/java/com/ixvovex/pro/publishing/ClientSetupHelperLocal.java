/*
 * Builds the client setup straight from stored project data whenever the CLOUD Spring profile is
 * not active. Unlike the AZURE helper, it keeps the IXVOVEX version name as stored, reports the
 * client object version's id as ixvovexVersionID, and passes the license profile on unchanged. It
 * reads no environment variables and no project attribute other than Arguments.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class ClientSetupHelperLocal implements ClientSetupHelper
{
    @Override
    public PROClientSetup getClientSetup(PROPublishingProject projectfile, String licenseProfile) throws ServiceException, DaoException {
        PROClientSetup csInfo = new PROClientSetup();
        PROPublishingIxvovex ixvovexVersion = projectfile.getIxvovexVersion();
        csInfo.projectFileID = projectfile.getObjectVersion().getId();
        csInfo.ixvovexVersion = ixvovexVersion.getName();
        csInfo.ixvovexVersionID = ixvovexVersion.getClientObjectVersion().getId();
        csInfo.projectArguments = projectfile.getAttributeList().getAttribute("Arguments");
        csInfo.licenseProfile = licenseProfile;
        csInfo.runtime = ixvovexVersion.getClientRuntime();

        return csInfo;
    }
}
