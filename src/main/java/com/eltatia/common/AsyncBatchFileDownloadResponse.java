/*
 * Callback for a batch download: per-file progress keyed by UUID, then one overall success flag.
 */
package com.eltatia.common;

import java.util.UUID;

public interface AsyncBatchFileDownloadResponse {
    void fileDownloadProgress(UUID downloadID, long downloadProgress, long maxDownloadProgress);
    void batchFileDownloadFinished(boolean success);
}
