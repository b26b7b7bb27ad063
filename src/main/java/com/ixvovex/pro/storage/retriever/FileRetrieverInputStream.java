/*
 * Adapts a retriever to an InputStream by holding one chunk at a time and handing out its bytes
 * one by one, fetching the next chunk when the current one is used up. An empty chunk means end of
 * stream. Close closes the retriever only once and warns if the byte count differs from the
 * reported size.
 */
package com.ixvovex.pro.storage.retriever;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.storage.IFileRetriever;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * InputStream that reads its data from an IFileRetriever.
 */
public class FileRetrieverInputStream extends InputStream {
	private final Logger logger = LoggerFactory.getLogger(FileRetrieverInputStream.class);
	private final IFileRetriever fileRetriever;
	private final long expectedLength;
	private long bytesRead = 0;
	private byte[] byteBuffer = new byte[0];
	private boolean isOpen = true;
	private int offset = 0;

	public FileRetrieverInputStream(IFileRetriever fileRetriever) throws UserException, TimeOutException {
		this.fileRetriever = fileRetriever;
		this.expectedLength = fileRetriever.GetSize();
		logger.debug("Created FileRetrieverInputStream for {}", fileRetriever.GetName());
	}

	@Override
	public int read() throws IOException {
		if (!isOpen) {
			logger.warn("Trying to read from a stream that is already closed");
			return -1;
		}
		else if (offset == byteBuffer.length) {
			try {
				byteBuffer = fileRetriever.NextBytes();
				logger.trace("Got {} bytes", byteBuffer.length);
				offset = 0;
				if (byteBuffer.length == 0) {
					logger.trace("Got zero bytes from FileRetriever");
					return -1;
				}
			} catch (UserException | TimeOutException e) {
				String msg = "Could not read from file retriever";
				logger.error(msg, e);
				throw new IOException(msg, e);
			}
		}
		byte b = byteBuffer[offset];
		bytesRead++;
		offset++;
		// Masking maps the signed byte to 0..255, so that -1 stays reserved for end of stream.
		return b & 0xff;
	}

	@Override
	public void close() throws IOException {
		try {
			logger.trace("Closing...");
			byteBuffer = new byte[0]; // clear the buffer
			// Guarded so that a second close does not close the retriever again; later reads then
			// return -1.
			if (isOpen) {
				fileRetriever.Close();
				isOpen = false;
				if (bytesRead != expectedLength) {
					logger.warn("Expected {} bytes, read {}", expectedLength, bytesRead);
				}
			}
		} catch (UserException | TimeOutException e) {
			String msg = "Could not close file retriever";
			logger.error(msg, e);
			throw new IOException(msg, e);
		}
	}
}
