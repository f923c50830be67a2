// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
package com.dropbox.client2.exception;

import java.io.IOException;

/** Reading or writing the data failed. */
public class DropboxIOException extends DropboxException {

    public DropboxIOException(IOException cause) {
        super(cause);
    }
}
