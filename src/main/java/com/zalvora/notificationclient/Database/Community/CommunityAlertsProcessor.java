/*
 * Keeps a local ORMLite copy of communities, categories, feeds, feed-to-community and
 * feed-to-category mappings, and feed items, and serves them to the app sorted by distance from
 * the device's location. A full server snapshot goes through parseIncomingJson, which takes the
 * subscription and autosubscribe state, wipes the tables, rebuilds them through parseFeed, and
 * restores the subscriptions. A static semaphore lets one snapshot import run at a time across all
 * instances, and keeps at most one thread waiting for it. Batches of feed items come in through
 * parseIncomingFeedItems, are read back by getSubscribedFeedItems, and are trimmed by
 * purgeFeedItems. Subscription state itself is held by a FeedSubscriptionManager shared across all
 * instances, to which most subscribe calls are passed on.
 */
package com.zalvora.notificationclient.Database.Community;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.zalvora.notificationclient.Community.CommunityBrowserFragment;
import com.zalvora.notificationclient.Community.FeedItem;
import com.zalvora.notificationclient.Community.FeedSubscriptionManager;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.LocationHandler;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NLog;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most read methods return null when a query throws, and callers are expected to handle that;
 * write paths log and carry on rather than rethrow.
 */
public class CommunityAlertsProcessor {
    private Dao<Communities, Integer> communitiesDao;
    private Dao<CommunityFeeds, Integer> feedsDao;
    private Dao<CommunityCategories, Integer> categoriesDao;
    private Dao<FeedCommunityMapping, Integer> feedCommunityDao;
    private Dao<FeedCategoryMapping, Integer> feedCategoryDao;
    private Dao<CommunityFeedItems, Integer> feedItemsDao;
    private Context context;
    private DatabaseHelper dbhelper;
    /**
     * Static, so every processor instance shares one subscription manager; the constructor
     * re-points its cap field at the newest instance.
     */
    static FeedSubscriptionManager feedSubscriptionManager;

    // only allow one transaction at a time
    private static final Semaphore transactionSemaphore = new Semaphore(1);
    // only keep one thread blocking on the above, the rest throw it away
    private static Thread currWaitingThread = null;

    /**
     * The DAOs come from the shared DatabaseHelper; if fetching any DAO throws, the DAOs are left
     * null and later queries fall into their methods' catch blocks.
     */
    public CommunityAlertsProcessor(Context context) {

        this.context = context;
        dbhelper = DatabaseHelper.getHelper(context);
        try {
            communitiesDao = dbhelper.getCommunitiesDao();
            feedsDao = dbhelper.getCommunityFeedsDao();
            categoriesDao = dbhelper.getCommunityCategoriesDao();
            feedCommunityDao = dbhelper.getFeedCommunityMappingDao();
            feedCategoryDao = dbhelper.getFeedCategoryMappingDao();
            feedItemsDao = dbhelper.getCommunityFeedItemsDao();
        } catch(Exception e) {
            NLog.d(context, "Exception creating CommunityAlertsProcessor dao: " + e.toString());
            communitiesDao = null;
            feedsDao = null;
            categoriesDao = null;
            feedCommunityDao = null;
            feedCategoryDao = null;
        }

        // The manager is created only once per process, with the first processor as its owner.
        if(feedSubscriptionManager == null) {
            feedSubscriptionManager = new FeedSubscriptionManager(context, this);
        }

        // Set the parent ref to this updated object
        feedSubscriptionManager.cap = this;
    }

    /**
     * Returns every community ordered by ascending distance from the current location, ties broken
     * by case-insensitive name; null if the query or a distance lookup throws.
     */
    public List<Communities> getCommunities() {
        LocationHandler lh = new LocationHandler(context);
        List<Communities> actualCommunities;

        try {
            List<Communities> unsortedCommunities = communitiesDao.queryForAll();

            List<CommunityWithDistance> sortedCommunities = new ArrayList<>();
            actualCommunities = new ArrayList<>();

            for (Communities c : unsortedCommunities) {
                // The first element of the heading-and-distance pair is taken as the distance used
                // for sorting.
                sortedCommunities.add(new CommunityWithDistance(c, (double) lh.getHeadingAndDistance(c.latitude, c.longitude).first));
            }

            Collections.sort(sortedCommunities, new CommunityComparator());

            for (CommunityWithDistance c : sortedCommunities) {
                actualCommunities.add(c.community);
            }

        } catch(Exception e) {
            NLog.d(context, "Exception fetching communities for CommunityAlertsProcessor: " + e.toString());
            actualCommunities = null;
        }

        return actualCommunities;
    }

    /**
     * queryForFirst yields null when no row matches, so callers get null both for an unknown id
     * and for a failed query.
     */
    private Communities getCommunityById(int id) {
        Communities communities;
        try {
            QueryBuilder<Communities, Integer> f_qb = communitiesDao.queryBuilder();
            f_qb.where().eq(Communities.ID_FIELD, id);
            PreparedQuery<Communities> f_pq = f_qb.prepare();

            communities = communitiesDao.queryForFirst(f_pq);

        } catch(Exception e) {
            NLog.d(context, "Exception getting community by id: " + String.valueOf(id));
            communities = null;
        }

        return communities;
    }

    public List<CommunityCategories> getCategories() {
        List<CommunityCategories> list;
        try {
            list = categoriesDao.queryForAll();
        } catch(Exception e) {
            NLog.d(context, "Exception fetching categories for CommunityAlertsProcessor: " + e.toString());
            list = null;
        }
        return list;
    }

