// Stand-in for Urban Airship's push manager (not the real SDK): keeps the push flags in memory and
// the channel id given at take-off; there is no push service behind it.
package com.urbanairship.push;

public class PushManager {
    private final String channelId;
    private boolean pushEnabled = true;
    private boolean userNotificationsEnabled = false;

    public PushManager(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setPushEnabled(boolean enabled) {
        pushEnabled = enabled;
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
