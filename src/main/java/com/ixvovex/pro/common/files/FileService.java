/*
 * Contract for existence and writability checks, directory creation with a permission string, and
 * deletion of a file or directory in the background.
 */
package com.ixvovex.pro.common.files;

import com.ixvovex.pro.exceptions.ServiceException;

import java.io.IOException;

import org.springframework.scheduling.annotation.Async;

public interface FileService {
	
	boolean fileOrDirectoryExists(String fileName) throws IOException, ServiceException;

	void createDirectoryIfNotExists(String dirName, String permissionString) throws IOException, ServiceException;

	boolean canWrite(String fileName) throws IOException, ServiceException;

	@Async
	void removeFileOrDirectoryAsync(String fullPath);
}