    /**
     * Orders the given feeds so that all subscribed feeds come first, then all unsubscribed ones,
     * each group sorted by the distance of the nearest community the feed belongs to and then by
     * name. Every mapping row in the database is read, not only those for the given feeds.
     */
    private List<CommunityFeeds> sortFeedsByDistance(List<CommunityFeeds> theseFeeds) {
        List<CommunityFeeds> feedsActual;
        try {
            List<FeedWithDistance> sortedUnsubscribedFeeds = new ArrayList<>();
            List<FeedWithDistance> sortedSubscribedFeeds = new ArrayList<>();
            feedsActual = new ArrayList<>();
            List<Integer> subscribedFeedIds = getSubscribedFeedsId();

            LocationHandler lh = new LocationHandler(context);

            QueryBuilder<FeedCommunityMapping, Integer> qb = feedCommunityDao.queryBuilder();
            PreparedQuery<FeedCommunityMapping> pq = qb.prepare();

            List<FeedCommunityMapping> communityMappings = feedCommunityDao.query(pq);

            double distance;
            SparseArray<Double> community_distance_map = new SparseArray<>();
            SparseArray<Double> feed_distance_map = new SparseArray<>();

            // First pass: compute each referenced community's distance once; a mapping to a
            // community row that no longer exists gets 10000, which places it after nearby
            // communities.
            for(FeedCommunityMapping m : communityMappings) {
                if(community_distance_map.get(m.communityId) == null) {
                    Communities c = getCommunityById(m.communityId);
                    if (c != null) {
                        Double distanceD = (Double) lh.getHeadingAndDistance(c.latitude, c.longitude).first;
                        community_distance_map.put(m.communityId, distanceD);
                    } else {
                        community_distance_map.put(m.communityId, (double) 10000);
                    }
                }
            }

            // Second pass: a feed's distance is the minimum over its communities, e.g. a feed
            // mapped to communities at 2.5 and 8.0 gets 2.5. The unboxing on the next line holds
            // because the first pass stored an entry for every community id in these same
            // mappings.
            for(FeedCommunityMapping m : communityMappings) {
                distance = community_distance_map.get(m.communityId);
                if(feed_distance_map.get(m.feedId) == null) {
                    feed_distance_map.put(m.feedId, distance);
                } else {
                    double curdist = feed_distance_map.get(m.feedId);
                    if(curdist > distance) {
                        feed_distance_map.put(m.feedId, distance);
                    }
                }
            }

            // Feeds with no community mapping at all also get 10000, so they sort after mapped
            // feeds unless a mapped community is even farther away.
            for (CommunityFeeds f : theseFeeds) {
                double theFeedDistance = (double) 10000;
                if(feed_distance_map.get(f.id) != null) {
                    theFeedDistance = feed_distance_map.get(f.id);
                }

                FeedWithDistance fwd = new FeedWithDistance(f, theFeedDistance);

                if(!subscribedFeedIds.contains(f.id)) {
                    sortedUnsubscribedFeeds.add(fwd);
                } else {
                    sortedSubscribedFeeds.add(fwd);
                }
            }

            // Subscribed feeds are appended before unsubscribed ones, so the subscription split
            // outranks distance in the final order.
            Collections.sort(sortedSubscribedFeeds, new FeedComparator());

            for (FeedWithDistance d : sortedSubscribedFeeds) {
                feedsActual.add(d.feed);
            }


            Collections.sort(sortedUnsubscribedFeeds, new FeedComparator());

            for (FeedWithDistance d : sortedUnsubscribedFeeds) {
                feedsActual.add(d.feed);
            }

        } catch(Exception e) {
            NLog.d(context, "Exception sorting feeds by distance: " + e.toString());
            feedsActual = null;
        }

        return feedsActual;
    }

    /**
     * Pairs a feed with its computed distance only for the duration of a sort.
     */
    class FeedWithDistance {
        public CommunityFeeds feed;
        double distance;

        FeedWithDistance(CommunityFeeds feed, double distance) {
            this.feed = feed;
            this.distance = distance;
        }
    }

    /**
     * Pairs a community with its distance from the device only for the duration of a sort.
     */
    class CommunityWithDistance {
        public Communities community;
        double distance;

        CommunityWithDistance(Communities community, double distance) {
            this.community = community;
            this.distance = distance;
        }
    }

    /**
     * Ascending by distance; equal distances, such as several feeds at the 10000 fallback, fall
     * back to case-insensitive name order.
     */
    private class FeedComparator implements Comparator<FeedWithDistance>
    {
        @Override
        public int compare(FeedWithDistance o1, FeedWithDistance o2)
        {
            int ret = Double.compare(o1.distance, o2.distance);
            if(ret == 0) {
                ret = o1.feed.name.compareToIgnoreCase(o2.feed.name);
            }
            return ret;
        }
    }

    /**
     * Same ordering as FeedComparator, applied to communities.
     */
    private class CommunityComparator implements Comparator<CommunityWithDistance>
    {
        @Override
        public int compare(CommunityWithDistance o1, CommunityWithDistance o2)
        {
            int ret = Double.compare(o1.distance, o2.distance);
            if(ret == 0) {
                ret = o1.community.name.compareToIgnoreCase(o2.community.name);
            }
            return ret;
        }
    }

    /**
     * Only enabled feeds are returned, in the subscribed-first distance order of
     * sortFeedsByDistance.
     */
    public List<CommunityFeeds> getFeeds() {
        List<CommunityFeeds> list;

        try {
            QueryBuilder<CommunityFeeds, Integer> f_qb = feedsDao.queryBuilder();
            Where<CommunityFeeds, Integer> where = f_qb.where();
            where.eq(CommunityFeeds.ENABLED_FIELD, true);
            PreparedQuery<CommunityFeeds> f_pq = f_qb.prepare();

            List<CommunityFeeds> feeds = feedsDao.query(f_pq);

            list = sortFeedsByDistance(feeds);
        } catch(Exception e) {
            NLog.d(context, "Exception fetching feeds for CommunityAlertsProcessor: " + e.toString());
            list = null;
        }

        return list;
    }

