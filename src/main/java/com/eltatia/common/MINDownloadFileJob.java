/*
 * Runs one persisted, network-requiring background job that fetches a remote file through the
 * system DownloadManager and reports on the default EventBus. onAdded marks the job queued and
 * posts a start event. onRun calls downloadFile, waits for a background thread to finish, and
 * posts a finished event carrying FINISHED or FAILED. downloadFile enqueues the request, starts a
 * polling thread that publishes byte counts and re-enqueues failed downloads, and registers a
 * completion receiver that copies the result to fileOnDevice. The volatile flags carry completion
 * state from those threads back to onRun.
 */
package com.eltatia.common;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.modere.shifting_retail_usa.R;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class MINDownloadFileJob extends Job {
	private final String TAG = getClass().getSimpleName();

	/**
	 * Number of extra enqueues allowed after failed downloads; the third failure makes retryCount
	 * 3, which is greater than 2, so the job ends as failed.
	 */
	public static final int MAX_RETRY_COUNT = 2;
	
	/**
	 * Exposed to listeners through jobStatus: INITIALIZED in the constructor, QUEUED in onAdded,
	 * DOWNLOADING when onRun starts, then FINISHED or FAILED; onCancel also sets FAILED.
	 */
	public static enum JobStatus
	{
	    STATUS_INITIALIZED,
	    STATUS_QUEUED,
	    STATUS_DOWNLOADING,
	    STATUS_FINISHED,
	    STATUS_FAILED
	}
	
	/**
	 * Set true only by the completion handler after the content has been copied to fileOnDevice;
	 * onRun reads it once bInProcess drops.
	 */
	protected volatile boolean bFileDownloadedSuccessful = false;
	/**
	 * Keeps the polling thread looping; cleared by the completion handler when a broadcast matches
	 * the current download id.
	 */
	protected volatile boolean bDownloading = true;
	/**
	 * Holds onRun in its wait loop; cleared by the completion handler, by its exception path, or
	 * by the polling thread once retries run out.
	 */
	protected volatile boolean bInProcess = true;
	BroadcastReceiver receiver;
	/**
	 * Id from DownloadManager.enqueue, replaced on each retry so the receiver reacts only to the
	 * latest request, and set to -1 when retries are exhausted.
	 */
	protected long mDownloadManagerReference;
	
	public UUID jobGUID;
	public String itemGUID;
	/**
	 * Written by the polling thread from the download row just before each progress event, so
	 * listeners read them from the event's job.
	 */
	public long bytes_downloaded;
	public long bytes_total;

	public String fileName;
	public String fileOnServer;
	public String fileOnDevice;
    public JobStatus jobStatus;

	private String jobName;
    private static final int PRIORITY = 1;
    
	public MINDownloadFileJob(UUID jobGUID, String itemGUID, String fileName, String fileOnServer, String fileOnDevice)
	{
		// Persisted and network-bound, so the job queue keeps the job across restarts and runs it
		// only while a connection is available.
		super(new Params(PRIORITY).requireNetwork().persist());
	
		this.jobGUID = jobGUID;
		this.itemGUID = itemGUID;
		this.fileName = fileName;
		this.fileOnServer = fileOnServer;
		this.fileOnDevice = fileOnDevice;
		this.jobStatus = JobStatus.STATUS_INITIALIZED;
		
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			this.fileOnServer = this.fileOnServer.replace("https://", "http://");
		}
	}
	
	@Override public void onAdded() {
        // Job has been saved to disk and now it is queued in the JobManager.
    	jobStatus = JobStatus.STATUS_QUEUED;
        EventBus.getDefault().post(new EventFileDownloadStarted(this));
        
	}
	
	@Override
	public void onRun() throws Throwable {
    	jobStatus = JobStatus.STATUS_DOWNLOADING;
    	
		downloadFile();
		
		// downloadFile returns right after enqueuing, so the job's thread sleeps here in 2 s steps
		// until another thread clears bInProcess; an interrupt is only printed and waiting
		// continues.
		while (bInProcess)
		{
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (bFileDownloadedSuccessful == true)
	    	jobStatus = JobStatus.STATUS_FINISHED;
		else
	    	jobStatus = JobStatus.STATUS_FAILED;
		
        EventBus.getDefault().post(new EventFileDownloadFinished(this));
	}

	@Override	
	protected boolean shouldReRunOnThrowable(Throwable throwable) {
		// Any throwable from onRun asks the job queue to run the job again.
		return true;
	}
	
	@Override	
    protected void onCancel() {
    	jobStatus = JobStatus.STATUS_FAILED;
    }

	protected void downloadFile() {
		Context context = MINMainActivity.getSharedInstance();
		
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		
	    File file = new File(fileOnDevice);
	    // Removes any earlier copy at the target path before the new download starts.
	    file.delete();
	
		Uri uri = Uri.parse(fileOnServer);
		final DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(context.getString(R.string.file_download_title));
		request.setDescription(context.getString(R.string.file_download_description));
		
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	    {
	        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
	    }
	    
		mDownloadManagerReference = downloadManager.enqueue(request);

        // Polling thread: every 100 ms it reads the row for the current id, copies its byte counts
        // into the fields and posts a progress event, until bDownloading is cleared.
        new Thread(new Runnable() {
			int retryCount = 0;
			
            @Override
            public void run() {
            	try
            	{
	                while (bDownloading)
	                {
				        DownloadManager.Query query = new DownloadManager.Query();
				        query.setFilterById(mDownloadManagerReference);
				        final Cursor cursor = downloadManager.query(query);
				        cursor.moveToFirst();
				        bytes_downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				        bytes_total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				        
				        int status_column =cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				        int reason_column = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
	
				        int status = cursor.getInt(status_column);
				    	
				        switch (status) 
				        {
				        case DownloadManager.STATUS_FAILED:
				    		Log.d(TAG, "Download Error Info. Status = " + cursor.getInt(status_column));
				    		Log.d(TAG, "Download Error Info. Reason = " + cursor.getInt(reason_column));
				    		cursor.close();
				    		// Trace: the first two failures make retryCount 1 and 2 and
				    		// re-enqueue; the third makes it 3, so the job is marked failed, onRun
				    		// is released and the receiver unregistered.
				    		if (++retryCount > MAX_RETRY_COUNT)
				    		{
				    			mDownloadManagerReference = -1;
		                	    bFileDownloadedSuccessful = false;
		                	    bInProcess = false;
				    			context.unregisterReceiver(receiver);
				    			return;
				    		}
	                        // The same Request is enqueued again and its new id replaces the old;
	                        // continue polls it at once, skipping the 100 ms sleep.
	                        mDownloadManagerReference = downloadManager.enqueue(request);
				    		continue;
				        default:
				            break;
				        }
	                
				    	EventBus.getDefault().post(new EventFileDownloadProgress(MINDownloadFileJob.this));
				    	
	                    Thread.sleep(100);
				        cursor.close();
	                }
	              } 
	              catch (Exception e) 
	              {
	              }
            }
        }).start();

		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// DOWNLOAD_COMPLETE broadcasts can belong to any download, so the id is checked, and the
		// work runs on a new thread instead of inside onReceive.
		receiver = new BroadcastReceiver()
		{
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		        long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                new Thread(new Runnable() {
					public void run() {
				    	try
				    	{
				    		// Broadcasts for other downloads or for a superseded retry id are
				    		// ignored and leave bInProcess set.
				    		if (mDownloadManagerReference == reference)
				    		{
				    			// Stops the polling loop and unregisters before the final row is
				    			// read.
				    			bDownloading = false;
					            context.unregisterReceiver(receiver);
				    			
					            DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
					            myDownloadQuery.setFilterById(reference);  
					      
					            Cursor myDownload = downloadManager.query(myDownloadQuery);
					                     
					            if (myDownload.moveToFirst()) 
					            {  
					                int statusIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_STATUS);
					                int fileUriIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
					                int reasonIdx = myDownload.getColumnIndex(DownloadManager.COLUMN_REASON);
					                int status = myDownload.getInt(statusIdx);
					                int reason = myDownload.getInt(reasonIdx);
					                String fileUri = myDownload.getString(fileUriIdx);
					                Uri parsedUri = Uri.parse(fileUri);
					                
						            // Only STATUS_SUCCESSFUL marks success; paused, pending,
						            // running and failed rows all end the job as failed once
						            // bInProcess is cleared below.
						            switch(status)
						            {
						                case DownloadManager.STATUS_PAUSED:
			                        		bFileDownloadedSuccessful = false;
						                	break;
						                case DownloadManager.STATUS_PENDING:
			                        		bFileDownloadedSuccessful = false;
						                	break;
						                case DownloadManager.STATUS_RUNNING:
			                        		bFileDownloadedSuccessful = false;
						                	break;
						                case DownloadManager.STATUS_SUCCESSFUL:
							                Log.d(TAG, "MINDownloadFileAsyncTask: SUCCESS -> FileOnServer=" + fileOnServer + ", FileOnDevice:" + fileOnDevice);
											ContentResolver contentResolver = context.getContentResolver();
											InputStream inputStream = contentResolver.openInputStream(parsedUri);
				                            // Reads the finished download's local content through
				                            // the ContentResolver and writes it to fileOnDevice.
				                            LoadData.CopyInputStreamToFile(inputStream, new File(fileOnDevice));
				                            bFileDownloadedSuccessful = true;
						                	break;
						                case DownloadManager.STATUS_FAILED:
							                Log.d(TAG, "MINDownloadFileAsyncTask: FAILURE -> FileOnServer=" + fileOnServer + ", FileOnDevice:" + fileOnDevice + ", Reason: " + reason);
							                bFileDownloadedSuccessful = false;
						                	break;
						                default:
				        		            break;
						            }
					            }
					            
					            myDownload.close();
					            // Releases onRun whether or not a row was found.
					            bInProcess = false;
				    		}
				    	} 
				    	catch (Exception e) 
				    	{
		                	// Any error, including one during the copy, still releases onRun, with
		                	// bFileDownloadedSuccessful left as it was.
		                	bInProcess = false;
				    	}	                
					}
				}).start();
		    }
		};
		
		context.registerReceiver(receiver, filter);
	}
}
