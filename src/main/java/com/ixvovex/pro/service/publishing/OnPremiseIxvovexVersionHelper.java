/*
 * Active whenever the CLOUD profile is not, this helper works only from the publishing entry's
 * name and never consults a remote version list. The version it reports is the name cut at its
 * first hyphen, and its major.minor comparison parses that same name directly.
 */
package com.ixvovex.pro.service.publishing;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
public class OnPremiseIxvovexVersionHelper implements IIxvovexVersionHelper {

    @InjectLogger
    private Logger logger;

    @Inject
    private IMessageSupport messageSource;

    @Override
    public boolean isVersionAfter(PROPublishingIxvovex ixvovex, int major, int minor) throws ServiceException {
        try {
            // Unlike the cloud helper, this one strips no "internal_" prefix, so a name starting
            // with it fails to parse and is reported as a ServiceException.
            String version = ixvovex.getName();
            String[] versionDetails = version.split("\\.");
            int majorVersion = Integer.parseInt(versionDetails[0]);
            int minorVersion = Integer.parseInt(versionDetails[1]);
            // The comparison is strictly after: name "25.3.0" against 25, 2 is true and against
            // 25, 3 is false, and a higher major wins regardless of minor.
            return majorVersion > major || (majorVersion == major && minorVersion > minor);
        } catch (Exception e) {
            logger.error("Error while parsing version for IXVOVEX {}", ixvovex.getName());
            throw new ServiceException(MessageSupport.Message.PROMSG_CLI_PROPGETAIM.getCode(),
                    messageSource.getMessage(MessageSupport.Message.PROMSG_CLI_PROPGETAIM));
        }
    }

    /*
       Retrieves the latest hotfix release of ixvovex given a version of ixvovex
     */
    private String getLatestHotfixRelease(String [] versions, String version) {

        String [] parts = version.split(Pattern.quote("."));

        String prefix = parts [0] + "." + parts [1];

        ArrayList < String > result = new ArrayList < > ();

        for (String candidate: versions) {
            if (candidate.startsWith(prefix)) {
                result.add(candidate);
            }
        }

        Collections.sort(result, Collections.reverseOrder());

        return result.get(0);
    }

    @Override
    public String getIxvovexVersion(PROPublishingIxvovex ixvovex) {
        String ixvovexVersion = ixvovex.getName();

        // With no hyphen the name is returned unchanged, while "25.2.3-rc1" yields "25.2.3".
        if (ixvovexVersion.contains("-")) {
            ixvovexVersion = ixvovexVersion.substring(0, ixvovexVersion.indexOf('-'));
        }

        return ixvovexVersion;
    }
}
