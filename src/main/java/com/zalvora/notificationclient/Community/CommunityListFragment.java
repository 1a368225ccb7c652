/*
 * Shows the community feed as a scrolling list of cards with ad rows mixed in, either for all
 * subscribed feeds or for one feed chosen through the newVisitedItem argument. populateDisplay
 * builds the item list on a background thread from CommunityAlertsProcessor and adds ad
 * placeholders. It then hands the result to ListAdapter on the UI thread. It runs on creation, on
 * every resume and on each COMMUNITY_ALERT_RECEIVED broadcast received while the fragment is
 * resumed. ListAdapter turns each entry into either a content card, whose taps open a viewer, a
 * browser or another list, or an ad row loaded through AdController. Worker threads are kept in a
 * shared set so onDestroy can interrupt them, and changeFragment and the Browse menu handler
 * replace content_frame and add to the back stack.
 */
package com.zalvora.notificationclient.Community;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.LoadImage;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.StatRequest;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment hosting the list; a visitedItem of 0 or more limits it to one feed's items, and -1
 * shows every subscribed feed.
 */
public class CommunityListFragment extends Fragment {

    /**
     * Broadcast action that triggers a refresh; its receiver is registered in onResume and removed
     * in onPause, so broadcasts sent while paused are not seen here.
     */
    private static final String COMMUNITY_ALERT_RECEIVED = "com.zalvora.notificationclient.COMMUNITY_ALERT_RECEIVED";
    /**
     * Counter shared by all instances and incremented by every generateAd call; a delayed ad load
     * only goes ahead if the counter has not moved since its own call.
     */
    private static int adCount = 0;

    private AdController adController;
    private ListAdapter listAdapter;
    private ListView listView;
    private ProgressBar progressBar;
    private ProgressDialog pdial;
    private CommunityAlertsProcessor communityProcessor;
    private String[] sections;

    /**
     * Feed id this list is limited to, read from the newVisitedItem argument; -1 means all
     * subscribed feeds.
     */
    private int visitedItem;
    /**
     * Source filter, used only when visitedItem is negative: values above 0 select
     * spinner_source_ids entry selectedItem - 1, so 2 picks index 1, while 0 or -1 means all
     * feeds.
     */
    private int selectedItem;
    private ArrayAdapter spinner_source;
    /**
     * Written by the worker thread in populateDisplay while it holds populateDisplay_mutex; after
     * a build it holds at least one item, because an info card is added when the query returns
     * none.
     */
    private List<FeedItem> selectedFeedItems;
    private List<Integer> spinner_source_ids;

    /**
     * Worker threads started by populateDisplay; every access synchronizes on the set itself, and
     * onDestroy interrupts whatever is still in it.
     */
    private Set<Thread> threads = new HashSet<>();

    private MenuItem menu_settings;
    private MenuItem menu_subscription;
    private MenuItem menu_browse;

    private BroadcastReceiver alertReceiver = null;

    private boolean ignoreNextNavigation = false;

