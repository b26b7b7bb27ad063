package com.ixvovex.pro.service.publishing;

import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.exceptions.ServiceException;

/**
 * Resolves and compares the IXVOVEX version behind a publishing entry; one implementation exists per
 * deployment profile.
 */
public interface IIxvovexVersionHelper {

    /**
     * Check if the version of ixvovex linked with the publishing ixvovex is strictly after the major.minor version
     *
     * @param ixvovex a {@link PROPublishingIxvovex} instance
     * @param major a {@link Integer} instance
     * @param minor a {@link Integer} instance
     *
     * @return a {@link Boolean} instance
     *
     * @throws ServiceException thrown when the version cannot be retrieved from the name of the {@link PROPublishingIxvovex} instance
     */
    boolean isVersionAfter(PROPublishingIxvovex ixvovex, int major, int minor) throws ServiceException;

    /**
     * An ixvovex object {@link PROPublishingIxvovex} may receive patches it can actually have multiple versions of ixvovex.
     * This utility will retrieve, based on some custom rules, which version of the ixvovex to link with the this ixvovex object
     *
     * @param ixvovex a {@link PROPublishingIxvovex} instance
     *
     * @return the ixvovex version
     */
    String getIxvovexVersion(PROPublishingIxvovex ixvovex);

}
