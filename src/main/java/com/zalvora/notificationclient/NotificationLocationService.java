package com.zalvora.notificationclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zalvora.notificationclient.Permissions.PermissionsUtility;

/**
 * Watches network location and tells NotificationSyncService when the device enters a different
 * sector.
 */
public class NotificationLocationService extends Service
{
    private String currentSector = null;
    private ClientListener llistener = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        NLog.d(this,"Notification Location Service Started");
    }

    @Override
    public void onStart(Intent intent, int startid)
    {
        handleServiceStart(intent);
    }

    /**
     * Setup runs once. Later starts do nothing while llistener is set, and nothing happens while
     * location permission is rejected.
     */
    private void handleServiceStart(Intent intent)
    {
        if (PermissionsUtility.locationPermissionsRejected(this))
        {
            return;
        }
        else if (llistener == null)
        {
            llistener = new ClientListener(this);
            // Both thresholds come from string resources and must parse as numbers or setup
            // throws.
            long minTime = Long.parseLong(getString(R.string.locationTimeMsMin));
            float minDist = Float.parseFloat(getString(R.string.locationMoveMetersMin));

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            try
            {
                String prov = LocationManager.NETWORK_PROVIDER;
                // Only the network provider is registered. After a SecurityException llistener
                // stays set, so later starts do not try registration again.
                lm.requestLocationUpdates(prov, minTime, minDist, llistener);
            }
            catch (SecurityException e)
            {
                Log.d("NotificationClient","Couldn't get location updates from network provider");
            }

            // 15 minute intervals
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intnt = new Intent(getApplicationContext(), AlarmListener.class);
            // Request code 0 with no flags gives the same PendingIntent on every start, so the
            // alarm is replaced rather than duplicated.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intnt, 0);
            long firstTime = SystemClock.elapsedRealtime();
            // Interval is 15 * 60 * 1000 = 900000 ms.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, 15 * 60 * 1000L, pendingIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleServiceStart(intent);
        // START_STICKY lets the system recreate the service. handleServiceStart never reads the
        // intent, so a null one on restart changes nothing.
        return START_STICKY;
    }

    /**
     * Before the listener exists this does full setup. Afterwards it pushes the last known fix
     * from the best enabled provider through the listener.
     */
    public void onReceive(Context context, Intent intent)
    {
        NLog.d(this,"Start Location Listener Service");

        if (PermissionsUtility.locationPermissionsRejected(this))
        {
            return;
        }

        try
        {
            if (llistener == null)
            {
                handleServiceStart(intent);
            }
            else
            {
                Criteria criteria = new Criteria();
                // NO_REQUIREMENT lets any enabled provider be chosen.
                criteria.setAccuracy(Criteria.NO_REQUIREMENT);
                LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                String prov = lm.getBestProvider(criteria,true);
                // No enabled provider or no fix yet: nothing to report
                if (prov != null)
                {
                    Location location = lm.getLastKnownLocation(prov);
                    if (location != null)
                    {
                        // The cached fix goes through the same sector check as live updates.
                        llistener.onLocationChanged(location);
                    }
                }
            }
        }
        catch (SecurityException e)
        {
            Log.d("NotificationClient","Couldn't get location updates from network provider");
        }
    }

    /**
     * Sends a sector only on the first fix or when it differs from the last one sent. Repeated
     * fixes in one sector send nothing.
     */
    private void checkEmitEvent(String sectorName)
    {
        // Once a sector is recorded, a null sectorName throws here.
        if (currentSector == null || sectorName.equals(currentSector) == false)
        {
            // Recorded before the intent is sent, so this sector is not sent again even if
            // starting the service fails.
            currentSector = sectorName;

            // Hand the new sector to the sync service
            Intent sectorChangeIntent = new Intent(getApplicationContext(), NotificationSyncService.class);
            sectorChangeIntent.putExtra("newSector", sectorName);
            startService(sectorChangeIntent);
        }
    }

    @Override
    public void onDestroy()
    {
        NLog.d(this,"Notification Location Service has been destroyed");
        if (llistener != null)
        {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(llistener);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public class ClientListener implements LocationListener
    {
        Context context;
        NotificationLocationService nlsInst;

        ClientListener(NotificationLocationService nlInst)
        {
            nlsInst = nlInst;
            context = nlInst;
        }

        @Override
        public void onLocationChanged(Location location)
        {
            double lat = location.getLatitude();
            double lon = location.getLongitude();

            nlsInst.checkEmitEvent(LocationHandler.genSectorName(lat,lon));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            NLog.d(context,"LocationManager provider " + provider + " informed us of a status change: " + Integer.toString(status));
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            NLog.d(context,"Provider enabled: " + provider + " so hideLocDisabledWarning turned off.");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            // A provider coming back clears the saved choice to hide the location-disabled
            // warning, so the warning can show again.
            edit.putBoolean("hideLocationDisabledWarning",false);
            edit.apply();
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            NLog.d(context, "Provider disabled: " + provider);
        }
    }
}
