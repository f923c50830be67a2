/*
 * Callback whose single method signals that the user was notified.
 */
package com.eltatia.common;

public interface AsyncAlertUserResponse {
    void userNotified();
}
