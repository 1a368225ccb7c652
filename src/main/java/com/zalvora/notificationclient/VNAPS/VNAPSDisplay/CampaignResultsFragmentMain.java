/*
 * Hosts the pager of campaign result pages and opens it on the page of a given campaign id.
 * onActivityCreated builds a CampaignResultsAdapter on the child fragment manager, stores it on
 * the activity, records the selected page in currentPosition and publishes the pager in the static
 * vp field. CampaignResultsFragment pages read that field to reach the adapter. onDestroy clears
 * the static pager only if it is still this instance's pager, and it always clears the activity's
 * adapter reference.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import java.util.List;

public class CampaignResultsFragmentMain extends Fragment {

	private int cam_id;
	/**
	 * Updated by the page change listener whenever a page is selected.
	 */
	public int currentPosition;
	private View view;
	private MainActivity activity;
	public static ViewPager vp;

	public static CampaignResultsFragmentMain newInstance(int cam_id) {
		CampaignResultsFragmentMain f = new CampaignResultsFragmentMain();

		Bundle args = new Bundle();
		args.putInt("cam_id", cam_id);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.campaign_screen_slide, container,
				false);

		cam_id = getArguments().getInt("cam_id");
		
        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			activity = MainActivity.singleton;

			ViewPager vp = (ViewPager) view.findViewById(R.id.pager);
			FragmentManager fm = getChildFragmentManager();
			// The adapter gets the application context rather than the activity.
			Context context = activity.getApplicationContext();
			CampaignResultsAdapter comm = new CampaignResultsAdapter(fm,
					context);
			activity.campaignResultsAdapter = comm;
			// setCount is called before the adapter is handed to the pager.
			comm.setCount();

            vp.setAdapter(comm);
            vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {}

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int pos) {
					currentPosition = pos;
				}
			});

			// Opens on the page found for the requested campaign id by currentItem.
			vp.setCurrentItem(currentItem(cam_id));

			// The pager is published last, after its adapter, listener and start page are set.
			CampaignResultsFragmentMain.vp = vp;
		} catch (IllegalStateException e) {
			Log.e("CampaignResultDetailsFragmentMain",
					"Fragment no longer exists " + e.toString());
		}
	}
	
	/**
	 * Searches the list from getLastTenCampaigns in order and returns the index of the first
	 * campaign whose id matches. If no campaign matches, it returns 0, so the pager opens on its
	 * first page.
	 */
	private int currentItem(int campaign_id)
	{		
		CampaignManager campaignManager = new CampaignManager(activity);
		List<Campaign> campaignList = campaignManager.getLastTenCampaigns();
		for(int i = 0 ;i<campaignList.size();i++)
		{
			Campaign campaign = campaignList.get(i);
			if(campaign.id == campaign_id)
			{
				return i;
			}
		}
		return 0;
		
	}

	public void onDestroy() {
		super.onDestroy();
		// The identity check keeps a newer instance's pager in the static field.
		if (view != null && vp == view.findViewById(R.id.pager)) {
			vp = null;
		}
        activity.campaignResultsAdapter = null;
	}

}
