/*
 * Supplies the pages of the campaign results pager. Each position gets a new
 * CampaignResultsFragment for that index, and the page count comes from getFTCamCount in the
 * CampaignAdapter base.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class CampaignResultsAdapter extends CampaignAdapter {


    public CampaignResultsAdapter(FragmentManager fm, Context context) {
		super(fm, context);
	}

    @Override
    public Fragment getItem(int position) {
        return CampaignResultsFragment.newInstance(position);
    }

    @Override
    public int getCampaignCount() {
        return getFTCamCount();
    }
}
