// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
package com.dropbox.client2.exception;

/** An interrupted transfer (never raised by the local folder). */
public class DropboxPartialFileException extends DropboxException {
}
