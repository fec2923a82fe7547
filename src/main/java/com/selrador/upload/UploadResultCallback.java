/*
 * Reports an upload's outcome: the file id on success, or an error message.
 */
package com.selrador.upload;

public interface UploadResultCallback {
    void onSuccess(String fileId);

    void onError(String message);
}
