/*
 * Callback reporting that an app update test finished, with an id and message.
 */
package com.eltatia.common;

public interface AsyncAppUpdateResponse {
    void appUpdateTestFinished(int id, String msg);
}
