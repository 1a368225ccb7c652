/*
 * Sends speed-test results as JSON to a results server and stores them on the device for display
 * and later retries. The package-visible uploadResults(json, action) checks the pause state and
 * picks the FT or SST campaign id. It then calls the private uploadResults, which adds
 * campaign_id, conn and phone_type, POSTs the text, records success in the shared uploaded field
 * and, on a first attempt, calls saveResultsOnDevice. saveResultsOnDevice either keeps per-OMC
 * counters in shared preferences or flattens the JSON into FT/SST result rows with child cell and
 * Wi-Fi rows through the campaign and cell managers. uploadFailedPoints later reads rows that were
 * not uploaded, resends their stored JSON and marks each success, with broadcasts and
 * notifications telling the UI after changes.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignBase;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResultBase;
import com.zalvora.notificationclient.Database.VNAPS.CellCdma;
import com.zalvora.notificationclient.Database.VNAPS.CellGsm;
import com.zalvora.notificationclient.Database.VNAPS.CellLte;
import com.zalvora.notificationclient.Database.VNAPS.CellManager;
import com.zalvora.notificationclient.Database.VNAPS.CellWcdma;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.SSTResult;
import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.Utils;
import com.zalvora.vnelib.StatRequest;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance carries mutable state (the call counter and the uploaded flag) that the retry
 * loops read between calls. Calls on one instance therefore depend on running one after another:
 * an upload started in between would overwrite the flag before the loop reads it.
 */
public class VNAPSUploader {

    /**
     * Default target for result POSTs. Because the field is static, the value each constructor
     * loads from resources replaces it for every instance, not just the new one.
     */
    private static String SPEEDTEST_RESULTS_URL = "http://203.0.113.1:8843/api/speedtest_results";
    private Context context;

    /**
     * Incremented at the start of every private uploadResults call, including calls that return
     * early on null JSON. Its value only tags the success log line; for example, the third call on
     * an instance logs "<3> Done writing...".
     */
    private int upload_results_number = 0;

    /**
     * Holds the outcome of the most recent uploadResults call on this instance, or false after
     * preparePointToSave. The retry loops read it right after each reuploadResults call instead of
     * getting a return value, so it must be reset at the start of every upload.
     */
    private boolean uploaded;


    public VNAPSUploader(Context context){
        this.context = context;
        // Overwrites the static URL from the speedtest_post_result_to string resource, so the
        // constant above is used only until the first instance is built.
        SPEEDTEST_RESULTS_URL = context.getResources().getString(R.string.speedtest_post_result_to);
    }

