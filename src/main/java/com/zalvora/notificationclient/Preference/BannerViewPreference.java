package com.zalvora.notificationclient.Preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvora.notificationclient.R;

/**
 * Preference which shows a banner view at the top of the preference screen where it is used
 */
public class BannerViewPreference extends Preference
{
	public BannerViewPreference(Context context)
	{
		super(context, null);
	}

	public BannerViewPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	@Override
	protected View onCreateView(ViewGroup parent)
	{
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The parent supplies layout params. attachToRoot is false because the preference list
		// adds the returned view itself.
		return inflater.inflate(R.layout.preference_screen_title, parent, false);
	}
}
