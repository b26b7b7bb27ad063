/*
 * Proxies each IFileRetriever call to the remote object by method name and casts the untyped reply
 * to the interface's return type. A reader calls GetSize and GetName, then NextBytes until it gets
 * an empty block, then Close.
 */
package com.ixvovex.pro.armi.storage;

import com.ixvovex.armi.RemoteObject;
import com.ixvovex.armi.Stub;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Client-side proxy of a remote IFileRetriever. */
public class FileRetrieverStub extends Stub implements IFileRetriever {
	public FileRetrieverStub(RemoteObject remoteObject) {
		super(remoteObject);
	}

	@Override
	public long GetSize() throws TimeOutException, UserException {
		// Casting the Object reply to long unboxes it as a Long, so a null reply throws
		// NullPointerException and a reply of another type throws ClassCastException.
		return (long) invoke("GetSize");
	}

	@Override
	public String GetName() throws TimeOutException, UserException {
		return (String) invoke("GetName");
	}

	@Override
	public byte[] NextBytes() throws TimeOutException, UserException {
		return (byte[]) invoke("NextBytes");
	}

	@Override
	public void Close() throws TimeOutException, UserException {
		invoke("Close");
	}
}
