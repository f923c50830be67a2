/*
 * Runs one putFileOverwrite call in the background. It opens a stream over the device file and
 * passes File.length() as the size. Each progress callback goes straight to the delegate, and
 * onPostExecute hands the boolean result and any error text to fileUploadFinished.
 */
package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads one file from the device to the given Dropbox path, replacing a file already there.
 * Progress and the result are reported through the delegate.
 */
public class DropboxUploadFileAsyncTask extends AsyncTask<Void, Long, Boolean> {

	private final DropboxAPI<?> mApi;
	private String mPathToFileInDropbox;
	private String mPathToFileOnDevice;
	private AsyncDropboxFileUploadResponse delegate;
	/**
	 * Stays null after a successful upload. Only the two catch blocks set it, so
	 * fileUploadFinished gets true with null, or false with a message.
	 */
	private String mErrorMsg;

	public DropboxUploadFileAsyncTask(Context context, String pathToFileInDropbox, String fileOnDevice, AsyncDropboxFileUploadResponse responseDelegate) {
		mPathToFileInDropbox = pathToFileInDropbox;
		mPathToFileOnDevice = fileOnDevice;
		delegate = responseDelegate;
		mApi = Dropbox.getSharedInstance().mDBApi;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File file = new File(mPathToFileOnDevice);
		// A missing or unreadable file throws FileNotFoundException here, an IOException, so it
		// takes the first catch. Try-with-resources closes the stream after a DropboxException
		// too.
		try (FileInputStream inputStream = new FileInputStream(file)) {
			mApi.putFileOverwrite(mPathToFileInDropbox, inputStream, file.length(), new ProgressListener() {
				@Override
				public void onProgress(long bytesUploaded, long totalBytesOfFile) {
					delegate.progressUpdate(bytesUploaded, totalBytesOfFile);
				}
			});
			return true;
		} catch (IOException e) {
			mErrorMsg = "Couldn't read the file to upload: " + mPathToFileOnDevice;
		} catch (DropboxException e) {
			mErrorMsg = "Dropbox error.  Try again.";
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		delegate.fileUploadFinished(result, mErrorMsg);
	}
}
