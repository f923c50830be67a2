/*
 * Runs a Dropbox search for a string under a path on a background thread. The constructor captures
 * the path, the query, the delegate and the shared API client. doInBackground stores either a
 * copied result list or an error message. onPostExecute hands both, with the success flag, to the
 * delegate's directoryListing method.
 */
package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches under a path for a string and reports matches through the same directory-listing
 * callback as DropboxDirectoryListingAsyncTask.
 */
public class DropboxSearchAsyncTask extends AsyncTask<Void, Long, Boolean> {
	protected static final String TAG =  DropboxSearchAsyncTask.class.getSimpleName();	
	private static final String IMAGE_FILE_NAME = "mi_image.png";
	
	private Context mContext;
	private final DropboxAPI<?> mApi;
	private String mPathToDirectoryInDropbox = null;
	private String mSearchString = null;

	private AsyncDropboxDirectoryListingResponse delegate = null;
	
	// Variables to be passed back to the delegate
	private String mErrorMsg;
	private ArrayList<DropboxAPI.Entry> mReturnResults;
	private List<DropboxAPI.Entry> mSearchResults;
    private boolean mCanceled;   
        
    public DropboxSearchAsyncTask(Context context, String pathToDirectoryInDropbox, String searchString, AsyncDropboxDirectoryListingResponse responseDelegate){
    	mContext = context.getApplicationContext();     		
		mPathToDirectoryInDropbox = pathToDirectoryInDropbox;
		mSearchString = searchString;
		delegate = responseDelegate;
		mApi = Dropbox.getSharedInstance().mDBApi;      
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mCanceled) {
            return false;
        }
		
		try {
			// search files			
			mSearchResults = mApi.search(mPathToDirectoryInDropbox, mSearchString, 1000, false);
		
			// The search asks for at most 1000 matches and leaves out deleted entries. A null
			// result fails with the message below.
			if (mSearchResults == null){
				mErrorMsg = "Entry is NOT a directory, but a file: " + mPathToDirectoryInDropbox;			
				return false;
			}			
			
			// The matches are copied into an ArrayList because the delegate takes that type while
			// search returns a List. No matches still counts as success and gives an empty list,
			// not null.
			mReturnResults = new ArrayList<DropboxAPI.Entry>();
			
			for (DropboxAPI.Entry entry : mSearchResults){
				mReturnResults.add(entry);
			}				
									
			return true;
		} 
		catch (DropboxException e) {
            // Unknown error
			e.printStackTrace();
			// The message comes straight from the exception, and mReturnResults stays null on this
			// path.
			mErrorMsg = e.getMessage();
        } 
		// Reached only after a DropboxException, which is printed and passed on as mErrorMsg.
		return false;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {		
		// Without a delegate the outcome is discarded; on failure the delegate receives a null
		// list.
		if (delegate != null)
			delegate.directoryListing(result, mReturnResults, mErrorMsg);
    }
}
