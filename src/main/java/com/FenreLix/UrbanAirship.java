/*
 * Keeps one process-wide instance that starts the push SDK once per application, after reading
 * both app keys from a properties file at the root of the app's assets. The take-off callback
 * applies the stored user-notification preference, turns push on, caches the channel ID and only
 * then sets uaInitialized. Most other methods check that flag and do nothing, or return a default,
 * until the callback has run. These are the channel lookup, named-user, notification-status setter
 * and rich-message methods. A rich message arrives as an extra on the main activity's intent and
 * is opened through a view intent scoped to the app's own package.
 */
package com.FenreLix;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.eltatia.common.MINMainActivity;
import com.eltatia.common.MINPreferences;
import com.eltatia.common.StringUtils;
import com.urbanairship.Logger;
import com.urbanairship.UAirship;
import com.urbanairship.util.UAStringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class UrbanAirship
{
    private final String TAG = getClass().getSimpleName();

    /**
     * Intent extra holding a rich-message ID. showRichPushMessageIfPresent reads it from the main
     * activity's intent and removes it once handled.
     */
    public static final String MESSAGE_ID_RECEIVED_KEY = "com.eltatia.common.MESSAGE_ID_RECEIVED";
    public static final String EXTRA_MESSAGE_ID = "com.eltatia.common.EXTRA_MESSAGE_ID";
    public static final String EXTRA_NAVIGATE_ITEM = "com.eltatia.common.EXTRA_NAVIGATE_ITEM";
    public static final int INBOX_ITEM = 1;

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * Created lazily by getSharedInstance. The private constructor makes that the only way to
     * obtain an instance.
     */
    private static UrbanAirship sharedInstance = null;

    /**
     * Becomes true only inside the take-off callback. It gates most methods below, and once set it
     * makes later initUrbanAirship calls return without taking off again.
     */
    public boolean uaInitialized = false;
    /**
     * Cached channel ID, first filled by the take-off callback. getChannelID refills it when it is
     * null, and setUserID refills it when it is null or blank.
     */
    public String channelID;

    /**
     * Boxed, so it can be null. Only setUserNotificationStatus assigns it, and only after
     * initialization, so until then getUserNotificationStatus returns null.
     */
    protected Boolean uaUserNotificationEnabled;


    //***********************************************************************************************
    //--------------------------------- UrbanAirship() -----------------------------------------

    private UrbanAirship()
    {

    }


    //***********************************************************************************************
    //------------------------------- getSharedInstance -------------------------------------------

    public static UrbanAirship getSharedInstance()
    {
        // First call creates the instance; every later call returns the same object.
        if (sharedInstance == null)
        {
            sharedInstance = new UrbanAirship();
        }

        return sharedInstance;
    }   // static method


    //***********************************************************************************************
    //------------------------------ initUrbanAirship ---------------------------------------------

    /**
     * Initializing UrbanAirship is done on a per application basis
     */
    public void initUrbanAirship(Application application)
    {
        if (!uaInitialized)
        {
            Map<String, String> uaConfigDictionary = new HashMap();

            // Puts each non-empty trimmed property into the map. If the asset is absent or
            // unreadable, the map stays empty and the key checks below return early.
            loadAirshipConfigFile(application, uaConfigDictionary);

            String devAppKey = uaConfigDictionary.get("developmentAppKey");
            String prodAppKey = uaConfigDictionary.get("productionAppKey");

            // Example: a file that sets only developmentAppKey leaves prodAppKey null, so the
            // method returns without take-off and uaInitialized stays false. The map serves only
            // these checks; takeOff receives just the application and the callback.
            if (StringUtils.isNullOrBlank(devAppKey) || StringUtils.isNullOrBlank(prodAppKey))
            {
                //	Both app keys are required before taking off
                return;
            }

            Log.d(TAG, "UAirship.takeOff - called");

            // uaInitialized turns true when this callback runs, not when takeOff returns.
            UAirship.takeOff(application, new UAirship.OnReadyCallback()
            {
                @Override
                public void onAirshipReady(UAirship airship)
                {
                    // User notifications follow the user's stored preference; push is always on.
                    // The preferences are loaded here because the main activity has not yet.
                    MINPreferences.getSharedInstance().init();
                    // The preference is read from storage here and pushed into the SDK. This is
                    // the only shown place where the SDK's user-notification setting is changed.
                    airship.getPushManager().setUserNotificationsEnabled(MINPreferences.getSharedInstance().getUaUserNotificationsEnabled());

                    //enable push
                    airship.getPushManager().setPushEnabled(true);

                    //get the channel id
                    channelID = airship.getPushManager().getChannelId();

                    Log.d(TAG, "UrbanAirship Channel ID: " + channelID);

                    // Set last, so gated methods see the push settings and the cached channel ID
                    // already in place.
                    uaInitialized = true;
                }
            });

        } // if (!uaInitialized)

    }   // initUrbanAirship


    //***********************************************************************************************
    //-------------------------------- loadAirshipConfigFile ------------------------------------

    // This is safe to call without checking uaInitialized first
    public void loadAirshipConfigFile(Application application, Map<String, String> uaConfigDictionary)
    {
        // A null application or map returns without touching the map.
        if (application == null || uaConfigDictionary == null) return;

        InputStream inputStream = null;
        // An IOException from listing, opening or loading is swallowed by the outer catch. The map
        // is then left unchanged, because entries are added only after load completes.
        try
        {
            Properties properties = new Properties();
            AssetManager assetManager = application.getAssets();
            // Lists only the root of the assets folder, so the file must sit there rather than in
            // a subfolder.
            List<String> assetsList = Arrays.asList(assetManager.list(""));

            if (assetsList.contains("airshipconfig.properties"))
            {
                try
                {
                    inputStream = assetManager.open("airshipconfig.properties");
                    // Properties.load parses key=value lines from the stream, reading it as ISO
                    // 8859-1.
                    properties.load(inputStream);

                    for (String property : properties.stringPropertyNames())
                    {
                        String value = properties.getProperty(property);
                        if (value != null)
                        {
                            value = value.trim();
                        }

                        // Values are trimmed first, so a line such as "productionAppKey =   "
                        // yields an empty value. That key is left out of the map and counts as
                        // missing in initUrbanAirship.
                        if (!UAStringUtil.isEmpty(value))
                        {
                            uaConfigDictionary.put(property, value);
                        }
                    }
                }
                finally
                {
                    // Closes the stream whether load succeeds or throws; a failure to close is
                    // only logged.
                    try
                    {
                        if (inputStream != null)
                        {
                            inputStream.close();
                        }
                    }
                    catch (IOException e1)
                    {
                        Logger.error("PropertiesConfigParser - Failed to close input stream.", e1);
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
    }   // loadAirshipConfigFile


    //***********************************************************************************************
    //------------------------------------ getChannelID --------------------------------------------

    public String getChannelID()
    {
        // Before initialization the cached field is returned as is, without asking the SDK.
        if (uaInitialized)
        {
            if (channelID == null)
            {
                // If the take-off callback cached null, the push manager is asked again, and a
                // non-null answer is kept for later calls.
                channelID = UAirship.shared().getPushManager().getChannelId();

                Log.d(TAG, "UrbanAirship Channel ID: " + channelID);
            }
            else
            {
                Log.d(TAG, "UrbanAirship Channel ID: " + channelID);
            }
        }
        return channelID;

    }   // getChannelID


    //***********************************************************************************************
    //------------------------------------- getUserNotificationStatus -------------------------------

    public Boolean getUserNotificationStatus()
    {
        // Reads only this in-memory field, never the SDK or the stored preference.
        return uaUserNotificationEnabled;
    }


    //***********************************************************************************************
    //------------------------------------- setUserNotificationStatus -------------------------------

    public void setUserNotificationStatus(Boolean newState)
    {
        // Before initialization, newState is dropped and neither the field nor the preference
        // changes. This method does not call the push manager; the stored value reaches the SDK at
        // the next take-off.
        if (uaInitialized)
        {
            uaUserNotificationEnabled = newState;

            MINPreferences.getSharedInstance().setUaUserNotificationsEnabled(uaUserNotificationEnabled);
        }
    }


    //***********************************************************************************************
    //----------------------------- getUserNotificationEnabledFromUrbanAirship ----------------------

    public Boolean getUserNotificationEnabledFromUrbanAirship()
    {
        // Stays false before initialization, so a false result can mean either disabled or not yet
        // started.
        Boolean bUserNotificationEnabled = false;

        if (uaInitialized)
        {
            bUserNotificationEnabled = UAirship.shared().getPushManager().getUserNotificationsEnabled();
        }

        return bUserNotificationEnabled;

    }   // getUserNotificationEnabledFromUrbanAirship


    //***********************************************************************************************
    //----------------------------------- setUserID ---------------------------------------------

    public void setUserID(String username)
    {
        if (uaInitialized)
        {
            // A blank or null cached ID triggers a fresh lookup from the push manager.
            if (StringUtils.isNullOrBlank(channelID))
            {
                channelID = UAirship.shared().getPushManager().getChannelId();
            }
            
            //  The named user can only be set once a channel ID exists
            if (!StringUtils.isNullOrBlank(channelID))
            {
                String userID = null;

                // A null or empty username is passed to setId as null.
                if (!UAStringUtil.isEmpty(username))
                {
                    userID = username;
                }

                UAirship.shared().getNamedUser().setId(userID);
            }
        }
    }


    //***********************************************************************************************
    //---------------------------------- updateUrbanAirshipTags -------------------------------------

    public void updateUrbanAirshipTags()
    {
    }


    //***********************************************************************************************
    //--------------------------------- startAnalytics --------------------------------------------

    public void startAnalytics(MINMainActivity activity)
    {
    }


    //***********************************************************************************************
    //------------------------------------- stopAnalytics ----------------------------------------------

    public void stopAnalytics(MINMainActivity activity)
    {
    }


    //***********************************************************************************************
    //------------------------------------------ showRichPushMessageIfPresent ---------------------------------------------

    public void showRichPushMessageIfPresent(MINMainActivity activity)
    {
        // Does nothing before initialization or when the activity is null.
        if(uaInitialized && activity != null)
        {
            //
            //Did UA send us a message, if so, remove the intent extra and show it
            //
            Intent intent = activity.getIntent();
            String messageID = intent.getStringExtra(MESSAGE_ID_RECEIVED_KEY);
            if(!UAStringUtil.isEmpty(messageID))
            {
                // The extra is removed before the message is shown, so a later call with the same
                // intent does not open it a second time.
                activity.getIntent().removeExtra(MESSAGE_ID_RECEIVED_KEY);
                showRichPushMessage(activity, messageID);
            }
        }
    }


    //***********************************************************************************************
    //------------------------------------------ showRichPushMessage ---------------------------------------------

    public void showRichPushMessage(MINMainActivity activity, String messageID)
    {
        if(uaInitialized && activity != null && !StringUtils.isNullOrBlank(messageID) )
        {
            // The message ID becomes the scheme-specific part of a "message" URI, e.g. ID "abc"
            // gives "message:abc".
            Intent intent = new Intent("com.urbanairship.VIEW_RICH_PUSH_MESSAGE")
                    .setData(Uri.fromParts("message", messageID, null))
                    .setPackage(activity.getPackageName()); // Set the package for the intent to prevent other apps from reading it
            activity.startActivity(intent);
        }
    }


}   // UrbanAirship class
