/*
 * Callback reporting a JSON file download's success, its file version and local path.
 */
package com.eltatia.common;

public interface AsyncJSONFileVersionLoadResponse {
    void downloadJSONFileFinished(boolean success, int fileVersion, String filePath);
}
