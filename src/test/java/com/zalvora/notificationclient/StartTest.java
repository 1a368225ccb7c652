package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.zalvora.notificationclient.Alerts.AlertListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private AppHarness host;

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void launchAgreesThenOpensMainScreenAndServiceSubscribes() throws Exception {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("5550100");
        MainActivity main = host.launch();
        host.awaitRouter("AUTHENTICATE role=0 5550100 1:");
        host.awaitRouter("SUBSCRIBE config/1");
        host.awaitRouter("SUBSCRIBE cmas/rmt/1");
        host.awaitRouter("SUBSCRIBE config-data/1");
        host.awaitRouter("SUBSCRIBE community/1");
        host.awaitRouter("SUBSCRIBE departments/teams/1");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AboutDisplayFragment);
        // The sort resources, not the order the adapter adds them in, set the drawer's order.
        assertEquals(Arrays.asList("Community", "Emergency Alerts", "News", "Products & Services", "Store Locations",
                "Support", "Weather", "Account", "Network Test", "Team", "About", "Settings", "Companion App"), drawer(main));

        // A location fix reaches the location service the sync service started; its sector becomes a group.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.0060);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        host.awaitRouter("SUBSCRIBE cmas/" + LocationHandler.genSectorName(40.7128, -74.0060));
    }

    @Test
    public void agreementComesBackUntilAgreeAndLaterLaunchesSkipIt() throws Exception {
        Activity landing = Robolectric.buildActivity(ZalvoraLandingActivity.class).setup().get();
        Intent agreement = shadowOf(landing).getNextStartedActivity();
        LicenseAgreement license = Robolectric.buildActivity(LicenseAgreement.class, agreement).setup().get();
        license.onBackPressed();
        assertTrue(license.isFinishing());
        shadowOf(landing).receiveResult(agreement, Activity.RESULT_CANCELED, null);
        host.idleFor(Integer.parseInt(host.app.getString(R.string.splashScreenDelay)));
        assertEquals(LicenseAgreement.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(landing).getNextStartedActivity());
        assertFalse(prefs().getBoolean("agreementAccepted", false));

        host.launch().finish();
        // Once agreed, the launcher goes straight to the main screen, now without the first launch's About.
        landing = Robolectric.buildActivity(ZalvoraLandingActivity.class).setup().get();
        host.idleFor(Integer.parseInt(host.app.getString(R.string.splashScreenDelay)));
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("starting-fragment"));
    }

    @Test
    public void developerModeLetsDeveloperPrefsDecideTheServices() throws Exception {
        // Server settings hide a service the resources enable; in developer mode only the devEnable* prefs count.
        prefs().edit().putBoolean("agreementAccepted", true).putString("enableNews", "0").putString("enableCommunity", "1")
                .putString("devModeEnable", "1").putBoolean("devEnableAlerts", true).putBoolean("devEnableNews", true)
                .putBoolean("devEnableAbout", true).commit();
        MainActivity main = host.startActivity(MainActivity.class, new Intent(host.app, MainActivity.class));
        assertEquals(Arrays.asList("Emergency Alerts", "News", "About"), drawer(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AlertListFragment);

        prefs().edit().putString("devModeEnable", "0").commit();
        List<String> items = drawer(main);
        assertFalse(items.contains("News"));
        assertEquals(Arrays.asList("Community", "Emergency Alerts", "Products & Services"), items.subList(0, 3));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    private static List<String> drawer(MainActivity main) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < main.mlAdapter.getCount(); i++) {
            items.add(((TextView) main.mlAdapter.getView(i, null, main.drawerList)).getText().toString());
        }
        return items;
    }
}
