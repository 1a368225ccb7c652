/*
 * Preference screen that loads whichever preferences XML resource the launching intent passes as
 * the int extra "prefs", falling back to the community preferences.
 */
package com.zalvora.notificationclient.Community;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zalvora.notificationclient.R;

@SuppressWarnings("deprecation")
public class CommunityPreferenceActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int resourceID = getIntent().getIntExtra("prefs", R.xml.communityprefs);
		addPreferencesFromResource(resourceID);
	}
}
