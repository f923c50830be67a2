// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
package com.dropbox.client2.exception;

/** Thrown when a call is made on a session that holds no access token. */
public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException() {
        super("This client is not linked to a Dropbox account");
    }
}
