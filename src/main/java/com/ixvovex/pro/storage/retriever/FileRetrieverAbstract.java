/*
 * Serves a stream's bytes in chunks of at most bufferSize through the retriever interface, and an
 * empty array marks the end. Each NextBytes call does one read. Close logs the transfer speed
 * measured from construction, drops the buffer and closes the stream. A subclass may pass a null
 * stream and override NextBytes, because Close skips closing a null stream.
 */
package com.ixvovex.pro.storage.retriever;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.storage.FileRetrieverSkeleton;
import com.ixvovex.pro.common.files.TransferLogHelper;
import com.ixvovex.pro.data.i18n.MessageSupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic FileRetriever base on an input stream.
 */
public abstract class FileRetrieverAbstract extends FileRetrieverSkeleton {
	private final Logger logger = LoggerFactory.getLogger(FileRetrieverAbstract.class);

	private final String fileName;
	private final InputStream inputStream;
	private final long length;
	private final int bufferSize;
	private byte[] byteBuffer;
	/**
	 * Taken at construction, so the speed logged in Close covers the whole span from creation to
	 * close.
	 */
	private final long startTime = System.nanoTime();

	FileRetrieverAbstract(String fileName, InputStream inputStream, long length, int bufferSize) {
		super();
		this.fileName = fileName;
		this.inputStream = inputStream;
		this.length = length;
		this.bufferSize = bufferSize;

		logger.debug("Created a FileRetriever {} with buffer size {}", fileName, bufferSize);
	}

	@Override
	public long GetSize() {
		return length;
	}

	@Override
	public String GetName() {
		return fileName;
	}

	@Override
	public byte[] NextBytes() throws UserException {
		logger.trace("Reading next bytes for '{}'", fileName);
		// Allocated lazily on the first read and released again in Close.
		if (byteBuffer == null) {
			byteBuffer = new byte[bufferSize];
		}

		try {
			int nRead = inputStream.read(byteBuffer);
        	logger.trace("inputStream returned {} bytes while requested for {}", nRead, byteBuffer.length);
			// A full read returns the shared buffer itself, so the caller must consume it before
			// calling again. A short read of 3 bytes with bufferSize 8 returns a fresh 3-byte
			// copy. A read of 0 or -1 (end of stream) returns an empty array.
			if (nRead == bufferSize)
				return byteBuffer;
			else if (nRead < 1)
				return new byte[0];
			else {
				return Arrays.copyOf(byteBuffer, nRead);
			}
		}
		catch (Exception e) {
			throw new UserException(MessageSupport.Message.PROMSG_FILE_RETRIEVE_FAILED.getCode(),
					"Error while reading " + fileName + ": " + e.getMessage(),
					e);
		}
	}

	@Override
	public void Close() throws UserException {
		if (hasValidObjectID()) {
			TransferLogHelper.logTransferSpeed(fileName, startTime, length);
			deactivate();
		}

		byteBuffer = null;
		try {
			if (inputStream != null)
				inputStream.close();
		}
		catch (IOException e) {
			throw new UserException(
					MessageSupport.Message.PROMSG_FILE_RETRIEVE_FAILED.getCode(),
					"Error while closing " + fileName + ": " + e.getMessage(),
					e
			);
		}
	}

}
