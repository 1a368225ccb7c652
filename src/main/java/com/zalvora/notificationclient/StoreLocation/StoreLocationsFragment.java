/*
 * Lists the stores from StoreLocationsProcessor in a ListView through StoreListAdapter. When the
 * list has entries, the map button opens a map of all stores; when it is empty, the list and map
 * button are hidden and a message is shown instead. Each run of populateDisplay also loads a
 * "stores/default" banner and asks NotificationSyncService to count one visit to the locations
 * screen. onItemClick maps a row position to a store id and replaces the content frame with a
 * StoreLocationsDisplayFragment for that store.
 */
package com.zalvora.notificationclient.StoreLocation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Database.SiteLocation;
import com.zalvora.notificationclient.Database.StoreLocationsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.StatRequest;

import java.util.List;

public class StoreLocationsFragment extends Fragment implements AdapterView.OnItemClickListener {
	private View storeFragView;
	private StoreLocationsProcessor storeproc;
    /**
     * The same list is given to the adapter, so a row position in onItemClick indexes the store
     * shown in that row.
     */
    private List<SiteLocation> locations;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		storeFragView = inflater.inflate(R.layout.storelocations, container, false);
		storeproc = new StoreLocationsProcessor(getActivity());
        locations = storeproc.getLocations();

        populateDisplay();

		return storeFragView;
	}

    private void populateDisplay() {
        ListView storeList = (ListView)storeFragView.findViewById(R.id.storeList);
        TextView noStores = (TextView)storeFragView.findViewById(R.id.no_stores_message);

        // Reloaded here, replacing the list read in onCreateView, so the adapter and onItemClick
        // both use this same list.
        locations = storeproc.getLocations();
        StoreListAdapter sladapter = new StoreListAdapter(getActivity(), locations);
        storeList.setAdapter(sladapter);

        ImageButton viewMapButton = (ImageButton) storeFragView.findViewById(R.id.storeMapView);

        // The map button gets its listener only when there are stores; otherwise it is hidden
        // below.
        if (sladapter.getCount() > 0) {
            storeList.setVisibility(View.VISIBLE);
            noStores.setVisibility(View.GONE);
            viewMapButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Fragment fragment = StoreMapLocations.getInstance();
                    FragmentTransaction ft = MainActivity.singleton.getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            });
        } else {
            // No stores to be displayed - set the "no data" message.
            Log.d("NotificationClient", "No Stores, removing Map button and setting default message.");
            viewMapButton.setVisibility(View.GONE);
            storeList.setVisibility(View.GONE);
            noStores.setVisibility(View.VISIBLE);
            // Raises the message above its sibling views so nothing else in the layout covers it.
            noStores.bringToFront();
        }

        RelativeLayout adlayout = (RelativeLayout)storeFragView.findViewById(R.id.storelocations_adlayout);
        AdController ac = new AdController(getActivity());
        ac.load();
        if (ac.isEnabled("stores/default")) {
            Log.d("NotificationClient", "Ad is enabled for stores/default");
        }
        if (ac.isTest("stores/default")) {
            Log.d("NotificationClient", "Ad is test mode for stores/default");
        }

        // The banner is requested here whether or not isEnabled returned true; the two checks
        // above only log.
        ac.loadAd(getActivity(), adlayout, "stores/default");

        // Update the locations visited log history
        Intent serviceIntent = new Intent(MainActivity.singleton,
                NotificationSyncService.class);
        // These extras describe a counter stat that adds 1 under the locations-visited id with a
        // count of 0. It is sent each time the view is created, including on return through the
        // back stack.
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId", StatRequest.C_APP_LOCATIONS_VISITED);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);
        getActivity().startService(serviceIntent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        StoreLocationsDisplayFragment sdfrag = new StoreLocationsDisplayFragment();

        // Assumes the position is within locations, which holds while the adapter shows that list.
        SiteLocation location = locations.get(position);
        sdfrag.setStoreId(location.id);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, sdfrag);
        // On Back, this list fragment's view is rebuilt, which reloads the stores and sends the
        // visit stat again.
        ft.addToBackStack(null);
        ft.commit();
    }
}
