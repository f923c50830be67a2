package com.BrinoRa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.modere.shifting_retail_usa.R;

import java.util.ArrayList;

/**
 * One shared instance wraps the Dropbox session and runs listing, search, download and upload one
 * at a time. A call made while another is running gets an immediate failure callback and starts no
 * task.
 */
public class Dropbox {

    private final String TAG = getClass().getSimpleName();
    protected static Dropbox sharedInstance = null; //singleton
    /**
     * A single busy flag covers all four operations. It is set before a task starts and cleared
     * only by that task's finished callback.
     */
    public boolean isPerformingOperation; //a flag that keeps track of whether an operation is in progress
    private boolean isInitialized; //checks on whether we initialized Dropbox
    /**
     * Read once when the singleton is created. After that it changes only when authenticationResult
     * saves a new token.
     */
    private String dropboxAccessToken = MINPreferences.getSharedInstance().getDropboxAccessToken();
    private Context mContext;

    public DropboxAPI<AndroidAuthSession> mDBApi;
    private boolean bLoggedIn;

    private Dropbox(){

    }
    /**
     * Returns the shared instance of the Dropbox class, creating it if needed<br>
     */
    public static Dropbox getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Dropbox();
        }

        return sharedInstance;
    }


    /**
     * Notify user about the initialization of Dropbox<br>
     * The reason for this is in order to get user's permission<br>
     * Displays a dialog describing the feature request<br>
     * Starts the Dropbox initialization process
     */
    public void notifyUserAndInitializeDropbox(Activity activity){


        //check on whether we already initialized the Dropbox class
        if(isInitialized == false && StringUtils.isNullOrBlank(dropboxAccessToken)) {

            //Create an alert dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.dropbox_init_title)
                    .setMessage(R.string.dropbox_init_description)
                    .setPositiveButton(R.string.continue_button,new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            //After getting the user's perimssion, start initializing Dropbox
                            initializeDropbox();
                        }
                    });
            // The dialog has only a Continue button. If it is dismissed, initializeDropbox is not
            // called, isInitialized stays false, and the dialog shows again on the next call.
            builder.show();

        }
        else{
            // Reached when already initialized, where initializeDropbox does nothing, or when a
            // token is stored. With a stored token loadAuth reuses it, so no permission prompt is
            // shown.
            initializeDropbox();
        }

    }
    /**
     * Initialize the Dropbox class<br>
     * Create a Session, then create a DBApi object using the Session<br>
     */
    public void initializeDropbox() {

        // The body runs at most once per instance. isInitialized is set true on every path and
        // never cleared, so later calls do nothing.
        if(isInitialized == false) {
            mContext = MINApplication.getAppContext();

            String dropboxAppKey = mContext.getString(R.string.dropbox_app_key);
            String dropboxAppSecret = mContext.getString(R.string.dropbox_app_secret);

            // buildSession also sets bLoggedIn from the stored token. The check below depends on
            // that, so it must run first.
            AndroidAuthSession session = buildSession(dropboxAppKey, dropboxAppSecret);
            mDBApi = new DropboxAPI<AndroidAuthSession>(session);

            if (bLoggedIn == false) {
                // Runs only without a stored token. The token arrives later through
                // authenticationResult, and isInitialized is already true before that flow
                // finishes.
                mDBApi.getSession().startOAuth2Authentication(MINMainActivity.getSharedInstance());

            }
        }

        isInitialized = true;
    }

    /**
     * Check on whether we initialized Dropbox or not
     * @return True or false if we initialized Dropbox
     */
    public boolean isInitialized(){

        return isInitialized;
    }

    /**
     * Build the Dropbox session for authentication purposes<br>
     * @param appKey - The appKey provided by Dropbox
     * @param appSecret - The appSecret provided by Dropbox
     * @return  Returns the Android Authentication session associated with the passed keys
     */
    private AndroidAuthSession buildSession(String appKey, String appSecret) {
        AppKeyPair appKeyInformation = new AppKeyPair(appKey, appSecret);
        AndroidAuthSession session = new AndroidAuthSession(appKeyInformation);
        loadAuth(session);
        return session;
    }

    /**
     * Get the stored access token
     * @param session - The variable identifying the Dropbox connection and the app that is using it
     */
    private void loadAuth(AndroidAuthSession session) {

        // Reads preferences again instead of the field, so a token saved after the singleton was
        // created is still used.
        String accessToken = MINPreferences.getSharedInstance().getDropboxAccessToken();
        if (StringUtils.isNullOrBlank(accessToken)) {
            bLoggedIn = false;
        }
        else {
            bLoggedIn = true;
            // With a stored token the session is authorized directly and no OAuth flow starts.
            session.setOAuth2AccessToken(accessToken);
        }
    }

    /**
     * Called when the user returns to the app from Dropbox authentication page<br>
     */
    public void authenticationResult() {

        //Check on if we initialized Dropbox
        if(isInitialized) {

            //Was the result successful
            if (mDBApi.getSession().authenticationSuccessful()) {
                // mDBApi exists only after initializeDropbox, hence the isInitialized check.
                // finishAuthentication must come before getOAuth2AccessToken. On an
                // IllegalStateException nothing is read or saved.
                try {
                    // MANDATORY call to complete auth.
                    // Sets the access token on the session
                    mDBApi.getSession().finishAuthentication();

                    dropboxAccessToken = mDBApi.getSession().getOAuth2AccessToken();

                    //save the dropbox access token for future reference
                    MINPreferences.getSharedInstance().setDropboxAccessToken(dropboxAccessToken);

                    //Output for debugging purposes
                    Log.e(TAG, "Dropbox authentication successful");
                } catch (IllegalStateException e) {
                    // Failure is only logged. dropboxAccessToken and the stored preference keep
                    // their previous values.
                    Log.d(TAG, "Error authenticating into Dropbox", e);
                }
            }
        }
    }

    /**
     * Return the access token received from Dropbox<br>
     * This is used whenever we have to authenticate into Dropbox
     */
    public String getDropboxAccessToken(){
        return dropboxAccessToken;
    }


    /**
     * Returns the entries in a Dropbox directory<br>
     * @param context - The application context
     * @param pathToDirectoryInDropbox - The directory that we will look for entries in
     * @param responseDelegate - The class that will handle the result<br>
     */
    public void getDirectoryListing(Context context, String pathToDirectoryInDropbox, final AsyncDropboxDirectoryListingResponse responseDelegate){

        //Check on whether the user simultaneously clicked on another Dropbox operation
        if(isPerformingOperation == true){

            //Call the result function with a failed result
            responseDelegate.directoryListing(false, null, "Already performing opt");
        }
        else{

            //Prevent concurrent Dropbox operations
            isPerformingOperation = true;


            //Get the Dropbox directory Listing using an AsyncTask
            DropboxDirectoryListingAsyncTask listing = new DropboxDirectoryListingAsyncTask(context, pathToDirectoryInDropbox, new AsyncDropboxDirectoryListingResponse() {
                // The flag is cleared before forwarding, so the caller's delegate may start
                // another Dropbox operation from inside its callback. A rejected call reaches the
                // delegate with null entries.
                @Override
                public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString) {

                    //Unlock Dropbox operations
                    isPerformingOperation = false;

                    //Call the original delegate class's response function
                    responseDelegate.directoryListing(success, directoryEntries, errorString);
                }
            });
            listing.execute();
        }

    }

    /**
     * Downloads a file from Dropbox<br>
     * @param context - The application context
     * @param pathToFileInDropbox - The file path in Dropbox that we will download
     * @param responseDelegate - The class that will handle the download progress and result<br>
     */
    public void downloadFile(Context context, String pathToFileInDropbox, final AsyncDropboxFileDownloadResponse responseDelegate){

        //Check on whether the user simultaneously clicked on another Dropbox operation
        if(isPerformingOperation == true){

            //Call the result function with a failed result
            responseDelegate.fileDownloadFinished(false,null,null, "Already performing opt");
        }
        else{

            //Prevent concurrent Dropbox operations
            isPerformingOperation = true;

            //Download the file using an AsyncTask
            DropboxDownloadFileAsyncTask download = new DropboxDownloadFileAsyncTask(context, pathToFileInDropbox, new AsyncDropboxFileDownloadResponse() {
                // Progress is forwarded unchanged and leaves the busy flag set. Only
                // fileDownloadFinished releases it.
                @Override
                public void progressUpdate(long progress, long total) {

                    //Call the original delegate class's response function
                    responseDelegate.progressUpdate(progress,total);

                }

                // Cleared before forwarding, whether or not the download succeeded. A rejected
                // call passes null for both device paths.
                @Override
                public void fileDownloadFinished(boolean success, String fileOnDevice, String thumbNailOnDevice, String errorString) {

                    //Unlock Dropbox operations
                    isPerformingOperation = false;

                    //Call the original delegate class's response function
                    responseDelegate.fileDownloadFinished(success, fileOnDevice, thumbNailOnDevice, errorString);


                }
            });
            download.execute();
        }

    }

    /**
     * Uploads a file to Dropbox<br>
     * @param context - The application context
     * @param pathToFileInDropbox - The file path in Dropbox that we will upload the file to
     * @param fileOnDevice - The on-device filepath that we will upload to Dropbox
     * @param responseDelegate - The class that will handle the upload progress and result<br>
     */
    public void uploadFile(Context context, String pathToFileInDropbox, String fileOnDevice, final AsyncDropboxFileUploadResponse responseDelegate){


        //Check on whether the user simultaneously clicked on another Dropbox operation
        if(isPerformingOperation == true){

            //Call the result function with a failed result
            responseDelegate.fileUploadFinished(false, "Already performing opt");
        }
        else{

            //Prevent concurrent Dropbox operations
            isPerformingOperation = true;

            //Upload the file using an AsyncTask
            DropboxUploadFileAsyncTask upload = new DropboxUploadFileAsyncTask(context, pathToFileInDropbox, fileOnDevice, new AsyncDropboxFileUploadResponse() {
                // Progress only. The busy flag stays set until fileUploadFinished.
                @Override
                public void progressUpdate(long progress, long total) {

                    //Call the original delegate class's response function
                    responseDelegate.progressUpdate(progress, total);

                }

                // Released on success and on failure alike, before the caller's delegate runs.
                @Override
                public void fileUploadFinished(boolean success, String errorString) {

                    //Unlock opetations
                    isPerformingOperation = false;

                    //Call the original delegate class's response function
                    responseDelegate.fileUploadFinished(success,errorString);


                }
            });

            //Call the upload progress class
            upload.execute();
        }
    }

    /**
     * Search within the specified directory<br>
     * @param context - The application context
     * @param pathToDirectoryInDropbox - The Dropbox directory that we will search within
     * @param searchString - A string with the search term
     * @param responseDelegate - The class that will handle the result<br>
     */
    public void search(Context context, String pathToDirectoryInDropbox, String searchString, final AsyncDropboxDirectoryListingResponse responseDelegate){

        //Check on whether the user simultaneously clicked on another Dropbox operation
        if(isPerformingOperation == true){

            //Call the result function with a failed result
            responseDelegate.directoryListing(false, null, "Already performing opt");
        }
        else{

            //Prevent concurrent Dropbox operations
            isPerformingOperation = true;


            //Pass on the search job to an AsyncTask
            DropboxSearchAsyncTask searchTask = new DropboxSearchAsyncTask(context, pathToDirectoryInDropbox, searchString, new AsyncDropboxDirectoryListingResponse() {
                // Search uses the same busy flag and response type as directory listing. A
                // rejected search reports null entries.
                @Override
                public void directoryListing(boolean success, ArrayList<DropboxAPI.Entry> directoryEntries, String errorString) {

                    //Unlock operations
                    isPerformingOperation = false;

                    //Call the original delegate class's response function
                    responseDelegate.directoryListing(success, directoryEntries, errorString);
                }
            });
            searchTask.execute();
        }

    }



}
