package com.BrinoRa;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxParseException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.eltatia.common.LoadData;
import com.model.MINAppConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Downloads one Dropbox file through a fixed cache file, copies it into the current market custom
 * content directory, then fetches a JPEG thumbnail when Dropbox reports one.
 */
public class DropboxDownloadFileAsyncTask extends AsyncTask<Void, Long, Boolean> {
	
	protected static final String TAG =  DropboxDownloadFileAsyncTask.class.getSimpleName();	
	private static final String IMAGE_FILE_NAME = "mi_image.png";
	
	private Context mContext;
	private final DropboxAPI<?> mApi;
	private String mPathToFileInDropbox = null;
	private String mPathToFileOnDevice = null;
	private String mPathToThumbOnDevice = null;

	private AsyncDropboxFileDownloadResponse delegate = null;
	
	// Variables to be passed back to the delegate
	private String mErrorMsg;
	private Long mFileLen;
    private boolean mCanceled;     
       
    public DropboxDownloadFileAsyncTask(Context context, String pathToFileInDropbox, AsyncDropboxFileDownloadResponse responseDelegate){
    	mContext = context.getApplicationContext();     		
		mPathToFileInDropbox = pathToFileInDropbox;
		delegate = responseDelegate;
		mApi = Dropbox.getSharedInstance().mDBApi;      
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (mCanceled) {
            return false;
        }
		
		// Metadata is requested for one entry without listing children, only to check that the
		// file exists and to read its name and thumbnail flag.
		try {
			// Get the metadata for the file
			DropboxAPI.Entry targetEntry = mApi.metadata(mPathToFileInDropbox, 1, null, false, null);

			if (targetEntry == null) {
				mErrorMsg = "No such file found: " + mPathToFileInDropbox;
				return false;
			}			
						
			// Download the file into the cache directory
			String path = mContext.getCacheDir().getAbsolutePath() + "/" + IMAGE_FILE_NAME;					
			
			// Every download goes through the same cache file name, so any leftover copy is
			// removed before writing.
			File file = new File(path);
			if (file.exists()){
				file.delete();
			}

			FileOutputStream fos = null;

			// Try creating a local file to store the image in the Dropbox
			try {
				fos = new FileOutputStream(path);
			} catch (FileNotFoundException e) {
				mErrorMsg = "Couldn't create a local file to store the image";
				return false;
			}
			
			mFileLen = targetEntry.bytes;

			// onProgress is called from the download inside doInBackground, not on the UI thread,
			// at most about every 500 ms. The cache file is closed whether or not the download
			// succeeds.
			try {
				mApi.getFile(mPathToFileInDropbox, null, fos, new ProgressListener(){
					@Override
					public long progressInterval() {
						return 500;
					}

					@Override
					public void onProgress(long bytesDownloaded, long totalBytesOfFile) {					
						// Update the progress bar
						if (delegate != null)
							delegate.progressUpdate(bytesDownloaded, totalBytesOfFile);
					}});
			} finally {
				IOUtils.closeQuietly(fos);
			}
			
			// move the downloaded file to the directory defined for document cache
			
			if (file.exists()){
				// The local file takes the Dropbox file name, so an existing local file of that
				// name is replaced.
				String fileOnDevice = MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice + "/" + targetEntry.fileName();
				File targetFile = new File(fileOnDevice);
				
				if (targetFile.exists()){
					targetFile.delete();
				}
				
				// The cache copy is removed once copied, and mPathToFileOnDevice is set only after
				// the copy.
				LoadData.CopyFileToFile(file, targetFile);
				file.delete();				
				mPathToFileOnDevice = fileOnDevice;	
				
				// From here on, thumbnail problems still return true because the main file is
				// already in place; mErrorMsg then carries the thumbnail error alongside success.
				if (targetEntry.thumbExists){
					// For example, "report.pdf" gives "report_thumb.jpeg", both in the cache and
					// in the target directory.
					String thumbFileName = FilenameUtils.removeExtension(targetEntry.fileName()) + "_thumb.jpeg";
					String pathToThumbOnDevice = mContext.getCacheDir().getAbsolutePath() + "/" + thumbFileName;	
					String thumbFileOnDevice = MINAppConfiguration.getSharedInstance().currentMarketCustomContentOnDevice + "/" + thumbFileName;
					
					File thumbFile= new File(pathToThumbOnDevice);
					if (thumbFile.exists()){
						thumbFile.delete();
					}

					FileOutputStream thumbFos = null;
					// Try creating a local file to store the thumbnail
					try {
						thumbFos = new FileOutputStream(pathToThumbOnDevice);
					} catch (FileNotFoundException e) {
						mErrorMsg = "Couldn't create a local file to store the thumbnail";
						return true;
					}
					
					try {
						// The thumbnail is requested as JPEG, best fit within 960x640.
						mApi.getThumbnail(mPathToFileInDropbox, thumbFos, DropboxAPI.ThumbSize.BESTFIT_960x640, DropboxAPI.ThumbFormat.JPEG, null);		
					
						if (thumbFile.exists()){
							File targetThumbFile = new File(thumbFileOnDevice);
							
							if (targetThumbFile.exists()){
								targetThumbFile.delete();
							}
							
							LoadData.CopyFileToFile(thumbFile, targetThumbFile);
							thumbFile.delete();			
							mPathToThumbOnDevice = thumbFileOnDevice;
							
							return true;
						}else{
							mErrorMsg = "Couldn't download the thumbnail";
							return true;
						}
						
					} catch (DropboxServerException e) {
						// Thumbnail request failed
						mErrorMsg = e.body.error;
						return true;
					} catch (DropboxException e) {
						// Network or parse error on the thumbnail; the main file is in place
						mErrorMsg = "Couldn't download the thumbnail";
						return true;
					} finally {
						IOUtils.closeQuietly(thumbFos);
					}									
				}else{
					// No thumbnail available
					return true;
				}				
			}else{
				mErrorMsg = "Couldn't download Dropbox file: " + mPathToFileInDropbox;
				return false;
			}	
			
		} catch (DropboxUnlinkedException e) {
			// "This client has been unlinked from the user's Dropbox
            // account."
			
		} catch (DropboxPartialFileException e) {
            // "The download was interrupted. It can be resumed..."
			mErrorMsg = "Download canceled";
        } catch (DropboxServerException e) {
            // "The server responded with an error."
			switch (e.error) {
                // No case changes the outcome; every server error continues to the message lookup
                // below.
                case DropboxServerException._304_NOT_MODIFIED:  
                	break;

                case DropboxServerException._401_UNAUTHORIZED:
                	break;

                case DropboxServerException._403_FORBIDDEN:
                	break;

                case DropboxServerException._404_NOT_FOUND:
                	break;

                case DropboxServerException._406_NOT_ACCEPTABLE:
                    // Too many entries to return.
                	break;

                case DropboxServerException._415_UNSUPPORTED_MEDIA:
                    // Can't be thumbnailed.
                	break;

                case DropboxServerException._507_INSUFFICIENT_STORAGE:
                	break;

                default:
            }

            // Prefers the user-facing message and falls back to the raw error text.
            mErrorMsg = e.body.userError;
            if (mErrorMsg == null) {
                mErrorMsg = e.body.error;
            }
        } catch (DropboxIOException e) {
            // "Network error."
        	mErrorMsg = "Network error.  Try again.";
        } catch (DropboxParseException e) {
            // "Dropbox error."
        	mErrorMsg = "Dropbox error.  Try again.";
        } catch (DropboxException e) {
            // "Unknown error"
        	mErrorMsg = "Unknown error.  Try again.";
        } 
		// Every caught exception ends here with false; an unlinked account leaves mErrorMsg null.
		return false;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {		
		// Paths that were never reached are passed as null.
		if (delegate != null)
			delegate.fileDownloadFinished(result, mPathToFileOnDevice, mPathToThumbOnDevice, mErrorMsg);
    }
}
