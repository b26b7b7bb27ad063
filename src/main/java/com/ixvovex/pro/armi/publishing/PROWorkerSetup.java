package com.ixvovex.pro.armi.publishing;

/** What a worker needs to run a project (remote API struct). */
public class PROWorkerSetup {
	public PROProjectEntry project;
	public String projectArguments;
	public String ixvovexServiceDllPath;
	public String ixvovexProLibrary;
	public String projectDllPath;
	public String ixvovexConfigFolder;
	public String workspace;
	public WorkerLicenseInfo ixvovexLicenseProfile;
	public String webuiResourcePatchId;

	public PROWorkerSetup() {
		project = new PROProjectEntry();
		// project and ixvovexLicenseProfile are non-null right after construction; the path
		// strings start null.
		ixvovexLicenseProfile = new WorkerLicenseInfo();
	}
}
