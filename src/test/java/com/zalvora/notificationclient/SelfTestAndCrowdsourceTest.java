package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaignManager;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.SelfTestFragment;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.ConnectivityReceiver;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSGlobalScheduler;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSTestExecutor;
import com.zalvora.vnelib.StatRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import stubs.OmcStandIn;
import stubs.SpeedTestStandIn;

/** Self test, crowd-sourced campaigns, the global schedule and upload retries. */
@RunWith(RobolectricTestRunner.class)
public class SelfTestAndCrowdsourceTest {
    private static final String SPEEDTEST = "config-data/1/speedtest/";
    private AppHarness host;
    private OmcStandIn omc;
    private SpeedTestStandIn speed;
    private double[] fixAt;

    /** The app keeps these in statics; each test starts from a fresh app as a device would. */
    @Before
    public void setUp() throws Exception {
        setStatic(SelfTestFragment.class, "clickedTime", null);
        setStatic(SelfTestFragment.class, "indx_click", 0);
        setStatic(ConnectivityReceiver.class, "repeated", false);
        SelfTestFragment.isTestEnable = true;
        MainActivity.wasSSTRun = false;
        MainActivity.isSSTRunning = false;
        MainActivity.lastSSTFailed = false;
        host = new AppHarness();
        omc = new OmcStandIn(18080);
        omc.addAccount(host.app.getString(R.string.SSTUsername), host.app.getString(R.string.SSTPassword));
        omc.start();
        speed = new SpeedTestStandIn(18081, 18082, host.app.getString(R.string.speedtest_secret),
                Integer.parseInt(host.app.getString(R.string.speedtest_secret_time_window)));
        speed.start();
        // The device: a SIM of the home network, a charged battery, a fresh network location fix.
        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("5551234567");
        shadowOf(tm).setSimOperator("00101");
        battery(80);
        fix(40.0, -75.0);
    }

    @After
    public void tearDown() throws Exception {
        if (VNAPSScheduler.singleton != null) {
            VNAPSScheduler.singleton.stop();
        }
        host.close();
        omc.stop();
        speed.stop();
    }

    // ---- the device and the host ----