    /**
     * Unlike getFeeds, this includes disabled feeds; the clear and snapshot code relies on that to
     * see every stored feed.
     */
    private List<CommunityFeeds> getAllFeeds() {
        List<CommunityFeeds> list;

        try {
            list = feedsDao.queryForAll();
        } catch(Exception e) {
            Log.d("VCAP", "Exception all feeds: " + e.toString());
            Log.getStackTraceString(e);
            list = null;
        }

        return list;
    }

    public CommunityFeeds getFeedById(int id) {
        CommunityFeeds feeds;
        try {
            QueryBuilder<CommunityFeeds, Integer> f_qb = feedsDao.queryBuilder();
            f_qb.where().eq(CommunityFeeds.ID_FIELD, id);
            PreparedQuery<CommunityFeeds> f_pq = f_qb.prepare();

            feeds = feedsDao.queryForFirst(f_pq);

        } catch(Exception e) {
            NLog.d(context, "Exception getting feeds by id: " + String.valueOf(id));
            feeds = null;
        }

        return feeds;
    }

    /**
     * Looks up the category's mapping rows, then runs one query per mapped feed id, keeping it
     * only when it exists and is enabled; a feed id repeated in the mapping would be added twice.
     */
    public List<CommunityFeeds> getFeedsByCategory(int categoryId) {
        List<CommunityFeeds> list;

        try {
            QueryBuilder<FeedCategoryMapping, Integer> qb = feedCategoryDao.queryBuilder();
            qb.where().eq(FeedCategoryMapping.CATEGORY_ID_FIELD, categoryId);
            PreparedQuery<FeedCategoryMapping> pq = qb.prepare();

            List<FeedCategoryMapping> catmap = feedCategoryDao.query(pq);

            List<CommunityFeeds> categoryFeeds = new ArrayList<>();

            for(FeedCategoryMapping thisMap : catmap) {

                QueryBuilder<CommunityFeeds, Integer> f_qb = feedsDao.queryBuilder();
                Where<CommunityFeeds, Integer> where = f_qb.where();
                where.eq(CommunityFeeds.ID_FIELD, thisMap.feedId);
                where.and();
                where.eq(CommunityFeeds.ENABLED_FIELD, true);

                PreparedQuery<CommunityFeeds> f_pq = f_qb.prepare();

                CommunityFeeds thisFeed = feedsDao.queryForFirst(f_pq);

                if(thisFeed != null) {
                    categoryFeeds.add(thisFeed);
                }
            }

            list = sortFeedsByDistance(categoryFeeds);

        } catch(Exception e) {
            NLog.d(context, "Exception getting feeds by category(1): " + e.toString());
            list = null;
        }

        return list;
    }

    /**
     * Same per-mapping lookup as getFeedsByCategory, keyed on community instead of category.
     */
    public List<CommunityFeeds> getFeedsByCommunity(int communityId) {
        List<CommunityFeeds> list;

        try {
            QueryBuilder<FeedCommunityMapping, Integer> qb = feedCommunityDao.queryBuilder();
            qb.where().eq(FeedCommunityMapping.COMMUNITY_ID_FIELD, communityId);
            PreparedQuery<FeedCommunityMapping> pq = qb.prepare();

            List<FeedCommunityMapping> communityMappings = feedCommunityDao.query(pq);

            List<CommunityFeeds> communityFeeds = new ArrayList<>();

            for(FeedCommunityMapping thisMap : communityMappings) {

                QueryBuilder<CommunityFeeds, Integer> f_qb = feedsDao.queryBuilder();
                Where<CommunityFeeds, Integer> where = f_qb.where();
                where.eq(CommunityFeeds.ID_FIELD, thisMap.feedId);
                where.and();
                where.eq(CommunityFeeds.ENABLED_FIELD, true);

                PreparedQuery<CommunityFeeds> f_pq = f_qb.prepare();

                CommunityFeeds thisFeed = feedsDao.queryForFirst(f_pq);

                if(thisFeed != null) {
                    communityFeeds.add(thisFeed);
                }
            }

            list = sortFeedsByDistance(communityFeeds);

        } catch(Exception e) {
            NLog.d(context, "Exception getting feeds by category(2): " + e.toString());
            list = null;
        }

        return list;
    }

    /**
     * Intersection of the community and category results, kept in community order and then
     * re-sorted; membership is tested with CommunityFeeds.equals via List.contains.
     */
    public List<CommunityFeeds> getFeedsByCategoryAndCommunity(int categoryId, int communityId) {
        List<CommunityFeeds> community_feeds = getFeedsByCommunity(communityId);
        List<CommunityFeeds> category_feeds = getFeedsByCategory(categoryId);
        List<CommunityFeeds> joinedFeeds = new ArrayList<>();

        for(CommunityFeeds f : community_feeds) {
            if(category_feeds.contains(f)) {
                joinedFeeds.add(f);
            }
        }

        return sortFeedsByDistance(joinedFeeds);
    }

    private List<FeedCommunityMapping> getFeedCommunityMapping() {
        List<FeedCommunityMapping> list;

        try {
            list = feedCommunityDao.queryForAll();
        } catch(Exception e) {
            NLog.d(context, "Exception fetching feed community mapping for CommunityAlertsProcessor: " + e.toString());
            list = null;
        }

        return list;
    }

    private List<FeedCategoryMapping> getFeedCategoryMapping() {
        List<FeedCategoryMapping> list;

        try {
            list = feedCategoryDao.queryForAll();
        } catch(Exception e) {
            NLog.d(context, "Exception fetching feed category mapping for CommunityAlertsProcessor: " + e.toString());
            list = null;
        }

        return list;
    }

    /**
     * Subscription calls below are passed through to the shared FeedSubscriptionManager; the
     * ToggleButton is handed on for that manager to use.
     */
    public void subscribeFeedWithPasswordValidation(int feedId, ToggleButton toggleButton) {
        feedSubscriptionManager.subscribeFeedWithPasswordValidation(feedId, toggleButton);
    }

