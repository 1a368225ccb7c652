package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.zalvora.notificationclient.Database.SiteLocation;
import com.zalvora.notificationclient.Database.StoreLocationsProcessor;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.StoreLocation.StoreLocationDisabledDialog;
import com.zalvora.notificationclient.StoreLocation.StoreLocationsDisplayFragment;
import com.zalvora.notificationclient.StoreLocation.StoreMapLocations;
import com.zalvora.notificationclient.Team.TeamBrowserFragment;
import com.zalvora.notificationclient.Team.TeamLocationsFragment;
import com.zalvora.notificationclient.Team.TeamMapLocations;
import com.zalvora.notificationclient.Team.TeamMateDisplayFragment;
import com.zalvora.notificationclient.VNAPS.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TeamsAndStoresTest {
    private static final String DEPARTMENTS = "{\"departments\":["
            + "{\"department_id\":1,\"department_name\":\"Fire\",\"chief_name\":\"Ray\",\"contact_email\":\"fire@example.org\",\"contact_phone\":\"2025550100\"},"
            + "{\"department_id\":2,\"department_name\":\"Police\",\"chief_name\":\"Kim\",\"contact_email\":\"police@example.org\",\"contact_phone\":\"2025550101\"}]}";
    private static final String TEAMS = "{\"teams\":["
            + "{\"team_id\":5,\"department_id\":1,\"team_name\":\"Alpha\",\"autosubscribe\":0,\"enabled\":1},"
            + "{\"team_id\":6,\"department_id\":2,\"team_name\":\"Bravo\",\"autosubscribe\":0,\"enabled\":1,\"private\":1,\"password\":\"pw\",\"force_valid_password\":1},"
            + "{\"team_id\":7,\"department_id\":2,\"team_name\":\"Charlie\",\"autosubscribe\":0,\"enabled\":1},"
            + "{\"team_id\":8,\"department_id\":2,\"team_name\":\"Delta\",\"autosubscribe\":0,\"enabled\":0}]}";
    private static final String CSV_HEADER = "latitude,longitude,name,address,city,state,zip,phone,mon,tue,wed,thu,fri,sat,sun\n";
    private static final String HARBOR = "39.2904,-76.6122,Harbor Store,1 Pratt St,Baltimore,MD,21202,4105550100,"
            + "0900-1700,0900-1700,0900-1700,0900-1700,0900-1700,Closed,Closed\n";
    private static final String CAPITOL = "38.9000,-77.0300,Capitol Store,100 Main St #4B,Washington,DC,20001,2025550143,"
            + "0930-1730,1200-1300,0700-1159,Closed,0800-,abc-1300,1300-2100\n";
    private static final double LAT = 38.8977;
    private static final double LON = -77.0365;

    private AppHarness host;
    private MainActivity main;
    private String me;

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    // ---- jobs ----

    @Test
    public void teamsFromRouterListSubscribedMatesByDistanceAndOpenMate() throws Exception {
        TeamsProcessor tp = teamsJoined(true);
        ListView rows = ((TeamLocationsFragment) content()).getView().findViewById(R.id.teamList);
        List<String> logins = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            logins.add(text(row(rows, i), R.id.nameText));
        }
        assertEquals(Arrays.asList("zed", "dan", "cat", "ann", "bob"), logins);
        assertTrue(text(row(rows, 4), R.id.distanceText).matches("35\\.\\d\nMiles"));

        row(rows, 3).performClick();
        host.idle();
        TeamMateDisplayFragment mate = (TeamMateDisplayFragment) content();
        assertEquals("ann", text(mate.getView(), R.id.teammateName));
        assertEquals("Ann Lee\nann@example.org", text(mate.getView(), R.id.addressText));
        mate.getView().findViewById(R.id.PhoneNumberClick2Call).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("(202) 555-0143", dial.getData().getSchemeSpecificPart());

        // The teams list comes again and wipes the mates; the list fetches them back from the router's KV.
        host.router.setKV("departments/teams/teammates/5", "{\"team_id\":5,\"teammates\":[" + mate(11, "ann", 38.9, -77.03, "111") + "," + mate(15, "zed", LAT, LON, me) + "]}");
        host.router.publishControl("departments/teams/1", "departments/teams/1", TEAMS);
        host.await(() -> tp.getTeamMatesByTeam(5) != null && tp.getTeamMatesByTeam(5).isEmpty());
        drawer("Team");
        host.awaitRouter("<- KV departments/teams/teammates/5");
        ListView fetched = content().getView().findViewById(R.id.teamList);
        host.await(() -> fetched.getAdapter().getCount() == 2);
    }

    @Test
    public void browserFiltersByDepartmentAndSearchAndAsksTeamPassword() throws Exception {
        teamsArrive(true);
        TeamBrowserFragment browser = (TeamBrowserFragment) content();
        host.await(() -> browserNames(browser).equals(Arrays.asList("Alpha", "Charlie")));
        Spinner departments = browser.getView().findViewById(R.id.departments_spinner);
        host.await(() -> departments.getAdapter() != null && departments.getAdapter().getCount() == 3);
        departments.setSelection(2);
        host.idleFor(100);
        host.await(() -> browserNames(browser).equals(Collections.singletonList("Charlie")));

        MenuBuilder menu = menu();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("bra", false);
        host.await(() -> browserNames(browser).equals(Collections.singletonList("Bravo")));

        join(browser, "Bravo");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("nope");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != ask && again.isShowing());
        ((EditText) shadowOf(again).getView()).setText("pw");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        awaitSubscribed("6", true);
        host.awaitRouter("<- SUBSCRIBE departments/teams/teammates/6");
        assertEquals("pw", PreferenceManager.getDefaultSharedPreferences(host.app).getString("subscribedTeamPassword-6", ""));
        join(browser, "Bravo");
        awaitSubscribed("6", false);
        join(browser, "Bravo");
        awaitSubscribed("6", true);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again);
    }

    @Test
    public void teamMapMarksMatesClusteredAndKeepsMapType() throws Exception {
        teamsJoined(true);
        content().getView().findViewById(R.id.teamMapView).performClick();
        // A tap on the map type before the map has loaded does nothing.
        main.getSupportFragmentManager().executePendingTransactions();
        content().getView().findViewById(R.id.change_map_type).performClick();
        host.idle();
        TeamMapLocations frag = (TeamMapLocations) content();
        GoogleMap map = frag.mMap;
        List<Marker> markers = map.getMarkers();
        assertEquals(2, markers.size());
        Marker cluster = markers.get(0);
        Marker bob = markers.get(1);
        assertEquals(39.2904, bob.getPosition().latitude, 1e-4);
        assertEquals(-76.6122, bob.getPosition().longitude, 1e-4);
        assertFalse(map.performMarkerClick(cluster));
        String names = ((TextView) map.getInfoWindowView()).getText().toString();
        assertTrue(names, names.startsWith("Me, ") && names.contains("\r\n"));
        assertEquals(Arrays.asList("Me", "ann", "cat", "dan"), sorted(names.replace("\r\n", "").split(", ")));
        map.performInfoWindowClick(cluster);
        assertEquals("Team Mates:", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The five-minute redraw keeps this device's own entry as "Me".
        main.sendBroadcast(new Intent("com.zalvora.notificationclient.CHANGE_BRIGHTNESS"));
        host.idle();
        assertFalse(map.performMarkerClick(map.getMarkers().get(0)));
        names = ((TextView) map.getInfoWindowView()).getText().toString();
        assertEquals(Arrays.asList("Me", "ann", "cat", "dan"), sorted(names.replace("\r\n", "").split(", ")));

        frag.getView().findViewById(R.id.change_map_type).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        main.onBackPressed();
        host.idle();
        content().getView().findViewById(R.id.teamMapView).performClick();
        host.idle();
        GoogleMap reopened = ((TeamMapLocations) content()).mMap;
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, reopened.getMapType());

        // A mate who moves is redrawn on the open map.
        publishMates(mate(11, "ann", 38.9000, -77.0300, "111"), mate(12, "bob", 40.0, -75.0, "112"),
                mate(13, "cat", 38.8990, -77.0350, "113"), mate(14, "dan", 38.8980, -77.0370, "114"), mate(15, "zed", LAT, LON, me));
        host.await(() -> reopened.getMarkers().stream().anyMatch(m -> Math.abs(m.getPosition().latitude - 40.0) < 1e-4));
    }

    @Test
    public void teamMapWithoutFixAsksForLocationAndCentresOnDefault() throws Exception {
        teamsJoined(false);
        content().getView().findViewById(R.id.teamMapView).performClick();
        host.idle();
        GoogleMap map = ((TeamMapLocations) content()).mMap;
        assertEquals(39.8282, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-98.5795, map.getCameraPosition().target.longitude, 1e-6);
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains(StoreLocationDisabledDialog.class.getName()));
    }

    @Test
    public void storesCsvFromRouterListedByDistanceWithDetailsAndMap() throws Exception {
        fix();
        main = host.launch();
        host.awaitRouter("<- SUBSCRIBE config/1");
        host.router.publishControl("config/1", "store_locations_csv", CSV_HEADER + HARBOR + CAPITOL);
        StoreLocationsProcessor stores = new StoreLocationsProcessor(host.app);
        host.await(() -> stores.getLocations().size() == 2);
        drawer("Store Locations");
        ListView rows = content().getView().findViewById(R.id.storeList);
        assertEquals("Capitol Store", text(row(rows, 0), R.id.nameText));
        assertEquals("Harbor Store", text(row(rows, 1), R.id.nameText));
        assertTrue(text(row(rows, 1), R.id.distanceText).matches("35\\.\\d\nMiles"));

        row(rows, 0).performClick();
        host.idle();
        View details = content().getView();
        assertEquals("Capitol Store", text(details, R.id.storeName));
        assertEquals("100 Main St #4B\nWashington, DC  20001", text(details, R.id.addressText));
        assertEquals("9:30 AM – 5:30 PM", hours(details, "Monday"));
        details.findViewById(R.id.PhoneNumberClick2Call).performClick();
        assertEquals("tel:(202) 555-0143", Uri.decode(shadowOf(main).getNextStartedActivity().getDataString()));
        details.findViewById(R.id.storeDirectionsButton).performClick();
        Intent directions = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("http://maps.google.com/maps?&daddr=100 Main St Washington DC", Uri.decode(directions.getDataString()));

        details.findViewById(R.id.storeMapButton).performClick();
        host.idle();
        GoogleMap map = ((StoreMapLocations) content()).mMap;
        assertEquals(1, map.getMarkers().size());
        Marker store = map.getMarkers().get(0);
        assertEquals("Capitol Store", store.getTitle());
        assertEquals(38.9, store.getPosition().latitude, 1e-6);
        assertEquals(store.getPosition().longitude, map.getCameraPosition().target.longitude, 1e-9);
    }

    // ---- rules ----

    @Test
    public void teamListByKvWithoutThisDeviceUnsubscribesTheTeam() throws Exception {
        TeamsProcessor tp = teamsJoined(true);
        host.router.setKV("departments/teams/teammates/5", "{\"team_id\":5,\"teammates\":[" + mate(11, "ann", 38.9, -77.03, "111") + "]}");
        host.app.startService(new Intent(host.app, NotificationSyncService.class).putExtra("teamId", 5));
        host.startServices();
        awaitSubscribed("5", false);
        host.awaitRouter("<- KV departments/teams/teammates/5");
        host.awaitRouter("<- UNSUBSCRIBE departments/teams/teammates/5");
        host.await(() -> tp.getTeamMatesByTeam(5).size() == 1);
    }

    @Test
    public void distanceAndHeadingFromTheFix() {
        LocationHandler lh = new LocationHandler(host.app);
        Pair<?, ?> none = lh.getHeadingAndDistance(39.2904, -76.6122);
        assertEquals(0.0, none.first);
        assertEquals(0f, none.second);
        fix();
        @SuppressWarnings("unchecked")
        Pair<Double, Float> geo = lh.getHeadingAndDistance(39.2904, -76.6122);
        assertEquals(35.4, geo.first, 0.3);
        assertEquals("NE", lh.getHeadingStr(geo.second));
        assertEquals(R.drawable.northeast_arrow, lh.getHeadingImgResId(geo.second));
        assertEquals("N", lh.getHeadingStr(-22.4f));
        assertEquals("NW", lh.getHeadingStr(-30f));
        assertEquals("N", lh.getHeadingStr(337.5f));
        assertEquals("S", lh.getHeadingStr(180f));
        assertEquals(R.drawable.west_arrow, lh.getHeadingImgResId(-90f));
        assertEquals("-", lh.getHeadingStr(Float.NaN));
        assertEquals(0, lh.getHeadingImgResId(Float.NaN));
    }

    @Test
    public void storeHoursShowAsAmPm() throws Exception {
        main = host.launch();
        StoreLocationsProcessor stores = new StoreLocationsProcessor(host.app);
        stores.parseIncomingCsv(csv(CSV_HEADER + CAPITOL));
        StoreLocationsDisplayFragment frag = new StoreLocationsDisplayFragment();
        frag.setStoreId(stores.getLocations().get(0).id);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commitNow();
        View v = frag.getView();
        assertEquals("12:00 PM – 1:00 PM", hours(v, "Tuesday"));
        assertEquals("7:00 AM – 11:59 AM", hours(v, "Wednesday"));
        assertEquals("Closed", hours(v, "Thursday"));
        assertEquals("0800-", hours(v, "Friday"));
        assertEquals("abc   – 1:00 PM", hours(v, "Saturday"));
        assertEquals("1:00 PM – 9:00 PM", hours(v, "Sunday"));
    }

    @Test
    public void storesCsvSkipsBadRowsAndReplacesOldStores() {
        StoreLocationsProcessor stores = new StoreLocationsProcessor(host.app);
        stores.parseIncomingCsv(csv(CSV_HEADER + HARBOR));
        stores.parseIncomingCsv(csv(CSV_HEADER + "38.9,-77.0,Short Row,1 A St\n"
                + "abc,-77.0,Bad Latitude,1 A St,Washington,DC,20001,2025550100,x,x,x,x,x,x,x\n\n" + CAPITOL
                + "38.91,-77.01,Kiosk,2 B St,Washington,DC,20001,n/a,Closed,Closed,Closed,Closed,Closed,Closed,Closed\n"));
        List<String> names = new ArrayList<>();
        for (SiteLocation l : stores.getLocations()) {
            names.add(l.name + " " + l.phone);
        }
        // A phone that cannot be formatted is kept as given.
        assertEquals(Arrays.asList("Capitol Store (202) 555-0143", "Kiosk n/a"), names);
    }

    @Test
    public void teamsRefreshLeavesOneRowPerTeam() throws Exception {
        TeamsProcessor tp = new TeamsProcessor(host.app);
        tp.parseDepartments(new JSONObject(DEPARTMENTS));
        tp.parseTeams(new JSONObject(TEAMS));
        tp.parseTeams(new JSONObject(TEAMS));
        assertEquals(4, tp.getSavedUnsubscribedTeams().size());
    }

    // ---- helpers ----

    private void fix() {
        LocationManager lm = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Launch (with a fix or not); departments, teams and team 5's mates are published to the router. */
    private TeamsProcessor teamsArrive(boolean withFix) throws Exception {
        if (withFix) {
            fix();
        }
        main = host.launch();
        me = Utils.getSubscriberId(host.app);
        host.awaitRouter("<- SUBSCRIBE departments/teams/1");
        host.router.publishControl("departments/1/all", "departments/1/all", DEPARTMENTS);
        host.router.publishControl("departments/teams/1", "departments/teams/1", TEAMS);
        publishMates(mate(11, "ann", 38.9000, -77.0300, "111"), mate(12, "bob", 39.2904, -76.6122, "112"),
                mate(13, "cat", 38.8990, -77.0350, "113"), mate(14, "dan", 38.8980, -77.0370, "114"),
                mate(15, "zed", LAT, LON, me));
        TeamsProcessor tp = new TeamsProcessor(host.app);
        host.await(() -> tp.getDepartments().size() == 2 && tp.getTeams().size() == 3);
        drawer("Team");
        assertEquals(View.VISIBLE, content().getView().findViewById(R.id.no_teammates_message).getVisibility());
        menuClick("Team");
        return tp;
    }

    /** Then Alpha is joined in the browser; the service subscribes its mates group and they are listed. */
    private TeamsProcessor teamsJoined(boolean withFix) throws Exception {
        TeamsProcessor tp = teamsArrive(withFix);
        join((TeamBrowserFragment) content(), "Alpha");
        awaitSubscribed("5", true);
        host.awaitRouter("<- SUBSCRIBE departments/teams/teammates/5");
        host.await(() -> tp.getSubscribedTeamMates().size() == 5);
        main.getSupportFragmentManager().popBackStack();
        host.idle();
        return tp;
    }

    private static List<String> sorted(String... names) {
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private List<String> browserNames(TeamBrowserFragment browser) {
        ListView list = browser.getView().findViewById(R.id.teamBrowserList);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.teamName));
        }
        return names;
    }

    private static InputStream csv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A day's shown hours: the texts of its visible views, open to close. */
    private static String hours(View details, String day) {
        StringBuilder b = new StringBuilder();
        for (String part : new String[] {"Open", "OpenAmPm", "Dash", "Close", "CloseAmPm"}) {
            TextView t = details.findViewById(details.getResources().getIdentifier(day + part, "id", details.getContext().getPackageName()));
            if (t.getVisibility() == View.VISIBLE) {
                b.append(b.length() > 0 ? " " : "").append(t.getText());
            }
        }
        return b.toString();
    }

    private void publishMates(String... rows) {
        host.router.publishControl("departments/teams/teammates/5", "departments/teams/teammates/5",
                "{\"team_id\":5,\"teammates\":[" + String.join(",", rows) + "]}");
    }

    private View browserRow(TeamBrowserFragment browser, String name) throws Exception {
        ListView list = browser.getView().findViewById(R.id.teamBrowserList);
        host.await(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (name.equals(text(row, R.id.teamName))) {
                return row;
            }
        }
        throw new AssertionError("no team row " + name);
    }

    private void join(TeamBrowserFragment browser, String name) throws Exception {
        browserRow(browser, name).findViewById(R.id.subButton).performClick();
        host.idle();
    }

    /**
     * Waits until the app has saved its subscription list; services run only after that, as each
     * TeamsProcessor they make re-reads the saved list.
     */
    private void awaitSubscribed(String team, boolean subscribed) throws InterruptedException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        long end = System.currentTimeMillis() + 15000;
        while (Arrays.asList(prefs.getString("subscribedTeams", "").split(" ")).contains(team) != subscribed) {
            assertTrue("subscription never saved", System.currentTimeMillis() < end);
            Thread.sleep(20);
            host.idle();
        }
    }

    /** The options menu as the window builds it: the activity's items, then the shown fragment's. */
    private MenuBuilder menu() {
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private void menuClick(String title) {
        MenuBuilder menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.performItemAction(menu.getItem(i), 0);
                host.idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    private static String mate(int id, String login, double lat, double lon, String subscriber) {
        String first = login.substring(0, 1).toUpperCase() + login.substring(1);
        return "{\"teammate_id\":" + id + ",\"login\":\"" + login + "\",\"first_name\":\"" + first + "\",\"last_name\":\"Lee"
                + "\",\"subscriber_id\":\"" + subscriber + "\",\"phone\":\"2025550143\",\"email\":\"" + login + "@example.org\","
                + "\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\",\"last_update\":\"2024-01-01 10:00:00\",\"enabled\":1}";
    }

    private Fragment content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void drawer(String label) {
        ListView list = main.drawerList;
        for (int i = 0, n = list.getAdapter().getCount(); i < n; i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) item).getText().toString())) {
                item.performClick();
                host.idle();
                return;
            }
        }
        fail("no drawer item " + label);
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
