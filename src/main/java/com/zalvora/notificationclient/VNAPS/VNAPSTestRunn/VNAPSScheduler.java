/*
 * Schedules network measurement tests (signal and data) as exact wake-up alarms on the device and
 * decides at run time whether each one may actually run. Tests come from four sources: server
 * campaigns received as JSON (addCampaign), local field-test campaigns planned in windows of fixed
 * intervals (addFTCampaign, executeFTandReschedule), one-off SST runs (executeSST), and periodic
 * global tests driven by intervals from setGlobalScheduleValues. Every test is a VNAPSAction that
 * registers itself in action_map by id and is queued in queued_actions, which is ordered by
 * execution time; its alarm carries that id to VNAPSTestExecutor. Nothing is scheduled until
 * start() clears the stopped flag, and stop() cancels every alarm and action. getInstance must run
 * first because it sets the static context that the static helpers read.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.SSTResult;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.OMCException;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.vnelib.StatRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class VNAPSScheduler {

    /**
     * Runs the signal and data tests that execute() and the SST action hand it.
     */
    private final VNAPS vnaps;
    /**
     * Static so the static helpers (postStats, getBooleanOption, isCanceled, isCompleted) can
     * reach it; it is set only in the constructor, so getInstance must have been called before any
     * of them.
     */
    private static Context context;

    /**
     * Starts as true, so scheduleAction, executeGlobalScheduleAndReschedule, updateGlobalSchedules
     * and executeFTandReschedule all return without effect until start() runs.
     */
    private volatile boolean stopped = true;

    // OMC stuff
    private static final HashMap<Integer, JSONObject>   handled_campaigns = new HashMap<Integer, JSONObject>();
    /**
     * Indexed by an action's type: SIGNAL (1) gives "SIGNAL" and DATA (2) gives "DATA"; index 0 is
     * reached only by an action of type 0.
     */
    private final static String[]                       type_name = {"UNKNOWN", "SIGNAL", "DATA"};
    static final int                                    ACTION_TYPE_OMC = 0;
    static final int                                    ACTION_TYPE_FT = 1;
    static final int                                    ACTION_TYPE_SST = 2;
    private static final int                            SIGNAL = 1;
    private static final int                            DATA = 2;
    /**
     * Base of the action string for field-test window alarms; executeFTandReschedule appends the
     * campaign id so that each campaign gets its own PendingIntent even though all of them share
     * one request code.
     */
    private static final String                         SCHEDULER_ACTION = "com.zalvora.notificationclient.SCHEDULER_ACTION";

    public static VNAPSScheduler  singleton = null;
    
    // Actions that trigger various aspects of VNAPS
    private static Integer                                      last_vnaps_action_id = 1000;
    /**
     * Each VNAPSAction adds itself here in its constructor and is removed only by destroy(), so
     * the map also holds actions that were built but not queued; the stop path walks this map to
     * clean up.
     */
    static Map<Integer, VNAPSAction>                            action_map = new ConcurrentHashMap<Integer, VNAPSAction>();
    /**
     * Orders only by execution_time. A ConcurrentSkipListSet treats elements that compare as 0 as
     * the same element, so two actions with an identical execution_time cannot both be queued, and
     * an action's execution_time must not change while it sits in the set.
     */
    private Comparator<VNAPSAction>                             vnaps_action_comparator = new Comparator<VNAPSAction>() {
                                                                    @Override
                                                                    public int compare(VNAPSAction lhs, VNAPSAction rhs) {
                                                                        return lhs.execution_time < rhs.execution_time ? -1 : (lhs.execution_time == rhs.execution_time ? 0 : 1);
                                                                    }
                                                                };
    /**
     * Holds every scheduled action, earliest first; scheduleAction reads its neighbours with lower
     * and higher to keep tests apart.
     */
    private ConcurrentSkipListSet<VNAPSAction>                  queued_actions = new ConcurrentSkipListSet<VNAPSAction>( vnaps_action_comparator ) ;
    /**
     * Held around whole batches of scheduleAction calls in addCampaign and updateGlobalSchedules,
     * so that a batch sees the queue as it left it.
     */
    private final Object                                        scheduling_new_actions_lock = new Object();

    /**
     * Source of the random offsets that scheduleAction uses to spread campaign tests across their
     * time range.
     */
    private final Random                                        rand = new Random();
    private final ScheduledExecutorService                      scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Alarm that fires VNAPSGlobalScheduler with "signal"; null means no global signal alarm is
     * armed, and updateGlobalSchedules arms one only in that case.
     */
    private static PendingIntent                                global_signal_pending_intent;
    private static PendingIntent                                global_data_pending_intent;
    /**
     * Global intervals and data-test parameters in milliseconds (sizes as sent); a value of 0
     * turns that global test off.
     */
    private long global_signal_interval = 0;
    private int global_tcp_duration = 0;
    private int global_tcp_max_size = 0;
    private int global_udp_packet_size = 0;
    /**
     * Values in force when updateGlobalSchedules last ran; a difference from the current values
     * makes it cancel the armed alarm and drop stale queued global actions.
     */
    private long last_global_signal_interval = 0;
    private int last_global_tcp_duration = 0;
    private int last_global_tcp_max_size = 0;
    private long global_data_interval = 0;
    private long last_global_data_interval = 0;
    private long last_global_udp_packet_size = 0;

    // Field Test (FT) related components
    private static final NavigableMap<Integer, Campaign>
                                                        handled_ft_campaigns = new ConcurrentSkipListMap<Integer, Campaign>();
    /**
     * For each field-test campaign id, the alarm that plans its next window; cancelFTCampaign and
     * destroy cancel and remove it.
     */
    private static NavigableMap<Integer, PendingIntent> ft_pending_intents = new ConcurrentSkipListMap<Integer, PendingIntent>();

    /**
     * True only when the active network exists, is connected and is Wi-Fi; a missing
     * ConnectivityManager gives false.
     */
    public boolean isConnectedWifi() {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null &&
                    activeNetwork.isConnected() &&
                    activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        else {
            Log.e("VNAPS", "ConnectionManager NULL - onWifi is undetermined");
        }
        return false;
    }

    /**
     * True when the active network reports roaming; no active network or no ConnectivityManager
     * gives false.
     */
    public boolean isRoaming() {
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isRoaming();
        }
        else {
            Log.e("VNAPS", "ConnectionManager NULL - Roaming is undetermined");
        }
        return false;
    }

    /**
     * Flags are stored as strings and only "1" means true. The default comes from the string
     * resource defid, or "0" when that resource is missing. For example, with the preference
     * absent and the resource set to "1", the result is true.
     */
    public static boolean getBooleanOption(String id, int defid) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String def = "0";
        try {
            def = context.getResources().getString(defid);
        } catch (Resources.NotFoundException ignored) {
        }
        return prefs.getString(id, def).equals("1");
    }

    /**
     * Creates the instance on the first call and keeps that call's context; later calls ignore
     * ctx. The check is not synchronized.
     */
    public static VNAPSScheduler   getInstance(Context ctx) {
        if (singleton == null) {
            singleton = new VNAPSScheduler(ctx);
        }
        return singleton;
    }

    /**
     * Also publishes the instance through singleton and the static context before building the
     * test runner.
     */
    private VNAPSScheduler(Context ctx) {
        singleton = this;
        context = ctx;
        vnaps = new VNAPS(context);
    }

    /**
     * Called when a global alarm fires, with "signal" or "data". It creates a campaign-0 action
     * that is randomly placed in the next interval and clears the reference to the one-shot alarm
     * that just fired, so updateGlobalSchedules arms a fresh alarm one interval later. For
     * example, with an interval of 600000 ms fired at T, the test lands in [T, T+600000) and the
     * next alarm is at T+600000. Any other value of which schedules no action but still refreshes
     * the schedules.
     */
    void executeGlobalScheduleAndReschedule(String which) {

        if (stopped) {
            return;
        }

        AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        VNAPSAction action = null;

        long now = System.currentTimeMillis();

        if (which.equals("signal")) {
            action = new VNAPSAction(0, now, global_signal_interval + now, SIGNAL, 0, 0, 0, 0, 0, 0, 0);
            global_signal_pending_intent = null;
        }

        else if (which.equals("data")) {
            Log.d("VNAPS", "Executing global speed test, duration: "+global_tcp_duration+" tcp max size: "+global_tcp_max_size);
            action = new VNAPSAction(0, now, global_data_interval + now, DATA, global_udp_packet_size, global_tcp_duration, global_tcp_max_size, 0, 0, 0, 0);
            global_data_pending_intent = null;
        }

        if (action != null) {
            Log.d("VNAPS-SCHED", "Cleared the "+which+" pending intent and created new action: "+action.toString());
            scheduleAction(action);
        }
        // Because the new action now counts as a future global action, updateGlobalSchedules only
        // re-arms the alarm and does not add a second test.
        updateGlobalSchedules();
    }

    /**
     * Reports a counter to NotificationSyncService through intent extras; the count extra is
     * always 0 and only the value varies.
     */
    static void postStats(int id, long value) {
        Intent intent = new Intent(context, NotificationSyncService.class);
        intent.putExtra("statType", StatRequest.COUNTER);
        intent.putExtra("statId", id);
        intent.putExtra("statValue", value);
        intent.putExtra("statCount", (long) 0);
        context.startService(intent);
    }

    /**
     * A campaign is active when it has no cancelled_time (or it is 0) and its end_time lies in the
     * future. Both values are stored in seconds and are compared in milliseconds. A campaign
     * without end_time is logged and left out.
     */
    public static HashMap<Integer, JSONObject> getActiveCampaigns() {
        HashMap<Integer, JSONObject> active = new HashMap<Integer, JSONObject>();

        long now = System.currentTimeMillis();

        for (Map.Entry<Integer, JSONObject> pair : handled_campaigns.entrySet()) {
            Integer campaign_id = pair.getKey();
            JSONObject campaign = pair.getValue();

            try {
                if (!active.containsKey(campaign_id)) {
                    long end_time = campaign.getLong("end_time") * 1000;
                    long cancelled_time = 0;
                    try {
                        cancelled_time = campaign.getLong("cancelled_time") * 1000;
                    } catch (JSONException ignored) {
                    }
                    // cancelled_time is written by cancelCampaign in seconds, so any non-zero
                    // value excludes the campaign, whatever its end time.
                    if (cancelled_time == 0 && end_time > now) {
                        active.put(campaign_id, campaign);
                    }
                }

            } catch (JSONException e) {
                Log.e("VNAPS", "JSON Exception searching handled_campaigns");
            }
        }
        return active;
    }

    /**
     * Picks a random execution time in [campaign_start, campaign_end) and accepts it only if the
     * queued actions just before and after are at least MIN_TIME_BETWEEN_TESTS seconds away,
     * trying up to 100 times. An accepted action is queued, and gets an alarm if its time is still
     * ahead. On failure the action is destroyed and false is returned. When stopped, it returns
     * false and leaves the action untouched.
     */
    private boolean scheduleAction(VNAPSAction action) {
        if (stopped) {
            return false;
        }

        int MIN_TIME_BETWEEN_TESTS = context.getResources().getInteger(R.integer.MIN_TIME_BETWEEN_TESTS);

        String start_time_readable = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S", Locale.getDefault()).format(new Date(action.campaign_start));
        String end_time_readable = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S", Locale.getDefault()).format(new Date(action.campaign_end));
        Log.i("VNAPS-SCHED", "Scheduling action between " + start_time_readable + " and " + end_time_readable);

        // Try a max of n times to schedule the test... fail if unable
        for (int i = 0; i < 100; ++i) {

            // Move the action time
            long time_offset = Math.abs(rand.nextLong()) % Math.max(1, (action.campaign_end - action.campaign_start));
            // When start equals end, the Math.max guard makes the modulus 1, so the offset is 0
            // and the test runs exactly at start.
            action.execution_time = action.campaign_start + time_offset;

            // Validate that no other action is scheduled too close to this one
            VNAPSAction lower = queued_actions.lower(action);
            VNAPSAction higher = queued_actions.higher(action);
            // Example with a 60 s minimum: a queued test at 10:00:00 and a candidate at 10:00:30
            // give 30.0 < 60, so a new time is drawn.
            if (lower != null && ((action.execution_time - lower.execution_time) / 1000.0) < MIN_TIME_BETWEEN_TESTS) {
                continue;
            }
            if (higher != null && ((higher.execution_time - action.execution_time) / 1000.0) < MIN_TIME_BETWEEN_TESTS) {
                continue;
            }

            // logging
            String execution_time_readable = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S", Locale.getDefault()).format(new Date(action.execution_time));
            long now = System.currentTimeMillis();

            // Actually schedule it
            queued_actions.add(action);
            // A time already in the past is still queued but gets no alarm; startCleaner later
            // discards it once it is more than an hour old.
            if (action.execution_time > System.currentTimeMillis()) {
                AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                action.intent = new Intent(context, VNAPSTestExecutor.class);
                action.intent.putExtra("action_id", action.action_id);
                // The action id is the request code, so every action gets a distinct
                // PendingIntent, and the extra lets the receiver find the action in action_map.
                action.pending_intent = PendingIntent.getBroadcast(context, action.action_id, action.intent, PendingIntent.FLAG_ONE_SHOT);
                // From KitKat on, set() may be delivered inexactly, so setExact is used to keep
                // the spacing chosen above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    alarm_manager.setExact(AlarmManager.RTC_WAKEUP, action.execution_time, action.pending_intent);
                else
                    alarm_manager.set(AlarmManager.RTC_WAKEUP, action.execution_time, action.pending_intent);
                Log.w("VNAPS-SCHED","Scheduled " + action.toString() + " to happen at " + execution_time_readable + " in " + (action.execution_time - now) / 1000.0 + " seconds");
            } else {
                Log.w("VNAPS-SCHED","Scheduled " + action.toString() + " to happen at " + execution_time_readable + " in " + (action.execution_time - now) / 1000.0 + " seconds" + " - no alarm setup because this was in the past");
            }

            // return
            return true;
        }

        Log.w("VNAPS-SCHED", "Failed to schedule test: " + action.toString() + " (too many timing conflicts)");
        // Removes the action from action_map, since it was never queued or given an alarm.
        action.destroy();
        return false;
    }

    /**
     * Handles a server campaign. It counts the message, drops duplicates by campaign id, reads
     * every field, then schedules num_signal_tests signal actions and num_data_tests data actions
     * through scheduleAction. It reports how many were and were not placed, records the campaign
     * with those counts, notifies the UI, and sets a refresh alarm just after the campaign ends.
     * Because all required fields are read before the first action is created, a malformed message
     * (JSONException) schedules nothing, is counted as an exception and is not recorded, so a
     * corrected resend is not treated as a duplicate.
     */
    public void addCampaign(int campaign_id, JSONObject campaign) {
        try {
            // Send a message
            postStats(StatRequest.C_VNAPS_CAMPAIGN_MSG_RECEIVED, 1);

            // check if this was a duplicate message and if so discard it and send stats
            if (handled_campaigns.containsKey(campaign_id)) {
                // Any campaign id already recorded is discarded, even if its content differs.
                postStats(StatRequest.C_VNAPS_CAMPAIGN_MSG_DUPLICATE, 1);
                return;
            }

            // extract message
            long campaign_start = campaign.getLong("start_time") * 1000;
            // Times arrive in seconds and are kept in milliseconds, the unit that execution times
            // and alarms use.
            long campaign_end = campaign.getLong("end_time") * 1000;

            // tcp_duration is converted from seconds to milliseconds; tcp_max_size is passed
            // through unchanged.
            int tcp_duration = campaign.getInt("tcp_duration") * 1000;
            int tcp_max_size = campaign.getInt("tcp_max_size");

            Log.d("VNAPS", "TCP Duration: "+tcp_duration);
            Log.d("VNAPS", "TCP Max Size: "+tcp_max_size);

            // The area is a box: tl gives the top latitude and left longitude, br the bottom
            // latitude and right longitude; containsLoc later tests positions against it.
            double t = campaign.getJSONObject("area").getJSONObject("tl").getDouble("lat");
            double l = campaign.getJSONObject("area").getJSONObject("tl").getDouble("lon");
            double b = campaign.getJSONObject("area").getJSONObject("br").getDouble("lat");
            double r = campaign.getJSONObject("area").getJSONObject("br").getDouble("lon");

            // A udp_packet_size of 0 falls back to 200.
            int udp_packet_size = campaign.getInt("udp_packet_size") == 0 ? 200 : campaign.getInt("udp_packet_size");

            long num_signal_tests_sched = 0;
            long num_signal_tests_not_sched = 0;
            long num_data_tests_sched = 0;
            long num_data_tests_not_sched = 0;

            // Create and Schedule VNAPS test actions
            long num_signal_to_schedule = campaign.getInt("num_signal_tests");
            long num_data_to_schedule = campaign.getInt("num_data_tests");
            // Holding the lock for both loops makes each new action see the ones placed just
            // before it when neighbours are checked.
            synchronized (scheduling_new_actions_lock) {
                for (long i = 0; i < num_signal_to_schedule; ++i) {
                    VNAPSAction signal = new VNAPSAction(campaign_id, campaign_start, campaign_end, SIGNAL, 0, 0, 0, t, l, b, r);
                    if (scheduleAction(signal)) {
                        num_signal_tests_sched++;
                    } else {
                        num_signal_tests_not_sched++;
                    }
                }
                for (int i = 0; i < num_data_to_schedule; ++i) {
                    VNAPSAction tcp_down = new VNAPSAction(campaign_id, campaign_start, campaign_end, DATA, udp_packet_size, tcp_duration, tcp_max_size, t, l, b, r);
                    if (scheduleAction(tcp_down)) {
                        num_data_tests_sched += 1;
                    } else {
                        num_data_tests_not_sched += 1;
                    }
                }
            }

            // Send stats associated with campaign scheduling
            postStats(StatRequest.C_VNAPS_SIGNAL_TESTS_SCHEDULED, num_signal_tests_sched);
            // One DATA action covers both the TCP and the UDP download test, so the same counts
            // are posted to both counter pairs.
            postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTESTS_SCHEDULED, num_data_tests_sched);
            postStats(StatRequest.C_VNAPS_UDP_DOWN_SPEEDTESTS_SCHEDULED, num_data_tests_sched);
            postStats(StatRequest.C_VNAPS_SIGNAL_TESTS_NOT_SCHEDULED, num_signal_tests_not_sched);
            postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTESTS_NOT_SCHEDULED, num_data_tests_not_sched);
            postStats(StatRequest.C_VNAPS_UDP_DOWN_SPEEDTESTS_NOT_SCHEDULED, num_data_tests_not_sched);

            // Campaign is considered handled
            campaign.put("num_sched_signal_tests", num_signal_tests_sched);
            // The scheduled counts are stored on the campaign JSON itself, which is the object
            // getActiveCampaigns later returns.
            campaign.put("num_sched_data_tests", num_data_tests_sched);
            handled_campaigns.put(campaign_id, campaign);

            // Notify the notification UI layer
            Intent broadcast_that_campain_roster_has_changed = new Intent(context.getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
            context.sendBroadcast(broadcast_that_campain_roster_has_changed);

            // Send an update to ourselves 5 seconds after the campaign end to force a status update
            AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context.getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
            // The request code is the campaign id, so each campaign's end-of-campaign refresh
            // alarm is separate from the others.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, campaign_id, intent, PendingIntent.FLAG_ONE_SHOT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Fires 5000 ms after campaign_end so that the UI re-reads the campaign set once
                // the campaign is no longer active.
                alarm_manager.setExact(AlarmManager.RTC_WAKEUP, 5000 + campaign_end, pending_intent);
            }
            else {
                alarm_manager.set(AlarmManager.RTC_WAKEUP, 5000 + campaign_end, pending_intent);
            }

            Log.w("VNAPS", "added campaign: " + campaign);

        } catch (JSONException e) {
            Log.e("VNAPS", e.toString());
            postStats(StatRequest.C_VNAPS_CAMPAIGN_MSG_EXCEPTION, 1);
        }
    }

    public void cancelFTCampaign(Campaign campaign) {
        cancelFTCampaign(campaign.id);
    }
    /**
     * Stops a local field-test campaign. It cancels its pending window alarm, destroys every
     * queued field-test action whose local id matches, and marks the in-memory campaign cancelled,
     * which makes isRunningFtCampaign ignore it. A negative id throws IllegalArgumentException.
     */
    private void cancelFTCampaign(int campaign_id) {
        if (campaign_id < 0)
            throw new IllegalArgumentException("Id cannot be negative.");

        if (ft_pending_intents.containsKey(campaign_id)) {
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = ft_pending_intents.get(campaign_id);
            am.cancel(pi);
            Log.i("VNAPSScheduler", "Canceling campaign " + campaign_id);
            ft_pending_intents.remove(campaign_id);
        }

        // The iterators of a concurrent skip-list set tolerate removal during traversal, so
        // destroy() can take actions out of the set while this loop walks it.
        Iterator<VNAPSAction> descending_iterator = queued_actions.descendingIterator();
        while(descending_iterator.hasNext()) {

            VNAPSAction action = descending_iterator.next();
            if (action instanceof VNAPSFTAction) {
                VNAPSFTAction ft_action = (VNAPSFTAction)action;
                if (ft_action.ft_cam_id == campaign_id) {
                    action.destroy();
                    Log.d("VNAPS", "Removed action for campaign " + campaign_id);
                }
            }
        }

        // Only the object held in handled_ft_campaigns is changed here; nothing is written through
        // CampaignManager.
        if (handled_ft_campaigns.containsKey(campaign_id)) {
            Campaign campaign = handled_ft_campaigns.get(campaign_id);
            campaign.status = context.getString(R.string.statusCanceled);
        }
    }

    /**
     * Cancels a server campaign. It destroys every queued action whose getCampaign_id matches,
     * including field-test actions linked to that server id. It stamps the stored campaign JSON
     * with cancelled_time, which getActiveCampaigns checks, removes the campaign's "Point"
     * preference and notifies the UI.
     */
    public void cancelCampaign(int campaign_id) {
        postStats(StatRequest.C_VNAPS_CAMPAIGN_CANCELLED, 1);
        Log.w("VNAPS", "Canceling campaign " + campaign_id);
        // Stored in seconds to match the other campaign timestamps, which getActiveCampaigns
        // multiplies by 1000.
        long now_stamp = System.currentTimeMillis()/1000;
        Iterator<VNAPSAction> descending_iterator = queued_actions.descendingIterator();
        while(descending_iterator.hasNext()) {
            VNAPSAction action = descending_iterator.next();
            if (action.getCampaign_id() == campaign_id) {
                action.destroy();
                Log.d("VNAPS", "Removed action for campaign " + campaign_id);
            }
        }

        // Only the entry whose key equals campaign_id gets the timestamp; an unknown id leaves the
        // map unchanged.
        if (handled_campaigns.containsKey(campaign_id)) {
            for (Map.Entry<Integer, JSONObject> pair : handled_campaigns.entrySet()) {
                Integer inner_campaign_id = pair.getKey();
                JSONObject campaign = pair.getValue();

                if (inner_campaign_id != campaign_id) {
                    continue;
                }
                // put a timestamp of when it was cancelled
                try {
                    campaign.put("cancelled_time", now_stamp);
                } catch (JSONException e) {
                    Log.e("VNAPS", "Cancelling campaign, JSON timestamp error: " + e.toString());
                }
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains("Point"+campaign_id)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("Point"+campaign_id);
            edit.apply();
        }

        // Sent even when the id was unknown, so listeners re-read the campaign set anyway.
        Intent broadcast_that_campain_roster_has_changed = new Intent(context.getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
        context.sendBroadcast(broadcast_that_campain_roster_has_changed);
    }

    /**
     * Sets the in-memory status only; VNAPSFTAction.isPaused reads the status from the database
     * through CampaignManager, not from this map.
     */
    public void pauseCampaign(Campaign campaign) {
        pauseCampaign(campaign.id);
    }

    /**
     * Has an effect only for campaigns held in handled_ft_campaigns; other ids are ignored.
     */
    private void pauseCampaign(int campaign_id) {

        if (handled_ft_campaigns.containsKey(campaign_id)) {
            Campaign campaign = handled_ft_campaigns.get(campaign_id);
            campaign.status = context.getString(R.string.statusPaused);
        }
    }

    public void resumeCampaign(Campaign campaign) {
        resumeCampaign(campaign.id);
    }

    /**
     * Mirrors pauseCampaign and likewise changes only the in-memory object.
     */
    private void resumeCampaign(int campaign_id) {
        if (handled_ft_campaigns.containsKey(campaign_id)) {
            Campaign campaign = handled_ft_campaigns.get(campaign_id);
            campaign.status = context.getString(R.string.statusActive);
        }
    }

    /**
     * One scheduled test. Times are epoch milliseconds, type is SIGNAL or DATA, the four doubles
     * bound the area it applies to, and pending_intent is the alarm set for it, if any.
     * campaign_id 0 marks a global test.
     */
    public class   VNAPSAction {
        int               action_id = 0;
        long              execution_time = 0;
        long              campaign_start = 0;
        long              campaign_end = 0;
        int               type = 0;
        int                udp_size = 0;
        int               tcp_duration = 0;
        int               tcp_max_size = 0;
        int               campaign_id = 0;
        double            top = 0;
        double            left = 0;
        double            bottom = 0;
        double            right = 0;
        PendingIntent     pending_intent;
        Intent            intent;
        Thread                updateOMCidThread;

        /**
         * The id comes from a shared counter under the class lock, so ids are unique across all
         * action types and start at 1001. The action is put into action_map at once and stays
         * there until destroy().
         */
        VNAPSAction(int campaign_id, long start, long end, int type, int udp_size, int tcp_duration, int tcp_max_size, double top, double left, double bottom, double right) {
            synchronized (VNAPSScheduler.class) {
                this.action_id = ++last_vnaps_action_id;
            }
            this.campaign_id = campaign_id;
            this.campaign_start = start;
            this.campaign_end = end;
            this.type = type;
            this.udp_size = udp_size;
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.tcp_duration = tcp_duration;
            this.tcp_max_size = tcp_max_size;

            VNAPSScheduler.action_map.put(action_id, this);
        }

        /**
         * Reads the sticky battery broadcast without registering a receiver. For example, level 15
         * of scale 100 gives 15.0, which is not above 20, so the result is false unless the
         * plugged extra is positive, meaning any charger is connected.
         */
        boolean isBatteryOK() {
            Intent battery_status = context.registerReceiver(null, new IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
            int level = battery_status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery_status.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int charging = battery_status.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            return ((level / (float)scale) * 100.0f) > 20.0f || charging > 0;
        }

        /**
         * True only in MODE_IN_CALL; a missing AudioManager counts as no call.
         */
        boolean isCallActive() {
            AudioManager am = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            if (am != null) {
                return am.getMode() == AudioManager.MODE_IN_CALL;
            } else {
                Log.e("VNAPS", "AudioManager NULL - isCallActive is undetermined");
            }
            return false;
        }

        /**
         * Runs the checks in a fixed order (low battery, Wi-Fi, active call, roaming, paused
         * campaign), and each of the first four can be overridden by a preference. The first check
         * that blocks the test posts its abort counters (two for DATA, one for SIGNAL), logs, and
         * makes the method return false; only when no check blocks does it return true. For
         * example, on Wi-Fi in subscriber mode with enableVnapsWifiSubscriber set to "0", it posts
         * the ON_WIFI counters and returns false.
         */
        boolean shouldRunning() {

            boolean isFieldTest;

            try {
                // Field-test mode needs the forceFtOff resource to be "0" and the enableFieldtest
                // preference to be on; without that resource only the preference decides. The mode
                // picks which set of override preferences applies below.
                isFieldTest = context.getString(R.string.forceFtOff).equals("0") && getBooleanOption("enableFieldtest", R.string.enableFieldtest);
            } catch (Resources.NotFoundException e) {
                isFieldTest = getBooleanOption("enableFieldtest", R.string.enableFieldtest);
            }

            if (!isBatteryOK() && !(isFieldTest ? getBooleanOption("enableVnapsLowBatteryFieldtest", R.string.enableVnapsLowBatteryFieldtest) : getBooleanOption("enableVnapsLowBatterySubscriber", R.string.enableVnapsLowBatterySubscriber))) {

                switch (type) {
                    case SIGNAL:
                        postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_LOW_BATTERY, 1);
                        break;
                    case DATA:
                        postStats(StatRequest.C_VNAPS_UDP_DOWN_TEST_ABORTED_LOW_BATTERY, 1);
                        postStats(StatRequest.C_VNAPS_TCP_DOWN_TEST_ABORTED_LOW_BATTERY, 1);
                        break;
                }
                // type is 1 or 2 for actions built in this class, so the lookup hits "SIGNAL" or
                // "DATA".
                Log.w("VNAPS", "Low battery detected, refusing to run " + type_name[type] + " test");

            } else if (isConnectedWifi() && !(isFieldTest ? getBooleanOption("enableVnapsWifiFieldtest", R.string.enableVnapsWifiFieldtest) : getBooleanOption("enableVnapsWifiSubscriber", R.string.enableVnapsWifiSubscriber))) {

                switch (type) {
                    case SIGNAL:
                        postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_ON_WIFI, 1);
                        break;
                    case DATA:
                        postStats(StatRequest.C_VNAPS_TCP_DOWN_TEST_ABORTED_ON_WIFI, 1);
                        postStats(StatRequest.C_VNAPS_UDP_DOWN_TEST_ABORTED_ON_WIFI, 1);
                        break;
                }
                Log.w("VNAPS", "Currently connected to wifi, refusing to run " + type_name[type] + " test");

            } else if (isCallActive() && !(isFieldTest ? getBooleanOption("enableVnapsOnCallFieldtest", R.string.enableVnapsOnCallFieldtest) : getBooleanOption("enableVnapsOnCallSubscriber", R.string.enableVnapsOnCallSubscriber))) {
                
                switch (type) {
                    case SIGNAL:
                        postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_ON_CALL, 1);
                        break;
                    case DATA:
                        postStats(StatRequest.C_VNAPS_TCP_DOWN_TEST_ABORTED_ON_CALL, 1);
                        postStats(StatRequest.C_VNAPS_UDP_DOWN_TEST_ABORTED_ON_CALL, 1);
                        break;
                }
                Log.w("VNAPS", "Currently on a phone call, refusing to run " + type_name[type] + " test");

            } else if (isRoaming() && !(isFieldTest ? getBooleanOption("enableVnapsRoamingFieldtest", R.string.enableVnapsRoamingFieldtest) : getBooleanOption("enableVnapsRoamingSubscriber", R.string.enableVnapsRoamingSubscriber))) {
                
                switch (type) {
                    case SIGNAL:
                        postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_IS_ROAMING, 1);
                        break;
                    case DATA:
                        postStats(StatRequest.C_VNAPS_TCP_DOWN_TEST_ABORTED_IS_ROAMING, 1);
                        postStats(StatRequest.C_VNAPS_UDP_DOWN_TEST_ABORTED_IS_ROAMING, 1);
                        break;
                }
                Log.w("VNAPS", "Currently roaming, refusing to run " + type_name[type] + " test");

            } else if (isPaused()) {
                
                switch (type) {
                    case SIGNAL:
                        postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_CAMPAIGN_PAUSED, 1);
                        break;
                    case DATA:
                        postStats(StatRequest.C_VNAPS_TCP_DOWN_ABORTED_CAMPAIGN_PAUSED, 1);
                        postStats(StatRequest.C_VNAPS_UDP_DOWN_ABORTED_CAMPAIGN_PAUSED, 1);
                        break;
                }
                Log.w("VNAPS", "Aborted test, the campaign is paused");

            } else {
                return true;
            }
            // Reached only after one of the abort branches above.
            return false;
        }

        /**
         * Entry point when the action's time comes; any other type than SIGNAL or DATA passes the
         * checks and then runs nothing.
         */
        public void execute() {
            // if we should abort, return immediately
            if (!shouldRunning()) {
                return;
            }

            Log.w("VNAPS", "Running " + type_name[type] + " test");
            switch (type) {
                case SIGNAL:
                    vnaps.runSignalTestHelper(this);
                    break;
                case DATA:
                    vnaps.runDataTestHelper(this);
                    break;
            }
        }

        /**
         * A missing lat or lon gives false. A box of all zeros matches every location. Otherwise
         * latitude must lie in [bottom, top]. If left <= right, longitude must lie in [left,
         * right]; if left > right, the box crosses the 180° meridian and longitude must be >= left
         * or <= right.
         */
        boolean containsLoc(JSONObject loc) {
            try {
                double lat = loc.getDouble("lat");
                double lon = loc.getDouble("lon");

                // Empty lat/lon locations are treated as *matching*
                if (this.top != 0 || this.bottom != 0 || this.left != 0 || this.right != 0) {
                    Log.d("VNAPS", "!!! Location check: loc: " + loc.toString() + "lat: [" + top + ", " + bottom + "] lon: ["+left+", "+right+"]");
                    // Field-test actions use left -180 and right 180, so they take this branch and
                    // cover every longitude.
                    if (this.left <= this.right) {
                        if ((lat >= this.bottom) && (lat <= this.top) && (lon >= this.left) && (lon <= this.right)) {
                            return true;
                        }
                    } else {
                        // Example: left 170, right -170 matches longitudes 175 and -175 but not 0.
                        if ((lat >= bottom) && (lat <= top) && ((lon >= left) || (lon <= right))) {
                            return true;
                        }
                    }
                }
                else {
                    // Global and SST actions are built with all-zero bounds, so they always match
                    // here.
                    return true;
                }

            } catch (JSONException e) {
                Log.e("VNAPS", "containsLoc failed to extract lat/lon from provided location", e);
                return false;
            }
            return false;
        }

        /**
         * Removes the action from action_map and queued_actions and cancels its alarm. A second
         * call finds nothing left to remove and pending_intent already null, so it only logs
         * again.
         */
        void destroy() {
            Log.d("VNAPS", "Cleaning up VNAPS test " + action_id);
            // queued_actions.remove compares by execution_time, so the action's time must be the
            // one it was queued with.
            VNAPSScheduler.action_map.remove(action_id);
            synchronized (queued_actions) {
                queued_actions.remove(this);
            }
            if (this.pending_intent != null) {
                AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarm_manager.cancel(this.pending_intent);
                this.pending_intent = null;
            }
        }

        public int getCampaign_id() { return this.campaign_id; }

        @Override
        public String toString() {
            return(type_name[type] + " OMC test " + this.action_id + " [campaign " + this.campaign_id + "]");
        }

        /**
         * A campaign is paused when its id, as a decimal string, is in the "paused_campaigns"
         * string set of the default preferences.
         */
        public boolean isPaused() {
            // Uses the activity when it exists, otherwise the service's context.
            Context c = MainActivity.singleton == null ? NotificationSyncService.getContext() : MainActivity.singleton;
            if (c != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                Set<String> paused_campaigns = new HashSet<String>();
                if (prefs.contains("paused_campaigns")) {
                    paused_campaigns = prefs.getStringSet("paused_campaigns", paused_campaigns);
                }
                return paused_campaigns.contains(Integer.toString(this.campaign_id));
            }
            // With no context available the test is treated as paused, so it is skipped rather
            // than run.
            return true;

        }
    }

    // Action belonging to a local field test campaign
    class VNAPSFTAction extends VNAPSAction {
        /**
         * Local database id of the field-test campaign; campaign_id holds the server id, or -1
         * until one exists.
         */
        int          ft_cam_id;
        VNAPSFTAction(int campaign_id, long start, long end, int type, int udp_size, int tcp_duration, int tcp_max_size, double top, double left, double bottom, double right, int ft_cam_id) {
            super(campaign_id, start, end, type, udp_size, tcp_duration, tcp_max_size, top, left, bottom, right);
            this.ft_cam_id = ft_cam_id;
        }

        @Override
        public String toString() {
            return(type_name[type] + " FTest " + this.action_id + " [campaign " + this.getCampaign_id() + "] [local campaign id " + ft_cam_id + "]");
        }

        /**
         * Returns the server id when it is positive. Otherwise it looks the id up from the local
         * campaign on every call and caches the value once found, or returns -1 while the campaign
         * has none. A value that is neither 0 nor the id being cancelled keeps the action out of
         * updateGlobalSchedules' global count and out of cancelCampaign.
         */
        @Override
        public int getCampaign_id() {
            if (campaign_id > 0) {
                return this.campaign_id;
            } else {
                CampaignManager campaignManager = new CampaignManager(context);
                Campaign cam = campaignManager.getCampaignById(ft_cam_id);
                // Read from the stored campaign, so an id assigned after upload is picked up
                // without rebuilding the action.
                if (cam.omc_id == null) {
                    return -1;
                }
                this.campaign_id = cam.omc_id;
                return campaign_id;
            }
        }

        /**
         * Unlike the base class, paused means the stored campaign's status equals the statusPaused
         * string; no context also counts as paused.
         */
        @Override
        public boolean isPaused() {
            Context c = MainActivity.singleton == null ? NotificationSyncService.getContext() : MainActivity.singleton;
            if (c != null) {
                CampaignManager campaignManager = new CampaignManager(c);
                Campaign cam = campaignManager.getCampaignById(ft_cam_id);
                return cam.status.equals(c.getString(com.zalvora.notificationclient.R.string.statusPaused));
            }
            else {
                return true;
            }
        }

    }

    /**
     * Single on-demand test. The SST id is kept in sst_cam_id, and campaign_id starts at -1 so
     * getCampaign_id resolves the server id lazily.
     */
    public class VNAPSSSTAction extends VNAPSAction {
        int          sst_cam_id;

        /**
         * The first argument is the SST campaign id, not a server id.
         */
        VNAPSSSTAction(int campaign_id, long start, long end, int type, int udp_size, int tcp_duration, int tcp_max_size, double top, double left, double bottom, double right) {
            super(-1, start, end, type, udp_size, tcp_duration, tcp_max_size, top, left, bottom, right);
            this.sst_cam_id = campaign_id;
        }

        @Override
        public String toString() {
            return(type_name[type] + " SSTest " + this.action_id + " [campaign " + this.getCampaign_id() + "]");
        }

        /**
         * Skips shouldRunning, so battery, Wi-Fi, call, roaming and pause do not stop it; only
         * DATA runs anything.
         */
        @Override
        public void execute() {
            Log.w("VNAPS", "Running " + type_name[type] + " test");
            switch (type) {
                case DATA:
                    vnaps.runDataTestHelper(this);
                    break;
            }
        }

        /**
         * Same lazy lookup as the field-test action, but a missing campaign also gives -1.
         */
        @Override
        public int getCampaign_id() {
            if (campaign_id > 0) {
                return this.campaign_id;
            } else {
                SSTCampaignManager campaignManager = new SSTCampaignManager(context);
                SSTCampaign cam = campaignManager.getCampaignById(sst_cam_id);
                if (cam == null || cam.omc_id == null) {
                    return -1;
                }
                this.campaign_id = cam.omc_id;
                return campaign_id;
            }
        }

    }

    // Field Test method
    public void addFTCampaign(Campaign cam) {
        // Stores the campaign before planning so that executeFTandReschedule can find it by id. It
        // then keeps only the 10 highest ids: pollFirstEntry removes the lowest id, and
        // cancelFTCampaign drops its alarms and actions. For example, with ids 1 to 11 held, id 1
        // is cancelled; a new campaign whose id is the lowest is planned and then cancelled
        // straight away.
        handled_ft_campaigns.put(cam.id, cam);
        executeFTandReschedule(cam.id, -1);

        // Discard campaigns as they become older than ten
        while(handled_ft_campaigns.size() > 10) {
            Map.Entry<Integer,Campaign> entry = handled_ft_campaigns.pollFirstEntry();
            cancelFTCampaign(entry.getValue());
        }
    }

    // Schedules the FT action at its own execution time
    private boolean scheduleFTAction(VNAPSFTAction ftAction) {

        // Places a field-test action at its fixed time without moving it. Every queued action
        // within ±MIN_TIME_BETWEEN_TESTS seconds is checked in time order: non-field-test ones
        // (server, global, SST) are destroyed, and a field-test one makes this return false.
        int MIN_TIME_BETWEEN_TESTS = context.getResources().getInteger(R.integer.MIN_TIME_BETWEEN_TESTS);

        // Debug stuff
        String execution_time_readable = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S", Locale.getDefault()).format(new Date(ftAction.execution_time));

        long now = System.currentTimeMillis();

        // Check to see any BAD surprises in the queued test list that would prevent schedulethis test
        for (VNAPSAction action : queued_actions) {
            // Example with a 60 s minimum: a queued action 45 s after the new one falls inside
            // [t-60000, t+60000] and is in conflict.
            if ((action.execution_time >= ftAction.execution_time - MIN_TIME_BETWEEN_TESTS * 1000) && (action.execution_time <= ftAction.execution_time + MIN_TIME_BETWEEN_TESTS * 1000)) {
                // Non-FT (OMC) tests should be dropped
                if (!(action instanceof VNAPSFTAction)) {
                    // Actions destroyed before a field-test conflict is found stay destroyed even
                    // when the method then returns false.
                    Log.w("VNAPSScheduler", "Canceling action (id " + action + ") due to conflict with FT action.");
                    action.destroy();
                }
                // Fail to schedule if it conflicts with another field test
                else {
                    Log.w("VNAPSScheduler", "Won' schedule FT action (id " + ftAction + " due to conflict with another FT action (id " + action + ").");
                    return false;
                }
            }
        }

        // At this point we believe that trying to put in our FT action isn't REALLY stupid.
        queued_actions.add(ftAction);
        // The alarm logic matches scheduleAction: the action id is the request code, and past
        // times are queued without an alarm.
        if (ftAction.execution_time > System.currentTimeMillis()) {
            AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            ftAction.intent = new Intent(context, VNAPSTestExecutor.class);
            ftAction.intent.putExtra("action_id", ftAction.action_id);
            ftAction.pending_intent = PendingIntent.getBroadcast(context, ftAction.action_id, ftAction.intent, PendingIntent.FLAG_ONE_SHOT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarm_manager.setExact(AlarmManager.RTC_WAKEUP, ftAction.execution_time, ftAction.pending_intent);
            else
                alarm_manager.set(AlarmManager.RTC_WAKEUP, ftAction.execution_time, ftAction.pending_intent);
            Log.w("VNAPS-SCHED", "Scheduled " + ftAction.toString() + " to happen at " + execution_time_readable + " in " + (ftAction.execution_time - now) / 1000.0 + " seconds");
        } else {
            Log.w("VNAPS-SCHED", "Scheduled " + ftAction.toString() + " to happen at " + execution_time_readable + " in " + (ftAction.execution_time - now) / 1000.0 + " seconds" + " - no alarm setup because this was in the past");
        }

        return true;
    }

    /**
     * True while at least one held field-test campaign is neither cancelled, completed nor past
     * its end.
     */
    public static boolean isRunningFtCampaign() {
        for (Campaign cam : handled_ft_campaigns.values()) {
            if (!isCanceled(cam) && !isCompleted(cam) && !isFinished(cam)) {
                return true;
            }
        }
        return false;
    }

    /**
     * end_time is in seconds; a campaign counts as finished from its end instant onward.
     */
    private static boolean isFinished(Campaign campaign) {
        long now = System.currentTimeMillis();
        long end = campaign.end_time * 1000L;
        return end <= now;
    }

    private static boolean isCanceled(Campaign campaign) {
        return campaign.status.equals(context.getString(R.string.statusCanceled));
    }

    private static boolean isCompleted(Campaign campaign) {
        return campaign.status.equals(context.getString(R.string.statusCompleted));
    }

    /**
     * Plans one window of up to 10 tests for a field-test campaign, one per interval on the
     * campaign's time grid. If the campaign's end lies beyond the window, it sets an alarm
     * (through VNAPSFTScheduler) for 1 s before the window's last slot, carrying the next slot
     * time as "start" so that the next call continues the grid. start <= 0 means "compute from
     * now", which addFTCampaign uses. Campaigns whose end has passed plan nothing.
     */
    void executeFTandReschedule(int id, long start) {
        Log.i("VNAPSScheduler", "executeFTandReschedule has been invoked for campaign: "+id);
        if (stopped) {
            return;
        }

        // Only logs; the lookup below is still done.
        if (!handled_ft_campaigns.containsKey(id)) {
            Log.w("VNAPSScheduler", "handled_ft_campaigns doesn't contain campaign with id "+id);
        }

        Campaign camp = handled_ft_campaigns.get(id);
        long now = System.currentTimeMillis();

        // Never run/reschedule for tests that have ended
        if (camp.end_time * 1000L > now) {

            // Figure out the next scheduling interval between *now* (or when passed the specific start) and the end of the campaign
            long interval_milliseconds = TimeUnit.SECONDS.toMillis(camp.interval);

            // Schedule windows of 10 intervals at a time
            // Implicit assumption -- that it's safe to schedule 10 intervals *after* the end of the current window of 10
            long window_start_milliseconds = (start <= 0) ? ((now - (now % interval_milliseconds)) + (camp.start_time * 1000L) % interval_milliseconds + interval_milliseconds) : start;
            // With start <= 0 the window begins on the grid of campaign start plus whole
            // intervals. Example: interval 300000, now 1000250000, campaign start 999960000: now
            // rounds down to 1000200000, the start offset is 60000, and adding one interval gives
            // 1000560000, which is start plus 2 intervals. It is never earlier than the campaign
            // start.
            window_start_milliseconds = Math.max(window_start_milliseconds, camp.start_time * 1000L);

            // Campaign is within 9 intervals of the end - just schedule up to the campaign end
            long window_end_milliseconds = Math.min(window_start_milliseconds + 9 * interval_milliseconds, camp.end_time * 1000L);

            // The window end is 9 intervals past its start, or the campaign end if sooner;
            // 1000560000 + 2700000 gives 1003260000.
            SimpleDateFormat date_formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S", Locale.getDefault());

            long iter;
            // Inclusive bounds give 10 slots in a full window; on exit iter is one interval past
            // the window end (1003560000 in the example), which becomes the next window's start.
            for (iter = window_start_milliseconds; iter <= window_end_milliseconds; iter += interval_milliseconds) {

                // Schedule everything
                String sched_time_str = date_formatter.format(new Date(iter));
                Log.i("VNAPSScheduler", "Scheduling FT test (id " + id + ") at " + sched_time_str);

                // Signal-only campaigns get a signal test
                if (camp.signal && !camp.data) {
                    // Only signal-only campaigns get a SIGNAL test; a campaign with data enabled
                    // gets just the DATA test below. Sizes are converted: max_time from seconds to
                    // milliseconds and max_data times 1024. The whole-world box makes containsLoc
                    // always match. The result of scheduleFTAction is not checked, so a slot that
                    // clashes with another field test is skipped.
                    VNAPSFTAction signal = new VNAPSFTAction(camp.omc_id == null ? -1 : camp.omc_id, camp.start_time * 1000L, camp.end_time * 1000L, SIGNAL, camp.payload_size, camp.max_time * 1000, camp.max_data * 1024, 90, -180, -90, 180, camp.id);
                    signal.execution_time = iter;
                    scheduleFTAction(signal);
                }

                // Data campaigns get a data test
                if (camp.data) {
                    VNAPSFTAction tcp_down = new VNAPSFTAction(camp.omc_id == null ? -1 : camp.omc_id, camp.start_time * 1000L, camp.end_time * 1000L, DATA, camp.payload_size, camp.max_time * 1000, camp.max_data * 1024, 90, -180, -90, 180, camp.id);
                    tcp_down.execution_time = iter;
                    scheduleFTAction(tcp_down);
                }
            }

            // Schedule to wake up after the window if we're not done
            if (window_end_milliseconds != camp.end_time * 1000L) {
                // No re-arm is needed when the window already reaches the campaign end, since
                // every remaining slot is planned.
                Intent intent = new Intent(context, VNAPSFTScheduler.class);
                // The per-campaign action keeps these PendingIntents distinct even though they
                // share request code 115, and FLAG_UPDATE_CURRENT replaces the extras of an
                // earlier one for the same campaign.
                intent.setAction(SCHEDULER_ACTION + "_" + id);
                intent.putExtra("start", iter);
                intent.putExtra("id", id);
                PendingIntent pending_intent = PendingIntent.getBroadcast(context, 115, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                ft_pending_intents.put(camp.id, pending_intent);
                AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // Waking 1 s before the window's last slot lets the next window be planned before
                // the current one runs out.
                long next_wake_time = (window_end_milliseconds - 1000);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    alarm_manager.setExact(AlarmManager.RTC_WAKEUP, next_wake_time, pending_intent);
                    Log.i("VNAPSScheduler", id + " alarm at: " + date_formatter.format(new Date(next_wake_time)));
                } else {
                    alarm_manager.set(AlarmManager.RTC_WAKEUP, next_wake_time, pending_intent);
                    Log.i("VNAPSScheduler", id + " alarm at: " + date_formatter.format(new Date(next_wake_time)));
                }
            }
        }
    }


    /**
     * Runs one SST data test about a second from now, with parameters from string preferences that
     * fall back to defaults when absent or not numeric: 10 s duration, max size 0, UDP payload
     * 512. Queued actions within the minimum gap that are not SST actions are destroyed; other SST
     * actions are left, and the new action is queued regardless.
     */
    public void executeSST(int campaign_id) {
        //Schedule only 1 action
        int MIN_TIME_BETWEEN_TESTS = context.getResources().getInteger(R.integer.MIN_TIME_BETWEEN_TESTS);
        long now = System.currentTimeMillis();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference is in seconds; it is multiplied by 1000 when the action is built.
        int duration = 10;
        try {
            duration = Integer.parseInt(prefs.getString("sst_tcp_download_time", Integer.toString(duration)));
        } catch (NumberFormatException e) {
            Log.e("SSTAction", "Bad format received from OMC using default value of duration " + e.toString());
        }

        int max_size = 0;
        try {
            max_size = Integer.parseInt(prefs.getString("sst_tcp_max_data", Integer.toString(max_size)));
        } catch (NumberFormatException e) {
            Log.e("SSTAction", "Bad format received from OMC using default value of max_size " + e.toString());
        }

        int udp_size = 512;
        try {
            udp_size = Integer.parseInt(prefs.getString("sst_udp_payload_size", Integer.toString(udp_size)));
        } catch (NumberFormatException e) {
            Log.e("SSTAction", "Bad format received from OMC using default value of udp_size " + e.toString());
        }

        VNAPSSSTAction sstAction = new VNAPSSSTAction(campaign_id, now, now, DATA, udp_size, duration * 1000, max_size,0.0, 0.0, 0.0, 0.0);
        // The 1000 ms lead keeps the time ahead of the check below in normal runs, so an alarm is
        // set.
        sstAction.execution_time = 1000 + now;

        // Debug stuff
        String execution_time_readable = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.S", Locale.getDefault()).format(new Date(sstAction.execution_time));

        // Check to see any BAD surprises in the queued test list that would prevent schedule this test
        for (VNAPSAction action : queued_actions) {
            // Same ±MIN_TIME_BETWEEN_TESTS window as scheduleFTAction, centred on now + 1 s.
            if ((action.execution_time >= sstAction.execution_time - MIN_TIME_BETWEEN_TESTS * 1000) && (action.execution_time <= sstAction.execution_time + MIN_TIME_BETWEEN_TESTS * 1000)) {
                // Non-SST tests should be dropped
                if (!(action instanceof VNAPSSSTAction)) {
                    Log.w("VNAPSScheduler", "Canceling action (id " + action + ") due to conflict with SST action.");
                    action.destroy();
                }
            }
        }

        // At this point we believe that trying to put in our SST action isn't REALLY stupid.
        queued_actions.add(sstAction);
        // Unlike scheduleAction, this path does not check stopped, so it queues and arms an alarm
        // even while the scheduler is stopped.
        if (sstAction.execution_time > System.currentTimeMillis()) {
            AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            sstAction.intent = new Intent(context, VNAPSTestExecutor.class);
            sstAction.intent.putExtra("action_id", sstAction.action_id);
            sstAction.pending_intent = PendingIntent.getBroadcast(context, sstAction.action_id, sstAction.intent, PendingIntent.FLAG_ONE_SHOT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                alarm_manager.setExact(AlarmManager.RTC_WAKEUP, sstAction.execution_time, sstAction.pending_intent);
            else
                alarm_manager.set(AlarmManager.RTC_WAKEUP, sstAction.execution_time, sstAction.pending_intent);
            Log.w("VNAPS-SCHED", "Scheduled " + sstAction.toString() + " to happen at " + execution_time_readable + " in " + (sstAction.execution_time - now) / 1000.0 + " seconds");
        } else {
            Log.w("VNAPS-SCHED", "Scheduled " + sstAction.toString() + " to happen at " + execution_time_readable + " in " + (sstAction.execution_time - now) / 1000.0 + " seconds" + " - no alarm setup because this was in the past");
        }

        return;
    }

    /**
     * Converts the server's global settings from seconds to milliseconds and re-plans the global
     * tests.
     */
    public void setGlobalScheduleValues(JSONObject payload) {
        Log.w("VNAPS", "Received new global settings from VNE: " + payload.toString());

        try {
            // signal_interval is required; when it is absent the JSONException is logged and
            // nothing changes. If a later field fails instead, the fields read before it are
            // already updated but updateGlobalSchedules is not called.
            global_signal_interval = payload.getInt("signal_interval") * 1000;

            // The optional fields default to a 10 s TCP duration, max size 0 and a 200-byte UDP
            // packet.
            global_tcp_duration = payload.has("tcp_duration") ? payload.getInt("tcp_duration") * 1000 : 10*1000;

            global_tcp_max_size = payload.has("tcp_max_size") ? payload.getInt("tcp_max_size") : 0;

            global_udp_packet_size = payload.has("udp_packet_size") ? payload.getInt("udp_packet_size") : 200;

            // Legacy split intervals that are used only when data_interval is absent.
            long tcp_interval = payload.has("tcp_interval") ? payload.getInt("tcp_interval") * 1000 : 0;
            long udp_interval = payload.has("udp_interval") ? payload.getInt("udp_interval") * 1000 : 0;

            // Example: no data_interval, tcp_interval 600 and udp_interval 300 give 900000 ms.
            global_data_interval = payload.has("data_interval") ? payload.getInt("data_interval") * 1000 : tcp_interval + udp_interval;

            updateGlobalSchedules();
        } catch (JSONException e) {
            Log.e("VNAPS", "Global scheduling problem, JSON exception caught: ", e);
        }
    }

    /**
     * Keeps exactly one armed alarm per enabled global test type and at most one new queued global
     * action. First it cancels an armed alarm whose settings changed and marks that type's queued
     * global actions stale. It destroys those and counts the future ones left, then arms missing
     * alarms and records the current settings. Finally, for a type with no future global action,
     * it adds one only if that type's alarm was just armed.
     */
    private void updateGlobalSchedules() {
        if (stopped) {
            return;
        }

        boolean destroy_signal = false;
        boolean destroy_data = false;

        Log.d("VNAPS-SCHED", "Updating global schedule intervals to be: sig=" + global_signal_interval + " data=" + global_data_interval);

        AlarmManager alarm_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // If the global signal interval changed, clear any existing pending intents
        if (global_signal_pending_intent != null && global_signal_interval != last_global_signal_interval) {
            // A change is detected only while an alarm is armed; with no alarm a new one is armed
            // below anyway, using the new interval.
            alarm_manager.cancel(global_signal_pending_intent);
            global_signal_pending_intent = null;
            destroy_signal = true;
            Log.d("VNAPS-SCHED", "Reset last global_signal_interval from " + last_global_signal_interval + " to " + global_signal_interval);
        }

        // If the global data interval changed, clear any existing pending intents
        if (global_data_pending_intent != null && (global_data_interval != last_global_data_interval ||
                global_tcp_duration != last_global_tcp_duration ||
                global_tcp_max_size != last_global_tcp_max_size ||
                global_udp_packet_size != last_global_udp_packet_size)) {
            // Any change to the data interval, TCP duration, TCP max size or UDP size counts,
            // since each of them is baked into queued DATA actions.
            alarm_manager.cancel(global_data_pending_intent);
            global_data_pending_intent = null;
            destroy_data = true;
            Log.d("VNAPS-SCHED", "Reset last global_data_interval from " + last_global_data_interval + " to " + global_data_interval);
        }

        // Save off if there are any future global actions and
        // destroy any actions that were scheduled with the now-stale intervals
        long now = System.currentTimeMillis();
        // Indexed by action type, so slots 1 (SIGNAL) and 2 (DATA) are the ones read later.
        int[] actionCount = {0, 0, 0, 0};
        synchronized (scheduling_new_actions_lock) {
            Iterator<VNAPSAction> descending_iterator = queued_actions.descendingIterator();
            while (descending_iterator.hasNext()) {

                VNAPSAction action = descending_iterator.next();
                // Global actions are the ones with campaign id 0; server, field-test and SST
                // actions keep their own ids, or -1.
                if (action.getCampaign_id() == 0) {
                    // Non-short-circuit OR; both sides are evaluated and either one marks the
                    // action stale.
                    if ((action.type == DATA && destroy_data) | (action.type == SIGNAL && destroy_signal)) {
                        action.destroy();
                    } else if (action.execution_time > now) {
                        // Past actions are not counted, so a queue holding only expired global
                        // tests still gets a new one.
                        actionCount[action.type]++;
                        Log.d("VNAPS-SCHED", "Found a scheduled future global " + type_name[action.type] +
                                " action. count is: " + actionCount[action.type]);
                    }
                }
            }
        }

        // Schedule new global actions and pending intents, if needed

            // Update or add global signal
        boolean new_signal_action = false;
        boolean new_data_action = false;
        // An interval of 0 arms nothing; for example, changing from 600000 to 0 cancels the alarm
        // and the queued signal tests above and leaves signal testing off.
        if (global_signal_interval > 0 && global_signal_pending_intent == null) {
            Intent intent = new Intent(context, VNAPSGlobalScheduler.class);
            intent.putExtra("which", "signal");
            // Fixed request codes 112 and 113 keep the signal and data alarms apart; FLAG_ONE_SHOT
            // means each fires once, and executeGlobalScheduleAndReschedule then clears the
            // reference so the next call re-arms.
            global_signal_pending_intent = PendingIntent.getBroadcast(context, 112, intent, PendingIntent.FLAG_ONE_SHOT);
            new_signal_action = true;
            Log.d("VNAPS-SCHED", "SIG pi==null, so we set a SIG pendingIntent for " + global_signal_interval + " milliseconds from now");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm_manager.setExact(AlarmManager.RTC_WAKEUP, global_signal_interval + now, global_signal_pending_intent);
            }
            else {
                alarm_manager.set(AlarmManager.RTC_WAKEUP, global_signal_interval + now, global_signal_pending_intent);
            }
        }

        // Update *or* add the global data
        if (global_data_interval > 0 && global_data_pending_intent == null) {
            Intent intent = new Intent(context, VNAPSGlobalScheduler.class);
            intent.putExtra("which", "data");
            global_data_pending_intent = PendingIntent.getBroadcast(context, 113, intent, PendingIntent.FLAG_ONE_SHOT);
            new_data_action = true;
            Log.d("VNAPS-SCHED", "DATA pi==null, so we set a DATA pendingIntent for " + global_data_interval + " milliseconds from now");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarm_manager.setExact(AlarmManager.RTC_WAKEUP, global_data_interval + now, global_data_pending_intent);
            }
            else {
                alarm_manager.set(AlarmManager.RTC_WAKEUP, global_data_interval + now, global_data_pending_intent);
            }
        }

        // Reset @lasts
        last_global_signal_interval = global_signal_interval;
        // Saved after any cancellation so the next call compares against the settings now in
        // force.
        last_global_tcp_duration = global_tcp_duration;
        last_global_tcp_max_size = global_tcp_max_size;
        last_global_data_interval = global_data_interval;
        last_global_udp_packet_size = global_udp_packet_size;

        // Reset the "next global action" if the didn't exist in the queue already
        synchronized (scheduling_new_actions_lock) {
            // Walks SIGNAL then DATA; the default branch is never reached in this range.
            for (int i = SIGNAL; i <= DATA; ++i) {
                Log.d("VNAPS-SCHED", "after global interval update, looking to see if any "+type_name[i]+" tests are defined; will create if necessary.");
                if (actionCount[i] <= 0) {
                    VNAPSAction action = null;

                    switch (i) {
                        case SIGNAL:
                            // Requiring a freshly armed alarm stops a second test from being added
                            // while an earlier alarm is still pending for that interval.
                            if (global_signal_interval > 0 && new_signal_action) {
                                action = new VNAPSAction(0, now, global_signal_interval + now, SIGNAL, 0, 0, 0, 0, 0, 0, 0);
                                Log.d("VNAPS-SCHED", "updateGlobalSched added new SIGNAL action.");
                            }
                            break;
                        case DATA:
                            if (global_data_interval > 0 && new_data_action) {
                                action = new VNAPSAction(0, now, global_data_interval + now, DATA, global_udp_packet_size, global_tcp_duration, global_tcp_max_size, 0, 0, 0, 0);
                                Log.d("VNAPS-SCHED", "updateGlobalSched added new DATA action.");
                            }
                            break;
                        default:
                            break;
                    }

                    if (action != null) {
                        scheduleAction(action);
                    }
                }
                else {
                    Log.d("VNAPS-SCHED", "updateGlobalSched sees at least one scheduled global "+type_name[i]+" test, so not creating another.");
                }
            }
        }
    }
    /**
     * Discards queued actions whose time is more than an hour past; for example, an action 3700 s
     * old gives -3700 < -3600 and is destroyed, while one 3000 s old is kept.
     */
    public void startCleaner(){

        if(queued_actions!=null){
            for ( VNAPSAction action : queued_actions) {
                long now = System.currentTimeMillis();
                // if the action has long expired, remove it
                if (((action.execution_time - now) / 1000.0) < -1 * (60*60)) {
                  // destroy() removes from the set while it is being iterated, which the
                  // concurrent set's iterator tolerates.
                  Log.w("VNAPS-EXEC", "Cleanup thread discarding action " + action.action_id + " , was " +  ((action.execution_time - now) / 1000.0) + " seconds old...");
                // remove the alarm
                    action.destroy();
                }
            }
        } else {
            Log.w("VNAPS-EXEC", "Cleanup thread skipped - queue was null." );
        }

    }

    /**
     * Synchronized with start and stop so the stopped flag and its follow-up work change together.
     */
    public synchronized boolean isRunning() {
        return !stopped;
    }
    public synchronized void start(){
        if (!isRunning()) {
            // Cleared before anything else, because the planning methods called below return early
            // while stopped is true.
            stopped = false;

            // Reloads the last ten stored field-test campaigns so their windows are planned again
            // after a restart.
            CampaignManager campaignManager = new CampaignManager(context);
            List <Campaign> campaigns = campaignManager.getLastTenCampaigns();
            for (Campaign campaign: campaigns) {

                addFTCampaign(campaign);
            }
            // Re-arms global alarms from the intervals kept in memory, which destroy() leaves
            // untouched.
            updateGlobalSchedules();
            Log.i("VNAPSScheduler", "Sheduler has been started.");
        }
    }
    public synchronized void stop() {
        if (isRunning()) {
            stopped = true;
            destroy();
            Log.i("VNAPSScheduler", "Sheduler has been stopped.");
        }
    }

    /**
     * Cancels both global alarms and every field-test window alarm, destroys every action in
     * action_map (queued or not), forgets all held campaigns and notifies the UI. Global intervals
     * and their last_ copies are kept.
     */
    private void destroy() {
        stopped = true;
        AlarmManager alarm_manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (global_signal_pending_intent != null) {
            alarm_manager.cancel(global_signal_pending_intent);
            global_signal_pending_intent = null;
        }
        if (global_data_pending_intent != null) {
            alarm_manager.cancel(global_data_pending_intent);
            global_data_pending_intent = null;
        }
        // Removing entries while iterating is allowed on the concurrent skip-list map.
        for (Map.Entry<Integer, PendingIntent> entry : ft_pending_intents.entrySet()) {
            alarm_manager.cancel(entry.getValue());
            Log.i("VNAPSScheduler", "removing intent "+String.valueOf(entry.getKey())+" "+String.valueOf(entry.getValue()));
            ft_pending_intents.remove(entry.getKey());
        }
        for (VNAPSAction action : VNAPSScheduler.action_map.values()) {
            action.destroy();
        }
        // After this a resent server campaign is no longer seen as a duplicate.
        handled_campaigns.clear();
        handled_ft_campaigns.clear();
        // Notify the notification UI layer
        Intent broadcast_that_campain_roster_has_changed = new Intent(context.getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
        context.sendBroadcast(broadcast_that_campain_roster_has_changed);
    }

    /**
     * Runs the same cleanup if the instance is ever garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        destroy();
    }

    /**
     * Ready means there is no server id yet, the campaign is finished, and either there are no
     * results or the first result has a location. The results are copied before they are
     * inspected.
     */
    private boolean campaignReadyToUpload(SSTCampaign campaign) {
        List<SSTResult> results = new ArrayList<>(campaign.results);

        return campaign.omc_id == null &&
                campaign.finished &&
                (results.size() <= 0 || (results.size() > 0 && results.get(0).has_location));
    }

    /**
     * The stored campaign is updated only when the upload does not throw.
     */
    private void reuploadSSTCampaign(SSTCampaign campaign, SSTCampaignManager campaignManager) {
        try {
            OMCManager.getInstance(context).uploadSSTCampaign(campaign);
            campaignManager.updateCampaign(campaign);
        } catch (OMCException e) {
            Log.w("VNAPSScheduler", "Error while reuploading SST campaign.", e);
        }
    }

    /**
     * An upload failure is only logged; the campaign is saved and listeners notified only if it
     * now has a server id.
     */
    private void reuploadFTCampaign(Campaign campaign, CampaignManager campaignManager) {
        try {
            OMCManager.getInstance(context).uploadFTCampaign(campaign);
        } catch (OMCException e) {
            Log.w("VNAPSScheduler", "Error while uploading FT campaign.", e);
        }
        // the upload may have assigned an OMC id
        if (campaign.omc_id != null) {
            campaignManager.updateCampaign(campaign);
            Intent broadcast_that_campaign_roster_has_changed = new Intent(context.getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
            context.sendBroadcast(broadcast_that_campaign_roster_has_changed);
        }
    }

    /**
     * Retries uploads for held field-test campaigns without a server id, then for each of the last
     * ten stored SST campaigns that campaignReadyToUpload accepts.
     */
    void reuploadCampaigns() {
        CampaignManager campaignManager = new CampaignManager(context);
        for (Map.Entry<Integer, Campaign> pair : handled_ft_campaigns.entrySet()) {
            if (pair.getValue().omc_id == null) {
                reuploadFTCampaign(pair.getValue(), campaignManager);
            }
        }

        SSTCampaignManager sstCampaignManager = new SSTCampaignManager(context);
        List<SSTCampaign> campaigns = sstCampaignManager.getLastTenCampaigns();
        for (int i = 0; i < campaigns.size(); i++) {
            SSTCampaign campaign = campaigns.get(i);
            if (campaignReadyToUpload(campaign)) {
                reuploadSSTCampaign(campaign, sstCampaignManager);
                // Only the campaign at index 0 of the returned list triggers the SST status
                // broadcast.
                if (i == 0) {
                    // notify SST status changed
                    Intent intent = new Intent(context.getResources().getString(R.string.SST_TEST_STATUS_CHANGED));
                    context.sendBroadcast(intent);
                }
            }
        }
    }
}
