/*
 * Builds the client setup for a published project when the AZURE Spring profile is active. The
 * IXVOVEX version name is first stripped of "internal_" and written back onto the version entity.
 * That stripped name is then used as the reported version and, through getArchitecture, to fill
 * the download URL template. The license profile is either the caller's or, for WebUI apps on
 * versions after 4.52, the profile of the worker named in ServerLicense. In both cases the part
 * before its first comma is replaced with the environment's license server URI.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.ixvovex.pro.service.publishing.IIxvovexVersionHelper;

import jakarta.inject.Inject;

import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile({"AZURE"})
public class ClientSetupHelperAzure implements ClientSetupHelper
{
    private static final String CONAN_CMAKE_MARKER = "_CMake";
    // Read from the environment once, when the class loads; the three %...% placeholders are
    // filled in per request by getIxvovexVersionUri.
    private static final String IXVOVEX_VERSION_URL_TEMPLATE = EnvironmentVariables.CACHE_URL.get()
                                                                        + "/desktop/%version%/IxvovexPROClient-%version%-%architecture%%clientruntimepostfix%.exe";

    @InjectLogger
    private Logger logger;

    @Inject
    private IIxvovexVersionHelper ixvovexVersionHelper;

    @Inject
    private ConfigurationService configurationService;

    @Override
    public PROClientSetup getClientSetup(PROPublishingProject projectfile, String licenseProfile) throws ServiceException, DaoException {
        PROClientSetup csInfo = new PROClientSetup();
        PROPublishingIxvovex ixvovexVersion = projectfile.getIxvovexVersion();
        String ixvovexVersionName = ixvovexVersion.getName();
        // Removes every occurrence, not just a prefix. setName stores the result on the entity
        // before any later step reads getName, so the URI below is built from the stripped name.
        ixvovexVersionName = ixvovexVersionName.replaceAll("internal_", "");
        ixvovexVersion.setName(ixvovexVersionName);
        csInfo.projectFileID = projectfile.getObjectVersion().getId();
        csInfo.ixvovexVersion = ixvovexVersion.getName();
        // Here ixvovexVersionID holds a download URI rather than the client object version id that
        // ClientSetupHelperLocal returns.
        csInfo.ixvovexVersionID = getIxvovexVersionUri(ixvovexVersion);
        csInfo.projectArguments = projectfile.getAttributeList().getAttribute("Arguments");
        csInfo.licenseProfile = getLicenseProfile(projectfile, licenseProfile);
        csInfo.runtime = ixvovexVersion.getClientRuntime();

        return csInfo;
    }

    private String getLicenseProfile(PROPublishingProject project, String licenseProfile) throws ServiceException, DaoException {
        String licenseProfileResult = licenseProfile;
        // Only WebUI apps on IXVOVEX versions after 4.52 use the worker profile named in the
        // project's ServerLicense attribute; all others keep the license profile passed in.
        if (project.getAppType().isWebUi() && ixvovexVersionHelper.isVersionAfter(project.getIxvovexVersion(), 4, 52)) {
            String customWrkLicServer = project.getAttributeList().getAttribute("ServerLicense");
            SessionResource profile = configurationService.getWorkerProfileOrDefault(customWrkLicServer);
            licenseProfileResult = profile.getProfile();
        }
        return replaceLicenseUri(licenseProfileResult);
    }

    private static String replaceLicenseUri(final String licenseProfile) {
        // When the profile has no comma, the Optional is empty and the profile is returned
        // unchanged.
        return replaceLicenseUri(licenseProfile, EnvironmentVariables.LICENSE_SERVER_URI.get()).orElse(licenseProfile);
    }

    // Replaces the part before the first comma with the given license server uri
    static Optional<String> replaceLicenseUri(String licenseProfile, final String licenseServerUri) {
        // Example: profile "old,prof1" with uri "srv" gives "srv,prof1"; with "a,b,c" only the
        // first comma counts, giving "srv,b,c".
        final int posProfile = licenseProfile.indexOf(',');
        if (posProfile == -1) {
            return Optional.empty();
        }
        return Optional.of(licenseServerUri + "," + licenseProfile.substring(posProfile + 1));
    }

    private String getIxvovexVersionUri(PROPublishingIxvovex ixvovex) {
        String uri = IXVOVEX_VERSION_URL_TEMPLATE;
        // replaceAll replaces both %version% placeholders in the template.
        uri = uri.replaceAll("%version%", ixvovexVersionHelper.getIxvovexVersion(ixvovex));
        uri = uri.replaceAll("%architecture%", getArchitecture(ixvovex));
        return replaceClientRuntimePrefix(ixvovex, uri);
    }

    private String replaceClientRuntimePrefix(PROPublishingIxvovex ixvovex, String uri) {
        if (ixvovex.getClientRuntime().isEmpty()) {
            // An empty client runtime drops the placeholder, so the file name ends with the
            // architecture followed by ".exe".
            return uri.replaceAll("%clientruntimepostfix%", "");
        }
        String clientRuntimePostfix = ClientSetupHelperCloud.pretifyClientRuntime(ixvovex.getClientRuntime());
        if (clientRuntimePostfix.contains(CONAN_CMAKE_MARKER)) {
            // Example: "cm_vc141" becomes "VS2017_CMake" and then, after the six-character marker
            // is cut from the end, "VS2017", so the URI gets "-VS2017"; "vc143" gives "-VS2022".
            clientRuntimePostfix = clientRuntimePostfix.substring(0, clientRuntimePostfix.length() - CONAN_CMAKE_MARKER.length());
        }

        return uri.replaceAll("%clientruntimepostfix%", "-" + clientRuntimePostfix);
    }

    private static String getArchitecture(PROPublishingIxvovex ixvovex) {
        String name = ixvovex.getName();
        if (name.contains("-")) {
            String[] parts = ixvovex.getName().split("-");
            // For a hyphenated name such as "a-b-c", the third part "c" is returned; a name
            // without a hyphen is used whole.
            return parts[2];
        }
        return name;
    }
}
