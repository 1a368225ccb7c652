/*
 * Shows stores as markers on a map built by MapInFragment. The two getInstance factories put
 * either an all-stores flag or a single store id in the arguments, and initializeVariables reads
 * them to fill the location list through StoreLocationsProcessor. populateDisplay adds one marker
 * per entry, titled with the store name. getStartPosition centres the map on the first entry or
 * falls back to the base class position. initializeVariables must run before populateDisplay,
 * which iterates the list without a null check.
 */
package com.zalvora.notificationclient.StoreLocation;

import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvora.notificationclient.Database.SiteLocation;
import com.zalvora.notificationclient.Database.StoreLocationsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MapInFragment;

import java.util.ArrayList;
import java.util.List;

public class StoreMapLocations extends MapInFragment {
    /**
     * Filled only by initializeVariables, either with all stores or with a list holding just one.
     */
    private List<SiteLocation> locations;

    public static StoreMapLocations getInstance(int locationId) {
        // Bundle the single location to be displayed.
        StoreMapLocations f = new StoreMapLocations();
        Bundle args = new Bundle();
        args.putBoolean("isAllLocations", false);
        // Read back in initializeVariables only when "isAllLocations" is false.
        args.putInt("locationId", locationId);
        f.setArguments(args);
        return f;
    }

    public static StoreMapLocations getInstance() {
        // Bundle a parameter to display all locations
        StoreMapLocations f = new StoreMapLocations();
        Bundle args = new Bundle();
        args.putBoolean("isAllLocations", true);
        f.setArguments(args);
        return f;
    }

    /**
     * No extra map setup is done here; the markers are added in populateDisplay.
     */
    @Override
    protected void prepareMap() {
    }

    @Override
    protected void populateDisplay() {
        for (SiteLocation l : locations) {
            LatLng point = new LatLng(l.latitude, l.longitude);
            mMap.addMarker(new MarkerOptions()
                    .position(point)
                    .title(l.name));
            Log.d("VNAPS-MAP", "Added location " + l.name);
        }
    }

    // Map zoom level to be displayed
    @Override
    protected int getZoomLevel() {
        // The zoom is fixed at 10 in both modes, so a map of all stores is centred on the first
        // store at the same zoom as a single store.
        return 10;
    }

    // Create initial state from the passed parameters
    @Override
    protected void initializeVariables() {

        // context is not declared here and comes from MapInFragment.
        StoreLocationsProcessor locationProcessor = new StoreLocationsProcessor(context);
        boolean allLocations = getArguments().getBoolean("isAllLocations");

        if (allLocations) {
            locations = locationProcessor.getLocations();
        } else {
            locations = new ArrayList<SiteLocation>();
            int locationId = getArguments().getInt("locationId");
            SiteLocation location = locationProcessor.getById(locationId);
            // The lookup result is added as it is, so in this mode the list holds exactly one
            // entry.
            locations.add(location);
        }
    }

    /**
     * Get the starting map position - first location in location list if available; else, default starting
     * point.
     */
    @Override
    public LatLng getStartPosition() {
        LatLng startPosition;

        // An empty or null list, for example when no stores are stored, falls back to
        // MapInFragment's default position.
        if (locations != null && locations.size() > 0) {
            SiteLocation startLocation = locations.get(0);
            startPosition =  new LatLng(startLocation.latitude, startLocation.longitude);
        } else {
            startPosition =  super.getStartPosition();
        }
        return startPosition;
    }
}
