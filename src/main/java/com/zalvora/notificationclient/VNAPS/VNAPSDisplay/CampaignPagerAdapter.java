/*
 * Pages one CampaignFragment per position. The page count is the number of stored FT campaigns
 * plus the number of active OMC campaigns held by VNAPSScheduler, plus one extra page.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CampaignPagerAdapter extends CampaignAdapter {

    @Override
    public int getCampaignCount() {
        int phone_count = getFTCamCount();
        int omc_count = getOmcCount();
        // The extra page is counted after all campaigns, e.g. 2 FT and 3 OMC campaigns give 6
        // pages.
        return phone_count + omc_count + 1;
    }

    public CampaignPagerAdapter(FragmentManager supportFragmentManager, Context context) {
        super(supportFragmentManager, context);
    }

    @Override
    public Fragment getItem(int position) {
            return CampaignFragment.newInstance(position);
    }

    public int getOmcCount() {
        // Copies the scheduler's map before taking its size.
        ConcurrentHashMap<Integer, JSONObject> activeCampaigns = new ConcurrentHashMap<>(VNAPSScheduler.getActiveCampaigns());
        return activeCampaigns.size();
    }
}
