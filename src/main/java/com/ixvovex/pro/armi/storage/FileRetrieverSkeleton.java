package com.ixvovex.pro.armi.storage;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/**
 * Server side of IFileRetriever. Not registered by name: it is activated on the core and handed out
 * as a remote reference, and deactivates itself when the transfer is done.
 */
public abstract class FileRetrieverSkeleton extends Skeleton implements IFileRetriever {
	@Override
	public abstract long GetSize() throws TimeOutException, UserException;

	@Override
	public abstract String GetName() throws TimeOutException, UserException;

	@Override
	public abstract byte[] NextBytes() throws TimeOutException, UserException;

	@Override
	public abstract void Close() throws TimeOutException, UserException;

	/** True while this object is activated on a core, so remote callers can reach it. */
	protected boolean hasValidObjectID() {
		// A null core means this object is not activated.
		return getCore() != null;
	}

	/** Withdraws this object from the core that activated it. */
	protected void deactivate() {
		// getCore() is used unchecked, so calling this when not activated throws
		// NullPointerException; check hasValidObjectID() first.
		getCore().deactivate(this);
	}
}
