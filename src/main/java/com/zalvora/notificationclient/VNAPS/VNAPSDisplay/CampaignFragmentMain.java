/*
 * Hosts the campaign ViewPager. onCreateView inflates the layout and reads the "position" argument
 * that newInstance stores. onActivityCreated builds a CampaignPagerAdapter on the child fragment
 * manager, registers it on MainActivity.singleton and keeps the pager in the static vp. It then
 * resets an out-of-range position to 0, calls setCount and selects the page. The static vp lets
 * CampaignController switch pages through setCurrentItem.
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

public class CampaignFragmentMain extends Fragment {

    public static ViewPager vp;
    private View view;
    private CampaignPagerAdapter pagerAdapter;
    private int position;

    public static CampaignFragmentMain newInstance(int position) {
        CampaignFragmentMain f = new CampaignFragmentMain();
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout resource that'll be returned
        view = inflater.inflate(R.layout.campaign_screen_slide, container, false);
        // getArguments is non-null only when the fragment was created through newInstance.
        position = getArguments().getInt("position");
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            //Get the ViewPager and set its PagerAdapter so that it can display items
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
            FragmentManager fragmentManager = getChildFragmentManager();
            this.pagerAdapter = new CampaignPagerAdapter(fragmentManager, MainActivity.singleton);
            MainActivity.singleton.campaignPagerAdapter = pagerAdapter;
            viewPager.setAdapter(pagerAdapter);
            vp = viewPager;
            // A position beyond the field test plus OMC count falls back to page 0, the
            // new-campaign form.
            if (invalidPosition()) {
                position = 0;
            }
            // setCount must come before setCurrentItem because the adapter reports zero pages
            // until it is called.
            pagerAdapter.setCount();
            viewPager.setCurrentItem(position);
        } catch (IllegalStateException e) {
            Log.e("FragmentCampaignMain","Fragment no longer exists "+e.toString());
        }
    }

    private boolean invalidPosition() {
        return position > pagerAdapter.getFTCamCount() + pagerAdapter.getOmcCount();
    }

    /**
     * Works only while vp is set, which is between onActivityCreated and onDestroy of the fragment
     * that owns it.
     */
    public static void setCurrentItem(int position) { vp.setCurrentItem(position); }

    @Override
    public void onDestroy () {
        super.onDestroy();
        // vp is cleared only if it still points to this fragment's pager, so a newer fragment's
        // pager stays registered.
        if (view != null && vp == view.findViewById(R.id.pager)) {
            vp = null;
        }
        MainActivity.singleton.campaignPagerAdapter = null;
    }
}
