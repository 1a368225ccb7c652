package com.zalvora.notificationclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;

import com.zalvora.notificationclient.Permissions.PermissionDialog;
import com.zalvora.notificationclient.Preference.DevPreferencesActivity;
import com.zalvora.notificationclient.Preference.PreferencesActivity;
import com.zalvora.vnelib.StatRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Settings, statistics and the prompts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPromptsTest {
    private AppHarness host;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /** Taps the entry with this key on a preference screen, as a finger on its row would. */
    private static void tap(PreferenceActivity screen, String key) {
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == screen.findPreference(key)) {
                screen.getListView().performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    private void pressLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.idle();
    }

    /** The activities started since the last call that are of this class; the others are dropped. */
    private List<Intent> started(Class<?> cls) {
        List<Intent> found = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void settingsChosenOnTheSettingsScreenDecideWhichAlertsPopUpAndTheirTone() throws Exception {
        MainActivity main = host.launch();
        host.awaitRouter("SUBSCRIBE cmas/rmt/1");
        // A server value the settings screen must live with (control values are stored as strings).
        host.router.publishControl("config/1", "enableSubscriberCrowdsource", "1");
        host.await(() -> prefs.contains("enableSubscriberCrowdsource"));

        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        ((RoboMenuItem) menu.findItem(R.id.action_settings)).click();
        Intent fromMenu = started(PreferencesActivity.class).get(0);
        PagesTest.drawerItem(main, "Settings").performClick();
        assertEquals(1, started(PreferencesActivity.class).size());
        PreferencesActivity settings = host.startActivity(PreferencesActivity.class, fromMenu);

        tap(settings, "amber");
        tap(settings, "extreme_imminent_ringtone");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // "Silent", after "FEMA Alert"
        pressLatestDialog(DialogInterface.BUTTON_POSITIVE);
        tap(settings, "severe_imminent_ringtone");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "FEMA Alert"
        pressLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("amber", true));
        assertEquals("", prefs.getString("extreme_imminent_ringtone", null));

        tap(settings, "dev_settings");
        Intent dev = started(DevPreferencesActivity.class).get(0);
        assertNotNull(host.startActivity(DevPreferencesActivity.class, dev).findPreference("devModeEnable"));

        long expiry = System.currentTimeMillis() / 1000 + 3600;
        host.router.publishAlert("cmas/rmt/1", "amber-1", expiry, 1, "A1", 1, 1, 1, 2, 0, "a1.xml", "Child abduction");
        host.router.publishAlert("cmas/rmt/1", "extreme-1", expiry, 1, "E1", 1, 1, 1, 0, 0, "e1.xml", "Flash flood");
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.await(() -> shadowOf(nm).getNotification(1) != null);
        List<Intent> popups = started(NotificationDialog.class);
        assertEquals(1, popups.size());
        assertEquals("Flash flood", popups.get(0).getStringExtra("alertText"));
        Notification shown = shadowOf(nm).getNotification(1);
        assertNull(shown.sound);
        assertArrayEquals(new long[] {0, 1000, 1000}, shown.vibrate);
        // The FEMA tone picked on the screen vibrates as the FEMA tone does.
        host.router.publishAlert("cmas/rmt/1", "severe-1", expiry, 1, "S1", 2, 1, 1, 0, 0, "s1.xml", "High wind");
        host.await(() -> "High wind".equals(shadowOf(nm).getNotification(1).tickerText.toString()));
        assertEquals(12, shadowOf(nm).getNotification(1).vibrate.length);
    }

    @Test
    public void statsGoToTheRouterWhenTheStatsAlarmFires() throws Exception {
        MainActivity main = host.launch();
        host.awaitRouter("STAT id=" + StatRequest.C_APP_RECONNECTS);
        PagesTest.open(host, main, "Support");
        host.await(() -> PagesTest.stored(host, StatRequest.C_APP_SUPPORT_VISITED) == 1);

        fireAlarm("com.zalvora.notificationclient.SEND_STATS");
        host.awaitRouter("STAT id=" + StatRequest.C_APP_SUPPORT_VISITED + " value=1 count=0 counter");
        assertEquals(0, PagesTest.stored(host, StatRequest.C_APP_SUPPORT_VISITED));
    }

    @Test
    public void batteryOptimisationPromptOpensUntilDismissedForever() throws Exception {
        shadowOf((PowerManager) host.app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.app.getPackageName(), false);
        host.launch();
        Intent prompt = started(DozeWhiteListedDialog.class).get(0);
        DozeWhiteListedDialog doze = host.startActivity(DozeWhiteListedDialog.class, prompt);
        pressLatestDialog(DialogInterface.BUTTON_POSITIVE);
        Intent whiteList = shadowOf(doze).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, whiteList.getAction());
        assertEquals("package:" + host.app.getPackageName(), whiteList.getDataString());
        assertTrue(doze.isFinishing());

        host.startActivity(MainActivity.class, new Intent(host.app, MainActivity.class));
        host.startActivity(DozeWhiteListedDialog.class, started(DozeWhiteListedDialog.class).get(0));
        pressLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        host.startActivity(MainActivity.class, new Intent(host.app, MainActivity.class));
        assertTrue(started(DozeWhiteListedDialog.class).isEmpty());
    }

    /** Fires the alarm the app armed for this action or receiver class, as the device does. */
    private void fireAlarm(String actionOrReceiver) throws Exception {
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent fires = shadowOf(alarm.operation).getSavedIntent();
            if (actionOrReceiver.equals(fires.getAction())
                    || (fires.getComponent() != null && actionOrReceiver.equals(fires.getComponent().getClassName()))) {
                alarm.operation.send();
                host.idle();
                return;
            }
        }
        throw new AssertionError("no alarm for " + actionOrReceiver);
    }

    @Test
    public void networkLocationOffForAnHourOpensTheLocationPromptUntilDismissedForever() throws Exception {
        host.launch();
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        fireAlarm(AlarmListener.class.getName());
        assertTrue(started(LocationDisabledDialog.class).isEmpty());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        fireAlarm(AlarmListener.class.getName());
        host.startActivity(LocationDisabledDialog.class, started(LocationDisabledDialog.class).get(0));
        pressLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        fireAlarm(AlarmListener.class.getName());
        assertTrue(started(LocationDisabledDialog.class).isEmpty());
    }

    @Test
    public void aRejectedPermissionPromptAsksAgainFromSettingsUntilDismissedForever() throws Exception {
        MainActivity main = host.launch();
        host.startServices(); // what the launch asked for runs before the permission goes
        started(Void.class);
        shadowOf(host.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        fireAlarm(AlarmListener.class.getName());
        List<Intent> prompts = new ArrayList<>();
        host.await(() -> prompts.addAll(started(PermissionDialog.class)));
        ActivityController<PermissionDialog> dialog = Robolectric.buildActivity(PermissionDialog.class, prompts.get(0)).setup();
        pressLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        assertTrue(dialog.get().isFinishing());
        dialog.pause().stop().destroy();

        fireAlarm(AlarmListener.class.getName());
        prompts.clear();
        host.await(() -> prompts.addAll(started(PermissionDialog.class)));
        dialog = Robolectric.buildActivity(PermissionDialog.class, prompts.get(0)).setup();
        pressLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        dialog.pause().stop().destroy();
        fireAlarm(AlarmListener.class.getName());
        assertTrue(started(PermissionDialog.class).isEmpty());
    }
}
