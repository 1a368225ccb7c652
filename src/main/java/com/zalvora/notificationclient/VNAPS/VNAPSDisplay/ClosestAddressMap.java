/*
 * Shows one fixed marker on a map, placed at the coordinate passed to getInstance. getInstance
 * stores the latitude and longitude under "lat" and "lng", and initializeVariables reads them back
 * into pointLocation. That location is used for both the marker and the start position, so the
 * camera opens centered on the marker at zoom 15.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.os.Bundle;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvora.notificationclient.MapInFragment;
import com.zalvora.notificationclient.R;

/**
 * Showing a marker on the map at a single given point
 */
public class ClosestAddressMap extends MapInFragment {

    private LatLng pointLocation;

    public static ClosestAddressMap getInstance(double lat, double lng) {
        ClosestAddressMap frag = new ClosestAddressMap();
        Bundle arguments = new Bundle();
        arguments.putDouble("lat", lat);
        arguments.putDouble("lng", lng);
        frag.setArguments(arguments);

        return frag;
    }

    @Override
    protected void prepareMap() {}

    @Override
    public void populateDisplay() {
        // The anchor puts the bottom center of the marker image on the point.
        mMap.addMarker(new MarkerOptions()
                .position(pointLocation)
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.team_marker)));
    }

    @Override
    public LatLng getStartPosition() {
        return pointLocation;
    }

    @Override
    protected int getZoomLevel() {
        return 15;
    }

    @Override
    protected void initializeVariables() {
        double latitude  = this.getArguments().getDouble("lat");
        double longitude = this.getArguments().getDouble("lng");

        pointLocation = new LatLng(latitude, longitude);
    }
}
