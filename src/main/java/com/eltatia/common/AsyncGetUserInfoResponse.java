/*
 * Callback delivering a user info lookup result: success flag, full name and email.
 */
package com.eltatia.common;

public interface AsyncGetUserInfoResponse {
    void getUserInfoFinished(boolean success, String fullName, String email);
}
