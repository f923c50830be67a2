/*
 * Process-wide configuration state, built lazily by getSharedInstance. The constructor creates the
 * base directories under the app's files directory. load then reads the saved app definition and
 * the stored global values, and makes the bundled style template current. The current region must
 * be set before the current market, because setCurrentRegion creates the region directory and
 * saves the region's server directory in preferences, and setCurrentMarket derives every market
 * path from those two. The global values map is read from and written to a JSON file in the app
 * directory, and convertTokenizedString uses it to fill in tokens.
 */
package com.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.CyteRia.MINPageTypeInitializationFragment;
import com.ZalviLio.MINAlbum;
import com.ZalviLio.MINAlbumItem;
import com.ZalviLio.MINVolume;
import com.eltatia.common.LoadData;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINFileUtils;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.welroVo.MINInAppPurchaseConfig;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's state: the directories on device and server, the current app definition, region,
 * market, market definition and style template, and the global values stored on the device.
 */
public class MINAppConfiguration {

    public enum TargetLevel {
        APP,
        REGION,
        MARKET
    }

    public static final String kAppDefinitionFileName = "miAppDefinition.json";
    private static final String kGlobalValuesFileName = "globalValues.json";
    private static final String kDefaultStyleTemplateAsset = "defaultStyleTemplate.json";

    private static MINAppConfiguration sharedInstance = null;

    public String languageCode;
    /**
     * Keyed by global GUID, this map is both the source for token substitution and what
     * writeGlobalValuesToDevice saves, so its entries must stay string to string.
     */
    public Map<String, String> globalValuesDictionary = new HashMap<>();
    public boolean bGlobalsBeingViewed;
    public MINPageTypeInitializationFragment currentInitializationFragment;
    public String defaultItemGUID;

    public String appDirectoryOnDevice;
    public String appTempDirectoryOnDevice;
    public String styleTemplatesBaseDirectoryOnDevice;
    public String currentRegionDirectoryOnDevice;
    public String currentRegionTempDirectoryOnDevice;
    public String currentMarketDirectoryOnDevice;
    public String currentMarketDirectoryOnServer;
    public String currentMarketContentOnDevice;
    public String currentMarketContentOnServer;
    public String currentMarketCustomContentOnDevice;

    /**
     * setCurrentMarketDefinition replaces this with the definition's own list, so changes made
     * through either reference are seen by both.
     */
    public ArrayList<MINPageDefinition> currentPageArray = new ArrayList<>();

    private MINAppDefinition currentAppDefinition;
    private MINRegion currentRegion;
    private MINMarket currentMarket;
    private MINMarketDefinition currentMarketDefinition;
    private MINStyleTemplate currentStyleTemplate;

    public static MINAppConfiguration getSharedInstance() {
        if (sharedInstance == null) {
            // The instance is stored before load runs, so a call to getSharedInstance made during
            // loading returns this same partly loaded object instead of building another one.
            sharedInstance = new MINAppConfiguration();
            sharedInstance.load();
        }
        return sharedInstance;
    }

    private MINAppConfiguration() {
        Context context = MINApplication.getAppContext();
        languageCode = Locale.getDefault().getLanguage();
        // Each directory is created if absent, so later code can write into these paths without
        // checking for them.
        appDirectoryOnDevice = makeDirectory(context.getFilesDir().getPath(), "MINApp");
        appTempDirectoryOnDevice = makeDirectory(appDirectoryOnDevice, "temp");
        styleTemplatesBaseDirectoryOnDevice = makeDirectory(appDirectoryOnDevice, "styleTemplates");
    }

