package com.ixvovex.pro.common.files;

import com.ixvovex.pro.armi.storage.IFileRetriever;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.storage.retriever.FileRetrieverAbstract;

import org.springframework.scheduling.annotation.Async;

/**
 * Extends FileService with renaming, retriever creation, size lookup and file retrieval, which may
 * run asynchronously.
 */
public interface StorageFileService extends FileService {
	void renameDirectory(String directoryName, String newName) throws ServiceException;
	
	FileRetrieverAbstract createFileRetriever(String path) throws ServiceException;

	@Async
	default void retrieveFileAsync(String destination, IFileRetriever retriever,
			StorageCompletionHandler completionHandler,
			ExecutionContext context
			) {
		try {
			ExecutionContextManager.startContext(context);
			retrieveFile(destination, retriever, completionHandler);
		} finally {
			ExecutionContextManager.endContext();
		}
		
	}

	void retrieveFile(String destination, IFileRetriever retriever, StorageCompletionHandler completionHandler);

	long getFileSize(String fileName);

	void retrieveFile(String fileToUpload, String destination) throws ServiceException;
}
