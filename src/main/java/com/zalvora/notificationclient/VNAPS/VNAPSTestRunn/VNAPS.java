/*
 * Runs network measurement tests on Android and turns each run into a result JSON that is
 * uploaded, saved locally, or copied into the self-test screen. runDataTestHelper and
 * runSignalTestHelper check the pause preference, start a GPS thread and launch a
 * GuardedTestThread, which uses executeLock and the waiting counter to let only one test body run
 * at a time. A data test takes a signal report, then the TCP download and upload, then UDP latency
 * and loss runs, while a separate thread fetches a location into start_loc. The location is then
 * checked against the action's test area before finishTest uploads the result, or saves it when
 * airplane mode is on. Separately, initAPIDumper and APIExplorer use reflection to walk telephony
 * objects and send what they find to a remote log catcher.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.zalvora.notificationclient.Database.VNAPS.SSTResult;
import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.LocationHandler;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.Utils;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.ResultsUtils;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.SelfTestFragment;
import com.zalvora.vnelib.StatRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VNAPS {
    /**
     * Builds the signal report JSON that both test kinds start from, given the action type and the
     * airplane flag.
     */
    private VNAPSSignalTest signalTestHandler;
    /**
     * Fair lock held for the whole body of a test. Blocking runs queue on it in arrival order.
     * Non-blocking runs only try it and give up if it is held.
     */
    private Lock executeLock = new ReentrantLock(true);
    /**
     * Set to 1 while a blocking run is waiting for or holding executeLock, and reset to 0 when it
     * releases. Non-blocking runs refuse to start while it is nonzero, so a waiting self-test is
     * not overtaken.
     */
    private AtomicInteger waiting = new AtomicInteger(0);
    /**
     * Gives the location fix through getLoc and starts the time-limited GPS thread used by both
     * helpers.
     */
    private VNAPSLocation locationListener;
    /**
     * Written by the location thread and read by the test thread only after join. Null means no
     * fix was obtained.
     */
    private JSONObject start_loc;
    /**
     * Download rate in bits per second from the last successful runTCP. Float.MAX_VALUE marks that
     * no rate was measured, so processDataTest leaves "bps" out.
     */
    private float bps;
    private Context context;
    /**
     * Static, so every instance registers the same listener. Each callback dumps the received
     * object three levels deep and sends the dump only if at least one class entry was added.
     */
    private static final PhoneStateListener debug_api_dump_listener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if(signalStrength != null) {
                JSONObject obj = new JSONObject();
                APIExplorer.accumulateClassDumps(obj, signalStrength.getClass(), signalStrength, 3);
                if(obj.length() > 0) {
                    Log.d("VAPIDUMP", "Sending " + obj.length() + " entries to the server");
                    Log.sendJSONToRemoteLogCatcher(obj);
                }
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            if(location != null) {
                JSONObject obj = new JSONObject();
                APIExplorer.accumulateClassDumps(obj, location.getClass(), location, 3);
                if(obj.length() > 0) {
                    Log.d("VAPIDUMP", "Sending " + obj.length() + " entries to the server");
                    Log.sendJSONToRemoteLogCatcher(obj);
                }
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            if(cellInfo != null) {
                JSONObject obj = new JSONObject();
                // Every cell info element is dumped into the same object. Entries are keyed by
                // class name, so several cells of one class give a single entry.
                for(int i = 0; i < cellInfo.size(); i++)
                    APIExplorer.accumulateClassDumps(obj, cellInfo.get(i).getClass(), cellInfo.get(i), 3);
                if(obj.length() > 0) {
                    Log.d("VAPIDUMP", "Sending " + obj.length() + " entries to the server");
                    Log.sendJSONToRemoteLogCatcher(obj);
                }
            }
        }
    };

    LocationHandler location_handler;
    /**
     * Statics are overwritten from resources on every construction, so all instances share the
     * last values read. The location listener is created after that read.
     */
    public VNAPS(Context context) {
        Log.d("VNAPS", "Creating SigStrengthReporter");
        this.context = context;
        signalTestHandler = new VNAPSSignalTest(context);
        initStaticVariables(context);
        locationListener = new VNAPSLocation(this.context);
    }

    /**
     * Sample window in ms, read buffer size in bytes, and number of parallel download connections.
     * initStaticVariables replaces all of these from resources.
     */
    private static int SPEEDTEST_SAMPLE_INTERVAL = 250;
    private static int SPEEDTEST_BUFFER_SIZE = 1024 * 8;
    private static int CONCURRENT_CONNECTIONS = 4;
    /**
     * Overwritten by initStaticVariables in the constructor before any test on an instance can
     * run.
     */
    private static String SPEEDTEST_BIN_URL = "http://omc.example/blob.bin.gz";

    private void initStaticVariables(Context context)
    {
        SPEEDTEST_BIN_URL = "http://" +
                context.getResources().getString(R.string.speedtest_host)
                + ":" + context.getResources().getString(R.string.speedtest_tcp_port)
                + "/" + "speedtest";

        // Integer.parseInt throws NumberFormatException if a resource is not a plain integer, and
        // that exception escapes the constructor.
        SPEEDTEST_SAMPLE_INTERVAL = Integer.parseInt(context.getResources().getString(R.string.speedtest_sample_interval));
        SPEEDTEST_BUFFER_SIZE = Integer.parseInt(context.getResources().getString(R.string.speedtest_buffer_size));
        CONCURRENT_CONNECTIONS = Integer.parseInt(context.getResources().getString(R.string.speedtest_concurrent_connections));
    }


    /**
     * Walks an object's class, superclasses, field values and zero-argument getters by reflection
     * and records each class it visits as a JSON entry.
     */
    private static final class APIExplorer {

        /**
         * Static for the life of the process. Once a canonical name is here, that class is never
         * dumped again, by any caller or listener callback.
         */
        static HashMap<String, Boolean> processedClasses = new HashMap<>();
        /**
         * Matched with indexOf(...) == 0, so these are prefixes. A matching class is recorded as
         * processed but gets no entry, and its superclass is not walked.
         */
        final static String[] blacklist = { "com.android.dex.", "android.app.", "android.content.", "android.graphics.", "android.os.", "android.util.",
                "dalvik", "java.", "byte.", "byte", "char", "char", "double", "float", "int", "short", "long", "void"
        };
        /**
         * depth is the number of value hops still allowed. Field and getter values are followed at
         * depth - 1, while list elements and superclasses keep the same depth. With depth 3,
         * values are followed from the root to its values and then to their values.
         */
        static void accumulateClassDumps(JSONObject storage, Class<?> cls, Object instance, int depth) {
            if(cls == null || instance == null || depth <= 0)
                return;
            try {
                // If instance is not a List, the cast throws ClassCastException and the catch
                // skips this step. A list has each element dumped at the same depth before its own
                // class is handled.
                for (Object o : (List<Object>)instance) {
                    Log.d("VAPIDUMP", "Iterating over list: " + instance.getClass().getSimpleName() + " of " + o.getClass().getSimpleName());
                    accumulateClassDumps(storage, o.getClass(), o, depth);
                }
            } catch (Exception e) {
                // cast to list failed, ignore this
            }
            try {
                // getCanonicalName returns null for anonymous and local classes, so those are
                // skipped entirely.
                String class_name = cls.getCanonicalName();
                if (class_name == null || processedClasses.containsKey(class_name))
                    return;

                // Marked before recursion starts, so a cycle of references back to this class
                // stops at the containsKey check.
                processedClasses.put(class_name, true);
                for (String blacklist_prefix : blacklist) {
                    if (class_name.indexOf(blacklist_prefix) == 0) {
                        processedClasses.put(class_name, true);
                        // ignores super class
                        return;
                    }
                }
                JSONObject ret = new JSONObject();

                ret.put("class", cls.getSimpleName());
                ret.put("class_canonical", cls.getCanonicalName());

                // The superclass is dumped against the same instance at the same depth, giving one
                // entry per level of the hierarchy. The walk stops at a blacklisted prefix, for
                // example java.lang.Object matches "java.".
                Class<?> parent = cls.getSuperclass();
                if (parent != null) {
                    ret.put("inherits", parent.getSimpleName());
                    ret.put("inherits_canonical", parent.getCanonicalName());
                    accumulateClassDumps(storage, parent, instance, depth);
                }

                JSONObject fields = new JSONObject();
                // collect fields
                Field[] mFields = cls.getDeclaredFields();
                for (Field mField : mFields) {
                    mField.setAccessible(true);
                    JSONObject field = new JSONObject();
                    field.put("name", mField.getName());
                    field.put("type", mField.getType().getSimpleName());
                    field.put("type_canonical", mField.getType().getCanonicalName());

                    try {
                        // A null value throws on toString. The catch logs it and keeps the field
                        // entry with no "value".
                        Object v = mField.get(instance);
                        field.put("value", v.toString());
                        // Recursion follows the value's runtime class, not the field's declared
                        // type.
                        accumulateClassDumps(storage, v.getClass(), v, depth - 1);
                    } catch (Exception e) {
                        android.util.Log.d("VAPIDUMP", "Could not get Field `" + mField.getName() + "`.", e);
                    }

                    fields.put(mField.getName(), field);
                }
                ret.put("fields", fields);

                // collect methods
                JSONArray methods = new JSONArray();
                // getMethods lists public methods including inherited ones, so each class entry
                // repeats the public methods of its ancestors.
                Method[] mMethods = cls.getMethods();
                for (Method mMethod : mMethods) {
                    mMethod.setAccessible(true);
                    JSONObject method = new JSONObject();
                    method.put("name", mMethod.getName());
                    method.put("generic_string", mMethod.toGenericString());


                    JSONArray parameters = new JSONArray();
                    JSONArray parameters_canonical = new JSONArray();
                    Class<?>[] parameter_types = mMethod.getParameterTypes();
                    for(Class<?> parameter_type: parameter_types) {
                        parameters.put(parameter_type.getSimpleName());
                        parameters_canonical.put(parameter_type.getCanonicalName());
                    }

                    method.put("parameters", parameters);
                    method.put("parameters_canonical", parameters_canonical);

                    try {
                        method.put("return_type", mMethod.getReturnType().getCanonicalName());
                    } catch(Exception e) {
                    }

                    try {
                        // Only zero-argument methods whose name starts with "get" are invoked. A
                        // null result throws on toString and is logged by the catch. A primitive
                        // return type has a name such as int, which is blacklisted, so it is not
                        // walked.
                        if(mMethod.getName().indexOf("get") == 0 && parameters.length() == 0) {
                            Object ret_value = mMethod.invoke(instance);
                            method.put("return_value", ret_value.toString());
                            accumulateClassDumps(storage, mMethod.getReturnType(), ret_value, depth - 1);
                        }
                    } catch(Exception e) {
                        android.util.Log.d("VAPIDUMP", "Could not get Method `" + mMethod.getName() + "`.", e);
                    }

                    methods.put(method);
                }

                ret.put("methods", methods);
                // An entry is stored only after all fields and methods are gathered. If anything
                // above throws, the class stays marked in processedClasses but has no entry.
                storage.put(class_name, ret);
            } catch (Exception e) {
                Log.e("VAPIDUMP", "Error accumulating class dumps", e);
            }
        }
    }

    /**
     * Stamps the result with latitude and longitude 0 through ResultsUtils, then uploads it for
     * the FT action. On a JSONException nothing is uploaded.
     */
    private void saveAndUploadFTPointWithoutLoc(JSONObject res, VNAPSScheduler.VNAPSFTAction action)
    {
        try {
            JSONObject resWithLoc = new JSONObject(ResultsUtils.addLocationToJson(res.toString(), 0, 0));
            VNAPSUploader uploader = new VNAPSUploader(context);
            uploader.uploadResults(resWithLoc, action);
        }
        catch(JSONException e) {

        }
    }

    /**
     * Saves the SST point under its campaign id through the uploader, then opens the dialog that
     * asks the user for a location.
     */
    private void saveSSTPointWithoutLoc(JSONObject res, VNAPSScheduler.VNAPSSSTAction action, boolean receivedPushWithLocation)
    {
        int campaign_id = action.sst_cam_id;
        new VNAPSUploader(context).preparePointToSave(res, campaign_id, true, receivedPushWithLocation);

        SelfTestFragment.displayDialogForRequestLocation();
    }

    /**
     * The trailing flag is optional. Omitting it or passing false behaves the same, and only true
     * stops an FT result from being uploaded. For an action that is neither FT nor SST, nothing is
     * saved, so a null res is never used.
     */
    private void savePointWithoutLoc(JSONObject res, VNAPSScheduler.VNAPSAction action, boolean... sstResultsOnly)
    {
        boolean shouldSaveOnlySSTresults = (sstResultsOnly.length > 0 && sstResultsOnly[0]);

        if (action instanceof VNAPSScheduler.VNAPSFTAction && !shouldSaveOnlySSTresults)
        {
            saveAndUploadFTPointWithoutLoc(res, (VNAPSScheduler.VNAPSFTAction)action);
        }
        else if(action instanceof VNAPSScheduler.VNAPSSSTAction)
        {
            saveSSTPointWithoutLoc(res, (VNAPSScheduler.VNAPSSSTAction)action, false);
        }
    }


    private void saveLocationInfo(JSONObject loc, VNAPSScheduler.VNAPSAction action)
    {
        // Only self-test results are touched. The location thread calls this first with null,
        // marking the result as having no location, and again with whatever getLoc returned.
        if(action instanceof VNAPSScheduler.VNAPSSSTAction) {
            SSTResult res = SelfTestFragment.getCurrentResult();
            try {
                if(loc != null) {
                    // A missing lat or lon key becomes 0 while has_location is still set to true.
                    res.latitude = loc.has("lat") ? loc.getDouble("lat") : 0;
                    res.longitude = loc.has("lon") ? loc.getDouble("lon") : 0;
                    res.has_location = true;
                }
                else
                    res.has_location = false;

                // The TCP speeds and upload status are reset each time this runs, so a later
                // saveTCPInfo must follow to fill in measured speeds.
                res.tcp_speed = -2;
                res.tcp_up_speed = -2;
                res.upload_status = false;
            } catch(JSONException ignored) {

            }
            SelfTestFragment.setCurrentResult(res);
        }
    }

    /**
     * Updates only the directions present. runTCP calls this once with "down" only and again after
     * "up" is added.
     */
    private void saveTCPInfo(JSONObject tcp, VNAPSScheduler.VNAPSAction action)
    {
        if(action instanceof VNAPSScheduler.VNAPSSSTAction) {
            SSTResult res = SelfTestFragment.getCurrentResult();
            try {
                // getLong on a fractional "bps" value truncates it to whole bits per second.
                if(tcp.has("down"))
                    res.tcp_speed = tcp.getJSONObject("down").getLong("bps");
                if(tcp.has("up"))
                    res.tcp_up_speed = tcp.getJSONObject("up").getLong("bps");
            } catch(JSONException ignored) {

            }
            SelfTestFragment.setCurrentResult(res);
        }
    }

    /**
     * Expects the whole test result, which holds a "udp" object with "down" inside.
     * processDataTest passes resultJSON here, not the bare UDP object. Missing fields default to 0
     * or an empty string.
     */
    private void saveUDPInfo(JSONObject udp, VNAPSScheduler.VNAPSAction action)
    {
        if(action instanceof VNAPSScheduler.VNAPSSSTAction) {
            SSTResult res = SelfTestFragment.getCurrentResult();
            try {
                if(udp.has("udp")) {
                    if(udp.getJSONObject("udp").has("down")) {
                        JSONObject udp_down = udp.getJSONObject("udp").getJSONObject("down");
                        res.latency = udp_down.has("avg_latency") ? udp_down.getDouble("avg_latency") : 0;
                        res.packet_lost = udp_down.has("lost") ? udp_down.getString("lost") : "";
                        res.jitter = udp_down.has("jitter") ? udp_down.getString("jitter") : "";
                        res.out_of_order = udp_down.has("out_of_order") ? udp_down.getString("out_of_order") : "";
                    }
                }
            } catch(JSONException ignored) {

            }
            SelfTestFragment.setCurrentResult(res);
        }
    }

    /**
     * Copies operator names, a representative signal level, Wi-Fi details and the report time from
     * the signal report into the current self-test result.
     */
    private void saveSignalSSTInfo(JSONObject sig_info, VNAPSScheduler.VNAPSAction action)
    {
        if(action instanceof VNAPSScheduler.VNAPSSSTAction) {
            SSTResult res = SelfTestFragment.getCurrentResult();
            try {

                if(sig_info.has("network")) {
                    JSONObject network = sig_info.getJSONObject("network");
                    res.sim_2 = network.has("sim_operator_name") ? network.getString("sim_operator_name") : "";
                    res.network_2 = network.has("network_operator_name") ? network.getString("network_operator_name") : "";


                } else {
                    res.sim_2 = "";
                    res.network_2 = "";
                }
                // setDbmValue is called only when "cell_info" is present, so without it the
                // displayed value is left as it was.
                if (sig_info.has("cell_info")) {
                    JSONArray cell_info = sig_info.getJSONArray("cell_info");
                    boolean hasLTE = false;
                    boolean hasCDMA = false;
                    int dbmValue = 0;
                    try {
                        for(int i = 0; i < cell_info.length(); i++)
                        {
                            JSONObject info = cell_info.getJSONObject(i);
                            String network_type = info.getString("type");
                            // An LTE entry always sets dbmValue, so the last LTE entry wins. A GSM
                            // or WCDMA value is used only from the first entry. Example: [gsm dbm
                            // "-85", lte rsrp -100] gives -100 with hasLTE true, and [gsm dbm
                            // "-85"] alone gives -85.
                            if (network_type.equals("lte") || network_type.equals("lte-disconnected")) {
                                hasLTE = true;
                                dbmValue = info.has("lte_rsrp") ? info.getInt("lte_rsrp") : 0;
                            }
                            if(i == 0 && (network_type.equals("wcdma") || network_type.equals("gsm")))
                            {
                                // Here "dbm" is read as a string and parsed, unlike lte_rsrp and
                                // the top-level dbm, which are read with getInt.
                                dbmValue = info.has("dbm") ? Integer.parseInt(info.getString("dbm")) : 0;
                            }
                            if (network_type.equals("cdma"))
                                hasCDMA = true;
                        }
                        // A CDMA-only list takes the report's top-level dbm instead of a per-cell
                        // value.
                        if(hasCDMA && !hasLTE)
                            dbmValue = sig_info.has("dbm") ? sig_info.getInt("dbm") : 0;
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }
                    SelfTestFragment.setDbmValue(dbmValue, hasLTE);
                }

                if(sig_info.has("wifi")) {
                    JSONObject wifiDetails = sig_info.getJSONObject("wifi");
                    WifiInfoDatabase wifi = new WifiInfoDatabase();
                    wifi.ssid = wifiDetails.has("ssid") ? wifiDetails.getString("ssid") : "";
                    wifi.strength = wifiDetails.has("strength") ? wifiDetails.getInt("strength") : 0;
                    SelfTestFragment.setWifiInfo(wifi);
                }

                // Set last inside the try, so a parse error above leaves datetime unchanged.
                res.datetime = sig_info.has("time") ? sig_info.getString("time") : "";
            } catch(JSONException e) {
                Log.e("VNAPS", "Exception parsing signal info");
            }
            // Outside the try, so these resets happen even when parsing failed.
            res.tcp_speed = -2;
            res.tcp_up_speed = -2;
            res.upload_status = false;
            // Reads the shared field, so the result is marked as having no location whenever no
            // fix has been stored yet.
            if(start_loc == null)
                res.has_location = false;
            SelfTestFragment.setCurrentResult(res);
        }
    }

    /**
     * A null action counts as inside the area, and otherwise the action's own containsLoc decides.
     */
    private boolean isLocationInTestedArea(VNAPSScheduler.VNAPSAction action, JSONObject start_loc)
    {
        return action == null || action.containsLoc(start_loc);
    }

    /**
     * Subclasses supply successLock, the test body run under executeLock, and failLock, the
     * refusal path. blocking must be set before start, because run reads it once.
     */
    abstract class GuardedTestThread extends Thread {

        public abstract void failLock();
        public abstract void successLock();
        boolean blocking = false;

        @Override
        public void run() {
            if(blocking) runBlocking();
            else runNonBlocking();
        }

        private void runBlocking() {
            // compareAndSet claims the single waiting slot. A second blocking run arriving while
            // the slot is taken calls failLock at once instead of queuing behind the first.
            if(waiting.compareAndSet(0, 1)) {
                executeLock.lock();
                try {
                    successLock();
                }
                finally {
                    executeLock.unlock();
                    // Cleared only after the unlock, so non-blocking runs keep backing off until
                    // the blocking run has fully finished.
                    waiting.set(0);
                }
            }
            else {
                failLock();
            }
        }
        private void runNonBlocking() {
            if(waiting.get() > 0) {
                failLock();
            }
            else if(executeLock.tryLock()) {
                try {
                    successLock();
                }
                finally {
                    executeLock.unlock();
                }
            }
            else {
                failLock();
            }
        }
    }


    private void runDataTest(final VNAPSScheduler.VNAPSAction action, final Thread gps_thread)
    {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running through the location wait and the network
        // tests. The finally block releases it on every path.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "vnaps-signal-test");
        wl.acquire();
        // Clears values from the previous run so that "bps" and the location reflect only this
        // run.
        bps = Float.MAX_VALUE;
        start_loc = null;
        JSONObject resultJSON;
        try {
            SelfTestFragment.changeStatusString("Requesting Location", action);
            Log.i("Vnaps", "Requesting Location");
            Thread locThread = createLocationThread(action);
            locThread.start();
            boolean isAirplane = isAirplaneOnAndWifiOff();

            // An OMC run waits for the location first and measures only if the fix is inside the
            // area. FT and SST runs measure while the location is being fetched and check it
            // afterwards, so their measurements are kept even without a usable fix.
            if(isOMCTest(action)) {

                locThread.join();
                // The GPS thread is no longer needed once the location thread has joined.
                gps_thread.interrupt();

                if(verifyLocation(start_loc, action, null)) {
                    resultJSON = processDataTest(action, isAirplane);
                    resultJSON.put("loc", start_loc);
                    finishTest(action, resultJSON, isAirplane);
                }
            } else {
                resultJSON = processDataTest(action, isAirplane);
                locThread.join();
                gps_thread.interrupt();

                // start_loc may be null here. With Android's org.json, putting null removes the
                // "loc" key.
                resultJSON.put("loc", start_loc);
                if(verifyLocation(start_loc, action, resultJSON))
                    finishTest(action, resultJSON, isAirplane);
            }

        } catch(Exception e) {
            Log.e("VNAPS", "Exception while running DATA test: " + e.toString());
            // Only self-test runs report the exception to the self-test listeners.
            if(action instanceof VNAPSScheduler.VNAPSSSTAction)
                Utils.notifyAboutSSTtestChange(context, 2, true, "Exception while running data test");

            gps_thread.interrupt();
        } finally {
            wl.release();
        }
    }

    private boolean isAirplaneOnAndWifiOff()
    {
        // An enabled or enabling Wi-Fi radio counts as not being in airplane mode, whatever the
        // airplane setting says.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            int state = wifiManager.getWifiState();
            if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED)
                return false;
        }
        // Before API 17 the airplane flag is read from Settings.System, and from API 17 on from
        // Settings.Global.
        int on_api17 = Build.VERSION.SDK_INT < 17 ? 0 :  1;
        boolean airplaneOn = (on_api17 == 1 ? Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) : Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)) != 0;
        return airplaneOn;
    }

    private int getActionType(VNAPSScheduler.VNAPSAction action)
    {
        // Any action that is neither SST nor FT, including null, is reported as OMC.
        if(action instanceof VNAPSScheduler.VNAPSSSTAction)
            return VNAPSScheduler.ACTION_TYPE_SST;
        else if(action instanceof VNAPSScheduler.VNAPSFTAction)
            return VNAPSScheduler.ACTION_TYPE_FT;
        return VNAPSScheduler.ACTION_TYPE_OMC;
    }

    /**
     * The thread is returned unstarted. Its first call marks the self-test result as having no
     * location, so the screen shows no location until getLoc returns and the second call records
     * the fix.
     */
    private Thread createLocationThread(final VNAPSScheduler.VNAPSAction action)
    {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                saveLocationInfo(null, action);
                start_loc = locationListener.getLoc();
                saveLocationInfo(start_loc, action);
            }
        });
    }

    /**
     * Returns true only when a fix exists and lies in the action's area. Otherwise it posts a
     * stat, shows a status and saves the result without location. For OMC runs resultJSON is null,
     * and savePointWithoutLoc does nothing for them.
     */
    private boolean verifyLocation(JSONObject start_loc, VNAPSScheduler.VNAPSAction action, JSONObject resultJSON)
    {
        if(start_loc == null) {
            Log.w("VNAPS", "Not running DATA test: failed to obtain location");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_UDP_DOWN_ABORTED_NO_LOCATION, 1);
            SelfTestFragment.changeStatusString("Test completed without valid location available - enter manually?", action);

            savePointWithoutLoc(resultJSON, action);
            if(action instanceof VNAPSScheduler.VNAPSSSTAction)
                Utils.notifyAboutSSTtestChange(context, 0, false, "");

        }
        else if(!isLocationInTestedArea(action,start_loc)) {
            Log.i("VNAPS", "Not running DATA test, was outside of the test area");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_UDP_DOWN_ABORTED_OUT_OF_AREA, 1);
            SelfTestFragment.changeStatusString("Test completed without valid location available - enter manually?", action);

            // Passing false still lets an FT result upload, the same as the two-argument call
            // above.
            savePointWithoutLoc(resultJSON, action, false);

            if(action instanceof VNAPSScheduler.VNAPSSSTAction)
                Utils.notifyAboutSSTtestChange(context, 2, false, "");
        }
        else
            return true;
        return false;
    }

    /**
     * Collects the signal report first, then the TCP download and upload, then the UDP runs. In
     * airplane mode with Wi-Fi off only the signal report is returned.
     */
    private JSONObject processDataTest(VNAPSScheduler.VNAPSAction action, boolean isAirplane)
        throws JSONException
    {
        SelfTestFragment.changeStatusString("Requesting Wireless Signal information", action);
        JSONObject resultJSON = signalTestHandler.getSignalReport(getActionType(action), isAirplane);

        saveSignalSSTInfo(resultJSON, action);
        SelfTestFragment.changeStatusString("Running Download Speed Test", action);

        JSONObject tcpJSON;
        if(!isAirplane) {
            // A failed or too-short download returns null, so the result gets no "tcp" key.
            if((tcpJSON = runTCP(action)) != null)
                resultJSON.put("tcp", tcpJSON);

            SelfTestFragment.changeProgressBars(true, false, 0, 0, false);
            SelfTestFragment.changeProgressBars(false, true, 0, 8, false);
            SelfTestFragment.changeStatusString("Measuring Jitter and Latency", action);
            // The variable is reused for the UDP result. A null result means no run received any
            // packet, and the "udp" key is left out.
            if ((tcpJSON = runUDPHelper(action)) != null) {
                resultJSON.put("udp", tcpJSON);
                saveUDPInfo(resultJSON, action);
            }
            SelfTestFragment.changeProgressBars(true, false, 0, 0, false);
        }

        // bps changes from its sentinel only when runTCP reached its averaging step.
        if(bps != Float.MAX_VALUE) {
            resultJSON.put("bps", bps);
        }
        SelfTestFragment.changeStatusString("Tests complete, still awaiting location", action);

        return resultJSON;
    }

    /**
     * Null counts as an OMC test too.
     */
    private boolean isOMCTest(VNAPSScheduler.VNAPSAction action)
    {
        return !(action instanceof VNAPSScheduler.VNAPSFTAction) && !(action instanceof VNAPSScheduler.VNAPSSSTAction);
    }

    /**
     * Results from airplane mode are saved through preparePointToSave rather than uploaded.
     */
    private void saveAirplaneMode(VNAPSScheduler.VNAPSAction action, JSONObject resultJSON)
    {
        savePointAirplaneMode(resultJSON, action, true);
        SelfTestFragment.changeStatusString("Test was executed in airplane mode", action);
    }

    private void savePointAirplaneMode(JSONObject res, VNAPSScheduler.VNAPSAction action, boolean receivedPushWithLocation)
    {
        int campaign_id = getCampaignId(action);
        new VNAPSUploader(context).preparePointToSave(res, campaign_id, true, receivedPushWithLocation);
    }

    /**
     * SST actions carry their own campaign id field, and other actions supply theirs through
     * getCampaign_id.
     */
    private int getCampaignId(VNAPSScheduler.VNAPSAction action)
    {
        if(action instanceof VNAPSScheduler.VNAPSSSTAction)
            return ((VNAPSScheduler.VNAPSSSTAction)action).sst_cam_id;
        else
            return action.getCampaign_id();
    }

    /**
     * Uploads the result, then gives the action's OMC-id update thread up to one second. wait
     * needs the monitor, hence the synchronized block, and it returns after the timeout even
     * without a notify.
     */
    private void sendResultToOmc(VNAPSScheduler.VNAPSAction action, JSONObject resultJSON)
    {

        SelfTestFragment.changeStatusString("Sending results", action);
        VNAPSUploader uploader = new VNAPSUploader(context);
        uploader.uploadResults(resultJSON, action);

        if(action != null && action.updateOMCidThread != null)
        {
            try {
                synchronized (action.updateOMCidThread){
                    action.updateOMCidThread.wait(1000);
                }
            } catch (InterruptedException e) {
                Log.w("VNAPS", "Haven't been able to update OMC id of FT campaign.");
            }
        }

        SelfTestFragment.changeStatusString("Test completed", action);
    }

    private void finishTest(VNAPSScheduler.VNAPSAction action, JSONObject resultJSON, boolean isAirplane)
    {

        // Airplane mode decides between saving locally and uploading.
        if(isAirplane) {
            saveAirplaneMode(action, resultJSON);
        }
        else {
            sendResultToOmc(action, resultJSON);
        }
    }

    /**
     * The pause preference only stops OMC actions. FT and SST actions run whether or not
     * background testing is paused.
     */
    void runDataTestHelper(final VNAPSScheduler.VNAPSAction action)
    {

        if(isPaused(context) && !(action instanceof VNAPSScheduler.VNAPSFTAction) && !(action instanceof VNAPSScheduler.VNAPSSSTAction))
        {
            Log.w("VNAPS", "Not running DATA test, manually paused.");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_UDP_DOWN_ABORTED_CAMPAIGN_PAUSED, 1);
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_ABORTED_CAMPAIGN_PAUSED, 1);
        }
        else {
            // GPS is started before the lock is tried, so it runs even if the test is then
            // refused.
            final Thread gps_thread = locationListener.startGPSFor150Seconds();

            GuardedTestThread thread = new GuardedTestThread() {

                @Override
                public void failLock() {
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_UDP_DOWN_TEST_ABORTED_ALREADY_RUNNING, 1);
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_TEST_ABORTED_ALREADY_RUNNING, 1);
                    Log.w("VNAPS", "Another test is currently ongoing, refusing to run DATA test");
                    if(action instanceof VNAPSScheduler.VNAPSSSTAction)
                        Utils.notifyAboutSSTtestChange(context, 0, true, "Another test is currently ongoing, refusing to run DATA test");
                }

                @Override
                public void successLock() {
                    runDataTest(action, gps_thread);
                }
            };
            // Self-tests wait for a running test to finish, while scheduled tests are refused when
            // another test is busy.
            if(action instanceof VNAPSScheduler.VNAPSSSTAction)
                thread.blocking = true;

            thread.start();
        }
    }
    private JSONObject runTCP(final VNAPSScheduler.VNAPSAction action) {
        // Duration is at least 1000 ms. A negative byte cap becomes 0, which maxSizeExceeded
        // treats as no cap. The progress bar then tracks time when there is no cap and bytes when
        // there is one.
        int duration =  (action.tcp_duration < 1000) ? 1000 : action.tcp_duration;
        int max_size =  (action.tcp_max_size  < 0) ?    0    : action.tcp_max_size;

        SelfTestFragment.changeProgressBars(false, true, 0, max_size == 0 ? duration : max_size, max_size == 0);
        Log.e("VNAPS", (max_size == 0) ? Integer.toString(duration) : Integer.toString(max_size) + " " + Boolean.toString(max_size == 0));
        Log.i("VNAPS", "TCP max size is: " + Integer.toString(max_size));
        JSONObject tcp = new JSONObject();

        try {
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTEST_STARTED, 1);
            Log.w("VNAPS", "Starting actual TCP Download now.");
            // Reader threads push the length of each chunk they read, and put blocks while 4096
            // lengths are still unconsumed.
            final BlockingQueue<Integer> queue = new ArrayBlockingQueue<Integer>(4096);
            // A mutable holder lets the reader threads see the running total. Only the collector
            // loop below adds to it.
            final class IntContainer {
                public int bytes = 0;
            }

            final IntContainer total_read = new IntContainer();

            // The reader threads are never joined. The collector stops on its own limits, and each
            // reader stops on end of stream, on its own timer, or when it sees the shared total
            // over the cap.
            for(int connection = 0; connection < CONCURRENT_CONNECTIONS; connection++) {
                final int readTimeout = duration;
                final int maxBytes = max_size;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            URL url = new URL(SPEEDTEST_BIN_URL);
                            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                            final String SPEEDTEST_SECRET = VNAPS.this.context.getResources().getString(R.string.speedtest_secret);
                            final Integer SPEEDTEST_SECRET_TIME_WINDOW = Integer.parseInt(VNAPS.this.context.getResources().getString(R.string.speedtest_secret_time_window));
                            // The header value is the MD5 hex of the current time-window index, a
                            // space and the configured secret. The index is epoch seconds divided
                            // by the window length, so with a 60 s window it changes once a
                            // minute.
                            urlConnection.setRequestProperty("x-password", md5sum(((System.currentTimeMillis() / 1000) / SPEEDTEST_SECRET_TIME_WINDOW) + " " + SPEEDTEST_SECRET));

                            byte[] buffer = new byte[SPEEDTEST_BUFFER_SIZE];
                            try {
                                // The same duration limits each read, so a stalled connection
                                // throws after that many ms and is counted as a stream exception.
                                urlConnection.setReadTimeout(readTimeout);
                                urlConnection.setUseCaches(false);

                                InputStream s = urlConnection.getInputStream();
                                long t0 = System.currentTimeMillis();

                                while(true) {
                                    int len = s.read(buffer);
                                    if(len > -1) {
                                        queue.put(len);
                                        long t1 = System.currentTimeMillis();
                                        if(maxSizeExceeded(maxBytes, total_read.bytes)) {
                                            Log.i("VNAPS", "Download limit exceeded, terminating download, " + total_read.bytes);
                                            break;
                                        } else if(maxTimeExceeded(t0, t1, readTimeout)) {
                                            break;
                                        }
                                    } else
                                        break;
                                }
                            } catch(Exception e) {
                                Log.e("VNAPS", "TCP Download - Exception caught" + e.toString());
                                VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTEST_THREAD_STREAM_EXCEPTION, 1);
                            } finally {
                                urlConnection.disconnect();
                            }

                        } catch(Exception e) {
                            Log.e("VNAPS", "Exception caught" + e.toString());
                            VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTEST_THREAD_URL_EXCEPTION, 1);
                        }
                    }
                }).start();
            }

            ArrayList<Float> samples = new ArrayList<Float>();
            int progress_read = 0;
            long t_progress_start = System.currentTimeMillis();
            long t_progress_sample_start = t_progress_start;
            long t_progress_cur = t_progress_start;

            // Each poll waits at most one sample interval. When more than one interval has passed,
            // the bytes gathered since the last sample become a bytes-per-second sample. Example:
            // 60000 bytes over 300 ms gives 60000 / 300 * 1000 = 200000.
            while(true) {
                SelfTestFragment.changeProgressBars(true, true, total_read.bytes, max_size == 0 ? duration : max_size, max_size == 0);
                Integer len = queue.poll(SPEEDTEST_SAMPLE_INTERVAL, TimeUnit.MILLISECONDS);
                if(len != null) {
                    progress_read += len;
                    total_read.bytes += len;
                }

                t_progress_cur = System.currentTimeMillis();
                if((t_progress_cur - t_progress_sample_start) > SPEEDTEST_SAMPLE_INTERVAL) {
                    long t_progress_sample_diff = t_progress_cur - t_progress_sample_start;
                    samples.add((progress_read / (float)t_progress_sample_diff) * 1000.f);

                    t_progress_sample_start = t_progress_cur;
                    progress_read = 0;
                }

                // The byte check comes before the time check, and both use the collector's own
                // start time.
                if(maxSizeExceeded(max_size, total_read.bytes)) {
                    Log.d("VNAPS", "Byte limit exceeded, terminating collection, " + total_read.bytes);
                    break;
                } else if(maxTimeExceeded(t_progress_start, t_progress_cur, duration)) {
                    break;
                }
            }

            // The partial window at the end is added as a final sample when any time has passed
            // since the last one.
            long t_progress_sample_diff = t_progress_cur - t_progress_sample_start;
            if(t_progress_sample_diff > 0)
                samples.add((progress_read / (float)t_progress_sample_diff) * 1000.f);

            // More than 10 samples are needed. Each sample spans over one interval, so at 250 ms
            // the download must last roughly 2.5 s or more to qualify.
            if(samples.size() > 10) {
                try {
                    JSONArray samples_json = new JSONArray();
                    for (Float f : samples) {
                        samples_json.put(f);
                    }
                    // samples_json was filled before sorting, so the uploaded samples keep their
                    // time order while the average uses the sorted list.
                    Collections.sort(samples);

                    // A trimmed mean drops the lowest 30% and highest 10% of samples. With 20
                    // samples, sidx = 6 and eidx = 18, so indices 6 to 17 are averaged. With 11
                    // samples, indices 4 to 8 are averaged.
                    int sidx = (int) Math.ceil(samples.size() * .30);
                    int eidx = (int) Math.floor(samples.size() * .9);

                    float sum = 0;
                    for (int idx = sidx; idx < eidx; idx++)
                        sum += samples.get(idx);
                    float avg = sum / (eidx - sidx);

                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTEST_COMPLETE, 1);

                    JSONObject down = new JSONObject();
                    down.put("threads", CONCURRENT_CONNECTIONS);
                    down.put("samples", samples_json);
                    // The samples are bytes per second, and multiplying by 8 gives bits per
                    // second.
                    down.put("bps", 8 * avg);
                    bps = 8 * avg;

                    tcp.put("down", down);
                    saveTCPInfo(tcp, action);
                    // The upload test runs only after a download that produced enough samples, and
                    // it reuses the same duration and byte cap.
                    JSONObject upload = runTCPUp(duration, max_size, action);
                    tcp.put("up", upload);
                    saveTCPInfo(tcp, action);

                    Log.i("VNAPS", "TCP duration is: " + Integer.toString(duration));
                    return tcp;
                } catch(JSONException e) {
                }
            }
            else
            {
                Log.w("VNAPS", "Download complete, but not enough samples collected.");
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTEST_INSUFFICIENT_SAMPLES, 1);
            }
        } catch (InterruptedException e) {
            Log.e("VNAPS", "Interrupted caught" + e.toString());
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_TCP_DOWN_SPEEDTEST_INTERRUPTED, 1);
        }

        return null;
    }

    /**
     * Runs TCPUploadTest with the download's limits and returns its result object for the "up"
     * key.
     */
    private JSONObject runTCPUp(int duration, int maxSize, VNAPSScheduler.VNAPSAction action)
    {
        SpeedTest uploadTest = new TCPUploadTest(duration, maxSize, context);
        SelfTestFragment.changeStatusString("Running Upload Speed Test", action);
        uploadTest.runTest();
        return uploadTest.getResult();
    }

    private boolean maxSizeExceeded(int max_size, int readBytes)
    {
        // A cap of 0 means unlimited. Otherwise the cap must be strictly exceeded, so reading
        // exactly max_size bytes does not stop the test.
        return max_size != 0 && readBytes > max_size;
    }

    private boolean maxTimeExceeded(long t_progress_start, long t_progress_cur, int duration)
    {
        return (t_progress_cur - t_progress_start) > duration;
    }

    /**
     * Counters for one UDP run, one set for each direction.
     */
    private class UDPResults {
        class Direction {
            int          last_packet_id = 0;
            long         bytes          = 0;
            int          packets        = 0;
            int          lost           = 0;
            int          out_of_order   = 0;
            int          duplicate      = 0;
            /**
             * Starts high so the first real latency replaces it. If no latency was measured it
             * stays at 100000 in the JSON.
             */
            long         min_latency    = 100000;
            long         max_latency    = 0;
            double       avg_latency    = 0;
            double       jitter         = 0;
            long         last_latency   = 0;
            long         first_latency  = 0;
            long         packet_size    = 0;
            double       latency_sum    = 0;
            int          latency_sample_ct = 0;
            long         start_time     = 0;
            long         end_time       = 0;

            /**
             * The "Attempted" rates multiply the average received packet size by last_packet_id,
             * estimating what would have arrived with no loss.
             */
            public String toString() {
                long time_elapsed = end_time - start_time;
                return  "Packets received: " + packets + " of " + last_packet_id + " [" + bytes + " bytes] [" + lost + " lost] [" + out_of_order + " ooo] [" + duplicate + " dup] " +
                        ((latency_sample_ct > 0) ? (" Latency min/max/avg/last: " + min_latency + " , " + max_latency + " , " + avg_latency + " , " + last_latency + "  ") : "") +
                        ((time_elapsed > 0) ?
                                (" Elapsed time: " + time_elapsed + "ms BPS: " + (bytes * 1000.0 / time_elapsed) +
                                        " bPS: " + ((bytes * 8 * 1000.0) / time_elapsed)+
                                        " Attempted BPS: " + ((last_packet_id * (bytes / Math.max(1, packets)) * 1000.0) / time_elapsed) +
                                        " Attempted bPS: " + ((last_packet_id * 8 * (bytes / Math.max(1, packets)) * 1000.0) / time_elapsed)) : "");
            }

            /**
             * The ratios divide by last_packet_id, or by 1 when it is 0. bps is bits per second
             * over the run. Example: 12000 bytes over 1000 ms gives 12000 * 8 / 1.0 = 96000.
             */
            JSONObject toJSON() throws JSONException {
                JSONObject ret = new JSONObject();
                ret.put("total_packets", last_packet_id);
                ret.put("bytes", bytes);
                ret.put("packets", packets);
                ret.put("lost", lost);
                ret.put("lost_ratio", lost * 1.0 / (last_packet_id > 0 ? last_packet_id : 1));
                ret.put("out_of_order", out_of_order);
                ret.put("out_of_order_ratio", out_of_order * 1.0 / (last_packet_id > 0 ? last_packet_id : 1));
                ret.put("duplicate", duplicate);
                ret.put("duplicate_ratio", duplicate * 1.0 / (last_packet_id > 0 ? last_packet_id : 1));
                ret.put("min_latency", min_latency);
                ret.put("max_latency", max_latency);
                ret.put("avg_latency", avg_latency);
                ret.put("last_latency", last_latency);
                ret.put("first_latency", first_latency);
                ret.put("jitter", jitter);
                ret.put("start_time", start_time);
                ret.put("end_time", end_time);
                ret.put("duration", (end_time - start_time));
                if (end_time - start_time > 0)
                    ret.put("bps", bytes * 8 / ((end_time - start_time) * .001));
                else
                    ret.put("bps", 0);
                return ret;
            }
        }

        Direction up = new Direction();
        Direction down = new Direction();

        public void log() {
            Log.i("VNAPS", "UDP Upload: " + up.toString());
            Log.i("VNAPS", "UDP Download: " + down.toString());
        }
    }

    /**
     * For duration_ms it sends one request per loop pass, then keeps receiving for another 500 ms.
     * Each receive waits at most wait_duration ms, and a timeout just starts the next pass. Upload
     * counters come from the replies and download counters from local counting.
     */
    private UDPResults runSingleUDPTest(final int duration_ms, final int wait_duration, final int down_packet_multiplier, final int up_packet_size, final int down_packet_size) {

        final UDPResults ret = new UDPResults();
        DatagramSocket sock = null;

        ret.up.packet_size = up_packet_size;
        ret.down.packet_size = down_packet_size;
        Log.i("VNAPS", "packet size for upload is: " + up_packet_size);
        Log.i("VNAPS", "packet size for download is: " + down_packet_size);

        // base packet size
        final int base_packet_size = 72;

        // These track the previous latency and the running sum of latency differences used for
        // jitter.
        long last_latency             = 0;
        long latency_diff_sum         = 0;
        long latency_diff_samples     = 0;

        try {
            sock = new DatagramSocket();
            sock.setSoTimeout(wait_duration);

            final UUID uuid = UUID.randomUUID();

            DatagramPacket packet;

            ret.up.start_time = System.currentTimeMillis();
            long cur = ret.up.start_time -1;
            int packets_sent = 0;

            byte[] recv_data;
            DatagramPacket recv_packet;

            // Requests are padded with zeros up to up_packet_size, but never shorter than the
            // 72-byte header.
            int max = Math.max(base_packet_size, up_packet_size);
            short initial_packet_count = 500;
            final int starter_packets = 0;
            // cur is reassigned at the start of each pass. After duration_ms only the receive half
            // of the loop runs.
            while((cur = System.currentTimeMillis()) - ret.up.start_time < duration_ms + 500) {
                try {
                    if((cur = System.currentTimeMillis()) - ret.up.start_time < duration_ms) {
                        packets_sent++;

                        final ByteBuffer data = ByteBuffer.allocate(max);
                        data.order(ByteOrder.BIG_ENDIAN);

                        long time = System.currentTimeMillis();
                        int response_packet_id = 0;
                        short packetCount = (short)down_packet_multiplier;
                        // Asks for replies of down_packet_size bytes in total. Example: 512 gives
                        // 440 extra bytes beyond the 72-byte header.
                        short extra_data_size = (short)(down_packet_size - base_packet_size);

                        if(packets_sent <= starter_packets)
                            packetCount = initial_packet_count;

                        // The header is 72 bytes: a 4-byte tag, a 16-byte run UUID, the request
                        // id, the send time, a reply id, the download counters so far, a zero int,
                        // the reply count, the extra size and a zero long.
                        data.put((byte)'s');
                        data.put((byte)'p');
                        data.put((byte)'d');
                        data.put((byte)'t');
                        data.putLong(uuid.getMostSignificantBits());
                        data.putLong(uuid.getLeastSignificantBits());
                        // The post-increment makes up.last_packet_id equal to the number of
                        // requests sent.
                        data.putInt(ret.up.last_packet_id++);
                        data.putLong(time);
                        data.putInt(response_packet_id);
                        data.putInt(ret.down.packets);
                        data.putLong(ret.down.bytes);
                        data.putInt(ret.down.out_of_order);
                        data.putInt(ret.down.lost);
                        data.putInt(0);
                        data.putShort(packetCount);
                        data.putShort(extra_data_size);
                        data.putLong(0);

                        // The host is resolved and the port parsed on every send, so a bad host
                        // throws UnknownHostException and ends the whole run.
                        packet = new DatagramPacket(data.array(), data.array().length,
                                InetAddress.getByName(this.context.getResources().getString(R.string.speedtest_host)),
                                Integer.parseInt(this.context.getResources().getString(R.string.speedtest_udp_port)));
                        sock.send(packet);
                        ret.up.end_time = cur;
                    }

                    // A reply longer than down_packet_size is truncated to the buffer, and
                    // getLength reports the truncated size.
                    recv_data = new byte[down_packet_size];
                    recv_packet = new DatagramPacket (recv_data, recv_data.length);
                    sock.receive(recv_packet);

                    ret.down.packets += 1;
                    ret.down.bytes += recv_packet.getLength();

                    final ByteBuffer data = ByteBuffer.wrap(recv_packet.getData());
                    data.order(ByteOrder.BIG_ENDIAN);

                    // Replies are read with the request layout. Offset 20 is the id, 24 the echoed
                    // send time, and 36 and 40 the packet and byte counter slots.
                    int received_packet_id = data.getInt(20);
                    long original_timestamp = data.getLong(24);

                    // These overwrite the upload counters with the reply's values on each reply,
                    // so the latest reply wins.
                    ret.up.packets = data.getInt(36);
                    ret.up.bytes = data.getLong(40);

                    // An id below the highest seen counts as out of order. A jump of more than one
                    // counts the gap as lost. Example: highest 5, then 9 adds 3 lost, and a later
                    // 7 adds one out-of-order without reducing lost. A repeated id matches neither
                    // branch.
                    if(received_packet_id < ret.down.last_packet_id) {
                        ret.down.out_of_order += 1;
                    }
                    else if(received_packet_id - ret.down.last_packet_id > 1 && received_packet_id > 0) {
                        int lost_count = received_packet_id - ret.down.last_packet_id - 1;
                        ret.down.lost += lost_count;
                    }

                    if(received_packet_id > ret.down.last_packet_id) {
                        ret.down.last_packet_id = received_packet_id;
                    }

                    // The echoed timestamp came from this device's clock, so this is the
                    // round-trip time in ms. A negative value is skipped.
                    long latency = System.currentTimeMillis() - original_timestamp;
                    if(latency >= 0) {
                        ret.down.min_latency = Math.min(ret.down.min_latency, latency);
                        ret.down.max_latency = Math.max(ret.down.max_latency, latency);
                        ret.down.latency_sum += latency;
                        ret.down.latency_sample_ct += 1;
                        ret.down.avg_latency = ret.down.latency_sum/ ret.down.latency_sample_ct;

                        ret.down.last_latency = latency;
                        // A first latency of 0 ms is indistinguishable from unset, so a later
                        // sample would replace it.
                        if(ret.down.first_latency == 0)
                            ret.down.first_latency = latency;

                        // Jitter is the mean absolute change between consecutive latencies.
                        // Example: 20, 26, 22 ms gives (6 + 4) / 2 = 5. A previous latency of 0 is
                        // treated as having no previous sample.
                        if(last_latency != 0) {
                            latency_diff_sum += Math.abs(last_latency - latency);
                            latency_diff_samples += 1;
                        }
                        last_latency = latency;
                    }

                    // Download times use cur, the time at the start of the pass, not the moment
                    // the reply arrived.
                    if(ret.down.start_time == 0)
                        ret.down.start_time = cur;
                    ret.down.end_time = cur;
                    if(latency_diff_samples > 0)
                        ret.down.jitter = (latency_diff_sum / (latency_diff_samples * 1.0));

                }
                catch(SocketTimeoutException e) {
                }
            }

            sock.close();
            Log.d("VNAPS", "Packets sent: " + packets_sent);

        }
        catch(UnknownHostException e) {
            Log.e("VNAPS", "Failed to resolve hostname: " + context.getResources().getString(R.string.speedtest_host), e);
        } catch (SocketException e) {
            Log.e("VNAPS", "Socket exception:", e);
        } catch (IOException e) {
            Log.e("VNAPS", "IO Exception:", e);
        } finally {
            if(sock != null)
                sock.close();
        }

        return ret;
    }

    /**
     * Runs eight 1-second UDP runs with a 15 ms receive timeout and one reply per request, both
     * sizes taken from the action. It reports every run in "details" and one chosen run as "up"
     * and "down".
     */
    private JSONObject runUDPHelper(final VNAPSScheduler.VNAPSAction action)

    {
        try {
            JSONArray udp_details = new JSONArray();
            JSONObject udp = new JSONObject();
            ArrayList<UDPResults> samples = new ArrayList<UDPResults>();
            long download_rate = 0;
            long upload_rate   = 0;
            for(int i = 0; i < 4*2; i++) {
                UDPResults r = runSingleUDPTest(1000, 15, 1, action.udp_size, action.udp_size);
                samples.add(r);
                JSONObject details = new JSONObject();
                JSONObject up = r.up.toJSON();
                JSONObject dn = r.down.toJSON();

                details.put("up", up);
                details.put("down", dn);
                udp_details.put(details);

                // download_rate holds the largest download byte count from any single run, which
                // covers about one second each.
                download_rate = r.down.bytes > download_rate ? r.down.bytes : download_rate;
                upload_rate = r.up.bytes > upload_rate ? r.up.bytes : upload_rate;

                SelfTestFragment.changeProgressBars(false, true, i + 1, 4*2, false);
            }

            // Keep the last sample that received packets and whose attempted volume
            // stays within 10% of the largest download seen
            UDPResults last_reliable_sample = samples.get(0);
            for(UDPResults s : samples) {
                if(last_reliable_sample.down.packets == 0) {
                    last_reliable_sample = s;
                    continue;
                }

                // A run counts only if its expected volume stays under 110% of the best download.
                // Example: with 100000 bytes best and 1000-byte packets, a last id of 95 gives
                // 95000 and is accepted, while 120 gives 120000 and is only logged.
                if(download_rate * 1.10 > (s.down.last_packet_id * s.down.packet_size)) {
                    if(s.down.packets != 0)
                        last_reliable_sample = s;
                }
                else {
                    Log.e("VNAPS", "Download rate: " + download_rate + " lpi:" + s.down.last_packet_id + " " + (s.down.last_packet_id * s.down.packet_size));
                }
            }

            // Null makes processDataTest leave out the "udp" key.
            if(last_reliable_sample.down.packets == 0) {
                Log.e("VNAPS", "UDP Speedtest had no results, skipping result upload");
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_UDP_DOWN_SPEEDTEST_NO_RESULTS, 1);
                udp = null;
            }
            else {
                udp.put("details", udp_details);
                udp.put("up", last_reliable_sample.up.toJSON());
                udp.put("down", last_reliable_sample.down.toJSON());
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_UDP_DOWN_SPEEDTEST_COMPLETE, 1);
            }

            return udp;

        } catch(JSONException e) {
        }

        return null;
    }

    /**
     * Same wake lock and location thread as the data test, but the signal report is collected
     * while the location is still being fetched. With no fix the result is saved without location.
     * Outside the area only a stat is posted.
     */
    private void runSignalTest(final Thread gps_thread, final VNAPSScheduler.VNAPSAction action)
    {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "vnaps-signal-test");
        wl.acquire();
        Log.d("VNAPS", "Wake lock acquired");

        try {
            Thread locThread = createLocationThread(action);
            locThread.start();

            boolean isAirplane = isAirplaneOnAndWifiOff();
            JSONObject res = signalTestHandler.getSignalReport(getActionType(action), isAirplane);
            locThread.join();

            if(start_loc == null) {
                Log.w("VNAPS", "Not running Signal test, failed to obtain location");
                savePointWithoutLoc(res, action);
            }
            else if(!isLocationInTestedArea(action, start_loc)) {
                Log.w("VNAPS", "Not running Signal test, was outside of the target area");
                VNAPSScheduler.postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_OUT_OF_AREA, 1);
            }
            else {
                finishTest(action, res, isAirplane);
            }

            // Reached after every branch above, so the GPS thread is always stopped. The catch
            // below stops it on interruption too.
            gps_thread.interrupt();

        } catch (InterruptedException e) {
            gps_thread.interrupt();
        } finally {
            Log.d("VNAPS", "Wake lock released");
            wl.release();
        }
    }


    void runSignalTestHelper(final VNAPSScheduler.VNAPSAction action) {
        // Posted before the pause check, so paused OMC runs are also counted as started.
        VNAPSScheduler.postStats(StatRequest.C_VNAPS_SIGNAL_TEST_STARTED, 1);
        if(isPaused(context) && !(action instanceof VNAPSScheduler.VNAPSFTAction) && !(action instanceof VNAPSScheduler.VNAPSSSTAction))
        {
            Log.w("VNAPS", "Not running Signal test, manually paused.");
            VNAPSScheduler.postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_CAMPAIGN_PAUSED, 1);
        }
        else {
            final Thread gps_thread = locationListener.startGPSFor150Seconds();
            GuardedTestThread thread = new GuardedTestThread() {
                @Override
                public void failLock() {
                    VNAPSScheduler.postStats(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_ALREADY_RUNNING, 1);
                    Log.w("VNAPS", "Another test is currently ongoing, refusing to run signal test");
                }
                @Override
                public void successLock() {
                    runSignalTest(gps_thread, action);
                }
            };
            // As in the data helper, self-tests wait for the lock and other actions are refused
            // when it is held.
            if(action instanceof VNAPSScheduler.VNAPSSSTAction)
                thread.blocking = true;
            thread.start();
        }
    }

    /**
     * Registers the static listener, then dumps the TelephonyManager and the current cell lists
     * once. Each dump step has its own try, so a failure in one step does not stop the next.
     */
    public static void initAPIDumper(Context context) {
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Signal strength events are always requested. Cell location and cell info events are
        // added only when location permissions are not rejected, and cell info only on API 17 or
        // later.
        int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
        if(!PermissionsUtility.locationPermissionsRejected(context)) {
            events |= PhoneStateListener.LISTEN_CELL_LOCATION;
            if (Build.VERSION.SDK_INT >= 17)
                events |= PhoneStateListener.LISTEN_CELL_INFO;

        }
        tm.listen(debug_api_dump_listener, events);
        JSONObject obj = new JSONObject();
        try {
            APIExplorer.accumulateClassDumps(obj, tm.getClass(), tm, 3);
        } catch (Exception e) {
            Log.e("VAPIDUMP", "Unable to perform Telephonymanager inspection", e);
        }
        try {
            // If this returns null, the loop throws and the catch logs it.
            List<NeighboringCellInfo> neighbors = tm.getNeighboringCellInfo();
            for(NeighboringCellInfo nci: neighbors) {
                APIExplorer.accumulateClassDumps(obj, nci.getClass(), nci, 3);
            }
        } catch (Exception e) {
            Log.e("VAPIDUMP", "Unable to perform api NeighboringCellInfo inspection", e);
        }

        try {
            if (Build.VERSION.SDK_INT >= 17) {
                List<CellInfo> neighbors = tm.getAllCellInfo();
                for (CellInfo ci : neighbors) {
                    APIExplorer.accumulateClassDumps(obj, ci.getClass(), ci, 3);
                }
            }
        } catch(Exception e) {
            Log.e("VAPIDUMP", "Unable to perform api 17+ cellinfo inspection", e);
        }

        // All three dumps share one object, so at most one combined message is sent.
        if(obj.length() > 0) {
            Log.d("VAPIDUMP", "Sending " + obj.length() + " entries to the server");
            Log.sendJSONToRemoteLogCatcher(obj);
        }
    }

    /**
     * Returns 32 lowercase hex digits, two for each digest byte, or an empty string when MD5 is
     * unavailable. str.getBytes uses the platform default charset.
     */
    private static String md5sum(String str){
        String md5sum = "";
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(str.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02x", 0xFF &aMessageDigest));

            md5sum = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5sum;
    }

    static boolean isPaused(Context context)
    {
        // The preference defaults to true, so testing counts as paused only when
        // "bg_network_testing" is explicitly false.
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("bg_network_testing", true);
    }
}
