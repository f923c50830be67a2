/*
 * Keeps the app's stored settings in one lazily created instance whose fields mirror keys in the
 * default SharedPreferences. init reads every key into the fields through updatePreferences, and
 * on the first init writes them all back with apply, so keys that were absent are stored with
 * their defaults. Each setter changes its field and then rewrites the whole set of keys through
 * apply, which keeps the fields and the store in step. The load method is held both as a string
 * and as a numeric ID, and setLoadMethodID and setSettings_loadMethod_ID keep the two matched. The
 * installed package's versionCode is compared with the stored launch version to decide when
 * resource values overwrite the stored server settings, and the static reset methods clear chosen
 * keys and rebuild the instance.
 */
package com.eltatia.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import java.util.HashMap;

public class MINPreferences {

    /**
     * Log tag taken from the runtime class name.
     */
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    /**
     * Stays null until updatePreferences runs; apply and both reset methods check it and do
     * nothing while it is null.
     */
    public SharedPreferences mSharedPreferences;
    /**
     * The versionCode recorded by updateLaunchVersion. It reads as 0 when the key is absent, so on
     * a fresh install any positive installed versionCode counts as newer.
     */
    private int lastVersionToRun;

    private String settings_loadMethod;
    private String settings_appDefinitionDirOnServer;
    private String settings_regionGUID;
    private String settings_marketGUID;
    private String settings_appFlags;
    private boolean settings_resetContent;
    private String regionCategoryGUID;
    private String marketCategoryGUID;
    private String dropboxAccessToken;
    private String currentRegionDirOnServer;
    private String currentStyleTemplateGUID;
    /**
     * Stored under kInitializationState by constant name and read back through
     * toInitializationState.
     */
    private InitializationState initializationState;
    private Boolean uaUserNotificationsEnabled = true;

    public Boolean bResetRequiredAfterPreferenceChange;
    /**
     * Always derived from settings_loadMethod and holds one of the kLoadMethod_ IDs below, except
     * when setSettings_loadMethod_ID is given a value outside 0 to 3.
     */
    private int settings_loadMethod_ID;
    /**
     * Preference keys, one for each stored field; apply and updatePreferences must use the same
     * key for a field or a value would be written and never read back.
     */
    public static final String kAppDefinitionDirOnServer = "AppDefinitionDirOnServer";
    public static final String kRegionGUID = "RegionGUID";
    public static final String kMarketGUID = "MarketGUID";
    public static final String kAppFlags = "AppFlags";
    public static final String kResetContent = "ResetContent";
    public static final String kRegionCategoryGUID = "RegionCategoryGUID";
    public static final String kMarketCategoryGUID = "MarketCategoryGUID";
    public static final String kHasLaunchedForVersion = "HasLaunchedForVersion";
    public static final String kCurrentRegionDirOnServer = "CurrentRegionDirOnServer";
    public static final String kLoadMethod = "LoadMethod";
    public static final String kInitializationState = "InitializationState";
    public static final String kDropboxAccessToken = "DropboxAccessToken";
    public static final String kUAUserNotificationsEnabled = "UAUserNotificationsEnabled";
    public static final String kCurrentStyleTemplateGUID = "CurrentStyleTemplateGUID";

    /**
     * Accepted string values of the load method, paired with the numeric IDs 0 to 3 declared next.
     */
    public static final String kQueryFileServer = "QueryFileServer";
    public static final String kQueryWebService = "QueryWebService";
    public static final String kQueryFileServerWithUserInput = "QueryFileServerWithUserInput";
    public static final String kQueryWebServiceWithUserInput = "QueryWebServiceWithUserInput";
    public static final int kLoadMethod_QueryFileServer = 0;
    public static final int kLoadMethod_QueryWebService = 1;
    public static final int kLoadMethod_QueryFileServerWithUserInput = 2;
    public static final int kLoadMethod_QueryWebServiceWithUserInput = 3;

