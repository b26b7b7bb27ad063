/*
 * Unit-tests the AWS and Azure client set-up helpers without a server, each wired by hand to a
 * fresh IxvovexVersionHelper. The first test starts a tenant execution context, and endContext
 * clears it after every test. A small builder makes a project from a runtime version name and a
 * client runtime, from which the helpers derive the installer file name. The Azure helper's static
 * licence-URI rewrite is tested on its own.
 */
package com.ixvovex.pro.publishing;

import static com.ixvovex.pro.Wiring.wire;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvovex.pro.armi.publishing.PROClientSetup;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.data.entities.PROStorageObjectVersion;
import com.ixvovex.pro.service.publishing.IxvovexVersionHelper;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The client set-up that the cloud hands to a desktop client: the installer's download URL under
 * the cache URL (CACHE_URL, unset here), and on Azure the licence server of the profile.
 */
class ClientSetupHelperCloudTest {

	@AfterEach
	void endContext() {
		// Runs after every test, even one that fails, so a context started in one test does not
		// leak into the next.
		ExecutionContextManager.endContext();
	}

	@Test
	void theInstallerUrlNamesTheVersionTheClientArchitectureAndTheRuntime() throws Exception {
		ExecutionContextManager.startContext(ExecutionContext.forDnsName("acme.example", "acme", 1L));
		// Both helpers must give the same file names, and name tags each failure with the helper
		// class that produced it.
		for (ClientSetupHelper helper : new ClientSetupHelper[] {
				wire(new ClientSetupHelperAWS(), "ixvovexVersionHelper", wire(new IxvovexVersionHelper())),
				wire(new ClientSetupHelperAzure(), "ixvovexVersionHelper", wire(new IxvovexVersionHelper()))}) {
			String name = helper.getClass().getSimpleName();
			// Version 25.2.1 with architecture x64 and runtime vc141 must give
			// IxvovexPROClient-25.2.1-x64-VS2017.exe under desktop/25.2.1, and the linux64 part of
			// the name does not appear.
			PROClientSetup setup = helper.getClientSetup(project("25.2.1-linux64-x64-vc141", "vc141"), "lic:5000,Demo");
			assertTrue(setup.ixvovexVersionID.endsWith("/desktop/25.2.1/IxvovexPROClient-25.2.1-x64-VS2017.exe"), name + " " + setup.ixvovexVersionID);
			// A cm_ prefix on the runtime must still give the VS2017 suffix, here with the x86
			// architecture.
			setup = helper.getClientSetup(project("25.2.1-linux64-x86-cm_vc141", "cm_vc141"), "lic:5000,Demo");
			assertTrue(setup.ixvovexVersionID.endsWith("/IxvovexPROClient-25.2.1-x86-VS2017.exe"), name + " " + setup.ixvovexVersionID);
			// An empty client runtime must drop the suffix entirely, leaving
			// IxvovexPROClient-25.2.1-x86.exe.
			setup = helper.getClientSetup(project("25.2.1-linux64-x86", ""), "lic:5000,Demo");
			assertTrue(setup.ixvovexVersionID.endsWith("/IxvovexPROClient-25.2.1-x86.exe"), name + " " + setup.ixvovexVersionID);
		}
		// Azure reads internal versions as released ones
		PROClientSetup setup = wire(new ClientSetupHelperAzure(), "ixvovexVersionHelper", wire(new IxvovexVersionHelper()))
				.getClientSetup(project("internal_25.2.1-linux64-x64", ""), "lic:5000,Demo");
		// The internal_ prefix is removed from the reported version, and the installer name
		// follows the released form.
		assertEquals("25.2.1-linux64-x64", setup.ixvovexVersion);
		assertTrue(setup.ixvovexVersionID.endsWith("/IxvovexPROClient-25.2.1-x64.exe"), setup.ixvovexVersionID);
	}

	@Test
	void azureSwapsTheLicenceServerOfAProfileForItsOwn() {
		// Only the host and port before the first comma are replaced; every field after it, one or
		// more, is kept as it was.
		assertEquals(Optional.of("licence.acme:5000,Demo"), ClientSetupHelperAzure.replaceLicenseUri("old:5000,Demo", "licence.acme:5000"));
		assertEquals(Optional.of("licence.acme:5000,Demo,x"), ClientSetupHelperAzure.replaceLicenseUri("old:5000,Demo,x", "licence.acme:5000"));
		// A profile with no comma has no server part to replace, so the result must be empty
		// rather than an unchanged string.
		assertEquals(Optional.empty(), ClientSetupHelperAzure.replaceLicenseUri("Demo", "licence.acme:5000"));
	}

	private static PROPublishingProject project(String versionName, String clientRuntime) {
		PROPublishingIxvovex ixvovex = new PROPublishingIxvovex();
		ixvovex.setName(versionName);
		ixvovex.setClientRuntime(clientRuntime);
		PROPublishingProject project = new PROPublishingProject();
		project.setIxvovexVersion(ixvovex);
		project.setObjectVersion(new PROStorageObjectVersion());
		return project;
	}
}
