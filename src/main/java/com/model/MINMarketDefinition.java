/*
 * Holds one market's definition (names, version, install flag, default page and page list) and
 * moves it between JSON, a file in the region directory and a zip downloaded from the server. The
 * constructor takes file names from a MINMarket and reads any JSON already saved for it.
 * loadMarketDefinition is the entry point: it finds the definition in the current region and
 * answers at once if it is installed. Otherwise it downloads the zip, checks and extracts it,
 * parses the JSON, restores the market's fields, saves the result and reports through the
 * callback. uninstallMarketDefinition deletes the extracted folder, JSON and zip, and clears the
 * flag.
 */
package com.model;

import android.content.Context;

import com.eltatia.common.AsyncFileDownloadResponse;
import com.eltatia.common.AsyncLoadMarketResponse;
import com.eltatia.common.JobFileDownloadResponse;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINDownloadFileAsyncTask;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.path.android.jobqueue.JobManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MINMarketDefinition {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * JSON keys shared by fromDictionary and toDictionary; the GUID, modifier and file-name keys
     * are written inline as literals in both methods, so a rename must change both places.
     */
    public static final String kMarketDefinitionVersion = "MarketDefinitionVersion";
    public static final String kMarketDefinitionIsInstalled = "MarketDefinitionIsInstalled";
    public static final String kPages = "Pages";
    public static final String kDefaultPageGUID = "DefaultPageGUID";

    /**
     * Subfolder names; the content and custom content folders are created under the market's
     * modifier directory once a downloaded definition is installed.
     */
    public static final String kMarketContent = "marketContent";
    public static final String kMarketAssets = "marketAssets";
    public static final String kMarketCustomContent = "marketCustomContent";

    /**
     * Stays 0 until a definition is read by fromDictionary, since optInt returns 0 for a missing
     * key.
     */
    public int marketDefinitionVersion;
    public boolean marketDefinitionIsInstalled;
    /**
     * Also names the market's own directory under the current region directory, where the content
     * folders are made after install.
     */
    private String marketModifier;
    /**
     * Both file names are relative to a region directory; the JSON name without its extension also
     * names the folder that uninstall deletes.
     */
    private String marketDefinitionJSONFileName;
    private String marketDefinitionZipFileName;
    public String defaultPageGUID;
    public String marketGUID;


    /**
     * Replaced by a new list on every fromDictionary call, so pages never pile up across loads.
     */
    public ArrayList<MINPageDefinition> pageArray = new ArrayList<>();
    /**
     * Stays null when no main activity exists, as when the definition is built outside the
     * activity.
     */
    private JobManager miscUseFileDownloadJobManager;
    protected JobFileDownloadResponse delegate;

    /**
     * region must be non-null; market may be null. Any definition file already saved under the
     * region's GUID directory replaces the fields copied from market, including the install flag.
     */
    public MINMarketDefinition(MINRegion region, MINMarket market) {
        if(market != null) {
            this.marketGUID = market.marketGUID;
            this.marketModifier = market.marketModifier;
            this.marketDefinitionJSONFileName = market.marketDefinitionJSONFileName;
            this.marketDefinitionZipFileName = market.marketDefinitionZipFileName;
        }

        // Cleared before reading the saved file, so with no file the definition counts as not
        // installed; a saved file may set it back to true.
        marketDefinitionIsInstalled = false;

        MINAppConfiguration config = MINAppConfiguration.getSharedInstance();
        // The saved file is looked up under appDirectoryOnDevice plus the region GUID, while
        // writing, downloading and uninstalling use currentRegionDirectoryOnDevice.
        String regionDir = MINFileUtils.stringByAppendingPathComponent(config.appDirectoryOnDevice, region.regionGUID);
        // With no market there is no file name, and so no saved definition to read.
        if(marketDefinitionJSONFileName != null) {
            File marketDefinitionFileOnDevice = new File(regionDir, marketDefinitionJSONFileName);

            if(marketDefinitionFileOnDevice.exists()) {
                this.loadFromFileOnDevice(marketDefinitionFileOnDevice.getPath());
            }
        }

        // The calendar sync receiver reads the app definition after a reboot or an alarm with no activity.
        if (MINMainActivity.getSharedInstance() != null) {
            this.miscUseFileDownloadJobManager = (MINMainActivity.getSharedInstance()).miscUseFileDownloadJobManager;
        }
    }

    /**
     * Missing scalar keys fall back to opt defaults ("" for strings, 0, false), but a missing or
     * non-array Pages entry throws and yields false. Fields set before the throw keep their new
     * values. For example, a dict without Pages still overwrites marketGUID, then returns false
     * with the old page list kept.
     */
    public boolean fromDictionary(JSONObject dict) {
        boolean bSuccess = false;
        try {
            this.marketGUID = dict.optString("MarketGUID");
            this.marketDefinitionVersion = dict.optInt(kMarketDefinitionVersion);
            this.marketDefinitionIsInstalled = dict.optBoolean(kMarketDefinitionIsInstalled);
            this.marketModifier = dict.optString("MarketModifier");
            this.marketDefinitionJSONFileName = dict.optString("MarketDefinitionJSONFileName");
            this.marketDefinitionZipFileName = dict.optString("MarketDefinitionZipFileName");

            this.defaultPageGUID = dict.optString(kDefaultPageGUID);

            this.pageArray = new ArrayList<MINPageDefinition>();

            JSONArray jsonPageArray = dict.getJSONArray(kPages);
            for(int i=0; i<jsonPageArray.length(); i++) {
                JSONObject pageDefinitionDict = jsonPageArray.getJSONObject(i);
                MINPageDefinition pageDefinition = new MINPageDefinition(pageDefinitionDict);
                this.pageArray.add(pageDefinition);
            }

            bSuccess = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bSuccess;
    }

    /**
     * Returns null if any put fails. Null field values drop their key, because JSONObject.put
     * removes a key whose value is null.
     */
    public JSONObject toDictionary() {
        JSONObject dict = new JSONObject();
        try {
            dict.put("MarketGUID", this.marketGUID);
            dict.put(kMarketDefinitionVersion, this.marketDefinitionVersion);
            dict.put(kMarketDefinitionIsInstalled, this.marketDefinitionIsInstalled);
            dict.put("MarketModifier", this.marketModifier);
            dict.put("MarketDefinitionJSONFileName", this.marketDefinitionJSONFileName);
            dict.put("MarketDefinitionZipFileName", this.marketDefinitionZipFileName);
            dict.put(kDefaultPageGUID, this.defaultPageGUID);

            JSONArray pageArrayDict = new JSONArray();
            for (MINPageDefinition pageDefObj : this.pageArray) {
                pageArrayDict.put(pageDefObj.toDictionary());
            }
            dict.put(kPages, pageArrayDict);
        } catch(JSONException e) {
            // A null result makes writeToDevice skip writing and report failure.
            dict = null;
            e.printStackTrace();
        }
        return dict;
    }

    /**
     * The server address is built from the current region's server directory plus the zip name.
     * The zip lands under the same name in the current region directory on the device. The task
     * runs asynchronously and the given callback receives its progress and finish events.
     */
    public void downloadMarketDefinitionZipFileOnServer(final AsyncFileDownloadResponse asyncFileDownloadResponse){
        MINPreferences prefs = MINPreferences.getSharedInstance();
        Context context = MINApplication.getAppContext();
        File marketDefinitionFileOnServer = new File(prefs.getCurrentRegionDirOnServer(), this.marketDefinitionZipFileName);
        File marketDefinitionFileOnDevice = new File(MINAppConfiguration.getSharedInstance().currentRegionDirectoryOnDevice, this.marketDefinitionZipFileName);

        String fileOnServer = MINFileUtils.getStringFromHTTPAddress(marketDefinitionFileOnServer);
        String fileOnDevice = marketDefinitionFileOnDevice.getAbsolutePath();
        // A fresh GUID per call lets callbacks tell concurrent downloads apart.
        UUID marketZipFileGUID = UUID.randomUUID();
        // Forwards the download callbacks to the caller
        MINDownloadFileAsyncTask downloadZipFileAsyncTask = new MINDownloadFileAsyncTask(context, marketZipFileGUID, fileOnServer, fileOnDevice, new AsyncFileDownloadResponse() {
            @Override
            public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
                asyncFileDownloadResponse.fileDownloadProgress(jobGUID, bytesDownloaded, totalBytes);
            }

            @Override
            public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
                asyncFileDownloadResponse.fileDownloadFinished(jobGUID, bDownloadedSuccessfully, fileOnServer, fileOnDevice);
            }
        });
        downloadZipFileAsyncTask.execute();
    }

    /**
     * Delete failures are ignored, so this returns true whenever it ends, because the flag is
     * always false at the end. The cleared flag is not written back; the saved JSON is deleted
     * instead.
     */
    public boolean uninstallMarketDefinition() {
        boolean bSuccessful = false;

        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        // For example "MarketA.json" gives the folder "MarketA" inside the current region
        // directory.
        String fileMarketDefinitionDir = MINFileUtils.stringByDeletingPathExtension(this.marketDefinitionJSONFileName);
        String fileMarketDefinitionDirPath = MINFileUtils.stringByAppendingPathComponent(appConfig.currentRegionDirectoryOnDevice, fileMarketDefinitionDir);
        File fileMarketDefinitionDirOnDevice = new File(fileMarketDefinitionDirPath);

        if(fileMarketDefinitionDirOnDevice.isDirectory()) {
            try {
                // A failed folder delete is only logged; the JSON and zip are still removed below.
                FileUtils.deleteDirectory(fileMarketDefinitionDirOnDevice);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String fileMarketDefinitionPath = MINFileUtils.stringByAppendingPathComponent(appConfig.currentRegionDirectoryOnDevice, this.marketDefinitionJSONFileName);
        File fileMarketDefinitionOnDevice = new File(fileMarketDefinitionPath);
        if(fileMarketDefinitionOnDevice.exists()) {
            fileMarketDefinitionOnDevice.delete();
        }

        fileMarketDefinitionPath = MINFileUtils.stringByAppendingPathComponent(appConfig.currentRegionDirectoryOnDevice, this.marketDefinitionZipFileName);
        fileMarketDefinitionOnDevice = new File(fileMarketDefinitionPath);
        if(fileMarketDefinitionOnDevice.exists()) {
            fileMarketDefinitionOnDevice.delete();
        }

        this.marketDefinitionIsInstalled = false;
        bSuccessful = !this.marketDefinitionIsInstalled;

        return bSuccessful;
    }

    /**
     * Returns false if the file is absent, is not valid JSON, or fromDictionary rejects it.
     */
    public boolean loadFromFileOnDevice(String pathOnDevice) {
        boolean bLoadSuccessful = false;

        File config = new File(pathOnDevice);
        if(config.exists()) {
            try {
                JSONObject configJSON = new JSONObject(LoadData.GetFileAsString(config));
                bLoadSuccessful = this.fromDictionary(configJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return bLoadSuccessful;
    }

    /**
     * Overwrites the JSON file in the current region directory. Success is judged by the file
     * existing after the write, so an older file left in place also counts.
     */
    public boolean writeToDevice() {
        boolean bSuccessful = false;
        JSONObject dict = this.toDictionary();
        if(dict != null) {
            try {
                File file = new File(MINAppConfiguration.getSharedInstance().currentRegionDirectoryOnDevice, this.marketDefinitionJSONFileName);
                try (FileWriter writer = new FileWriter(file)) {
                    writer.write(dict.toString());
                    writer.flush();
                }
                bSuccessful = file.exists();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return bSuccessful;
    }

    /**
     * Reports -1 with a message when the market is null, its GUID is blank or the region has no
     * such definition. An installed definition is returned at once with the downloaded flag false
     * and code 0. Otherwise the zip is fetched and installed first.
     */
    public static void loadMarketDefinition(final MINMarket market, final AsyncLoadMarketResponse asyncLoadMarketResponse) {
        final MINMarketDefinition targetMarketDefinition;
        MINMarketDefinition marketDefinition = null;
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();

        if(market != null && !StringUtils.isNullOrBlank(market.marketGUID)) {
            marketDefinition = appConfig.getCurrentRegion().getMarketDefinitionWithMarketGUID(market.marketGUID);
        }

        if(marketDefinition == null) {
            asyncLoadMarketResponse.marketLoadResponse(null, false, -1, "Failed to find market definition.");
        } else {
            targetMarketDefinition = marketDefinition;
            if(targetMarketDefinition.marketDefinitionIsInstalled) {
                asyncLoadMarketResponse.marketLoadResponse(targetMarketDefinition, false, 0, null);
            } else {
                targetMarketDefinition.downloadMarketDefinitionZipFileOnServer(new AsyncFileDownloadResponse() {
                    @Override
                    public void fileDownloadProgress(UUID jobGUID, long bytesDownloaded, long totalBytes) {
                        // Percent done, for example 512 of 2048 bytes gives (512 * 100) / 2048 =
                        // 25.
                        long dl_progress = (bytesDownloaded * 100) / totalBytes;
                        asyncLoadMarketResponse.updateMarketDownloadProgress((int) dl_progress);
                    }

                    @Override
                    public void fileDownloadFinished(UUID jobGUID, boolean bDownloadedSuccessfully, String fileOnServer, String fileOnDevice) {
                        if (bDownloadedSuccessfully) {
                            // Unzip the downloaded definition, load it and mark it as installed
                            try {
                                ZipFile zipFile = new ZipFile(fileOnDevice);
                                String extractDirectory = MINAppConfiguration.getSharedInstance().currentRegionDirectoryOnDevice;
                                // Runs before extraction so that a bad entry path stops the whole
                                // extraction; the thrown ZipException reaches the unzip error
                                // branch below.
                                checkZipEntriesInDirectory(zipFile, extractDirectory);
                                zipFile.extractAll(extractDirectory);

                                File zipFileToDelete = new File(fileOnDevice);
                                // The zip is removed only after a successful extraction; if
                                // extraction fails it stays on the device.
                                zipFileToDelete.delete();

                                // Uses the JSON file name copied from the market in the
                                // constructor, so it must match the name inside the zip.
                                File configFile = new File(appConfig.currentRegionDirectoryOnDevice, targetMarketDefinition.marketDefinitionJSONFileName);

                                JSONObject configJSON = new JSONObject(LoadData.GetFileAsString(configFile));
                                // The result is not checked. This call also overwrites the names
                                // and install flag with values from the zip's JSON, which is why
                                // the market's values are copied back just below.
                                targetMarketDefinition.fromDictionary(configJSON);

                                targetMarketDefinition.marketDefinitionIsInstalled = true;
                                targetMarketDefinition.marketGUID = market.marketGUID;
                                targetMarketDefinition.marketModifier = market.marketModifier;
                                targetMarketDefinition.marketDefinitionJSONFileName = market.marketDefinitionJSONFileName;
                                targetMarketDefinition.marketDefinitionZipFileName = market.marketDefinitionZipFileName;
                                // Saving with the flag set to true makes a later constructor call
                                // read this market as installed and skip the download.
                                targetMarketDefinition.writeToDevice();

                                // mkdirs leaves existing folders as they are, so installing again
                                // keeps their content.
                                File marketDirectoryOnDevice = new File(appConfig.currentRegionDirectoryOnDevice, targetMarketDefinition.marketModifier);
                                File marketContentOnDevice = new File(marketDirectoryOnDevice, kMarketContent);
                                File marketCustomContentOnDevice = new File(marketDirectoryOnDevice, kMarketCustomContent);
                                marketContentOnDevice.mkdirs();
                                marketCustomContentOnDevice.mkdirs();

                                asyncLoadMarketResponse.marketLoadResponse(targetMarketDefinition, true, 0, null);
                            } catch (ZipException e) {
                                asyncLoadMarketResponse.marketLoadResponse(null, false, -1, "Unable to unzip file: " + fileOnDevice);
                                e.printStackTrace();
                            } catch (JSONException e) {
                                asyncLoadMarketResponse.marketLoadResponse(null, false, -1, "Unable to load market file: " + fileOnDevice);
                                e.printStackTrace();
                            }
                        } else {
                            asyncLoadMarketResponse.marketLoadResponse(null, false, -1, "Unable to download market file: " + fileOnServer);
                        }
                    }
                });
            }
        }
    }

    /**
     * Both paths are made canonical, so "../" parts and links are resolved before comparing. A
     * separator is appended so a sibling such as "/data/r2" does not match the prefix "/data/r/".
     * For example, with destination "/data/r", entry "a/b" gives "/data/r/a/b/" and passes, while
     * "../x" gives "/data/x/" and throws. IOException from canonicalising is rethrown as
     * ZipException.
     */
    private static void checkZipEntriesInDirectory(ZipFile zipFile, String destinationDir) throws ZipException {
        try {
            String destinationPath = new File(destinationDir).getCanonicalPath() + File.separator;
            // getFileHeaders returns an untyped list, hence the Object loop variable and the cast.
            for (Object header : zipFile.getFileHeaders()) {
                String entryName = ((FileHeader) header).getFileName();
                String entryPath = new File(destinationDir, entryName).getCanonicalPath() + File.separator;
                if (!entryPath.startsWith(destinationPath)) {
                    throw new ZipException("Zip entry is outside of the target directory: " + entryName);
                }
            }
        } catch (IOException e) {
            throw new ZipException(e.getMessage());
        }
    }

}
