/*
 * Abstract base fragment that hosts a map in a child fragment, with a button for switching the map
 * type. onCreateView inflates the layout, adds the map fragment only if the child manager does not
 * already hold one, requests the map asynchronously and calls initializeVariables. onMapReady then
 * stores the map and runs prepareMap, the camera move, the saved map type and populateDisplay in
 * that order. Subclasses supply those hooks and the zoom level, and the chosen map type is saved
 * under the mapType preference and applied to the next map.
 */
package com.zalvora.notificationclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalvora.notificationclient.StoreLocation.StoreLocationDisabledDialog;

public abstract class MapInFragment extends Fragment implements OnMapReadyCallback{
    private static final int defaultMapType = GoogleMap.MAP_TYPE_NORMAL;
    protected Context context;
    /**
     * Null until onMapReady runs; onStart and the map-type dialog check for it before use.
     */
    protected GoogleMap mMap;
    private static final String [] MAP_TYPES_ITEMS = {"Road Map", "Satellite", "Terrain", "Hybrid"};

    /**
     * Behaves as a plain SupportMapFragment, since its only override forwards to super.
     */
    public static class SupportMapFragmentWrapper extends SupportMapFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View mapView = inflater.inflate(R.layout.teammapdisplay, container, false);
        context = MainActivity.singleton;
        final Button changeMapType = (Button) mapView.findViewById(R.id.change_map_type);
        changeMapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogChangeMap();
            }
        });
        // create and attach the map fragment
        SupportMapFragment mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.storeLocationsMap);
        // Reusing an existing child fragment avoids adding a second map when the view is
        // recreated.
        if (mMapFragment == null) {
            mMapFragment = new SupportMapFragmentWrapper();
            getChildFragmentManager().beginTransaction().add(R.id.storeLocationsMap, mMapFragment).commit();
        }
        mMapFragment.getMapAsync(this);
        initializeVariables();
        return mapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Before the map arrives, populateDisplay is left to onMapReady; once the map exists, each
        // restart repopulates here.
        if(mMap!=null) {
            populateDisplay();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        prepareMap();
        moveCameraStartPosition();
        setMapType();
        populateDisplay();
    }

    protected abstract void initializeVariables();

    private void notifyLocationDisabled()
    {
        Intent msgIntent = new Intent(context, StoreLocationDisabledDialog.class);
        msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(msgIntent);
    }

    /**
     * Uses the last known location; when none is available it starts StoreLocationDisabledDialog
     * and falls back to a fixed coordinate, so the camera always has a target.
     */
    protected LatLng getStartPosition() {
        // first look last known location
        LocationHandler lh = new LocationHandler(context);
        Location curLoc = lh.getLastLocation();
        LatLng myPoint;
        if (curLoc != null) {
            myPoint = new LatLng(curLoc.getLatitude(), curLoc.getLongitude());
        } else {
            notifyLocationDisabled();
            myPoint = new LatLng(39.8282, -98.5795);
        }
        return myPoint;
    }

    private void moveCameraStartPosition() {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(getStartPosition(), getZoomLevel()));
    }

    protected abstract int getZoomLevel();

    protected abstract void populateDisplay();

    protected abstract void prepareMap ();

    /**
     * Returns a CRLF line break for subclasses to use when building text.
     */
    protected String newLine(){
        return "\r\n";
    }

    private void setMapType(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int mapType = prefs.getInt("mapType", defaultMapType);
        mMap.setMapType(mapType);
    }

    private void showDialogChangeMap() {
        if (mMap == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Change Map Type");
        // The checked row is the map type constant minus one: MAP_TYPE_NORMAL (1) checks row 0,
        // Road Map, and MAP_TYPE_HYBRID (4) checks row 3, matching the order of MAP_TYPES_ITEMS.
        builder.setSingleChoiceItems(MAP_TYPES_ITEMS, mMap.getMapType()-1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case 0: saveMapType (GoogleMap.MAP_TYPE_NORMAL); break;
                    case 1: saveMapType (GoogleMap.MAP_TYPE_SATELLITE); break;
                    case 2: saveMapType (GoogleMap.MAP_TYPE_TERRAIN); break;
                    case 3: saveMapType (GoogleMap.MAP_TYPE_HYBRID); break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Applies the type at once and stores it under mapType, the key setMapType reads when the next
     * map becomes ready.
     */
    private void saveMapType(int mapType)
    {
        mMap.setMapType(mapType);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mapType", mapType);
        editor.apply();
    }
}
