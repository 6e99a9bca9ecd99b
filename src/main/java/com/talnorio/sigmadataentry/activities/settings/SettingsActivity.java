package com.talnorio.sigmadataentry.activities.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.talnorio.sigmadataentry.R;

/**
 * Shows the app's settings (gateway address, sorting lists by distance) and reads them back from
 * the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}

	public static String getSetting(Context context, String name, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(name, defaultValue);
	}

	public static boolean getSetting(Context context, String name, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(name, defaultValue);
	}
}