    public void subscribeFeedWithNotification(int feedId) {
        feedSubscriptionManager.subscribeFeedWithNotifications(feedId);
    }

    public void subscribeFeedWithoutNotification(int feedId) {
        feedSubscriptionManager.subscribeFeedWithoutNotifications(feedId);
    }

    /**
     * Refuses to unsubscribe when the feed row is missing or marked required, returning false;
     * true means the request was passed to the manager.
     */
    public boolean unsubscribeFeed(int feedId) {
        CommunityFeeds feed = getFeedById(feedId);

        boolean ret = false;

        if(feed != null && !feed.required) {
            feedSubscriptionManager.unsubscribeFeed(feedId);
            ret = true;
        }

        return ret;
    }

    public boolean isSubscribedWithNotifications(int id) {
        return feedSubscriptionManager.isSubscribedWithNotifications(id);
    }

    public boolean isSubscribedWithoutNotifications(int id) {
        return feedSubscriptionManager.isSubscribedWithoutNotifications(id);
    }

    /**
     * Also prunes subscriptions: a subscribed id whose feed row no longer exists is unsubscribed
     * here, while a disabled feed is only left out of the names and stays subscribed.
     */
    public List<String> getSubscribedFeedsName() {
        List<Integer> feedIds = getSubscribedFeedsId();
        List<String> nameList = new ArrayList<>();

        for (Integer thisFeedId : feedIds) {
            CommunityFeeds rqFeed = getFeedById(thisFeedId);
            if(rqFeed == null) {
                unsubscribeFeed(thisFeedId);
            } else {
                if(rqFeed.enabled) {
                    nameList.add(rqFeed.name);
                }
            }
        }

        return nameList;
    }

    /**
     * Keyed by feed id and includes disabled feeds; an empty map is returned when the query fails.
     */
    public HashMap<Integer,CommunityFeeds> getAllFeedsMap() {
        HashMap<Integer, CommunityFeeds> ret = new HashMap<>();

        List<CommunityFeeds> list = getAllFeeds();

        if(list != null) {
            for (CommunityFeeds feed : list) {
                ret.put(feed.id, feed);
            }
        }

        return ret;
    }

    /**
     * Records, per feed id, whether the stored feed was flagged autosubscribe. If the feed query
     * failed the null list makes this throw, which parseIncomingJson catches and replaces with an
     * empty mapping.
     */
    private SparseBooleanArray getFeedAutoSubscribeMapping() {
        SparseBooleanArray ret = new SparseBooleanArray();

        List<CommunityFeeds> list = getAllFeeds();

        for (CommunityFeeds feed : list) {
            ret.put(feed.id, feed.autosubscribe);
        }

        return ret;
    }

    public List<Integer> getSubscribedFeedsId() {
        return feedSubscriptionManager.getSubscribedFeedsId();
    }

    /**
     * Items come back ordered by start time ascending, oldest first; purgeFeedItems depends on
     * that order.
     */
    private List<CommunityFeedItems> getFeedItemsByFeed(int feedId) {
        List<CommunityFeedItems> list;

        try {
            QueryBuilder<CommunityFeedItems, Integer> qb = feedItemsDao.queryBuilder();
            qb.where().eq(CommunityFeedItems.FEED_ID_FIELD, feedId);
            qb.orderBy(CommunityFeedItems.START_FIELD, true);
            PreparedQuery<CommunityFeedItems> pq = qb.prepare();

            list = feedItemsDao.query(pq);
        } catch(Exception e) {
            NLog.d(context, "Exception getting feeds by category(3): " + e.toString());
            list = null;
        }

        return list;
    }

    /**
     * Builds "feed_id != a AND feed_id != b ..." over the subscribed ids; with no subscriptions no
     * where clause is added, so every stored item is returned.
     */
    private List<CommunityFeedItems> getSavedUnsubscribedFeedItems() {
        List<CommunityFeedItems> list;

        try {
            List<Integer> subscribedFeeds = getSubscribedFeedsId();

            QueryBuilder<CommunityFeedItems, Integer> qb = feedItemsDao.queryBuilder();

            if(subscribedFeeds.size() > 0) {
                Where<CommunityFeedItems, Integer> where = qb.where();

                for(int idx = 0; idx < subscribedFeeds.size(); idx++) {
                    where.ne(CommunityFeedItems.FEED_ID_FIELD, subscribedFeeds.get(idx));
                    if(idx+1 < subscribedFeeds.size()) {
                        where.and();
                    }
                }
            }

            PreparedQuery<CommunityFeedItems> pq = qb.prepare();

            list = feedItemsDao.query(pq);
        } catch(Exception e) {
            NLog.d(context, "Exception getting feeds by category(4): " + e.toString());
            list = null;
        }

        return list;
    }

    public CommunityFeedItems getFeedItemById(int id) {
        CommunityFeedItems items;
        try {
            QueryBuilder<CommunityFeedItems, Integer> f_qb = feedItemsDao.queryBuilder();
            f_qb.where().eq(CommunityFeedItems.ID_FIELD, id);
            PreparedQuery<CommunityFeedItems> f_pq = f_qb.prepare();

            items = feedItemsDao.queryForFirst(f_pq);

        } catch(Exception e) {
            NLog.d(context, "Exception getting feeds by id: " + String.valueOf(id));
            items = null;
        }

        return items;
    }

    /**
     * Returns the stored item's md5 so callers can tell an unchanged item from a changed one, or
     * null when no item with this id exists.
     */
    private String feedItemExists(int id) {
        CommunityFeedItems fi = getFeedItemById(id);
        String ret;

        if(fi != null) {
            ret = fi.md5;
        } else {
            ret = null;
        }

        return ret;
    }

    public void deleteFeedItem(int id) {
        try {
            CommunityFeedItems fi = getFeedItemById(id);
            feedItemsDao.delete(fi);
        } catch(Exception e) {
            NLog.d(context, "Exception deleting feed item by id: " + String.valueOf(id));
        }
    }

