package com.zalvora.notificationclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.zalvora.notificationclient.Community.CommunityBrowserFragment;
import com.zalvora.notificationclient.Community.CommunityFeedItemViewerFragment;
import com.zalvora.notificationclient.Community.CommunityListFragment;
import com.zalvora.notificationclient.Community.CommunityPreferenceActivity;
import com.zalvora.notificationclient.Community.FeedItem;
import com.zalvora.notificationclient.Community.NotificationToggle;
import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.Database.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import stubs.NewsStandIn;

/** Community structure, browsing, subscribing, feed items, item page, retract; and their rules. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /** Feed 1 required, 3 auto-subscribed, 4 behind a password that must stay valid. */
    private static final String STRUCTURE = "{\"md5\":\"c1\","
            + "\"communities\":[{\"id\":1,\"name\":\"Harbour\",\"state\":\"CA\",\"county\":\"Bay\",\"center\":{\"lat\":37.8,\"lon\":-122.4}},"
            + "{\"id\":2,\"name\":\"Hilltop\",\"state\":\"CA\",\"county\":\"Bay\",\"center\":{\"lat\":37.9,\"lon\":-122.3}}],"
            + "\"categories\":[{\"id\":10,\"name\":\"Safety\"},{\"id\":11,\"name\":\"Events\"}],"
            + "\"feeds\":[" + feed(1, "City Alerts", "\"autosubscribe\":1,\"required\":1", 1, 10)
            + "," + feed(2, "Harbour Events", "\"autosubscribe\":0", 1, 11)
            + "," + feed(3, "Hilltop Safety", "\"autosubscribe\":1", 2, 10)
            + "," + feed(4, "Neighbourhood Watch", "\"autosubscribe\":0,\"password\":\"s3cret\",\"force_valid_password\":1", 2, 10) + "]}";

    private AppHarness host;
    private NewsStandIn news;

    private static String feed(int id, String name, String flags, int community, int category) {
        return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"description\":\"About " + name + "\",\"enabled\":1," + flags
                + ",\"communities\":[" + community + "],\"categories\":[" + category + "]}";
    }

    private static String item(int id, int feed, long start, long expiration, int hasBody) {
        return "{\"id\":" + id + ",\"feed_id\":" + feed + ",\"md5\":\"m" + id + "\",\"title\":\"Item " + id
                + "\",\"summary\":\"Summary " + id + "\",\"has_body\":" + hasBody + ",\"start\":" + start + ",\"expiration\":" + expiration + "}";
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHarness();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        if (news != null) {
            news.stop();
        }
    }

    /** For the rules: the stored structure without a launch (the database helper logs through the created service). */
    private CommunityAlertsProcessor synced() throws Exception {
        Robolectric.buildService(NotificationSyncService.class).create();
        CommunityAlertsProcessor cap = cap();
        cap.parseIncomingJson(new JSONObject(STRUCTURE));
        return cap;
    }

    private CommunityAlertsProcessor cap() {
        return new CommunityAlertsProcessor(host.app);
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Launch with the structure's checksum queued on community/1 and its JSON under that KV key. */
    private MainActivity launchSynced() throws Exception {
        host.router.setKV("community/1", STRUCTURE);
        host.router.publishControl("community/1", "community/1", "c1");
        MainActivity main = host.launch();
        host.awaitRouter("KV community/1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.await(() -> "c1".equals(prefs.getString("communityChecksum", "")));
        return main;
    }

    private Fragment content(MainActivity main) {
        host.idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void drawer(MainActivity main, String label) {
        ListAdapter a = main.drawerList.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View v = a.getView(i, null, main.drawerList);
            if (((TextView) v).getText().toString().equals(label)) {
                v.performClick();
                host.idle();
                return;
            }
        }
        fail("no drawer item " + label);
    }

    /** The options menu as the action bar builds it; a chosen item goes back to the activity. */
    private MenuBuilder menu(MainActivity main) {
        MenuBuilder menu = new MenuBuilder(main);
        menu.setCallback(new MenuBuilder.Callback() {
            public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                return main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            }

            public void onMenuModeChange(MenuBuilder m) {
            }
        });
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Chooses the menu item of that title. */
    private void choose(MenuBuilder menu, String title) {
        for (int i = menu.size() - 1; i >= 0; i--) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                menu.performItemAction(menu.getItem(i), 0);
                host.idle();
                return;
            }
        }
        fail("no menu item " + title);
    }

    private ListView communityList(MainActivity main) {
        drawer(main, "Community");
        Fragment f = content(main);
        assertTrue(f instanceof CommunityListFragment);
        return f.getView().findViewById(R.id.listView);
    }

    private ListView browse(MainActivity main) {
        choose(menu(main), "Browse");
        Fragment f = content(main);
        assertTrue(f instanceof CommunityBrowserFragment);
        return f.getView().findViewById(R.id.communityBrowserList);
    }

    private static List<Integer> ids(List<FeedItem> items) {
        List<Integer> ids = new ArrayList<>();
        for (FeedItem fi : items) {
            if (fi.id >= 0) {
                ids.add(fi.id);
            }
        }
        return ids;
    }

    private static List<Integer> ids(ListView list) {
        List<FeedItem> items = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            items.add((FeedItem) list.getAdapter().getItem(i));
        }
        return ids(items);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) row(list, i).findViewById(R.id.communityTitle)).getText().toString());
        }
        return titles;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private View feedRow(ListView list, String title) {
        return row(list, titles(list).indexOf(title));
    }

    private <T> void awaitEquals(T expected, Supplier<T> actual) throws InterruptedException {
        host.await(() -> expected.equals(actual.get()));
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    private void answerPassword(AlertDialog dialog, String password) {
        editText(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private Notification communityNotification() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).endsWith("new community notifications")) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void structureSyncStoresCommunitiesAndSubscribesRequiredAndAutoFeeds() throws Exception {
        launchSynced();
        host.awaitRouter("SUBSCRIBE community/feeds/1");
        host.awaitRouter("SUBSCRIBE community/feeds/3");
        CommunityAlertsProcessor cap = cap();
        assertEquals(2, cap.getCommunities().size());
        assertEquals("Safety", cap.getCategories().get(0).name);
        assertEquals(4, cap.getFeeds().size());
        assertEquals(Arrays.asList(1, 3), cap.getSubscribedFeedsId().stream().sorted().toList());
        assertNull(cap.getFeedById(2).password);
        assertTrue(cap.getFeedById(4).unsubscribe_on_invalid_password);
    }

    @Test
    public void browseFiltersFeedsByCategoryCommunityAndSearch_settingsOpen() throws Exception {
        MainActivity main = launchSynced();
        communityList(main);
        choose(menu(main), "Community Settings");
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(CommunityPreferenceActivity.class.getName(), settings.getComponent().getClassName());
        CommunityPreferenceActivity prefs = host.startActivity(CommunityPreferenceActivity.class, settings);
        assertNotNull(prefs.findPreference("community"));
        assertNotNull(prefs.findPreference("community_ringtone"));

        ListView feeds = browse(main);
        // subscribed feeds first, then by distance and name
        awaitEquals(Arrays.asList("City Alerts", "Hilltop Safety", "Harbour Events", "Neighbourhood Watch"), () -> titles(feeds));
        Spinner categories = main.findViewById(R.id.category_spinner);
        Spinner communities = main.findViewById(R.id.community_spinner);
        host.await(() -> categories.getAdapter() != null && communities.getAdapter() != null);
        assertEquals("Safety", categories.getAdapter().getItem(1));
        categories.setSelection(1);
        awaitEquals(Arrays.asList("City Alerts", "Hilltop Safety", "Neighbourhood Watch"), () -> titles(feeds));
        assertEquals("Hilltop", communities.getAdapter().getItem(2));
        communities.setSelection(2);
        awaitEquals(Arrays.asList("Hilltop Safety", "Neighbourhood Watch"), () -> titles(feeds));
        SearchView search = (SearchView) MenuItemCompat.getActionView(menu(main).findItem(R.id.action_search));
        search.setQuery("WATCH", false);
        awaitEquals(Arrays.asList("Neighbourhood Watch"), () -> titles(feeds));
    }

    @Test
    public void subscribeAsksPasswordUntilRightThenServiceSubscribes_notificationToggle() throws Exception {
        MainActivity main = launchSynced();
        communityList(main);
        ListView feeds = browse(main);
        awaitEquals(4, () -> titles(feeds).size());
        CommunityAlertsProcessor cap = cap();

        feedRow(feeds, "Harbour Events").findViewById(R.id.subButton).performClick();
        host.awaitRouter("SUBSCRIBE community/feeds/2");
        NotificationToggle toggle = feedRow(feeds, "Harbour Events").findViewById(R.id.notifications_button);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals(NotificationToggle.NotificationState.OFF, toggle.getState());
        toggle.performClick();
        assertTrue(cap.isSubscribedWithNotifications(2));

        feedRow(feeds, "Neighbourhood Watch").findViewById(R.id.subButton).performClick();
        host.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter the password for this feed", shadowOf(ask).getMessage());
        answerPassword(ask, "guess");
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != ask && again.isShowing());
        assertFalse(cap.isSubscribedWithoutNotifications(4));
        answerPassword(again, "s3cret");
        host.awaitRouter("SUBSCRIBE community/feeds/4");
        assertTrue(cap.isSubscribedWithoutNotifications(4));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.await(() -> "s3cret".equals(prefs.getString("subscribedFeedPassword-4", "")));
        // The right password is remembered: subscribing again asks nothing.
        feedRow(feeds, "Neighbourhood Watch").findViewById(R.id.subButton).performClick();
        host.await(() -> !cap.isSubscribedWithoutNotifications(4));
        feedRow(feeds, "Neighbourhood Watch").findViewById(R.id.subButton).performClick();
        host.await(() -> cap.isSubscribedWithoutNotifications(4));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == again);
    }

    @Test
    public void itemsArriveByKvAndLiveNewestFirstAndRaiseTheNotification() throws Exception {
        MainActivity main = launchSynced();
        long now = now();
        host.router.setKV("community/feeds/2", "[" + item(21, 2, now - 7200, 0, 0) + "," + item(22, 2, now - 3600, now + 3600, 0) + "]");
        cap().subscribeFeedWithNotification(2);
        host.awaitRouter("SUBSCRIBE community/feeds/2");
        ListView list = communityList(main);
        host.awaitRouter("KV community/feeds/2");
        awaitEquals(Arrays.asList(22, 21), () -> ids(list));

        host.router.publishControl("community/feeds/2", "community/alerts/23", item(23, 2, now, 0, 0));
        awaitEquals(Arrays.asList(23, 22, 21), () -> ids(list));
        host.await(() -> communityNotification() != null);
        Notification n = communityNotification();
        assertEquals("1 new community notifications", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Harbour Events"));

        // Items that start later each get their own alarm.
        host.router.publishControl("community/feeds/2", "community/alerts/24", item(24, 2, now + 600, 0, 0));
        host.router.publishControl("community/feeds/2", "community/alerts/25", item(25, 2, now + 1200, 0, 0));
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        host.await(() -> shadowOf(am).getScheduledAlarms().stream()
                .filter(a -> shadowOf(a.operation).getSavedIntent().hasExtra("communityAlarmId")).count() == 2);
    }

    @Test
    public void itemPageShowsTheBodyFromTheNewsServer() throws Exception {
        news = new NewsStandIn(URI.create(host.app.getString(R.string.newsuribase)).getPort());
        news.addPage("community/alerts/m24.html", "<p>Ferry timetable changes from Monday</p>");
        news.start();
        MainActivity main = launchSynced();
        cap().subscribeFeedWithoutNotification(2);
        host.router.publishControl("community/feeds/2", "community/alerts/24", item(24, 2, now() - 60, 0, 1));
        host.await(() -> cap().getFeedItemById(24) != null);
        ListView list = communityList(main);
        awaitEquals(Arrays.asList(24), () -> ids(list));

        row(list, 0).performClick();
        Fragment f = content(main);
        assertTrue(f instanceof CommunityFeedItemViewerFragment);
        assertEquals("Item 24", ((TextView) f.getView().findViewById(R.id.cardFullTitle)).getText().toString());
        ShadowWebView web = shadowOf(((CommunityFeedItemViewerFragment) f).cardContent);
        host.await(() -> web.getLastLoadData() != null);
        assertEquals("<p>Ferry timetable changes from Monday</p>", web.getLastLoadData().data);
        assertEquals("text/html", web.getLastLoadData().mimeType);
    }

    @Test
    public void retractDeletesTheItem() throws Exception {
        MainActivity main = launchSynced();
        cap().subscribeFeedWithoutNotification(2);
        host.router.publishControl("community/feeds/2", "community/alerts/25", item(25, 2, now() - 120, 0, 0));
        String second = host.router.publishControl("community/feeds/2", "community/alerts/26", item(26, 2, now() - 60, 0, 0));
        host.await(() -> cap().getFeedItemById(26) != null);
        ListView list = communityList(main);
        awaitEquals(Arrays.asList(26, 25), () -> ids(list));
        host.router.retract(second);
        awaitEquals(Arrays.asList(25), () -> ids(list));
        assertNull(cap().getFeedItemById(26));
    }

    @Test
    public void requiredFeedsRefuseUnsubscribeAndAChangedPasswordUnsubscribes() throws Exception {
        CommunityAlertsProcessor cap = synced();
        assertFalse(cap.unsubscribeFeed(1));
        assertTrue(cap.isSubscribedWithoutNotifications(1));
        assertTrue(cap.unsubscribeFeed(3));
        assertFalse(cap.isSubscribedWithoutNotifications(3));

        cap.subscribeFeedWithoutNotification(4);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        host.await(() -> "s3cret".equals(prefs.getString("subscribedFeedPassword-4", "")));
        cap.parseIncomingJson(new JSONObject(STRUCTURE));
        assertTrue(cap.isSubscribedWithoutNotifications(4));
        cap.parseIncomingJson(new JSONObject(STRUCTURE.replace("s3cret", "n3w")));
        assertFalse(cap.isSubscribedWithoutNotifications(4) || cap.isSubscribedWithNotifications(4));
        assertTrue(cap.isSubscribedWithoutNotifications(1));
    }

    @Test
    public void onlyItemsInsideTheirWindowAreListedAndPurgeKeepsTheNewestTenOfMonthOldItems() throws Exception {
        CommunityAlertsProcessor cap = synced();
        long now = now();
        cap.parseIncomingFeedItems(new JSONArray("[" + item(31, 1, now + 3600, 0, 0) + "," + item(32, 1, now - 7200, now - 3600, 0)
                + "," + item(33, 1, now - 7200, 0, 0) + "," + item(34, 1, now - 60, now + 3600, 0) + "]"));
        assertEquals(Arrays.asList(34, 33), ids(cap.getSubscribedFeedItems(1)));

        // feed 3: fourteen items, all older than a month; feed 2: one old item among eleven recent ones
        cap.subscribeFeedWithoutNotification(2);
        long old = now - 40 * 86400L;
        for (int batch = 0; batch < 2; batch++) {
            StringBuilder oldItems = new StringBuilder("[");
            StringBuilder mixed = new StringBuilder("[");
            for (int i = batch * 7; i < batch * 7 + 7; i++) {
                oldItems.append(i % 7 == 0 ? "" : ",").append(item(100 + i, 3, old + i, 0, 0));
                if (i < 12) {
                    mixed.append(i % 7 == 0 ? "" : ",").append(item(200 + i, 2, i == 0 ? old : now - 1000 + i, 0, 0));
                }
            }
            cap.parseIncomingFeedItems(new JSONArray(oldItems.append("]").toString()));
            cap.parseIncomingFeedItems(new JSONArray(mixed.append("]").toString()));
        }
        cap.purgeFeedItems(false);
        List<Integer> newestTen = new ArrayList<>();
        for (int i = 13; i >= 4; i--) {
            newestTen.add(100 + i);
        }
        assertEquals(newestTen, ids(cap.getSubscribedFeedItems(3)));
        List<Integer> recent = ids(cap.getSubscribedFeedItems(2));
        assertEquals(11, recent.size());
        assertFalse(recent.contains(200));
        assertEquals(2, ids(cap.getSubscribedFeedItems(1)).size());
    }

    @Test
    public void aDatabaseFromVersionSevenOrEightUpgradesAndStoresFeeds() throws Exception {
        Robolectric.buildService(NotificationSyncService.class).create();
        for (int version : new int[] {7, 8}) {
            // The tables as they were then: no twitter columns on items, no private_feed or required on feeds.
            DatabaseHelper helper = DatabaseHelper.getHelper(host.app);
            SQLiteDatabase db = helper.getWritableDatabase();
            for (String column : new String[] {"twitter_screen_name", "twitter_name", "twitter_icon", "uid"}) {
                db.execSQL("ALTER TABLE communityfeeditems DROP COLUMN " + column);
            }
            db.execSQL("ALTER TABLE communityfeeds DROP COLUMN private_feed");
            db.execSQL("ALTER TABLE communityfeeds DROP COLUMN required");
            db.setVersion(version);
            helper.close();
            Field instance = DatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);

            Dao<CommunityFeeds, Integer> feeds = DatabaseHelper.getHelper(host.app).getCommunityFeedsDao();
            feeds.createOrUpdate(new CommunityFeeds(9, "Ferries", "Timetables", false, true, true, null, null, false, false));
            assertTrue(feeds.queryForId(9).required);
        }
    }
}
