/*
 * Builds a settings screen from a preference resource, shows each stored value as its summary, and
 * enables the region and market entries only for the file server load method. While the fragment
 * is resumed it listens to the shared preferences, and every change to a known key is copied into
 * the MINPreferences singleton and raises its reset-required flag. onCreate must load the resource
 * before any lookup by key, since the summary and enable helpers look each entry up with these key
 * constants.
 */
package com.eltatia.common;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.modere.shifting_retail_usa.R;

@SuppressLint("NewApi") 
public class UserPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Each key names both the preference entry that findPreference looks up and the shared
	 * preference value stored under it.
	 */
	public static final String KEY_LOAD_METHOD = "LoadMethod";
	public static final String KEY_APP_DEFINITION_DIR_ON_SERVER = "AppDefinitionDirOnServer";
	public static final String KEY_REGION_GUID = "RegionGUID";
	public static final String KEY_MARKET_GUID = "MarketGUID";
	public static final String KEY_APP_FLAGS = "AppFlags";
	public static final String KEY_RESET_CONTENT = "ResetContent";
  
	private boolean currentResetContentState;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The resource must be loaded first: setSummaries and setPreferenceState call
		// findPreference, which only finds entries already added.
		addPreferencesFromResource(R.xml.userpreferences);
		setSummaries();
		setPreferenceState();		

		// set checkbox for Reset Content based on current setting; value of checkbox is not being read from shared preferences
	    boolean resetState = MINPreferences.getSharedInstance().getSettings_resetContent();
		
		// The checkbox is driven by the MINPreferences value, so the screen shows the live setting
		// even if the stored preference differs.
		CheckBoxPreference checkBoxPref = (CheckBoxPreference)findPreference(KEY_RESET_CONTENT);
		if (resetState)
		{
			checkBoxPref.setChecked(true);
		}
		else
		{
			checkBoxPref.setChecked(false);
		}
	}
	
	   @Override
	    public void onResume() 
	   {
	        super.onResume();
	        // Registration here and removal in onPause pair up, so changes reach MINPreferences
	        // only while the fragment is resumed.
	        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	   }

	   @Override
	    public void onPause() 
	   {     
		   getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	       super.onPause();
	    }
	   
	   @Override
	   public void onStop()
	   {		 
		   super.onStop();
	   }
	      
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Summaries are refreshed for every key, including keys that none of the branches below
		// handle.
		setSummaries();
		// Each branch reads the new value (missing strings read as ""), stores it in
		// MINPreferences and sets bResetRequiredAfterPreferenceChange; only a load method change
		// also re-runs setPreferenceState so region and market are enabled or disabled at once.
		if (key.equals(KEY_LOAD_METHOD))
		{
			setPreferenceState();
			String stringValue = sharedPreferences.getString(KEY_LOAD_METHOD, "");
			MINPreferences.getSharedInstance().setSettings_loadMethod(stringValue);	
			MINPreferences.getSharedInstance().bResetRequiredAfterPreferenceChange = true;
		}
		else if (key.equals(KEY_APP_DEFINITION_DIR_ON_SERVER))
		{
			String stringValue = sharedPreferences.getString(KEY_APP_DEFINITION_DIR_ON_SERVER, "");
			MINPreferences.getSharedInstance().setSettings_appDefinitionDirOnServer(stringValue);
			MINPreferences.getSharedInstance().bResetRequiredAfterPreferenceChange = true;			
		}
		else if (key.equals(KEY_REGION_GUID))
		{
			String stringValue = sharedPreferences.getString(KEY_REGION_GUID, "");
			MINPreferences.getSharedInstance().setSettings_regionGUID(stringValue);
			MINPreferences.getSharedInstance().bResetRequiredAfterPreferenceChange = true;			
		}		
		else if (key.equals(KEY_MARKET_GUID))
		{
			String stringValue = sharedPreferences.getString(KEY_MARKET_GUID, "");
			MINPreferences.getSharedInstance().setSettings_marketGUID(stringValue);
			MINPreferences.getSharedInstance().bResetRequiredAfterPreferenceChange = true;			
		}
		else if (key.equals(KEY_APP_FLAGS))
		{
			String stringValue = sharedPreferences.getString(KEY_APP_FLAGS, "");
			MINPreferences.getSharedInstance().setSettings_appFlags(stringValue);
			MINPreferences.getSharedInstance().bResetRequiredAfterPreferenceChange = true;
		}
		else if (key.equals(KEY_RESET_CONTENT))
		{
			// A missing value reads as false; the result is autoboxed before being passed on.
			Boolean resetValue = sharedPreferences.getBoolean(KEY_RESET_CONTENT, false);
			MINPreferences.getSharedInstance().setSettings_resetContent(resetValue);	
			MINPreferences.getSharedInstance().bResetRequiredAfterPreferenceChange = true;
		}
	}

	protected void setPreferenceState()
	{
		// A missing load method reads as "". Region and market are enabled only for the file
		// server load method.
		String stringValue = getPreferenceManager().getSharedPreferences().getString(KEY_LOAD_METHOD, "");
		
		// For example, a load method equal to the file server string enables both entries; any
		// other value, "" included, disables both.
		if (stringValue.equals(getResources().getString(R.string.load_method_query_file_server)))
		{
			Preference pref = findPreference(KEY_REGION_GUID);
			pref.setEnabled(true);			
			pref = findPreference(KEY_MARKET_GUID);
			pref.setEnabled(true);			
		}
		else
		{
			Preference pref = findPreference(KEY_REGION_GUID);
			pref.setEnabled(false);
			pref = findPreference(KEY_MARKET_GUID);
			pref.setEnabled(false);
		}
	}
	
	protected void setSummaries()
	{
		SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
		
		// The load method summary shows the raw value, even when empty, while the entries below
		// fall back to a default hint text.
		Preference pref = findPreference(KEY_LOAD_METHOD);
		String stringValue = sharedPreferences.getString(KEY_LOAD_METHOD, "");
		pref.setSummary(stringValue);

		pref = findPreference(KEY_APP_DEFINITION_DIR_ON_SERVER);
		stringValue = sharedPreferences.getString(KEY_APP_DEFINITION_DIR_ON_SERVER, "");
		// A whitespace-only value such as "   " counts as blank, so the default hint is shown
		// instead.
		if (StringUtils.isNullOrBlank(stringValue))
		{
			pref.setSummary(R.string.pref_app_definition_dir_summary);
		}
		else
		{
			pref.setSummary(stringValue);
		}		
	
		pref = findPreference(KEY_REGION_GUID);
		stringValue = sharedPreferences.getString(KEY_REGION_GUID, "");
		if (StringUtils.isNullOrBlank(stringValue))
		{
			pref.setSummary(R.string.pref_region_id_summary);
		}
		else
		{
			pref.setSummary(stringValue);
		}		
		
		pref = findPreference(KEY_MARKET_GUID);
		stringValue = sharedPreferences.getString(KEY_MARKET_GUID, "");
		if (StringUtils.isNullOrBlank(stringValue))
		{
			pref.setSummary(R.string.pref_market_id_summary);
		}
		else
		{
			pref.setSummary(stringValue);
		}		

		pref = findPreference(KEY_APP_FLAGS);
		stringValue = sharedPreferences.getString(KEY_APP_FLAGS, "");
		if (StringUtils.isNullOrBlank(stringValue))
		{
			pref.setSummary(R.string.pref_app_flags_summary);
		}
		else
		{
			pref.setSummary(stringValue);
		}			
	}
}
