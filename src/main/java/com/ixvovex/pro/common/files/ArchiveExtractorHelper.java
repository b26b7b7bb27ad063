/*
 * Extracts an archive with 7-Zip-JBinding into an output directory, optionally limited to named
 * files. The static extract builds a helper for one archive and directory pair. The instance
 * extract checks that the archive is readable, makes sure the output directory exists, then opens
 * the archive through a RandomAccessFile and hands a callback to the native extraction. The
 * callback holds state for one entry at a time (index, folder flag, open output stream), so
 * entries are handled one after another. Failures are wrapped into ExtractionException.
 */
package com.ixvovex.pro.common.files;

import com.ixvovex.pro.exceptions.ExtractionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.sf.sevenzipjbinding.ExtractAskMode;
import net.sf.sevenzipjbinding.ExtractOperationResult;
import net.sf.sevenzipjbinding.IArchiveExtractCallback;
import net.sf.sevenzipjbinding.IInArchive;
import net.sf.sevenzipjbinding.ISequentialOutStream;
import net.sf.sevenzipjbinding.PropID;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.SevenZipException;
import net.sf.sevenzipjbinding.impl.RandomAccessFileInStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extraction helper class using 7zip
 *
 */
public class ArchiveExtractorHelper {

    private final Logger LOG = LoggerFactory.getLogger(getClass());

    private File archive;

    private File outputDirectoryFile;


    /**
     * Convenience entry point. filesToExtract are matched case-insensitively against entry paths,
     * and passing none leaves the index array null.
     */
    public static void extract(String archive, String outputDirectory, String... filesToExtract) throws ExtractionException {
        new ArchiveExtractorHelper(new File(archive), new File(outputDirectory)).extract(filesToExtract);
    }

    ArchiveExtractorHelper(File archive, File outputDirectoryFile) {
        this.archive = archive;
        this.outputDirectoryFile = outputDirectoryFile;
    }


    /**
     * The archive is validated before the output directory is prepared, so a missing or unreadable
     * archive leaves no new directory behind.
     */
    void extract(String... filesToExtract) throws ExtractionException {
        checkArchiveFile();
        prepareOutputDirectory();
        extractAllArchive(filesToExtract);
    }

    /**
     * An existing non-empty directory is only logged, and extracted files overwrite existing ones
     * because FileOutputStream truncates. If the path exists but is not a directory, list()
     * returns null and requireNonNull throws NullPointerException. The result of mkdirs is not
     * checked here; a failure shows up later in createDirectory or when the file is opened.
     */
    private void prepareOutputDirectory() {
        if (!outputDirectoryFile.exists()) {
            outputDirectoryFile.mkdirs();
        } else {
            if( Objects.requireNonNull(outputDirectoryFile.list()).length != 0) {
                LOG.info("Output directory not empty: " + outputDirectoryFile.getAbsolutePath());
            }
        }
    }

    private void checkArchiveFile() throws ExtractionException {
        if (!archive.exists()) {
            throw new ExtractionException("Archive file not found: " + archive);
        }
        if (!archive.canRead()) {
            throw new ExtractionException("Can't read archive file: {}" + archive);
        }
    }


    /**
     * Receives the 7-Zip callbacks for one extraction run. The fields describe only the entry most
     * recently passed to getStream, and setOperationResult reads them, so it reports on that
     * entry.
     */
    private class ExtractCallback implements IArchiveExtractCallback {

        private IInArchive inArchive;
        private int index;
        private Boolean skipExtraction;
        private OutputStream outputStream;
        private File file;
        /**
         * Resolved once, so every entry's canonical path is compared with the same resolved
         * directory, with symlinks followed.
         */
        private final String canonicalDestinationDirPath;

        ExtractCallback(IInArchive inArchive) {
            this.inArchive = inArchive;
            try {
                // An IOException here becomes an unchecked IllegalArgumentException, which is not
                // caught by extractArchive's SevenZipException handler and so is not wrapped.
                this.canonicalDestinationDirPath = outputDirectoryFile.getCanonicalPath();
            } catch (IOException ex) {
                throw new IllegalArgumentException("Could not get path for " + outputDirectoryFile.getPath());
            }
        }

        public void setTotal(long total) {
        }

        public void setCompleted(long completeValue) {
        }