    // Initialization process and flags
    public enum InitializationState {
        /**
         * Constants are stored by name, so renaming one makes any value already stored under the
         * old name read back as STATE_RESET.
         */
        STATE_RESET,
        STATE_APP_DEFINITION_LOADED,
        STATE_AUTHENTICATED_AT_APP_LEVEL,
        STATE_INITIALIZED_GLOBAL_VALUES_FOR_APP,
        STATE_REGION_LOADED,
        STATE_AUTHENTICATED_AT_REGION_LEVEL,
        STATE_INITIALIZED_GLOBAL_VALUES_FOR_REGION,
        STATE_MARKET_LOADED,
        STATE_AUTHENTICATED_AT_MARKET_LEVEL,
        STATE_MARKET_DEFINITION_LOADED,
        STATE_INITIALIZED_GLOBAL_VALUES_FOR_MARKET,
        STATE_INITIALIZED_ANALYTICS_AND_PUSH,
        STATE_INITIALIZATION_COMPLETE;

        /**
         * valueOf throws for a null or unknown name, and both cases are caught and give
         * STATE_RESET. For example "STATE_REGION_LOADED" yields that constant, while "" yields
         * STATE_RESET.
         */
        public static InitializationState toInitializationState(String initializationStateString) {
            InitializationState state;
            try {
                state = InitializationState.valueOf(initializationStateString);
            } catch (Exception ex) {
                state = InitializationState.STATE_RESET;
            }
            return  state;
        }
    }

    /**
     * Set by the first init, so later init calls reload the fields without writing them back.
     */
    public boolean bDoneWithInitialLoad = false;

