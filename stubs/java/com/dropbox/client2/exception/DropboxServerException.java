// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
package com.dropbox.client2.exception;

/** An error answer with its HTTP status code in {@link #error} and its text in {@link #body}. */
public class DropboxServerException extends DropboxException {

    public static final int _304_NOT_MODIFIED = 304;
    public static final int _401_UNAUTHORIZED = 401;
    public static final int _403_FORBIDDEN = 403;
    public static final int _404_NOT_FOUND = 404;
    public static final int _406_NOT_ACCEPTABLE = 406;
    public static final int _415_UNSUPPORTED_MEDIA = 415;
    public static final int _507_INSUFFICIENT_STORAGE = 507;

    public static class Body {
        /** The error text. */
        public String error;
        /** A message meant for the user, or null. */
        public String userError;
    }

    public final int error;
    public final Body body = new Body();

    public DropboxServerException(int error, String message) {
        super(error + " " + message);
        this.error = error;
        body.error = message;
    }
}
