package com.AdMob;

import android.view.View;
import android.view.ViewGroup;

import com.eltatia.common.MINMainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.model.MINAppConfiguration;
import com.model.MINPageDefinition;
import com.modere.shifting_retail_usa.R;
import com.welroVo.MINInAppPurchaseManager;

/**
 * Shows the banner ad of a page at the bottom of the main activity: the banner of the market's
 * (else the region's) AdMob settings, left out when there are none or when the user owns a
 * product that those settings list for the page's type.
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
        MINMainActivity activity = MINMainActivity.getSharedInstance();
        ViewGroup adViewContainer = (ViewGroup) activity.findViewById(R.id.adViewContainer);
        adViewContainer.removeAllViews();
        adViewContainer.setVisibility(View.GONE);

        MINAdMobConfig adMobConfig = getAdMobConfig();
        if (adMobConfig == null || adMobConfig.bannerAdUnitID.isEmpty()) {
            return;
        }
        MINAdMobConfig.MINAdMobPageDefinition adMobPageDefinition = adMobConfig.pageDefinitionsDictionary.get(pageDefinition.pageType);
        if (MINInAppPurchaseManager.getSharedInstance().hasValidLicenseForPageType(adMobPageDefinition)) {
            return;
        }

        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adMobConfig.bannerAdUnitID);
        adViewContainer.addView(adView);
        adViewContainer.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    private MINAdMobConfig getAdMobConfig() {
        MINAppConfiguration appConfig = MINAppConfiguration.getSharedInstance();
        if (appConfig.getCurrentMarket() != null && appConfig.getCurrentMarket().adMobConfig != null) {
            return appConfig.getCurrentMarket().adMobConfig;
        }
        return appConfig.getCurrentRegion() != null ? appConfig.getCurrentRegion().adMobConfig : null;
    }
}