    /**
     * Reads the app definition saved on the device (parsing it fills in the globals' initial
     * values), then the values the user stored, and makes the bundled style template current.
     */
    private void load() {
        currentAppDefinition = new MINAppDefinition(FilenameUtils.concat(appDirectoryOnDevice, kAppDefinitionFileName));
        // Stored values are put into the map after the definition is parsed, so a value the user
        // saved replaces any entry with the same GUID.
        readGlobalValuesFromDevice();
        try {
            // If the asset cannot be read or parsed, the failure is only logged and no style
            // template is made current.
            String template = StringUtils.convertStreamToString(MINApplication.getAppContext().getAssets().open(kDefaultStyleTemplateAsset));
            setCurrentStyleTemplate(new MINStyleTemplate(new JSONObject(template)));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private static String makeDirectory(String parent, String name) {
        File directory = new File(parent, name);
        // The result of mkdirs is ignored, so the path is returned whether the directory was
        // created, already existed, or could not be made.
        directory.mkdirs();
        return directory.getPath();
    }

    public MINAppDefinition getCurrentAppDefinition() {
        return currentAppDefinition;
    }

    public void setCurrentAppDefinition(MINAppDefinition appDefinition) {
        currentAppDefinition = appDefinition;
    }

    public MINRegion getCurrentRegion() {
        return currentRegion;
    }

    /**
     * Also points the region directories on device and the region directory on the server at it.
     */
    public void setCurrentRegion(MINRegion region) {
        currentRegion = region;
        // The region directory is named by the region GUID under the app directory, which is the
        // same path that isRegionInstalled and uninstallRegion use, so selecting a region also
        // makes it count as installed.
        currentRegionDirectoryOnDevice = makeDirectory(appDirectoryOnDevice, region.regionGUID);
        currentRegionTempDirectoryOnDevice = makeDirectory(currentRegionDirectoryOnDevice, "temp");
        // The server path is kept in preferences rather than in a field, and setCurrentMarket
        // reads it back from there.
        MINPreferences.getSharedInstance().setCurrentRegionDirOnServer(region.regionDirectoryOnServer);
    }

    public MINMarket getCurrentMarket() {
        return currentMarket;
    }

    /**
     * Also points the market directories on device and server at it. The region must be set.
     */
    public void setCurrentMarket(MINMarket market) {
        currentMarket = market;
        currentMarketDirectoryOnDevice = makeDirectory(currentRegionDirectoryOnDevice, market.marketModifier);
        currentMarketContentOnDevice = makeDirectory(currentMarketDirectoryOnDevice, MINMarketDefinition.kMarketContent);
        currentMarketCustomContentOnDevice = makeDirectory(currentMarketDirectoryOnDevice, MINMarketDefinition.kMarketCustomContent);
        // The server paths are built by appending path components, for example a region server
        // directory R and a market modifier M give R/M, and the market content path is that plus
        // kMarketContent.
        currentMarketDirectoryOnServer = MINFileUtils.stringByAppendingPathComponent(MINPreferences.getSharedInstance().getCurrentRegionDirOnServer(), market.marketModifier);
        currentMarketContentOnServer = MINFileUtils.stringByAppendingPathComponent(currentMarketDirectoryOnServer, MINMarketDefinition.kMarketContent);
    }

    public MINMarketDefinition getCurrentMarketDefinition() {
        return currentMarketDefinition;
    }

    /**
     * The page list is the definition's own list, so page indexes mean the same in both.
     */
    public void setCurrentMarketDefinition(MINMarketDefinition marketDefinition) {
        currentMarketDefinition = marketDefinition;
        currentPageArray = marketDefinition.pageArray;
    }

    public MINStyleTemplate getCurrentStyleTemplate() {
        return currentStyleTemplate;
    }

    /**
     * Makes the template current and loads its elements, from the bundled drawables or from its
     * extracted asset directory.
     */
    public void setCurrentStyleTemplate(MINStyleTemplate styleTemplate) {
        // The template is assigned first because the else branch calls
        // getCurrentStyleTemplateAssetsDirectoryOnDevice, which reads currentStyleTemplate.
        currentStyleTemplate = styleTemplate;
        if (styleTemplate.styleTemplateAssetsZipFile.equalsIgnoreCase(MINStyleTemplate.kUseLocalAssets)) {
            styleTemplate.loadStyleElementsFromLocalAssets();
        } else {
            styleTemplate.loadStyleElementsFromAssetDirectory(getCurrentStyleTemplateAssetsDirectoryOnDevice());
        }
        MINPreferences.getSharedInstance().setCurrentStyleTemplateGUID(styleTemplate.styleTemplateGUID);
    }

    public String getCurrentStyleTemplateAssetsDirectoryOnDevice() {
        // Each template's extracted assets live in a directory named by its GUID under the
        // styleTemplates directory.
        return FilenameUtils.concat(styleTemplatesBaseDirectoryOnDevice, currentStyleTemplate.styleTemplateGUID);
    }

    /**
     * The market's configuration, else the region's; null when neither has one.
     */
    public MINInAppPurchaseConfig getInAppPurchaseConfig() {
        // Only nullness is checked, so a market config with purchasing disabled still hides the
        // region's config.
        if (currentMarket != null && currentMarket.inAppPurchaseConfig != null) {
            return currentMarket.inAppPurchaseConfig;
        }
        return currentRegion != null ? currentRegion.inAppPurchaseConfig : null;
    }

    public String getGooglePlayStoreURL() {
        if (currentMarket != null && !StringUtils.isNullOrBlank(currentMarket.googlePlayStoreURL)) {
            return currentMarket.googlePlayStoreURL;
        }
        if (currentRegion != null && !StringUtils.isNullOrBlank(currentRegion.googlePlayStoreURL)) {
            return currentRegion.googlePlayStoreURL;
        }
        // The market's and region's URLs are skipped when blank, but the app definition's value is
        // returned as it is, which is an empty string when its JSON had no such key.
        return currentAppDefinition.googlePlayStoreURL;
    }

    public boolean isNetworkReachable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) MINApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unreachable.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isRegionInstalled(MINRegion region) {
        return new File(appDirectoryOnDevice, region.regionGUID).isDirectory();
    }

    public void uninstallRegion(MINRegion region) {
        try {
            // The region directory is deleted recursively; a failure is only logged, so the
            // directory may be left partly removed.
            FileUtils.deleteDirectory(new File(appDirectoryOnDevice, region.regionGUID));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public MINGlobal getGlobalByGUID(String globalGUID) {
        // Null for a GUID the app definition does not define.
        return currentAppDefinition.globalsDictionary.get(globalGUID);
    }

    /**
     * False when a required global of these categories has a blank value.
     */
    public boolean allRequiredGlobalsHaveValues(ArrayList<MINGlobalCategory> globalCategoriesArray, Map<String, String> globalValues) {
        for (MINGlobalCategory globalCategory : globalCategoriesArray) {
            for (String globalGUID : globalCategory.globalGUIDArray) {
                MINGlobal global = getGlobalByGUID(globalGUID);
                // GUIDs that the definition does not know are skipped rather than treated as
                // missing, and a value counts as missing when it is absent or blank.
                if (global != null && global.globalIsRequired && StringUtils.isNullOrBlank(globalValues.get(globalGUID))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Replaces each <<globalGUID>> token with the stored value of that global. Tokens without a
     * value stay as written and their GUIDs are added to missingGlobalGUIDArray. No string (an RSS
     * entry without a link) stays null, for the caller's own check of a blank address.
     */
    public String convertTokenizedString(String tokenizedString, List<String> missingGlobalGUIDArray) {
        if (tokenizedString == null) {
            return null;
        }
        // The reluctant group makes each token end at the first end identifier, so <<a>> and <<b>>
        // in one string give two matches, a and b, instead of one span from the first start to the
        // last end.
        Matcher matcher = Pattern.compile(Pattern.quote(MINGlobal.MIN_TOKEN_START_IDENTIFIER) + "(.*?)" + Pattern.quote(MINGlobal.MIN_TOKEN_END_IDENTIFIER)).matcher(tokenizedString);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Values come from the stored global values map, not from the global definitions, so a
            // global with no stored value counts as missing.
            String value = globalValuesDictionary.get(matcher.group(1));
            if (StringUtils.isNullOrBlank(value)) {
                missingGlobalGUIDArray.add(matcher.group(1));
                // group() is the whole token including its delimiters, so an unresolved token is
                // written back exactly as it appeared.
                value = matcher.group();
            }
            // quoteReplacement keeps dollar signs and backslashes in a value literal instead of
            // reading them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // appendTail copies the text after the last token, so a string with no tokens comes back
        // unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

    public void writeGlobalValuesToDevice() {
        // The whole map is written over the file each time, so entries removed from the map
        // disappear from the device too.
        LoadData.SaveStringToFile(new File(appDirectoryOnDevice, kGlobalValuesFileName), new JSONObject(globalValuesDictionary).toString());
    }

    private void readGlobalValuesFromDevice() {
        File file = new File(appDirectoryOnDevice, kGlobalValuesFileName);
        if (file.exists()) {
            try {
                // A parse failure is only logged, and any values put into the map before it stay
                // there.
                JSONObject values = new JSONObject(LoadData.GetFileAsString(file));
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    globalValuesDictionary.put(key, values.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks through the albums of every grid page of the current market.
     */
    public MINAlbumItem findAlbumItemByGUID(String itemGUID) {
        for (MINPageDefinition pageDefinition : currentPageArray) {
            // Only grid pages carry volumes to search. The first matching item in page, album and
            // item order is returned, and null is returned when no grid page holds the GUID.
            if (pageDefinition.pageType.equals(MINPageDefinition.kGridView)) {
                MINVolume volume = pageDefinition.getVolume();
                for (MINAlbum album : volume.albumsArray) {
                    for (MINAlbumItem albumItem : album.albumItemsArray) {
                        if (albumItem.itemGUID.equals(itemGUID)) {
                            return albumItem;
                        }
                    }
                }
            }
        }
        return null;
    }
}
