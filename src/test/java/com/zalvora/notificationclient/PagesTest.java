package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zalvora.notificationclient.Community.CommunityListFragment;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Database.Stats;
import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Team.TeamLocationsFragment;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;
import com.zalvora.vnelib.StatRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubs.OmcStandIn;

/** Server configuration, the drawer's pages and their ads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class PagesTest {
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

    static View drawerItem(MainActivity main, String label) {
        for (int i = 0; i < main.mlAdapter.getCount(); i++) {
            View v = main.mlAdapter.getView(i, null, main.drawerList);
            if (label.equals(text(v))) {
                return v;
            }
        }
        return null;
    }

    private static String text(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        return v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0 ? text(((ViewGroup) v).getChildAt(0)) : null;
    }

    static Fragment open(AppHarness host, MainActivity main, String label) {
        drawerItem(main, label).performClick();
        host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String loaded(MainActivity main, int webViewId) {
        return shadowOf((WebView) main.findViewById(webViewId)).getLastLoadedUrl();
    }

    @Test
    public void pagesLoadTheirErrorPageUntilTheRouterSendsTheirUrl() throws Exception {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(33.75);
        here.setLongitude(-84.39);
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        Address address = new Address(Locale.US);
        address.setLatitude(33.75);
        address.setLongitude(-84.39);
        address.setPostalCode("30303");
        PlacesGeocoder.places.clear();
        PlacesGeocoder.places.add(address);

        MainActivity main = host.launch();
        assertEquals("Version: " + BuildConfig.VERSION_NAME, ((TextView) main.findViewById(R.id.about_version)).getText().toString());
        assertEquals(host.app.getString(R.string.about_page), loaded(main, R.id.about_webview));
        // A mail link on a device with no mail app is handled, not a crash.
        shadowOf(host.app).checkActivities(true);
        WebView about = main.findViewById(R.id.about_webview);
        assertTrue(shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "mailto:help@example.com"));
        shadowOf(host.app).checkActivities(false);
        assertTrue(open(host, main, "Weather") instanceof WeatherDisplayFragment);
        assertEquals("https://www.google.com/search?q=weather+30303", loaded(main, R.id.weather_webview));

        String[] labels = {"Support", "Account", "Products & Services"};
        String[] keys = {"support_url", "billing_url", "products_and_services_url"};
        int[] errorPages = {R.string.support_error_page, R.string.billing_error_page, R.string.products_and_services_error_page};
        int[] webViews = {R.id.support_webview, R.id.billing_webview, R.id.prod_webview};
        Class<?>[] screens = {SupportDisplayFragment.class, BillingDisplayFragment.class, ProductsDisplayFragment.class};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(screens[i], open(host, main, labels[i]).getClass());
            assertEquals(host.app.getString(errorPages[i]), loaded(main, webViews[i]));
        }

        host.awaitRouter("SUBSCRIBE config/1");
        for (String key : keys) {
            host.router.publishControl("config/1", key, "http://localhost:18083/" + key + ".html");
        }
        host.router.publishControl("config/1", "support_phone", "5550100");
        host.await(() -> prefs.contains("support_phone"));
        assertEquals("5550100", prefs.getString("support_phone", ""));
        for (int i = 0; i < labels.length; i++) {
            open(host, main, labels[i]);
            assertEquals("http://localhost:18083/" + keys[i] + ".html", loaded(main, webViews[i]));
        }
    }

    @Test
    public void aboutRefusesLogoutWhileAFieldTestCampaignRuns() throws Exception {
        OmcStandIn omc = new OmcStandIn(18080);
        omc.addAccount("tester", "secret");
        omc.start();
        try {
            MainActivity main = host.launch();
            TextView version = main.findViewById(R.id.about_version);
            for (int i = 0; i < 10; i++) {
                version.performClick();
            }
            android.app.Dialog login = ShadowDialog.getLatestDialog();
            ((TextView) login.findViewById(R.id.txtUsername)).setText("tester");
            ((TextView) login.findViewById(R.id.txtPassword)).setText("secret");
            login.findViewById(R.id.btnLogin).performClick();
            host.await(() -> main.mlAdapter.loggedInFieldTest && !login.isShowing());

            Campaign campaign = new Campaign("drive", System.currentTimeMillis() / 1000, System.currentTimeMillis() / 1000 + 3600,
                    false, true, 600, 0, 0, 0, host.app.getString(R.string.statusActive));
            new CampaignManager(host.app).createCampaign(campaign);
            VNAPSScheduler.getInstance(host.app).addFTCampaign(campaign);
            open(host, main, "About");
            TextView logout = main.findViewById(R.id.logout);
            assertEquals("VNAPS Field Test Version: " + BuildConfig.VERSION_NAME,
                    ((TextView) main.findViewById(R.id.about_version)).getText().toString());
            logout.performClick();
            assertEquals("Please cancel all campaigns before logout.", ShadowToast.getTextOfLatestToast());
            assertTrue(main.mlAdapter.loggedInFieldTest);
            assertTrue(prefs.contains("fieldTestUsername"));

            VNAPSScheduler.getInstance(host.app).cancelFTCampaign(campaign);
            logout.performClick();
            assertFalse(main.mlAdapter.loggedInFieldTest);
            assertFalse(prefs.contains("fieldTestUsername"));
            assertEquals(View.GONE, logout.getVisibility());
        } finally {
            omc.stop();
        }
    }

    @Test
    public void externalAppItemStartsTheAppOrElseItsStorePage() throws Exception {
        MainActivity main = host.launch();
        String pkg = host.app.getString(R.string.external_app_classname);
        shadowOf(main).clearNextStartedActivities();
        drawerItem(main, "Companion App").performClick();
        assertEquals("market://details?id=" + pkg, shadowOf(main).getNextStartedActivity().getDataString());

        ComponentName companion = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(companion);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(companion, launcher);
        drawerItem(main, "Companion App").performClick();
        assertEquals(companion, shadowOf(main).getNextStartedActivity().getComponent());
    }

    @Test
    public void switchedOffServiceLeavesTheDrawerAndItsOpenScreen() throws Exception {
        MainActivity main = host.launch();
        assertTrue(open(host, main, "Team") instanceof TeamLocationsFragment);
        int items = main.drawerList.getCount();

        host.awaitRouter("SUBSCRIBE config/1");
        host.router.publishControl("config/1", "enablePublicSafety", "0");
        host.await(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CommunityListFragment);
        assertEquals(items - 1, main.drawerList.getCount());
        assertNull(drawerItem(main, "Team"));
    }

    @Test
    public void anUnchangedConfigValueSendsNoPreferencesModified() throws Exception {
        host.launch();
        List<String> modified = Collections.synchronizedList(new ArrayList<>());
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                modified.add(intent.getStringExtra("key") + "=" + intent.getStringExtra("value"));
            }
        }, new IntentFilter("com.zalvora.notificationclient.SHARED_PREFERENCES_MODIFIED"));
        host.awaitRouter("SUBSCRIBE config/1");
        host.router.publishControl("config/1", "enableNews", "0");
        host.await(() -> modified.contains("enableNews=0"));
        host.router.publishControl("config/1", "enableNews", "0");
        host.router.publishControl("config/1", "enableNews", "1");
        host.await(() -> modified.contains("enableNews=1"));
        assertEquals(List.of("enableNews=0", "enableNews=1"), modified);
    }

    @Test
    public void anEnabledAdSectionShowsItsUnitAndCountsItADisabledOneShowsNone() throws Exception {
        MainActivity main = host.launch();
        host.awaitRouter("STAT id=" + StatRequest.C_APP_RECONNECTS); // the stats stored so far are sent
        host.router.publishControl("config/1", "ad_units",
                "{\"support/default\":{\"enabled\":1,\"ad_unit_id\":\"unit-support\",\"test\":0},"
                        + "\"default\":{\"enabled\":0,\"ad_unit_id\":\"unit-default\",\"test\":0}}");
        host.await(() -> prefs.contains("AdControl"));

        open(host, main, "Support");
        ViewGroup supportAds = main.findViewById(R.id.support_mainlayout);
        AdView ad = (AdView) supportAds.getChildAt(supportAds.getChildCount() - 1);
        assertEquals("unit-support", ad.getAdUnitId());
        host.await(() -> stored(host, StatRequest.C_APP_ADS_SHOWN) == 1);

        open(host, main, "Weather");
        ViewGroup weatherAds = main.findViewById(R.id.weather_adlayout);
        assertEquals(0, weatherAds.getChildCount());
    }

    /** The count the stats store holds for this stat, not yet sent. */
    static long stored(AppHarness host, int statId) {
        try {
            long sum = 0;
            for (Stats s : DatabaseHelper.getHelper(host.app).getStatsDao().queryForEq(Stats.STAT_ID_FIELD, statId)) {
                sum += s.s_val;
            }
            return sum;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void adUnitLookupFallsBackToTheSectionDefaultThenDefault() {
        AdController ac = new AdController(host.app);
        ac.store("{\"about/main\":{\"enabled\":1,\"ad_unit_id\":\"a-main\"},"
                + "\"about/default\":{\"enabled\":0,\"ad_unit_id\":\"a-default\"},"
                + "\"default\":{\"enabled\":1,\"ad_unit_id\":\"any\"}}");
        assertEquals("a-main", ac.getAdUnit("about/main"));
        assertEquals("a-default", ac.getAdUnit("about/other"));
        assertFalse(ac.isEnabled("about/other"));
        assertEquals("any", ac.getAdUnit("news/main"));
        assertEquals("any", ac.getAdUnit("news"));
        assertTrue(ac.isEnabled("news"));
    }
}
