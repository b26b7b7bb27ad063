/*
 * Active under the CLOUD profile, this helper decides which product version a publishing entry
 * should run and compares that entry's major.minor against a threshold. getIxvovexVersion trims
 * the entry name. When the current account's capabilities allow it and the name is a plain
 * release, it swaps the name for the newest matching release from the cloud publishing service,
 * using the private hotfix lookup. The version comparison parses the name on its own and turns any
 * parse failure into a ServiceException.
 */
package com.ixvovex.pro.service.publishing;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.publishing.CloudPublishingService;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("CLOUD")
public class IxvovexVersionHelper implements IIxvovexVersionHelper {

    @InjectLogger
    private Logger logger;

    @Inject
    private IMessageSupport messageSource;

    @Inject
    private CloudPublishingService service;

    @Override
    public boolean isVersionAfter(PROPublishingIxvovex ixvovex, int major, int minor) throws ServiceException {
        try {
            // Every "internal_" occurrence is stripped before the first two dot-separated numbers
            // are read. For example, "internal_25.2.1" with major 25 and minor 1 gives 25 == 25
            // and 2 > 1, so true, while 25.1 against 25.1 is false because the check is strict.
            String version = ixvovex.getName();
            version = version.replaceAll("internal_", "");
            String[] versionDetails = version.split("\\.");
            int majorVersion = Integer.parseInt(versionDetails[0]);
            int minorVersion = Integer.parseInt(versionDetails[1]);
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

        // Matches development builds whose third part has five or more digits, with or without a
        // trailing commit suffix; such builds are removed before ranking and so are never returned
        // as the latest release.
        final String devRegex = "[0-9]+.[0-9]+.[0-9]{5,}.[0-9]+(.*?)"; // examples, 25.2.39738.117, 25.2.39738.117.27ed905278a2e62f8e79d4b0d1ad012b82203c3f

        // Precondition: version needs at least two dot-separated parts, otherwise parts[1] throws.
        String [] parts = version.split(Pattern.quote("."));

        // Candidates share "major.minor." with the version, so "25.1" does not select "25.10.x".
        String prefix = parts [0] + "." + parts [1] + ".";

        ArrayList < String > result = new ArrayList < > ();

        for (String candidate: versions) {
            if (candidate.startsWith(prefix)) {
                result.add(candidate);
            }
        }

        result.removeIf(s -> s.matches(devRegex));
        result.sort(VersionNumberComparator.getInstance());

        Collections.reverse(result); // sort uses ascending, we want desc, so reverse

        // Falls back to the given version if no release candidate shares the prefix.
        if (result.isEmpty()) {
            return version;
        }
        // After the reverse, index 0 holds the candidate the comparator ranks highest; text from
        // its first space on is dropped, so "25.1.5 (latest)" returns "25.1.5".
        String res = result.get(0);

        res = res.split(Pattern.quote(" "))[0];

        return res;
    }

    @Override
    public String getIxvovexVersion(PROPublishingIxvovex ixvovex) {
        // The capability is read from the current execution context, so a context must be
        // available whenever this method runs, even for names that are later returned unchanged.
        boolean upgradeToLatestIxvovexHotfix = ExecutionContextManager.getContext().getAccountCapabilities().upgradeToLatestIxvovexHotfix();
        String ixvovexVersion = ixvovex.getName();

        logger.info("[[Backend]]: Initial Ixvovex Version: " + ixvovexVersion);

        // Everything from the first hyphen on is dropped, so "25.2.3-beta" becomes "25.2.3".
        if (ixvovexVersion.contains("-")) {
            ixvovexVersion = ixvovexVersion.substring(0, ixvovexVersion.indexOf('-'));
        }

        boolean USE_LATEST_IXVOVEX = true;

        if (USE_LATEST_IXVOVEX == false) {
            return ixvovexVersion;
        }

        // Only upgrade to the latest hotfix when the account capabilities allow it
        if (!upgradeToLatestIxvovexHotfix) {
            return ixvovexVersion;
        }

        final String devRegex = "[0-9]+.[0-9]+.[0-9]{5,}.[0-9]+(.*?)";
        // Development builds, internal names and integration-test names keep their exact trimmed
        // version and are never remapped.
        if (ixvovexVersion.matches(devRegex)) {
            return ixvovexVersion;
        }

        if (ixvovexVersion.contains("internal_")) {
            return ixvovexVersion;
        }

        if (ixvovexVersion.contains("integration_test")) {
            return ixvovexVersion;
        }

        String finalIxvovexVersion = ixvovexVersion;
        // If the cloud version list cannot be read, the IOException is only logged and the trimmed
        // name is returned as the final version.
        try {
            String [] ixvovexVersions = service.getCloudIxvovexVersions();
            finalIxvovexVersion = getLatestHotfixRelease(ixvovexVersions, ixvovexVersion);
        } catch (IOException e) {
            logger.info("Could not extract ixvovex cloud versions");
        }
        logger.info("[[Backend]]: Final Ixvovex Version: " + finalIxvovexVersion);

        return finalIxvovexVersion;
    }
}
