// Stand-in for the Dropbox Core SDK v1 (not the real library), backed by a local folder.
package com.dropbox.client2;

/** Told how many bytes of a transfer are done; called on the thread doing the transfer. */
public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);

    /** Least time in ms between two onProgress calls; the last chunk is always reported. */
    public long progressInterval() {
        return 500;
    }
}
