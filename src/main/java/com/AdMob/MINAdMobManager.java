package com.AdMob;

import com.model.MINPageDefinition;

/**
 * Shows the banner ad of a page.
 */
public class MINAdMobManager {

    private static MINAdMobManager sharedInstance = null;

    public static MINAdMobManager getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new MINAdMobManager();
        }
        return sharedInstance;
    }

    public void loadBannerAd(MINPageDefinition pageDefinition) {
    }
}
