/*
 * Holds one region's settings, read from a JSON object and turned back into JSON, and starts
 * downloads of the region's background images and icon. The constructor runs fromDictionary first,
 * then indexes every market of every market category by its GUID, so
 * getMarketDefinitionWithMarketGUID is a single map lookup. That index is built only in the
 * constructor, so a later fromDictionary call leaves it pointing at the old markets. toDictionary
 * writes the key layout that fromDictionary reads, with most settings nested under
 * RegionConfig_Android. Both download methods pass a task's progress and result through to the
 * caller's callback.
 */
package com.model;

import com.AdMob.MINAdMobConfig;
import com.welroVo.MINInAppPurchaseConfig;
import com.eltatia.common.AsyncFileDownloadResponse;
import com.eltatia.common.Encryption;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINDownloadFileAsyncTask;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINLocalizationUtils;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINRegion {
    // JSON key constants
    private static final String kRegionGUID = "RegionGUID";
    /**
     * Nested object holding most region settings; fromDictionary requires it, and if it is missing
     * the whole parse ends with false.
     */
    private static final String kRegionInfo_Android = "RegionConfig_Android";
    private static final String kRegionDisabled = "RegionDisabled";
    private static final String kRegionResetNumber = "RegionResetNumber";
    private static final String kRegionStatus = "RegionStatus";
    private static final String kKeywords = "Keywords";
    private static final String kRegionDirectoryOnServer = "RegionDirectoryOnServer";
    private static final String kRegionIcon = "RegionIcon";
    private static final String kVersionUpdateURL = "VersionUpdateURL";
    private static final String kBackgroundImagesOnServer = "BackgroundImagesOnServer";
    private static final String kSharedUsername = "SharedUsername";
    private static final String kSharedPasswordEncrypted = "SharedPasswordEncrypted";
    private static final String kAuthenticationDefinitionGUID = "AuthenticationDefinitionGUID";
    private static final String kDefaultMarketGUID = "DefaultMarketGUID";

    private static final String kRegionNameTranslations = "RegionNameTranslations";
    private static final String kRegionDescriptionTranslations = "RegionDescriptionTranslations";

    public static final String kMarketCategories = "MarketCategories";

    private static final String kStringDefinitions = "StringDefinitions";
    private static final String kSelectMarketTitleTranslations = "SelectMarketTitleTranslations";
    private static final String kProfileSettingsTitleTranslations = "ProfileSettingsTitleTranslations";
    private static final String kChangeMarketMenuTranslations = "ChangeMarketMenuTranslations";
    private static final String kViewProfileMenuTranslations = "ViewProfileMenuTranslations";
    private static final String kViewInboxMenuTranslations = "ViewInboxMenuTranslations";
    private static final String kShareAppLinkMenuTranslations = "ShareAppLinkMenuTranslations";


    // child objects and collections
    public ArrayList<MINMarketCategory> marketCategoriesArray = new ArrayList<MINMarketCategory>();

    //attributes
    public String styleTemplateGUID;
    public String regionGUID;
    public String flurryID_Android;
    public String appleAppStoreURL;
    public String googlePlayStoreURL;

    public boolean regionDisabled;
    public int regionResetNumber;
    private String regionStatus;
    public String keywords;
    public String regionDirectoryOnServer;
    public String regionIcon;
    public String versionUpdateURL;
    public boolean backgroundImagesOnServer;
    private String sharedUsername;
    private String sharedPasswordEncrypted;
    /**
     * Set only by decrypting sharedPasswordEncrypted during fromDictionary and never written by
     * toDictionary. It stays null if the encrypted value was blank on the first parse, and keeps
     * its earlier value if a later parse finds it blank.
     */
    private String sharedPasswordUnencrypted;
    public String authenticationDefinitionGUID;
    public String defaultMarketGUID;

    public String regionName;
    public String regionDescription;
    /**
     * Translation maps are created once with the object and handed to the localization helper on
     * each parse. fromDictionary never clears them, and toDictionary writes each one back as a
     * JSON object of language code to text.
     */
    public Map<String, String> regionNameTranslationDictionary = new HashMap<String, String>();
    public Map<String, String> regionDescriptionTranslationDictionary = new HashMap<String, String>();

    /**
     * Null until fromDictionary reaches the global categories step; toDictionary writes an empty
     * array in that case.
     */
    public ArrayList<MINGlobalCategory> globalCategoriesArray;
    public String globalGUIDMappingForSystemUsername;
    public String globalGUIDMappingForSystemPassword;

    //keyed on marketGUID
    private Map<String, MINMarketDefinition> marketDefinitionsDictionary;

    // string definitions
    public String selectMarketTitleString;
    /**
     * Each string definition keeps a resolved string plus its translation map. Only the maps are
     * written by toDictionary, so the strings are rebuilt on the next parse.
     */
    private Map<String, String> selectMarketTitleTranslationDictionary = new HashMap<String, String>();

    public String profileSettingsTitleString;
    private Map<String, String> profileSettingsTitleTranslationDictionary = new HashMap<String, String>();

    public String changeMarketMenuString;
    private Map<String, String> changeMarketMenuTranslationDictionary = new HashMap<String, String>();

    public String viewProfileMenuString;
    private Map<String, String> viewProfileMenuTranslationDictionary = new HashMap<String, String>();

    public String viewInboxMenuString;
    private Map<String, String> viewInboxMenuTranslationDictionary = new HashMap<String, String>();

    public String shareAppLinkMenuString;
    private Map<String, String> shareAppLinkMenuTranslationDictionary = new HashMap<String, String>();

    // other settings
    public MINAdMobConfig adMobConfig;
    public MINInAppPurchaseConfig inAppPurchaseConfig;

    /**
     * The result of fromDictionary is ignored, so a failed parse still yields an object. The index
     * is built after parsing so it sees the categories just read, which may be none.
     */
    public MINRegion(JSONObject inDictionary) {
        fromDictionary(inDictionary);

        // initialize all quick access dictionaries
        initializeMarketDefinitionsDictionary();
    }

    /**
     * Returns true only if both required parts parsed: RegionConfig_Android and MarketCategories,
     * since getJSONObject and getJSONArray throw on a missing key. Optional sections each sit in
     * their own try block, so their absence only leaves that field unchanged. Fields assigned
     * before a failure keep their new values, so a false result can leave the object half updated.
     */
    public boolean fromDictionary(JSONObject inDictionary) {
        boolean bSuccess = false;

        try {
            // read the top-level attributes
            this.regionGUID = inDictionary.optString(kRegionGUID);
            this.styleTemplateGUID = inDictionary.optString("StyleTemplateGUID");
            this.flurryID_Android = inDictionary.optString("FlurryID_Android");
            this.appleAppStoreURL = inDictionary.optString("AppleAppStoreURL");
            this.googlePlayStoreURL = inDictionary.optString("GooglePlayStoreURL");

            // the region config dictionary
            JSONObject jsonRegionInfo = inDictionary.getJSONObject(kRegionInfo_Android);

            // A missing flag defaults to false, and a missing reset number defaults to 0.
            this.regionDisabled = jsonRegionInfo.optBoolean(kRegionDisabled);
            this.regionResetNumber = jsonRegionInfo.optInt(kRegionResetNumber);
            this.regionStatus = jsonRegionInfo.optString(kRegionStatus);
            this.keywords = jsonRegionInfo.optString(kKeywords);
            this.regionDirectoryOnServer = jsonRegionInfo.optString(kRegionDirectoryOnServer);
            this.regionIcon = jsonRegionInfo.optString(kRegionIcon);
            this.versionUpdateURL = jsonRegionInfo.optString(kVersionUpdateURL);
            this.backgroundImagesOnServer = jsonRegionInfo.optBoolean(kBackgroundImagesOnServer, false);
            this.sharedUsername = jsonRegionInfo.optString(kSharedUsername);
            this.sharedPasswordEncrypted = jsonRegionInfo.optString(kSharedPasswordEncrypted);

            // Decryption runs once here at parse time; getSharedPassword only returns the stored
            // result.
            if (!StringUtils.isNullOrBlank(this.sharedPasswordEncrypted)) {
                Encryption encryption = new Encryption();
                this.sharedPasswordUnencrypted = encryption.decrypt("ENCRYPTION_KEY_PLACEHOLDER", this.sharedPasswordEncrypted);
            }

            this.authenticationDefinitionGUID = jsonRegionInfo.optString(kAuthenticationDefinitionGUID);
            this.defaultMarketGUID = jsonRegionInfo.optString(kDefaultMarketGUID);

            this.globalGUIDMappingForSystemUsername = inDictionary.optString("GlobalGUIDMappingForSystemUsername");
            this.globalGUIDMappingForSystemPassword = inDictionary.optString("GlobalGUIDMappingForSystemPassword");

            try {
                // A fresh list on each parse, so global categories from an earlier call are
                // dropped rather than merged.
                this.globalCategoriesArray = new ArrayList<MINGlobalCategory>();

                JSONArray globalCategoriesDictionaryArray = inDictionary.optJSONArray("GlobalCategories");
                if (null != globalCategoriesDictionaryArray) {
                    // optJSONArray returns null when the key is absent, which leaves the list
                    // empty. An element that is not an object throws and stops the loop, keeping
                    // the categories added so far.
                    for (int i = 0; i < globalCategoriesDictionaryArray.length(); i++) {
                        this.globalCategoriesArray.add(new MINGlobalCategory(globalCategoriesDictionaryArray.getJSONObject(i)));
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // region name translations
            try {
                // A missing translation object is silently ignored, and regionName keeps its
                // previous value.
                JSONObject jsonTranslationDictionary = jsonRegionInfo.getJSONObject(kRegionNameTranslations);
                this.regionName = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.regionNameTranslationDictionary);
            }
            catch (JSONException e) {
            }

            // region description translations
            try {
                JSONObject jsonTranslationDictionary = jsonRegionInfo.getJSONObject(kRegionDescriptionTranslations);
                this.regionDescription = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.regionDescriptionTranslationDictionary);
            }
            catch (JSONException e) {
            }

            // create the market category objects
            this.marketCategoriesArray = new ArrayList<MINMarketCategory>();

            // The list is replaced before this required array is read. A missing MarketCategories
            // key therefore leaves an empty list and makes the method return false.
            JSONArray marketCategoriesDictionaryArray = inDictionary.getJSONArray(kMarketCategories);
            for (int i = 0; i < marketCategoriesDictionaryArray.length(); i++) {
                this.marketCategoriesArray.add(new MINMarketCategory(marketCategoriesDictionaryArray.getJSONObject(i)));
            }

            // grab the string definitions for this region
            JSONObject jsonStringDefinitionsDictionary = inDictionary.optJSONObject(kStringDefinitions);
            // StringDefinitions is optional; when it is absent, all six strings keep their
            // previous values.
            if (null != jsonStringDefinitionsDictionary) {
                // a missing translation dictionary skips the remaining ones
                try {
                    // grab the select market title string translations
                    JSONObject jsonTranslationDictionary = jsonStringDefinitionsDictionary.getJSONObject(kSelectMarketTitleTranslations);
                    // Example of the ordering: if ChangeMarketMenuTranslations is missing, the two
                    // title strings are set, but that string and the three menu strings after it
                    // stay untouched.
                    this.selectMarketTitleString = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.selectMarketTitleTranslationDictionary);

                    // grab the profile settings title string translations
                    jsonTranslationDictionary = jsonStringDefinitionsDictionary.getJSONObject(kProfileSettingsTitleTranslations);
                    this.profileSettingsTitleString = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.profileSettingsTitleTranslationDictionary);

                    // grab the Change Market menu item string translations
                    jsonTranslationDictionary = jsonStringDefinitionsDictionary.getJSONObject(kChangeMarketMenuTranslations);
                    this.changeMarketMenuString = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.changeMarketMenuTranslationDictionary);

                    // grab the View Profile menu item string translations
                    jsonTranslationDictionary = jsonStringDefinitionsDictionary.getJSONObject(kViewProfileMenuTranslations);
                    this.viewProfileMenuString = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.viewProfileMenuTranslationDictionary);

                    // grab the View Inbox menu item string translations
                    jsonTranslationDictionary = jsonStringDefinitionsDictionary.getJSONObject(kViewInboxMenuTranslations);
                    this.viewInboxMenuString = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.viewInboxMenuTranslationDictionary);

                    // grab the Share App Link menu item string translations
                    jsonTranslationDictionary = jsonStringDefinitionsDictionary.getJSONObject(kShareAppLinkMenuTranslations);
                    this.shareAppLinkMenuString = MINLocalizationUtils.getTranslatedName(jsonTranslationDictionary, this.shareAppLinkMenuTranslationDictionary);
                }
                catch (JSONException e) {
                }
            }

            try {
                // The AdMob and in-app purchase configs are optional. A missing key leaves the
                // field as it was, and toDictionary omits a config that is null.
                JSONObject jsonAdMobConfigDictionary = inDictionary.getJSONObject("AdMobConfig");
                this.adMobConfig = new MINAdMobConfig(jsonAdMobConfigDictionary);
            }
            catch (JSONException e) {
            }

            try {
                JSONObject jsonInAppPurchaseConfigDictionary = inDictionary.getJSONObject("InAppPurchaseConfig");
                this.inAppPurchaseConfig = new MINInAppPurchaseConfig(jsonInAppPurchaseConfigDictionary);
            }
            catch (JSONException e) {
            }

            // Reached only when both required sections parsed; optional sections never change the
            // result.
            bSuccess = true;
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return bSuccess;
    }

    // returns the JSON equivalent of this region
    public JSONObject toDictionary() {
        // Builds JSON in the layout fromDictionary reads. Resolved strings such as regionName are
        // not written; they are derived again from the translation maps. Any JSONException
        // discards the partial result, and the method returns null.
        JSONObject returnValue = new JSONObject();

        try {
            // In org.json, putting a null value removes the key, so a field that was never parsed
            // is left out rather than written as null.
            returnValue.put(kRegionGUID, this.regionGUID);
            returnValue.put("StyleTemplateGUID", this.styleTemplateGUID);
            returnValue.put("FlurryID_Android", this.flurryID_Android);
            returnValue.put("AppleAppStoreURL", this.appleAppStoreURL);
            returnValue.put("GooglePlayStoreURL", this.googlePlayStoreURL);

            // setup the region config dictionary
            JSONObject jsonRegionInfo = new JSONObject();

            jsonRegionInfo.put(kRegionDisabled, this.regionDisabled);
            jsonRegionInfo.put(kRegionStatus, this.regionStatus);
            jsonRegionInfo.put(kRegionResetNumber, this.regionResetNumber);
            jsonRegionInfo.put(kKeywords, this.keywords);
            jsonRegionInfo.put(kRegionDirectoryOnServer, this.regionDirectoryOnServer);
            jsonRegionInfo.put(kRegionIcon, this.regionIcon);
            jsonRegionInfo.put(kVersionUpdateURL, this.versionUpdateURL);
            jsonRegionInfo.put(kBackgroundImagesOnServer, this.backgroundImagesOnServer);
            jsonRegionInfo.put(kSharedUsername, this.sharedUsername);
            // Only the encrypted password is written; the next fromDictionary rebuilds the
            // decrypted copy.
            jsonRegionInfo.put(kSharedPasswordEncrypted, this.sharedPasswordEncrypted);
            jsonRegionInfo.put(kAuthenticationDefinitionGUID, this.authenticationDefinitionGUID);
            jsonRegionInfo.put(kDefaultMarketGUID, this.defaultMarketGUID);

            // region names dictionary
            JSONObject jsonRegionNameDictionary = new JSONObject();

            for (Map.Entry<String, String> kvp : this.regionNameTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonRegionNameDictionary.put(languageCode, localizedText);
            }

            jsonRegionInfo.put(kRegionNameTranslations, jsonRegionNameDictionary);

            // region description dictionary
            JSONObject jsonRegionDescriptionDictionary = new JSONObject();

            for (Map.Entry<String, String> kvp : this.regionDescriptionTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonRegionDescriptionDictionary.put(languageCode, localizedText);
            }

            jsonRegionInfo.put(kRegionDescriptionTranslations, jsonRegionDescriptionDictionary);

            returnValue.put(kRegionInfo_Android, jsonRegionInfo);

            returnValue.put("GlobalGUIDMappingForSystemUsername", this.globalGUIDMappingForSystemUsername);
            returnValue.put("GlobalGUIDMappingForSystemPassword", this.globalGUIDMappingForSystemPassword);

            JSONArray globalCategoriesDictionaryArray = new JSONArray();
            // A null list still writes an empty array; this happens when fromDictionary failed
            // before reaching global categories.
            if (null != this.globalCategoriesArray) {
                for (MINGlobalCategory globalCategory : this.globalCategoriesArray) {
                    globalCategoriesDictionaryArray.put(globalCategory.toDictionary());
                }
            }

            returnValue.put("GlobalCategories", globalCategoriesDictionaryArray);

            // save the market category objects
            JSONArray marketCategoriesDictionaryArray = new JSONArray();
            for (MINMarketCategory marketCategory : this.marketCategoriesArray) {
                marketCategoriesDictionaryArray.put(marketCategory.toDictionary());
            }

            returnValue.put(kMarketCategories, marketCategoriesDictionaryArray);

            // save the string definitions for this region
            JSONObject jsonStringDefinitionsDictionary = new JSONObject();

            // save the Select Market title string translations dictionary for this region
            JSONObject jsonMarketSelectionStringTranslations = new JSONObject();

            for (Map.Entry<String, String> kvp : this.selectMarketTitleTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonMarketSelectionStringTranslations.put(languageCode, localizedText);
            }

            jsonStringDefinitionsDictionary.put(kSelectMarketTitleTranslations, jsonMarketSelectionStringTranslations);

            // save the profile settings title string translations dictionary for this region
            JSONObject jsonProfileSettingsStringTranslations = new JSONObject();

            for (Map.Entry<String, String> kvp : this.profileSettingsTitleTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonProfileSettingsStringTranslations.put(languageCode, localizedText);
            }

            jsonStringDefinitionsDictionary.put(kProfileSettingsTitleTranslations, jsonProfileSettingsStringTranslations);

            // save the Change Market menu item string translations dictionary for this region
            JSONObject jsonChangeMarketMenuStringTranslations = new JSONObject();

            for (Map.Entry<String, String> kvp : this.changeMarketMenuTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonChangeMarketMenuStringTranslations.put(languageCode, localizedText);
            }

            jsonStringDefinitionsDictionary.put(kChangeMarketMenuTranslations, jsonChangeMarketMenuStringTranslations);

            // save the View Profile menu item string translations dictionary for this region
            JSONObject jsonViewProfileMenuStringTranslations = new JSONObject();

            for (Map.Entry<String, String> kvp : this.viewProfileMenuTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonViewProfileMenuStringTranslations.put(languageCode, localizedText);
            }

            jsonStringDefinitionsDictionary.put(kViewProfileMenuTranslations, jsonViewProfileMenuStringTranslations);

            // save the View Inbox menu item string translations dictionary for this region
            JSONObject jsonViewInboxMenuStringTranslations = new JSONObject();

            for (Map.Entry<String, String> kvp : this.viewInboxMenuTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonViewInboxMenuStringTranslations.put(languageCode, localizedText);
            }

            jsonStringDefinitionsDictionary.put(kViewInboxMenuTranslations, jsonViewInboxMenuStringTranslations);

            // The string definitions object is attached here, before the Share App Link entry is
            // added below. That entry still appears in the output because put stores the object
            // itself.
            returnValue.put(kStringDefinitions, jsonStringDefinitionsDictionary);

            // save the Share App Link menu item string translations dictionary for this region
            JSONObject jsonShareAppLinkMenuStringTranslations = new JSONObject();

            for (Map.Entry<String, String> kvp : this.shareAppLinkMenuTranslationDictionary.entrySet()) {
                String languageCode = kvp.getKey();
                String localizedText = kvp.getValue();

                jsonShareAppLinkMenuStringTranslations.put(languageCode, localizedText);
            }

            jsonStringDefinitionsDictionary.put(kShareAppLinkMenuTranslations, jsonShareAppLinkMenuStringTranslations);

            if (this.adMobConfig != null) {
                JSONObject jsonAdMobConfigDictionary = this.adMobConfig.toDictionary();
                returnValue.put("AdMobConfig", jsonAdMobConfigDictionary);
            }

            if (this.inAppPurchaseConfig != null) {
                JSONObject jsonInAppPurchaseConfigDictionary = this.inAppPurchaseConfig.toDictionary();
                returnValue.put("InAppPurchaseConfig", jsonInAppPurchaseConfigDictionary);
            }
        }
        catch (JSONException e) {
            returnValue = null;
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Called only from the constructor. Each market is wrapped in a definition that refers back to
     * this region and is stored by marketGUID. If two markets share a GUID, the later one wins:
     * GUID A in both the first and third categories maps to the third category's market.
     */
    private void initializeMarketDefinitionsDictionary() {
        this.marketDefinitionsDictionary = new HashMap<String, MINMarketDefinition>();

        for (MINMarketCategory marketCategory : marketCategoriesArray) {
            for (MINMarket market : marketCategory.marketsArray) {
                MINMarketDefinition marketDefinition = new MINMarketDefinition(this, market);
                marketDefinitionsDictionary.put(market.marketGUID, marketDefinition);
            }
        }
    }

    /**
     * A plain map lookup. Returns null for a GUID that no market carried at construction time.
     */
    public MINMarketDefinition getMarketDefinitionWithMarketGUID(String marketGUID) {
        return marketDefinitionsDictionary.get(marketGUID);
    }

    /**
     * Walks the categories on every call, so the count reflects later changes to
     * marketCategoriesArray, unlike the GUID index. Null entries are skipped; categories holding 2
     * and 3 markets give 5.
     */
    public int numberOfMarkets() {
        int numberOfMarkets = 0;

        for (MINMarketCategory marketCategory : marketCategoriesArray) {
            for (MINMarket market : marketCategory.marketsArray) {
                if (market != null) {
                    numberOfMarkets++;
                }
            }
        }

        return numberOfMarkets;
    }

    public void downloadRegionBackgroundImages(final AsyncFileDownloadResponse callback) {
        MINAppConfiguration theAppConfiguration = MINAppConfiguration.getSharedInstance();

        // figure out where the zip file for our background images is located
        String zipFileOnServer = MINFileUtils.stringByAppendingPathComponent(MINPreferences.getSharedInstance().getCurrentRegionDirOnServer(), "login_backgrounds.zip");
        String zipFileDownloadedOnDevice = FilenameUtils.concat(theAppConfiguration.currentRegionDirectoryOnDevice, "login_backgrounds.zip");

        // start an asynchronous task to download the background images
        UUID zipFileGUID = UUID.randomUUID();
        MINDownloadFileAsyncTask downloadZipFileAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), zipFileGUID, zipFileOnServer, zipFileDownloadedOnDevice, new AsyncFileDownloadResponse() {
            @Override
            public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long bytesExpected) {
                // Progress is forwarded unchanged.
                callback.fileDownloadProgress(jobGUID, bytesDownloaded, bytesExpected);
            }

            @Override
            public void fileDownloadFinished(final UUID jobGUID, final boolean bDownloadedSuccessfully, final String fileOnServer, final String fileOnDevice) {
                // On success the zip is checked and extracted into the current region directory,
                // which is read again from the configuration at completion time, and then deleted.
                // The caller hears of completion only after extraction has finished or failed.
                if (bDownloadedSuccessfully) {
                    // Unzip the file if we successfully downloaded it
                    try {
                        ZipFile zipFile = new ZipFile(fileOnDevice);
                        extractAllWithinDirectory(zipFile, MINAppConfiguration.getSharedInstance().currentRegionDirectoryOnDevice);

                        // delete the zip file once we're done
                        File zipFileToDelete = new File(fileOnDevice);
                        zipFileToDelete.delete();

                        callback.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
                    }
                    catch (ZipException e) {
                        e.printStackTrace();
                        // Extraction failure is only logged. The callback receives the download
                        // flag, which is true here, so it reports the download's outcome rather
                        // than the unzip's.
                        callback.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
                    }
                }
                else {
                    callback.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
                }
            }
        });

        downloadZipFileAsyncTask.execute();
    }

    /**
     * Checks every entry name before anything is extracted: each name is resolved against the
     * canonical destination and must equal it or lie beneath it. The separator is appended so that
     * a sibling such as /data/region2/x does not pass for destination /data/region. An entry ../x
     * resolving to /data/x throws, and nothing is written. An IOException from path resolution is
     * rethrown as ZipException, so callers handle a single type.
     */
    private static void extractAllWithinDirectory(ZipFile zipFile, String destinationDirectory) throws ZipException {
        try {
            String destinationPath = new File(destinationDirectory).getCanonicalPath();
            List<?> fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                for (Object header : fileHeaders) {
                    String entryName = ((FileHeader) header).getFileName();
                    String entryPath = new File(destinationPath, entryName).getCanonicalPath();
                    if (!entryPath.equals(destinationPath) && !entryPath.startsWith(destinationPath + File.separator)) {
                        throw new ZipException("zip entry is outside of the target directory: " + entryName);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new ZipException(e);
        }

        // Extraction uses the destination as given, not its canonical form; the check above
        // resolved the same location.
        zipFile.extractAll(destinationDirectory);
    }

    /**
     * regionIcon is used as the full server path, and the file is saved in the current region
     * directory under the icon's last path component.
     */
    public void downloadRegionGraphic(final AsyncFileDownloadResponse callback) {
        MINAppConfiguration theAppConfiguration = MINAppConfiguration.getSharedInstance();

        // With no icon, the callback is called synchronously before returning, with a null job id,
        // false and empty paths, and no task starts.
        if (StringUtils.isNullOrBlank(this.regionIcon)) {
            // call the delegate no file download started for empty logo filename
            callback.fileDownloadFinished(null, false, "", "");
            return;
        }

        // need to figure out the full path for the logo on device
        String regionGraphicFilename = MINFileUtils.lastPathComponent(this.regionIcon);
        String fileOnServer = this.regionIcon;
        // Icons with the same last path component share one device file; for example, a/logo.png
        // and b/logo.png both land at logo.png in the region directory.
        String fileOnDevice = FilenameUtils.concat(theAppConfiguration.currentRegionDirectoryOnDevice, regionGraphicFilename);

        // start an asynchronous task to download the logo
        UUID regionGraphicGUID = UUID.randomUUID();
        MINDownloadFileAsyncTask downloadRegionGraphicAsyncTask = new MINDownloadFileAsyncTask(MINApplication.getAppContext(), regionGraphicGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse() {
            @Override
            public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long bytesExpected) {
                callback.fileDownloadProgress(jobGUID, bytesDownloaded, bytesExpected);
            }

            @Override
            public void fileDownloadFinished(final UUID jobGUID, final boolean bDownloadedSuccessfully, final String fileOnServer, final String fileOnDevice) {
               // Unlike the background download, the result is forwarded with no extra processing.
               callback.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
            }
        });

        downloadRegionGraphicAsyncTask.execute();
    }

    public String getSharedUsername() {
        return this.sharedUsername;
    }

    /**
     * Returns the password decrypted during fromDictionary, or null if none was ever decrypted.
     */
    public String getSharedPassword() {
        return this.sharedPasswordUnencrypted;
    }
}
