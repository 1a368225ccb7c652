/*
 * Maps pager positions to campaign wrappers for a campaign view pager. Position 0 is the
 * new-campaign page, positions 1 through ftCampaigns.size() show field test campaigns loaded from
 * the database, and later positions show OMC campaigns from the scheduler's active map, sorted by
 * id. Built wrappers are cached in a SparseArray that initAllCampaigns empties after every reload.
 * setCount must run before the pager shows items, because getCount returns page_count and that
 * field stays 0 until then. getItemPosition returns POSITION_NONE and saveState returns null, so
 * notifyDataSetChanged rebuilds every page from fresh data.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONObject;

public abstract class CampaignAdapter extends FragmentStatePagerAdapter {

    private Context context;

    private SparseArray<CampaignLoader.CampaignWrapper> allCampaigns;
    /**
     * Caps getFTCamCount, which getOMCCampaign uses as its offset into the OMC keys.
     */
    private static int MAX_SHOWN_CAMPAIGNS = 10;
    private List<Campaign> ftCampaigns;
    private NavigableMap<Integer,JSONObject> omcCampaigns;
    private int page_count;

    /**
     * Holds the number of field test campaigns loaded at the last setCount; CampaignController
     * uses it as the upper bound for field test indexes.
     */
    public int phone_count;

    CampaignAdapter(FragmentManager fm, Context c){
        super(fm);
        context = c;

        initAllCampaigns();
    }

    /**
     * Refetching both lists and dropping every cached wrapper together keeps a cached wrapper from
     * being served for a position whose campaign has shifted.
     */
    private void initAllCampaigns() {
        reloadCampaigns();
        allCampaigns = new SparseArray<>();
    }

    public void setCount(){
        // The subclass supplies the page count. phone_count is set after the reload, so it matches
        // the freshly loaded list.
        page_count = getCampaignCount();
        initAllCampaigns();
        phone_count = ftCampaigns.size();
        notifyDataSetChanged();
    }

    public int getCount() {
        return page_count;
    }

    protected abstract int getCampaignCount();

    public int getFTCamCount(){
        CampaignManager c = new CampaignManager(context);
        int size = (int)c.count();
        if(size > MAX_SHOWN_CAMPAIGNS) {
            return MAX_SHOWN_CAMPAIGNS;
        } else {
            return size;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public CampaignLoader.CampaignWrapper getCampaign(int i) {
        CampaignLoader.CampaignWrapper campaignWrapper;
        if(allCampaigns.size() > i && allCampaigns.get(i) != null) {
            campaignWrapper = allCampaigns.get(i);
        }
        else {
            // With 3 field test campaigns, position 0 builds the new-campaign page, positions 1 to
            // 3 load field test indexes 0 to 2, and position 4 calls getOMCCampaign(3).
            int pos = i;
            if (pos == 0){
                campaignWrapper = loadNewCampaign();
            } else if (pos <= ftCampaigns.size()){
                campaignWrapper = loadFTCampaign(pos-1);
            } else {
                campaignWrapper = getOMCCampaign(pos-1);
            }
            allCampaigns.append(i, campaignWrapper);
        }

        return campaignWrapper;
    }

    private CampaignLoader.CampaignWrapper loadNewCampaign() {
        CampaignLoader c = new CampaignLoader(context);
        return c.loadNewCampaign();
    }

    private CampaignLoader.CampaignWrapper loadFTCampaign(int pos){
        CampaignLoader c = new CampaignLoader(context);
        return c.loadFTCampaign(ftCampaigns.get(pos));
    }

    private CampaignLoader.CampaignWrapper getOMCCampaign(int i){
        // The field test count is subtracted from i to index the ascending OMC ids. For example,
        // with 3 field test campaigns, i = 3 gives index 0, the smallest active OMC id.
        int omcCampaignId = (int) omcCampaigns.navigableKeySet().toArray()[i-getFTCamCount()];
        String id = String.valueOf(omcCampaignId);
        CampaignLoader c = new CampaignLoader(context);
        return c.loadOMCCampaign(omcCampaigns.get(omcCampaignId), id);
    }

    public Campaign getFTCampaign(int i){
        return ftCampaigns.get(i);

    }

    // Reloads the field test campaigns from the database and the active OMC campaigns from the scheduler.
    public void reloadCampaigns() {
        CampaignManager c = new CampaignManager(context);
        ftCampaigns = c.getLastTenCampaigns();
        // The TreeMap copy orders OMC campaigns by integer id and keeps later changes to the
        // scheduler's map out of the adapter.
        omcCampaigns = new TreeMap<>(VNAPSScheduler.getActiveCampaigns());
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // An IllegalStateException while removing a page is logged and swallowed, so the pager
        // keeps running.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            Log.e("CampaignPagerAdapter", "Illegal state exception");
        }
    }
}
