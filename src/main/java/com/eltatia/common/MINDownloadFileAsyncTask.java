/*
 * Downloads one file through the Android DownloadManager, copies it to a path on the device, and
 * reports progress and the outcome to a delegate. doInBackground calls downloadFile, which
 * enqueues the request, starts a thread that polls byte counts each second, and registers a
 * receiver for download-complete broadcasts. It then sleeps in 2-second steps until bInProcess
 * clears. The receiver's worker thread matches the download id, reads the final status, copies the
 * file on success and clears both flags. onPostExecute reports the result and unregisters the
 * receiver that downloadFile registered.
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
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.modere.shifting_retail_usa.R;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;

public class MINDownloadFileAsyncTask extends AsyncTask<String, Void, Boolean> {
    private final String TAG = this.getClass().getSimpleName();

    protected UUID jobGUID;

    protected Context mContext = null;

    protected String fileOnServer;
    protected String fileOnDevice;
    /**
     * The id returned by enqueue. It filters every status query and is compared with each
     * completion broadcast, so broadcasts for other downloads are ignored.
     */
    protected long mDownloadManagerReference;
    BroadcastReceiver receiver;

    public AsyncFileDownloadResponse delegate = null;

    /**
     * Written by the poller and completion threads and read by the background thread, hence
     * volatile. bFileDownloadedSuccessful is set only by the completion thread.
     */
    protected volatile boolean bFileDownloadedSuccessful = false;
    /**
     * Cleared when this task's completion broadcast arrives, which stops the progress poller.
     */
    protected volatile boolean bDownloading = true;
    /**
     * Releases the wait loop in doInBackground.
     */
    protected volatile boolean bInProcess = true;

    public MINDownloadFileAsyncTask(Context context, UUID jobGUID, String fileOnServer, String fileOnDevice, AsyncFileDownloadResponse responseDelegate) {
        super();

        mContext = context;
        this.jobGUID = jobGUID;
        this.fileOnServer = fileOnServer;
        this.fileOnDevice = fileOnDevice;
        delegate    = responseDelegate;

        // Replaces the raw URL stored above with its validated form. This form is used for the
        // request and in every report.
        this.fileOnServer = MINFileUtils.validateFileOnServerURL(fileOnServer, true);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean result = false;

        // The download runs only when the task is executed with no arguments. With any argument it
        // returns false without downloading.
        if (params.length == 0) {
            downloadFile();

            // Cleared only by the completion thread for this task's download id, or when that
            // thread throws. A cancel with interrupt ends the wait.
            while (bInProcess) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }

            // If an interrupt ended the wait, the flag may still be false here.
            result = bFileDownloadedSuccessful;
        }

        return result;
    }


    protected void downloadFile() {
        final DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        // Removes any earlier file at the target path before the new copy is written there.
        File file = new File(fileOnDevice);
        file.delete();

        Log.d(TAG, "####MINDownloadFileAsyncTask: BEGIN -> FileOnServer="+fileOnServer+", FileOnDevice:"+fileOnDevice);
        Uri downloadUri = Uri.parse(fileOnServer);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setTitle(mContext.getString(R.string.file_download_title));
        request.setDescription(mContext.getString(R.string.file_download_description));
        // Hidden notifications are set only from API level 11 upward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        }
        mDownloadManagerReference = downloadManager.enqueue(request);


        // Reports progress about once per second until bDownloading is cleared. Any exception,
        // such as an empty cursor, ends the loop silently.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    while (bDownloading) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(mDownloadManagerReference);

                        Cursor cursor = downloadManager.query(query);
                        cursor.moveToFirst();
                        long bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        delegate.fileDownloadProgress(jobGUID, bytes_downloaded, bytes_total);

                        Thread.sleep(1000);
                        cursor.close();
                    }
                } catch (Exception e) {
                }
            }
        }).start();

        // set up a receiver to copy the file to its device location once finished downloading
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Gives -1 when the broadcast carries no download id.
                long reference= intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                // The query and the file copy run on a new thread rather than in onReceive.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mDownloadManagerReference == reference) {
                                // Cleared before the final status is read, so the poller stops
                                // even if the query or copy below throws.
                                bDownloading = false;
                                DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
                                myDownloadQuery.setFilterById(reference);

                                Cursor cursor = downloadManager.query(myDownloadQuery);
                                if (cursor.moveToFirst()) {
                                    int statusIdx       = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                    int fileUriIdx      = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                    int reasonIdx       = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

                                    int status = cursor.getInt(statusIdx);
                                    int reason = cursor.getInt(reasonIdx);
                                    String fileUri = cursor.getString(fileUriIdx);
                                    Uri parsedUri = Uri.parse(fileUri);

                                    // A paused, pending or running status counts as a failure. The
                                    // wait still ends, because bInProcess is cleared after the
                                    // switch.
                                    switch (status) {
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
                                            Log.d(TAG, "MINDownloadFileAsyncTask: SUCCESS -> FileOnServer="+ fileOnServer +", FileOnDevice:"+ fileOnDevice);

                                            ContentResolver contentResolver = context.getContentResolver();
                                            // Opens DownloadManager's local copy through its
                                            // content URI and copies it into fileOnDevice.
                                            InputStream inputStream = contentResolver.openInputStream(parsedUri);
                                            LoadData.CopyInputStreamToFile(inputStream, new File(fileOnDevice));
                                            bFileDownloadedSuccessful = true;
                                            break;

                                        case DownloadManager.STATUS_FAILED:
                                            Log.d(TAG, "MINDownloadFileAsyncTask: FAILURE -> FileOnServer="+ fileOnServer +", FileOnDevice:"+ fileOnDevice + ", Reason: " + reason);
                                            bFileDownloadedSuccessful = false;
                                            break;
                                    }
                                }
                                cursor.close();
                                bInProcess = false;
                            }
                        } catch (Exception e) {
                            // An exception, for example from the copy, still ends the wait. The
                            // success flag keeps whatever value it last had.
                            bInProcess = false;
                        }
                    }
                }).start();
            }
        };
        mContext.registerReceiver(receiver, filter);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if(delegate!=null) {
            // Passes the job id, the success flag and both paths to the delegate. Without a
            // delegate, no report is made.
            delegate.fileDownloadFinished(jobGUID, bFileDownloadedSuccessful, fileOnServer, fileOnDevice);
        }
        // Pairs with the registerReceiver call in downloadFile, which must have run first so that
        // receiver is set.
        mContext.unregisterReceiver(receiver);
    }

}
