package com.eltatia.common;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.modere.shifting_retail_usa.R;

public class PreferencesActivity extends PreferenceActivity {
    private Boolean bNotificationEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment copies each change into MINPreferences.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new UserPreferenceFragment()).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only UserPreferenceFragment may be opened through this activity. Any other fragment name
        // is refused.
        return UserPreferenceFragment.class.getName().equals(fragmentName);
    }
}