    /**
     * Passing -1 selects every subscribed feed; any other value selects just that feed id. Returns
     * an empty list when nothing is selected and null when the query throws.
     */
    public List<FeedItem> getSubscribedFeedItems(int selectedFeed) {
        List<FeedItem> allFeedItems = new ArrayList<>();
        List<CommunityFeedItems> allCommunityFeedItems;
        List<Integer> fetchItems = new ArrayList<>();
        long nowSeconds = System.currentTimeMillis() / 1000;

        if(selectedFeed == -1) {
            fetchItems = getSubscribedFeedsId();
        } else {
            fetchItems.add(selectedFeed);
        }
        try {
            QueryBuilder<CommunityFeedItems, Integer> qb = feedItemsDao.queryBuilder();
            Where<CommunityFeedItems, Integer> where = qb.where();

            // Each eq adds a clause, and or(n) folds the last n clauses into one, e.g. feeds 4 and
            // 7 give (feed_id = 4 OR feed_id = 7).
            if(fetchItems.size() > 0) {
                for (int idx = 0; idx < fetchItems.size(); idx++) {
                    where.eq(CommunityFeedItems.FEED_ID_FIELD, fetchItems.get(idx));
                }
                where.or(fetchItems.size());
            } else {
                // Returning here means no feed filter exists, so the clause count used by the
                // and() below is always three when reached.
                return allFeedItems;
            }

            // Ensure the item has passed its start time
            where.le(CommunityFeedItems.START_FIELD, nowSeconds);

            // And the expiration time ahead of us
            where.ge(CommunityFeedItems.EXPIRATION_FIELD, nowSeconds);

            // Or the expiration is 0 (as in: never expires)
            where.eq(CommunityFeedItems.EXPIRATION_FIELD, 0);
            where.or(2);

            // And combine the feed filter with the time filters
            where.and(fetchItems.size() > 0 ? 3 : 2);

            qb.orderBy(CommunityFeedItems.START_FIELD, true);
            PreparedQuery<CommunityFeedItems> pq = qb.prepare();

            NLog.d(context, "feedItems statement: " + pq.getStatement());

            allCommunityFeedItems = feedItemsDao.query(pq);
        } catch(Exception e) {
            NLog.d(context, "Exception getting feeds by category(5): " + e.toString());
            return null;
        }

        // Items of feeds that are missing or now disabled are dropped even though they are still
        // stored.
        for (CommunityFeedItems item : allCommunityFeedItems) {
            // Check if the feed for this item is now disabled
            CommunityFeeds thisFeed = getFeedById(item.feedId);

            if(thisFeed != null && thisFeed.enabled) {
                allFeedItems.add(item.genFeedItem(thisFeed.name));
            }
        }

        // Newest items first
        Collections.reverse(allFeedItems);

        // Lastly, for each feed requested, here, we should make sure a fetch job has been
        // scheduled for that feed if it hasn't been done within the last hour

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        // Each feed whose stored last-fetch value is more than 3600000 ms (one hour) older than
        // now, or absent and so read as 0, gets a NotificationSyncService start carrying its id;
        // the stored value is compared as milliseconds.
        for(int feedId : fetchItems) {

            long systemTime = System.currentTimeMillis();
            long lastCheck = prefs.getLong("feed_"+String.valueOf(feedId)+"_lastfetch", 0);
            if(lastCheck < (systemTime - 3600000L)) {
                Intent serviceIntent = new Intent(this.context, NotificationSyncService.class);
                serviceIntent.putExtra("communityFeedId", feedId);
                this.context.startService(serviceIntent);
            }
        }

        return allFeedItems;
    }

    /**
     * Deletes row by row using getCommunities; if that returns null the loop throws, and the catch
     * skips the reinitialize call.
     */
    private void clearCommunities() {
        try {
            List<Communities> communities = getCommunities();

            for (Communities thisCommunity : communities) {
                communitiesDao.delete(thisCommunity);
            }

            feedSubscriptionManager.reinitialize();
        } catch(Exception e) {
            NLog.d(context, "Exception clearing communities: " + e.toString());
        }
    }

    /**
     * Same pattern as clearCommunities, for categories.
     */
    private void clearCategories() {
        try {
            List<CommunityCategories> categories = getCategories();

            for(CommunityCategories thisCategory : categories) {
                categoriesDao.delete(thisCategory);
            }

            feedSubscriptionManager.reinitialize();
        } catch(Exception e) {
            NLog.d(context, "Exception clearing categories: " + e.toString());
        }

    }

    /**
     * Uses getAllFeeds so disabled feeds are deleted too; the manager is reinitialized only when
     * the feed list was read.
     */
    private void clearFeeds() {
        try {
            List<CommunityFeeds> feeds = getAllFeeds();

            if (feeds != null) {
                for (CommunityFeeds thisFeed : feeds) {
                    feedsDao.delete(thisFeed);
                }

                feedSubscriptionManager.reinitialize();
            }
        } catch(Exception e) {
            NLog.d(context, "Exception clearing feeds: " + e.toString());
        }
    }

    /**
     * Both mapping tables are read before any delete, and each list is skipped if its read failed.
     */
    private void clearMappings() {
        List<FeedCommunityMapping> feedCommunityMappings = getFeedCommunityMapping();
        List<FeedCategoryMapping> feedCategoryMappings = getFeedCategoryMapping();

        try {
            if(feedCommunityMappings != null) {
                for (FeedCommunityMapping mapping : feedCommunityMappings) {
                    feedCommunityDao.delete(mapping);
                }
            }

            if(feedCategoryMappings != null) {
                for (FeedCategoryMapping mapping : feedCategoryMappings) {
                    feedCategoryDao.delete(mapping);
                }
            }

            feedSubscriptionManager.reinitialize();
        } catch(Exception e) {
            NLog.d(context, "Exception clearing mappings: " + e.toString());
        }
    }

