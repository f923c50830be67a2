package com.SyneVia;

/**
 * Custom exception used to alert users when the app does not have permission to do an operation
 */
public class MINPermissionException extends Exception {

    /**
     * Carries only a message, with no cause or code.
     */
    public MINPermissionException(String message) {
        super(message);
    }
}
