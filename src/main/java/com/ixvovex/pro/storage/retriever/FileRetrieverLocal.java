package com.ixvovex.pro.storage.retriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Generic FileRetriever based on a local file.
 */
public class FileRetrieverLocal extends FileRetrieverAbstract {

    /**
     * <p>Constructor for FileRetrieverLocal.</p>
     *
     * @param file a {@link java.io.File} object.
     * @param bufferSize a int.
     * @throws java.io.FileNotFoundException if any.
     */
    public FileRetrieverLocal(File file, int bufferSize) throws FileNotFoundException {
        // The size is taken when the retriever is built; file.length() returns 0 for a missing
        // file, but FileInputStream then throws first.
        super(file.getName(), new FileInputStream(file), file.length(), bufferSize);
    }
}
