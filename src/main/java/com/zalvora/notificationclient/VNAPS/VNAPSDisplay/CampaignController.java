/*
 * Carries out user actions on the campaign pager: pause, resume, cancel and create, plus working
 * out which controls a page shows. Field test campaigns are changed in the database through
 * CampaignManager and in VNAPSScheduler. OMC campaigns are paused only by keeping their idText in
 * the "paused_campaigns" string set in default shared preferences. Pager positions map to field
 * test index position-1 because page 0 is the new-campaign form. After each change the adapter's
 * lists are reloaded so later lookups see the new state.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.OMCException;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CampaignController {

    private Context context;

    private CampaignManager campaignManager;
    private CampaignAdapter pagerAdapter;

    CampaignController(Context context, CampaignAdapter pagerAdapter) {
        this.context = context;
        this.pagerAdapter = pagerAdapter;
        this.campaignManager = new CampaignManager(context);
    }

    /**
     * Dispatches on the wrapper type; a NEW page can be neither paused nor resumed, so it yields
     * false.
     */
    boolean pauseCampaign(CampaignLoader.CampaignWrapper campaign, int currentPosition) {

        if (isOMCCampaign(campaign)) {
            return pauseOMCCampaign(campaign);
        } else if (isFTCampaign(campaign)) {
            return pauseFTCampaign(currentPosition);
        } else  {
            return false;
        }
    }

    private boolean isFTCampaign(CampaignLoader.CampaignWrapper campaign) {
        return campaign.type == CampaignLoader.Type.FT;
    }

    private boolean isOMCCampaign(CampaignLoader.CampaignWrapper campaign) {
        return campaign.type == CampaignLoader.Type.OMC;
    }

    private boolean isNewCampaign(CampaignLoader.CampaignWrapper campaign) {
        return campaign.type == CampaignLoader.Type.NEW;
    }

    private boolean pauseOMCCampaign(CampaignLoader.CampaignWrapper campaign) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.singleton);
        Set<String> pausedPlayers = new HashSet<String>();
        // copy the stored set, the instance returned by the preferences must not be modified
        if(prefs.contains("paused_campaigns")) pausedPlayers = new HashSet<String>(prefs.getStringSet("paused_campaigns", pausedPlayers));
        // Returns false without writing anything if the id is already paused. Otherwise the id is
        // added, the set is written back and the adapter lists are reloaded.
        if (!pausedPlayers.contains(campaign.idText)) {
            pausedPlayers.add(campaign.idText);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet("paused_campaigns", pausedPlayers);
            edit.apply();
            reloadCampaigns();
            return true;
        }
        return false;
    }

    private void reloadCampaigns() {
        pagerAdapter.reloadCampaigns();
    }

    private boolean pauseFTCampaign(int currentPosition) {
        // Subtracting 1 skips the new-campaign page at position 0. getFTCampaign returns null for
        // an index out of range, and that null ends the action with false.
        Campaign current = getFTCampaign(currentPosition-1);
        if(current == null) return false;
        current.status = context.getResources().getString(R.string.statusPaused);
        // The campaign returned by updateCampaign is the one handed to the scheduler for pausing.
        current = campaignManager.updateCampaign(current);
        VNAPSScheduler.getInstance(context).pauseCampaign(current);
        reloadCampaigns();
        return true;
    }

    /**
     * Mirrors pauseCampaign: OMC and field test campaigns are resumed by their own routines, and
     * NEW pages yield false.
     */
    boolean resumeCampaign(CampaignLoader.CampaignWrapper campaign, int currentPosition) {
        if (isOMCCampaign(campaign)) {
            return resumeOmcCampaign(campaign);
        } else if (isFTCampaign(campaign)) {
            return resumeFTCampaign(currentPosition);
        } else {
            return false;
        }
    }

    private boolean resumeFTCampaign(int currentPosition) {
        Campaign current = getFTCampaign(currentPosition-1);
        if(current == null) return false;
        current.status = context.getResources().getString(R.string.statusActive);
        campaignManager.updateCampaign(current);
        VNAPSScheduler.getInstance(context).resumeCampaign(current);
        reloadCampaigns();
        return true;
    }

    private boolean resumeOmcCampaign(CampaignLoader.CampaignWrapper campaign) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                MainActivity.singleton);
        Set<String> pausedPlayers = new HashSet<String>();
        // copy the stored set, the instance returned by the preferences must not be modified
        if(prefs.contains("paused_campaigns"))
            pausedPlayers = new HashSet<String>(prefs.getStringSet("paused_campaigns", pausedPlayers));
        // Returns false when the id is not in the paused set, so resuming a campaign that is not
        // paused changes nothing.
        if (pausedPlayers.contains(campaign.idText)) {
            pausedPlayers.remove(campaign.idText);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putStringSet("paused_campaigns", pausedPlayers);
            edit.apply();
            reloadCampaigns();
            return true;
        }
        return false;
    }

    /**
     * After saving, setCount recounts pages and rebuilds the cache so the new campaign gets a
     * page. The pager then jumps to page 1, the first field test page, and a toast confirms the
     * save.
     */
    void createFTCampaign(CampaignLoader.CampaignWrapper newCampaign) {
        saveItem(newCampaign);
        pagerAdapter.setCount();
        CampaignFragmentMain.setCurrentItem(1);
        Toast.makeText(context, "Campaign was successfully saved", Toast.LENGTH_SHORT).show();
    }


    private void saveItem(CampaignLoader.CampaignWrapper campaignWrapper) {
        // Start and stop times are divided by 1000 to get seconds, so 90000 ms becomes 90 s. The
        // string fields go through Integer.parseInt, so a non-numeric value throws
        // NumberFormatException before anything is stored.
        Campaign campaign = new Campaign(campaignWrapper.label, campaignWrapper.startTime / 1000L, campaignWrapper.stopTime / 1000L, campaignWrapper.data, campaignWrapper.signal, Integer.parseInt(campaignWrapper.interval),
                Integer.parseInt(campaignWrapper.maxSize), Integer.parseInt(campaignWrapper.maxTime), Integer.parseInt(campaignWrapper.payloadSize), "");
        campaign.created = new Date(System.currentTimeMillis());
        campaignManager.createCampaign(campaign);
        // The upload runs on a background task while the same campaign object is handed to the
        // scheduler on this thread.
        new UploadCampaignTask().execute(campaign);
        //Schedule campaign
        VNAPSScheduler s = VNAPSScheduler.getInstance(context);
        s.addFTCampaign(campaign);
    }

    /**
     * Marks the field test campaign at position-1 as canceled with end_time in seconds, removes it
     * from the scheduler and reloads the lists. It returns false only when the index is out of
     * range.
     */
    boolean cancelCampaign(int currentPosition) {
        Campaign current = getFTCampaign(currentPosition-1);
        if(current == null) return false;
        current.status = context.getResources().getString(R.string.statusCanceled);
        current.end_time = System.currentTimeMillis() / 1000;
        current = campaignManager.updateCampaign(current);
        VNAPSScheduler scheduler = VNAPSScheduler.getInstance(context);
        scheduler.cancelFTCampaign(current);
        reloadCampaigns();
        return true;
    }

    /**
     * NEW pages keep the VisibilityWrapper defaults. Any other page is not focusable, hides the
     * start button and shows the status. For example, a paused field test campaign shows resume
     * and stop, an active OMC campaign shows pause without stop, and a completed campaign shows
     * the new button without stop.
     */
    VisibilityWrapper getVisibilityWrapper(CampaignLoader.CampaignWrapper campaign) {
        VisibilityWrapper wrapper = new VisibilityWrapper();
        if(!isNewCampaign(campaign)) {
            wrapper.focusable = false;
            // Without a last result, the info layout is shown in place of the result layout.
            wrapper.resultLayout = hasResult(campaign) ? View.VISIBLE : View.GONE;
            wrapper.resultInfoLayout = hasResult(campaign) ? View.GONE : View.VISIBLE;
            wrapper.startButton = View.GONE;
            wrapper.status = View.VISIBLE;
            wrapper.resumeButton = View.GONE;

            if (isPaused(campaign)) {
                wrapper.resumeButton = View.VISIBLE;
            } else if (isCompleted(campaign)) {
                wrapper.stopButton = View.GONE;
                wrapper.newButton = View.VISIBLE;
            } else {
                wrapper.pauseButton = View.VISIBLE;
            }

            // OMC campaigns never show stop, because cancelCampaign handles only field test
            // campaigns.
            if (isOMCCampaign(campaign) || isCompleted(campaign)) {
                wrapper.stopButton = View.GONE;
            }
        }
        return wrapper;
    }

    private boolean isCompleted(CampaignLoader.CampaignWrapper campaign) {
        // Both canceled and completed statuses count as completed, compared against the localized
        // resource strings.
        return campaign.status.equals(context.getResources().getString(R.string.statusCanceled)) || campaign.status.equals(context.getResources().getString(R.string.statusCompleted));
    }

    private boolean isPaused(CampaignLoader.CampaignWrapper campaign) {
        return campaign.status.equals(context.getResources().getString(R.string.statusPaused));
    }

    private boolean hasResult(CampaignLoader.CampaignWrapper campaign) {
        return campaign.lastResult != null;
    }

    Campaign getFTCampaign(int position) {
        // Returns null for a negative position or one above phone_count, so callers can report
        // failure when there is no matching campaign.
        if(position >= 0 && position <= pagerAdapter.phone_count)
            return pagerAdapter.getFTCampaign(position);
        else return null;
    }

    CampaignLoader.CampaignWrapper getCampaign(int position) {
        return pagerAdapter.getCampaign(position);
    }

    /**
     * The defaults describe the new-campaign form: start and stop visible, results hidden, fields
     * focusable. The values are View visibility constants.
     */
    class VisibilityWrapper {

        int resultLayout = View.GONE;
        int resultInfoLayout = View.VISIBLE;
        int startButton = View.VISIBLE;
        int pauseButton = View.GONE;
        int stopButton = View.VISIBLE;
        int newButton = View.GONE;
        int resumeButton = View.GONE;
        int status = View.GONE;
        boolean focusable = true;
    }

    /**
     * Uploads a new field test campaign off the UI thread and writes it back to the database. It
     * then sends the CAMPAIGN_SET_CHANGED and LOG_IN_FIELD_TEST broadcasts. An OMCException is
     * logged and yields false, which onPostExecute turns into a toast on the UI thread.
     */
    private class UploadCampaignTask extends AsyncTask<Campaign, Void, Boolean> {
        @Override
        protected Boolean doInBackground(com.zalvora.notificationclient.Database.VNAPS.Campaign... params) {
            try {
                OMCManager.getInstance(context).uploadFTCampaign(params[0]);
                CampaignManager cm = new CampaignManager(context.getApplicationContext());
                cm.updateCampaign(params[0]);
                Intent updateFTCampaignsIntent = new Intent(context.getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
                context.sendBroadcast(updateFTCampaignsIntent);
                Intent logInFieldTest = new Intent(context.getResources().getString(R.string.LOG_IN_FIELD_TEST));
                context.sendBroadcast(logInFieldTest);
                return true;
            } catch (OMCException e) {
                com.zalvora.notificationclient.Log.e("OMCManager", "Error while synchronizing with OMC.", e);
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if(!success) {
                Toast.makeText(context, "Error while retrieving id from OMC. ", Toast.LENGTH_LONG).show();
            }
        }
    }
}
