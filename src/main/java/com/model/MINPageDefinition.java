/*
 * Holds one page's metadata, reads it from and writes it to JSON, and resolves its config and
 * image files against the current market directories of the MINAppConfiguration shared instance.
 * fromDictionary fills the fields and translation maps, toDictionary emits the same keys, and
 * copyMetaDataFromPageDef copies the metadata between instances. downloadPageDef fetches the
 * config file and, only after that succeeds, the image file, then reports the outcome to the
 * caller's listener. getVolume lazily builds a MINVolume from the config file on device, so it
 * expects that file to be downloaded first.
 */
package com.model;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.ZalviLio.MINVolume;
import com.eltatia.common.AsyncFileDownloadResponse;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINDownloadFileAsyncTask;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINLocalizationUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MINPageDefinition {
    /**
     * Taken from the runtime class, so a subclass gets its own tag; the static downloadPageDef
     * cannot use it and logs with a literal tag instead.
     */
    private final String TAG = this.getClass().getSimpleName();
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * JSON keys read by fromDictionary and written by toDictionary; the two authentication keys
     * below are private to this class.
     */
    public static final String kPageGUID = "PageGUID";
    public static final String kPageVersion = "PageVersion";
    public static final String kPageNameTranslations = "PageNameTranslations";
    public static final String kPageDescriptionTranslations = "PageDescriptionTranslations";
    public static final String kPageImageName = "PageImageName";
    public static final String kPageType = "PageType";
    public static final String kPageConfigFileName = "PageConfigFileName";
    private static final String kAuthenticationDefinitionGUID = "AuthenticationDefinitionGUID";
    private static final String kReAuthenticateOnEachPageOpen = "ReAuthenticateOnEachPageOpen";

    public static final String kHTMLView = "HTMLView";
    public static final String kMappingView = "MappingView";
    public static final String kCalendarView = "CalendarView";
    public static final String kGridView = "GridView";
    public static final String kRSSFeedView = "RSSFeedView";
    public static final String kDirectoryView = "DirectoryView";
    public static final String kWebView = "WebView";
    public static final String kTwitterView = "TwitterView";
    public static final String kNotificationsView = "NotificationsView";

    /**
     * Cache filled by getVolume on first use or replaced through setVolume.
     */
    private MINVolume volume;
    public String pageGUID;
    public int pageVersion;
    public String pageName;
    public String pageDescription;
    public String pageImageName;
    public String pageType;
    public String pageConfigFileName;
    public String authenticationDefinitionGUID;
    public boolean reauthenticateOnEachPageOpen;
    /**
     * Both flags are reset to false by fromDictionary and are not set to true anywhere in this
     * class.
     */
    public boolean downloadedConfigFileSuccessfully;
    public boolean downloadedThumbnailSuccessfully;
    /**
     * Weak, so holding a page definition does not keep the fragment alive; get() can return null
     * once the fragment is collected.
     */
    public WeakReference<android.support.v4.app.Fragment> weakFragment;
    /**
     * Passed to MINLocalizationUtils.getTranslatedName in fromDictionary and written out entry by
     * entry in toDictionary.
     */
    public Map<String, String> pageNameTranslationDictionary = new HashMap<>();
    public Map<String, String> pageDescriptionTranslationDictionary = new HashMap<>();

    /**
     * A null argument fails with a NullPointerException on the first optString call.
     */
    public MINPageDefinition(JSONObject jsonDictionary) {
        fromDictionary(jsonDictionary);
    }

    public MINPageDefinition() {
    }

    /**
     * Missing keys do not fail: optString gives an empty string, optInt 0 and optBoolean false. A
     * missing or non-object translation entry makes getJSONObject throw, which is caught, so
     * pageName or pageDescription keeps its previous value (null on a new instance). The method
     * returns true in every case.
     */
    public boolean fromDictionary(JSONObject jsonDictionary) {
        MINAppConfiguration.getSharedInstance();

        pageGUID = jsonDictionary.optString(kPageGUID);
        pageVersion = jsonDictionary.optInt(kPageVersion);
        pageImageName = jsonDictionary.optString(kPageImageName);
        pageType = jsonDictionary.optString(kPageType);
        pageConfigFileName = jsonDictionary.optString(kPageConfigFileName);
        authenticationDefinitionGUID = jsonDictionary.optString(kAuthenticationDefinitionGUID);
        reauthenticateOnEachPageOpen = jsonDictionary.optBoolean(kReAuthenticateOnEachPageOpen);

        downloadedConfigFileSuccessfully = false;
        downloadedThumbnailSuccessfully = false;

        // pageNameTranslationsDictionary
        try {
            JSONObject jsonNameTranslations = jsonDictionary.getJSONObject(kPageNameTranslations);
            pageName = MINLocalizationUtils.getTranslatedName(jsonNameTranslations, pageNameTranslationDictionary);
        } catch (JSONException e) {
            // no name translations
        }

        // pageDescriptionTranslationDictionary
        try {
            JSONObject jsonDescriptionTranslations = jsonDictionary.getJSONObject(kPageDescriptionTranslations);
            pageDescription = MINLocalizationUtils.getTranslatedName(jsonDescriptionTranslations, pageDescriptionTranslationDictionary);
        } catch (JSONException e) {
            // no description translations
        }

        return true;
    }

    /**
     * pageName and pageDescription are not written directly; they travel only inside the two
     * translation objects, so feeding this output back to fromDictionary rebuilds them from the
     * maps.
     */
    public JSONObject toDictionary() {
        JSONObject jsonDict = new JSONObject();

        try {
            // With org.json, putting a null value removes the key, so an unset pageGUID is left
            // out of the output instead of being written as null.
            jsonDict.put(kPageGUID, pageGUID);
            jsonDict.put(kPageVersion, pageVersion);
            jsonDict.put(kPageImageName, pageImageName);
            jsonDict.put(kPageType, pageType);
            jsonDict.put(kPageConfigFileName, pageConfigFileName);
            jsonDict.put(kAuthenticationDefinitionGUID, authenticationDefinitionGUID);
            jsonDict.put(kReAuthenticateOnEachPageOpen, reauthenticateOnEachPageOpen);

            JSONObject jsonNameDictionary = new JSONObject();
            for (Map.Entry<String, String> entry : pageNameTranslationDictionary.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                jsonNameDictionary.put(key, value);
            }
            jsonDict.put(kPageNameTranslations, jsonNameDictionary);

            JSONObject jsonDescriptionDictionary = new JSONObject();
            for (Map.Entry<String, String> entry : pageDescriptionTranslationDictionary.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                jsonDescriptionDictionary.put(key, value);
            }
            jsonDict.put(kPageDescriptionTranslations, jsonDescriptionDictionary);

        } catch (JSONException e) {
            // Callers receive null rather than a partial object when any put fails.
            jsonDict = null;
            e.printStackTrace();
        }

        return jsonDict;
    }

    /**
     * Copies only the JSON-backed metadata plus the resolved name and description; volume,
     * weakFragment and the two download flags of this instance are left as they are.
     */
    public void copyMetaDataFromPageDef(MINPageDefinition otherPageDef) {
        this.pageGUID = otherPageDef.pageGUID;
        this.pageVersion = otherPageDef.pageVersion;
        this.pageName = otherPageDef.pageName;
        this.pageDescription = otherPageDef.pageDescription;
        this.pageImageName = otherPageDef.pageImageName;
        this.pageType = otherPageDef.pageType;
        this.pageConfigFileName = otherPageDef.pageConfigFileName;
        this.authenticationDefinitionGUID = otherPageDef.authenticationDefinitionGUID;
        this.reauthenticateOnEachPageOpen = otherPageDef.reauthenticateOnEachPageOpen;
        // Fresh HashMaps, so later edits to either instance's maps do not show up in the other.
        this.pageNameTranslationDictionary = new HashMap<>(otherPageDef.pageNameTranslationDictionary);
        this.pageDescriptionTranslationDictionary = new HashMap<>(otherPageDef.pageDescriptionTranslationDictionary);
    }

    /**
     * Joins with java.io.File rules, e.g. directory "/data/m" and name "page.json" give
     * "/data/m/page.json"; a null pageConfigFileName throws a NullPointerException.
     */
    public String getPageConfigFileURLOnDevice() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        File pageConfigFile = new File(appConfig.currentMarketDirectoryOnDevice, this.pageConfigFileName);
        return pageConfigFile.getPath();
    }

    public String getPageConfigFileURLOnServer() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        File pageConfigFile = new File(appConfig.currentMarketDirectoryOnServer, this.pageConfigFileName);
        return pageConfigFile.getPath();
    }

    /**
     * Resolves against the device directory only; there is no server variant for the image.
     */
    public String getPageImageFileURL() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        File pageThumbnailFile = new File(appConfig.currentMarketDirectoryOnDevice, this.pageImageName);
        return pageThumbnailFile.getPath();
    }


    /**
     * Runs two downloads in sequence and returns at once; the single result arrives later through
     * asyncFileDownloadResponse.fileDownloadFinished, always with a null job GUID.
     */
    public static void downloadPageDef(final MINPageDefinition pageDefinition, final AsyncFileDownloadResponse asyncFileDownloadResponse) {
        final MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        // Each download reports to the listener of its own call.
        final AsyncFileDownloadResponse delegate = asyncFileDownloadResponse;

        final String jsonFileName = pageDefinition.pageConfigFileName;
        final String graphicFileName = pageDefinition.pageImageName;

        // Download json file first
        String jsonFileNameOnServer = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketDirectoryOnServer, jsonFileName);
        String jsonFileNameOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketDirectoryOnDevice, jsonFileName);
        // Random job id handed to the task; it is not forwarded, as the listener is called with
        // null.
        final UUID jsonFileGUID = UUID.randomUUID();
        // Final copies so the nested image callback can report the config file paths on success.
        final String jsonFileOnServer = jsonFileNameOnServer;
        final String jsonFileOnDevice = jsonFileNameOnDevice;
        MINDownloadFileAsyncTask downloadJSONFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), jsonFileGUID, jsonFileNameOnServer, jsonFileNameOnDevice, new AsyncFileDownloadResponse() {
            @Override
            public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long fileSize) {

            }

            @Override
            public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileFromServer, String fileOnDevice) {
                // A failed config download stops the chain: the image is never requested and the
                // failure carries the config file paths.
                if (bDownloadedSuccessfully == false) {
                    Log.d("MINPageDefinition", "Not able to download page def: " + jsonFileName);
                    delegate.fileDownloadFinished(null, false, fileFromServer, fileOnDevice);
                } else {
                    // Download Graphic file
                    String graphicFileNameOnServer = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketDirectoryOnServer, graphicFileName);
                    String graphicFileNameOnDevice = MINFileUtils.stringByAppendingPathComponent(appConfig.currentMarketDirectoryOnDevice, graphicFileName);
                    UUID graphicFileGUID = UUID.randomUUID();
                    MINDownloadFileAsyncTask downloadGraphicFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), graphicFileGUID, graphicFileNameOnServer, graphicFileNameOnDevice, new AsyncFileDownloadResponse() {
                        @Override
                        public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long fileSize) {

                        }

                        @Override
                        public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileFromServer, String fileOnDevice) {
                            if (bDownloadedSuccessfully == false) {
                                // Image failure is reported as a failure of the whole call, with
                                // the image file paths.
                                delegate.fileDownloadFinished(null, false, fileFromServer, fileOnDevice);
                            } else {
                                // Success reports the config file paths, not the image ones, since
                                // the config file is what getVolume later reads.
                                delegate.fileDownloadFinished(null, true, jsonFileOnServer, jsonFileOnDevice);
                            }
                        }
                    });
                    downloadGraphicFileAsyncTask.execute();
                }
            }
        });
        // Starts the first download; the image task is created and started only from its
        // completion callback.
        downloadJSONFileAsyncTask.execute();
    }


    /**
     * On JSONException the field stays null and the stack trace is printed, so callers may get
     * null and the next call tries the parse again.
     */
    public MINVolume getVolume() {
        if (volume == null) {
            try {
                File jsonFileOnDevice = new File(getPageConfigFileURLOnDevice());
                volume = new MINVolume(jsonFileOnDevice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return volume;
    }

    /**
     * Replaces the cached volume; passing null makes the next getVolume reload it from the config
     * file.
     */
    public void setVolume(MINVolume volume) {this.volume = volume;}
}