    /**
     * For each subscribed feed holding more than 10 items, deletes items whose start is more than
     * 2628000 s (about a month) ago, oldest first, and stops as soon as 10 remain. With
     * clearNotSubscribed it also deletes every item of a feed not currently subscribed.
     */
    public void purgeFeedItems(boolean clearNotSubscribed) {
        NLog.d(context, "Purging old feed items and unsubscribed items");

        List<Integer> subscribedFeeds = getSubscribedFeedsId();

        long systemTime = System.currentTimeMillis() / 1000L;

        try {
            for (Integer i : subscribedFeeds) {
                List<CommunityFeedItems> allItems = getFeedItemsByFeed(i);

                // Feeds with 10 or fewer items are never trimmed, however old the items are.
                if (allItems != null && allItems.size() > 10) {
                    int itemCount = allItems.size();

                    // Because items are oldest first, stopping at 10 keeps the newest ones; e.g.
                    // 14 items with 6 past the cutoff lose their 4 oldest and keep 2 old plus 8
                    // recent.
                    for (CommunityFeedItems ci : allItems) {
                        // each message lives for about a month, keeping at least 10 per feed
                        if (ci.start < (systemTime - 2628000L)) {
                            feedItemsDao.delete(ci);
                            itemCount--;
                        }
                        if (itemCount <= 10) {
                            break;
                        }
                    }
                }
            }

            if(clearNotSubscribed) {
                List<CommunityFeedItems> nonsubitems = getSavedUnsubscribedFeedItems();

                if (nonsubitems != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
                    SharedPreferences.Editor edit = prefs.edit();

                    for (CommunityFeedItems ci : nonsubitems) {

                        // Forgetting the feed's last-fetch time makes getSubscribedFeedItems
                        // schedule a fresh fetch as soon as that feed is asked for again.
                        edit.remove("feed_" + String.valueOf(ci.feedId) + "_lastfetch");

                        feedItemsDao.delete(ci);
                    }

                    // The preference removals are applied once after the loop, asynchronously,
                    // even if some deletes succeeded before an exception ended the loop.
                    edit.apply();
                }
            }
        } catch(Exception e) {
            NLog.d(context, "Exception purging old items: " + e.toString());
        }
    }

    /**
     * Stores up to the first 10 items of the array and returns true if at least one item was
     * inserted. A failure in one item is logged and the loop moves on to the next.
     */
    public boolean parseIncomingFeedItems(JSONArray ja) {
        boolean hasNew = false;

        // Cap the number of items processed at 10
        int lengthActual = ja.length() > 10 ? 10 : ja.length();

        if(lengthActual < ja.length()) {
            Log.d("VCommunity", "OMC sent invalid length feed: "+ja.length());
        }

        for(int idx = 0; idx < lengthActual; idx++) {
            try {
                JSONObject thisItem = ja.getJSONObject(idx);

                int itemId;
                int feedId;
                String md5;
                String title;
                String summary;
                String uid;
                String twitter_name;
                String twitter_screen_name;
                String twitter_icon;
                boolean has_body;
                String body_link;
                long start;
                long expiration;

                // id, feed_id, md5, title, summary, has_body, start and expiration are required; a
                // missing one throws and skips only this item.
                itemId = thisItem.getInt("id");
                feedId = thisItem.getInt("feed_id");
                md5 = thisItem.getString("md5");
                title = thisItem.getString("title");
                summary = thisItem.getString("summary");

                if(thisItem.has("uid")) {
                    uid = thisItem.getString("uid");
                } else {
                    uid = null;
                }

                if(thisItem.has("twitter_name")) {
                    twitter_name = thisItem.getString("twitter_name");
                } else {
                    twitter_name = null;
                }

                if(thisItem.has("twitter_screen_name")) {
                    twitter_screen_name = thisItem.getString("twitter_screen_name");
                } else {
                    twitter_screen_name = null;
                }

                if(thisItem.has("twitter_icon")) {
                    twitter_icon = thisItem.getString("twitter_icon");
                } else {
                    twitter_icon = null;
                }

                // has_body arrives as an integer flag; only 1 counts as true.
                if (thisItem.getInt("has_body") == 1) {
                    has_body = true;
                } else {
                    has_body = false;
                }

                start = thisItem.getLong("start");
                expiration = thisItem.getLong("expiration");

                // A JSON null or the literal text None both leave body_link null.
                body_link = null;
                if (!thisItem.isNull("body_link")) {
                    body_link = thisItem.getString("body_link");

                    if (body_link.equals("None")) {
                        body_link = null;
                    }
                }

                // An item is stored when its id is new or its md5 differs from the stored copy; an
                // identical md5 means the item is unchanged and is skipped without counting as
                // new.
                String existingItem = feedItemExists(itemId);

                if(existingItem == null || !existingItem.equals(md5)) {
                    // We have a new feed item!
                    if (existingItem != null && !existingItem.equals(md5)) {
                        // the stored item has changed, so delete the old version
                        deleteFeedItem(itemId);
                    }

                    CommunityFeedItems cfi = new CommunityFeedItems(itemId,
                            feedId, md5, title, summary, has_body, body_link, start, expiration,
                            twitter_name, twitter_screen_name, twitter_icon, uid);

                    feedItemsDao.create(cfi);

                    hasNew = true;
                }
            } catch(Exception e) {
                NLog.d(context, "Exception parsing json for feed items " + e.toString());
            }
        }

        return hasNew;
    }

