/*
 * Callback signalling whether the initialisation of globals succeeded or failed.
 */
package com.eltatia.common;

public interface AsyncInitGlobalsCompleteResponse {
    void globalsInitialized(boolean success);
}
