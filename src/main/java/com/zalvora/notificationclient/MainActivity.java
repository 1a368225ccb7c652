/*
 * Hosts a navigation drawer and a single content frame, and swaps service screens into that frame
 * as fragments. onCreate picks the first screen from the enabled services, which a
 * "starting-fragment" intent extra can override, then registers broadcast receivers that onDestroy
 * unregisters. Back presses walk web view history first, then campaign and team screen rules, then
 * the fragment back stack, and finally fall back to the start screen that getStartFrag picks. The
 * activity stores itself in a static field, and a receiver updates static self-test flags when
 * test status broadcasts arrive.
 */
package com.zalvora.notificationclient;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalvora.notificationclient.Alerts.AlertDetailsFragment;
import com.zalvora.notificationclient.Alerts.AlertListFragment;
import com.zalvora.notificationclient.Community.CommunityFeedItemViewerFragment;
import com.zalvora.notificationclient.Community.CommunityListFragment;
import com.zalvora.notificationclient.Database.Alerts.MessageProcessor;
import com.zalvora.notificationclient.News.NewsItemFragment;
import com.zalvora.notificationclient.Preference.PreferencesActivity;
import com.zalvora.notificationclient.Team.TeamBrowserFragment;
import com.zalvora.notificationclient.Team.TeamLocationsFragment;
import com.zalvora.notificationclient.Team.TeamMapLocations;
import com.zalvora.notificationclient.VNAPS.Utils;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignFragmentMain;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignPagerAdapter;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultDetailsAdapter;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultDetailsFragmentMain;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultsAdapter;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultsFragmentMain;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignResultsMap;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.SelfTestFragment;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPS;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LocationListener {
    public static final int UNKNOWN_TCPSPEED = -2 ;
    /**
     * Set to this activity in onCreate; replaceFragment and the menu listeners cast it to
     * AppCompatActivity, so it must hold an activity before any fragment is swapped.
     */
    public Context context;
    private ActionBarDrawerToggle drawerToggle;
    private BroadcastReceiver receiver;
    public MainDrawerAdapter mlAdapter;
    public ListView drawerList;
    /**
     * Static reference assigned in onCreate; startVNAPS reads resources through it and the
     * preferences receiver gets the activity manager from it.
     */
    public static MainActivity singleton;
    /**
     * Created in onCreateOptionsMenu, hidden and disabled, and shown only when the persistent-icon
     * resource is 1 and at least one alert subscription exists.
     */
    public MenuItem alert_icon = null;
    /**
     * This class never assigns these three adapters; the data-set receivers skip each one while it
     * is null.
     */
    public CampaignPagerAdapter campaignPagerAdapter;
    public CampaignResultsAdapter campaignResultsAdapter;
    public CampaignResultDetailsAdapter campaignResultsDetailAdapter;
    /**
     * Obtained in onCreate; the LocationListener callbacks at the end of the class are all empty.
     */
    public LocationManager locationManager;

    /**
     * Cleared, together with lastSSTFailed being set or cleared, when a status-bearing
     * SST_TEST_STATUS_CHANGED broadcast arrives; wasSSTRun is not touched in this class.
     */
    public static boolean isSSTRunning = false;
    public static boolean lastSSTFailed = false;
    public static boolean wasSSTRun = false;


    /**
     * The first three receivers are registered in onCreate; sstEnableReceiver is only created by
     * scheduleSelfTestEnable, which is why onDestroy null-checks it alone.
     */
    private BroadcastReceiver dataSetChangeReceiver;
    private BroadcastReceiver resultsDataSetChangeReceiver;
    private BroadcastReceiver sstTestStateChangeReceiver;
    private BroadcastReceiver sstEnableReceiver;


    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return (super.onCreateView(parent, name, context, attrs));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate; the activity's base context is already attached by then,
        // so the service lookup works.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_drawer_activity);
        Intent intent = getIntent();
        // Both are set before the adapter is built and before replaceFragment runs, because that
        // method reads context.
        context = this;
        singleton = this;

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        mlAdapter = new MainDrawerAdapter(this, drawerLayout);

        drawerList.setAdapter(mlAdapter);


        ActionBar actionBar = getSupportActionBar();
        // The custom bar and drawerToggle are only built when the theme supplies an action bar.
        if (actionBar != null) {
            createCustomActionBar(drawerLayout, actionBar);
        }

        // Set default fragment -- start with the first service enabled.
        // Note that new services need to be added to .getStartFrag()

        String initialService = "";
        // Priority order is community, alerts, field test, then self test; the first enabled
        // service wins and later ones are not checked.
        if (MainDrawerAdapter.isServiceEnabled("devEnableCommunity", "enableCommunity", R.string.enableCommunity)) {
            initialService = "community";
        }
        else if (MainDrawerAdapter.isServiceEnabled("devEnableAlerts", "enableAlerts", R.string.enableAlerts)) {
            initialService = "alert";
        }
        else
        if (MainDrawerAdapter.isServiceEnabled("devEnableFieldtest", "enableFieldtest", R.string.enableFieldtest)) {
            initialService = "vnaps_field_test";
        }
        else
        if (MainDrawerAdapter.isServiceEnabled("devEnableSubscriberSelfTest", "enableSubscriberSelfTest", R.string.enableSubscriberSelfTest)) {
            initialService = "vnaps_self_test";
        }

        Bundle b;
        if (intent != null) {
            b = intent.getExtras();
            if (b != null) {
                // Bundle.getString with a default keeps the computed service when the extra is
                // absent; for example, with alerts as the first enabled service and an extra of
                // "vnaps_self_test", SelfTestFragment is shown instead.
                initialService = b.getString("starting-fragment", initialService);
            }
        }
        // An empty or null result, meaning nothing is enabled and no usable extra was given, falls
        // back to the about screen.
        if (initialService == null || initialService.isEmpty()) {
            initialService = "about";
        }


        Fragment fragment = null;
        if (initialService.equals("alert")) {
            fragment = new AlertListFragment();
        } else if (initialService.equals("about") && Integer.parseInt(context.getString(R.string.enableAbout)) == 1) {
            fragment = new AboutDisplayFragment();
        } else if (initialService.equals("community")) {
            fragment = new CommunityListFragment();
        } else if (initialService.equals("vnaps_field_test")) {
            SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

            // With both saved credentials present, the adapter's CheckSavedCredentials task is
            // started and no fragment is placed here; without them, the self-test screen is used
            // if that service is enabled.
            if (preferences.contains("fieldTestPassword") && preferences.contains("fieldTestUsername")) {
                MainDrawerAdapter.CheckSavedCredentials checkSavedCredentials = mlAdapter.new CheckSavedCredentials();
                checkSavedCredentials.execute();
            } else {
                if (MainDrawerAdapter.isServiceEnabled("devEnableSubscriberSelfTest", "enableSubscriberSelfTest", R.string.enableSubscriberSelfTest)) {
                    fragment = new SelfTestFragment();
                }
            }
        } else if (initialService.equals("vnaps_self_test")) {
            fragment = new SelfTestFragment();
        }

        if (fragment != null) {
            replaceFragment(fragment);
        }

        // Listens for the app's own preference-change broadcast, whose "key" and "value" extras
        // drive drawer refreshes and screen swaps.
        receiver = new SharedPreferencesChangedReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalvora.notificationclient.SHARED_PREFERENCES_MODIFIED");

        registerReceiver(receiver, intentFilter);
        // The API dumper thread is only started when NotificationSyncService allows the scheduler
        // to run.
        if (NotificationSyncService.shouldRunScheduler(this)) startVNAPS();

        dataSetChangeReceiver = new DataSetChangeReceiver();
        // Action names come from string resources, so senders must use the same resource values.
        IntentFilter intentFilter3 = new IntentFilter(getResources().getString(R.string.CAMPAIGN_SET_CHANGED));
        registerReceiver(dataSetChangeReceiver, intentFilter3);

        resultsDataSetChangeReceiver = new ResultsDataSetChangeReceiver();
        IntentFilter intentFilter4 = new IntentFilter(getResources().getString(R.string.CAMPAIGN_RESULT_SET_CHANGED));
        registerReceiver(resultsDataSetChangeReceiver, intentFilter4);

        sstTestStateChangeReceiver = new SSTTestStateChangeReceiver();


        IntentFilter intentFilter6 = new IntentFilter(getResources().getString(R.string.SST_TEST_STATUS_CHANGED));
        registerReceiver(sstTestStateChangeReceiver, intentFilter6);

        // Runs last, after the screen and receivers are set up, because it may start the whitelist
        // dialog activity on top.
        ignoreDoze();
    }

    private void createCustomActionBar(@NonNull final DrawerLayout drawerLayout, @NonNull ActionBar actionBar) {

        LayoutInflater inflater = LayoutInflater.from(this);

        // Both description arguments use the same drawer_open string resource.
        drawerToggle = new ActionBarDrawerToggle(
                this, /* host */
                drawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_open /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
                // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
                // creates call to onPrepareOptionsMenu()
            }
        };

        // Registering the toggle lets it track drawer slide, open and close events.
        drawerLayout.addDrawerListener(drawerToggle);

        View customActionBarView = inflater.inflate(R.layout.custom_action_bar, null);

        ImageView logoimage = (ImageView) customActionBarView .findViewById(R.id.logo);
        // Scales the logo width to keep the drawable's aspect ratio at the layout height; for
        // example, a 400x100 bitmap with a 50 px layout height gives 50/100 = 0.5 and a width of
        // 200. The layout height must be a fixed pixel size for this ratio to be meaningful.
        logoimage.getLayoutParams().width = getLogoWidth(logoimage.getLayoutParams().height);
        logoimage.requestLayout();

        // Tapping anywhere on the custom bar toggles the start drawer, replacing the usual home
        // button.
        customActionBarView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }

            }
        });


        actionBar.setCustomView(customActionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Must run after setCustomView, because it reaches the Toolbar through the custom view's
        // parent.
        setParentBorders(actionBar);
    }

    /**
     * Casts the logo drawable to BitmapDrawable, so the logo resource must be a bitmap; the result
     * is truncated to an int.
     */
    private int getLogoWidth(double logoHeight) {
        BitmapDrawable bd = (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.logo);
        double imageHeight = bd.getBitmap().getHeight();
        double imageWidth = bd.getBitmap().getWidth();
        double smaller = (logoHeight / imageHeight);
        return (int) (imageWidth * smaller);
    }

    private void setParentBorders(@NonNull ActionBar actionBar) {
        Toolbar toolbar = (Toolbar) actionBar.getCustomView().getParent();
        if (toolbar != null) {
            // Zero insets and padding let the custom view span the toolbar edge to edge.
            toolbar.setContentInsetsAbsolute (0, 0);

            toolbar.getContentInsetEnd();
            toolbar.setPadding(0, 0, 0, 0);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // an empty result means the request was cancelled
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    // Acts only when no subscriber id had been stored before; a non-empty id read
                    // after the grant triggers the SSID_ENABLE broadcast.
                    if (!Utils.subscriberIdExists(this)) {
                        String subscriberId = Utils.getSubscriberId(this);
                        if (subscriberId != null && subscriberId.length() > 0) {
                            notifySubscriberIdFound();
                        }
                    }
                    break;
            }
        }
    }

    private void notifySubscriberIdFound() {


        Intent i = new Intent(getResources().getString(R.string.SSID_ENABLE));
        sendBroadcast(i);
    }

    /**
     * Shows the battery-optimisation dialog only on API 23 and above, when the app is not yet
     * whitelisted and the user has not set the hide-warning preference.
     */
    private void ignoreDoze() {
        if (hasDoze()) {
            if (!isIgnoring()) {
                if (!dismissDozeWarning()) {
                    Intent msgIntent = new Intent(context, DozeWhiteListedDialog.class);
                    msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(msgIntent);
                }
            }
        }
    }

    private boolean dismissDozeWarning() {
        SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(this);
        // The preference key comes from a string resource and defaults to false, so the warning
        // shows until that preference is set.
        return sharedPreferences.getBoolean(getResources().getString(R.string.hideDozeWarning), false);
    }

    /**
     * Only reached after hasDoze has confirmed API 23, where isIgnoringBatteryOptimizations
     * exists.
     */
    @TargetApi(23)
    private boolean isIgnoring() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    private boolean hasDoze() {
        return (Build.VERSION.SDK_INT >= 23);
    }

    /**
     * Starts VNAPS.initAPIDumper on a new thread only when the remote_signal_api_dumper resource
     * parses to 1. The catch covers the resource parse and thread start, not exceptions thrown
     * later inside the thread.
     */
    public void startVNAPS() {
        try {
            if (Integer.parseInt(singleton.context.getResources().getString(R.string.remote_signal_api_dumper)) == 1) {
                final MainActivity activity = this;
                new Thread(new Runnable() {
                    public void run() {
                        VNAPS.initAPIDumper(activity);
                    }
                }).start();
            }
        } catch (Exception e) {
            Log.w("VAPIDUMP", e);
        }

    }

    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();

        // Rules are checked in order: web view history on the current fragment first, then
        // campaign and team navigation, then the back stack, and finally the start screen.
        Fragment frag = fm.findFragmentById(R.id.content_frame);
        //The following fragments have webviews on them and should take the user back to the previous page loaded in the webview
        // if they have a back stack
        if ((frag instanceof WeatherDisplayFragment) && ((WeatherDisplayFragment) frag).webview.canGoBack()) {
            ((WeatherDisplayFragment) frag).webview.goBack();
        } else if ((frag instanceof AlertDetailsFragment) && ((AlertDetailsFragment) frag).webview.canGoBack()) {
            ((AlertDetailsFragment) frag).webview.goBack();
        } else if ((frag instanceof BillingDisplayFragment) && ((BillingDisplayFragment) frag).webview.canGoBack()) {
            ((BillingDisplayFragment) frag).webview.goBack();
        } else
            if ((frag instanceof CommunityFeedItemViewerFragment) && ((CommunityFeedItemViewerFragment) frag).cardContent.canGoBack()) {
                ((CommunityFeedItemViewerFragment) frag).cardContent.goBack();
            } else if ((frag instanceof NewsItemFragment) && ((NewsItemFragment) frag).webview.canGoBack()) {
                ((NewsItemFragment) frag).webview.goBack();
            } else if ((frag instanceof ProductsDisplayFragment) && ((ProductsDisplayFragment) frag).webview.canGoBack()) {
                ((ProductsDisplayFragment) frag).webview.goBack();
            } else if ((frag instanceof SupportDisplayFragment) && ((SupportDisplayFragment) frag).webview.canGoBack()) {
                ((SupportDisplayFragment) frag).webview.goBack();
            } else if (frag instanceof CampaignResultDetailsFragmentMain) {
                // Going back from a result detail shows the results list for the same campaign id.
                Fragment fragment = CampaignResultsFragmentMain.newInstance(((CampaignResultDetailsFragmentMain) frag).cam_id);
                replaceFragment(fragment);
            } else if (frag instanceof CampaignResultsFragmentMain) {
                // Passes currentPosition + 1, so position 0 becomes 1, the same value getStartFrag
                // uses for a fresh campaign screen.
                Fragment fragment = CampaignFragmentMain.newInstance(((CampaignResultsFragmentMain) frag).currentPosition + 1);
                replaceFragment(fragment);
            } else if (frag instanceof CampaignResultsMap) {
                Fragment fragment = ((CampaignResultsMap) frag).getPreviousFragment();
                replaceFragment(fragment);
            } else if (frag instanceof TeamMapLocations && fm.getBackStackEntryCount() <= 0) {
                Fragment fragment = TeamLocationsFragment.newInstance(-1);
                replaceFragment(fragment);
            } else if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                // getStartFrag may itself call super.onBackPressed and return null when the start
                // screen is already showing. A non-null result clears the whole back stack before
                // being shown.
                frag = getStartFrag(frag);
                if (frag != null) {
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    replaceFragment(frag);
                }
            }

    }

    /**
     * Replaces the content frame without adding to the back stack, which is why onBackPressed has
     * explicit rules for the screens shown this way. commit throws IllegalStateException if called
     * after state has been saved.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction ft = ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    /**
     * Uses the same priority as onCreate. If the current fragment already is the chosen service's
     * screen, it runs the default back behaviour and returns null. Field test shows the campaign
     * screen when logged in, starts the saved-credentials check when credentials exist (returning
     * null), or falls back to self test.
     */
    private Fragment getStartFrag(Fragment frag) {

        // start calling each service fragment until we find one that is enabled.
        // Note that new services need to be added to .onCreate()


        Fragment fragment = null;
        if ( MainDrawerAdapter.isServiceEnabled("devEnableCommunity", "enableCommunity", R.string.enableCommunity) ) {
            if (frag instanceof CommunityListFragment) {
                super.onBackPressed();
            }
            else {
                fragment = new CommunityListFragment();
            }
        }
        else {
            if ( MainDrawerAdapter.isServiceEnabled("devEnableAlerts", "enableAlerts", R.string.enableAlerts) ) {
                if (frag instanceof AlertListFragment) {
                    super.onBackPressed();
                }
                else {
                    fragment = new AlertListFragment();
                }
            }
            else {
                if ( MainDrawerAdapter.isServiceEnabled("devEnableFieldtest", "enableFieldtest", R.string.enableFieldtest) ) {
                    if (frag instanceof CampaignFragmentMain) {
                        super.onBackPressed();
                    }
                    else {
                        SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(context);

                        // With loggedInFieldTest false and no saved credentials, the self-test
                        // service is checked next; if that is disabled too, null is returned and
                        // nothing changes.
                        if (mlAdapter.loggedInFieldTest) {
                            fragment = CampaignFragmentMain.newInstance(1);

                        } else {
                            if (preferences.contains("fieldTestPassword") && preferences.contains("fieldTestUsername")) {
                                MainDrawerAdapter.CheckSavedCredentials checkSavedCredentials = mlAdapter.new CheckSavedCredentials();
                                checkSavedCredentials.execute();
                            }
                            else {
                                if ( MainDrawerAdapter.isServiceEnabled("devEnableSubscriberSelfTest", "enableSubscriberSelfTest", R.string.enableSubscriberSelfTest) ) {
                                    if (frag instanceof SelfTestFragment) {
                                        super.onBackPressed();
                                    }
                                    else {
                                        fragment = new SelfTestFragment();
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    if ( MainDrawerAdapter.isServiceEnabled("devEnableSubscriberSelfTest", "enableSubscriberSelfTest", R.string.enableSubscriberSelfTest) ) {
                        if (frag instanceof SelfTestFragment) {
                            super.onBackPressed();
                        }
                        else {
                            fragment = new SelfTestFragment();
                        }
                    }
                }
            }
        }

        return fragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The settings item opens PreferencesActivity. Its listener returns true, which consumes
        // the click before onOptionsItemSelected would see it.
        MenuItem menuItem = menu.findItem(R.id.action_settings);

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent settingsIntent = new Intent(context, PreferencesActivity.class);
                startActivity(settingsIntent);

                return true;
            }
        });
// Added hidden and disabled so it only appears when the subscription check below allows it.
alert_icon = menu.add("Emergency Alerts");
                alert_icon.setEnabled(false);
                alert_icon.setVisible(false);
                alert_icon.setIcon(R.drawable.menu_icon_alerts);
                MenuItemCompat.setShowAsAction(alert_icon, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM |
                    MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);

                alert_icon.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                // Clears the whole back stack before showing the alert list, so back from there
                // goes straight to the start-screen logic.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                Fragment fragment = new AlertListFragment();
                FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content_frame, fragment);
                ft.commit();

                return true;
            }
        });

        // Visibility and enabled state both follow getNumAlertsSubscribed() > 0; without the
        // resource flag, the icon stays hidden.
        if (Integer.parseInt(context.getString(R.string.enablePersistentAlertIcon)) == 1) {

            MessageProcessor msgproc = new MessageProcessor(context);
                    alert_icon.setEnabled(msgproc.getNumAlertsSubscribed() > 0 ? true : false);
                    alert_icon.setVisible(msgproc.getNumAlertsSubscribed() > 0 ? true : false);
        }

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has
        // occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        drawerToggle.onConfigurationChanged(config);
    }

    /**
     * Only the drawer toggle handles items here; the settings and alert items are consumed earlier
     * by their own click listeners.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The three receivers registered in onCreate, plus the preference receiver, are always
        // unregistered; sstEnableReceiver only exists after scheduleSelfTestEnable has run.
        unregisterReceiver(receiver);
        unregisterReceiver(dataSetChangeReceiver);
        unregisterReceiver(resultsDataSetChangeReceiver);
        unregisterReceiver(sstTestStateChangeReceiver);
        if(sstEnableReceiver != null)
            unregisterReceiver(sstEnableReceiver);

    }

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {}

    @Override
    public void onProviderEnabled(String s) {}

    @Override
    public void onProviderDisabled(String s) {}

    /**
     * On each preference-change broadcast, refreshes the drawer for menu-related keys. When a
     * service is switched off while its screen is showing, it computes a replacement screen and
     * swaps it in only while this activity is on top of the task.
     */
    private class SharedPreferencesChangedReceiver extends BroadcastReceiver {

        /**
         * Fifteen preference keys whose change alters the drawer entries; any other key skips the
         * drawer refresh.
         */
        private final List<String> affectsMenu = Arrays.asList(new String[]{"enableVnaps", "enableFieldtest", "enableSubscriberSelfTest", "enableCommunity",
            "enableAlerts", "enableNews", "enableSales", "enableLocations", "enableSupport", "enableWeather",
            "enableBilling", "enableAbout", "enableSettings", "enableExternalApp", "enablePublicSafety"});

        @Override
        public void onReceive(Context context, Intent intent) {
            String key = intent.getStringExtra("key");
            String value = intent.getStringExtra("value");

            if (affectsMenu.contains(key)) {
                mlAdapter.notifyDataSetChanged();
            }

            Fragment frag = null;

            // Values arrive as strings, so a disabled service is detected by the text "0"; the
            // field-test login flag is cleared as well.
            if (  key.equals("enableFieldtest") && value.equals("0") ) {
                mlAdapter.loggedInFieldTest = false;
                frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (frag != null
                    && (frag instanceof CampaignFragmentMain
                    || frag instanceof CampaignResultDetailsFragmentMain
                    || frag instanceof CampaignResultsFragmentMain)) {
                    // frag becomes getStartFrag's result, which can be null when that call handled
                    // back navigation itself or started the credentials check.
                    frag = getStartFrag(frag);
                }
            }

            if (key.equals("enableSubscriberSelfTest") && value.equals("0")) {
                frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (frag != null && frag instanceof SelfTestFragment) {
                    frag = getStartFrag(frag);
                }
            }

            if (key.equals("enablePublicSafety") && value.equals("0")) {
                frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (frag != null && frag instanceof TeamLocationsFragment
                    || frag instanceof TeamBrowserFragment
                    || frag instanceof TeamMapLocations) {
                    frag = getStartFrag(frag);
                }
            }

            // Inspects the top activity of the most recent task by class name, so fragments are
            // only replaced while this activity is in front.
            ActivityManager am = (ActivityManager) singleton.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);

            if (taskInfo.get(0).topActivity.getClassName().equals("com.zalvora.notificationclient.MainActivity")) {
                if (frag != null) {
                    replaceFragment(frag);
                }
            }
        }
    }


    public class DataSetChangeReceiver extends BroadcastReceiver {

        DataSetChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A campaign-set change refreshes the counts of the pager and results adapters, each
            // only if it exists.
            if (campaignPagerAdapter != null) campaignPagerAdapter.setCount();
            if (campaignResultsAdapter != null) campaignResultsAdapter.setCount();
        }
    }


    public class ResultsDataSetChangeReceiver extends BroadcastReceiver {

        ResultsDataSetChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A result-set change refreshes all three campaign adapters, so detail, list and pager
            // counts stay consistent.
            if (campaignResultsDetailAdapter != null) campaignResultsDetailAdapter.setCount();
            if (campaignResultsAdapter != null) campaignResultsAdapter.setCount();
            if (campaignPagerAdapter != null) campaignPagerAdapter.setCount();
        }
    }

    public class SSTTestStateChangeReceiver extends BroadcastReceiver {
        SSTTestStateChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A "status" extra marks a finished test: an "error" extra sets the failure flag and
            // passes the message to SelfTestFragment.testError, and either way the running flag is
            // cleared.
            if(intent.hasExtra("status"))
            {

                if(intent.hasExtra("error"))
                {
                    MainActivity.lastSSTFailed = true;
                    SelfTestFragment.testError(intent.getStringExtra("error"));
                }
                else
                {
                    MainActivity.lastSSTFailed = false;
                }
                MainActivity.isSSTRunning = false;


            }
            // Runs for every broadcast, including status-less ones such as the one sent by the
            // enable alarm, re-running onStart on the self-test screen if it is the one showing.
            SelfTestFragment frag = SelfTestFragment.isSSTScreenEnable();
            if(frag != null)
                frag.onStart();
        }
    }

    /**
     * Schedules the self test to be enabled again after the given duration.
     * @param duration delay in milliseconds
     */
    public void scheduleSelfTestEnable(long duration) {

        // Unregistering any earlier receiver keeps at most one SST_ENABLE receiver registered at a
        // time.
        if (sstEnableReceiver != null)
            unregisterReceiver(sstEnableReceiver);
        sstEnableReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                // Re-enables the test, then sends SST_TEST_STATUS_CHANGED without extras, so
                // SSTTestStateChangeReceiver only refreshes the screen and leaves the status flags
                // unchanged.
                SelfTestFragment.isTestEnable = true;
                Intent updateSSTestStatus = new Intent(context.getResources().getString(R.string.SST_TEST_STATUS_CHANGED));
                context.sendBroadcast(updateSSTestStatus);
            }
        };

        IntentFilter intentFilter5 = new IntentFilter(getResources().getString(R.string.SST_ENABLE));
        registerReceiver(sstEnableReceiver, intentFilter5);

        // Request code 0 with the same action yields an equal PendingIntent on every call, so a
        // new schedule replaces any pending alarm instead of adding one.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(getResources().getString(R.string.SST_ENABLE)), 0);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // Uses elapsed time since boot and wakes the device; for example, a duration of 60000
        // fires about one minute later, though on API 19 and above set() may deliver inexactly.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + duration, pi);
    }

}
