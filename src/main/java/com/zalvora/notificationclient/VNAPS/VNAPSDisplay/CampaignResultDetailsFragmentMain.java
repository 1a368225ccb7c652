/*
 * Hosts a ViewPager of result detail pages for one campaign id, opening on a chosen page. The
 * factory stores the id and the start page in the arguments bundle, and onCreateView reads them
 * back. onActivityCreated builds a CampaignResultDetailsAdapter on the child fragment manager,
 * stores it on the activity singleton and publishes the pager in the static vp field. onDestroy
 * clears both shared references.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

public class CampaignResultDetailsFragmentMain extends Fragment {

	public int cam_id;
	private int position;
	private View view;
	private MainActivity activity;
	/**
	 * Static and shared by every instance, so the most recently created instance's pager is the
	 * one held here.
	 */
	public static ViewPager vp;

	public static CampaignResultDetailsFragmentMain newInstance(int cam_id,
			int position) {
		CampaignResultDetailsFragmentMain f = new CampaignResultDetailsFragmentMain();

		Bundle args = new Bundle();
		args.putInt("cam_id", cam_id);
		args.putInt("position", position);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.campaign_screen_slide, container,
				false);

		cam_id = getArguments().getInt("cam_id");
		position = getArguments().getInt("position");

		return view;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			activity = MainActivity.singleton;

			// This local pager is copied into the static field only after its adapter and current
			// page are set.
			ViewPager vp = (ViewPager) view.findViewById(R.id.pager);

			FragmentManager fm = getChildFragmentManager();
			CampaignResultDetailsAdapter comm = new CampaignResultDetailsAdapter(
					fm, cam_id);
			activity.campaignResultsDetailAdapter = comm;
			comm.setCount();

            vp.setAdapter(comm);
			vp.setCurrentItem(position);


			CampaignResultDetailsFragmentMain.vp = vp;
		} catch (IllegalStateException e) {
			Log.e("CampaignResultDetailsFragmentMain",
					"Fragment no longer exists " + e.toString());
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Clears the static pager only if it is still this instance's pager, so a newer instance's
		// pager is kept.
		if (view != null && vp == view.findViewById(R.id.pager)) {
			vp = null;
		}
		if (activity != null) {
			activity.campaignResultsDetailAdapter = null;
		}
	}

}
