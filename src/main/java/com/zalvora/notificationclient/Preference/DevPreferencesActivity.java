/*
 * Screen that loads a preference hierarchy chosen by the starting intent.
 */
package com.zalvora.notificationclient.Preference;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalvora.notificationclient.R;

/**
 * Dev preferences activity
 */
public class DevPreferencesActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The "prefs" extra picks the XML resource, falling back to the dev preferences file.
		int resourceID = getIntent ().getIntExtra ("prefs", R.xml.devpreferences);

		//noinspection deprecation
		addPreferencesFromResource (resourceID);
	}
}
