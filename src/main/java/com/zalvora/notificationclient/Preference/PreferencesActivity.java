package com.zalvora.notificationclient.Preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.zalvora.notificationclient.R;

/**
 * Settings: alert kinds and tones, background testing, subscriber id, and the way to the developer
 * settings. The "scroll" extra brings the subscriber id entry into view.
 */
public class PreferencesActivity extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//noinspection deprecation
		addPreferencesFromResource (R.xml.preferences);

		if (getIntent().getBooleanExtra("scroll", false)) {
			//noinspection deprecation
			Preference subscriberId = findPreference("subscriber_id");
			//noinspection deprecation
			ListAdapter entries = getPreferenceScreen().getRootAdapter();
			for (int i = 0; i < entries.getCount(); i++) {
				if (entries.getItem(i) == subscriberId) {
					getListView().setSelection(i);
					break;
				}
			}
		}
	}
}
