/*
 * Callback reporting whether an update of market assets succeeded or failed.
 */
package com.eltatia.common;

public interface AsyncMarketAssetsUpdateResponse {
    void assetsUpdated(boolean success);
}
