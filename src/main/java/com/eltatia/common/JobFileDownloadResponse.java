/*
 * Callback that receives the MINDownloadFileJob itself, both for download progress and for
 * completion.
 */
package com.eltatia.common;

public interface JobFileDownloadResponse {
    void fileDownloadProgress(MINDownloadFileJob job);
    void fileDownloadFinished(MINDownloadFileJob job);
}
