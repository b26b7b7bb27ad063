/*
 * Callback reporting whether a storage operation succeeded or failed.
 */
package com.ixvovex.pro.common.files;

public interface StorageCompletionHandler {
    void onSuccess();
    void onFail(Exception ex);
}
