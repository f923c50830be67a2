package com.BrinoRa;

import com.dropbox.client2.DropboxAPI;

import java.util.ArrayList;

/**
 * The interface for the Dropbox request Directory Listing feature<br>.
 */
public interface AsyncDropboxDirectoryListingResponse {

    /**
     * Called when the request is completed. Gets the entries and the error message (if any)
     * @param success - True or False depending on the function result
     * @param directoryEntries - The entries in the Dropbox path (could be either folders or files or both).
     * @param errorString - The error message if the operation failed, null if successfull
     */
    void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString);
}