    /**
     * Swaps the given fragment into content_frame and records it on the back stack, so Back
     * returns to this list.
     */
    private void changeFragment(Fragment fragment) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    /**
     * The id goes into the arguments bundle, which the fragment system keeps when it recreates the
     * fragment; onCreateView and onCreateOptionsMenu both read it back with -1 as the default.
     */
    public static CommunityListFragment newInstance(int newVisitedItem) {

        CommunityListFragment fragment = new CommunityListFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("newVisitedItem", newVisitedItem);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The list and spinner views are looked up before populateDisplay runs, since it switches
        // their visibility.
        View mainFragView = inflater.inflate(R.layout.communitylist, container, false);
        listView = (ListView) mainFragView.findViewById(R.id.listView);
        progressBar = (ProgressBar) mainFragView.findViewById(R.id.progressBar);

        // The processor is built from MainActivity.singleton rather than getActivity(), and is
        // used both by the worker thread and by card click handlers.
        communityProcessor = new CommunityAlertsProcessor(MainActivity.singleton);
        adController = new AdController(getActivity());
        adController.load();

        setHasOptionsMenu(true);

        // Missing arguments and a missing key both fall back to -1, the all-feeds view.
        Bundle args = getArguments();
        if (args != null) {
            visitedItem = args.getInt("newVisitedItem", -1);
        } else {
            visitedItem = -1;
        }

        selectedItem = -1; // Always start w/ "All..."

        // The adapter keeps visitedItem as its feedId; only when that is -1 do cards get topic
        // taps that open a single-feed list.
        listAdapter = new ListAdapter(getActivity(), R.layout.card_inner, visitedItem);
        listView.setAdapter(listAdapter);

        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pdial.dismiss();
                super.handleMessage(msg);
            }
        };

        // Opening the list clears the app's notifications before the first load starts.
        cancelAlerts();
        populateDisplay();

        return mainFragView;
    }

    /**
     * Only changes the field; the list is not rebuilt until the next populateDisplay call, and
     * onCreateView and onCreateOptionsMenu set it again from the arguments.
     */
    public void setVisitedItem(int feedid) {
        visitedItem = feedid;
    }

    /**
     * NotificationManager.cancelAll removes every notification this app has posted, not only
     * community ones.
     */
    private void cancelAlerts() {
        // Cancel pending notifications
        NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // visitedItem is set from the arguments again here, so the check below matches the value
        // given to newInstance; Browse and Community Settings are added only for the all-feeds
        // list, where the id is negative.
        Bundle args = getArguments();
        if (args != null) {
            visitedItem = args.getInt("newVisitedItem", -1);
        } else {
            visitedItem = -1;
        }

        if (visitedItem < 0) {
            menu_browse = menu.add("Browse");
            MenuItemCompat.setShowAsAction(menu_browse, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
            // Returning true from this listener consumes the click, so Browse is handled here,
            // with the COMMUNITY_BROWSER_FRAGMENT tag, instead of in the menu_browse branch of
            // onOptionsItemSelected.
            menu_browse.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {

                    Fragment fragment = new CommunityBrowserFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, fragment, "COMMUNITY_BROWSER_FRAGMENT");
                    ft.commit();

                    return true;
                }
            });
            menu_browse.setEnabled(true);
            menu_browse.setVisible(true);
            menu_settings = menu.add("Community Settings");

            super.onCreateOptionsMenu(menu, inflater);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items are matched by reference against those created in onCreateOptionsMenu; for a
        // single-feed list these fields are not assigned, so no branch matches.
        if (item == menu_settings) {

            // Any failure to start the preferences screen is logged and swallowed.
            try {
                Intent intent = new Intent(getActivity(), CommunityPreferenceActivity.class);
                startActivity(intent);
            } catch (Exception e) {
                Log.d("VCommunityList", "Can not process the option menu " + e.toString());
            }

        } else if (item == menu_browse) {

            Fragment fragment = new CommunityBrowserFragment();
            changeFragment(fragment);

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // onPause normally unregisters the receiver first; this path and the caught
        // IllegalArgumentException cover a receiver that is still set or already removed.
        if (alertReceiver != null) {
            try {
                getActivity().unregisterReceiver(alertReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("VCommunityList", "Receiver already unregistered");
            }
            alertReceiver = null;
        }
        // Interrupting only sets each thread's flag; populateDisplay workers check it at two
        // points and then return without touching the adapter.
        synchronized (threads) {
            for (Thread tr : threads) {
                Log.i("VCommunity", "Community shut down, interrupting threads");
                tr.interrupt();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register to receive alerts
        alertReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                populateDisplay();
            }
        };

        IntentFilter intentFilter = new IntentFilter(COMMUNITY_ALERT_RECEIVED);
        getActivity().registerReceiver(alertReceiver, intentFilter);
        // The list is rebuilt on every resume, so items that arrived while paused appear.
        populateDisplay();

        emitStatsDetail();
    }

    /**
     * Asks NotificationSyncService to add 1 to the community-visited counter; it is called once
     * per onResume, and the service does the reporting.
     */
    private void emitStatsDetail() {
        // Count a visit to the community
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId",  StatRequest.C_APP_COMMUNITY_VISITED);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);
        getActivity().startService(serviceIntent);
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume; clearing the field makes
        // onDestroy skip it.
        super.onPause();
        if (alertReceiver != null) {
            try {
                getActivity().unregisterReceiver(alertReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("VCommunityList", "Receiver already unregistered");
            }
            alertReceiver = null;
        }
    }

    /**
     * Each worker holds this lock for its whole build, so concurrent rebuilds run one after
     * another rather than interleaving writes to selectedFeedItems.
     */
    private final Object populateDisplay_mutex = new Object();
    /**
     * The spinner is shown only for the first load; later refreshes keep the current list visible
     * while they run.
     */
    private boolean havePopulatedDisplayBefore = false;
    /**
     * Starts a new worker thread for each call; the worker reads the items for the current filter,
     * adds an info card if there are none, interleaves ad placeholders and passes the result to
     * the adapter on the UI thread.
     */
    private void populateDisplay() {

        if (!havePopulatedDisplayBefore) {
            listView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            havePopulatedDisplayBefore=true;
        }

        // The holder lets the runnable refer to its own Thread object, which does not exist yet
        // when the runnable is created, so it can remove itself from threads at the end.
        class TRHolder { public Thread tr; }
        final TRHolder tr_holder = new TRHolder();
        tr_holder.tr = new Thread(new Runnable() {
            public void run() {
                try {
                    synchronized (populateDisplay_mutex) {

                        final List<FeedItem> allItems = new ArrayList<>();

                        // showing content for a particular feed
                        if (visitedItem > -1) {

                            selectedFeedItems = communityProcessor.getSubscribedFeedItems(visitedItem);

                            // showing content for feeds from a particular source (e.g. youtube)
                        } else if (selectedItem > 0) {

                            selectedFeedItems = communityProcessor.getSubscribedFeedItems(spinner_source_ids.get(selectedItem - 1));

                            // showing content for all subscribed feeds
                        } else {
                            selectedFeedItems = communityProcessor.getSubscribedFeedItems(-1);
                        }

                        // No feed items
                        if (selectedFeedItems == null || selectedFeedItems.size() < 1) {

                            // Placeholder card with id -1; getView renders it as an ordinary card,
                            // but generateCard gives it no tap handler, because only greeting
                            // cards and ids of 0 or more get one.
                            FeedItem infoItem = new FeedItem();
                            infoItem.id = -1;
                            infoItem.topic = "";
                            infoItem.datetime = "";

                            // No subscriptions yet
                            if (visitedItem == -1 && communityProcessor.getSubscribedFeedsId().size() == 0) {
                                infoItem.title = "Welcome to the community!";
                                infoItem.short_descr = "It looks like you haven't subscribed to any feeds yet. Click the browse button to get started!";
                            } else {
                                infoItem.title = "No feed items";
                                infoItem.short_descr = "It looks like there aren't any published items for your subscriptions.\nWhen there is new content it will show up here.";
                            }

                            infoItem.has_full_information = false;
                            infoItem.is_greeting_card = false;

                            if (selectedFeedItems == null) {
                                selectedFeedItems = new ArrayList<>();
                            }
                            selectedFeedItems.add(infoItem);
                        }

                        /*
                            Generate list of feeds in resultset
                         */
                        Map<Integer, Integer> used_feed_ids = new HashMap<>();
                        // The map serves as a set of the distinct feed ids present, so items from
                        // feeds 4, 4 and 9 give keys 4 and 9; each ad later picks one of them at
                        // random.
                        int idx;
                        for (idx = 0; idx < selectedFeedItems.size(); idx++) {
                            FeedItem fi = selectedFeedItems.get(idx);
                            used_feed_ids.put(fi.feedid, fi.feedid);
                        }

                        Random random = new Random();
                        List<Integer> used_feed_ids_list = new ArrayList<>(used_feed_ids.keySet());

                        // First cancellation point, reached before any display or adapter work.
                        if (Thread.currentThread().isInterrupted()) {
                            Log.d("VCommunityList", "Thread interrupted [1]");
                            return;
                        }

                        // The fragment may be detached by the time the query finishes, and then
                        // there is nothing to update.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        display.getMetrics(outMetrics);
                        // Screen height in dp is heightPixels / density: 1920 px at density 3.0 is
                        // 640 dp, and 640 / 130 = 4.92 rounds up to 5 items between ad slots,
                        // while a 320 dp screen gives 2.46, rounded up to 3.
                        float density = getResources().getDisplayMetrics().density;

                        /*
                            Place about one ad per screen height (130dp per card),
                            but never more often than every 3 items.
                         */
                        int numToShowBetweenAds = Math.max(3, (int) Math.ceil(outMetrics.heightPixels / density / 130.0));

                        /*
                            Build new array, adding ads
                         */
                        for (idx = 0; idx < selectedFeedItems.size(); idx++) {
                            // Real items are copied in order; an ad placeholder may follow the
                            // item at index 0 and every index divisible by numToShowBetweenAds, so
                            // the first possible ad is the second row.
                            FeedItem fi = selectedFeedItems.get(idx);
                            allItems.add(fi);

                            if (idx % numToShowBetweenAds == 0) {

                                // The list of distinct feed ids is not empty here, because
                                // selectedFeedItems holds at least one item, so nextInt gets a
                                // positive bound.
                                Integer random_key = random.nextInt(used_feed_ids_list.size());

                                FeedItem ad = new FeedItem();
                                // Ad ids run -100, -101 and so on by source index (index 5 gives
                                // -105), all at or below -100; getView uses this to tell ads from
                                // real items and the -1 info card, and the ids also enter the
                                // setItems comparison key.
                                ad.id = -100 - idx; // determine view by id
                                ad.feedid = used_feed_ids_list.get(random_key);
                                // A placeholder is added only when ads are enabled for that feed's
                                // section key, such as community/42; otherwise the slot is
                                // skipped.
                                if (adController.isEnabled("community/" + ad.feedid)) {
                                    allItems.add(ad);
                                }
                            }
                        }

                        // Second cancellation point, reached just before posting to the UI thread.
                        if (Thread.currentThread().isInterrupted()) {
                            Log.d("VCommunityList", "Thread interrupted [2]");
                            return;
                        }

                        // Adapter and view changes are made on the UI thread; this post is issued
                        // while still holding populateDisplay_mutex.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                listAdapter.setItems(allItems);
                                progressBar.setVisibility(View.GONE);
                                listView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure anywhere in the build is logged and leaves the current list as it
                    // was; the thread still removes itself from the set below.
                    Log.w("VCommunity", "CommunityListFragment populateDisplay() was unable to complete");
                    Log.w("VCommunity", e);
                }

                synchronized (threads) {
                    threads.remove(tr_holder.tr);
                }
            }
        });
        // The thread is added before start, so the removal at the end of run finds its entry, and
        // onDestroy can reach the thread from the moment it runs.
        synchronized (threads) {
            threads.add(tr_holder.tr);
        }
        tr_holder.tr.start();
    }

    /*
        Community list

     */
    public class ListAdapter extends ArrayAdapter<FeedItem> {

        /**
         * Comma-joined ids of the items last set, such as 12,-100,13, ; empty until the first
         * setItems.
         */
        String debounce = "";
        Pattern twitter_screenname_pattern = Pattern.compile("@([A-Za-z0-9_-]+)");
        /**
         * Matches #tag hashtags; group 1 is the tag without the #.
         */
        Pattern twitter_hashtag_pattern = Pattern.compile("#([A-Za-z0-9_-]+)");
        /**
         * Feed id the owning list was created for; a value of -1 enables the topic shortcuts in
         * generateCard.
         */
        private int feedId;

        ListAdapter(Context context, int textViewResourceId, int feedId) {
            super(context, textViewResourceId);
            this.feedId = feedId;
        }

        /**
         * This constructor leaves feedId at the int default of 0, so cards built through it get no
         * topic shortcuts.
         */
        public ListAdapter(Context context, int resource, List<FeedItem> items) {
            super(context, resource, items);
        }

        /**
         * Replaces the adapter contents only when the sequence of ids differs from the previous
         * call; the same ids in the same order leave the list and its scroll position untouched,
         * even if an item's text has changed.
         */
        public void setItems(List<FeedItem> items) {

            String new_debounce = "";
            for (FeedItem fi : items) {
                new_debounce += fi.id + ",";
            }

            /*
                setItems should be used sparingly to preserve scroll position.
             */
            if (!debounce.equals(new_debounce)) {

                debounce = new_debounce;

                clear();
                for (FeedItem fi : items) {
                    add(fi);
                }
                notifyDataSetChanged();
            }
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            View ret;


            // Ad placeholders carry ids of -100 or less and are rendered by generateAd with their
            // feed id as the section; everything else, including the -1 info card, becomes a
            // content card.
            FeedItem fi = getItem(position);

            if (fi != null && fi.id <= -100) {
                ret = generateAd(fi.feedid + "", position);

            } else {
                ret = generateCard(fi);
            }

            return ret;
        }

        /**
         * Inflates a new card_inner layout for each call and fills it from the item, hiding each
         * part whose source field is empty; several fields treat the literal text null like a
         * missing value.
         */
        public View generateCard(FeedItem item) {

            final int thisItemId = item.id;

            final LayoutInflater li = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final LinearLayout newLayout = (LinearLayout) li.inflate(
                    R.layout.card_inner, null);

            final TextView topic = (TextView) newLayout.findViewById(R.id.cardTopic);
            final TextView title = (TextView) newLayout.findViewById(R.id.cardTitle);
            final TextView age = (TextView) newLayout.findViewById(R.id.cardAge);
            final TextView content = (TextView) newLayout.findViewById(R.id.cardContent);
            final ImageView cardIcon = (ImageView) newLayout.findViewById(R.id.cardIcon);
            final ImageView cardLogo = (ImageView) newLayout.findViewById(R.id.cardLogo);
            final TextView twitterScreenName = (TextView) newLayout.findViewById(R.id.cardTwitterScreenName);
            // Twitter items are recognised by a usable twitter_icon, and YouTube items by a uid
            // containing gdata.youtube.com anywhere after its first character.
            final Boolean is_twitter = item.twitter_icon != null && !item.twitter_icon.equals("") && !item.twitter_icon.equals("null");
            final Boolean is_youtube = item.uid != null && item.uid.indexOf("gdata.youtube.com") > 0;

            if (item.age.isEmpty()) {
                age.setVisibility(View.GONE);
            } else {
                age.setText(item.age);
            }

            if (item.title != null && !item.title.equals("")) {
                title.setText(item.title);
            } else {
                title.setVisibility(View.GONE);
            }

            if (item.short_descr.isEmpty()) {
                content.setVisibility(View.GONE);
            } else {
                content.setText(item.short_descr);
                // Twitter-style links are added only when the item has a screen name.
                if  (item.twitter_screen_name == null || item.twitter_screen_name.equals("") || item.twitter_screen_name.equals("null")) {
                    // No screen name - don't add anything
                } else {

                    Linkify.TransformFilter filter1 = new Linkify.TransformFilter() {
                        @Override
                        public final String transformUrl(final Matcher match, final String url) {
                            return match.group(1);
                        }
                    };
                    String mentionScheme = "https://www.twitter.com/";
                    Linkify.addLinks(content, twitter_screenname_pattern, mentionScheme, null, filter1);
                    String hashtagScheme = "https://www.twitter.com/search/";
                    Linkify.addLinks(content, twitter_hashtag_pattern , hashtagScheme, null, filter1);
                }

                // Ordinary web links keep the whole matched text as the URL, with no scheme given.
                Linkify.TransformFilter filter0 = new Linkify.TransformFilter() {
                    @Override
                    public final String transformUrl(final Matcher match, final String url) {
                        return match.group();
                    }
                };

                Linkify.addLinks(content, Patterns.WEB_URL, null, null, filter0);
            }

            // Only the Twitter logo is tappable, opening the Twitter home page; the YouTube logo
            // is only shown, and other items hide the logo.
            if (is_twitter) {
                cardLogo.setImageResource(R.drawable.twitter_logo);
                cardLogo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse("http://twitter.com"));
                        startActivity(intent);
                    }
                });

            } else if (is_youtube) {
                cardLogo.setImageResource(R.drawable.youtube_logo);
            } else {
                cardLogo.setVisibility(View.GONE);
            }

            if (item.twitter_screen_name == null || item.twitter_screen_name.equals("") || item.twitter_screen_name.equals("null")) {
                twitterScreenName.setVisibility(View.GONE);
            } else {
                twitterScreenName.setText("@" + item.twitter_screen_name);
            }

            // A usable twitter_name replaces the feed topic as the card header.
            if (item.twitter_name != null && !item.twitter_name.equals("") && !item.twitter_name.equals("null")) {
                topic.setText(item.twitter_name);
            } else {
                topic.setText(item.topic);
            }

            URL feedIconURL = null;
            try {

                // The feed record is looked up for every card; its icon is the fallback when the
                // item has no Twitter icon.
                final CommunityFeeds thisFeed = communityProcessor.getFeedById(item.feedid);

                // An icon is loaded only if the item has a usable twitter_icon or the feed icon
                // starts with http; when both exist the Twitter icon is used.
                if ((item.twitter_icon != null && !item.twitter_icon.equals("") && !item.twitter_icon.equals("null")) || (thisFeed != null && thisFeed.icon != null && thisFeed.icon.startsWith("http"))) {

                    if (item.twitter_icon != null && !item.twitter_icon.equals("") && !item.twitter_icon.equals("null")) {
                        feedIconURL = new URL(item.twitter_icon);
                    } else {
                        feedIconURL = new URL(thisFeed.icon);
                    }

                    // A cached image is set at once; otherwise LoadImage fetches it in the
                    // background into cardIcon.
                    if (! LoadImage.tryLoadFromCache(getActivity().getResources(), cardIcon, feedIconURL)) {
                        LoadImage icon_loader = new LoadImage(getActivity().getResources(), cardIcon,
                                feedIconURL);
                        icon_loader.execute();
                    }
                }
            } catch (Exception e) {
                // A bad URL or a lookup error only leaves the icon unset; the card is still
                // returned.
                Log.d("VCommunityList", "Error downloading feed icon [" + feedIconURL + "]: " + e.toString());
            }

            // Greeting card
            if (item.is_greeting_card) {
                // Greeting cards lead to the feed browser, like the Browse menu entry.
                newLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        Fragment fragment = new CommunityBrowserFragment();
                        changeFragment(fragment);

                    }
                });


                // Actual item in feed
            } else if (item.id >= 0) {

                // YouTube items open body_link in a browser; all other real items open the in-app
                // viewer for this item id.
                View.OnClickListener openCard = new View.OnClickListener() {
                    public void onClick(View v) {
                        if (is_youtube) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse(item.body_link));
                            startActivity(intent);
                        } else {
                            CommunityFeedItemViewerFragment fragment = CommunityFeedItemViewerFragment.newInstance(thisItemId);
                            changeFragment(fragment);
                        }
                    }
                };
                newLayout.setOnClickListener(openCard);
                content.setOnClickListener(openCard);
                // Topic shortcuts are attached only in the all-feeds list; in a single-feed list
                // the topic does nothing when tapped.
                if (feedId == -1) {
                    // Local class holding the two navigation targets, so both the direct topic tap
                    // and the chooser dialog can reach them.
                    class Handlers {
                        void openTwitterUser() {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setData(Uri.parse("http://www.twitter.com/" + item.twitter_screen_name));
                            startActivity(intent);
                        }

                        void openFeedList() {
                            CommunityListFragment fragment = CommunityListFragment.newInstance(item.feedid);
                            changeFragment(fragment);
                        }
                    }
                    final Handlers handlers = new Handlers();
                    // Without a screen name, a topic tap goes straight to that feed's own list.
                    if (item.twitter_screen_name == null || item.twitter_screen_name.equals("") || item.twitter_screen_name.equals("null")) {
                        topic.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                handlers.openFeedList();
                            }
                        });
                    } else {
                        // With a screen name, taps on the topic, icon or screen name open a
                        // chooser: option 0 opens the feed's list and option 1 opens the Twitter
                        // profile.
                        View.OnClickListener openTwitterUser = new View.OnClickListener() {
                            public void onClick(View v) {

                                // The feed is looked up again at tap time to get its name for the
                                // first option.
                                final CommunityFeeds thisFeed = communityProcessor.getFeedById(item.feedid);
                                CharSequence options[] = new CharSequence[] {"All items from " + thisFeed.name, "Twitter user " + item.twitter_screen_name};

                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Open...");
                                builder.setItems(options, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    switch (which)
                                    {
                                    case 0:
                                        handlers.openFeedList();
                                        break;
                                    case 1:
                                        handlers.openTwitterUser();
                                        break;
                                    }
                                    }
                                });
                                builder.show();
                            }
                        };
                        topic.setOnClickListener(openTwitterUser);
                        cardIcon.setOnClickListener(openTwitterUser);
                        twitterScreenName.setOnClickListener(openTwitterUser);
                    }
                }
            }

            return newLayout;
        }

        /**
         * Builds a 50 dp high ad row for the section key community/ followed by sectionIdent and
         * delays the actual ad load by 50 ms; if ads are disabled for the section it only logs.
         */
        View generateAd(String sectionIdent, int pos) {

            // Each call claims the next number from the shared counter, so three quick calls get
            // 7, 8 and 9, and a timer loads its ad only if its own number is still the latest when
            // it fires.
            final int adNumber = ++adCount;

            LinearLayout layout = null;

            if (adController.isEnabled("community/" + sectionIdent)) {

                LayoutInflater li = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layout = (LinearLayout) li.inflate(R.layout.card_ad, null);

                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                float density = getResources().getDisplayMetrics().density;
                // Density converts 50 dp to pixels, so density 2.0 gives 100 px; the same value is
                // passed to loadAd as the ad height.
                final int height = (int) (50 * density);

                // AbsListView.LayoutParams is used because the row is placed directly in the
                // ListView.
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));

                final LinearLayout newLayout = layout;

                /*
                    Load the ad shortly after the view has been created.
                 */
                final Timer timer = new Timer();
                // Runs on the Timer's own thread after 50 ms; cancelling the timer first lets that
                // thread end after this single run.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();

                        // Only load if no newer ad was requested meanwhile
                        if (adNumber == adCount) {
                            // post hands the load to the UI thread, since views must not be
                            // touched from the timer thread.
                            newLayout.post(new Runnable() {
                                public void run() {
                                    adController.loadAd(getActivity(), newLayout, "community/" + sectionIdent, height);
                                }
                            });
                        }
                    }
                }, 50);

            } else {
                Log.e("VCommunityList", "Ad requested for disabled section: " + sectionIdent);
            }

            return layout;
        }

    }
}
