package com.ixvovex.pro.common.files;

import com.azure.storage.blob.BlobContainerClient;

import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Azure Storage helper interface for operations related to blob storage.
 *
 */
public interface IAzureStorageHelper {

  /**
   * Normalize a file path so that it can be used as an Azure blobpath name:
   * - remove the dataDirectory prefix
   * - replace backslashes (on windows) with slashes
   * - convert to lowercase
   * - prevent dots at the end of a pathpart
   */
  String blobPath(String fileName);

  /**
   * Normalize a directory path so that it can be used as an Azure blobpath name.
   * Result ends with a slash.
   */
  String blobPathForDirectory(String fileName);

  /**
   * Create a readonly SAS url for a blob
   * @param fileName file to be accessed
   * @param secondsToExpire url is valide for at least the given number of seconds
   * @return url
   */
  String createSasURL(String fileName, long secondsToExpire);

  /**
   * Create a SAS url for a blob including write permission if wanted
   * @param fileName file to be accessed
   * @param withWritePermission url allows writing
   * @param secondsToExpire url is valide for at least the given number of seconds
   * @return url
   */
  String createSasURL(String fileName, boolean withWritePermission, long secondsToExpire);

  /**
   * Create an AppendBlob in azure
   */
  void createAppendBlob(String fileName);

  /**
   * Upload a file to azure blob storage
   */
  void uploadFile(String destination, InputStream inputStream, long length);

  /*
   * Retry an action on blobstorage.
   * It may use the current blobcontainerclient to perform the action.
   * If the action fails, a new blobcontainerclient is created and the action is performed again.
   */
  void retryWithNewBCC(String name, Consumer<BlobContainerClient> action);
}
