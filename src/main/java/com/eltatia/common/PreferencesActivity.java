package com.eltatia.common;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import com.FenreLix.UrbanAirship;
import com.modere.shifting_retail_usa.R;

public class PreferencesActivity extends PreferenceActivity {
    private Boolean bNotificationEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both resources are merged into one screen in this order. The fragment shows the first
        // and copies each change into MINPreferences.
        UserPreferenceFragment fragment = new UserPreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        fragment.addPreferencesFromResource(R.xml.advanced_preferences);
        bNotificationEnabled = MINPreferences.getSharedInstance().getUaUserNotificationsEnabled();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A changed notifications switch is stored through UrbanAirship, so MINPreferences keeps it
        // and the next take-off hands it to the push manager.
        UserPreferenceFragment fragment = (UserPreferenceFragment) getFragmentManager().findFragmentById(android.R.id.content);
        Boolean bEnabled = ((SwitchPreference) fragment.findPreference(MINPreferences.kUAUserNotificationsEnabled)).isChecked();
        if (!bEnabled.equals(bNotificationEnabled)) {
            UrbanAirship.getSharedInstance().setUserNotificationStatus(bEnabled);
            bNotificationEnabled = bEnabled;
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only UserPreferenceFragment may be opened through this activity. Any other fragment name
        // is refused.
        return UserPreferenceFragment.class.getName().equals(fragmentName);
    }
}
