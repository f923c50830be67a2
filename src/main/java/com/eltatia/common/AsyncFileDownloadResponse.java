/*
 * Callback for one download identified by UUID: progress counts, then completion with success plus
 * source and destination paths.
 */
package com.eltatia.common;

import java.util.UUID;

public interface AsyncFileDownloadResponse {
    void fileDownloadFinished(UUID downloadID, boolean success, String sourcePath, String destinationPath);
    void fileDownloadProgress(UUID downloadID, long downloadProgress, long maxDownloadProgress);
}
