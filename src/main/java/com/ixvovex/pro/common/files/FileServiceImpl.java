/*
 * Implements these file operations on the local filesystem with java.io.File, java.nio and Commons
 * IO, as the primary FileService bean under the CLOUD profile. The existence and writability
 * checks are direct File calls. Directory creation branches on the operating system to apply the
 * permission string, and deletion logs its errors instead of throwing them.
 */
package com.ixvovex.pro.common.files;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.exceptions.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * File operations
 */
@Component("fileService")
@Primary
@Profile("CLOUD")
public class FileServiceImpl implements FileService {

    @Override
    public boolean fileOrDirectoryExists(String fileName) throws ServiceException {
        File path = new File(fileName);
        return path.exists();
    }
    @InjectLogger
    private Logger logger;
    @Override
    public void createDirectoryIfNotExists(String dirName,String permissionString) throws IOException, ServiceException {
        File dir = new File(dirName);
        if (dir.exists()) {
            if (dir.isDirectory()) {
                return;
            }
            throw new FileAlreadyExistsException(dirName + " exists but is not a directory");
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // in windows, create a new dir and setting permissions
            boolean success = dir.mkdirs();
            if (!success) {
                logger.error("Could not create {}", dirName);
            }
            // permission is in unix form; only its first 3 characters are used here
            if (permissionString != null && permissionString.length() > 2) {
                logger.trace("setting permissions for {}", dirName);
                // since in unix 'rwx' or '-' , look for 'r' or 'w' or 'x'
                boolean readable = permissionString.substring(0, 1).equalsIgnoreCase("r");
                boolean writable = permissionString.substring(1, 2).equalsIgnoreCase("w");
                boolean executable = permissionString.substring(2, 3).equalsIgnoreCase("x");
                boolean b = dir.setReadable(readable);
                logger.trace("read permissions set {}", b);
                b = dir.setWritable(writable);
                logger.trace("write permissions set {}", b);
                b = dir.setExecutable(executable);
                logger.trace("execute permissions set {}", b);
            }
        } else {
            // in unix-like perm-strings mean something. We accept strings like "rwxrwxr-x"
            Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permissionString);
            FileAttribute<Set<PosixFilePermission>> attr = PosixFilePermissions.asFileAttribute(perms);
            Files.createDirectories(Paths.get(dirName), attr);
        }
    }

    @Override
    public boolean canWrite(String fileName) throws ServiceException {
        File path = new File(fileName);
        return path.canWrite();
    }
    @Override
    public void removeFileOrDirectoryAsync(String fullPath) {
        try {
            if (fileOrDirectoryExists(fullPath)) {
                FileUtils.forceDelete(new File(fullPath));
            }
        } catch (IOException | ServiceException e) {
            logger.error("Could not delete " + fullPath, e);
        }
    }
}
