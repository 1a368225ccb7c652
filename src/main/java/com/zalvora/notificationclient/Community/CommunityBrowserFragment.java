/*
 * Shows community alert feeds, narrowed by a category spinner, a community spinner and search text
 * from the options menu. onStart runs populateSpinners and then populateDisplay. Each starts a new
 * background thread that holds its own lock, reads from CommunityAlertsProcessor, and posts its
 * widget updates back through View.post. Spinner changes and search input rerun populateDisplay,
 * and a feed subscription change broadcast reruns onStart. Position 0 in each spinner means "All",
 * so a spinner position p above 0 selects entry p-1 of category_list or community_list. Those
 * lists are written by the spinner thread and read by the display thread.
 */
package com.zalvora.notificationclient.Community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;
import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Database.Community.Communities;
import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityCategories;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Fragment that shows all alerts feeds within the Community and enables the user to subscribe to them
 */
public class CommunityBrowserFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Registered with MainActivity.singleton in onCreateView and unregistered in onDestroy. Any
     * earlier instance is unregistered before a new one replaces it, so recreating the view leaves
     * a single registration.
     */
    private BroadcastReceiver subscriptionChangeReceiver;
    private View mainView;
    private Spinner category_spinner;
    private Spinner community_spinner;
    private ListView feedList;
    private CommunityAlertsProcessor communityProcessor;
    private List<Communities> community_list;
    private List<CommunityCategories> category_list;
    private List<CommunityFeeds> community_feeds;
    private Typeface font_awesome;
    /**
     * Spinner positions, where 0 means all. Example: category position 3 resolves to
     * category_list.get(2).
     */
    private int selected_community = 0;
    private int selected_category = 0;
    /**
     * Null means no search is active. An empty string keeps every feed, because every name
     * contains "", but the result is not re-sorted.
     */
    private String search_text = null;
    private AdView adDisplay;
    private RelativeLayout adlayout;
    private LinearLayout community_browser_layout;
    private ProgressBar progressBar;

    @Override
    public void onStart() {
        // Also reached from the subscription-change receiver, so both spinners and the list are
        // rebuilt after a subscription changes anywhere.
        super.onStart();
        populateSpinners(mainView);
        populateDisplay(mainView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Loaded on each view creation and handed to the list adapter for the lock and unlock
        // glyphs.
        font_awesome = Typeface.createFromAsset(MainActivity.singleton.getAssets(), "fontawesome-webfont.ttf");
        mainView = inflater.inflate(R.layout.communitybrowser, container, false);
        // A view rebuilt from the back stack needs its own banner.
        adDisplay = null;
        communityProcessor = new CommunityAlertsProcessor(MainActivity.singleton);
        // Now let's set up initial values inside the listview that the user sees
        feedList = (ListView) mainView.findViewById(R.id.communityBrowserList);
        community_browser_layout = (LinearLayout) mainView.findViewById(R.id.community_browser_layout);
        progressBar = (ProgressBar) mainView.findViewById(R.id.progressBar);

        // Unregisters a receiver left from an earlier onCreateView so two receivers never refresh
        // this fragment twice.
        if (this.subscriptionChangeReceiver != null) {
            MainActivity.singleton.unregisterReceiver(subscriptionChangeReceiver);
        }
        this.subscriptionChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onStart();
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.zalvora.notificationclient.FEED_SUBSCRIPTION_CHANGE");
        MainActivity.singleton.registerReceiver(subscriptionChangeReceiver, intentFilter);

        return mainView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Reselecting the position already stored skips the reload. For example, a report of
        // position 0 while nothing was chosen yet causes no second load.
        boolean need_refresh = true;

        // Both spinners share this fragment as listener, so the parent's identity decides which
        // selection changed.
        if (parent == category_spinner) {
            if (selected_category == pos) {
                need_refresh = false;
            }
            selected_category = pos;
        }
        else if (parent == community_spinner) {
            if (selected_community == pos){
                need_refresh = false;
            }
            selected_community = pos;
        }

        if (!need_refresh) {
            return;
        }

        populateDisplay(mainView);
    }

    /**
     * Every search change reloads the list. Null clears the search and restores the unfiltered
     * order.
     */
    private void setSearchText(String txt) {
        this.search_text = txt;
        populateDisplay(mainView);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }

    /**
     * Serializes overlapping spinner loads, for example from onStart and a broadcast arriving
     * together, so list and adapter assignments from two threads never interleave.
     */
    private final Object populateSpinners_mutex = new Object();
    private void populateSpinners(final View view) {
        final CommunityBrowserFragment fragment = this;
        class TRHolder { public Thread tr; }
        TRHolder tr_holder = new TRHolder();
            tr_holder.tr = new Thread(new Runnable() {
                public void run() {
                    synchronized(populateSpinners_mutex) {
                        category_list = communityProcessor.getCategories();
                        ArrayList<String> category_str_list = new ArrayList<String>();
                        // The leading "All" entry shifts every real category to position index+1,
                        // which populateDisplay undoes with "- 1".
                        category_str_list.add("All Categories");
                        // A null result from the processor leaves only the "All" entry.
                        if (category_list != null) {
                            for (CommunityCategories c : category_list) {
                                category_str_list.add(c.name);
                            }
                        }

                        final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, category_str_list);
                        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                        community_list = communityProcessor.getCommunities();
                        ArrayList<String> community_str_list = new ArrayList<String>();
                        community_str_list.add("All Communities");
                        if (community_list != null) {
                            for (Communities c : community_list) {
                                community_str_list.add(c.name);
                            }
                        }
                        final ArrayAdapter<String> communityAdapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_spinner_item, community_str_list);
                        communityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    /* the following lines apparently have to be run in the main thread */
                        category_spinner = (Spinner) view.findViewById(R.id.category_spinner);
                        // The adapter and listener are set inside post so they run on the view's
                        // UI thread, after the lists above have already been assigned.
                        category_spinner.post(new Runnable() {
                            @Override
                            public void run() {
                                category_spinner.setAdapter(categoryAdapter);
                                category_spinner.setOnItemSelectedListener(fragment);
                            }
                        });

                        community_spinner = (Spinner) view.findViewById(R.id.community_spinner);
                        community_spinner.post(new Runnable() {
                            @Override
                            public void run() {
                                community_spinner.setAdapter(communityAdapter);
                                community_spinner.setOnItemSelectedListener(fragment);
                            }
                        });
                    }
                }
            });
        tr_holder.tr.start();
    }

    /**
     * Serializes display reloads so the feed query, filtering and adapter build of one run finish
     * before the next starts.
     */
    private final Object populateDisplay_mutex = new Object();
    private void populateDisplay(final View view) {
        // Hides the content and shows the spinner before the work starts. The posted step at the
        // end of the thread reverses this.
        community_browser_layout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        class TRHolder {
            public Thread tr;
        }
        final CommunityBrowserFragment fragment = this;
        TRHolder tr_holder = new TRHolder();
        tr_holder.tr = new Thread(new Runnable() {
            public void run() {
                synchronized (populateDisplay_mutex) {
                    // Copies the field once so a single run filters and sorts with one value, even
                    // if setSearchText changes it meanwhile.
                    final String search_text = CommunityBrowserFragment.this.search_text;
                    // Picks one of four queries from the two positions. Example: category 3 and
                    // community 0 calls getFeedsByCategory(category_list.get(2).id).
                    if (selected_category == 0 && selected_community == 0) {
                        community_feeds = communityProcessor.getFeeds();
                    } else if (selected_category > 0 && selected_community == 0) {
                        community_feeds = communityProcessor.getFeedsByCategory(category_list.get(selected_category - 1).id);
                    } else if (selected_category == 0 && selected_community > 0) {
                        community_feeds = communityProcessor.getFeedsByCommunity(community_list.get(selected_community - 1).id);
                    } else {
                        community_feeds = communityProcessor.getFeedsByCategoryAndCommunity(category_list.get(selected_category - 1).id,
                                community_list.get(selected_community - 1).id);
                    }

                    // now filter the results
                    if (search_text != null) {
                        // Case-insensitive substring match on the name. For example, "wea" keeps
                        // "Weather Alerts". A null feed list gives an empty result.
                        List<CommunityFeeds> filtered = new ArrayList<CommunityFeeds>();

                        if (community_feeds != null) {
                            for (CommunityFeeds feed : community_feeds) {
                                if (feed.name.toLowerCase().contains(search_text.toLowerCase())) {
                                    filtered.add(feed);
                                }
                            }
                        }

                        community_feeds = filtered;

                        // now let's sort the filtered results but only if we have a search parameter
                        // this is so that we keep the default sort when people pick categories/communities
                        if (!search_text.equals("")) {
                            // Sorts alphabetically, ignoring case, only when a real query is
                            // typed. Category and community picks keep the order the processor
                            // returned.
                            Collections.sort(community_feeds, new Comparator<CommunityFeeds>() {
                                @Override
                                public int compare(CommunityFeeds lhs, CommunityFeeds rhs) {
                                    return lhs.name.compareToIgnoreCase(rhs.name);
                                }
                            });
                        }
                    }

                    // getActivity returns null once the fragment is detached. In that case no
                    // adapter is built and nothing is posted.
                    Context context = getActivity();
                    if (context == null) {
                        Log.d("NotificationClient", "context was null... would have crashed here");
                    } else {

                        // now to filter the list *again* by what private feeds the user cares about
                        HashSet<String> passwords = ZalvoraUtil.getPrefsHash(PreferenceManager.getDefaultSharedPreferences(context), "private-feed-passwords");

                        // Saved private-feed passwords from default preferences, used to decide
                        // which private feeds stay listed.
                        List<CommunityFeeds> filtered_feeds = new ArrayList<CommunityFeeds>();
                        if (community_feeds != null) {
                            // Keeps a feed if it is public, its non-empty password is saved, the
                            // search text has at least two characters, or the user is subscribed
                            // with or without notifications. Example: a private feed with an
                            // unknown password appears for the query "ab" but not for "a".
                            for (CommunityFeeds feed : community_feeds) {
                                // only add if its not a private feed OR its a private feed and the user
                                // has the right password OR if its a private feed, user doesn't have the password,
                                // but they're searching via the saerch bar
                                if (!feed.private_feed ||
                                        ((feed.password != null &&
                                                passwords.contains(feed.password)) && !feed.password.equals("")) ||
                                        (search_text != null && search_text.length() > 1) ||
                                        communityProcessor.isSubscribedWithoutNotifications(feed.id) ||
                                        communityProcessor.isSubscribedWithNotifications(feed.id)) {
                                    filtered_feeds.add(feed);
                                }
                            }
                        }

                        // Built off the UI thread with the final list. It is only attached to the
                        // ListView inside the posted runnable below.
                        final CommunityBrowserListAdapter cbla = new CommunityBrowserListAdapter(context, filtered_feeds, font_awesome);

                        adlayout = (RelativeLayout) view.findViewById(R.id.communitybrowser_adlayout);
                        // Loads ad settings on every reload. The checks right after only write log
                        // lines.
                        AdController ac = new AdController(context);
                        ac.load();
                        if (ac.isEnabled("community/browse")) {
                            Log.d("NotificationClient", "Ad is enabled for community/browse");
                        }
                        if (ac.isTest("community/browse")) {
                            Log.d("NotificationClient", "Ad is test mode for community/browse");
                        }
                        Log.d("NotificationClient", "Ad unit for default is: " + ac.getAdUnit("community/browse"));

                        // Runs on the UI thread. It swaps in the new adapter, creates the banner
                        // once per view because adDisplay is reset in onCreateView, then swaps the
                        // spinner for the content.
                        community_browser_layout.post(new Runnable() {
                            @Override
                            public void run() {
                                feedList.setAdapter(cbla);

                                if (fragment.adDisplay == null && ac.isEnabled("community/browse")) {
                                    fragment.adDisplay = ac.loadAd(getActivity(), adlayout, "community/browse");
                                }

                                progressBar.setVisibility(View.GONE);
                                community_browser_layout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
        tr_holder.tr.start();
    }

    @Override
    public void onDestroy() {
        // The IllegalArgumentException that unregisterReceiver throws for an unknown receiver is
        // caught. The field is cleared so a later onCreateView does not unregister it again.
        if (subscriptionChangeReceiver != null) {
            try {
                MainActivity.singleton.unregisterReceiver(subscriptionChangeReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("VTeamLocationList", "Receiver already unregistered");
            }
            subscriptionChangeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Wires the menu's SearchView to setSearchText.
        inflater.inflate(R.menu.feed_list_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
            setSearchText(s);
            return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke starts its own reload thread, and populateDisplay_mutex runs them
                // one at a time.
                setSearchText(s);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing to null restores the unsorted, unfiltered list. Returning false leaves
                // SearchView's default close handling in place.
                setSearchText(null);
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

}
