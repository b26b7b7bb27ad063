package com.ixvovex.pro.armi.storage;

import com.ixvovex.armi.IObject;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;

/** Remote source of a file: its size and name, then its bytes block by block (an empty block ends it), then Close. */
public interface IFileRetriever extends IObject {
	long GetSize() throws TimeOutException, UserException;

	String GetName() throws TimeOutException, UserException;

	/**
	 * Returns the next block; an empty array marks the end, so read until the length is zero.
	 */
	byte[] NextBytes() throws TimeOutException, UserException;

	void Close() throws TimeOutException, UserException;
}
