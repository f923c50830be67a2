package com.BrinoRa;

/**
 * The interface for the Dropbox Download File feature<br>.
 */
public interface AsyncDropboxFileDownloadResponse {

    /**
     * Called periodically with the current progress and total file size
     * @param progress - The progress
     * @param total - The total number of bytes to download
     */
    void progressUpdate(long progress, long total);

    /**
     * Called when the Dropbox file has completed downloading.
     * @param success - Returns true if the download is successful
     * @param fileOnDevice - The location of the downloaded file
     * @param thumbNailOnDevice - The location of the thumbnail image
     * @param errorString - If the download was not successful, this variable contains the error string
     */
    void fileDownloadFinished(boolean success, String fileOnDevice, String thumbNailOnDevice, String errorString);
}
