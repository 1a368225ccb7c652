/*
 * Builds the display wrappers for campaign pages from two sources: campaigns stored in the local
 * database (type FT) and campaigns given as JSON objects (type OMC). loadFTCampaign copies the
 * stored fields and converts second timestamps to milliseconds. It then derives a status, which
 * may be written back to the database and may put a refresh broadcast on a shared timer, and turns
 * one stored result into a ResultBoxWrapper. loadOMCCampaign reads the JSON with defaults for
 * absent keys, takes the paused state from default shared preferences, and reads the last result
 * from a preference keyed by "Point" plus the campaign id. Both loaders return an all-default
 * wrapper when given null.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Database.VNAPS.CellCdma;
import com.zalvora.notificationclient.Database.VNAPS.CellGsm;
import com.zalvora.notificationclient.Database.VNAPS.CellLte;
import com.zalvora.notificationclient.Database.VNAPS.CellWcdma;
import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignLoader {

    /**
     * Default labels for the three value rows of a result box; the result loaders replace them per
     * radio technology, e.g. "RSRP: " and "eNB: " for LTE, "BID: " for CDMA and "RNC: " for WCDMA.
     */
    private static final String defaultCIDHeader = "CID: ";
    private static final String defaultCellIdEnbHeader = "Cell ID: ";
    private static final String defaultStrengthHeader = "dBm: ";
    private static final String defaultPayloadSize = "512";
    private static final String defaultMaxTime = "10";
    private static final String defaultInterval = "60";
    private static final String defaultMaxData = "0";
    private static final boolean defaultDataAndSignal = true;
    private static final String defaultIdText = "New campaign";
    /**
     * Markers for values not filled in yet; unknownInt also serves as the "no speed recorded"
     * value that isSignalResult tests for.
     */
    private static final String unknownString = "";
    private static final int unknownInt = -1;

    /**
     * Data shown on a campaign page
     */
    class CampaignWrapper {
        String idText = defaultIdText;
        String label = "";
        /**
         * A new wrapper starts now and stops 300000 ms (five minutes) later, both read from the
         * clock when the wrapper is created.
         */
        long startTime = getDefaultTime(false);
        long stopTime = getDefaultTime(true);
        String interval = defaultInterval;
        String maxTime = defaultMaxTime;
        String maxSize = defaultMaxData;
        boolean data = defaultDataAndSignal;
        boolean signal = defaultDataAndSignal;
        String payloadSize = defaultPayloadSize;
        /**
         * Stays empty for NEW wrappers; the loaders set it from getStatus or getStatusOMC.
         */
        String status = unknownString;
        Type type = Type.NEW;
        /**
         * Only loadOMCCampaign fills these, as three numbers joined by slashes: the count from the
         * saved last result, the scheduled count and the total count from the campaign JSON, e.g.
         * "3/5/10".
         */
        String scheduledDoneSignal = unknownString;
        String scheduledDoneData = unknownString;
        /**
         * Stays null when the campaign has no result to show.
         */
        ResultBoxWrapper lastResult = null;
        /**
         * Stays -1 except after loadFTCampaign, which sets it even to 0, so 0 and -1 can be told
         * apart.
         */
        int resultsSize = unknownInt;
        // for FT
        int ftId = unknownInt;
    }

    /**
     * Values shown in one result box; every value is kept as display text, with headers that
     * change with the cell technology found.
     */
    class ResultBoxWrapper {
        /**
         * Holds a drawable resource id chosen by ResultsUtils.getConnPicture, or 0 when no
         * connection type was read.
         */
        int modeImage = 0;
        String upload;
        String download;
        String cidOrBidHeader = defaultCIDHeader;
        String cidOrBid = unknownString;
        String cellIdEnbHeader = defaultCellIdEnbHeader;
        String cellIdEnb = unknownString;
        String strengthHeader = defaultStrengthHeader;
        String strength = unknownString;
        String sector = unknownString;
        String date;
        double latitude;
        double longitude;
        String pointNumber;
        /**
         * Holds a drawable resource id: ic_uploaded or ic_uploadedf, depending on the result's
         * upload flag.
         */
        int uploadStatus;
        int wifiStrength;
        String ssid;
        String packet_loss;
        double latency;
        String jitter;
        String out_of_order;
        boolean isSignal;
        /**
         * Left at -1 when no download speed is read, which makes isSignalResult report the result
         * as signal-only.
         */
        long tcpSpeed = unknownInt;
        long tcpUpSpeed = unknownInt;
        String type;
        String connection = unknownString;
    }

    /**
     * Used for string resources, the broadcast and database access; the OMC preference reads use
     * MainActivity.singleton instead.
     */
    private Context context;

    /**
     * Static, so all loader instances share one daemon timer thread; being a daemon, it does not
     * keep the process alive.
     */
    private static final Timer refreshTimer = new Timer(true);

    /**
     * Create empty CampaignWrapper
     */
    CampaignWrapper loadNewCampaign() {
        // Returns the all-default wrapper with type NEW.
        return new CampaignWrapper();
    }

    CampaignWrapper getNewCampaignWrapper() { return new CampaignWrapper(); }

    CampaignLoader(Context context) {
        this.context = context;
    }

    /**
     *  Load campaign
     * @param loadedCampaign campaign stored in db
     * @return view of campaign page
     */
    CampaignWrapper loadFTCampaign(Campaign loadedCampaign) {

        // On null input only an error is logged and the default NEW wrapper is returned.
        CampaignWrapper campaign = new CampaignWrapper();
        if (loadedCampaign == null) {
            Log.e("Campaign", "Loaded ormLite campaign not exist");
        } else {
            campaign.idText = getFTId(loadedCampaign);
            campaign.ftId = loadedCampaign.id;
            campaign.label = loadedCampaign.label;
            // Stored times are in seconds and the wrapper needs milliseconds, e.g. 1500 becomes
            // 1500000.
            campaign.startTime = loadedCampaign.start_time * 1000;
            campaign.stopTime = loadedCampaign.end_time * 1000;
            campaign.data = loadedCampaign.data;
            campaign.signal = loadedCampaign.signal;
            campaign.interval = Integer.toString(loadedCampaign.interval);
            campaign.maxTime = Integer.toString(loadedCampaign.max_time);
            campaign.maxSize = Integer.toString(loadedCampaign.max_data);
            campaign.payloadSize = Integer.toString(loadedCampaign.payload_size);
            // getStatus can change the stored row and the passed object, and can schedule a
            // refresh broadcast.
            campaign.status = getStatus(loadedCampaign);
            campaign.type = Type.FT;
            // Copies the results collection so it can be indexed; element 0 is shown as the last
            // result, so this relies on the collection's iteration order.
            List<CampaignResult> campaignResults = new ArrayList<>(loadedCampaign.results);
            if (campaignResults.size() != 0) {
                CampaignResult currentLastResult = campaignResults.get(0);
                // The total number of results is passed and becomes the box's point number.
                campaign.lastResult = loadFTResult(campaignResults.size(), currentLastResult);
            }
            campaign.resultsSize = campaignResults.size();
        }
        return campaign;
    }

    /**
     * Fills the box from one stored result. Cell values come from only one technology, tried in
     * the order LTE, CDMA (only when the result type is not "lte"), WCDMA, GSM, and always from
     * the last entry of that list. When all four lists are empty, the headers and values keep
     * their defaults.
     */
    private ResultBoxWrapper loadFTResult(int size, CampaignResult loadedResult) {
        ResultBoxWrapper result = new ResultBoxWrapper();
        result.date = CampaignResultDetailsFragment.convertDate(loadedResult.datetime);
        result.download = ResultsUtils.getDownload(loadedResult.tcp_speed);
        // The upload speed is formatted with the same helper as the download speed.
        result.upload = ResultsUtils.getDownload(loadedResult.tcp_up_speed);
        result.modeImage = ResultsUtils.getConnPicture(loadedResult.type);

        List<CellCdma> cdma = new ArrayList<>(loadedResult.cdma_cell);
        List<CellWcdma> wcdma = new ArrayList<>(loadedResult.wcdma_cell);
        List<CellGsm> gsm = new ArrayList<>(loadedResult.gsm_cell);
        List<CellLte> lte = new ArrayList<>(loadedResult.lte_cell);

        if (lte.size() > 0) {
            CellLte cellLte = lte.get(lte.size()-1);
            result.strengthHeader = "RSRP: ";
            result.strength = Integer.toString(cellLte.rsrp);
            result.sector = Integer.toString(cellLte.sector);
            result.cellIdEnbHeader = "eNB: ";
            result.cellIdEnb = Integer.toString(cellLte.enb);
            result.cidOrBid = Integer.toString(cellLte.cid);
        } else if (cdma.size() > 0 && !loadedResult.type.equals("lte")) {
            CellCdma cellCdma = cdma.get(cdma.size()-1);
            result.cidOrBidHeader = "BID: ";
            result.cidOrBid = cellCdma.bid;
            result.cellIdEnb = Integer.toString(cellCdma.cell_id);
            // For CDMA the strength is the result's own dbm field, not a value of the cell entry.
            result.strength = Integer.toString(loadedResult.dbm);
            result.sector = Integer.toString(cellCdma.sector);
        } else if (wcdma.size() > 0) {
            CellWcdma cellWcdma = wcdma.get(wcdma.size()-1);
            result.strength = cellWcdma.dbm;
            result.sector = Integer.toString(cellWcdma.sector);
            result.cidOrBidHeader = "RNC: ";
            result.cidOrBid = cellWcdma.rnc;
            result.cellIdEnb = cellWcdma.cell_id;
        } else if (gsm.size() > 0) {
            CellGsm cellGsm = gsm.get(gsm.size()-1);
            result.strength = cellGsm.dbm;
            result.sector = Integer.toString(cellGsm.sector);
            result.cidOrBid = cellGsm.cid;
            result.cellIdEnb = Integer.toString(cellGsm.cell_id);
        }

        result.packet_loss = loadedResult.packet_lost;
        result.latency = loadedResult.latency;
        result.jitter = loadedResult.jitter;
        result.out_of_order = loadedResult.out_of_order;
        result.uploadStatus = loadedResult.upload_status ? R.drawable.ic_uploaded : R.drawable.ic_uploadedf;
        // This is the result count supplied by the caller, e.g. 12 results give "12", not the
        // position of this result.
        result.pointNumber = Integer.toString(size);
        result.latitude = loadedResult.latitude;
        result.longitude = loadedResult.longitude;
        result.tcpSpeed = loadedResult.tcp_speed;
        result.tcpUpSpeed = loadedResult.tcp_up_speed;
        result.type = loadedResult.type;

        // True only when tcp_speed is exactly -1.
        result.isSignal = isSignalResult(loadedResult.tcp_speed);

        // Only the first wifi entry in iteration order is shown; with none, wifiStrength stays 0
        // and ssid stays null.
        if (loadedResult.wifi_info != null && loadedResult.wifi_info.size() > 0) {
            WifiInfoDatabase wifiInfo = new ArrayList<>(loadedResult.wifi_info).get(0);
            result.wifiStrength = wifiInfo.strength;
            result.ssid = wifiInfo.ssid;
        }

        return result;
    }

    /**
     * Load omc campaign to view.
     * The last result of this campaign is read from preferences.
     * @param loadedCampaign JSON of campaign
     * @param omcId id of campaign in api
     * @return View of campaign
     */
    CampaignWrapper loadOMCCampaign(JSONObject loadedCampaign, String omcId) {
        CampaignWrapper campaign;
        if (loadedCampaign == null) {
            campaign = new CampaignWrapper();
        } else {
            campaign = new CampaignWrapper();
            campaign.idText = omcId;
            try {
                int signalNum = 0;
                int dataNum = 0;
                // Absent time keys default to "0", so the time becomes 0 ms; present values are
                // seconds multiplied by 1000.
                campaign.stopTime = Long.parseLong(getStringFromJson(loadedCampaign, "end_time", "0")) * 1000;
                campaign.label = getStringFromJson(loadedCampaign, "label", "");
                campaign.startTime = Long.parseLong(getStringFromJson(loadedCampaign, "start_time", "0")) * 1000;
                // Integer division truncates, e.g. 5000 gives "4"; an absent key gives "0".
                campaign.maxSize = Integer.toString(getIntFromJSON(loadedCampaign, "tcp_max_size") / 1024);
                campaign.maxTime = getStringFromJson(loadedCampaign, "tcp_duration", "");
                int dataTest = Integer.parseInt(getStringFromJson(loadedCampaign, "num_data_tests", "0"));
                int signalTest = Integer.parseInt(getStringFromJson(loadedCampaign, "num_signal_tests", "0"));
                // Each flag is true when the matching test count is non-zero, e.g.
                // num_signal_tests "0" turns signal off.
                campaign.signal = signalTest != 0;
                campaign.data = dataTest != 0;
                // Must come after idText and startTime are set, because getStatusOMC reads both.
                campaign.status = getStatusOMC(campaign);

                // OMC campaigns have no interval or payload size to show, so both become blank.
                campaign.interval = "";
                campaign.payloadSize = "";
                campaign.type = Type.OMC;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.singleton);

                // idText equals omcId here, so the check and the read use the same key; the stored
                // value is a JSON object of the last result.
                if (prefs.contains("Point" + campaign.idText)) {
                    JSONObject resultJSON = new JSONObject(prefs.getString("Point" + omcId, ""));
                    signalNum = getIntFromJSON(resultJSON, "signal_number");
                    dataNum = getIntFromJSON(resultJSON, "data_number");

                    ResultBoxWrapper resultWrapper = loadOMCResult(dataNum, signalNum, resultJSON);
                    // A missing "tcp.down" in the saved JSON leaves tcpSpeed at -1, so the result
                    // counts as signal-only.
                    resultWrapper.isSignal = isSignalResult(resultWrapper.tcpSpeed);
                    campaign.lastResult = resultWrapper;
                }
                // Runs even without a saved result; signalNum and dataNum then stay 0, giving e.g.
                // "0/5/10".
                int scheduledSignal = getIntFromJSON(loadedCampaign, "num_sched_signal_tests");
                campaign.scheduledDoneSignal = signalNum + "/" + scheduledSignal + "/" + signalTest;

                int scheduledData = getIntFromJSON(loadedCampaign, "num_sched_data_tests");
                campaign.scheduledDoneData = dataNum + "/" + scheduledData + "/" + dataTest;
            } catch (JSONException e) {
                Log.e("OMCCampaign", "Problem while loading campaign" + e.toString());
            }
        }
        return campaign;
    }

    /**
     * Reads one saved OMC result JSON; sections that are absent leave their fields at the
     * defaults, except tcp speeds, which become "N/A".
     */
    private ResultBoxWrapper loadOMCResult(int dataNum, int signalNum, JSONObject resultJSON) throws JSONException {
        ResultBoxWrapper resultWrapper = new ResultBoxWrapper();
        resultWrapper.date = CampaignResultDetailsFragment.convertDate(getStringFromJson(resultJSON, "time", ""));
        // The point number is the sum of both counts, e.g. 2 signal and 3 data give "5".
        int number = signalNum + dataNum;
        resultWrapper.pointNumber = Integer.toString(number);

        if (resultJSON.has("tcp") && resultJSON.getJSONObject("tcp").has("down")) {
            // optLong gives 0 when "bps" is absent, which is then formatted as a real speed,
            // unlike the -1 of a missing section.
            resultWrapper.tcpSpeed = resultJSON.getJSONObject("tcp").getJSONObject("down").optLong("bps");
            resultWrapper.download = ResultsUtils.getDownload(resultWrapper.tcpSpeed);
        } else {
            resultWrapper.download = "N/A";
        }

        if (resultJSON.has("tcp") && resultJSON.getJSONObject("tcp").has("up")) {
            resultWrapper.tcpUpSpeed = resultJSON.getJSONObject("tcp").getJSONObject("up").optLong("bps");
            resultWrapper.upload = ResultsUtils.getDownload(resultWrapper.tcpUpSpeed);
        } else {
            resultWrapper.upload = "N/A";
        }

        // Without "udp.down", latency stays 0 and loss, jitter and out-of-order stay null.
        if (resultJSON.has("udp") && resultJSON.getJSONObject("udp").has("down")) {
            JSONObject down = resultJSON.getJSONObject("udp").getJSONObject("down");
            resultWrapper.latency = getDoubleFromJSON(down, "avg_latency");
            resultWrapper.packet_loss = getStringFromJson(down, "lost", "");
            resultWrapper.jitter = getStringFromJson(down, "jitter", "");
            resultWrapper.out_of_order = getStringFromJson(down, "out_of_order", "");
        }

        if (resultJSON.has("loc")) {
            JSONObject loc = resultJSON.getJSONObject("loc");
            resultWrapper.latitude = getDoubleFromJSON(loc, "lat");
            resultWrapper.longitude = getDoubleFromJSON(loc, "lon");
        }

        if (resultJSON.has("cell_info")) {
            JSONArray cell = resultJSON.getJSONArray("cell_info");
            // The first cell entry is the default; an empty array makes getJSONObject throw, which
            // ends the whole campaign load in loadOMCCampaign's catch.
            JSONObject typeJSON = cell.getJSONObject(0);

            resultWrapper.connection = getStringFromJson(resultJSON, "conn", "");
            // For an "lte" or "wifi" connection the first entry of type "lte" is preferred, e.g.
            // with entries [gsm, lte] the lte one is used; with no lte entry the first one stays.
            if (resultWrapper.connection.equals("lte") || resultWrapper.connection.equals("wifi")) {
                for (int index = 0; index < cell.length(); index++) {
                    if (getStringFromJson(cell.getJSONObject(index), "type", "").equals("lte")) {
                        typeJSON = cell.getJSONObject(index);
                        break;
                    }
                }
            }

            resultWrapper.modeImage = ResultsUtils.getConnPicture(resultWrapper.connection);
            String type = getStringFromJson(typeJSON, "type", "");
            // The sector is read the same way for every type and becomes "0" when DecodedSector is
            // absent.
            resultWrapper.sector = Integer.toString(getIntFromJSON(typeJSON, "DecodedSector"));
            // LTE takes its strength from the cell entry's lte_rsrp, while CDMA, GSM and WCDMA
            // take the top-level dbm; any other type keeps the default headers and empty values.
            switch (type) {
                case "lte":
                    resultWrapper.strengthHeader = "RSRP: ";
                    resultWrapper.cellIdEnbHeader = "eNB: ";
                    resultWrapper.strength = Integer.toString(getIntFromJSON(typeJSON, "lte_rsrp"));
                    resultWrapper.cidOrBid = Integer.toString(getIntFromJSON(typeJSON, "cid"));
                    resultWrapper.cellIdEnb = Integer.toString(getIntFromJSON(typeJSON, "DecodedEnb"));
                    break;
                case "cdma":
                    resultWrapper.cidOrBidHeader = "BID: ";
                    resultWrapper.cidOrBid = Integer.toString(getIntFromJSON(typeJSON, "basestation_id"));
                    resultWrapper.cellIdEnb = Integer.toString(getIntFromJSON(typeJSON, "DecodedCellId"));
                    resultWrapper.strength = Integer.toString(getIntFromJSON(resultJSON, "dbm"));
                    break;
                case "gsm":
                    resultWrapper.strength = Integer.toString(getIntFromJSON(resultJSON, "dbm"));
                    resultWrapper.cidOrBid = getStringFromJson(typeJSON, "cid", "");
                    resultWrapper.cellIdEnb = Integer.toString(getIntFromJSON(typeJSON, "DecodedCellId"));
                    break;
                case "wcdma":
                    resultWrapper.cidOrBidHeader = "RNC: ";
                    resultWrapper.strength = Integer.toString(getIntFromJSON(resultJSON, "dbm"));
                    resultWrapper.cidOrBid = getStringFromJson(typeJSON, "DecodedRNC", "");
                    resultWrapper.cellIdEnb = Integer.toString(getIntFromJSON(typeJSON, "DecodedCellId"));
                    break;
            }
            resultWrapper.type = type;
        }

        if (resultJSON.has("wifi")) {
            JSONObject wifiJSON = resultJSON.getJSONObject("wifi");
            resultWrapper.wifiStrength = getIntFromJSON(wifiJSON, "strength");
            resultWrapper.ssid = getStringFromJson(wifiJSON, "ssid", "");
        }

        // An absent "uploaded" key shows the not-uploaded icon.
        resultWrapper.uploadStatus = resultJSON.has("uploaded") && resultJSON.getBoolean("uploaded") ? R.drawable.ic_uploaded : R.drawable.ic_uploadedf;
        return resultWrapper;
    }

    /**
     * These helpers return a default only when the key is absent; a present value of the wrong
     * kind makes getInt or getDouble throw JSONException.
     */
    private String getStringFromJson(JSONObject json, String name, String def) throws JSONException {
        return json.has(name) ? json.getString(name) : def;
    }

    private double getDoubleFromJSON(JSONObject json, String name) throws JSONException {
        return json.has(name) ? json.getDouble(name) : 0;
    }

    private int getIntFromJSON(JSONObject resultJSON, String param) throws JSONException {
        return resultJSON.has(param) ? resultJSON.getInt(param) : 0;
    }

    /**
     * -1 is the unset value of tcpSpeed, so only results without a read download speed count as
     * signal.
     */
    private boolean isSignalResult(long tcpSpeed) {
        return tcpSpeed == unknownInt;
    }

    /**
     * Get status of campaign. Update it in db if needed (time profil is up)
     * @param loadedCampaign Campaign to get status
     * @return String of status
     */
    @NonNull
    private String getStatus(@NonNull Campaign loadedCampaign) {
        String status = loadedCampaign.status;
        if (!loadedCampaign.status.equals(context.getResources().getString(R.string.statusCompleted)) &&
                !loadedCampaign.status.equals(context.getResources().getString(R.string.statusCanceled))) {
            if (loadedCampaign.start_time*1000 > System.currentTimeMillis()) {
                updateCampaignStatus(context.getResources().getString(R.string.statusScheduled), loadedCampaign);
                scheduleTimer(loadedCampaign.start_time * 1000L);
                status = context.getResources().getString(R.string.statusScheduled);
            } else if (loadedCampaign.end_time*1000 <= System.currentTimeMillis()) {
                updateCampaignStatus(context.getResources().getString(R.string.statusCompleted), loadedCampaign);
                status = context.getResources().getString(R.string.statusCompleted);
            } else if (!loadedCampaign.status.equals(context.getResources().getString(R.string.statusPaused))) {
                updateCampaignStatus(context.getResources().getString(R.string.statusActive), loadedCampaign);
                scheduleTimer(loadedCampaign.end_time * 1000L);
                status = context.getResources().getString(R.string.statusActive);
            }
            // Writes the chosen status again, so a paused campaign inside its window is stored
            // unchanged.
            updateCampaignStatus(status, loadedCampaign);
        }
        return status;
    }

    /**
     * Get status of campaign OMC from the set of paused campaigns and its start time
     * @param campaign Campaign to get status
     * @return String of status
     */
    private String getStatusOMC(CampaignWrapper campaign) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.singleton);
        Set<String> set = new HashSet<>();
        if (prefs.contains("paused_campaigns")) {
            set = prefs.getStringSet("paused_campaigns", set);
        }
        return set.contains(campaign.idText) ? context.getResources().getString(R.string.statusPaused)
                : campaign.startTime > System.currentTimeMillis() ? context.getResources().getString(R.string.statusScheduled) : context.getResources().getString(R.string.statusActive);
    }

    /**
     * Schedule update of Fragment when given time come
     * @param time Time in milliseconds when update is needed
     */
    private void scheduleTimer(long time) {
        // Times already passed schedule nothing; the delay is the time left until the given
        // moment.
        if (time  >= System.currentTimeMillis()) {
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The broadcast action is a string resource, so receivers registered for it
                    // are told the campaign set changed.
                    Intent updateResultsIntent = new Intent(context.getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
                    context.sendBroadcast(updateResultsIntent);
                }
            }, time - System.currentTimeMillis());
        }
    }

    /**
     * Update status of campaign stored in db
     * @param newStatus Status which should be stored in db
     * @param loadedCampaign Campaign which status should be change
     */
    private void updateCampaignStatus(String newStatus, Campaign loadedCampaign) {
        // This changes the passed object as well as the stored row. The row is read again, so what
        // was stored since the campaign was loaded (its OMC id) is kept.
        CampaignManager campaignManager = new CampaignManager(context);
        loadedCampaign.status = newStatus;
        Campaign stored = campaignManager.getCampaignById(loadedCampaign.id);
        if (stored != null) {
            stored.status = newStatus;
            campaignManager.updateCampaign(stored);
        }
    }

    /**
     * Get id of FT campaign
     * @param loadedCampaign Campaign which id should be return
     * @return text of campaign id
     */
    private String getFTId(Campaign loadedCampaign) {
        // E.g. omc_id 42 gives "42", while a campaign without one and with id 7 gives "7 (local
        // id)".
        return hasOMCId(loadedCampaign) ? Integer.toString(loadedCampaign.omc_id) : Integer.toString(loadedCampaign.id) + " (local id)";
    }

    /**
     * Is given campaign an omc campaign
     * @param loadedCampaign Campaign to check
     * @return True if campaign is omc, False otherwise
     */
    private boolean hasOMCId(Campaign loadedCampaign) {
        // A null, zero or negative omc_id all count as no OMC id.
        return loadedCampaign.omc_id != null && loadedCampaign.omc_id > 0;
    }

    /**
     * plusTime adds 300000 ms, which sets the default stop time five minutes after the start.
     */
    private long getDefaultTime(boolean plusTime) {
        long millis = System.currentTimeMillis();
        if (plusTime)
            millis += 300000;
        return millis;
    }

    /**
     * OMC marks wrappers built from JSON, FT those built from the database, and NEW the
     * all-default wrapper.
     */
    enum Type {
        OMC,
        FT,
        NEW
    }
}
