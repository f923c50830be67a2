// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
package com.dropbox.client2.exception;

/** Base of the errors the Dropbox calls throw. */
public class DropboxException extends Exception {

    public DropboxException() {
    }

    public DropboxException(String message) {
        super(message);
    }

    public DropboxException(Throwable cause) {
        super(cause);
    }
}
