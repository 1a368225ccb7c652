/*
 * Shows one campaign's page inside the results pager: its id and label, its status, the pause,
 * stop, resume and new buttons, and a list of its results. onCreateView runs a fixed order: find
 * the views, attach listeners, build the controller and load the campaign wrapper, fill the
 * results list, then render the header. The pager adapter comes from the static
 * CampaignResultsFragmentMain.vp, so the pager host must publish it before pages are created.
 * Controller calls receive position + 1, while getFTCampaign receives the zero-based position.
 * Button handlers call the controller and then repaint; row, map and new actions replace
 * content_frame with another fragment.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import java.util.ArrayList;
import java.util.List;

public class CampaignResultsFragment extends Fragment {

    /**
     * Built per page in initVariables from the host activity and the pager's adapter.
     */
    private CampaignController campaignController;
    /**
     * Zero-based pager index read from the arguments; the controller's campaign calls are given
     * position + 1.
     */
    private int position;
    private Button pauseButton, stopButton, newButton, resumeButton;
    private TextView campaignID, status;
    private ListView resultsListView;
    private ImageButton mapButton;
    /**
     * Display wrapper whose status field the pause, resume and cancel handlers overwrite locally
     * after a successful controller call.
     */
    private CampaignLoader.CampaignWrapper campaign;
    private MainActivity activity;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Factory method to generate a new instance of the fragment for the given page position.
     * 
     * @param position
     *            The page position of the campaign to display.
     * @return A new instance of the fragment with the given position.
     */
    public static CampaignResultsFragment newInstance(int position) {
        CampaignResultsFragment f = new CampaignResultsFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        activity = (MainActivity)context;
    }

    /**
     * When creating, retrieve this instance's number from its arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        View campaignResultFragView = inflater.inflate(R.layout.campaign_results_screen, container, false);

        // initVariables must run before setAdapterForResultsListView and populateDisplay, because
        // both read position, campaignController and campaign. Listeners can be attached earlier
        // since they fire only after creation.
        initViews(campaignResultFragView);
        setOnClickListeners();
        initVariables();
        setAdapterForResultsListView();
        populateDisplay();

        return campaignResultFragView;
    }

    private void initVariables() {
        // The static pager must be set and hold a CampaignResultsAdapter, or this line throws.
        CampaignResultsAdapter resultsAdapter = (CampaignResultsAdapter) CampaignResultsFragmentMain.vp.getAdapter();

        position = getArguments().getInt("position");
        campaignController = new CampaignController(activity, resultsAdapter);
        // The controller indexes campaigns from one, so page 0 loads campaign 1.
        campaign = campaignController.getCampaign(position + 1);
    }

    private void initViews(View campaignResultFragView) {
        LinearLayout mainLayout = (LinearLayout) campaignResultFragView.findViewById(R.id.main_result_screen);

        LinearLayout layout = (LinearLayout) mainLayout.findViewById(R.id.graphLayout);
        campaignID = (TextView) mainLayout.findViewById(R.id.campaignId);
        resultsListView = (ListView) mainLayout.findViewById(R.id.resultsListView);
        pauseButton = (Button) mainLayout.findViewById(R.id.pause);
        stopButton = (Button) mainLayout.findViewById(R.id.stop);
        resumeButton = (Button) mainLayout.findViewById(R.id.resume);
        newButton = (Button) mainLayout.findViewById(R.id.newCam);
        status = (TextView) mainLayout.findViewById(R.id.campaignStatus);
        mapButton = (ImageButton) mainLayout.findViewById(R.id.mapView);
    }

    private void setOnClickListeners() {
        mapButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the map for this campaign's ftId.
                displayMap(campaign.ftId);
            }
        });

        resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The tapped row index becomes the detail pager's start page, so tapping the third
                // row opens detail page 2 for this campaign.
                Fragment fragment = CampaignResultDetailsFragmentMain.newInstance(
                        campaign.ftId, position);

                FragmentTransaction ft = activity.getSupportFragmentManager()
                        .beginTransaction();

                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repainting after the call refreshes the status text and button visibility from
                // the possibly updated wrapper.
                cancelCampaign();
                populateDisplay();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseCampaign();
                populateDisplay();
            }
        });

        resumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resumeCampaign();
                populateDisplay();
            }
        });

        newButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Fragment fragment = CampaignFragmentMain.newInstance(0);

                FragmentTransaction ft = activity.getSupportFragmentManager()
                        .beginTransaction();

                // Replace the main content with the new campaign fragment
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        });
    }

    private void populateDisplay() {
        // The status text must be set before setButtonsVisibility, which compares that text
        // against the scheduled status string.
        status.setText(campaign.status);
        setButtonsVisibility(campaignController.getVisibilityWrapper(campaign));
        // Header reads as the id text, a dash, then the label.
        campaignID.setText(campaign.idText + " - " + campaign.label);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setAdapterForResultsListView(){
    	// Uses the zero-based position, unlike the controller's campaign calls, which are given
    	// position + 1.
    	Campaign currentCampaign = getFTCampaign(position);
        
        // With no campaign, the error is logged and the list gets no adapter, so it shows no rows.
        if(currentCampaign == null){
        	Log.e("CampaignResult", "The position or campaign id is invalid");
        }else{
            // The campaign's results are copied into a new list that the row adapter reads by
            // index.
            List<CampaignResult> campaignResults = new ArrayList<CampaignResult>(currentCampaign.results);
            // The activity singleton is passed as context because the row adapter casts it to
            // Activity to inflate rows.
            resultsListView.setAdapter(new CampaignResultsListViewAdapter(MainActivity.singleton, campaignResults));
        }
    }

    private Campaign getFTCampaign(int currentPosition) {
        return campaignController.getFTCampaign(currentPosition);
    }

    private void resumeCampaign(){
        // The local status and the toast change only when the controller reports success; on
        // failure the page stays as it was.
        if(campaignController.resumeCampaign(campaign, position + 1)){
            campaign.status = getResources().getString(R.string.statusActive);
            Toast.makeText(activity, "Campaign was successfully resumed", Toast.LENGTH_SHORT).show();
        }
    }

    private void pauseCampaign() {
        if(campaignController.pauseCampaign(campaign, position + 1)) {
            Toast.makeText(activity, "Campaign was successfully paused", Toast.LENGTH_SHORT).show();
            campaign.status = getResources().getString(R.string.statusPaused);
        }
    }

    private void cancelCampaign() {
        // Cancel passes only the one-based index, not the wrapper, unlike pause and resume.
        if(campaignController.cancelCampaign(position + 1)) {
            campaign.status = getResources().getString(R.string.statusCanceled);
            Toast.makeText(activity, "Campaign was successfully canceled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Visibility values computed by the controller are applied to each control unchanged.
     */
    private void setButtonsVisibility(CampaignController.VisibilityWrapper visibilityWrapper) {
        pauseButton.setVisibility(visibilityWrapper.pauseButton);
        stopButton.setVisibility(visibilityWrapper.stopButton);
        newButton.setVisibility(visibilityWrapper.newButton);
        resumeButton.setVisibility(visibilityWrapper.resumeButton);
        status.setVisibility(visibilityWrapper.status);

        // A scheduled campaign has its pause button disabled and drawn with the inactive
        // background, even when the wrapper makes it visible.
        if (status.getText().toString()
                .equals(getResources().getString(R.string.statusScheduled))) {
            pauseButton.setClickable(false);
            pauseButton.setEnabled(false);
            pauseButton.setBackgroundResource(R.drawable.cam_button_backgrount_inactive);
        }
    }

    private void displayMap(int campaignId) {
        // The map fragment for this campaign replaces the main content through the singleton
        // activity's fragment manager.
        CampaignResultsMap campaignResultsMap = CampaignResultsMap.getInstance(campaignId);

        FragmentTransaction ft = MainActivity.singleton.getSupportFragmentManager().beginTransaction();

        ft.replace(R.id.content_frame, campaignResultsMap);
        ft.commit();
    }
}
