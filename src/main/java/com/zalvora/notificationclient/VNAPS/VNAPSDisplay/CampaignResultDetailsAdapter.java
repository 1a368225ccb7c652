/*
 * Pages through the results of one stored campaign, one CampaignResultDetailsFragment per result
 * index. The result list is read again from the database on construction and on each setCount. The
 * page count starts at 0 and changes only through setCount, which reloads, caps the count at 2500
 * and notifies the pager.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class CampaignResultDetailsAdapter extends FragmentStatePagerAdapter {

    private int page_count;
    private int cam_id;
    private List<CampaignResult> results;

    public CampaignResultDetailsAdapter(FragmentManager supportFragmentManager, int cam_id) {
        super(supportFragmentManager);
        this.cam_id = cam_id;
        // Loads the list but leaves page_count at 0, so no pages show until setCount is called.
        initAllResults();
    }

    @Override
    public Fragment getItem(int position) {
        return CampaignResultDetailsFragment.newInstance(cam_id, position);
    }

    public void setCount() {
        initAllResults();
        page_count = getResultsCount();
        // Runs after page_count is updated, so the pager reads the new count.
        notifyDataSetChanged();
    }

    private int getResultsCount() { // limit to 2500 results
        int count = results.size();
        // E.g. 3000 stored results give 2500 pages, while getCurrentResult can still return
        // entries beyond that cap.
        if (count > 2500)
            count = 2500;
        return count;
    }

    @Override
    public int getCount() {
        return page_count;
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Makes the pager rebuild every page on notifyDataSetChanged, so pages reflect the
        // reloaded results.
        return POSITION_NONE;
    }

    public CampaignResult getCurrentResult(int position) {
        // An index past the end returns null instead of throwing.
        return results.size() > position ? results.get(position) : null;
    }

    private void initAllResults() {
        CampaignManager campaignManager = new CampaignManager(MainActivity.singleton);
        Campaign campaign = campaignManager.getCampaignById(cam_id);
        results = new ArrayList<>(campaign.results);
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no page state is kept for the pager to restore.
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            // An IllegalStateException from the base class is logged and swallowed, so removing a
            // page does not crash.
            super.destroyItem(container, position, object);
        } catch (IllegalStateException exc) {
            Log.e("CampaignPagerAdapter", "Illegal state exception");
        }
    }

}
