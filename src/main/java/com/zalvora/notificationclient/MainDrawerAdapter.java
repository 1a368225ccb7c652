/*
 * Builds the navigation drawer's list of entries and routes taps on them. getMenuItems decides
 * which entries exist by asking isServiceEnabled about developer, remote-config and resource flags
 * held in default SharedPreferences, then orders them by numeric sort resources through
 * DrawerComparator. getCount and getView rebuild that list on every call, so the drawer follows
 * preference changes. Each row gets a listItemClickListener that clears the back stack and then
 * swaps a fragment into content_frame, starts an activity, or, for field test, may run
 * CheckSavedCredentials, whose result sets loggedInFieldTest and refreshes the list. The hosting
 * context must be an AppCompatActivity.
 */
package com.zalvora.notificationclient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zalvora.notificationclient.Alerts.AlertListFragment;
import com.zalvora.notificationclient.Community.CommunityListFragment;
import com.zalvora.notificationclient.News.NewsListFragment;
import com.zalvora.notificationclient.Preference.PreferencesActivity;
import com.zalvora.notificationclient.StoreLocation.StoreLocationsFragment;
import com.zalvora.notificationclient.Team.TeamLocationsFragment;
import com.zalvora.notificationclient.VNAPS.AuthResponse;
import com.zalvora.notificationclient.VNAPS.LoginDialog;
import com.zalvora.notificationclient.VNAPS.OMCException;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignFragmentMain;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.SelfTestFragment;
import com.zalvora.vnelib.StatRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainDrawerAdapter extends BaseAdapter {

    /**
     * Must be an AppCompatActivity, because replaceFragment and the click listener cast it to
     * reach the support fragment manager.
     */
    private Context context;
    /**
     * Closed after every tap and again after a successful saved-credential login.
     */
    private DrawerLayout dLayout;

    private LayoutInflater mInflater;
    /**
     * Set by CheckSavedCredentials to whether the last saved-credential check returned OK; once
     * true, tapping the field test entry opens the campaign screen without another check.
     */
    public boolean loggedInFieldTest;
    /**
     * Becomes true only when a saved-credential check returns CONNECTION_ERROR; nothing in this
     * class sets it back to false.
     */
    public boolean connectionError = false;

    /**
     * Records one external-app visit by sending a counter statistic (value 1, count 0) to
     * NotificationSyncService; the intent is built with MainActivity.singleton but started through
     * the adapter's context.
     */
    private void startNotificationSyncService()
    {
        Intent msgIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        msgIntent.putExtra("statType", StatRequest.COUNTER);
        msgIntent.putExtra("statId",StatRequest.C_APP_EXTERNALAPP_VISITED);
        msgIntent.putExtra("statValue", 1L);
        msgIntent.putExtra("statCount",0L);
        context.startService(msgIntent);
    }

    /**
     * Puts the fragment into content_frame without adding the transaction to the back stack;
     * commit schedules the swap, so it happens on a later pass of the main thread.
     */
    private void replaceFragment (Fragment fragment){
        FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }

    /**
     * The inflater is fetched once here and reused for every row built in getView.
     */
    MainDrawerAdapter(Context context, DrawerLayout dLayout){
        super();
        this.context = context;
        this.dLayout = dLayout;
        mInflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Recomputes the visible entries from preferences on each call, so the count matches what
     * getView will render.
     */
    @Override
    public int getCount() {
        List<String> menu_items = getMenuItems();
        return menu_items.size();
    }

    /**
     * Returns the boxed position, not the entry name.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The list is rebuilt here rather than cached, so a row reflects current preferences even
        // between notifyDataSetChanged calls.
        List<String> menu_items = getMenuItems();
        String itemName = null;
        // A position beyond the current list, which can happen if preferences changed after
        // getCount ran, yields a blank View instead of throwing.
        if (menu_items.size() > position) {
            itemName = menu_items.get(position);
        }
        if (itemName == null) {
            return new View(context);
        }

        // A recycled convertView is ignored; each known entry name inflates its own row layout.
        switch (itemName) {
            case "community":
                convertView = mInflater.inflate(R.layout.menu_item_community, parent,false);
                break;
            case "alerts":
                convertView = mInflater.inflate(R.layout.menu_item_alerts, parent,false);
                break;
            case "news":
                convertView = mInflater.inflate(R.layout.menu_item_news, parent, false);
                break;
            case "products":
                convertView = mInflater.inflate(R.layout.menu_item_products, parent, false);
                break;
            case "support":
                convertView = mInflater.inflate(R.layout.menu_item_support, parent, false);
                break;
            case "locations":
                convertView = mInflater.inflate(R.layout.menu_item_locations, parent, false);
                break;
            case "weather":
                convertView = mInflater.inflate(R.layout.menu_item_weather, parent, false);
                break;
            case "account":
                convertView = mInflater.inflate(R.layout.menu_item_account, parent, false);
                break;
            case "about":
                convertView = mInflater.inflate(R.layout.menu_item_about, parent, false);
                break;
            case "settings":
                convertView = mInflater.inflate(R.layout.menu_item_settings, parent, false);
                break;
            case "externalapp":
                convertView = mInflater.inflate(R.layout.menu_item_externalapp, parent, false);
                break;
            case "vnaps_field_test":
                convertView = mInflater.inflate(R.layout.menu_item_fieldtest, parent, false);
                break;
            case "team":
                convertView = mInflater.inflate(R.layout.menu_item_team, parent, false);
                break;
        }

        // The listener captures the name, so a tap acts on the entry this row was built for even
        // if the list changes afterwards.
        convertView.setOnClickListener(new listItemClickListener(itemName));

        return convertView;
    }

    /**
     * Adds each feature whose flag is on, then sorts. For example, if only alerts and about are
     * enabled and their sort resources read 3 and 1, the result is [about, alerts].
     */
    private List<String> getMenuItems(){

        List<String> ret = new ArrayList<>();

        if (isServiceEnabled("devEnableCommunity", "enableCommunity", R.string.enableCommunity)){ ret.add("community");}
        if (isServiceEnabled("devEnableAlerts", "enableAlerts", R.string.enableAlerts)){ ret.add("alerts");}
        if (isServiceEnabled("devEnableNews", "enableNews", R.string.enableNews)) {   ret.add("news"); }
        if (isServiceEnabled("devEnableSales", "enableSales", R.string.enableSales)) {  ret.add("products");}
        if (isServiceEnabled("devEnableLocations", "enableLocations", R.string.enableLocations)){ret.add("locations");}
        if (isServiceEnabled("devEnableSupport", "enableSupport", R.string.enableSupport)){ret.add("support");}
        if (isServiceEnabled("devEnableWeather", "enableWeather", R.string.enableWeather)) { ret.add("weather");}
        if (isServiceEnabled("devEnableBilling", "enableBilling", R.string.enableBilling)) {  ret.add("account"); }
        if (isServiceEnabled("devEnableAbout","enableAbout",R.string.enableAbout)) {  ret.add("about"); }
        if (isServiceEnabled("devEnableSettings","enableSettings",R.string.enableSettings)) {  ret.add("settings"); }
        if (isServiceEnabled("devEnableExternalApp","enableExternalApp",R.string.enableExternalApp)) {  ret.add("externalapp"); }
        // Check for field test settings
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // Since && binds tighter than ||, the field test entry appears either when both saved
        // credentials exist and the enableFieldtest preference is "1", or when subscriber self
        // test is enabled on its own. That enableFieldtest check reads the preference directly, so
        // it bypasses the dev-mode and forceFtOff rules in isServiceEnabled.
        if ((preference.contains("fieldTestUsername") && preference.contains("fieldTestPassword")) &&
                (preference.getString("enableFieldtest", "0").equals("1")) || (isServiceEnabled("devEnableSubscriberSelfTest", "enableSubscriberSelfTest", R.string.enableSubscriberSelfTest))) {
            ret.add("vnaps_field_test");
        }

		if (isServiceEnabled("devEnablePublicSafety","enablePublicSafety",R.string.enablePublicSafety)) {  ret.add("team"); }
        // sort prior to return

        Collections.sort(ret, new DrawerComparator());

        return ret;
    }

    /**
     * Convenience overload that evaluates against MainActivity.singleton; when that is null the
     * result is false and an error is logged.
     */
    public static boolean isServiceEnabled(String devConfigName, String omcConfigName, int staticConfigResourceID)
    {
        return isServiceEnabled(devConfigName, omcConfigName, staticConfigResourceID, MainActivity.singleton);
    }
    /**
     * Decides a feature flag in a fixed precedence. When devModeEnable is "1", only the boolean
     * dev key counts. Otherwise enableFieldtest and enableFieldstart are forced off when the
     * forceFtOff resource parses to 1. Next, a stored string under the remote key wins, and only
     * when that key is absent does the bundled resource decide. Example: dev mode "0", enableNews
     * stored as "0" and its resource "1" gives false, because the stored value is checked first.
     */
    static boolean isServiceEnabled(String devConfigName, String omcConfigName, int staticConfigResourceID, Context myContext) {
        boolean enabled = false;

        if (myContext == null)
        {
            Log.e("NotificationClient", "my context is NULL trying to query state of service: " + omcConfigName);
        }  else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
            if (prefs.getString("devModeEnable","0").equals("1")) {
                if (prefs.getBoolean(devConfigName, false)) {
                    enabled = true;
                }
            } else if ((omcConfigName.equals("enableFieldtest") || omcConfigName.equals("enableFieldstart")) && (Integer.parseInt(myContext.getString(R.string.forceFtOff)) == 1)){
                // FieldTest has been disabled in the app config xml
                enabled = false;
            } else if (prefs.contains(omcConfigName)) {
                // Any stored value other than exactly "1" counts as off.
                if (prefs.getString(omcConfigName, "0").equals("1")) {
                    enabled = true;
                }
            } else {
                // Any failure reading the resource, such as an unknown ID, leaves the feature off.
                try {
                    if (myContext.getString(staticConfigResourceID).equals("1")) {
                        enabled = true;
                    }
                } catch (Exception e) {
                    enabled = false;
                }
            }
        }
        return enabled;
    }


    /**
     * Orders entry names by integer sort keys read from string resources, ascending; a name
     * without a key gets 99999, so it lands after the configured entries as long as their keys are
     * smaller.
     */
    private class DrawerComparator implements Comparator<String> {

        int getSort(String s)
        {
            int index;
            switch (s) {
                case "community":
                    index = Integer.parseInt(context.getString(R.string.sortCommunity));
                    break;
                case "alerts":
                    index = Integer.parseInt(context.getString(R.string.sortAlerts));
                    break;
                case "news":
                    index = Integer.parseInt(context.getString(R.string.sortNews));
                    break;
                case "products":
                    index = Integer.parseInt(context.getString(R.string.sortSales));
                    break;
                case "locations":
                    index = Integer.parseInt(context.getString(R.string.sortLocations));
                    break;
                case "support":
                    index = Integer.parseInt(context.getString(R.string.sortSupport));
                    break;
                case "weather":
                    index = Integer.parseInt(context.getString(R.string.sortWeather));
                    break;
                case "account":
                    index = Integer.parseInt(context.getString(R.string.sortBilling));
                    break;
                case "about":
                    index = Integer.parseInt(context.getString(R.string.sortAbout));
                    break;
                case "settings":
                    index = Integer.parseInt(context.getString(R.string.sortSettings));
                    break;
                case "externalapp":
                    index = Integer.parseInt(context.getString(R.string.sortExternalApp));
                    break;
                case "vnaps_field_test":
                    index = Integer.parseInt(context.getString(R.string.sortFieldTest));
                    break;
                case "team":
                    index = Integer.parseInt(context.getString(R.string.sortTeam));
                    break;
                default:
                    index = 99999;
                    break;
            }
            return index;
        }

        @Override
        public int compare(String s1, String s2) {
            // The sign of the key difference decides the order; keys 2 and 5 give -3, putting the
            // first name earlier. Equal keys compare as 0, and since Collections.sort is stable
            // they keep the order in which getMenuItems added them.
            return getSort(s1) - getSort(s2);

        }
    }

    /**
     * Bound to one entry name per row; each tap resets the navigation state and opens the matching
     * screen.
     */
    private class listItemClickListener implements View.OnClickListener {
        String itemName;

        listItemClickListener(String itemName)
        {
            this.itemName = itemName;
        }


        @Override
        public void onClick(View v) {
            Log.d("NotificationClient", "Main Menu Item Clicked");
            AppCompatActivity ac = (AppCompatActivity) context;
            FragmentManager fm = ac.getSupportFragmentManager();
            // Popping every back stack entry first makes the chosen screen replace the root
            // instead of stacking on top of screens opened from the previous one.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            switch (itemName) {
                case "community": {
                    CommunityListFragment communityListFragment = new CommunityListFragment();
                    replaceFragment(communityListFragment);
                    break;
                }
                case "alerts": {
                    AlertListFragment alertListFragment = new AlertListFragment();
                    replaceFragment(alertListFragment);
                    break;
                }
                case "news": {
                    NewsListFragment newsListFragment = new NewsListFragment();
                    replaceFragment(newsListFragment);
                    break;
                }
                case "products": {
                    ProductsDisplayFragment productsDisplayFragment = new ProductsDisplayFragment();
                    replaceFragment(productsDisplayFragment);
                    break;
                }
                case "locations": {
                    StoreLocationsFragment storeLocationsFragment = new StoreLocationsFragment();
                    replaceFragment(storeLocationsFragment);
                    break;
                }
                case "support": {
                    SupportDisplayFragment supportDisplayFragment = new SupportDisplayFragment();
                    replaceFragment(supportDisplayFragment);
                    break;
                }
                case "weather": {
                    WeatherDisplayFragment weatherDisplayFragment = new WeatherDisplayFragment();
                    replaceFragment(weatherDisplayFragment);
                    break;
                }
                case "account": {
                    BillingDisplayFragment billingDisplayFragment = new BillingDisplayFragment();
                    replaceFragment(billingDisplayFragment);
                    break;
                }
                case "about": {
                    AboutDisplayFragment aboutDisplayFragment = new AboutDisplayFragment();
                    replaceFragment(aboutDisplayFragment);
                    break;
                }
                case "settings": {

                    // Settings opens as a separate activity rather than a fragment, so
                    // content_frame keeps its current screen underneath.
                    Intent msgIntent = new Intent(context, PreferencesActivity.class);
                    context.startActivity(msgIntent);
                    break;
                }
                case "externalapp":
                    try {
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getString(R.string.external_app_classname));
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        NLog.d(context, "External App doesn't seem to exist");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + context.getString(R.string.external_app_classname)));
                        context.startActivity(intent);
                    }
                    startNotificationSyncService();

                    break;
                case "vnaps_field_test":
                    // Branch order matters: a session already marked logged in goes straight to
                    // campaigns, saved credentials start a background check, and subscriber self
                    // test is the fallback. When neither field test nor self test is enabled,
                    // nothing opens and only the drawer closes.
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    if (isServiceEnabled("devEnableFieldtest", "enableFieldtest", R.string.enableFieldtest)) {
                        if (loggedInFieldTest) {
                            Fragment campaignFragmentMain = CampaignFragmentMain.newInstance(1);
                            replaceFragment(campaignFragmentMain);
                        } else if (preferences.contains("fieldTestPassword") && preferences.contains("fieldTestUsername")) {
                            CheckSavedCredentials checkSavedCredentials = new CheckSavedCredentials();
                            checkSavedCredentials.execute();
                        } else if (isServiceEnabled("devEnableSubscriberSelfTest", "enableSubscriberSelfTest", R.string.enableSubscriberSelfTest)) {
                            SelfTestFragment selfTestFragment = new SelfTestFragment();
                            replaceFragment(selfTestFragment);
                        }
                    } else if (isServiceEnabled("devEnableSubscriberSelfTest", "enableSubscriberSelfTest", R.string.enableSubscriberSelfTest)) {
                        SelfTestFragment selfTestFragment = new SelfTestFragment();
                        replaceFragment(selfTestFragment);
                    }
                    break;
                case "team":
                    Fragment teamLocationsFragment = TeamLocationsFragment.newInstance(-1);
                    replaceFragment(teamLocationsFragment);
                    break;
            }
            // Runs for every entry, including field test while CheckSavedCredentials is still
            // working in the background.
            dLayout.closeDrawers();
        }
    }
    /**
     * Shown after a saved-credential login comes back rejected or blocked.
     */
    private void showLoginDialog() {
        LoginDialog loginDialog = new LoginDialog(context);
        loginDialog.show();
    }

    /**
     * Checks stored field test credentials off the UI thread. onPreExecute shows a progress
     * dialog, doInBackground asks OMCManager for the authorization status, and onPostExecute
     * dismisses the dialog, refreshes the drawer and acts on the status. Start it with execute()
     * from the main thread, since onPreExecute builds a dialog.
     */
    class CheckSavedCredentials extends AsyncTask<Void, Void, AuthResponse.Status> {
        ProgressDialog progressDialog;

        @Override
        protected AuthResponse.Status doInBackground(Void... params) {
            // Stays null when field test is off, credentials are missing or OMCManager cannot be
            // created; onPostExecute then only dismisses the dialog and refreshes the list.
            AuthResponse.Status status = null;
            if (isServiceEnabled("devEnableFieldtest", "enableFieldtest", R.string.enableFieldtest)) {

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (preferences.contains("fieldTestUsername") && preferences.contains("fieldTestPassword")) {

                    publishProgress();

                    // authenticate
                    try {
                        status = OMCManager.getInstance(context).fieldTestAuthorized().getStatus();
                        // Rejected or blocked credentials are deleted so later taps stop retrying
                        // them; once they are gone, getMenuItems keeps the field test entry only
                        // if subscriber self test is on.
                        if (status == AuthResponse.Status.INVALID_LOGIN ||
                                status == AuthResponse.Status.BLOCKED_LOGIN) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.remove("fieldTestUsername");
                            editor.remove("fieldTestPassword");
                            editor.apply();
                        }
                        // Any status other than OK, including CONNECTION_ERROR, leaves the session
                        // marked as not logged in.
                        loggedInFieldTest = (status == AuthResponse.Status.OK);
                        MainActivity.singleton.sendBroadcast(new Intent("com.zalvora.notificationclient.RESTART_CHECK"));
                    } catch (OMCException e) {
                        Log.e("MainDrawerAdapter", "Couldn't instantiate OMCManager.", e);
                    }
                }
            }
            return status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Touching outside does not dismiss the dialog; it stays up until onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Authorizing");
            progressDialog.setMessage("Authorization in progress.");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

        }

        @Override
        protected void onPostExecute(AuthResponse.Status result) {
            progressDialog.dismiss();
            // Refreshing here makes getView rebuild the entries, picking up any credentials
            // removed in doInBackground.
            notifyDataSetChanged();

            if (result != null) {
                // Statuses without a case below change nothing beyond the dialog dismissal and
                // refresh.
                switch (result) {
                    case BLOCKED_LOGIN:
                        showLoginDialog();
                        Toast.makeText(context,
                                "Field Test authentication blocked: too many attempts.",
                                Toast.LENGTH_LONG).show();
                        break;
                    case INVALID_LOGIN:
                        showLoginDialog();
                        Toast.makeText(context,
                                "Couldn't authenticate for Field Test: credentials rejected.",
                                Toast.LENGTH_LONG).show();
                        break;
                    // A connection failure still opens the campaign screen and sets
                    // connectionError, whereas rejected or blocked logins show the login dialog
                    // instead.
                    case CONNECTION_ERROR:
                        Fragment campaignFragmentMain = CampaignFragmentMain.newInstance(1);
                        replaceFragment(campaignFragmentMain);
                        connectionError = true;
                        Toast.makeText(context,
                                "Couldn't connect to Field Test authentication server.",
                                Toast.LENGTH_LONG).show();
                        break;
                    // On success the campaign screen opens and the action named by the
                    // LOG_IN_FIELD_TEST string resource is broadcast.
                    case OK:
                        Fragment fragment = CampaignFragmentMain.newInstance(1);
                        replaceFragment(fragment);
                        Intent logInFieldTest = new Intent(context.getResources().getString(R.string.LOG_IN_FIELD_TEST));
                        context.sendBroadcast(logInFieldTest);
                        dLayout.closeDrawers();
                        break;
                }
            }
        }
    }
}
