/*
 * Runs one Dropbox metadata request for a path on a background thread and reports the outcome to
 * an AsyncDropboxDirectoryListingResponse. The constructor captures the path, the delegate and the
 * shared API client. doInBackground fills the entry list or the error message. onPostExecute, on
 * the UI thread, hands both to directoryListing along with the success flag.
 */
package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;

import java.util.ArrayList;

public class DropboxDirectoryListingAsyncTask extends AsyncTask<Void, Long, Boolean> {
	protected static final String TAG =  DropboxDirectoryListingAsyncTask.class.getSimpleName();	
	private static final String IMAGE_FILE_NAME = "mi_image.png";
	
	private Context mContext;
	private final DropboxAPI<?> mApi;
	private String mPathToDirectoryInDropbox = null;

	private AsyncDropboxDirectoryListingResponse delegate = null;
	
	// Variables to be passed back to the delegate
	private String mErrorMsg;
	private ArrayList<DropboxAPI.Entry> mDirectoryEntries;
    private boolean mCanceled;   
    
    public DropboxDirectoryListingAsyncTask(Context context, String pathToDirectoryInDropbox, AsyncDropboxDirectoryListingResponse responseDelegate){
    	mContext = context.getApplicationContext();     		
		mPathToDirectoryInDropbox = pathToDirectoryInDropbox;
		delegate = responseDelegate;
		mApi = Dropbox.getSharedInstance().mDBApi;      
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mCanceled) {
            return false;
        }
		
		try {
			// Get directory listing			
			DropboxAPI.Entry targetDir = mApi.metadata(mPathToDirectoryInDropbox, 1000, null, true, null);
			
			// A null entry fails without setting mErrorMsg, so the delegate gets false with a null
			// message and a null list.
			if (targetDir == null){
				return false;
			}
			
			mDirectoryEntries = new ArrayList<DropboxAPI.Entry>();
			
			// A path naming a file yields a one-element list holding its own entry. A directory
			// yields the children that the request returned, with up to 1000 requested and
			// contents included.
			if (!targetDir.isDir){
				mDirectoryEntries.add(targetDir);
			} else {
				for (DropboxAPI.Entry entry : targetDir.contents){
					mDirectoryEntries.add(entry);
				}				
			}			
			
			return true;
		} 
		catch (DropboxException e) {
            // Unknown error
			e.printStackTrace();
			mErrorMsg = e.getMessage();
        } 
		// Reached only after a DropboxException, which is printed and passed on as mErrorMsg.
		return false;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {		
		// Without a delegate the result is dropped; on failure the entry list and the message may
		// each be null.
		if (delegate != null)
			delegate.directoryListing(result, mDirectoryEntries, mErrorMsg);
    }
}
