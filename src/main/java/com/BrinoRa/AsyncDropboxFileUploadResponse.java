package com.BrinoRa;

/**
 * The interface for the Dropbox Upload File feature<br>.
 */
public interface AsyncDropboxFileUploadResponse {
    /**
     * Called periodically with the current progress and total file size
     * @param progress - The progress
     * @param total - The total number of bytes to upload
     */
    void progressUpdate(long progress, long total);

    /**
     * Called when the Dropbox file has completed uploading.
     * @param success - Returns true if the upload is successful
     * @param errorString - If the upload was not successful, this variable contains the error string
     */
    void fileUploadFinished(boolean success, String errorString);
}