        public ISequentialOutStream getStream(int index, ExtractAskMode extractAskMode) throws SevenZipException {
            // Closes the previous file entry's stream before the state for the new index is set;
            // without this each extracted file would stay open.
            closeOutputStream();
            this.index = index;
            // Folder entries never receive data: they only get a directory and no stream.
            skipExtraction = (Boolean) inArchive.getProperty(index, PropID.IS_FOLDER);

            String path = (String) inArchive.getProperty(index, PropID.PATH);
            file = new File(outputDirectoryFile, path);

            try {
                String canonicalDestinationFile = file.getCanonicalPath();
                // Rejects entries that resolve outside the output directory. For example, with
                // output /out, an entry '../etc/x' canonicalizes to /etc/x and fails. Appending
                // the separator stops /out2/x from passing as inside /out, and an entry that
                // resolves to /out itself is rejected too.
                if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
                    throw new SevenZipException("Entry is outside of the target dir: " + path);
                }
            } catch (IOException ex) {
                throw new SevenZipException("Could not get path for " + path);
            }
            // Only EXTRACT mode writes files. Other ask modes still create directories for folder
            // entries, but they return null, so no data is written.
            if (extractAskMode == ExtractAskMode.EXTRACT) {
                createDirectory(file.getParentFile());
                if (skipExtraction) {
                    createDirectory(file);
                } else {
                    try {
                        outputStream = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new SevenZipException("Error opening file: " + file.getAbsolutePath(), e);
                    }
                    // Reports the whole chunk as consumed, since write either stores every byte or
                    // throws.
                    return data -> {
                        try {
                            outputStream.write(data);
                        } catch (IOException e) {
                            throw new SevenZipException("Error writing to file: " + file.getAbsolutePath());
                        }
                        return data.length;
                    };
                }
            } else {
                if (skipExtraction) {
                    createDirectory(file);
                }
            }
            return null;
        }

        /**
         * A false result from mkdirs is an error only if the directory still does not exist
         * afterwards.
         */
        private void createDirectory(File parentFile) throws SevenZipException {
            if (!parentFile.exists() && !parentFile.mkdirs()) {
                throw new SevenZipException("Error creating directory: " + parentFile.getAbsolutePath());
            }
        }

        private void closeOutputStream() throws SevenZipException {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    throw new SevenZipException("Error closing file: " + file.getAbsolutePath());
                }
            }
        }

        public void prepareOperation(ExtractAskMode extractAskMode) {
        }

        /**
         * Folder entries are skipped. For a file, any result other than OK aborts the whole
         * extraction, naming the entry's path, which is read again from the archive by the stored
         * index.
         */
        public void setOperationResult(ExtractOperationResult extractOperationResult) throws SevenZipException {
            if (skipExtraction) {
                return;
            }
            if (extractOperationResult != ExtractOperationResult.OK) {
                String path = (String) inArchive.getProperty(index, PropID.PATH);
                throw new SevenZipException("Extraction error: " + path);
            }
        }
    }

    private void extractAllArchive(String... files) throws ExtractionException {
        // try-with-resources closes the RandomAccessFile even when extractArchive throws. An
        // IOException that is not FileNotFoundException can only come from that close.
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(archive, "r")) {
            extractArchive(randomAccessFile, files);
            LOG.trace("succesfully extracted archive to {}", archive);
        } catch (FileNotFoundException ex) {
            throw new ExtractionException("File not found", ex);
        } catch (IOException e) {
            throw new ExtractionException("Error closing archive file", e);
        }
    }

    private int[] transformFileNamesToIndexes(IInArchive inArchive, String... fileNames) throws SevenZipException {
        // No names means null indexes. Otherwise each name is matched to the first non-folder
        // entry with that path, ignoring case. Unmatched names are dropped silently, and a name
        // given twice yields its index twice. Example: names {"A.txt","missing"} with entries 0
        // 'docs' (folder) and 1 'a.txt' give [1].
        if (fileNames == null || fileNames.length == 0) {
            return null;
        }

        int numberOfItems = inArchive.getNumberOfItems();
        List<Integer> itemsToExtract = new ArrayList<>();
        for (String fileName : fileNames) {
            int i = 0;
            while( i < numberOfItems){
                if (!((Boolean)inArchive.getProperty(i, PropID.IS_FOLDER)) && fileName.equalsIgnoreCase((String) inArchive.getProperty(i, PropID.PATH))) {
                    itemsToExtract.add(i);
                    break;
                }
                i++;
            }
        }
        int j = 0;
        int[] filesToExtract = new int[itemsToExtract.size()];
        for (Integer index : itemsToExtract) {
            filesToExtract[j++] = index;
        }
        return filesToExtract;
    }

    private void extractArchive(RandomAccessFile randomAccessFile, String... files) throws ExtractionException {
        boolean success = false;
        IInArchive inArchive;
        int[] filesToExtract;
        try {
            // A null format lets 7-Zip-JBinding detect the archive type from its content.
            inArchive = SevenZip.openInArchive(null, new RandomAccessFileInStream(randomAccessFile));
            filesToExtract = transformFileNamesToIndexes(inArchive, files);
        }
        catch (SevenZipException e) {
            throw new ExtractionException("Error opening archive", e);
        }
        try {
            ExtractCallback callback = new ExtractCallback(inArchive);
            inArchive.extract(filesToExtract, false, callback);
            // The last file entry is not followed by another getStream, so its stream is closed
            // here.
            callback.closeOutputStream();
            success = true;
        } catch (SevenZipException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("Error extracting archive '").append(archive).append("': ").append(e.getMessage());
            if (e.getCause() != null) {
                builder.append(" (").append(e.getCause().getMessage()).append(')');
            }
            throw new ExtractionException(builder.toString(), e);
        } finally {
            try {
                inArchive.close();
            } catch (SevenZipException e) {
                // A close failure is raised only after a successful extraction. Otherwise it is
                // swallowed, so it does not replace the extraction error that is already being
                // thrown.
                if (success) {
                    throw new ExtractionException("Error closing archive", e);
                }
            }
        }
    }

}