    /**
     * Imports a full snapshot. If another import holds the semaphore, this thread interrupts any
     * thread already queued and takes its place, so only the latest waiting snapshot is applied
     * after the running one finishes.
     */
    public void parseIncomingJson(JSONObject jo) {
        if (CommunityAlertsProcessor.transactionSemaphore.availablePermits() <= 0) {
            if (CommunityAlertsProcessor.currWaitingThread != null) {
                CommunityAlertsProcessor.currWaitingThread.interrupt();
                Log.w("CAP", "interrupting old thread");
            }
            CommunityAlertsProcessor.currWaitingThread = Thread.currentThread();
        }
        try {
            // An interrupted waiter leaves acquire with InterruptedException, which is caught
            // below and drops that snapshot without touching the tables.
            CommunityAlertsProcessor.transactionSemaphore.acquire();

            // Clearing the waiting slot only if it is still ours avoids erasing a newer waiter
            // that registered meanwhile.
            if (CommunityAlertsProcessor.currWaitingThread == Thread.currentThread()) {
                CommunityAlertsProcessor.currWaitingThread = null;
            }

            // Autosubscribe flags and subscription states must be read before the clears below,
            // which delete the feed rows they come from.
            SparseBooleanArray autosubscribe_mapping = new SparseBooleanArray();

            try {
                autosubscribe_mapping = getFeedAutoSubscribeMapping();
            } catch (Exception e) {
                Log.d("VCommunity", "Exception loading existing autosubscribe mapping");
            }

            SparseIntArray feedsWithSubscriptionStatus = getSubscribedMapping();

            // All four tables are emptied before any JSON is parsed, so a snapshot that fails to
            // parse leaves them partly or wholly empty.
            clearCommunities();
            clearCategories();
            clearFeeds();
            clearMappings();

            try {

                // Communities and categories must be written before feeds, because parseFeed
                // creates mapping rows that refer to their ids.
                JSONArray communities = jo.getJSONArray("communities");

                for (int idx = 0; idx < communities.length(); idx++) {
                    JSONObject thisCommunity = communities.getJSONObject(idx);

                    int id = thisCommunity.getInt("id");
                    String name = thisCommunity.getString("name");
                    String state = thisCommunity.getString("state");
                    String county = thisCommunity.getString("county");
                    double lat = thisCommunity.getJSONObject("center").getDouble("lat");
                    double lon = thisCommunity.getJSONObject("center").getDouble("lon");

                    Communities newCommunity = new Communities(id, name, state, county, lat, lon);

                    NLog.d(context, "Creating community: " + newCommunity.name);
                    communitiesDao.create(newCommunity);
                }

                JSONArray categories = jo.getJSONArray("categories");

                for (int idx = 0; idx < categories.length(); idx++) {
                    JSONObject thisCategory = categories.getJSONObject(idx);

                    int id = thisCategory.getInt("id");
                    String name = thisCategory.getString("name");

                    CommunityCategories newCategory = new CommunityCategories(id, name);

                    NLog.d(context, "Creating community category: " + newCategory.name);
                    categoriesDao.create(newCategory);
                }

                JSONArray feeds = jo.getJSONArray("feeds");

                for (int idx = 0; idx < feeds.length(); idx++) {
                    JSONObject thisFeed = feeds.getJSONObject(idx);
                    parseFeed(thisFeed, feedsWithSubscriptionStatus, autosubscribe_mapping);
                }

                // Once every feed and its subscriptions are restored, the manager is reinitialized
                // from the rebuilt tables.
                feedSubscriptionManager.reinitialize(true);

                // The community browser is found by its tag on the MainActivity singleton; when
                // one is attached it is swapped for a fresh instance on the back stack, so its
                // lists reload from the new data.
                CommunityBrowserFragment fragment = (CommunityBrowserFragment) MainActivity.singleton.getSupportFragmentManager().findFragmentByTag("COMMUNITY_BROWSER_FRAGMENT");
                if (fragment != null) {
                    // Discard the old fragment and restart it since we just got new communities
                    fragment = new CommunityBrowserFragment();
                    FragmentManager fragmentManager = MainActivity.singleton.getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, fragment, "COMMUNITY_BROWSER_FRAGMENT");
                    ft.commit();
                } else {
                    Log.d("VTEST", "Frag was null");
                }
            } catch (Exception e) {
                Log.d("NotificationClient", "Exception parsing the json structure: " + e.toString());
            }

            // Reached after both success and a caught parsing failure, so a bad snapshot does not
            // hold the semaphore.
            CommunityAlertsProcessor.transactionSemaphore.release();
        } catch (InterruptedException e) {
            // a newer call interrupted this one; drop this update
        }
    }

    /**
     * Same clear order as the snapshot import, without rebuilding or touching the semaphore.
     */
    public void clearCommunitiesDatabase() {
        clearCommunities();
        clearCategories();
        clearFeeds();
        clearMappings();
    }

    /**
     * Integer codes stored in the SparseIntArray from getSubscribedMapping; UNSUBSCRIBED equals
     * SparseIntArray's default of 0, so feed ids missing from that map read as unsubscribed.
     */
    private static class SubscriptionStatus {
        static final int UNSUBSCRIBED = 0;
        static final int WITHOUT_NOTIFICATION = 1;
        static final int WITH_NOTIFICATION = 2;
    }

    /**
     * Creates one feed row, restores its earlier subscription, applies autosubscribe and required
     * rules, enforces a changed password, and then writes its community and category mapping rows.
     * JSON and SQL errors end this feed only, so the next feed is still parsed.
     */
    private void parseFeed(JSONObject thisFeed, SparseIntArray feedsWithSubscriptionStatus, SparseBooleanArray autosubscribe_mapping) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // We need to copy the current subscription lists (with notifications, and without notifications)
            // and re-add those feeds to these new feeds.


            int id = thisFeed.getInt("id");
            String name = thisFeed.getString("name");
            String description = thisFeed.getString("description");
            int autosubscribe = thisFeed.getInt("autosubscribe");
            int required = 0;
            // required, icon, password, force_valid_password and private are optional; when absent
            // they default to not required, null, null, false and false.
            if(thisFeed.has("required")) {
                required = thisFeed.getInt("required");
            }
            int enabled = thisFeed.getInt("enabled");
            String icon = null;
            if(thisFeed.has("icon")) {
                icon = thisFeed.getString("icon");
            }

            String password = null;
            // org.json's getString turns a JSON null into the text "null", which is mapped back to
            // a Java null here.
            if(thisFeed.has("password") && thisFeed.get("password") != null) {
                password = thisFeed.getString("password");
                if(password.equals("null")) {
                    password = null;
                }
            }

            boolean unsubscribe_on_invalid_password = false;
            if(thisFeed.has("force_valid_password")) {
                if(thisFeed.getInt("force_valid_password") == 1) {
                    unsubscribe_on_invalid_password = true;
                } else {
                    unsubscribe_on_invalid_password = false;
                }
            }

            boolean private_feed = false;
            if(thisFeed.has("private")) {
                if(thisFeed.getInt("private") == 1) {
                    private_feed = true;
                } else {
                    private_feed = false;
                }
            }

            CommunityFeeds newFeed = new CommunityFeeds(id, name, description, (autosubscribe == 1), (required == 1), (enabled == 1), icon, password, unsubscribe_on_invalid_password, private_feed);

            NLog.d(context, "Creating community feed: " + newFeed.name + "; icon: " + newFeed.icon);

            feedsDao.create(newFeed);

            // A feed that was subscribed before the wipe is resubscribed at its earlier level,
            // e.g. WITH_NOTIFICATION becomes subscribeFeedWithNotification. A feed new to this
            // snapshot reads 0 and is skipped.
            if (isSubscribed(feedsWithSubscriptionStatus.get(id))) {
                resubscribeFeed(id, feedsWithSubscriptionStatus.get(id));
            }

            // && binds tighter than ||, so this reads (autosubscribe and enabled) or required; a
            // required feed qualifies even when disabled.
            if(autosubscribe > 0 && enabled > 0 || required > 0) {
                // A non-required feed already flagged autosubscribe before this snapshot is not
                // subscribed again, so an earlier manual unsubscribe stands; only a feed that
                // newly turns on autosubscribe, or any required feed, is subscribed here.
                if(autosubscribe_mapping.get(id,false)
                        && autosubscribe_mapping.get(id)
                        && required <= 0) {
                    Log.d("VCommunity", "Ignoring autosubscribe rule (feed was already on auto-subscribe): "+newFeed.name);
                } else {
                    Log.d("VCommunity", "Automatically subscribing to: "+newFeed.name);
                    subscribeFeedWithoutNotification(id);
                }
            }

            // With force_valid_password set, a subscribed user whose saved password for this feed
            // differs from the snapshot's is unsubscribed; unsubscribeFeed still keeps required
            // feeds.
            if (unsubscribe_on_invalid_password) {
                if(isSubscribedWithoutNotifications(id) || isSubscribedWithNotifications(id)) {
                    if (!prefs.getString("subscribedFeedPassword-" + id, "").equals(password)) {
                        Log.d("VCommunity",
                                "Unsubscribing user from " + newFeed.name + " as the password for this feed has changed");
                        unsubscribeFeed(id);
                    }
                }
            }

            NLog.d(context, "Categorizing feed: " + newFeed.name);

            // Both arrays are required; if either is missing, the feed row and any subscription
            // changes above remain but later mapping rows are not written.
            JSONArray feedCommunities = thisFeed.getJSONArray("communities");

            for(int jdx = 0; jdx < feedCommunities.length(); jdx++) {
                int communityId = feedCommunities.getInt(jdx);

                FeedCommunityMapping fmap = new FeedCommunityMapping(id, communityId);
                feedCommunityDao.create(fmap);
            }

            JSONArray feedCategories = thisFeed.getJSONArray("categories");

            for(int jdx = 0; jdx < feedCategories.length(); jdx++) {
                int categoryId = feedCategories.getInt(jdx);

                FeedCategoryMapping fmap = new FeedCategoryMapping(id, categoryId);
                feedCategoryDao.create(fmap);
            }

        } catch (JSONException | SQLException e) {
            Log.e("CommunityProcessor", "unable to save info for feed id = " );
        }
    }

    /**
     * Snapshot of each stored feed's subscription level, keyed by feed id; null when the feed
     * query fails.
     */
    private SparseIntArray getSubscribedMapping() {
        SparseIntArray feedsWithSubscriptionStatus = new SparseIntArray();
        List<CommunityFeeds> allFeeds = getAllFeeds();

        if(allFeeds == null) {
            feedsWithSubscriptionStatus = null;
        } else {
            for(CommunityFeeds feed : allFeeds) {
                feedsWithSubscriptionStatus.put(feed.id, getSubscribedStatus(feed.id));
            }
        }

        return feedsWithSubscriptionStatus;
    }

    /**
     * Notifications are checked first, so a feed the manager reports under both lists counts as
     * WITH_NOTIFICATION.
     */
    private int getSubscribedStatus(int id) {
        return isSubscribedWithNotifications(id) ? SubscriptionStatus.WITH_NOTIFICATION :
               isSubscribedWithoutNotifications(id) ? SubscriptionStatus.WITHOUT_NOTIFICATION : SubscriptionStatus.UNSUBSCRIBED;
    }

    /**
     * UNSUBSCRIBED and any unknown code do nothing.
     */
    private void resubscribeFeed(int id, int subscriptionStatus) {
        if (subscriptionStatus ==  SubscriptionStatus.WITHOUT_NOTIFICATION) {
            subscribeFeedWithoutNotification(id);
        } else if (subscriptionStatus == SubscriptionStatus.WITH_NOTIFICATION) {
            subscribeFeedWithNotification(id);
        }
    }

    private boolean isSubscribed(int subscriptionStatus) {
        return subscriptionStatus != SubscriptionStatus.UNSUBSCRIBED;
    }
}