    /**
     * @return connection type (wifi, 2g, 3g, lte or unknown)
     */
    public String getConnType() {
        // Wi-Fi is checked before the mobile radio, so a phone connected to both reports "wifi".
        // Every call posts one connection statistic, so each first upload and each prepared point
        // counts once.
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This can be null when no Wi-Fi network is known; the null check below guards that case,
        // and isConnected filters out a Wi-Fi interface that exists but has no connection.
        NetworkInfo wifi = getWifiNetworkInfo(connMan);
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // If wifi is connected, report wifi
        if (wifi != null && wifi.isConnected()) {
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_CONNECTION_WIFI, 1);
            return "wifi";
        } else { // Otherwise classify the mobile network as 2g, 3g or LTE
            // Maps the radio technology onto four coarse labels. For example, NETWORK_TYPE_HSPAP
            // returns "3g", and any value not listed (including NETWORK_TYPE_UNKNOWN or newer
            // technologies) falls to the default and returns "unknown".
            int mobileNetType = mTelephonyManager.getNetworkType();
            switch (mobileNetType) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_CONNECTION_2G, 1);
                    return "2g";

                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_CONNECTION_3G, 1);
                    return "3g";

                // Only plain LTE is labelled "lte"; no other network type reaches this label.
                case TelephonyManager.NETWORK_TYPE_LTE: // 4G
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_CONNECTION_LTE, 1);
                    return "lte";

                default:
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_CONNECTION_UNKNOWN, 1);
                    return "unknown";
            }
        }
    }

    /**
     * Obtain the local WiFi connection information.
     */
    private NetworkInfo getWifiNetworkInfo(ConnectivityManager connMan) {
        // On API 21 and up it scans all networks and takes the first whose type is TYPE_WIFI,
        // without looking at its state. Older releases use the per-type lookup. The result is null
        // when nothing matches, and the caller decides on connection state.
        NetworkInfo wifiInfo = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Network network : connMan.getAllNetworks()) {
                NetworkInfo info = connMan.getNetworkInfo(network);
                if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                    wifiInfo = info;
                    break;
                }
            }
        }
        else {
            //noinspection deprecation
            wifiInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return wifiInfo;
    }

    /**
     * @return phone type (GSM, CDMA or SIP)
     */
    private String getPhoneType() {
        // Reports the radio family of the handset rather than the current network, and posts one
        // statistic per call the same way getConnType does.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        String type;

        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_PHONE_CDMA, 1);
                Log.i("VNAPS", "PHONE_TYPE_CDMA");
                type = "cdma";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_PHONE_GSM, 1);
                Log.i("VNAPS", "PHONE_TYPE_GSM");
                type = "gsm";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_PHONE_SIP, 1);
                Log.i("VNAPS", "PHONE_TYPE_SIP");
                type = "sip";
                break;
            // PHONE_TYPE_NONE and any value not listed share the default branch, giving "unknown".
            case TelephonyManager.PHONE_TYPE_NONE:
            default:
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_PHONE_UNKNOWN, 1);
                Log.i("VNAPS", "PHONE_TYPE_UNKNOWN");
                type = "unknown";
        }

        return type;
    }

    /**
     * Marks the call as repeated. The private uploadResults then sends the stored JSON without
     * adding conn and phone_type again, skips the SST failure notification, and does not save on
     * the device. Updating the stored row is left to the calling retry loop, which reads the
     * uploaded field afterwards.
     */
    private void reuploadResults(JSONObject json, int campaign_id, int ft_campaign_id,
                                 boolean isSST) {
        uploadResults(json, campaign_id, ft_campaign_id, true, isSST);
    }

    void uploadResults(JSONObject json, VNAPSScheduler.VNAPSAction speedTestEvent) {
        // Pausing stops only plain actions. The result is dropped, neither sent nor saved, only
        // when the action and the global VNAPS state are both paused; FT and SST actions always go
        // on.
        if (speedTestEvent.isPaused() && VNAPS.isPaused(context)
                && !(speedTestEvent instanceof VNAPSScheduler.VNAPSFTAction)
                && !(speedTestEvent instanceof VNAPSScheduler.VNAPSSSTAction)) {
            // not uploading/saving results if campaign was paused
            Log.w("VNAPS", "Not uploading results, manually paused.");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_ABORTED_CAMPAIGN_PAUSED, 1);
            return;
        }

        // -1 is kept for actions that are neither FT nor SST. It is later used as the campaign
        // lookup id in saveResultsOnDevice.
        int ft_camp_id = -1;
        if (speedTestEvent instanceof VNAPSScheduler.VNAPSFTAction) {
            ft_camp_id = ((VNAPSScheduler.VNAPSFTAction) speedTestEvent).ft_cam_id;
        }
        if (speedTestEvent instanceof VNAPSScheduler.VNAPSSSTAction) {
            ft_camp_id = ((VNAPSScheduler.VNAPSSSTAction) speedTestEvent).sst_cam_id;
        }

        // A first attempt (repeated false), so the private method fills in connection data and
        // saves the result on the device whatever the HTTP outcome.
        uploadResults(json, speedTestEvent.getCampaign_id(), ft_camp_id, false,
                speedTestEvent instanceof VNAPSScheduler.VNAPSSSTAction);
    }

    /**
     * Handles both first attempts and retries. It leaves success in the uploaded field rather than
     * returning it. On a first attempt the finally block always saves the result, so a failed send
     * can be picked up later by uploadFailedPoints.
     */
    private void uploadResults(JSONObject json, int campaign_id, int ft_campaign_id, boolean repeated,
                               boolean isSST) {
        int cur_upload_results = ++upload_results_number;
        // Reset before any early return, so a caller reading the field after a null-JSON return
        // sees false rather than the previous call's outcome.
        uploaded = false;

        // Returns before the try block, so the finally block does not run and nothing is saved on
        // the device. Only a first SST attempt shows the failure notification (status 0, error
        // flag set).
        if (json == null) {
            Log.e("VNAPS", "Failed to upload results (no results to upload)");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_FAILED_JSON_ERROR, 1);
            if (isSST && !repeated) {
                Utils.notifyAboutSSTtestChange(context, 0, true, "Data Speedtest results uploading failed");
            }
            return;
        }

        // Same handling as a null reference: it counts as a JSON error, saves nothing, and
        // notifies only on a first SST attempt.
        if (json.equals(JSONObject.NULL)) {
            Log.e("VNAPS", "Failed to upload results" +
                    " (no results to upload - json was JSONObject.NULL)");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_FAILED_JSON_ERROR, 1);
            if (isSST && !repeated) {
                Utils.notifyAboutSSTtestChange(context, 0, true, "Data Speedtest results uploading failed");
            }
            return;
        }

        Log.w("VNAPS", "Upload to vnapsd server begins...");

        HttpClient httpclient = null;
        try {
            // campaign_id goes into the JSON before the negative check below, so a result saved
            // without being sent still carries the id it was given.
            json.put("campaign_id", campaign_id);

            // Connection fields are added only the first time. A retry sends the stored JSON as it
            // was first saved, which already holds them because they were put before the save.
            if(!repeated) {
                json.put("conn", getConnType());

                json.put("phone_type", getPhoneType());
            }
            else {
                Log.e("VNAPS", "repeated omc id " + campaign_id);
            }

            // A negative id, such as the -1 used when a campaign has no omc_id, returns from
            // inside try. The finally block still runs, so a first attempt is saved with uploaded
            // false and a retry sends nothing.
            if(campaign_id < 0) {
                Log.e("VNAPS", "Cannot upload result, there is no OMC ID");
                return;
            }

            // The client is created only after the id check, so the early returns above leave it
            // null and the finally block has nothing to shut down.
            httpclient = OMCManager.sslClient(new DefaultHttpClient());
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_STARTED, 1);

            // Prepare a request object
            HttpPost httpPost = new HttpPost(SPEEDTEST_RESULTS_URL);
            // The body is the JSON text encoded as UTF-8. It includes every field added above and
            // any fields earlier steps put into the object.
            httpPost.setEntity(new StringEntity(json.toString(), "UTF-8"));

            // Execute the request
            HttpResponse response = httpclient.execute(httpPost);
            StatusLine status = response.getStatusLine();

            // If we got success
            if (status.getStatusCode() == HttpStatus.SC_OK) {
                Log.i("VNAPS", "<" + cur_upload_results + "> Done writing, everything looked fine.");
                uploaded = true;
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_COMPLETE, 1);
            } else {
                Log.e("VNAPS", "Error while uploading result. Response status: " +
                        status.getStatusCode() + " " + status.getReasonPhrase());

                // Close the connection safely
                response.getEntity().getContent().close();
            }
        } catch (IOException e) {
            Log.e("VNAPS", "IO Exception while uploading VNAPS results");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_FAILED_IO_ERROR, 1);
        } catch (Exception e) {
            // Any other failure
            Log.e("VNAPS", "Error uploading results to vnapsd server", e);
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_FAILED_EXCEPTION, 1);
        } finally {
            if (httpclient != null) {
                // Shuts down the connection manager after every request attempt, so each call uses
                // a new client.
                httpclient.getConnectionManager().shutdown();
            }
            if(!repeated) {
                // Runs after success, failure or an exception on first attempts only. The field's
                // current value is passed as the uploaded flag, and campaign_id goes in as the OMC
                // id used when no FT/SST campaign matches.
                saveResultsOnDevice(json, uploaded, ft_campaign_id, campaign_id, isSST, true);
            }
        }
    }

    /**
     * Retries FT rows, then SST rows, then sends one final broadcast. Each HTTP request runs
     * synchronously on the calling thread, so the caller is blocked until all retries finish, plus
     * the one-second pauses in the FT loop.
     */
    public void uploadFailedPoints() {
        reuploadFailedFTPoints();
        reuploadFailedSSTPoints();
        informResultChanged();
    }

    private void informResultChanged() {
        // The broadcast action name comes from the CAMPAIGN_RESULT_SET_CHANGED string resource, so
        // senders and receivers must use that same resource.
        Intent updateResultsIntent = new Intent(context.getResources().
                getString(R.string.CAMPAIGN_RESULT_SET_CHANGED));
        context.sendBroadcast(updateResultsIntent);
    }

    /**
     * Resends every stored FT result that is not yet marked uploaded, one at a time. It relies on
     * reuploadResults leaving its outcome in the uploaded field before the next line reads it.
     */
    private void reuploadFailedFTPoints() {
        CampaignManager campaignManager = new CampaignManager(context);
        List<CampaignResult> campaignResults = campaignManager.getUnuploadedFTPoints();

        for (int i = 0; i < campaignResults.size(); i++) {
            try {
                CampaignResult campaignResult = campaignResults.get(i);
                // Rows already marked uploaded are skipped here, whatever getUnuploadedFTPoints
                // returned.
                if (campaignResult.upload_status) {
                    continue;
                }
                // A campaign without omc_id gives -1, which makes uploadResults return before
                // sending, so such rows stay unuploaded on every retry. The row's campaign_id is
                // passed as the FT campaign id but is not used on a retry.
                reuploadResults(
                        new JSONObject(campaignResult.fullJSON),
                        campaignResult.campaign.omc_id == null ? -1 : campaignResult.campaign.omc_id,
                        campaignResult.campaign_id,
                        false);

                if (uploaded) {
                    campaignResult.upload_status = true;
                    // Clearing the stored payload after a success shrinks the row; it is no longer
                    // needed once the server has the result.
                    campaignResult.fullJSON = "";
                    campaignManager.updateCampaignResult(campaignResult);

                    // inform adapter about changes in database
                    if (i % 10 == 0) {
                        informResultChanged();
                        Thread.sleep(1000);
                    }
                }

            } catch (JSONException e) {
                Log.e("VNAPS", "Cannot convert string to JSONObject for uploading failed FT data points");
            } catch (InterruptedException e) {
                continue;
            }
        }
    }

    /**
     * Resends stored SST results. Unlike the FT loop, it does not check upload_status, so which
     * rows it revisits depends only on getUnuploadedSSTPoints and has_location.
     */
    private void reuploadFailedSSTPoints() {
        SSTCampaignManager sstCampaignManager = new SSTCampaignManager(context);
        List<SSTResult> sstResults = sstCampaignManager.getUnuploadedSSTPoints();

        for (int i = 0; i < sstResults.size(); i++) {
            try {
                SSTResult sstResult = sstResults.get(i);

                // Results saved without a location are never resent and stay unuploaded.
                if (!sstResult.has_location) {
                    continue;
                }

                // Passes isSST true, but as a retry it still triggers no failure notification and
                // no device save.
                reuploadResults(
                        new JSONObject(sstResult.fullJSON),
                            sstResult.campaign.omc_id == null ? -1 : sstResult.campaign.omc_id,
                        sstResult.campaign_id,
                        true);

                if (uploaded) {
                    sstResult.upload_status = true;
                    sstResult.fullJSON = "";
                    sstCampaignManager.updateSSTResult(sstResult);

                    // inform adapter about changes in database
                    Utils.notifyAboutSSTtestChange(context, 2, false, "");
                }

            } catch (JSONException e) {
                Log.e("VNAPS", "Cannot convert string to JSONObject for uploading failed SST data points");
            }
        }
    }

    // preparing result to be saved on device and uploaded to server later
    void preparePointToSave(JSONObject resultJSON, int ft_campaign_id, boolean sst_campaign,
                            boolean has_location) {

        // Unlike uploadResults, this method shows the failure notification whatever the campaign
        // kind, because it has no repeated flag.
        if (resultJSON == null) {
            Log.e("VNAPS", "Failed to upload results (no results to upload)");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_FAILED_JSON_ERROR, 1);
            Utils.notifyAboutSSTtestChange(context, 0, true, "Data Speedtest results uploading failed");
            return;
        }

        if (resultJSON.equals(JSONObject.NULL)) {
            Log.e("VNAPS", "Failed to upload results" +
                    " (no results to upload - json was JSONObject.NULL)");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_RESULTS_UPLOAD_FAILED_JSON_ERROR, 1);
            Utils.notifyAboutSSTtestChange(context, 0, true, "Data Speedtest results upload failed");
            return;
        }

        try {
            // Adds the connection fields, posting their statistics, and saves without sending. The
            // stored JSON is what uploadFailedPoints later sends unchanged.
            resultJSON.put("conn", getConnType());
            resultJSON.put("phone_type", getPhoneType());

            // The field is reset because saveOmcResult reads the field rather than the parameter.
            // Without it, a save with no matching campaign could record a stale true left over
            // from an earlier upload.
            uploaded = false;
            // OMC id 0 is passed, so when no campaign matches ft_campaign_id the counters go under
            // the preferences key "Point0".
            saveResultsOnDevice(resultJSON, false, ft_campaign_id, 0, sst_campaign, has_location);

        } catch (JSONException e) {
        }
    }

    /**
     * Keeps the latest result for an OMC id in default shared preferences under "Point" plus the
     * id, together with running counts. For example, a stored entry with data_number 2 and
     * signal_number 5, plus a new result with a "tcp" key, gives 3 and 5. Missing counters start
     * at 0.
     */
    private void saveOmcResult(JSONObject resultJSON, int omcId) {
        int data_number = 0;
        int signal_number = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        try {
            if(prefs.contains("Point" + omcId)) {
                // If the stored string cannot be parsed, the JSONException skips the rest, so
                // neither counters nor the new result are written.
                JSONObject saved_INFO = new JSONObject(prefs.getString("Point" + omcId, ""));
                if(saved_INFO.has("data_number")) {
                    data_number = saved_INFO.getInt("data_number");
                } else {
                    data_number = 0;
                }
                if(saved_INFO.has("signal_number")) {
                    signal_number = saved_INFO.getInt("signal_number");
                } else {
                    signal_number = 0;
                }
            }

            // A result counts as a data measurement if it has a tcp or udp section; anything else,
            // such as a signal-only reading, counts as a signal measurement.
            if (resultJSON.has("tcp") || resultJSON.has("udp")) {
                data_number++;
            } else {
                signal_number++;
            }

            resultJSON.put("data_number", data_number);
            resultJSON.put("signal_number", signal_number);
            // Stores the instance field, which both callers have set to the same value they passed
            // on.
            resultJSON.put("uploaded", uploaded);

            SharedPreferences.Editor prefs_edit = prefs.edit();
            prefs_edit.putString("Point" + omcId, resultJSON.toString());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process sees the new value.
            prefs_edit.apply();
        }catch (JSONException e) {
            Log.e("VNAPS","Exception while getting data from JSON for saving on device" + e.toString());
        }
    }

    /**
     * The uploaded parameter goes to saveFTAndSSTPoint, while saveOmcResult reads the instance
     * field; both callers pass the field's current value, so they match. The SST flag chooses
     * which campaign table is searched.
     */
    private void saveResultsOnDevice(JSONObject resultJSON, boolean uploaded, int ft_campaign_id,
                                     int omcId, boolean sst_campaign, boolean has_location) {
        CampaignBase campaign = getCampaign(sst_campaign, ft_campaign_id);

        if(campaign == null) {
            // With no FT or SST campaign for the id, the result is kept only as the per-OMC
            // preference entry; no result row, cells or Wi-Fi are stored.
            saveOmcResult(resultJSON, omcId);

        }
        else{
            saveFTAndSSTPoint(resultJSON, uploaded, ft_campaign_id, sst_campaign, has_location,
                    campaign);
        }
        // Runs in both branches. For SST with no campaign, the end-time update is skipped but the
        // notification is still sent.
        informResultSaved(sst_campaign, campaign);
    }

    private void informResultSaved(boolean sst_campaign, CampaignBase campaignForUpdate) {
        if (sst_campaign) {
            // When sst_campaign is true, the campaign came from SSTCampaignManager, which is what
            // this cast assumes; a null campaign passes through the cast.
            updateSSTCampaignEndTime((SSTCampaign) campaignForUpdate);
            Utils.notifyAboutSSTtestChange(context, 2, false, "");
        } else {
            informResultChanged();
        }
    }

    private void updateSSTCampaignEndTime(SSTCampaign campaignForUpdate) {
        if (campaignForUpdate != null) {
            SSTCampaignManager sstCampaignManager = new SSTCampaignManager(context);
            // End time is in whole seconds since the epoch. Every saved SST result marks its
            // campaign finished, so an SST campaign is closed by its result.
            campaignForUpdate.end_time = System.currentTimeMillis() / 1000;
            campaignForUpdate.finished = true;
            sstCampaignManager.updateCampaign(campaignForUpdate);
        }
    }

    private CampaignBase getCampaign(boolean sst_campaign, int ft_campaign_id) {
        CampaignBase campaignForUpdate;
        if (sst_campaign) {
            SSTCampaignManager sstCampaignManager = new SSTCampaignManager(context);
            // The same id parameter is the key in both tables; the flag alone decides which
            // manager looks it up.
            campaignForUpdate = sstCampaignManager.getCampaignById(ft_campaign_id);

        } else {
            CampaignManager campaignManager = new CampaignManager(context);
            campaignForUpdate = campaignManager.getCampaignById(ft_campaign_id);
        }
        return campaignForUpdate;
    }

    private void saveFTAndSSTPoint(JSONObject resultJSON, boolean uploaded, int ft_campaign_id,
                                   boolean sst_campaign, boolean has_location,
                                   CampaignBase campaign) {
        // Only the manager for the chosen kind is created. Which row is written depends on the
        // runtime type of campaign, which matches the flag because getCampaign picked the table
        // from the same flag.
        SSTCampaignManager sstCampaignManager = null;
        CampaignManager campaignManager = null;

        if (sst_campaign) {
            sstCampaignManager = new SSTCampaignManager(context);
        } else {
            campaignManager = new CampaignManager(context);
        }

        try {

            // Defaults used for fields missing from the JSON: empty strings, 0 for dBm, latency
            // and coordinates, and -1 for TCP speeds so a missing test stays distinct from a
            // measured zero.
            String device_brand = "";
            String cpu_abi = "";
            String device_device_name = "";
            String device_hardware = "";
            String device_manufacturer = "";
            String device_model_name = "";
            String device_product_name = "";
            String device_radio = "";
            String device_sdk = "";

            String network_network_operator = "";
            String network_network_operator_name = "";
            String network_sim_operator = "";
            String network_sim_operator_name = "";

            String time = "";
            int dbm = 0;
            long tcp_down_speed = -1;

            String tcp_udp_type = "";

            double position_latitude = 0;
            double position_longitude = 0;

            double latency = 0;
            String packet_lost = "";
            String jitter = "";
            String out_of_order_datagrams = "";

            long tcp_up_speed = -1;

            // Device fields are optional one by one; a missing device object leaves all of them
            // empty.
            if (resultJSON.has("device")) {
                JSONObject device = resultJSON.getJSONObject("device");

                if (device.has("brand")) {
                    device_brand = device.getString("brand");
                }

                if (device.has("cpu_abi")) {
                    cpu_abi = device.getString("cpu_abi");
                }

                if (device.has("device")) {
                    device_device_name = device.getString("device");
                }

                if (device.has("hardware")) {
                    device_hardware = device.getString("hardware");
                }

                if (device.has("manufacturer")) {
                    device_manufacturer = device.getString("manufacturer");
                }

                if (device.has("model")) {
                    device_model_name = device.getString("model");
                }

                if (device.has("product")) {
                    device_product_name = device.getString("product");
                }

                if (device.has("radio")) {
                    device_radio = device.getString("radio");
                }

                if (device.has("sdk_version")) {
                    device_sdk = device.getString("sdk_version");
                }
            }

            if (resultJSON.has("network")) {
                JSONObject network = resultJSON.getJSONObject("network");

                if (network.has("network_operator")) {
                    network_network_operator = network.getString("network_operator");
                }

                if (network.has("network_operator_name")) {
                    network_network_operator_name = network.getString("network_operator_name");
                }

                if (network.has("sim_operator")) {
                    network_sim_operator = network.getString("sim_operator");
                }

                if (network.has("sim_operator_name")) {
                    network_sim_operator_name = network.getString("sim_operator_name");
                }
            }

            if (resultJSON.has("time")) {
                time = resultJSON.getString("time");
            }

            if (resultJSON.has("dbm")) {
                dbm = resultJSON.getInt("dbm");
            }

            if (resultJSON.has("tcp")) {
                if (resultJSON.getJSONObject("tcp").has("down")) {
                    // A tcp "down" or "up" object that lacks "bps" throws JSONException. That
                    // aborts the whole save in the catch below, so no result row is written.
                    tcp_down_speed = resultJSON.getJSONObject("tcp").getJSONObject("down").getLong("bps");
                }
                if (resultJSON.getJSONObject("tcp").has("up")) {
                    tcp_up_speed = resultJSON.getJSONObject("tcp").getJSONObject("up").getLong("bps");
                }
            }

            // The conn label added before saving ("wifi", "2g" and so on) is stored in the
            // tcp_udp_type column.
            if (resultJSON.has("conn")) {
                tcp_udp_type = resultJSON.getString("conn");
            }

            if (resultJSON.has("loc")) {
                JSONObject jsonObject = resultJSON.getJSONObject("loc");
                if (jsonObject.has("lat")) {
                    position_latitude = jsonObject.getDouble("lat");
                }
                if (jsonObject.has("lon")) {
                    position_longitude = jsonObject.getDouble("lon");
                }
            }

            // Uploaded results store an empty object so the row does not keep the payload. Failed
            // or unsent ones store the full JSON, which the retry loops parse back from fullJSON.
            // The object itself is passed, not a copy.
            JSONObject fullJsonObject = new JSONObject("{}");
            if (!uploaded)
                fullJsonObject = resultJSON;

            if (resultJSON.has("udp")) {
                // Only the UDP download direction feeds the latency and loss columns; the upload
                // direction is not read. lost, jitter and out_of_order are read as text.
                if (resultJSON.getJSONObject("udp").has("down")) {
                    JSONObject down = resultJSON.getJSONObject("udp").getJSONObject("down");

                    if (down.has("avg_latency")) {
                        latency = down.getDouble("avg_latency");
                    }

                    if (down.has("lost")) {
                        packet_lost = down.getString("lost");
                    }

                    if (down.has("jitter")) {
                        jitter = down.getString("jitter");
                    }

                    if (down.has("out_of_order")) {
                        out_of_order_datagrams = down.getString("out_of_order");
                    }
                }
            }

            // Stays null if the campaign is neither type, in which case the cell and Wi-Fi rows
            // below are created with no parent result.
            CampaignResultBase res_campaign_result = null;
            if(campaign instanceof Campaign) {
                CampaignResult campaignResult = new CampaignResult(ft_campaign_id, time, dbm,
                        tcp_down_speed, (Campaign)campaign, uploaded, device_brand, cpu_abi,
                        device_device_name, device_hardware, device_manufacturer, device_model_name,
                        device_product_name, device_radio, device_sdk, network_network_operator,
                        network_network_operator_name, network_sim_operator,
                        network_sim_operator_name, fullJsonObject, tcp_udp_type,
                        position_latitude, position_longitude, latency, packet_lost, jitter,
                        out_of_order_datagrams, tcp_up_speed);
                campaignManager.createCampaignResult(campaignResult);
                res_campaign_result = campaignResult;
            }
            // The SST row also records has_location, which reuploadFailedSSTPoints later uses to
            // decide whether to resend it.
            if (campaign instanceof SSTCampaign) {
                SSTResult campaignResult = new SSTResult(ft_campaign_id, time, dbm,
                        tcp_down_speed, (SSTCampaign)campaign, uploaded, device_brand, cpu_abi,
                        device_device_name, device_hardware, device_manufacturer, device_model_name,
                        device_product_name, device_radio, device_sdk, network_network_operator,
                        network_network_operator_name, network_sim_operator,
                        network_sim_operator_name, fullJsonObject, tcp_udp_type,
                        position_latitude, position_longitude, latency, packet_lost, jitter,
                        out_of_order_datagrams, has_location, tcp_up_speed);
                sstCampaignManager.createSSTResult(campaignResult);
                res_campaign_result = campaignResult;
            }

            // Cells are saved after the result row so each can point to it. An element that is not
            // an object throws, which skips the remaining cells and the Wi-Fi data.
            if (resultJSON.has("cell_info")) {
                JSONArray celllinfos = resultJSON.getJSONArray("cell_info");
                for (int i = 0; i < celllinfos.length(); i++) {
                    JSONObject cellinfo = celllinfos.getJSONObject(i);
                    saveCell(cellinfo, res_campaign_result);
                }
            }

            if (resultJSON.has("wifi")) {
                saveWifi(resultJSON.getJSONObject("wifi"), res_campaign_result);
            }

        } catch (JSONException e) {
            Log.e("VNAPS", "Exception while getting data from JSON for saving on device" + e.toString());
            if (sst_campaign) {
                if (campaign != null) {
                    updateSSTCampaignEndTime((SSTCampaign) campaign);
                }
                Utils.notifyAboutSSTtestChange(context, 2, true, "JSON Exception while saving results");
            }
        }
    }

    /**
     * Missing keys fall back to 0, "" or false through the helpers; a key with an unusable type
     * throws, and nothing is saved for Wi-Fi.
     */
    private void saveWifi(JSONObject wifiJson, CampaignResultBase campaignResult) {
        try {
            int strength = getIntFromJson(wifiJson,"strength");
            String ssid = getStringFromJSON(wifiJson, "ssid");
            String bssid = getStringFromJSON(wifiJson,"bssid");
            String mac = getStringFromJSON(wifiJson,"mac");
            String manufacturer = getStringFromJSON(wifiJson,"manufacturer");
            int speed = getIntFromJson(wifiJson,"speed");
            String encryption = getStringFromJSON(wifiJson,"encryption");
            int frequency = getIntFromJson(wifiJson,"frequency");
            int channel = getIntFromJson(wifiJson,"channel");
            String ipAddress = getStringFromJSON(wifiJson,"ipAddress");
            String netmask = getStringFromJSON(wifiJson,"netmask");
            String gatewayIp = getStringFromJSON(wifiJson,"gatewayIp");
            String dhcpServerIp = getStringFromJSON(wifiJson,"dhcpServerIp");
            String dns1 = getStringFromJSON(wifiJson,"dns1");
            String dns2 = getStringFromJSON(wifiJson,"dns2");
            int dhcpLease = getIntFromJson(wifiJson, "dhcpLease");
            String externalIp = getStringFromJSON(wifiJson, "externalIp");

            boolean hiddenStatus = getBooleanFromJson(wifiJson,"hidden");

            WifiInfoDatabase
                    wifiInfoDatabase = new WifiInfoDatabase(campaignResult, strength, ssid,
                    bssid, mac, manufacturer, speed, encryption, frequency, channel, ipAddress,
                    netmask, gatewayIp, dhcpServerIp, dns1, dns2,
                    dhcpLease, externalIp, hiddenStatus);

            // The connected network's row is created before the visible networks so they can
            // reference it.
            CellManager cellManager = new CellManager(context);
            cellManager.createWifiInfo(wifiInfoDatabase);

            saveVisibleSsids(wifiJson, wifiInfoDatabase);

        } catch (JSONException e) {
            Log.e("VNAPSUploader", "Exception while getting WIFI data from json" + e.toString());
        }
    }

    /**
     * Each visible network is stored as its own WifiInfoDatabase linked to the connected network's
     * row rather than to the result. A JSONException stops the loop and reaches saveWifi's catch,
     * so networks stored before the failing entry remain.
     */
    private void saveVisibleSsids(JSONObject wifiJson, WifiInfoDatabase wifiInfoDatabase)
            throws JSONException {
        if(wifiJson.has("visibleNetworks")){
            CellManager cellManager = new CellManager(context);

            JSONArray networksList = wifiJson.getJSONArray("visibleNetworks");
            for(int i = 0; i < networksList.length(); i++) {
                JSONObject networkJSON = networksList.getJSONObject(i);

                int strength = getIntFromJson(networkJSON,"strength");
                String ssid = getStringFromJSON(networkJSON, "ssid");
                String bssid = getStringFromJSON(networkJSON,"bssid");
                String manufacturer = getStringFromJSON(networkJSON,"manufacturer");
                String encryption = getStringFromJSON(networkJSON,"encryption");
                int frequency = getIntFromJson(networkJSON,"frequency");
                int channel = getIntFromJson(networkJSON,"channel");

                WifiInfoDatabase visableSsid = new WifiInfoDatabase(strength,
                        ssid, bssid, manufacturer, encryption, frequency, channel, wifiInfoDatabase);

                cellManager.createWifiInfo(visableSsid);
            }
        }
    }

    private boolean getBooleanFromJson(JSONObject json, String key)
            throws JSONException {
        // A missing key yields false, so a hidden flag is set only when the JSON carries true.
        return json.has(key) && json.getBoolean(key);
    }

    private void saveCell(JSONObject cellinfo, CampaignResultBase campaignResult) {
        try {
            // A cell without "type" throws here and is skipped with a log. Disconnected LTE cells
            // are stored the same way as connected ones, and unknown types are ignored.
            String current_type = cellinfo.getString("type");

            switch (current_type){
                case "lte-disconnected":
                case "lte":{
                    saveLteCell(cellinfo, campaignResult);
                    break;
                }
                case "cdma":{
                    saveCdmaCell(cellinfo, campaignResult);
                    break;
                }
                case "gsm":{
                    saveGsmCell(cellinfo, campaignResult);
                    break;
                }
                case "wcdma":{
                    saveWcdmaCell(cellinfo, campaignResult);
                    break;
                }
                default:
                    break;

            }

        } catch (JSONException e) {
            Log.e("VNAPSUploader", "Can't get type of cell" + e.toString());
        }
    }

    private void saveGsmCell(JSONObject cellinfo,
                             CampaignResultBase campaignResult) {
        try {
            String cid = "";
            String gsm_mcc = "";
            String gsm_dbm = "";
            String gsm_asu = "";
            String gsm_lac = "";

            String gsm_mnc = getStringFromJSON(cellinfo, "mnc");
            // Sector and decoded cell id are stored as ints (0 when absent), while the other GSM
            // fields keep their text form.
            int sector = getIntFromJson(cellinfo,"DecodedSector");
            int cell_id_dec = getIntFromJson(cellinfo,"DecodedCellId");

            if (cellinfo.has("cid"))
                cid = cellinfo.getString("cid");
            if (cellinfo.has("mcc"))
                gsm_mcc = cellinfo.getString("mcc");
            if (cellinfo.has("dbm"))
                gsm_dbm = cellinfo.getString("dbm");
            if (cellinfo.has("asu"))
                gsm_asu = cellinfo.getString("asu");
            if (cellinfo.has("lac"))
                gsm_lac = cellinfo.getString("lac");


            CellGsm gsmc = new CellGsm(campaignResult, cell_id_dec, sector,
                    cid, gsm_mnc, gsm_mcc, gsm_dbm, gsm_asu, gsm_lac);
            CellManager cellManager = new CellManager(context);
            cellManager.createGsmCell(gsmc);

        } catch (JSONException e) {
            Log.e("VNAPSUploader", "Exception while getting GSM data from json" + e.toString());
        }
    }

    private int getIntFromJson(JSONObject json, String key) throws JSONException {
        // Returns 0 for a missing key, so an absent value and a real 0 cannot be told apart
        // afterwards.
        return json.has(key) ? json.getInt(key) : 0;
    }

    private void saveWcdmaCell(JSONObject cellinfo,
                               CampaignResultBase campaignResult) {
        try {
            String cid = "";
            String lcid = "";
            String psc = "";
            String wcdma_mcc = "";
            String network_id = "";
            String system_id = "";
            String wcdma_bid = "";
            String DecodedRNC = "";
            String DecodedCellId = "";
            String wcdma_dbm = "";
            String wcdma_lac = "";
            String wcdma_asu = "";

            // Unlike GSM and CDMA, WCDMA stores DecodedCellId as text; only the sector is read as
            // an int.
            String wcdma_mnc = getStringFromJSON(cellinfo, "mnc");

            if (cellinfo.has("mcc"))
                wcdma_mcc = cellinfo.getString("mcc");
            if (cellinfo.has("network_id"))
                network_id = cellinfo.getString("network_id");
            if (cellinfo.has("system_id"))
                system_id = cellinfo.getString("system_id");
            if (cellinfo.has("basestation_id"))
                wcdma_bid = cellinfo.getString("basestation_id");
            if (cellinfo.has("dbm"))
                wcdma_dbm = cellinfo.getString("dbm");
            if (cellinfo.has("DecodedRNC"))
                DecodedRNC = cellinfo.getString("DecodedRNC");
            if (cellinfo.has("cid"))
                cid = cellinfo.getString("cid");
            if (cellinfo.has("lcid"))
                lcid = cellinfo.getString("lcid");
            if (cellinfo.has("psc"))
                psc = cellinfo.getString("psc");
            if (cellinfo.has("lac"))
                wcdma_lac = cellinfo.getString("lac");
            if (cellinfo.has("asu"))
                wcdma_asu = cellinfo.getString("asu");
            int sector = getIntFromJson(cellinfo,"DecodedSector");
            if (cellinfo.has("DecodedCellId"))
                DecodedCellId = cellinfo.getString("DecodedCellId");

            CellWcdma wcdma = new CellWcdma(campaignResult, sector,
                    cid, wcdma_mnc, wcdma_mcc, wcdma_dbm, wcdma_bid,
                    network_id, system_id, DecodedRNC, DecodedCellId,
                    lcid, psc, wcdma_lac, wcdma_asu
            );

            CellManager cellManager = new CellManager(context);
            cellManager.createWcdmaCell(wcdma);

        } catch (JSONException e) {
            Log.e("VNAPSUploader", "Exception while getting WCDMA data from json" + e.toString());
        }
    }

    private String getStringFromJSON(JSONObject json, String key) throws JSONException {
        // Returns "" for a missing key; getString turns number values into their text form.
        return json.has(key) ? json.getString(key) : "";
    }

    private void saveCdmaCell(JSONObject cellinfo,
                              CampaignResultBase campaignResult) {
        try {
            String cdma_cdma_dbm = "";
            String cdma_evdo_dbm = "";
            String cdma_cdma_ecio = "";
            String cdma_evdo_ecio = "";
            String cdma_network_id = "";
            String cdma_system_id = "";

            String cdma_bid = "";
            if (cellinfo.has("cdma_dbm"))
                cdma_cdma_dbm = cellinfo.getString("cdma_dbm");
            if (cellinfo.has("evdo_dbm"))
                cdma_evdo_dbm = cellinfo.getString("evdo_dbm");
            if (cellinfo.has("cdma_ecio"))
                cdma_cdma_ecio = cellinfo.getString("cdma_ecio");
            if (cellinfo.has("evdo_ecio"))
                cdma_evdo_ecio = cellinfo.getString("evdo_ecio");
            String cdma_evdo_snr = "";
            if (cellinfo.has("evdo_snr"))
                cdma_evdo_snr = cellinfo.getString("evdo_snr");
            if (cellinfo.has("network_id"))
                cdma_network_id = cellinfo.getString("network_id");
            if (cellinfo.has("system_id"))
                cdma_system_id = cellinfo.getString("system_id");
            if (cellinfo.has("basestation_id"))
                cdma_bid = cellinfo.getString("basestation_id");

            int sector = getIntFromJson(cellinfo,"DecodedSector");

            // Same rule as getIntFromJson: 0 when DecodedCellId is missing.
            int cellid = cellinfo.has("DecodedCellId") ? cellinfo.getInt("DecodedCellId") : 0;

            CellCdma cdma = new CellCdma(campaignResult,
                    cdma_cdma_dbm,
                    cdma_evdo_dbm,
                    cdma_cdma_ecio,
                    cdma_evdo_ecio,
                    cdma_evdo_snr,
                    cdma_network_id,
                    cdma_system_id,
                    cellid,
                    sector,
                    cdma_bid);

            CellManager cellManager = new CellManager(context);
            cellManager.createCdmaCell(cdma);
        } catch (JSONException e) {
            Log.e("VNAPSUploader", "Exception while getting CDMA data from json" + e.toString());
        }
    }

    private void saveLteCell(JSONObject cellinfo,
                             CampaignResultBase campaignResult) {
        try {
            // LTE stores MCC, MNC and the network and system ids as text, and every radio
            // measurement as an int except RSSNR.
            String lte_mnc = getStringFromJSON(cellinfo, "mnc");
            String lte_mcc = getStringFromJSON(cellinfo,"mcc");
            String network_id = "";
            String system_id = "";

            if (cellinfo.has("network_id"))
                network_id = cellinfo.getString("network_id");
            if (cellinfo.has("system_id"))
                system_id = cellinfo.getString("system_id");

            int cid = 0;
            int rsrp = 0;
            int decodedSector = 0;
            int decodedENb = 0;
            int rsrq = 0;
            int pci = 0;
            int tac = 0;
            int dbm = 0;
            int rssi = 0;
            double rssnr = 0.0;

            if (cellinfo.has("lte_rsrp"))
                rsrp = cellinfo.getInt("lte_rsrp");
            if (cellinfo.has("cid"))
                cid = cellinfo.getInt("cid");

            decodedSector = getIntFromJson(cellinfo,"DecodedSector");

            if (cellinfo.has("DecodedEnb"))
                decodedENb = cellinfo.getInt("DecodedEnb");
            if (cellinfo.has("lte_rsrq"))
                rsrq = cellinfo.getInt("lte_rsrq");
            if (cellinfo.has("pci"))
                pci = cellinfo.getInt("pci");

            if (cellinfo.has("tac"))
                tac = cellinfo.getInt("tac");

            if (cellinfo.has("dbm"))
                dbm = cellinfo.getInt("dbm");
            if (cellinfo.has("lte_rssi"))
                rssi = cellinfo.getInt("lte_rssi");
            // The JSON value is taken in tenths and scaled down; for example, 125 is stored as
            // 12.5 and -30 as -3.0.
            if (cellinfo.has("lte_rssnr"))
                rssnr = cellinfo.getInt("lte_rssnr") / 10.0;

            CellLte lte = new CellLte(rsrp, campaignResult, lte_mcc,
                    lte_mnc, network_id, system_id, decodedSector, decodedENb, cid,
                    rsrq, pci, tac, dbm, rssi, rssnr );

            CellManager cellManager = new CellManager(context);
            cellManager.createLteCell(lte);

        } catch (JSONException e) {
            Log.e("VNAPSUploader", "Exception while getting LTE data from json" + e.toString());
        }
    }
}
