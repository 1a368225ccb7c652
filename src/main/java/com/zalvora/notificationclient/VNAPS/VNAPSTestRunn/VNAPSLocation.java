/*
 * Obtains a location fix and returns it as a lat/lon JSON object, preferring a recent, accurate
 * network fix and otherwise polling the last known GPS fix for up to 150 seconds. GPS updates are
 * reference-counted: startGPSFor150Seconds registers this listener and starts a thread that
 * releases it after 150 seconds or when interrupted, and updates stop only when the last user
 * releases. The listener callbacks are empty; fixes are read through getLastKnownLocation instead.
 * Most outcomes post a statistic through VNAPSScheduler.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.StatRequest;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class VNAPSLocation implements LocationListener {

    private LocationManager locationManager;
    /**
     * Number of current GPS users, guarded by the synchronized start and stop methods.
     */
    private int gps_users = 0;
    private Context context;
    /**
     * Seconds; used both as the GPS hold time and as the number of one-second polls in
     * waitForLocation.
     */
    private final static int TIME_TO_WAIT_FOR_GPS = 150;

    VNAPSLocation(Context context){
        this.context = context;
        locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    private synchronized void startGPS() {
        if(PermissionsUtility.locationPermissionsRejected(context)) return;
        try {
            // Updates are requested only for the first user, so overlapping callers share one
            // registration.
            if (gps_users == 0) {
                Log.d("VNAPS", "GPS location updates requested");
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            } else
                Log.d("VNAPS", "GPS usage count incremented to " + (gps_users + 1));
            gps_users++;
        }catch(SecurityException e){
            Log.e("VNAPSLocation", "Security Exception while starting gps " + e.toString());
        }
    }

    private synchronized void stopGPS() {
        // Both start and stop return early when permissions were rejected, leaving the count
        // untouched.
        if(PermissionsUtility.locationPermissionsRejected(context)) return;
        try {
            if (gps_users > 0) {
                gps_users--;
                Log.d("VNAPS", "GPS usage count decremented to " + gps_users);
            }
            // Removes updates once the count reaches zero, and also when it was already zero.
            if (gps_users == 0) {
                Log.d("VNAPS", "GPS location updates shutdown");
                locationManager.removeUpdates(this);
            } else
                Log.d("VNAPS", gps_users + " threads still wanting GPS location");
        }catch(SecurityException e){
            Log.e("VNAPSLocation", "Security Exception while stopping gps " + e.toString());
        }
    }

    /**
     * Returns the timer thread so a caller can interrupt it to release GPS early; stopGPS runs
     * whether the wait ends normally or is cut short.
     */
    Thread startGPSFor150Seconds(){
        startGPS();
        Thread tr = new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                Log.d("VNAPS", "Waiting 150s before shutting down the GPS");
                for (i = TIME_TO_WAIT_FOR_GPS; i > 0; i--) {
                    try {
                        Thread.sleep(1000, 0);
                    } catch (InterruptedException e) {
                        Log.d("VNAPS", "GPS no longer needed by task, shutting down");
                        break;
                    }
                }
                stopGPS();
            }
        });
        tr.start();
        return tr;
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    private void logLocationDetails(Location loc){
        if (loc != null) {
            try {
                String provider = loc.getProvider();
                String manner = "";
                // The networkLocationType extra is looked up and appended to the log line only for
                // network fixes.
                if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
                    Bundle locationExtras = loc.getExtras();
                    if (locationExtras.containsKey("networkLocationType")) {
                        manner = locationExtras.getString("networkLocationType") + ",";
                    }
                }

                Log.i("VNAPS", "LocationLogger: loc found by " + provider + ": " + manner + " accuracy = " + loc.getAccuracy() + ", Full object: " + loc.toString());
            }catch(Exception e){
                Log.e("VNAPS", "LocationLogger: exception caught while formatting location to print..." + e.toString());
            }
        } else
            Log.e("VNAPS", "LocationLogger: null location");
    }

    private int getMinAccuracy(){
        int minAccuracy = 0;
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing or non-numeric preference leaves 0, which selects the resource value
            // below; for example, a preference of "0" or "abc" falls through to
            // vnaps_min_location_accuracy, and 5000 is used if that resource is missing.
            minAccuracy = Integer.parseInt(prefs.getString("defaultGPSAccuracy", "0"));
        }catch (NumberFormatException e){
            Log.e("VNAPS", "min accuracy retireved from OMC is not integer");
        }
        if (minAccuracy <= 0) {
            try {
                minAccuracy = Integer.parseInt(context.getResources().getString(R.string.vnaps_min_location_accuracy));
            } catch (Resources.NotFoundException ex) {
                minAccuracy = 5000;
                Log.e("VNAPS", "couldn't get min accuracy value", ex);
            }
        }
        return minAccuracy;
    }

    private Location waitForLocation() {
        if(PermissionsUtility.locationPermissionsRejected(context)) return null;
        Location loc = null;
        int i;
        try {
            int minAccuracy = getMinAccuracy();

            // When the network provider is off, loc stays null and the GPS path is tried.
            if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_LOCATION_NETWORK_DISABLED, 1);
            }
            else
                loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (loc != null && loc.getTime() > Calendar.getInstance().getTimeInMillis() - 30 * 1000) {  // Less than 30 seconds old.
                // With minAccuracy 50, a fix reporting 30 meters is returned at once, while one
                // reporting 80 moves on to the GPS path.
                if (!(loc.getAccuracy() > minAccuracy))  // N.B. using negation so that Nan results in a failure
                {
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_LOCATION_SET_BY_NETWORK, 1);
                    return loc;
                }
                else{
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_LOCATION_NETWORK_INACCURATE, 1);

                }
            }

            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_LOCATION_GPS_DISABLED, 1);
                return null;//GPS is disabled, it is useless to try to get a fix
            }

            // This loop only reads the last known GPS fix once per second; it does not register
            // for updates itself.
            for (i = 0; i < TIME_TO_WAIT_FOR_GPS; i++) {
                loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if(loc != null  && loc.getTime() > Calendar.getInstance().getTimeInMillis() - 30 * 1000 // Less than 30 seconds old
                        && !(loc.getAccuracy() > minAccuracy))  // N.B. using negation so that Nan results in a failure
                {
                    break;
                }
                try {
                    // An interrupt is ignored, so polling continues for the full count.
                    Thread.sleep(1000, 0);
                } catch (InterruptedException ignored) {
                }
            }
            // After the loop the same checks decide the outcome: a missing or stale fix returns
            // null without a statistic, and an inaccurate fix returns null with one.
            if(loc == null || loc.getTime() <= Calendar.getInstance().getTimeInMillis() - 30 * 1000) { // Missing or at least 30 seconds old
                return null;
            }
            if (loc.getAccuracy() > minAccuracy) {
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_LOCATION_GPS_INACCURATE, 1);
                return null;
            }
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_LOCATION_SET_BY_GPS, 1);
        }catch(SecurityException e){
            Log.e("VNAPSLocation", "Security Exception while getting location " + e.toString());
        }

        // Also reached after a SecurityException, with whatever loc was last read, possibly null.
        logLocationDetails(loc);

        return loc;
    }

    JSONObject getLoc(){
        JSONObject ret = new JSONObject();
        Location loc = waitForLocation();
        if(loc != null){
            try {
                ret.put("lat", loc.getLatitude());
                ret.put("lon", loc.getLongitude());
            } catch (JSONException ignored) {
            }
        } else {
            // Null tells the caller that no usable fix was found; a JSONException instead leaves
            // an empty object.
            ret = null;
        }

        return ret;
    }
}
