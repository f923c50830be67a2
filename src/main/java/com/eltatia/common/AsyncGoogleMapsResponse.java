/*
 * Callback for a maps call: interim status updates, then a final success flag and message.
 */
package com.eltatia.common;

public interface AsyncGoogleMapsResponse {
    void googleMapsCallUpdate(int status, String msg);
    void googleMapsCallFinished(boolean success, String msg);
}
