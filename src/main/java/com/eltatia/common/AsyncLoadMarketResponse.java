/*
 * Callback for loading a market definition: download progress, a switch to indeterminate progress,
 * and a final result with failure code and reason.
 */
package com.eltatia.common;

import com.model.MINMarketDefinition;

public interface AsyncLoadMarketResponse {
    void marketLoadResponse(MINMarketDefinition market, boolean success, int failureCode, String failureReason);
    void updateMarketDownloadProgress(int progress);
    void setProgressTypeToIndeterminate(boolean indeterminate);
}
