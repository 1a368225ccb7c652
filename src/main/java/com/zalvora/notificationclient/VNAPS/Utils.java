/*
 * Provides static helpers to identify the device's subscriber, to check the SIM operator against
 * an allowed list, and to announce status changes of an SST test. getSubscriberId caches one id
 * under the "subscriber_id" key in default shared preferences. It builds a new id through getNewId
 * only when no non-empty id is stored. isMccMatch reads its allowed list from the same preferences
 * and falls back to a string resource. notifyAboutSSTtestChange can close a stored SST campaign
 * before it sends its broadcast.
 */
package com.zalvora.notificationclient.VNAPS;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaignManager;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.R;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils {

    public static String getSubscriberId(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String subscriber_id = null;

        // id holen und speichern
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Both checks must pass, so a stored empty string also counts as missing and leads to a
        // new lookup.
        boolean subscriberIdExists = prefs.contains("subscriber_id") && subscriberIdExists(context);

        if(subscriberIdExists) {
            subscriber_id = prefs.getString("subscriber_id", null);
        } else {
            // telefonnummer wird benutzt wenn vorhanden
            // ansonsten subscriber_id
            subscriber_id = getNewId(tm, context);

            // if 11 ciphers the prefix 1 is needed to make the phone number valid --> remove it
            if (subscriber_id.length() == 11 && subscriber_id.charAt(0) == '1') {
                subscriber_id = subscriber_id.substring(1);
            }

            // id abspeichern
            SharedPreferences.Editor editor = prefs.edit();
            // The id is stored even when it is "" (for example, when the phone state permission
            // was rejected); subscriberIdExists then stays false, so the next call tries again.
            editor.putString("subscriber_id", subscriber_id); // Storing string
            editor.apply(); // commit changes
        }
        return subscriber_id;
    }

    public static boolean subscriberIdExists(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String subscriber_id = prefs.getString("subscriber_id", null);

        return (subscriber_id != null && !subscriber_id.equals(""));
    }

    @NonNull
    private static String getNewId(TelephonyManager tm, Context context) {

        String id = "";
        // If the permission was rejected, the TelephonyManager is never queried and "" is
        // returned. Otherwise the line number is tried first, then the subscriber id, then the
        // device id. Any null is turned into "", which keeps the @NonNull promise.
        if (!PermissionsUtility.readPhoneStatePermissionRejected(context)) {
            id = tm.getLine1Number();

            if(id == null || "".equals(id)){
                id = tm.getSubscriberId();

                if(id == null || "".equals(id)){
                    id = tm.getDeviceId();

                    if(id == null || "".equals(id)){
                        id = "";
                    }
                }
            }
        }
        return id;
    }

    public static boolean isMccMatch(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // "[]" stays the default when the resource is missing, so the loop finds nothing and the
        // method returns false.
        String mccmncArrayString = "[]";
        try {
            mccmncArrayString = context.getResources().getString(R.string.mccmnc_list);
        } catch (Resources.NotFoundException e) {
            // Keep the default empty array if the resource is missing
        }
        try {
            // A list stored under "mccmnc_list" in preferences overrides the resource list;
            // malformed JSON is logged and yields false.
            JSONArray mccmncArray = new JSONArray(prefs.getString("mccmnc_list", mccmncArrayString));
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String mccmnc = manager.getSimOperator();
            for (int i = 0; i < mccmncArray.length(); i++) {
                // The SIM operator string (MCC followed by MNC) must equal an entry exactly, so
                // "26201" does not match "262".
                if (mccmnc.equals(mccmncArray.getString(i))) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  false;
    }

    public static void notifyAboutSSTtestChange(Context context, int newStatus, boolean error, String errorString) {

        // This branch needs at least one stored SST campaign, because List.get(0) throws on an
        // empty list. The first entry returned is closed with end_time in seconds and finished set
        // to true.
        if (error) {
            //mark campaign as faulty
            SSTCampaignManager sstCampaignManager = new SSTCampaignManager(context);
            SSTCampaign c = sstCampaignManager.getLastTenCampaigns().get(0);
            c.end_time = System.currentTimeMillis()/1000;
            c.finished = true;
            sstCampaignManager.updateCampaign(c);
        }

        // The action string comes from a resource. "status" is always attached, and "error" is
        // attached only when error is true.
        Intent updateSSTtestStatus = new Intent(context.getResources().getString(R.string.SST_TEST_STATUS_CHANGED));
        updateSSTtestStatus.putExtra("status", newStatus);
        if (error)
            updateSSTtestStatus.putExtra("error", errorString);
        context.sendBroadcast(updateSSTtestStatus);

    }
}
