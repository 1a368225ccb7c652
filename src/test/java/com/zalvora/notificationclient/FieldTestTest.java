package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zalvora.notificationclient.Community.CommunityListFragment;
import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.VNAPS.LoginDialog;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignFragmentMain;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultDetailsFragmentMain;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultsFragmentMain;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultsMap;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.TCPUploadTest;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPS;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSFTScheduler;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSTestExecutor;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSUploader;
import com.zalvora.vnelib.StatRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.OmcStandIn;
import stubs.SpeedTestStandIn;

/** Field test: login, campaigns, scheduled runs against the speed test server, results. */
@RunWith(RobolectricTestRunner.class)
public class FieldTestTest {
    static final String RUN = VNAPSTestExecutor.class.getName();
    static final String WINDOW = VNAPSFTScheduler.class.getName();
    static final CellSignalStrengthLte LTE_SIGNAL = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95)
            .setRsrq(-10).setRssnr(50).setRssi(-65).setTimingAdvance(3).build();

    private AppHarness host;
    private OmcStandIn omc;
    private SpeedTestStandIn speed;

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
        omc = new OmcStandIn(Integer.parseInt(host.app.getString(R.string.field_test_auth_url).replaceAll(".*:(\\d+)/.*", "$1")));
        omc.addAccount(host.app.getString(R.string.SSTUsername), host.app.getString(R.string.SSTPassword));
        omc.addAccount("tester", "tester-pw");
        omc.start();
        speed = new SpeedTestStandIn(Integer.parseInt(host.app.getString(R.string.speedtest_tcp_port)),
                Integer.parseInt(host.app.getString(R.string.speedtest_udp_port)),
                host.app.getString(R.string.speedtest_secret),
                Integer.parseInt(host.app.getString(R.string.speedtest_secret_time_window)));
        speed.start();
        device(host.app);
    }

    @After
    public void tearDown() throws Exception {
        omc.stop();
        speed.stop();
        host.close();
    }

    /** The device as Robolectric's shadows play it: a network fix, an LTE cell, Wi-Fi, a charged battery. */
    static void device(Context app) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        fix(app);

        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("00101");
        shadowOf(tm).setNetworkOperator("00101");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(tm).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder()
                .setRegistered(true).setCellSignalStrength(LTE_SIGNAL)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("001").setMnc("01")
                        .setCi(0x1A2B3C).setPci(101).setTac(7).build())
                .build()));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("FieldNet");
        shadowOf(wifi).setRssi(-58);
        shadowOf(wifi).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(wifi);
        shadowOf(wm).setDhcpInfo(new DhcpInfo());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** A fresh network fix, as the device reports one. */
    static void fix(Context app) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** The signal strength as the telephony service reports it to the listeners of this context. */
    static void signalStrength(Context context) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(LTE_SIGNAL)).build());
    }

    /** Like the harness's await, with its own bound, letting the looper's clock move so views lay out. */
    private void await(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            host.idleFor(20);
            host.startServices();
        }
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The shown page at this position of the pager a CampaignFragmentMain or a results screen holds. */
    private static View page(Fragment pagerHost, int position) {
        for (Fragment f : pagerHost.getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("position") == position && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    private void clickDrawerItem(MainActivity main, String label) {
        ListView drawer = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View item = drawer.getAdapter().getView(i, null, drawer);
            if (item instanceof TextView && label.equals(((TextView) item).getText().toString())) {
                item.performClick();
                host.idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + label);
    }

    private static void typeLogin(Dialog dialog, String user, String password) {
        type(dialog.findViewById(android.R.id.content), R.id.txtUsername, user);
        type(dialog.findViewById(android.R.id.content), R.id.txtPassword, password);
        dialog.findViewById(R.id.btnLogin).performClick();
    }

    private AlarmManager alarms() {
        return (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
    }

    /** The recorded alarms, earliest first, whose intent goes to the receiver class or has the action named. */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(String target) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) {
            Intent saved = shadowOf(a.operation).getSavedIntent();
            if (target.equals(saved.getAction()) || saved.getComponent() != null
                    && saved.getComponent().getClassName().equals(target)) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparingLong(a -> a.triggerAtTime));
        return found;
    }

    /** The counters the app posted to its service since the last look. */
    private List<Integer> statsPosted() {
        List<Integer> ids = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            ids.add(intent.getIntExtra("statId", -1));
        }
        return ids;
    }

    /** The figure is 8 times the mean of the sorted samples from the 30 % mark up to the 90 % mark. */
    static void assertBandFigure(JSONObject direction) throws Exception {
        JSONArray samples = direction.getJSONArray("samples");
        List<Double> sorted = new ArrayList<>();
        for (int i = 0; i < samples.length(); i++) {
            sorted.add(samples.getDouble(i));
        }
        Collections.sort(sorted);
        int from = (int) Math.ceil(sorted.size() * .3);
        int to = (int) Math.floor(sorted.size() * .9);
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += sorted.get(i);
        }
        assertTrue(sorted.size() > 10);
        assertEquals(8 * sum / (to - from), direction.getDouble("bps"), direction.getDouble("bps") * 1e-4);
    }

    @Test
    public void loginFromDrawerAndAboutTapsBadBlockedThenGoodOpensCampaigns() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        prefs.edit().putString("fieldTestUsername", "tester").putString("fieldTestPassword", "old-pw").commit();
        MainActivity main = host.launch();

        // The drawer's item checks the saved credentials: rejected ones are cleared and a login asked for.
        clickDrawerItem(main, "Network Test");
        await(15000, () -> "Couldn't authenticate for Field Test: credentials rejected.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prefs.contains("fieldTestUsername") || prefs.contains("fieldTestPassword"));
        Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login instanceof LoginDialog && login.isShowing());

        typeLogin(login, "tester", "guess");
        await(15000, () -> "Invalid login. Attempt #2.".equals(ShadowToast.getTextOfLatestToast()));
        for (int i = 1; i <= OmcStandIn.MAX_FAILED; i++) {
            final int n = i;
            typeLogin(login, "intruder", "guess" + i);
            await(15000, () -> n == OmcStandIn.MAX_FAILED ? !login.isShowing()
                    : ("Invalid login. Attempt #" + n + ".").equals(ShadowToast.getTextOfLatestToast()));
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("you are being blocked for 24 hours"));
        assertTrue(content(main) instanceof CommunityListFragment);

        // About's hidden gesture: ten taps on the version text.
        clickDrawerItem(main, "About");
        View version = content(main).getView().findViewById(R.id.about_version);
        Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 9; i++) {
            version.performClick();
        }
        assertTrue(ShadowDialog.getLatestDialog() == before);
        version.performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertTrue(second instanceof LoginDialog && second.isShowing());
        typeLogin(second, "tester", "tester-pw");
        await(15000, () -> content(main) instanceof CampaignFragmentMain);
        assertEquals("Login Successful.", ShadowToast.getTextOfLatestToast());
        assertEquals("tester-pw", prefs.getString("fieldTestPassword", null));
        assertTrue(main.mlAdapter.loggedInFieldTest);
    }

    @Test
    public void campaignCreatedUploadedScheduledRunMeasuredUploadedShownPausedResumedCanceled() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Saved by an earlier login, and the server's setting that field tests report Wi-Fi.
        prefs.edit().putString("fieldTestUsername", "tester").putString("fieldTestPassword", "tester-pw")
                .putString("enableVnapsWifiFieldtest", "1").commit();
        MainActivity main = host.launch();
        clickDrawerItem(main, "Network Test");
        await(15000, () -> content(main) instanceof CampaignFragmentMain);
        View form = page(content(main), 0);
        assertEquals("New campaign", text(form, R.id.cam_id));

        // The form takes whole minutes: the campaign starts at the next one and lasts half an hour.
        while (60000 - System.currentTimeMillis() % 60000 < 3000) {
            Thread.sleep(100);
        }
        SimpleDateFormat minutes = new SimpleDateFormat("M/d/yyyy - HH:mm", Locale.getDefault());
        long start = (System.currentTimeMillis() / 60000 + 1) * 60000;
        long end = start + 30 * 60000;
        type(form, R.id.cam_label_editText, "Drive test");
        type(form, R.id.start_time_editText, minutes.format(new Date(start)));
        type(form, R.id.stop_time_editText, minutes.format(new Date(end)));
        type(form, R.id.interval_editText, "120");
        type(form, R.id.max_time_editText, "3");
        type(form, R.id.max_data_editText, "0");
        type(form, R.id.payload_sizeText, "200");
        // The OMC's answer comes after the new page is drawn, as over a phone's network.
        CountDownLatch network = new CountDownLatch(1);
        ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(() -> {
            try {
                network.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            r.run();
        }).start());
        form.findViewById(R.id.start).performClick();
        host.idle();
        ShadowPausedAsyncTask.overrideExecutor(null);
        network.countDown();
        assertEquals("Campaign was successfully saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main.campaignPagerAdapter.phone_count);
        await(15000, () -> "1".equals(text(page(content(main), 1), R.id.cam_id)));
        JSONObject sent = new JSONObject(omc.getCampaigns().get(0));
        assertEquals("Drive test", sent.getString("label"));
        assertEquals(start / 1000, sent.getLong("start_time"));
        assertEquals(120, sent.getInt("interval"));
        assertEquals(40.7128, sent.getDouble("latitude"), 1e-6);

        // Scheduled: a run each interval of a first window of ten, and a wake-up to plan the next.
        List<ShadowAlarmManager.ScheduledAlarm> runs = alarmsFor(RUN);
        List<ShadowAlarmManager.ScheduledAlarm> windows = alarmsFor(WINDOW);
        long first = runs.get(0).triggerAtTime;
        assertTrue(first == start || first == start + 120000);
        assertEquals(10, runs.size());
        assertEquals(first + 9 * 120000, runs.get(9).triggerAtTime);
        assertEquals(1, windows.size());
        assertEquals(first + 9 * 120000 - 1000, windows.get(0).triggerAtTime);

        // The first run, fired as its alarm fires: signal, TCP down and up, UDP, then the upload.
        fix(host.app);
        signalStrength(host.service);
        shadowOf(alarms()).fireAlarm(runs.get(0));
        await(90000, () -> omc.getResults().size() == 1
                && page(content(main), 1).findViewById(R.id.resultsLayout).getVisibility() == View.VISIBLE);
        JSONObject result = new JSONObject(omc.getResults().get(0));
        assertEquals(1, result.getInt("campaign_id"));
        assertEquals("FieldNet", result.getJSONObject("wifi").getString("ssid"));
        assertEquals("127.0.0.1", result.getJSONObject("wifi").getString("externalIp"));
        JSONObject cell = result.getJSONArray("cell_info").getJSONObject(0);
        assertEquals("lte", cell.getString("type"));
        assertEquals(0x1A2B3C, cell.getInt("cid"));
        assertEquals(-95, cell.getInt("lte_rsrp"));
        assertEquals(40.7128, result.getJSONObject("loc").getDouble("lat"), 1e-6);
        assertBandFigure(result.getJSONObject("tcp").getJSONObject("down"));
        assertTrue(result.getJSONObject("tcp").getJSONObject("up").getDouble("bps") > 0);
        assertEquals(200 * result.getJSONObject("udp").getJSONObject("down").getInt("packets"),
                result.getJSONObject("udp").getJSONObject("down").getLong("bytes"));
        Campaign stored = new CampaignManager(host.app).getCampaignById(1);
        CampaignResult row = new ArrayList<>(stored.results).get(0);
        assertTrue(row.upload_status);
        assertEquals(-95, new ArrayList<>(row.lte_cell).get(0).rsrp);
        assertEquals("FieldNet", new ArrayList<>(row.wifi_info).get(0).ssid);
        View campaignPage = page(content(main), 1);
        assertEquals("1", text(campaignPage, R.id.number_total));

        // The window's wake-up plans the next window, up to the campaign's end.
        shadowOf(alarms()).fireAlarm(windows.get(0));
        host.idle();
        List<ShadowAlarmManager.ScheduledAlarm> next = alarmsFor(RUN);
        assertEquals(9 + (end - first - 10 * 120000) / 120000 + 1, next.size());
        assertEquals(end, next.get(next.size() - 1).triggerAtTime);
        assertTrue(alarmsFor(WINDOW).isEmpty());

        // Results list, one result's details, the results map.
        campaignPage.findViewById(R.id.resultsTable).performClick();
        host.idleFor(100);
        assertTrue(content(main) instanceof CampaignResultsFragmentMain);
        View results = page(content(main), 0);
        assertEquals("1 - Drive test", text(results, R.id.campaignId));
        ListView list = results.findViewById(R.id.resultsListView);
        assertEquals(1, list.getAdapter().getCount());
        View rowView = list.getAdapter().getView(0, null, list);
        assertEquals("-95", text(rowView, R.id.strength));
        list.performItemClick(rowView, 0, 0);
        host.idleFor(100);
        assertTrue(content(main) instanceof CampaignResultDetailsFragmentMain);
        assertEquals("1 - Drive test", text(page(content(main), 0), R.id.camLabel));
        main.onBackPressed();
        host.idleFor(100);
        page(content(main), 0).findViewById(R.id.mapView).performClick();
        host.idleFor(100);
        List<Marker> markers = ((CampaignResultsMap) content(main)).mMap.getMarkers();
        assertEquals(1, markers.size());
        assertEquals(-74.006, markers.get(0).getPosition().longitude, 1e-6);
        main.onBackPressed();
        host.idleFor(100);
        main.onBackPressed();
        host.idleFor(100);
        assertTrue(content(main) instanceof CampaignFragmentMain);

        // The page turns Active by itself when the start comes; then pause, resume and cancel.
        await(75000, () -> "Active".equals(text(page(content(main), 1), R.id.campaignStatus)));
        page(content(main), 1).findViewById(R.id.pause).performClick();
        host.idleFor(100);
        assertEquals("Paused", text(page(content(main), 1), R.id.campaignStatus));
        assertEquals("Paused", new CampaignManager(host.app).getCampaignById(1).status);
        shadowOf(alarms()).fireAlarm(alarmsFor(RUN).get(0));
        host.idle();
        host.startServices();
        shadowOf(alarms()).fireAlarm(alarmsFor("com.zalvora.notificationclient.SEND_STATS").get(0));
        host.awaitRouter("STAT id=" + StatRequest.C_VNAPS_TCP_DOWN_ABORTED_CAMPAIGN_PAUSED + " value=1");
        page(content(main), 1).findViewById(R.id.resume).performClick();
        host.idleFor(100);
        assertEquals("Active", text(page(content(main), 1), R.id.campaignStatus));
        page(content(main), 1).findViewById(R.id.stop).performClick();
        host.idleFor(100);
        assertEquals("Canceled", new CampaignManager(host.app).getCampaignById(1).status);
        assertTrue(alarmsFor(RUN).isEmpty());
        assertEquals(1, omc.getResults().size());

        // A finished campaign's page offers a new one with its settings.
        View canceled = page(content(main), 1);
        assertEquals(View.VISIBLE, canceled.findViewById(R.id.newCam).getVisibility());
        canceled.findViewById(R.id.newCam).performClick();
        assertEquals("New campaign", text(canceled, R.id.cam_id));
        assertEquals("Drive test", text(canceled, R.id.cam_label_editText));
        assertEquals("120", text(canceled, R.id.interval_editText));
    }

    @Test
    public void pausedCampaignsRunIsSkippedAndAResultTheOmcRefusedIsKeptAndResent() throws Exception {
        host.launch();
        omc.setFailing(true);
        long now = System.currentTimeMillis() / 1000;
        CampaignManager campaigns = new CampaignManager(host.app);
        Campaign walk = new Campaign("Signal walk", now - 60, now + 3600, false, true, 120, 0, 3, 200, "Paused");
        campaigns.createCampaign(walk);
        walk.omc_id = 7;
        campaigns.updateCampaign(walk);
        VNAPSScheduler.getInstance(host.app).addFTCampaign(walk);
        List<ShadowAlarmManager.ScheduledAlarm> runs = alarmsFor(RUN);
        statsPosted();

        shadowOf(alarms()).fireAlarm(runs.get(0));
        host.idle();
        List<Integer> skipped = statsPosted();
        assertTrue(skipped.contains(StatRequest.C_VNAPS_SIGNAL_TEST_ABORTED_CAMPAIGN_PAUSED));
        assertFalse(skipped.contains(StatRequest.C_VNAPS_SIGNAL_TEST_STARTED));

        walk.status = "Active";
        campaigns.updateCampaign(walk);
        fix(host.app);
        shadowOf(alarms()).fireAlarm(runs.get(1));
        host.idle();
        assertTrue(statsPosted().contains(StatRequest.C_VNAPS_SIGNAL_TEST_STARTED));
        await(15000, () -> campaigns.resultCount(walk.id) == 1);
        CampaignResult kept = campaigns.getUnuploadedFTPoints().get(0);
        assertEquals(7, new JSONObject(kept.fullJSON).getInt("campaign_id"));
        assertTrue(omc.getResults().isEmpty());

        // When the network comes back, the kept result is sent and marked uploaded.
        omc.setFailing(false);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(15000, () -> campaigns.getUnuploadedFTPoints().isEmpty());
        assertEquals(7, new JSONObject(omc.getResults().get(0)).getInt("campaign_id"));
        assertEquals("", new ArrayList<>(campaigns.getCampaignById(walk.id).results).get(0).fullJSON);
    }

    @Test
    public void aSpeedAboveTwoGigabitsIsStoredWhole() throws Exception {
        host.launch();
        long now = System.currentTimeMillis() / 1000;
        CampaignManager campaigns = new CampaignManager(host.app);
        Campaign fast = new Campaign("Fiber", now - 60, now + 3600, false, true, 120, 0, 3, 200, "Active");
        campaigns.createCampaign(fast);
        Method save = VNAPSUploader.class.getDeclaredMethod("preparePointToSave", JSONObject.class, int.class, boolean.class, boolean.class);
        save.setAccessible(true);
        save.invoke(new VNAPSUploader(host.app), new JSONObject("{\"tcp\":{\"down\":{\"bps\":6357065728.0},\"up\":{\"bps\":3221225472.0}}}"), fast.id, false, true);
        CampaignResult row = new ArrayList<>(campaigns.getCampaignById(fast.id).results).get(0);
        assertEquals(6357065728L, row.tcp_speed);
        assertEquals(3221225472L, row.tcp_up_speed);
    }

    @Test
    public void aResultUploadsItsNonLatinTextIntact() throws Exception {
        host.launch();
        Method upload = VNAPSUploader.class.getDeclaredMethod("uploadResults", JSONObject.class, int.class, int.class, boolean.class, boolean.class);
        upload.setAccessible(true);
        upload.invoke(new VNAPSUploader(host.app), new JSONObject("{\"network\":{\"network_operator_name\":\"Мегафон\"}}"), 1, 1, true, false);
        assertEquals("Мегафон", new JSONObject(omc.getResults().get(0)).getJSONObject("network").getString("network_operator_name"));
    }

    @Test
    public void uploadSpeedIsTheMiddleBandOfSortedSamplesAndNeedsMoreThanTen() throws Exception {
        TCPUploadTest upload = new TCPUploadTest(3000, 0, host.app);
        long began = System.currentTimeMillis();
        upload.runTest();
        // The four uploads overlap, so their 3 s of upload time take about 3 s.
        assertTrue(System.currentTimeMillis() - began < 4500);
        JSONObject up = upload.getResult();
        assertBandFigure(up);
        assertTrue(up.getDouble("bps") > 0);

        TCPUploadTest brief = new TCPUploadTest(500, 0, host.app);
        brief.runTest();
        assertTrue(brief.getResult().getJSONArray("samples").length() <= 10);
        assertEquals(0, brief.getResult().getDouble("bps"), 0);
    }

    @Test
    public void udpCountsGapsAsLostAndLateRepliesAsOutOfOrder() throws Exception {
        speed.stop();
        try (DatagramSocket server = new DatagramSocket(Integer.parseInt(host.app.getString(R.string.speedtest_udp_port)))) {
            // Replies 1, 3, 2, 6 to the first packet: 2, 4 and 5 missed when they were due, 2 came late.
            replies(server, 1, 3, 2, 6).start();
            Object down = field(singleUDPTest(), "down");
            assertEquals(4, field(down, "packets"));
            assertEquals(6, field(down, "last_packet_id"));
            assertEquals(3, field(down, "lost"));
            assertEquals(1, field(down, "out_of_order"));
        }
    }

    @Test
    public void udpWithASingleReplyKeepsItsResult() throws Exception {
        speed.stop();
        try (DatagramSocket server = new DatagramSocket(Integer.parseInt(host.app.getString(R.string.speedtest_udp_port)))) {
            replies(server, 1).start();
            Object down = field(singleUDPTest(), "down");
            Method toJSON = down.getClass().getDeclaredMethod("toJSON");
            toJSON.setAccessible(true);
            assertEquals(0.0, ((JSONObject) toJSON.invoke(down)).getDouble("jitter"), 0);
        }
    }

    /** A UDP server that answers the first packet it gets with the given sequence numbers. */
    private static Thread replies(DatagramSocket server, int... seqs) {
        return new Thread(() -> {
            try {
                DatagramPacket asked = new DatagramPacket(new byte[2048], 2048);
                server.receive(asked);
                ByteBuffer in = ByteBuffer.wrap(asked.getData());
                for (int seq : seqs) {
                    ByteBuffer out = ByteBuffer.allocate(200);
                    out.put(asked.getData(), 0, 20);
                    out.putInt(20, seq).putLong(24, in.getLong(24)).putInt(36, 1).putLong(40, asked.getLength());
                    server.send(new DatagramPacket(out.array(), 200, asked.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        });
    }

    private Object singleUDPTest() throws Exception {
        Method single = VNAPS.class.getDeclaredMethod("runSingleUDPTest", int.class, int.class, int.class, int.class, int.class);
        single.setAccessible(true);
        return single.invoke(new VNAPS(host.app), 100, 15, 1, 200, 200);
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
