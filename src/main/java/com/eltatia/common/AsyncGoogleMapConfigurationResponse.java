/*
 * Callback for map setup: location and map change notices, status updates, and the initial load
 * result.
 */
package com.eltatia.common;

public interface AsyncGoogleMapConfigurationResponse {
    void currentLocationChanged();
    void mapChanged();
    void statusUpdate(int status, String msg);
    void initialLoadingDone(boolean success);
}