    /**
     * Created on first request; the reset methods replace it with a freshly initialized instance.
     */
    protected static MINPreferences sharedInstance = null;
    public static MINPreferences getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MINPreferences();
        }
        return sharedInstance;
    }

    /**
     * Fields stay unset until init runs, so the getters return null or zero before then.
     */
    private MINPreferences() {
    }

    /**
     * mContext must be set before updatePreferences, which opens the preferences from it. On the
     * first init, apply stores the values just read, which turns missing keys into stored defaults
     * such as ResetContent true and the resource app definition directory.
     */
    public void init() {
        mContext = MINApplication.getAppContext();
        updatePreferences();
        if (!bDoneWithInitialLoad) {
            apply();
        }
        bDoneWithInitialLoad = true;
    }

    public void updatePreferences() {
        Context c = MINApplication.getAppContext();
        // Opens the store from mContext, while c, read above, supplies only the resource default
        // on the next lines.
        mSharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(mContext);
        String initializationStateString = mSharedPreferences.getString(kInitializationState, InitializationState.STATE_RESET.toString());
        initializationState = InitializationState.toInitializationState(initializationStateString);

        settings_loadMethod = mSharedPreferences.getString(kLoadMethod, "");
        // Falls back to the directory from string resources when no value has been stored yet.
        settings_appDefinitionDirOnServer = mSharedPreferences.getString(kAppDefinitionDirOnServer, c.getString(R.string.app_definition_dir_on_server));
        settings_regionGUID = mSharedPreferences.getString(kRegionGUID, "");
        settings_marketGUID = mSharedPreferences.getString(kMarketGUID, "");
        settings_appFlags = mSharedPreferences.getString(kAppFlags, "");
        // A missing key reads as true.
        settings_resetContent = mSharedPreferences.getBoolean(kResetContent, true);
        regionCategoryGUID = mSharedPreferences.getString(kRegionCategoryGUID, "");
        marketCategoryGUID = mSharedPreferences.getString(kMarketCategoryGUID, "");
        lastVersionToRun = mSharedPreferences.getInt(kHasLaunchedForVersion, 0);
        currentRegionDirOnServer = mSharedPreferences.getString(kCurrentRegionDirOnServer, "");
        currentStyleTemplateGUID = mSharedPreferences.getString(kCurrentStyleTemplateGUID, "");
        dropboxAccessToken = mSharedPreferences.getString(kDropboxAccessToken, "");
        uaUserNotificationsEnabled = mSharedPreferences.getBoolean(kUAUserNotificationsEnabled, true);

        // Recomputes the ID from the string just loaded, so the two always agree after a reload.
        setLoadMethodID();

    }

    /**
     * Any string that matches none of the three checks maps to ID 0. This covers kQueryFileServer
     * and the empty default, while "QueryWebServiceWithUserInput" maps to 3. settings_loadMethod
     * must not be null, or equals throws.
     */
    protected void setLoadMethodID() {
        if (settings_loadMethod.equals(kQueryWebService)) {
            settings_loadMethod_ID = kLoadMethod_QueryWebService;
        }
        else if (settings_loadMethod.equals(kQueryFileServerWithUserInput)) {
            settings_loadMethod_ID = kLoadMethod_QueryFileServerWithUserInput;
        }
        else if (settings_loadMethod.equals(kQueryWebServiceWithUserInput)) {
            settings_loadMethod_ID = kLoadMethod_QueryWebServiceWithUserInput;
        }
        else {
            settings_loadMethod_ID = kLoadMethod_QueryFileServer;
        }
    }


    /**
     * Writes every field, not only the one a caller changed. Editor.apply updates the in-memory
     * preferences at once and writes to disk in the background. initializationState must be
     * non-null, because toString is called on it.
     */
    public void apply() {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            if (editor != null) {
                editor.putString(kLoadMethod, settings_loadMethod);
                editor.putString(kAppDefinitionDirOnServer, settings_appDefinitionDirOnServer);
                editor.putString(kRegionGUID, settings_regionGUID);
                editor.putString(kMarketGUID, settings_marketGUID);
                editor.putString(kAppFlags, settings_appFlags);
                editor.putBoolean(kResetContent, settings_resetContent);
                editor.putString(kRegionCategoryGUID, regionCategoryGUID);
                editor.putString(kMarketCategoryGUID, marketCategoryGUID);
                editor.putInt(kHasLaunchedForVersion, lastVersionToRun);
                editor.putString(kCurrentRegionDirOnServer, currentRegionDirOnServer);
                editor.putString(kInitializationState, initializationState.toString());
                editor.putString(kDropboxAccessToken, dropboxAccessToken);
                editor.putBoolean(kUAUserNotificationsEnabled, uaUserNotificationsEnabled);
                editor.putString(kCurrentStyleTemplateGUID, currentStyleTemplateGUID);
                editor.apply();
            }
        }
    }

    /**
     * Clears only the region, market, category, region directory, token and style template keys.
     * Load method, app definition directory, flags, resetContent, launch version and
     * initialization state are kept. sharedInstance is dereferenced directly, so getSharedInstance
     * must have run first.
     */
    public static void resetAppDefinedUserDefaults() {
        if (sharedInstance.mSharedPreferences != null) {
            SharedPreferences.Editor editor = sharedInstance.mSharedPreferences.edit();
            if (editor != null) {
                editor.putString(kRegionGUID,  "");
                editor.putString(kCurrentRegionDirOnServer,  "");
                editor.putString(kMarketCategoryGUID,  "");
                editor.putString(kMarketGUID,  "");
                editor.putString(kRegionCategoryGUID,  "");
                editor.putString(kDropboxAccessToken, "");
                editor.putString(kCurrentStyleTemplateGUID, "");

                editor.apply();
                // The replacement instance starts with bDoneWithInitialLoad false, so its init
                // reloads the cleared values (visible at once after editor.apply) and writes the
                // full set back.
                sharedInstance = null;
                sharedInstance = new MINPreferences();
                sharedInstance.init();
            }
        }
    }

    /**
     * Clears only the access token, then rebuilds the instance the same way as
     * resetAppDefinedUserDefaults. This also needs sharedInstance to have been created.
     */
    public static void resetAppDefinedUserDefaultsOnLogout() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if (sharedInstance.mSharedPreferences != null) {
            SharedPreferences.Editor editor = sharedInstance.mSharedPreferences.edit();
            if (editor != null) {
                editor.putString(kDropboxAccessToken,  "");
                editor.apply();
                sharedInstance = null;
                sharedInstance = new MINPreferences();
                sharedInstance.init();
                // Replaces the configuration's global values with an empty map and then calls
                // writeGlobalValuesToDevice, so in-memory and device values are reset together.
                appConfig.globalValuesDictionary = new HashMap<>();
                appConfig.writeGlobalValuesToDevice();
            }
        }
    }

    public String getSettings_loadMethod() {
        return settings_loadMethod;
    }

    /**
     * Recomputes the ID before persisting so the string and the ID stay matched.
     */
    public void setSettings_loadMethod(String settings_loadMethod) {
        this.settings_loadMethod = settings_loadMethod;
        setLoadMethodID();
        apply();
    }

    public int getSettings_loadMethod_ID() {
        return settings_loadMethod_ID;
    }

    /**
     * Maps the ID back to its string and persists it. An unknown ID such as 7 stores the string
     * "QueryFileServer", but the ID field keeps 7 until the next setLoadMethodID.
     */
    public void setSettings_loadMethod_ID(int settings_loadMethod_ID) {
        this.settings_loadMethod_ID = settings_loadMethod_ID;
        switch(settings_loadMethod_ID) {
            case kLoadMethod_QueryFileServer:
                this.settings_loadMethod = kQueryFileServer;
                break;
            case kLoadMethod_QueryWebService:
                this.settings_loadMethod = kQueryWebService;
                break;
            case kLoadMethod_QueryFileServerWithUserInput:
                this.settings_loadMethod = kQueryFileServerWithUserInput;
                break;
            case kLoadMethod_QueryWebServiceWithUserInput:
                this.settings_loadMethod = kQueryWebServiceWithUserInput;
                break;
            default:
                this.settings_loadMethod = kQueryFileServer;
                break;
        }
        apply();
    }

    public String getSettings_appDefinitionDirOnServer() {
        return settings_appDefinitionDirOnServer;
    }

    public void setSettings_appDefinitionDirOnServer(String settings_appDefinitionDirOnServer) {
        // Logs the previous and new directory before replacing it.
        Log.d(TAG,"####setSettings_appDefinitionDirOnServer-> Prev Dir: " + this.settings_appDefinitionDirOnServer + "     New Dir: " + settings_appDefinitionDirOnServer);
        this.settings_appDefinitionDirOnServer = settings_appDefinitionDirOnServer;
        apply();
    }

    public String getSettings_regionGUID() {
        return settings_regionGUID;
    }

    /**
     * Like every setter below it, this stores the new value and then rewrites all keys through
     * apply.
     */
    public void setSettings_regionGUID(String settings_regionGUID) {
        this.settings_regionGUID = settings_regionGUID;
        apply();
    }

    public String getSettings_marketGUID() { return settings_marketGUID; }

    public void setSettings_marketGUID(String settings_marketGUID) {
        this.settings_marketGUID = settings_marketGUID;
        apply();
    }

    public String getSettings_appFlags() {
        return settings_appFlags;
    }

    public void setSettings_appFlags(String settings_appFlags) {
        this.settings_appFlags = settings_appFlags;
        apply();
    }

    public boolean getSettings_resetContent() {
        return settings_resetContent;
    }

    public void setSettings_resetContent(boolean settings_resetContent) {
        this.settings_resetContent = settings_resetContent;
        apply();
    }

    public String getCurrentRegionDirOnServer() {
        return currentRegionDirOnServer;
    }

    public void setCurrentRegionDirOnServer(String currentRegionDirOnServer) {
        this.currentRegionDirOnServer = currentRegionDirOnServer;
        apply();
    }

    public InitializationState getInitializationState() {
        return initializationState;
    }
    /**
     * A null state would make apply throw when it calls toString.
     */
    public void setInitializationState(InitializationState initializationState) {
        this.initializationState = initializationState;
        apply();
    }

    public String getDropboxAccessToken() {
        return dropboxAccessToken;
    }
    public void setDropboxAccessToken(String dropboxAccessToken) {
        this.dropboxAccessToken = dropboxAccessToken;
        apply();
    }

    public String getRegionCategoryGUID() {
        return regionCategoryGUID;
    }
    public void setRegionCategoryGUID(String regionCategoryGUID) {
        this.regionCategoryGUID = regionCategoryGUID;
        apply();
    }

    public String getMarketCategoryGUID() {
        return marketCategoryGUID;
    }
    public void setMarketCategoryGUID(String marketCategoryGUID) {
        this.marketCategoryGUID = marketCategoryGUID;
        apply();
    }

    public Boolean getUaUserNotificationsEnabled() {
        return uaUserNotificationsEnabled;
    }

    /**
     * Must be non-null, because apply unboxes it into putBoolean.
     */
    public void setUaUserNotificationsEnabled(Boolean uaUserNotificationsEnabled) {
        this.uaUserNotificationsEnabled = uaUserNotificationsEnabled;
        apply();
    }

    public String getCurrentStyleTemplateGUID() {
        return currentStyleTemplateGUID;
    }

    public void setCurrentStyleTemplateGUID(String currentStyleTemplateGUID) {
        this.currentStyleTemplateGUID = currentStyleTemplateGUID;
        apply();
    }

    /**
     * Returns true when the stored launch version is below the installed versionCode, for example
     * stored 0 and installed 12. It then resets the app definition directory field to the resource
     * value, only in memory until the next apply. The stored version is not updated here, so this
     * keeps returning true until updateLaunchVersion runs. A missing package gives false.
     */
    public Boolean firstTimeLoaded() {
        Boolean firstTime = false;
        try {
            Context c = MINApplication.getAppContext();
            PackageManager manager = c.getPackageManager();
            PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
            int currentVersionNumber = info.versionCode;
            Log.d(TAG,"####First Time Load.  Prev Version: " + lastVersionToRun + "    Installed Version: " + currentVersionNumber);
            if (lastVersionToRun < currentVersionNumber) {
                firstTime = true;
                Log.d(TAG, "####firstTimeLoaded-> BEFORE : " + settings_appDefinitionDirOnServer);
                settings_appDefinitionDirOnServer = c.getString(R.string.app_definition_dir_on_server);
                Log.d(TAG, "####firstTimeLoaded-> AFTER : " + settings_appDefinitionDirOnServer);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return firstTime;
    }

    public int getLaunchVersion() {
        return lastVersionToRun;
    }

    /**
     * When the installed versionCode is newer, this replaces load method, app definition directory
     * and flags with resource values, records the new version and persists everything once. For
     * example, stored 11 and installed 12 resets them and returns 12; a second call finds 12 not
     * below 12, changes nothing and returns 12. If the package lookup fails, it returns the stored
     * version unchanged.
     */
    public int updateLaunchVersion() {
        try {
            Context c = MINApplication.getAppContext();
            PackageManager manager = c.getPackageManager();
            PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
            int currentVersionNumber = info.versionCode;
            if (lastVersionToRun < currentVersionNumber) {
                if (!settings_loadMethod.equals(c.getString(R.string.load_method))) {
                    settings_loadMethod = c.getString(R.string.load_method);
                    // Keeps the ID in line with the load method string that was just replaced.
                    setLoadMethodID();
                }
                if (!settings_appDefinitionDirOnServer.equals(c.getString(R.string.app_definition_dir_on_server))) {
                    Log.d(TAG,"####updateLaunchVersion-> Prev Dir: " + settings_appDefinitionDirOnServer + "     New Dir: " + c.getString(R.string.app_definition_dir_on_server));
                    settings_appDefinitionDirOnServer = c.getString(R.string.app_definition_dir_on_server);
                }
                if (!settings_appFlags.equals(c.getString(R.string.app_flags))) {
                    settings_appFlags = c.getString(R.string.app_flags);
                }
                // Recording the version makes later calls here and in firstTimeLoaded treat this
                // build as already seen.
                lastVersionToRun = currentVersionNumber;

                apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return lastVersionToRun;
    }
}
