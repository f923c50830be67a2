// Stand-in for Urban Airship's com.urbanairship.UAirship (not the real SDK). takeOff reads
// assets/airshipconfig.properties (the stand-in's own key: stubInboxUrl, the inbox JSON file's URL),
// makes the push manager, named user and inbox, calls the ready callback and starts an inbox fetch.
package com.urbanairship;

import android.app.Application;
import android.content.SharedPreferences;

import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sharedAirship;

    private final PushManager pushManager;
    private final NamedUser namedUser = new NamedUser();
    private final RichPushInbox inbox;

    private UAirship(String channelId, String inboxUrl) {
        pushManager = new PushManager(channelId);
        inbox = new RichPushInbox(inboxUrl);
    }

    public static synchronized void takeOff(Application application, OnReadyCallback readyCallback) {
        Properties options = new Properties();
        try {
            InputStream in = application.getAssets().open("airshipconfig.properties");
            try {
                options.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error("UAirship - failed to read airshipconfig.properties.", e);
        }

        // The channel is made on this device on first take-off and kept.
        SharedPreferences preferences = application.getSharedPreferences("com.urbanairship.stand_in", 0);
        String channelId = preferences.getString("channelId", null);
        if (channelId == null) {
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString("channelId", channelId).apply();
        }

        String inboxUrl = options.getProperty("stubInboxUrl");
        sharedAirship = new UAirship(channelId, inboxUrl == null ? null : inboxUrl.trim());
        if (readyCallback != null) {
            readyCallback.onAirshipReady(sharedAirship);
        }
        sharedAirship.inbox.fetchMessages();
    }

    /** Before takeOff this gives an airship with no channel and an inbox that fetches nothing. */
    public static synchronized UAirship shared() {
        if (sharedAirship == null) {
            sharedAirship = new UAirship(null, null);
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public RichPushInbox getInbox() {
        return inbox;
    }
}
