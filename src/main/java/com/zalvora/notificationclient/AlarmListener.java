/*
 * Runs on each alarm broadcast and turns the device position into a sector name for
 * NotificationSyncService. It stops early if the user has rejected location permissions. If
 * network location is off, it may open LocationDisabledDialog. Otherwise it takes the last known
 * location from the best enabled provider and sends its sector under "newSector". When no last
 * location exists and GPS is on, it registers a one-shot TemporaryGpsListener, which sends the
 * sector on its first fix and then unregisters.
 */
package com.zalvora.notificationclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zalvora.notificationclient.Permissions.PermissionsUtility;

public class AlarmListener extends BroadcastReceiver{

	// The GPS listener registered by the latest alarm, so later alarms keep only one in place.
	private static TemporaryGpsListener pendingGpsListener;

	/**
	 * Uses the same "newSector" extra that TemporaryGpsListener sends, so the service sees both
	 * paths alike.
	 */
	private void checkEmitEvent(Context context, String sectorName){
		Intent sectorChangeIntent = new Intent(context, NotificationSyncService.class);
        sectorChangeIntent.putExtra("newSector", sectorName );
        context.startService(sectorChangeIntent);
	}
	
	private void notifyLocationDisabled(Context c){
		Intent msgIntent = new Intent(c, LocationDisabledDialog.class);
		// A receiver context is not an activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(msgIntent);
	}
	
	@Override
	public void onReceive(Context context, Intent intent){
		NLog.d(context, "Alarm Event Handled");

        if(PermissionsUtility.locationPermissionsRejected(context)) {
			NLog.d(context, "Location permissions rejected by user");
			return;
		}
		
		// Create a location provider
        Criteria criteria = new Criteria();
        // No accuracy requirement combined with enabledOnly = true below lets getBestProvider
        // return any enabled provider.
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
        	// Only show the disabled warning once the device has been up for more than an hour.
        	NLog.d(context, "Network Location Provider is disabled");
        	
        	// See if the locationDisabled notice has been "disabled"
    	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    		boolean overridePopup = prefs.getBoolean("hideLocationDisabledWarning", false );
    		
    		// 60*60*1000 = 3,600,000 ms, which is one hour of elapsedRealtime, a clock that
    		// includes time spent asleep. A true hideLocationDisabledWarning suppresses the dialog
    		// no matter the uptime.
    		if(overridePopup == false && SystemClock.elapsedRealtime() > (60*60*1000) ){
    			notifyLocationDisabled(context);
    		}else if(overridePopup == true){
    			NLog.d(context, "Not showing disabled popup: manually disabled.");
    		}else{
    			NLog.d(context, "Not showing disabled popup yet");
    		}

        } else{
        	// Now let's look for our last known location
            // throws security exception
            try {
                String prov = lm.getBestProvider(criteria, true);
                Location location = lm.getLastKnownLocation(prov);

                if (location != null) {// null is a valid response
                    double lat = location.getLatitude();
                    double lon = location.getLongitude();
					
					String sector = LocationHandler.genSectorName(lat, lon);
       				
                    checkEmitEvent(context, sector);
                } else {
                    NLog.w(context, "Can't get a location from the location service, falling back to gps");
                    // No last known location, ask GPS for a fix instead.
                    if( !lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
                    	NLog.w(context, "GPS Location Services are disabled, no other way to get a position fix");
                    }else{
                        // Unregistering the previous listener first means repeated alarms without
                        // a fix never leave more than one GPS listener in place.
                        if (pendingGpsListener != null) {
                            lm.removeUpdates(pendingGpsListener);
                        }
                        pendingGpsListener = new TemporaryGpsListener(context);
                        // A minimum time and distance of 0 deliver the first available fix at
                        // once. The listener then removes itself.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, pendingGpsListener);
                    }
                }
            } catch (SecurityException e){
                // Without permission, the failure is only logged and no sector is sent for this
                // alarm.
                Log.e("AlarmListener", e.getMessage());
            }
        }
	}

    /**
     * Inner class holding the receiver's context. It checks permissions again on each fix, because
     * a fix can arrive long after the alarm that registered it.
     */
    public class TemporaryGpsListener implements LocationListener {
        final Context context;

        TemporaryGpsListener(Context c){
            context = c;
        }

        public void onLocationChanged(Location location){
            if(PermissionsUtility.locationPermissionsRejected(context)){
                return;
            }
            try {
                NLog.d(context, "Received temporary GPS location");
                double lat = location.getLatitude();
                double lon = location.getLongitude();

                String sector = LocationHandler.genSectorName(lat, lon);

                Intent sectorChangeIntent = new Intent(context, NotificationSyncService.class);
                sectorChangeIntent.putExtra("newSector", sector);
                context.startService(sectorChangeIntent);
                LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                // Removal happens only after the sector has been sent, so one fix produces exactly
                // one sector update.
                lm.removeUpdates(this);
            } catch(SecurityException e){
                Log.e("AlarmListener", "Security exception " + e.toString());
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras){
            NLog.d(context, "LocationManager provider " + provider + " informed us of a status change: " + Integer.toString(status));
        }

        /**
         * Clearing the flag lets the location-disabled dialog appear again the next time network
         * location is off. This only runs while a temporary listener is registered.
         */
        public void onProviderEnabled(String provider){
            NLog.d(context, "Provider enabled: " + provider + " so hideLocDisabledWarning turned off.");

            //reset warning so the next time it's an issue, the user is warned again.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("hideLocationDisabledWarning", false);
            edit.apply();
        }

        public void onProviderDisabled(String provider){
            NLog.d(context, "Provider disabled: " + provider);
        }
    }
}
