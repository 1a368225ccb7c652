/*
 * Keeps per-section ad settings as one JSON object, keyed by names such as "about/default", each
 * holding ad_unit_id, enabled and test fields. store parses a payload and saves the raw text under
 * "AdControl", and load reads it back. Queries map a missing section to a fallback through
 * resolveUnit. loadAd builds a banner AdView, adds it to the given layout, requests an ad and
 * counts it through NotificationSyncService. isEnabled loads on its own, but getAdUnit and isTest
 * return empty or false until load or store has filled the data.
 */
package com.zalvora.notificationclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zalvora.vnelib.StatRequest;

import org.json.JSONObject;

/**
 * AdController holds ad control data, stored in and loaded from shared preferences.
 */

public class AdController {
    /**
     * This stays null until a payload parses. A failed parse in store or load leaves the previous
     * value in place.
     */
    private JSONObject data = null;
    private final Context context;

    public AdController(Context c){
        context = c;
    }

    public void store(String payload){
        try{
            // The payload is parsed before it is saved, so text that is not valid JSON throws here
            // and is never written to preferences.
            data = new JSONObject(payload);

            //Store in shared preferences
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("AdControl", payload);
            edit.apply();
        }catch (Exception e){
            android.util.Log.d("VAdController", "Failed to store Ad Data: " + e.toString());
        }
    }

    public void load(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Without the key, data is left as it was instead of being reset.
            if (prefs.contains("AdControl")) {
                data = new JSONObject(prefs.getString("AdControl", ""));
            }
        }catch(Exception e){
            android.util.Log.d("VAdController", "Failed to load Ad Data: " + e.toString());
        }
    }

    /**
     * Requires data to be non-null, and every caller checks this first. A section that exists is
     * returned unchanged. "news/top" falls back to "news/default" if that exists, otherwise to
     * "default". A name without a slash, such as "top", goes straight to "default". Only the part
     * before the first slash is used for the fallback. The result may still be missing, and
     * callers catch that.
     */
    private String resolveUnit(String section){
        if (!data.has(section)){
            String[] sectionParts = section.split("\\/");
            if( sectionParts.length < 2){
                section =  "default";
            }else if( data.has(sectionParts[0] + "/default")){
                section = sectionParts[0] + "/default";
            }else{
                section = "default";
            }
        }
        return section;
    }

    public String getAdUnit(String section){
        String s;
        if (data == null) {
            s = "";
        }else{
            String sectionActual = resolveUnit(section);
            try{
                // A missing section or ad_unit_id throws, and the method then returns an empty
                // string.
                s = data.getJSONObject(sectionActual).getString("ad_unit_id");
            }catch(Exception e){
                android.util.Log.d("VAdController", "Error getting ad unit: " + e.toString());
                s = "";
            }
        }
        return s;
    }

    /**
     * Returns true only when the resolved section's enabled field equals 1. No data, a missing
     * section or a missing field all give false.
     */
    public boolean isEnabled(String section){
        boolean result = false;
        if (data == null){
            load();
            if( data == null){
                return result;
            }
        }
        String sectionActual = resolveUnit(section);

        try{
            result = (data.getJSONObject(sectionActual).getInt("enabled") == 1);
        }catch(Exception e){
            android.util.Log.d("VAdController", "Error getting ad unit: " + e.toString());
        }
        return result;
    }

    public boolean isTest(String section){
        // With no data the result is false. A missing section or test field throws before result
        // is reassigned, so in that case it stays true.
        boolean result = true;
        if (data == null){
            result = false;
        }else {
            String sectionActual = resolveUnit(section);

            try{
                result = (data.getJSONObject(sectionActual).getInt("test") == 1);
            }catch(Exception e){
                android.util.Log.d("VAdController", "Error getting ad unit: " + e.toString());
            }
        }
        return result;
    }

    /**
     * This variant sets the banner to full width and the given height, and wraps the whole setup
     * in a try. Any exception there is logged and the method returns null.
     */
    public AdView loadAd(Context context, LinearLayout layout, String ad_id, int height){
        AdView adDisplay = null;
        // getAdUnit runs before isEnabled has had a chance to load data, so this log can show an
        // empty unit even when an ad follows.
        android.util.Log.d("NotificationClient","Ad unit for " + ad_id + " is " + getAdUnit(ad_id));
        if (isEnabled(ad_id)) {
            try {
                adDisplay = new AdView(context);
                adDisplay.setAdSize(AdSize.SMART_BANNER);
                adDisplay.setAdUnitId(getAdUnit(ad_id));
                adDisplay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
                AdRequest.Builder builder = new AdRequest.Builder();
                // In test mode the request registers a fixed test device id.
                if (isTest(ad_id)) {
                    builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                }
                AdRequest adRequest = builder.build();
                layout.addView(adDisplay);
                adDisplay.loadAd(adRequest);
                // The stat is sent once per created banner, after the request is issued and
                // whether or not an ad arrives.
                incAdShownStat( context );
            } catch (Exception ex) {
                android.util.Log.e("NotificationClient", "Error loading adView: " + ex.toString());
                adDisplay = null;
            }
        }
        return adDisplay;
    }

    /**
     * This variant sets no layout params and has no try block, so exceptions reach the caller.
     */
    public AdView loadAd(Context context, RelativeLayout layout, String ad_id){
        AdView adDisplay = null;
        android.util.Log.d("NotificationClient","Ad unit for " + ad_id + " is " + getAdUnit(ad_id));
        if (isEnabled(ad_id)) {
            adDisplay = new AdView(context);
            adDisplay.setAdSize(AdSize.SMART_BANNER);
            adDisplay.setAdUnitId(getAdUnit(ad_id));
            AdRequest.Builder builder = new AdRequest.Builder();
            if(isTest(ad_id)){
                builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            }
            AdRequest adRequest =  builder.build();
            layout.addView(adDisplay);
            adDisplay.loadAd(adRequest);
            incAdShownStat( context );
        }
        return adDisplay;
    }

    /**
     * The intent is built against MainActivity.singleton but started through the context passed
     * in.
     */
    private void incAdShownStat(Context context){
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId", StatRequest.C_APP_ADS_SHOWN);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);
        context.startService(serviceIntent);
    }
}