    private void battery(int level) {
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    private void fix(double lat, double lon) {
        fixAt = new double[] {lat, lon};
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    private void noFix() {
        fixAt = null;
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** Airplane mode with Wi-Fi off: a self test measures signal only and keeps the point. */
    private void airplane(boolean on) {
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        ((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(!on);
    }

    private void activeNetwork(int type, boolean roaming) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        info.setRoaming(roaming);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private MainActivity launch() throws Exception {
        MainActivity main = host.launch();
        host.awaitRouter("SUBSCRIBE config-data/1");
        return main;
    }

    /** A control message from the server, waited for until the app has stored it. */
    private void control(String key, String value) throws InterruptedException {
        host.router.publishControl("config/1", key, value);
        host.await(() -> value.equals(prefs().getAll().get(key)));
    }

    private SelfTestFragment openSelfTest(MainActivity main) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View item = drawer.getAdapter().getView(i, null, drawer);
            if (((TextView) item).getText().toString().equals("Network Test")) {
                item.performClick();
                host.idle();
                return (SelfTestFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        throw new AssertionError("no field-test drawer item");
    }

    /** The recorded alarms whose intent matches, soonest first. */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms(Predicate<Intent> which) {
        return alarmManager().getScheduledAlarms().stream().filter(a -> which.test(shadowOf(a.operation).getSavedIntent()))
                .sorted(Comparator.comparingLong(a -> a.triggerAtTime)).collect(Collectors.toList());
    }

    private static Predicate<Intent> to(Class<?> receiver) {
        return i -> i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName());
    }

    private ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The host fires the alarm as the device would when its time comes: tests are scheduled a minute or more
     * apart, so the one before has ended by then, and the location fix is fresh.
     */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws InterruptedException {
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive()
                && t.getClass().getSuperclass().getName().endsWith("VNAPS$GuardedTestThread")));
        if (fixAt != null) {
            fix(fixAt[0], fixAt[1]);
        }
        alarmManager().fireAlarm(alarm);
        host.idle();
    }

    private void pressStartAndRun(SelfTestFragment frag) throws InterruptedException {
        frag.getView().findViewById(R.id.startButton).performClick();
        host.idle();
        List<ShadowAlarmManager.ScheduledAlarm> run = alarms(to(VNAPSTestExecutor.class));
        assertEquals(1, run.size());
        fire(run.get(0));
    }

    /** Like host.await, with a longer bound for runs that measure against the speed test stand-in. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            host.idle();
            host.startServices();
        }
    }

    private static JSONObject json(String s) throws Exception {
        return new JSONObject(s);
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** Whether the app has counted the statistic it sends to the router. */
    private boolean statCounted(int id) {
        try {
            return DatabaseHelper.getHelper(host.app).getStatsDao().queryForAll().stream().anyMatch(st -> st.s_id == id && st.s_val > 0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String campaign(long start, long end, double t, double l, double b, double r, int signal, int data) {
        return "{\"start_time\":" + start + ",\"end_time\":" + end + ",\"tcp_duration\":1,\"tcp_max_size\":0,"
                + "\"udp_packet_size\":0,\"num_signal_tests\":" + signal + ",\"num_data_tests\":" + data + ","
                + "\"area\":{\"tl\":{\"lat\":" + t + ",\"lon\":" + l + "},\"br\":{\"lat\":" + b + ",\"lon\":" + r + "}}}";
    }

    // ---- the jobs ----

    @Test
    public void selfTestRunsShowsTheResultUploadsItAndCallsSupport() throws Exception {
        MainActivity main = launch();
        control("sst_tcp_download_time", "4");
        control("support_phone", "5550100");
        SelfTestFragment frag = openSelfTest(main);
        assertNotNull(frag);

        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        frag.getView().findViewById(R.id.callButton).performClick();
        Intent call;
        while (!Intent.ACTION_CALL.equals((call = shadowOf(main).getNextStartedActivity()).getAction())) { }
        assertEquals("tel:5550100", call.getDataString());

        pressStartAndRun(frag);
        await(() -> omc.getResults().size() == 1);
        JSONObject campaign = json(omc.getCampaigns().get(0));
        assertEquals("SST-5551234567", campaign.getString("label"));
        assertEquals(40.0, campaign.getDouble("latitude"), 1e-9);
        JSONObject result = json(omc.getResults().get(0));
        assertEquals(1, result.getInt("campaign_id"));
        assertTrue(result.getJSONObject("tcp").getJSONObject("down").getDouble("bps") > 0);
        // Each UDP reply is read before the next packet goes: a round trip's latency, nearly every reply read.
        JSONObject udpDown = result.getJSONObject("udp").getJSONObject("down");
        assertTrue(udpDown.getLong("avg_latency") < 200);
        assertTrue(udpDown.getInt("packets") * 2 > result.getJSONObject("udp").getJSONObject("up").getInt("total_packets"));
        ImageView uploaded = frag.getView().findViewById(R.id.upload);
        await(() -> text(frag.getView()).contains("Test completed") && text(frag.getView()).contains("TCP Download")
                && uploaded.getDrawable() != null && shadowOf(uploaded.getDrawable()).getCreatedFromResId() == R.drawable.ic_uploaded);
    }

    @Test
    public void attemptLimitStopsAFurtherStartUntilSstEnable() throws Exception {
        MainActivity main = launch();
        control("max_sst_attempts", "2");
        airplane(true);
        SelfTestFragment frag = openSelfTest(main);
        View start = frag.getView().findViewById(R.id.startButton);

        pressStartAndRun(frag);
        await(() -> !MainActivity.isSSTRunning && start.isEnabled());
        pressStartAndRun(frag);
        await(() -> !MainActivity.isSSTRunning && omc.getResults().size() == 2);
        host.idle();
        assertFalse(start.isEnabled());

        String sstEnable = host.app.getString(R.string.SST_ENABLE);
        List<ShadowAlarmManager.ScheduledAlarm> enable = alarms(i -> sstEnable.equals(i.getAction()));
        assertEquals(1, enable.size());
        fire(enable.get(0));
        assertTrue(start.isEnabled());
    }

    @Test
    public void withClickLimitingOffATestEndingInErrorLeavesStartEnabled() throws Exception {
        MainActivity main = launch();
        control("max_sst_attempts", "0");
        SelfTestFragment frag = openSelfTest(main);
        new SSTCampaignManager(host.app).createSSTCampaign(new SSTCampaign("SST-1"));
        host.app.sendBroadcast(new Intent(host.app.getString(R.string.SST_TEST_STATUS_CHANGED)).putExtra("status", "done").putExtra("error", "No network"));
        host.idle();
        assertTrue(frag.getView().findViewById(R.id.startButton).isEnabled());
    }

    @Test
    public void aServerWindowThatDoesNotParseFallsBackToTheBuiltInMinutes() throws Exception {
        MainActivity main = launch();
        control("sst_attempts_window", "ten");
        airplane(true);
        SelfTestFragment frag = openSelfTest(main);
        View start = frag.getView().findViewById(R.id.startButton);
        for (int run = 0; run < 3; run++) {
            int uploaded = run;
            await(() -> !MainActivity.isSSTRunning && start.isEnabled() && omc.getResults().size() == uploaded);
            pressStartAndRun(frag);
        }
        await(() -> !MainActivity.isSSTRunning && omc.getResults().size() == 3);
        host.idle();
        assertFalse(start.isEnabled());
    }

    @Test
    public void refreshesWhileTheSelfTestUploadsSendItsCampaignOnce() throws Exception {
        List<Runnable> uploads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(uploads::add);
        try {
            MainActivity main = launch();
            airplane(true);
            pressStartAndRun(openSelfTest(main));
            await(() -> !MainActivity.isSSTRunning);
            openSelfTest(main); // the screen refreshes before the first upload has run
            for (int round = 0; round < 2; round++) {
                List<Runnable> queued = new ArrayList<>(uploads);
                uploads.clear();
                queued.forEach(Runnable::run);
                host.idle();
                openSelfTest(main);
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        assertEquals(1, omc.getCampaigns().size());
        assertEquals(1, omc.getResults().size());
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    public void withoutAFixTheTypedAddressIsGeocodedAndUploadedOrTheResultGoesWithout() throws Exception {
        Address springfield = new Address(Locale.US);
        springfield.setLocality("Springfield");
        springfield.setPostalCode("62701");
        springfield.setCountryName("United States");
        springfield.setAddressLine(0, "Springfield, IL 62701, USA");
        springfield.setLatitude(39.8);
        springfield.setLongitude(-89.65);
        PlacesGeocoder.places.clear();
        PlacesGeocoder.places.add(springfield);
        MainActivity main = launch();
        airplane(true);
        noFix();
        SelfTestFragment frag = openSelfTest(main);
        pressStartAndRun(frag);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(omc.getCampaigns().isEmpty());

        ((EditText) dialog.findViewById(R.id.zip_code)).setText("62701");
        assertEquals("Springfield", ((EditText) dialog.findViewById(R.id.city)).getText().toString());
        assertEquals("IL", ((EditText) dialog.findViewById(R.id.state_abbreviation)).getText().toString());
        ((EditText) dialog.findViewById(R.id.street)).setText("Main St");
        dialog.findViewById(R.id.submit).performClick();
        await(() -> omc.getResults().size() == 1);
        assertEquals(39.8, json(omc.getCampaigns().get(0)).getDouble("latitude"), 1e-9);
        JSONObject result = json(omc.getResults().get(0));
        assertEquals(-89.65, result.getJSONObject("loc").getDouble("lon"), 1e-9);
        assertEquals("Main St", result.getJSONObject("manual_loc").getString("street"));

        pressStartAndRun(frag);
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.upload_without_loc).performClick();
        await(() -> omc.getResults().size() == 2);
        assertEquals(0.0, json(omc.getCampaigns().get(1)).getDouble("latitude"), 1e-9);
        result = json(omc.getResults().get(1));
        assertEquals(2, result.getInt("campaign_id"));
        assertEquals(0.0, result.getJSONObject("loc").getDouble("lat"), 1e-9);
        assertFalse(result.has("manual_loc"));
    }

    @Test
    public void crowdCampaignIsScheduledRunUploadedAndCancelledByRetract() throws Exception {
        launch();
        host.awaitRouter("SUBSCRIBE config-data/1/speedtest/all");
        long now = System.currentTimeMillis() / 1000;
        String itemid = host.router.publishControl("config-data/1/speedtest/all", SPEEDTEST + "7",
                campaign(now + 60, now + 3600, 41, -76, 39, -74, 2, 1));
        host.await(() -> alarms(to(VNAPSTestExecutor.class)).size() == 3);
        List<ShadowAlarmManager.ScheduledAlarm> runs = alarms(to(VNAPSTestExecutor.class));
        for (ShadowAlarmManager.ScheduledAlarm a : runs) {
            assertTrue(a.triggerAtTime >= (now + 60) * 1000 && a.triggerAtTime <= (now + 3600) * 1000);
        }
        // Signal tests are made before data tests, so the data test has the highest action id.
        runs.sort(Comparator.comparingInt(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("action_id", 0)));
        fire(runs.get(0));
        await(() -> omc.getResults().size() == 1);
        fire(runs.get(2));
        await(() -> omc.getResults().size() == 2);
        JSONObject signal = json(omc.getResults().get(0));
        JSONObject data = json(omc.getResults().get(1));
        assertEquals(7, signal.getInt("campaign_id"));
        assertFalse(signal.has("udp"));
        assertEquals(7, data.getInt("campaign_id"));
        assertTrue(data.has("udp"));
        await(() -> prefs().getString("Point7", "").contains("\"data_number\":1"));
        JSONObject point = json(prefs().getString("Point7", null));
        assertEquals(1, point.getInt("signal_number"));
        assertEquals(1, point.getInt("data_number"));
        assertTrue(point.getBoolean("uploaded"));

        host.router.retract(itemid);
        host.await(() -> alarms(to(VNAPSTestExecutor.class)).isEmpty() && !prefs().contains("Point7"));
    }

    @Test
    public void globalScheduleArmsItsAlarmsAndRearmsWhenOneFires() throws Exception {
        launch();
        long now = System.currentTimeMillis();
        host.router.publishControl("config-data/1", "config-data/1/vnaps", "{\"signal_interval\":600,\"data_interval\":1800}");
        host.await(() -> alarms(to(VNAPSGlobalScheduler.class)).size() == 2 && alarms(to(VNAPSTestExecutor.class)).size() == 2);
        List<ShadowAlarmManager.ScheduledAlarm> global = alarms(to(VNAPSGlobalScheduler.class));
        assertEquals("signal", shadowOf(global.get(0).operation).getSavedIntent().getStringExtra("which"));
        assertEquals(now + 600_000, global.get(0).triggerAtTime, 5000);
        assertEquals(now + 1_800_000, global.get(1).triggerAtTime, 5000);
        // One signal test somewhere in the next 600 s, one data test in the next 1800 s (made in that order).
        List<ShadowAlarmManager.ScheduledAlarm> runs = alarms(to(VNAPSTestExecutor.class));
        assertEquals(2, runs.size());
        runs.sort(Comparator.comparingInt(a -> shadowOf(a.operation).getSavedIntent().getIntExtra("action_id", 0)));
        assertTrue(runs.get(0).triggerAtTime <= now + 605_000 && runs.get(1).triggerAtTime <= now + 1_805_000);

        fire(global.get(0));
        assertEquals(3, alarms(to(VNAPSTestExecutor.class)).size());
        List<ShadowAlarmManager.ScheduledAlarm> rearmed = alarms(to(VNAPSGlobalScheduler.class));
        assertEquals(2, rearmed.size());
        assertTrue(rearmed.stream().anyMatch(a -> "signal".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("which"))));
    }

    @Test
    public void connectivityChangeReuploadsWhatFailedWhileTheServerWasDown() throws Exception {
        MainActivity main = launch();
        airplane(true);
        omc.setFailing(true);
        pressStartAndRun(openSelfTest(main));
        await(() -> ShadowLog.getLogsForTag("OMCManager").stream().anyMatch(l -> l.msg.contains("Response status: 500")));
        await(() -> !MainActivity.isSSTRunning);
        assertTrue(omc.getCampaigns().isEmpty() && omc.getResults().isEmpty());

        omc.setFailing(false);
        airplane(false);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> omc.getResults().size() == 1);
        assertEquals(1, omc.getCampaigns().size());
        assertEquals(1, json(omc.getResults().get(0)).getInt("campaign_id"));
    }

    // ---- the rules they rest on ----

    @Test
    public void testTimesStayInsideTheWindowAndApart() throws Exception {
        VNAPSScheduler scheduler = VNAPSScheduler.getInstance(host.app);
        scheduler.start();
        long now = System.currentTimeMillis() / 1000;
        scheduler.addCampaign(21, json(campaign(now + 100, now + 1100, 0, 0, 0, 0, 3, 3)));
        List<ShadowAlarmManager.ScheduledAlarm> runs = alarms(to(VNAPSTestExecutor.class));
        assertEquals(6, runs.size());
        long min = host.app.getResources().getInteger(R.integer.MIN_TIME_BETWEEN_TESTS) * 1000L;
        for (int i = 0; i < runs.size(); i++) {
            assertTrue(runs.get(i).triggerAtTime >= (now + 100) * 1000 && runs.get(i).triggerAtTime <= (now + 1100) * 1000);
            assertTrue(i == 0 || runs.get(i).triggerAtTime - runs.get(i - 1).triggerAtTime >= min);
        }
        // Three tests cannot keep a minute apart inside 100 s: what does not fit is not scheduled.
        scheduler.addCampaign(22, json(campaign(now + 5000, now + 5100, 0, 0, 0, 0, 3, 0)));
        int placed = alarms(to(VNAPSTestExecutor.class)).size() - 6;
        assertTrue(placed >= 1 && placed <= 2);
    }

    @Test
    public void aTestOutsideItsAreaIsSkippedAndABoxMayCrossTheDateLine() throws Exception {
        // The area runs from lon 170 east over the 180th meridian to lon -170, lat 10 to -10.
        launch();
        long now = System.currentTimeMillis() / 1000;
        host.router.publishControl("config-data/1/speedtest/all", SPEEDTEST + "31", campaign(now + 60, now + 3600, 10, 170, -10, -170, 1, 0));
        host.await(() -> alarms(to(VNAPSTestExecutor.class)).size() == 1);
        fire(alarms(to(VNAPSTestExecutor.class)).get(0));
        await(() -> statCounted(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_OUT_OF_AREA));
        assertTrue(omc.getResults().isEmpty());

        fix(1.0, 175.0);
        host.router.publishControl("config-data/1/speedtest/all", SPEEDTEST + "32", campaign(now + 60, now + 3600, 10, 170, -10, -170, 1, 0));
        host.await(() -> alarms(to(VNAPSTestExecutor.class)).size() == 1);
        fire(alarms(to(VNAPSTestExecutor.class)).get(0));
        await(() -> omc.getResults().size() == 1);
        assertEquals(32, json(omc.getResults().get(0)).getInt("campaign_id"));
    }

    @Test
    public void lowBatteryWifiCallAndRoamingSkipASubscriberRun() throws Exception {
        // With field test off, the subscriber options apply, and they forbid all four.
        launch();
        control("enableFieldtest", "0");
        long now = System.currentTimeMillis() / 1000;
        host.router.publishControl("config-data/1/speedtest/all", SPEEDTEST + "41", campaign(now + 60, now + 3600, 0, 0, 0, 0, 4, 0));
        host.await(() -> alarms(to(VNAPSTestExecutor.class)).size() == 4);
        List<ShadowAlarmManager.ScheduledAlarm> runs = alarms(to(VNAPSTestExecutor.class));
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);

        battery(10);
        fire(runs.get(0));
        await(() -> statCounted(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_LOW_BATTERY));
        battery(80);
        activeNetwork(ConnectivityManager.TYPE_WIFI, false);
        fire(runs.get(1));
        await(() -> statCounted(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_ON_WIFI));
        activeNetwork(ConnectivityManager.TYPE_MOBILE, false);
        audio.setMode(AudioManager.MODE_IN_CALL);
        fire(runs.get(2));
        await(() -> statCounted(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_ON_CALL));
        audio.setMode(AudioManager.MODE_NORMAL);
        activeNetwork(ConnectivityManager.TYPE_MOBILE, true);
        fire(runs.get(3));
        await(() -> statCounted(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_IS_ROAMING));
        assertTrue(omc.getResults().isEmpty());
    }

    @Test
    public void theServerSwitchAndAForeignSimStopCrowdTestingAndTheSelfTest() throws Exception {
        // Control keys are stored as strings ("1"/"0"); switching back on must resubscribe, not break the reader.
        MainActivity main = launch();
        host.awaitRouter("SUBSCRIBE config-data/1/speedtest/all");
        host.router.publishControl("config/1", "enableSubscriberCrowdsource", "0");
        host.awaitRouter("UNSUBSCRIBE config-data/1/speedtest/all");
        assertFalse(VNAPSScheduler.singleton.isRunning());
        host.router.publishControl("config/1", "enableSubscriberCrowdsource", "1");
        host.await(() -> host.router.lines().stream().filter(l -> l.contains("<- SUBSCRIBE config-data/1/speedtest/all")).count() == 2);
        assertTrue(VNAPSScheduler.singleton.isRunning());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("99999");
        control("enableFieldtest", "0");
        host.router.publishControl("config/1", "enableVnapsNonMatchMccSubscriber", "0");
        host.await(() -> host.router.lines().stream().filter(l -> l.contains("<- UNSUBSCRIBE config-data/1/speedtest/all")).count() == 2);
        assertFalse(VNAPSScheduler.singleton.isRunning());

        SelfTestFragment frag = openSelfTest(main);
        frag.getView().findViewById(R.id.startButton).performClick();
        host.idle();
        assertEquals("Test can't be started, no MccMatch", ShadowToast.getTextOfLatestToast());
        assertTrue(alarms(to(VNAPSTestExecutor.class)).isEmpty());
    }
}
