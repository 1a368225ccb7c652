package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalvora.notificationclient.Alerts.AlertDetailsFragment;
import com.zalvora.notificationclient.Alerts.AlertListFragment;
import com.zalvora.notificationclient.Database.Alerts.Alert;
import com.zalvora.notificationclient.Database.Alerts.MessageProcessor;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Preference.PreferencesActivity;
import com.zalvora.vnelib.CMASMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static final String ALERT_RECEIVED = "com.zalvora.notificationclient.ALERT_RECEIVED";
    private AppHarness host;
    private long fixTime = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private LocationManager locations() {
        return (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Location location(double lat, double lon) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(fixTime += 600000);
        return l;
    }

    /** The device reports a network fix; waits until the service subscribes the sector the app makes of it. */
    private String fix(double lat, double lon) throws InterruptedException {
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations()).simulateLocation(location(lat, lon));
        String sector = LocationHandler.genSectorName(lat, lon);
        host.awaitRouter("SUBSCRIBE cmas/" + sector);
        return sector;
    }

    private void publish(String group, String itemid, long type, long severity, long urgency, long special, String uri, String text) {
        host.router.publishAlert(group, itemid, System.currentTimeMillis() / 1000 + 3600, type, itemid,
                severity, urgency, 1, special, 1, uri, text);
    }

    private long alertBroadcasts() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        synchronized (sent) { // the service's threads add to it
            return sent.stream().filter(i -> ALERT_RECEIVED.equals(i.getAction())).count();
        }
    }

    /** Publishes and waits until the service has handled it (ALERT_RECEIVED follows the notification). */
    private void deliver(String group, String itemid, long type, long severity, long urgency, long special, String text)
            throws InterruptedException {
        long before = alertBroadcasts();
        publish(group, itemid, type, severity, urgency, special, itemid + ".html", text);
        host.await(() -> alertBroadcasts() > before);
        host.idle();
    }

    private Intent nextStarted(Class<?> cls) {
        Intent i;
        while ((i = shadowOf(host.app).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    private List<String> storedItemIds() {
        List<String> ids = new ArrayList<>();
        for (Alert a : new MessageProcessor(host.app).getMessages()) {
            ids.add(a.itemid);
        }
        return ids;
    }

    private ListView alertRows(MainActivity main) {
        AlertListFragment list = (AlertListFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return list.getView().findViewById(R.id.mainList);
    }

    private String rowText(ListView rows, int position) {
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.activeAlertTextView)).getText().toString();
    }

    @Test
    public void alertFromRouterIsNotifiedListedAndOpened() throws Exception {
        host.launch();
        String sector = fix(40.0, -75.0);
        deliver("cmas/" + sector, "a1", 1, 1, 1, 0, "Flash flood warning");

        assertEquals("Flash flood warning", shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.text"));
        Intent popup = nextStarted(NotificationDialog.class);
        assertEquals("Extreme Imminent Threat", popup.getStringExtra("alertType"));
        host.startActivity(NotificationDialog.class, popup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(0, shadowOf(notifications()).size());

        MainActivity main = host.startActivity(MainActivity.class, nextStarted(MainActivity.class));
        ListView rows = alertRows(main);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(main.getString(R.string.label_type_extereme_IT), rows.getAdapter().getItem(0));
        assertEquals("Flash flood warning", rowText(rows, 1));
        rows.getAdapter().getView(1, null, rows).performClick();
        host.idle();
        AlertDetailsFragment details = (AlertDetailsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(main.getString(R.string.capuribase) + "a1.html", shadowOf(details.webview).getLastLoadedUrl());
    }

    @Test
    public void updateReplacesAndRetractRemovesFromTheDrawersList() throws Exception {
        MainActivity main = host.launch();
        String sector = fix(40.0, -75.0);
        deliver("cmas/" + sector, "a1", 1, 2, 1, 0, "Storm");
        for (int i = 0; i < main.mlAdapter.getCount(); i++) {
            View item = main.mlAdapter.getView(i, null, main.drawerList);
            if (item instanceof TextView && ((TextView) item).getText().toString().equals("Emergency Alerts")) {
                item.performClick();
            }
        }
        host.idle();
        ListView rows = alertRows(main);
        assertEquals(main.getString(R.string.label_type_severe_IT), rows.getAdapter().getItem(0));
        assertEquals("Storm", rowText(rows, 1));

        deliver("cmas/" + sector, "a1", 2, 2, 1, 0, "Storm moving east");
        assertEquals("Storm moving east", rowText(alertRows(main), 1));
        assertEquals(1, storedItemIds().size());

        long before = alertBroadcasts();
        host.router.retract("a1");
        host.await(() -> alertBroadcasts() > before);
        host.idle();
        assertEquals(View.GONE, alertRows(main).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_active_alerts_message).getVisibility());
    }

    @Test
    public void sectorMoveResubscribesAndKeepsOnlyMonthlyTests() throws Exception {
        host.launch();
        String first = fix(40.0, -75.0);
        deliver("cmas/" + first, "a1", 1, 1, 1, 0, "Tornado");
        deliver("cmas/rmt/1", "rmt1", 3, 0, 0, 3, "Monthly test");
        assertEquals(2, storedItemIds().size());

        // The next fix comes through the 15-minute location alarm, from the last known location.
        Location moved = location(41.0, -75.0);
        shadowOf(locations()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, moved);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, moved);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent() != null
                    && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmListener.class.getName())) {
                alarms.fireAlarm(alarm);
            }
        }
        String second = LocationHandler.genSectorName(41.0, -75.0);
        host.awaitRouter("UNSUBSCRIBE cmas/" + first);
        host.awaitRouter("SUBSCRIBE cmas/" + second);
        assertEquals(List.of("rmt1"), storedItemIds());
    }

    /** The home screen's part: an update for the provider reaches each of its widgets, as Android does. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = HomeScreen.class)
    public void widgetCountsActiveAlerts() throws Exception {
        host.launch();
        String sector = fix(40.0, -75.0);
        deliver("cmas/" + sector, "a1", 1, 1, 1, 0, "Fire");
        deliver("cmas/" + sector, "a2", 1, 0, 0, 2, "Missing child");
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.app);
        int id = shadowOf(widgets).createWidget(NotificationClientWidget.class, R.layout.widget_1x1);
        assertEquals("2", ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.widget_message)).getText().toString());
    }

    @Test
    public void bootStartsServiceAndAlertPopsUpWithNoMainScreen() throws Exception {
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.idle();
        host.startServices();
        host.awaitRouter("SUBSCRIBE config/1");
        String sector = fix(40.0, -75.0);
        deliver("cmas/" + sector, "p1", 1, 1, 1, 1, "Presidential message");

        Intent popup = nextStarted(NotificationDialog.class);
        assertEquals("Presidential Alert", popup.getStringExtra("alertType"));
        NotificationDialog dialog = host.startActivity(NotificationDialog.class, popup);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertTrue(dialog.isFinishing());
        assertTrue(shadowOf(host.app).getNextStartedService().hasExtra("mediaStop"));
    }

    @Test
    public void optedOutKindAndServerDisabledAreStoredButNotDelivered() throws Exception {
        PreferencesActivity settings = host.startActivity(PreferencesActivity.class, new Intent(host.app, PreferencesActivity.class));
        ((CheckBoxPreference) settings.findPreference("amber")).setChecked(false);
        host.launch();
        String sector = fix(40.0, -75.0);

        deliver("cmas/" + sector, "amber1", 1, 0, 0, 2, "Missing child");
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(nextStarted(NotificationDialog.class));
        deliver("cmas/" + sector, "s1", 1, 2, 1, 0, "Storm");
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals(List.of("amber1", "s1"), storedItemIds());
        MainActivity main = host.startActivity(MainActivity.class, new Intent(host.app, MainActivity.class).putExtra("starting-fragment", "alert"));
        ListView rows = alertRows(main);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals(main.getString(R.string.label_type_severe_IT), rows.getAdapter().getItem(0));
        // The list's own menu item opens the alert settings.
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.alert_detailsmenu_option_alertprefs));
        shadowOf(main).clickMenuItem(R.id.alert_detailsmenu_option_alertprefs);
        assertNotNull(nextStarted(PreferencesActivity.class));

        notifications().cancelAll();
        nextStarted(NotificationDialog.class);
        host.router.publishControl("config/1", "enabled", "0");
        deliver("cmas/" + sector, "e1", 1, 1, 1, 0, "Tornado");
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(nextStarted(NotificationDialog.class));
    }

    // --- MessageProcessor's rules ---

    private Alert parse(MessageProcessor mp, String itemid, long expiry, long type, long severity, long urgency, long special, String text) {
        return mp.parseIncomingNotification(itemid, expiry, new CMASMessage(type, "1", severity, urgency, 1, special, 1, text, "x.html"));
    }

    @Test
    public void classifiesPresidentialAmberMonthlyTestSevereAndExtreme() {
        MessageProcessor mp = new MessageProcessor(host.app);
        long exp = System.currentTimeMillis() / 1000 + 600;
        // {type, severity, urgency, special handling, expected class}
        long[][] cases = {
                {1, 1, 1, 1, Alert.CLASS_PRESIDENTIAL}, {1, 1, 1, 2, Alert.CLASS_AMBER},
                {3, 1, 1, 1, Alert.CLASS_RMT}, {1, 0, 0, 3, Alert.CLASS_RMT},
                {1, 2, 1, 0, Alert.CLASS_SEVERE}, {1, 1, 2, 0, Alert.CLASS_SEVERE}, {1, 1, 1, 0, Alert.CLASS_EXTREME}};
        String[] labels = {"Presidential Alert", "Amber Alert", "Required Monthly Test", "Required Monthly Test",
                "Severe Imminent Threat", "Severe Imminent Threat", "Extreme Imminent Threat"};
        for (int i = 0; i < cases.length; i++) {
            Alert a = parse(mp, "c" + i, exp, cases[i][0], cases[i][1], cases[i][2], cases[i][3], "t" + i);
            assertEquals(labels[i], cases[i][4], a.getClassification());
            assertEquals(labels[i], a.typeToString());
        }
    }

    @Test
    public void updateReplacesDuplicateIsIgnoredExpiredIsDroppedAndRemovedItemsAreRemembered() throws Exception {
        MessageProcessor mp = new MessageProcessor(host.app);
        long exp = System.currentTimeMillis() / 1000 + 600;
        assertTrue(mp.processIncomingMessage(parse(mp, "a", exp, 1, 1, 1, 0, "first")));
        assertFalse(mp.processIncomingMessage(parse(mp, "a", exp, 1, 1, 1, 0, "changed")));
        assertFalse(mp.processIncomingMessage(parse(mp, "a", exp, 2, 1, 1, 0, "first")));
        assertTrue(mp.processIncomingMessage(parse(mp, "a", exp, 2, 1, 1, 0, "updated")));
        assertEquals("updated", mp.getByItemId("a").text_alert_message);
        assertEquals(1, mp.getNumAlerts());
        assertTrue(mp.processIncomingMessage(parse(mp, "u", exp, 2, 1, 1, 0, "new by update")));
        assertFalse(mp.processIncomingMessage(parse(mp, "old", exp - 1200, 1, 1, 1, 0, "late")));
        assertNull(mp.getByItemId("old"));

        // One stored earlier whose time has since passed goes at the next expiry pass, with a broadcast.
        DatabaseHelper.getHelper(host.app).getAlertDao().create(parse(mp, "gone", exp - 1200, 1, 1, 1, 0, "past"));
        long before = alertBroadcasts();
        mp.expireMessages();
        assertNull(mp.getByItemId("gone"));
        assertEquals(before + 1, alertBroadcasts());
        assertEquals(2, mp.getNumAlerts());
        // Removed items are remembered, at most the 20 newest: clearing 21 more leaves r1..r20.
        for (int i = 0; i < 21; i++) {
            mp.processIncomingMessage(parse(mp, "r" + i, exp, 1, 1, 1, 0, "r"));
        }
        mp.clearMessages();
        mp.expireMessages();
        assertNull(mp.getPrevByItemId("r0"));
        assertTrue(mp.getPrevByItemId("r1") != null && mp.getPrevByItemId("r20") != null);
    }
}
