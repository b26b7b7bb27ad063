package com.ixvovex.pro.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

//@formatter:off
/**
 * Extracts a native library from the classpath and loads it. The library is looked up as the resource
 * <pre>
 * lib/&lt;OSType&gt;/&lt;ArchType&gt;/&lt;mapped library name&gt;
 * </pre>
 * and copied into the directory given by the system property java.library.tmpdir (default: tmplib).
 */
//@formatter:on
public class NativeLoader {
    /**
     * Cached by getJniDir, so one loader instance always writes into the same directory.
     */
    private File jniDir = null;

    /**
     * Extracts the given library to the JNI working directory and loads it.
     * Best called from a static initializer so that the library is loaded only once.
     * @param libname
     */
    public static void loadLibrary(String libname) {
        // Each call makes a fresh loader and copies the library again, overwriting any existing
        // file of the same name.
        try {
            NativeLoader nl = new NativeLoader();
            File lib = nl.extractJni(libname);
            // System.load needs an absolute path; a relative tmplib would otherwise resolve
            // against the working directory.
            System.load(lib.getAbsolutePath());
        } catch (IOException ex) {
            // Wrapped unchecked so the method can be called from a static initializer; a load
            // failure there surfaces as an initializer error.
            throw new RuntimeException("NativeLoader.loadLibrary", ex);
        }
    }

    /**
     * This will create the directory if it does not exist or throw an IOException.
     * The path will not be null. The location is defined by the system property
     * java.library.tmpdir, default tmplib.
     */
    File getJniDir() throws IOException {
        // The property is read only once per instance; later changes do not move an existing
        // loader.
        if (jniDir == null) {
            jniDir = new File(System.getProperty("java.library.tmpdir", "tmplib"));
        }
        if (!jniDir.exists()) {
            // mkdirs returning false with the directory present (created concurrently) still
            // throws here.
            if (!jniDir.mkdirs()) {
                throw new IOException("Unable to create JNI library working directory " + jniDir);
            }
        }
        return jniDir;
    }

    /**
     * 
     * @param libname
     * @return
     */
    File extractJni(String libname) throws IOException {
        // Determine the name of the JNI library
        String mappedlib = System.mapLibraryName(libname);

        // Determine which platform is in use and what architecture
        NativeCheck.OSType osType = NativeCheck.getOperatingSystemType();
        // With an unrecognised OS or architecture the path contains "Other", so the lookup fails
        // unless such a resource directory exists.
        NativeCheck.ArchType archType = NativeCheck.getArchitectureType();

        // Resource paths use "/" on every OS; for example "foo" on 64-bit Linux becomes
        // lib/Linux/amd64/libfoo.so.
        String sourcePath = "lib";
        sourcePath += "/" + osType.toString();
        sourcePath += "/" + archType.toString();
        sourcePath += "/" + mappedlib;

        // Retrieve entry from package and copy to temp file.
        return extractResource(sourcePath, mappedlib);
    }

    File extractResource(String resourcename, String outputname) throws IOException {
        // Resolved through the context class loader, so the thread calling loadLibrary determines
        // which classpath is searched.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcename)) {
            if (in == null) {
                throw new IOException("Unable to find library " + resourcename + " on classpath");
            }
            // The file keeps the mapped name without the platform directories, so two platforms
            // share one output name.
            File outfile = new File(getJniDir(), outputname);
            try (OutputStream out = new FileOutputStream(outfile)) {
                // The output stream closes before the file is returned, so the full content is
                // written before System.load reads it.
                copy(in, out);
            }
            return outfile;
        }
    }

    /**
     * Copies the input stream to the output stream.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] tmp = new byte[8192]; // 8K
        int len = 0;
        // Stops at -1 (end of stream); a zero-byte read would also end the copy.
        while ((len = in.read(tmp)) > 0) {
            out.write(tmp, 0, len);
        }
    }
}
