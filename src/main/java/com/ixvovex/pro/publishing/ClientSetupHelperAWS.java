/*
 * Builds the client setup record for a publishing project under the AWS profile. getClientSetup
 * copies the project file id, version name, arguments and client runtime. It also fills two
 * derived values. The installer download URL comes from a fixed template whose placeholders
 * getIxvovexVersionUri fills one after another. The license profile comes from getLicenseProfile,
 * which either looks up a worker profile or returns the caller's value.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.SessionResource;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.config.EnvironmentVariables;
import com.ixvovex.pro.service.publishing.IIxvovexVersionHelper;

import javax.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("AWS")
public class ClientSetupHelperAWS implements ClientSetupHelper {
	
	/**
	 * Suffix that replaceClientRuntimePrefix cuts off the prettified runtime name before it goes
	 * into the file name.
	 */
	private static final String CONAN_CMAKE_MARKER = "_CMake";

    /**
     * Built once at class load from the cache URL; placeholders are filled per call by
     * getIxvovexVersionUri.
     */
    private static final String IXVOVEX_VERSION_URL_TEMPLATE = EnvironmentVariables.CACHE_URL.get() + "/desktop/%version%/IxvovexPROClient-%version%-%architecture%%clientruntimepostfix%.exe";
    
    @Inject
    private IIxvovexVersionHelper ixvovexVersionHelper;

    @Inject
    private ConfigurationService configurationService;
    
    @Override
    public PROClientSetup getClientSetup(final PROPublishingProject project, String licenseProfile) throws ServiceException, DaoException {
        final PROClientSetup csInfo = new PROClientSetup();
        final PROPublishingIxvovex ixvovexVersion = project.getIxvovexVersion();
        csInfo.projectFileID = project.getObjectVersion().getId();
        csInfo.ixvovexVersion = ixvovexVersion.getName();
        // The field named as an id receives the full installer URL built from the template.
        csInfo.ixvovexVersionID = getIxvovexVersionUri(ixvovexVersion);
        
        csInfo.projectArguments = project.getAttributeList().getAttribute("Arguments");
        csInfo.licenseProfile = getLicenseProfile(project,licenseProfile);
        csInfo.runtime = ixvovexVersion.getClientRuntime();
        return csInfo;
    }
    
    private String getLicenseProfile(final PROPublishingProject project, String licenseProfile) throws ServiceException, DaoException {
    	// Only web UI projects whose version the helper reports as after 4.52 take their profile
    	// from the project's ServerLicense attribute; all others keep the passed-in licenseProfile
    	// unchanged.
    	if (project.getAppType().isWebUi() && ixvovexVersionHelper.isVersionAfter(project.getIxvovexVersion(), 4,52)) {
    		String customWrkLicServer = project.getAttributeList().getAttribute("ServerLicense");
    		SessionResource profile = configurationService.getWorkerProfileOrDefault(customWrkLicServer);
    		return profile.getProfile();
    	} 
    	return licenseProfile;
    }
    
    private String getIxvovexVersionUri(PROPublishingIxvovex ixvovex) {
        String uri = IXVOVEX_VERSION_URL_TEMPLATE;
        // replaceAll treats its first argument as a regex and its second as a replacement pattern,
        // so a '$' or '\' in the version text would be read as a group reference.
        uri = uri.replaceAll("%version%", ixvovexVersionHelper.getIxvovexVersion(ixvovex));
        uri = uri.replaceAll("%architecture%", getArchitecture(ixvovex));
        return replaceClientRuntimePrefix(ixvovex, uri);
    }
    
	private String replaceClientRuntimePrefix(PROPublishingIxvovex ixvovex, String uri) {
		// An empty runtime drops the placeholder entirely, so the file name ends in
		// "-<architecture>.exe" with no extra dash.
		if (ixvovex.getClientRuntime().isEmpty()) {
			return uri.replaceAll("%clientruntimepostfix%", "");
		}
		String clientRuntimePostfix = ClientSetupHelperCloud.pretifyClientRuntime(ixvovex.getClientRuntime());
		if (clientRuntimePostfix.contains(CONAN_CMAKE_MARKER)) {
			// Removes as many trailing characters as the marker has (six); for example "Foo_CMake"
			// becomes "Foo".
			clientRuntimePostfix = clientRuntimePostfix.substring(0, clientRuntimePostfix.length()-CONAN_CMAKE_MARKER.length());
		}
		return uri.replaceAll("%clientruntimepostfix%", "-" + clientRuntimePostfix);
	}

    /**
     * A hyphenated name must have at least three parts; "PRO-1.2-x64" yields "x64", while a name
     * with only one hyphen throws ArrayIndexOutOfBoundsException. A name without hyphens is used
     * whole.
     */
    private static String getArchitecture(PROPublishingIxvovex ixvovex) {
    	String name = ixvovex.getName();
		if (name.contains("-")) {
			String[] parts = ixvovex.getName().split("-");
			return parts[2];
		}
		return name;
	}
    
}
