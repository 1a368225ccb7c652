/*
 * Lists news stories in tabs, one tab per section. On resume, if no fetch is running and more than
 * an hour has passed since the last one, the tabs are cleared and a cancelable dialog appears. A
 * background thread then builds a map from section name to a list of story maps and signals
 * listHandler, which builds the tabs on the UI thread. Otherwise the tabs are cleared and rebuilt
 * from the map already held. Tabs follow a fixed section order, and the last tab the user picked
 * is selected again after a rebuild. Each resume also sends a news-visited counter to
 * NotificationSyncService.
 */
package com.zalvora.notificationclient.News;

import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Community.CommunityListFragment;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.StatRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsListFragment extends Fragment implements AdapterView.OnItemClickListener {
    ListView newsList;
    private ProgressDialog pdial;
    /**
     * Set on the UI thread when a fetch starts and reset by the fetch thread once it has signalled
     * the handler. While it is true, onResume does not start another fetch.
     */
    private Boolean isFetching = false;
    private TextView noNewsNotification;
    /**
     * Maps a section name, which also serves as the tab tag, to a List of story maps. It is
     * replaced as a whole by each fetch.
     */
    private HashMap news_mapping;
    private TabHost tabHost;
    /**
     * Starting at 0 makes the first resume always fetch, because the current time minus 0 exceeds
     * one hour.
     */
    private long last_check = 0;
    private int lastTab = 0;
    private Context context;
    private Handler listHandler;
    /**
     * While true, the next tab-change event is ignored instead of being saved to lastTab, and the
     * flag is then cleared.
     */
    private Boolean tabsJustCreated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View newsFragView = inflater.inflate(R.layout.news_main, container, false);

        this.tabHost = (TabHost) newsFragView.findViewById(R.id.newstabs);
        this.noNewsNotification = (TextView) newsFragView.findViewById(R.id.no_news_alert);
        // TabHost.setup with a LocalActivityManager needs dispatchCreate to be called on the
        // manager first.
        LocalActivityManager localActivityManager = new LocalActivityManager(getActivity(), false);

        localActivityManager.dispatchCreate(savedInstanceState);
        tabHost.setup(localActivityManager);
        this.context = getActivity();

        this.listHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    NewsListFragment.this.pdial.dismiss();
                    // The map keys are copied to Strings so they can be sorted with
                    // NewsCategoryComparator, which sets the tab order.
                    Object[] allObjKeys = news_mapping.keySet().toArray();
                    String[] allStrKeys = new String[allObjKeys.length];
                    for (int idx = 0; idx < allStrKeys.length; idx++) {
                        allStrKeys[idx] = allObjKeys[idx].toString();
                    }
                    List<String> allKeys = new ArrayList<String>(Arrays.asList(allStrKeys));

                    Collections.sort(allKeys, new NewsCategoryComparator());

                    for (int idx = 0; idx < allKeys.size(); idx++) {
                        ListView lv = new ListView(NewsListFragment.this.context);
                        String heading = allKeys.get(idx);
                        // Each tab gets its own ListView and adapter over that section's stories.
                        NewsListAdapter nla = new NewsListAdapter(NewsListFragment.this.context, (List<HashMap>) news_mapping.get(heading));
                        lv.setAdapter(nla);
                        NewsListFragment.this.setupTab(lv, heading);
                    }

                    // Reselects the tab saved by the change listener. It is 0 until the user picks
                    // another tab.
                    tabHost.setCurrentTab(lastTab);
                    // Any empty map, including the one fetchNews returns when the request fails
                    // before any story is read, shows the no-news alert.
                    if (allKeys.size() < 1) {
                        NewsListFragment.this.noNewsNotification.setVisibility(View.VISIBLE);
                    }
                    super.handleMessage(msg);
                } catch (Exception e) {
                    Log.e("NotificationClient","Error handling News msg");
                    e.printStackTrace();
                }
            }
        };

        tabsJustCreated = true;
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabsJustCreated != true) {
                    lastTab = tabHost.getCurrentTab();
                } else {
                    tabsJustCreated = false;
                }
            }
        });

        RelativeLayout adLayout = (RelativeLayout) newsFragView.findViewById(R.id.newsdisplay_adlayout);
        AdController ac = new AdController(getActivity());
        ac.load();
        if (ac.isEnabled("news/default")) {
            Log.d("NotificationClient","Ad is enabled for news/default");
        }
        if (ac.isTest("news/default")) {
            Log.d("NotificationClient","Ad is test mode for news/default");
        }
        Log.d("NotificationClient","Ad unit for news/default is: "+ac.getAdUnit("news/default"));
        if (ac.isEnabled("news/default")) {
            ac.loadAd(getActivity(), adLayout, "news/default");
        }

        return newsFragView;
    }

    public void onResume() {
        super.onResume();

        long timeNow = System.currentTimeMillis();
        // For example, a resume 30 minutes after the last fetch gives 1,800,000 ms, which is not
        // above 3,600,000, so the tabs are rebuilt from the stored map without a request.
        if (!isFetching && (timeNow - last_check > 3600000)) {
            isFetching = true;
            // Stamped when the fetch starts, so a fetch that fails is not repeated for an hour.
            last_check = System.currentTimeMillis();
            populateDisplay();
            // Cancelable, unlike the story dialog. Cancelling replaces the content with the
            // community list without a back-stack entry, and the fetch thread keeps running.
            pdial = ProgressDialog.show(getActivity(), "Fetching news", "Please Wait", true, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // back to community list
                    Fragment fragment = new CommunityListFragment();
                    FragmentTransaction ft = ((AppCompatActivity) NewsListFragment.this.context).getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.content_frame, fragment);
                    ft.commit();
                }
            });

            Thread fetcher = new Thread(new Runnable() {
                public void run() {
                    // The map is assigned before the message is sent, so the handler reads the new
                    // data.
                    NewsListFragment.this.news_mapping = fetchNews();
                    NewsListFragment.this.listHandler.sendMessage(NewsListFragment.this.listHandler.obtainMessage());
                    NewsListFragment.this.isFetching = false;
                }
            });
            fetcher.start();
        } else {
            populateDisplay();
            listHandler.sendMessage(listHandler.obtainMessage());
        }
        emitStatsDetail();
    }

    /**
     * Only clears the tabs. They are added again later by listHandler.
     */
    private void populateDisplay() {
        tabHost.clearAllTabs();
    }

    /**
     * Sends a counter stat with value 1 and count 0 through the sync service, once per resume.
     */
    private void emitStatsDetail() {
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId", StatRequest.C_APP_NEWS_VISITED);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);

        getActivity().startService(serviceIntent);
    }

    private void setupTab(final View view, final String tag) {
        View tabview = createTabView(tabHost.getContext(), tag);
        // The content factory returns the ListView built beforehand. The tag doubles as the
        // section name used as a key in news_mapping.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return view;
            }
        });
        try {
            tabHost.addTab(tabSpec);
        } catch (Exception e) {
            Log.e("NotificationClient", "Error adding News Tab - " + tag);
            e.printStackTrace();
        }
    }

    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Removes " News" from section names except the two kept whole. For example, "Sports News"
     * becomes "Sports", which matches the names in NewsCategoryComparator.
     */
    private String renameSection(String section) {
        if (section.equals("Top News") || section.equals("Odd News")) {
            return section;
        } else {
            return section.replaceAll(" News","");
        }
    }

    private HashMap fetchNews() {
        // Returned on both paths. If parsing fails partway, stories read before the failure are
        // kept.
        HashMap<String, ArrayList> item_mapping = new HashMap<String, ArrayList>();
        try {
            String urlActual = context.getString(R.string.newsuribase) + "/?key=news/all";
            URL url = new URL(urlActual);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String next, buffer = "";

            while ((next = bufferedReader.readLine()) != null) {
                buffer += next;
            }
            bufferedReader.close();
            urlConnection.disconnect();
            JSONArray ja = new JSONArray(buffer);
            for (int i = 0; i < ja.length(); i++) {
                // title, id, subsection and section are required, and getString throws if one is
                // missing, which ends the loop. img is optional.
                JSONObject jo = (JSONObject) ja.get(i);
                HashMap newsDetail = new HashMap();

                newsDetail.put("title", jo.getString("title"));
                newsDetail.put("id", jo.getString("id"));
                newsDetail.put("subsection", jo.getString("subsection"));

                if (jo.has("img")) {
                    newsDetail.put("img", jo.getString("img"));
                } else {
                    // Stored as the "null" string the image loader path checks for.
                    newsDetail.put("img", "null");
                }

                String sectionActual = renameSection(jo.getString("section"));

                // Stories are grouped by their renamed section and keep the server's order within
                // each section.
                if (item_mapping.containsKey(sectionActual)) {
                    ArrayList<HashMap> subitems = (ArrayList<HashMap>) item_mapping.get(sectionActual);
                    subitems.add(newsDetail);
                    item_mapping.put(sectionActual, subitems);
                } else {
                    ArrayList<HashMap> subitems = new ArrayList<HashMap>();
                    subitems.add(newsDetail);
                    item_mapping.put(sectionActual, subitems);
                }
            }
            return item_mapping;
        } catch (Exception e) {
            Log.e("NotificationClient", "Error fetching news from remote news server");
            e.printStackTrace();
        }
        return item_mapping;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Finds the story through the current tab's tag, which is its section key in news_mapping.
        HashMap thisNews = ((List<HashMap>)news_mapping.get(tabHost.getCurrentTabTag())).get(position);

        NewsItemFragment nfrag = new NewsItemFragment();
        nfrag.setDetails((String)thisNews.get("id"), (String)thisNews.get("title"), (String)thisNews.get("img"));

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, nfrag);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Orders section names by their index in cats. Names not in cats sort after every listed name.
     */
    public class NewsCategoryComparator implements Comparator<String> {
        private String[] cats = {"Top News","Sports","Entertainment","Business","Health","Science","Odd News"};

        int sortPosition(String s) {
            int pos = -1;
            for (int idx = 0; idx < this.cats.length; idx++) {
                if (s.equals(this.cats[idx])) {
                    pos = idx;
                    break;
                }
            }

            return pos;
        }

        public int compare(String s1, String s2) {
            int firstPos = sortPosition(s1);
            int secondPos = sortPosition(s2);

            // For example, "Sports" (1) against "Health" (4) gives -3, so Sports comes first. If
            // s1 is unknown the result is 1; if only s2 is unknown it is -1.
            return (firstPos < 0 ? 1 : (secondPos < 0 ? -1 : firstPos - secondPos));
        }
    }
}
