/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

/** Base of the generated server-side skeletons: holds the call logger and the core that activated it. */
public abstract class Skeleton implements ISkeletonObject {
	private StandardEventLogger logger;
	private ICore core;

	public void setLogger(StandardEventLogger logger) {
		this.logger = logger;
	}

	public StandardEventLogger getLogger() {
		return logger;
	}

	public ICore getCore() {
		return core;
	}

	void setCore(ICore core) {
		this.core = core;
	}

	/** The IObject members of a skeleton that is also handed out as a remote interface. */
	public int getLocalObjectId() {
		return 0;
	}

	public void heartbeat() {
	}

	public boolean refersToSameObject(IObject other) {
		return other == this;
	}

	public String getVersion() {
		return "";
	}
}
