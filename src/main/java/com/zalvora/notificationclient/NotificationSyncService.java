package com.zalvora.notificationclient;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.zalvora.notificationclient.Database.Alerts.Alert;
import com.zalvora.notificationclient.Database.Alerts.MessageProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.Database.DatabaseHelper;
import com.zalvora.notificationclient.Database.Stats;
import com.zalvora.notificationclient.Database.StoreLocationsProcessor;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.VNAPS.Utils;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.SelfTestFragment;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;
import com.zalvora.vnelib.ConnectionSettings;
import com.zalvora.vnelib.ConnectionState;
import com.zalvora.vnelib.ConnectionStateListener;
import com.zalvora.vnelib.ControlMessage;
import com.zalvora.vnelib.ControlMessageListener;
import com.zalvora.vnelib.KVMessage;
import com.zalvora.vnelib.KVMessageListener;
import com.zalvora.vnelib.LogListener;
import com.zalvora.vnelib.LogMessage;
import com.zalvora.vnelib.PublishMessage;
import com.zalvora.vnelib.PublishMessageListener;
import com.zalvora.vnelib.RetractMessage;
import com.zalvora.vnelib.RetractMessageListener;
import com.zalvora.vnelib.StatRequest;
import com.zalvora.vnelib.VNEConnection;
import com.zalvora.vnelib.VNEException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSyncService extends Service  {
    /**
     * Id of the single community notification, also cancelled by NotificationReceiver; alerts are
     * posted under id 1 instead, so an alert and a community notification never replace each
     * other.
     */
    private static final int NOTIFICATION_ID = 0;
    /**
     * Log tag used only for the dev-mode server message in the client constructor.
     */
    private static String LT = "NotificationClient";
    /**
     * Set by the first start request and never reset in this class, so later start requests on the
     * same instance never spawn a second client thread.
     */
    private Boolean serviceStarted = false;
    /**
     * Null until the first start request creates it in generateServiceThread; every handler that
     * reads it is reached only after that call.
     */
    private VNEClientThread serviceObj = null;
    private MessageProcessor messageProcessor = null;
    /**
     * receiver and notificationReceiver are registered in onCreate, while sendStatsReceiver is
     * only registered once the client thread runs, which is why onDestroy checks it for null
     * before unregistering.
     */
    private BroadcastReceiver receiver, notificationReceiver, sendStatsReceiver;
    /**
     * Action of the hide button's broadcast in the expanded community notification, handled by
     * NotificationReceiver.
     */
    private static final String UNSUBSCRIBE_FEEDS = "com.zalvora.notificationclient.UNSUBSCRIBE_FEEDS";
    /**
     * Any component can broadcast this action to make the service re-check whether the VNAPS
     * scheduler should be running.
     */
    public static final String RESTART_CHECK = "com.zalvora.notificationclient.RESTART_CHECK";
    /**
     * Set in onCreate and returned by getContext; it is also the context for the stats alarm's
     * PendingIntent in run.
     */
    private static NotificationSyncService singleton;
    /**
     * Broadcast by NotificationReceiver after notifications for a set of feeds were turned off.
     */
    public static final String FEED_SUBSCRIPTION_CHANGE = "com.zalvora.notificationclient.FEED_SUBSCRIPTION_CHANGE";
    /**
     * Broadcast after department or team data is parsed, from either a key-value reply or a pushed
     * control message.
     */
    public static final String TEAMS_RECEIVED = "com.zalvora.notificationclient.TEAMS_RECEIVED";
    /**
     * Broadcast after teammate data is parsed; only the key-value path adds the teamId extra.
     */
    public static final String TEAM_MATES_RECEIVED = "com.zalvora.notificationclient.TEAM_MATES_RECEIVED";
    /**
     * Both alarm fields are created together in VNEClientThread.run and cancelled in onDestroy
     * under the same sendStatsReceiver null check.
     */
    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    /**
     * Sets the singleton first so the client thread and static callers can reach the service,
     * builds the MessageProcessor shared with the client, and registers the two receivers that
     * need no connection; the stats receiver waits for the client thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        singleton = this;
        messageProcessor = new MessageProcessor(this);

        receiver = new RestartCheckReceiver();
        IntentFilter intentFilter = new IntentFilter(RESTART_CHECK);
        registerReceiver(receiver, intentFilter);

        notificationReceiver = new NotificationReceiver();
        IntentFilter unsubscribeFeedsFilter = new IntentFilter(UNSUBSCRIBE_FEEDS);
        registerReceiver(notificationReceiver, unsubscribeFeedsFilter);

    }

    /**
     * Returns the most recently created instance, or null before onCreate has run.
     */
    public static NotificationSyncService getContext() {
        return singleton;
    }

    /**
     * Null before the first start request has built the client.
     */
    public VNEClientThread getServiceObj() {
        return serviceObj;
    }


    /**
     * Expires stored messages on every start request, then either starts the client thread exactly
     * once or routes the intent to the running client. The expiry runs before the branch, so even
     * a reconnect request prunes old alerts.
     */
    private void handleServiceStart(Intent intent) {
        this.messageProcessor.expireMessages();
        if (!serviceStarted) {
            Thread serviceThread = generateServiceThread();
            serviceThread.start();
            serviceStarted = true;
        } else {
            // Both extras must be present; a request whose shouldReconnect is false is consumed
            // here and does nothing further, and isDisconnected does not change the outcome.
            if (intent.hasExtra("isDisconnected") &&  intent.hasExtra("shouldReconnect")) {
                boolean isDisconnected = intent.getBooleanExtra("isDisconnected", true);
                boolean shouldReconnect = intent.getBooleanExtra("shouldReconnect", false);
                if (shouldReconnect) {
                    // stop() closes the connection but keeps the client object, its subscription
                    // lists and its scheduler.
                    serviceObj.stop();
                }
            } else {
                // Each routed intent gets its own thread, so network and database work stays off
                // the main thread and two requests can run on the client at once; the subscription
                // sync methods are synchronized on the client.
                safeStartHandler networkingHandler = new safeStartHandler(this, intent);
                new Thread(networkingHandler).start();
            }
        }
    }

    /**
     * Stores the new client in serviceObj before the thread starts, so serviceObj is already set
     * when handleServiceStart returns, even though the connection is made later inside run.
     */
    private Thread generateServiceThread() {
        serviceObj = new VNEClientThread(this);
        return new Thread(serviceObj);
    }

    /**
     * Reads a boolean preference; false when it was never stored.
     */
    public boolean hasAcceptedLicense() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        return prefs.getBoolean("agreementAccepted", false);
    }

    /**
     * Does the same work as onStartCommand; the override of onStartCommand does not call this
     * method, so the work is not done twice per request.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        this.handleServiceStart(intent);
        this.startLocationService();
    }


    /**
     * Starts the location service on each start request unless location permissions were rejected;
     * calling startService on a running service delivers another start intent rather than a second
     * instance.
     */
    private void startLocationService() {
        if (!PermissionsUtility.locationPermissionsRejected(this)) {
            Intent serviceIntent = new Intent(getApplicationContext(), NotificationLocationService.class);
            startService(serviceIntent);
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which re-runs
     * onCreate and then the first-start path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.handleServiceStart(intent);
        this.startLocationService();
        return START_STICKY;
    }

    /**
     * Unregisters the receivers in the same split as they were registered: the two from onCreate
     * always, the stats receiver and its alarm only if the client's run got that far.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        unregisterReceiver(notificationReceiver);
        if (sendStatsReceiver != null) {
            unregisterReceiver(sendStatsReceiver);
            alarmManager.cancel(alarmIntent);
        }
        if (serviceObj != null) {
            // shutdown, not stop: a closed connection would reconnect for the destroyed service.
            try {
                if (serviceObj.connection != null) {
                    serviceObj.connection.shutdown();
                }
            } catch (VNEException e) {
                Log.w("VNotificationSyncService", "Shutdown failed: " + e);
            }
            // Releases the player created with the client; stopMedia must not be called after
            // this.
            serviceObj.mediaPlayer.release();
        }
    }

    /**
     * Fired by the repeating alarm set in run: uploads and deletes the queued stats, then starts
     * the VNAPS scheduler's cleaner when shouldRunScheduler still allows it, so the cleaner
     * follows the current settings each time.
     */
    private class  SendStatsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationSyncService.this.serviceObj.sendStats();
            if (shouldRunScheduler(context)) {
                serviceObj.vnaps_scheduler.startCleaner();
            }
        }
    }
    /**
     * Handles the hide button of the expanded community notification: dismisses that notification,
     * passes each listed feed id to subscribeFeedWithoutNotification, broadcasts the change and
     * shows a toast.
     */
    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(NOTIFICATION_ID);

            CommunityAlertsProcessor communityAlertsProcessor = new CommunityAlertsProcessor(context);
            // The extra is the ';'-joined list built in handleCommunityNotification; for example
            // "3;7;" splits into ["3","7"] because split drops trailing empty strings, and any
            // entry that is not a number is skipped by the catch.
            String[] splitedFeedIds = intent.getStringExtra("feeds").split(";");
            for (String feedId : splitedFeedIds) {
                try {
                    communityAlertsProcessor.subscribeFeedWithoutNotification(Integer.parseInt(feedId));
                } catch (NumberFormatException e) {
                    //noop.
                }
            }
            notifyAboutNotificationChange(context);
            Toast.makeText(context, "Notifications for all these feeds were turned off.", Toast.LENGTH_LONG).show();
        }

        /**
         * Broadcasts FEED_SUBSCRIPTION_CHANGE with no extras, so receivers must re-read
         * subscription state themselves.
         */
        private void notifyAboutNotificationChange(Context context) {
            Intent updateResultsIntent = new Intent(NotificationSyncService.FEED_SUBSCRIPTION_CHANGE);
            context.sendBroadcast(updateResultsIntent);
        }
    }

    /**
     * Each RESTART_CHECK broadcast re-runs restartIfNeeded on the receiver's thread.
     */
    private class  RestartCheckReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationSyncService.this.restartIfNeeded();
        }
    }

    /**
     * Lets components bound in the same process get the service instance directly instead of
     * through messages.
     */
    public class LocalBinder extends Binder {
        public NotificationSyncService getServerInstance() {
            return NotificationSyncService.this;
        }
    }

    private IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Reads a flag that may be stored either as a string "1"/"0" or as a boolean. The default
     * comes from the string resource, or "0" if that resource is missing. The string read runs
     * first and the boolean read second, so a stored boolean wins; when the key holds a string,
     * getBoolean throws ClassCastException and the string result stays. Example: prefs hold "1",
     * so the string read gives true and the failed boolean read is only logged. With the key
     * absent, both reads return the resource default.
     */
    private static boolean getBooleanOption(String name, int defaultResource, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fromStatic = "0";
        try {
            fromStatic = context.getResources().getString(defaultResource);
        } catch (Resources.NotFoundException _e) { }
        boolean result = false;
        try {
            result = prefs.getString(name, fromStatic).equals("1");
        } catch (ClassCastException e) {
            Log.w("VNotificationSyncService", "Failed to parse Option " + name + " as a String from prefs" + e);
        }
        try {
            result = prefs.getBoolean(name, fromStatic.equals("1"));
        } catch (ClassCastException e) {
            Log.w("VNotificationSyncService", "Failed to parse Option " + name + " as a Boolean from prefs" + e);
        }
        return result;
    }



    /**
     * Decides whether the VNAPS scheduler should run. Precedence is the main screen's field-test
     * login or connection-error flag, then dev-mode settings, then a stored
     * enableSubscriberCrowdsource value, then the resource default. Afterwards, if the SIM and
     * network MCCs differ, the result can only be switched off, using separate switches for
     * field-test and ordinary users.
     */
    public static boolean shouldRunScheduler(Context context) {
        boolean vnapsEnabled = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Both null checks are needed because only the service may be running, with no
        // MainActivity or adapter created.
        if (MainActivity.singleton != null && MainActivity.singleton.mlAdapter != null && (MainActivity.singleton.mlAdapter.loggedInFieldTest || MainActivity.singleton.mlAdapter.connectionError)) { // FIELDTEST OVERRIDE
            vnapsEnabled = true;
            Log.i("VNotificationSyncService", "determined VNAPS Speedtest code enabled (user logged in Field Test)");
        } else if (prefs.getString("devModeEnable","0").equals("1")) { // DEV MODE OVERRIDE
            if (prefs.getBoolean("devEnableVnaps", false)) {
                vnapsEnabled = true;
                Log.i("VNotificationSyncService", "determined VNAPS Speedtest code enabled by develop settings");
            }
        } else {
            // First Check Preferences, then the compile time values for static settings.
            if (prefs.contains("enableSubscriberCrowdsource")) {
                // The value may be stored as a string or a boolean, so both reads are tried and
                // either one being true enables it; the failing read is only logged.
                try {
                    if (prefs.getString("enableSubscriberCrowdsource", "0").equals("1")) {
                        Log.i("VNotificationSyncService", "determined VNAPS Speedtest code enabled by OMC settings (crowsourcing enabled)");
                        vnapsEnabled = true;
                    }
                } catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "Failed to parse enableSubscriberCrowdsource from prefs" + e);
                }
                try {
                    if (prefs.getBoolean("enableSubscriberCrowdsource", false)) {
                        vnapsEnabled = true;
                    }
                } catch (java.lang.Exception e) {
                    Log.w("VNotificationSyncService", "Failed to parse enableSubscriberCrowdsource BOOLEAN from Prefs: " + e);
                }
            } else {
                try {
                    // No stored value, so the compiled resource decides; a missing resource leaves
                    // the scheduler disabled.
                    if (context.getString(R.string.enableSubscriberCrowdsource).equals("1")) {
                        Log.i("VNotificationSyncService", "determined VNAPS Speedtest code enabled by values.xml settings (crowsourcing enabled)");
                        vnapsEnabled = true;
                    }
                } catch (java.lang.Exception e) {
                }
            }
        }

        // SIM and carrier MCC differ: only run if enabled for this kind of user
        if (!Utils.isMccMatch(context)) {
            // Field-test status here comes from settings, not from the login flag above:
            // forceFtOff must be "0" and enableFieldtest on; when forceFtOff does not exist,
            // getString throws NotFoundException and enableFieldtest alone decides.
            boolean isFieldTest;
            try {
                isFieldTest = context.getString(R.string.forceFtOff).equals("0")
                        && getBooleanOption("enableFieldtest", R.string.enableFieldtest, context);
            } catch (Resources.NotFoundException e) {
                isFieldTest = getBooleanOption("enableFieldtest", R.string.enableFieldtest, context);
            }
            // Example: MCCs differ, not field test, enableVnapsNonMatchMccSubscriber off, so the
            // result is false even if the first part enabled it. This block never turns the result
            // on.
            if (!isFieldTest && !getBooleanOption("enableVnapsNonMatchMccSubscriber", R.string.enableVnapsNonMatchMccSubscriber, context)) {
                vnapsEnabled = false;
                Log.i("VNotificationSyncService", "determined VNAPS Speedtest code disabled (SIMs and Carriers mmc differ)");
            }
            if (isFieldTest && !getBooleanOption("enableVnapsNonMatchMccFieldtest", R.string.enableVnapsNonMatchMccFieldtest, context)) {
                vnapsEnabled = false;
                Log.i("VNotificationSyncService", "determined VNAPS Speedtest code disabled (SIMs and Carriers mmc differ)");
            }
        }

        if (vnapsEnabled) {
            Log.i("VNotificationSyncService", "determined VNAPS Speedtest code enabled");
        } else {
            Log.i("VNotificationSyncService", "determined VNAPS Speedtest code disabled");
        }
        return vnapsEnabled;
    }

    /**
     * Precondition: the first start request must have created serviceObj; a scheduler that was
     * never fetched counts as not running.
     */
    public boolean isSchedulerRunning() {
        return this.serviceObj.vnaps_scheduler != null && this.serviceObj.vnaps_scheduler.isRunning();
    }

    /**
     * Brings the scheduler in line with shouldRunScheduler and does nothing when the two already
     * agree or before the client and scheduler exist. Stopping clears vnapsEnabled and drops the
     * speedtest/all subscription; starting sets vnapsEnabled, tells MainActivity, and subscribes
     * to speedtest/all and the org data channel only when background testing and crowdsourcing are
     * both on, otherwise it unsubscribes speedtest/all. Connection errors are printed and the
     * scheduler change stays in place.
     */
    private void restartIfNeeded(boolean ... changedOnFly) {
        if (this.serviceObj != null) {
            if (this.serviceObj.vnaps_scheduler != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (this.serviceObj.vnaps_scheduler.isRunning() != NotificationSyncService.shouldRunScheduler(this.getApplicationContext())) {
                    if (this.serviceObj.vnaps_scheduler.isRunning()) {
                        // Clearing vnapsEnabled makes handleControlMessage ignore later global
                        // schedule values and keeps a reconnect from subscribing speedtest/all
                        // again.
                        this.serviceObj.vnapsEnabled = false;
                        this.serviceObj.vnaps_scheduler.stop();
                        try {
                            this.serviceObj.connection.unsubscribe(serviceObj.DATA_PREFIX + this.serviceObj.orgActual +"/speedtest/all");
                        } catch (VNEException e) {
                            e.printStackTrace();
                        }
                    } else {
                        this.serviceObj.vnapsEnabled = true;
                        this.serviceObj.vnaps_scheduler.start();
                        if (MainActivity.singleton != null)
                            MainActivity.singleton.startVNAPS();
                        // bg_network_testing counts as on when never set, so for an unset
                        // preference only the crowdsourcing flag decides.
                        if ( prefs.getBoolean("bg_network_testing", true) && getBooleanOption("enableSubscriberCrowdsource", R.string.enableSubscriberCrowdsource, this) ) {
                            try {
                                serviceObj.connection.subscribe(serviceObj.DATA_PREFIX + this.serviceObj.orgActual + "/speedtest/all");
                                this.serviceObj.connection.subscribe(serviceObj.DATA_PREFIX + this.serviceObj.orgActual);
                            } catch (VNEException e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                this.serviceObj.connection.unsubscribe(serviceObj.DATA_PREFIX + this.serviceObj.orgActual + "/speedtest/all");
                            } catch (VNEException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Dispatches one routed start intent to the client by the first matching extra, in a fixed
     * order, so an intent carrying several of these extras is handled only for the first. It is
     * only created after serviceStarted is true, so serviceObj is already set when run executes.
     */
    private class safeStartHandler implements Runnable {

        private NotificationSyncService notificationSyncService;
        private Intent intent;

        safeStartHandler(NotificationSyncService service, Intent intent) {
            this.notificationSyncService = service;
            this.intent = intent;
        }

        @Override
        public void run() {
            if (this.intent.hasExtra("newSector")) {
                NotificationSyncService.this.serviceObj.processNewLocation(this.intent.getStringExtra("newSector"));
            } else if (this.intent.hasExtra("mediaStop")) {
                    NotificationSyncService.this.serviceObj.stopMedia();
            } else if (this.intent.hasExtra("statType")) {
                // Missing numeric extras default to 0; for example a stat intent without statValue
                // adds nothing to the stored value but still creates the row.
                int statType = this.intent.getIntExtra("statType", 0);
                int statId = this.intent.getIntExtra("statId", 0);
                long value = this.intent.getLongExtra("statValue", 0);
                long count = this.intent.getLongExtra("statCount", 0);
                NotificationSyncService.this.serviceObj.processStats(statType, statId, value, count);
            }
            else if (this.intent.hasExtra("communityFeedId")) {
                // getIntExtra gives -1 when the extra is missing or not an int, and
                // requestCommunityFeedItems ignores negative ids.
                int feedId = this.intent.getIntExtra("communityFeedId",-1);
                NotificationSyncService.this.serviceObj.requestCommunityFeedItems(feedId);

            } else if (this.intent.hasExtra("subscribedFeedId") || this.intent.hasExtra("unsubscribedFeedId")) {
                // The feed id in the extra is not read: the whole set of feed subscriptions is
                // re-synced from the database.
                NotificationSyncService.this.serviceObj.processCommunitySubscriptions();

            } else if (this.intent.hasExtra("subscribedTeamId") || this.intent.hasExtra("unsubscribedTeamId")) {
                // Likewise the team id is not read; all team subscriptions are re-synced.
                NotificationSyncService.this.serviceObj.processTeamSubscriptions();

            } else if (this.intent.hasExtra("teamId")) {
                int teamId = this.intent.getIntExtra("teamId",-1);
                NotificationSyncService.this.serviceObj.requestTeamMates(teamId);

            } else if (this.intent.hasExtra("communityAlarmId")) {
                // A communityAlarmId intent comes from the exact alarm that feedReceived sets for
                // an item whose start time is in the future. It posts a generic notification with
                // null feeds, so its hide button carries an empty feed list.
                Log.d("VNotificationSyncService", "Community Alarm Received");

                String title = "New community notifications";
                String summary = "You have new community notifications";

                serviceObj.handleCommunityNotification(title, summary, null);

                Intent i = new Intent();
                i.setAction(serviceObj.COMMUNITY_ALERT_RECEIVED);
                notificationSyncService.sendBroadcast(i);

            } else {
                Log.d("VNotificationSyncService", "Unhandled event in Sync Service");
            }
        }
    }

    /**
     * Owns the VNEConnection and all per-connection state: the active sector, community and team
     * subscription lists, the pending community notification batch and the VNAPS scheduler. run
     * builds and connects the connection; the library then calls the handle* listener methods, and
     * the service calls the process* and request* methods from safeStartHandler threads. The
     * subscription lists are rebuilt on every CONNECTED state, so they track only what was
     * subscribed on the current connection.
     */
    public class VNEClientThread implements Runnable, PublishMessageListener, LogListener, RetractMessageListener, ConnectionStateListener, ControlMessageListener, KVMessageListener {
        private VNEConnection connection;

        private Context context;

        static final String SHARED_PREFERENCES_MODIFIED = "com.zalvora.notificationclient.SHARED_PREFERENCES_MODIFIED";
        private static final String ALERT_RECEIVED = "com.zalvora.notificationclient.ALERT_RECEIVED";
        private static final String COMMUNITY_ALERT_RECEIVED = "com.zalvora.notificationclient.COMMUNITY_ALERT_RECEIVED";
        /**
         * Channel prefixes; a channel is a prefix plus orgActual or a numeric id, for example
         * COMMUNITY_FEED_PREFIX with feed 12 gives "community/feeds/12". TEAMS_PREFIX is itself
         * the start of TEAMMATES_PREFIX, and several key checks use contains(), so the order of
         * those checks decides which branch a key reaches.
         */
        private static final String SECTOR_PREFIX = "cmas/";
        private static final String CONFIG_PREFIX = "config/";
        private static final String RMT_PREFIX = "cmas/rmt/";
        private static final String COMMUNITY_PREFIX = "community/";
        private static final String COMMUNITY_ALERTS_PREFIX = "community/alerts/";
        private static final String COMMUNITY_FEED_PREFIX = "community/feeds/";
        private static final String DEPARTMENTS_PREFIX = "departments/";
        private static final String TEAMS_PREFIX = "departments/teams/";
        private static final String TEAMMATES_PREFIX = "departments/teams/teammates/";
        private static final String DATA_PREFIX = "config-data/";
        /**
         * Records whether the scheduler was started for this client; read on reconnect and when a
         * global schedule arrives.
         */
        private boolean vnapsEnabled = false;
        /**
         * Null until the first CONNECTED state; processCommunitySubscriptions and
         * processTeamSubscriptions do nothing while they are null.
         */
        private ArrayList<Integer> communitySubscriptions;
        private ArrayList<Integer> teamSubscriptions;
        /**
         * The pending community notification batch: item ids, and per-feed counts keyed by feed
         * id. The notifier thread resets both to null after posting, and
         * initializeReceivedFeedItems recreates them.
         */
        private ArrayList<Integer> newFeedItems = null;
        private HashMap<Integer, Integer> newFeedNotifications = null;
        /**
         * True while a notifier thread is waiting, so feedReceived starts at most one at a time;
         * it is read and set under the client lock.
         */
        private boolean communityNotificationThreadRunning = false;
        /**
         * Last sector asked for, kept even when subscribing to it failed, so the next CONNECTED
         * state subscribes to it.
         */
        private String activeSector = null;
        /**
         * Dev-mode overrides, or the string resources when these stay empty.
         */
        private String serverActual = "";
        private String portActual = "";
        public String orgActual = "";
        static final String SEND_STATS = "com.zalvora.notificationclient.SEND_STATS";
        /**
         * Created with the client, stopped and reset by stopMedia and released in onDestroy.
         */
        private MediaPlayer mediaPlayer;
        private VNAPSScheduler vnaps_scheduler;


        /**
         * Resolves server, port and org, taking dev-mode preferences first and replacing each
         * empty value with its resource. It then decides VNAPS once and starts the scheduler if
         * allowed. It runs on the thread that called handleServiceStart, before the client thread
         * starts.
         */
        VNEClientThread(Context context) {
            this.context = context;
            mediaPlayer = new MediaPlayer();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            if (prefs.getString("devModeEnable","0").equals("1")) {
                serverActual = prefs.getString("serverActual", "");
                portActual = prefs.getString("serverPortActual", "");
                orgActual = prefs.getString("orgActual", "");
                Log.d(LT,"Dev mode server:port/org set: "+serverActual+":"+portActual+"/"+orgActual);
            }

            if (serverActual.equals("")) {
                serverActual = context.getString(R.string.server);
            }
            if (portActual.equals("")) {
                portActual = context.getString(R.string.port);
            }
            if (orgActual.equals("")) {
                orgActual = context.getString(R.string.organizationId);
            }

            vnapsEnabled = shouldRunScheduler(context);
            // The scheduler is fetched even when VNAPS is off, so restartIfNeeded can start it
            // later without creating it.
            vnaps_scheduler = VNAPSScheduler.getInstance(context);
            if (vnapsEnabled) {
                vnaps_scheduler.start();
            }
        }

        /**
         * Runs once per service instance on its own thread: registers the stats receiver and the
         * repeating alarm, builds the connection settings from resources and device data, attaches
         * this object as every listener, then connects. The listeners are added before connect()
         * so that callbacks caused by connecting reach this object.
         */
        public void run() {
            Log.d("VNotificationSyncService", "Notification Thread Started");

            sendStatsReceiver = new SendStatsReceiver();
            IntentFilter intentFilter = new IntentFilter(SEND_STATS);
            registerReceiver(sendStatsReceiver, intentFilter);

            alarmIntent = PendingIntent.getBroadcast(NotificationSyncService.singleton, 0, new Intent(SEND_STATS), 0);
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The first trigger is 900000 ms (15*60*1000) of elapsed time since boot; if that
            // point has passed, the first fire comes right away and then roughly every 15 minutes.
            // ELAPSED_REALTIME does not wake a sleeping device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 15*60*1000, 15*60*1000, alarmIntent);


            int connectModeActual = ConnectionSettings.MODE_LIVE;
            // Any value other than "poll" keeps live mode.
            String connectMode = context.getString(R.string.connectMode);
            if (connectMode.equals("poll")) {
                connectModeActual = ConnectionSettings.MODE_POLL;
            }

            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String numberActual = "Unknown";

            // The number passed to ConnectionSettings falls back to "0000000000" when the
            // permission was refused or the platform returns no number.
            if(PermissionsUtility.readPhoneStatePermissionRejectedWithoutPermissionAsk(context)) {
                numberActual = "0000000000";
            } else {
                numberActual = tm.getLine1Number();

                if (numberActual == null)  {
                    numberActual = "0000000000";
                }
            }
            // Colon-joined org, network operator, SIM operator and OS release; for example org
            // "42", operators "12345" and "12345" and release "9" give "42:12345:12345:android9".
            String nodeSubscribeInfo = orgActual+ ":" +
                                        tm.getNetworkOperator() + ":" +
                                        tm.getSimOperator() + ":" +
                                        "android" + Build.VERSION.RELEASE;
            Log.d("VNotificationSyncService", "Connecting to " + serverActual + ":"+portActual);
            // Integer.valueOf and the parseInt calls below throw NumberFormatException for a
            // non-numeric value, which is not caught here and ends the thread before any
            // connection is made.
            ConnectionSettings conSettings = new ConnectionSettings(serverActual,Integer.valueOf(portActual),numberActual,nodeSubscribeInfo, connectModeActual);
            conSettings.heartbeatInterval = Integer.parseInt(context.getString(R.string.heartbeatMsInterval));
            conSettings.reconnectWaitTimeMin = Integer.parseInt(context.getString(R.string.reconnectMsMin));
            conSettings.reconnectWaitTimeMax = Integer.parseInt(context.getString(R.string.reconnectMsMax));
            connection = new VNEConnection(conSettings);

            connection.addPublishMessageListener(this);
            connection.addControlMessageListener(this);
            connection.addRetractMessageListener(this);
            connection.addKVMessageListener(this);

            connection.addConnectionStateListener(this);
            connection.addLogMessageListener(this);
            try {
                connection.connect();
                // Counts one app start only when connect() returns without throwing.
                this.processStats(StatRequest.COUNTER, StatRequest.C_APP_STARTS, 1, 0);
            } catch (VNEException e) {
                Log.d("VNotificationSyncService", "Failed to connect " + e.toString());
            }
        }

        /**
         * Closes the connection if run has created it; a failure is only logged.
         */
        public void stop () {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (VNEException e) {
                Log.w("VNotificationSyncService", "Shutdown failed: " + e);
            }
        }

        /**
         * Uses the same three-level precedence as the other *Enabled checks: dev mode reads
         * devEnableAlerts, otherwise a stored enableAlerts (string "1" or boolean true), otherwise
         * the enableAlerts resource parsed as an integer. It returns true as soon as one source
         * says yes; with dev mode on, the stored enableAlerts is never consulted.
         */
        boolean alertsEnabled() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            if (prefs.getString("devModeEnable","0").equals("1")) {  // IF DEV MODE IS ENABLED... THEN enableAlert can be overridden.
                try {
                    if (prefs.getString("devEnableAlerts", "0").equals("1")) {
                        Log.w("VNotificationSyncService", "Alerts enabled by STRING: but DEV MODE was ENABLED?!?! ");
                        return true;
                    }
                } catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "Failed to parse devEnableAlerts STRING from Prefs: " + e);
                }
                try {
                    if (prefs.getBoolean("devEnableAlerts", false)) {
                        Log.w("VNotificationSyncService", "Alerts enabled by BOOL: DEV MODE was ENABLED?!?! ");
                        return true;
                    }
                } catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "DEV MODE: Failed to parse devEnableAlerts BOOLEAN from Prefs: " + e);
                }
            } else if (prefs.contains("enableAlerts")) {
                try {
                    if (prefs.getString("enableAlerts", "0").equals("1")) {
                        return true;
                    }
                } catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "Failed to parse enableAlerts STRING from Prefs: " + e);
                }
                try {
                    if (prefs.getBoolean("enableAlerts", false)) {
                        return true;
                    }
                } catch (java.lang.Exception e) {
                    Log.w("VNotificationSyncService", "Failed to parse enableAlerts BOOLEAN from Prefs: " + e);
                }
            } else {
                if (Integer.parseInt(getApplicationContext().getString(R.string.enableAlerts)) == 1)
                    return true;
            }
            return false;

        }

        /**
         * Like alertsEnabled, except that in dev mode devEnableCommunity is read only as a
         * boolean, so a string stored under that key throws ClassCastException to the caller.
         */
        boolean communityEnabled() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            if (prefs.getString("devModeEnable","0").equals("1")) {
                if (prefs.getBoolean("devEnableCommunity", false)) {
                    return true;
                }
            } else if (prefs.contains("enableCommunity")) {
                try {
                    if (prefs.getString("enableCommunity", "0").equals("1")) {
                        return true;
                    }
                } catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "Failed to parse enableCommunity STRING from Prefs: " + e);
                }
                try {
                    if (prefs.getBoolean("enableCommunity", false)) {
                        return true;
                    }
                } catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "Failed to parse enableCommunity BOOLEAN from Prefs: " + e);
                }
            } else {
                if (Integer.parseInt(getApplicationContext().getString(R.string.enableCommunity)) == 1)
                return true;
            }
            return false;
        }

        /**
         * Same pattern for the public safety flags: devEnablePublicSafety in dev mode, then a
         * stored enablePublicSafety, then the resource.
         */
        boolean teamEnabled() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            if (prefs.getString("devModeEnable","0").equals("1")) {
                if (prefs.getBoolean("devEnablePublicSafety", false)) {
                    return true;
                }
            } else if (prefs.contains("enablePublicSafety")) {
                try {
                    if (prefs.getString("enablePublicSafety", "0").equals("1")) {
                        return true;
                    }
                }
                catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "Failed to parse enablePublicSafety STRING from Prefs: " + e);
                }
                try {
                    if (prefs.getBoolean("enablePublicSafety", false)) {
                        return true;
                    }
                }
                catch (ClassCastException e) {
                    Log.w("VNotificationSyncService", "Failed to parse enablePublicSafety BOOLEAN from Prefs: " + e);
                }
            } else {
                if (Integer.parseInt(getApplicationContext().getString(R.string.enablePublicSafety)) == 1)
                return true;
            }
            return false;
        }

        /**
         * Moves the sector subscription when the sector changes; a repeat of the current sector
         * does nothing. With alerts disabled the sector is not even recorded, so after enabling
         * alerts a new location is needed before any sector is subscribed.
         */
        void processNewLocation(String newSector) {

            if (alertsEnabled() == false)
                return;

            if (activeSector == null || !activeSector.equals(newSector)) {
                try {
                    if (activeSector != null) {
                        this.connection.unsubscribe(SECTOR_PREFIX + activeSector);
                    }
                    // The sector is recorded before the subscribe and again in the catch, so a
                    // failed subscribe still records it and the next CONNECTED state retries it.
                    // While connection is null the sector is only recorded.
                    activeSector = newSector;
                    if (connection != null) {
                        // clearMessages runs before each new sector subscription, here and on
                        // reconnect, so the store is emptied before the new sector's messages
                        // arrive.
                        messageProcessor.clearMessages();
                        this.connection.subscribe(SECTOR_PREFIX + newSector);
                        // Counts the grid change and uploads stats right away instead of waiting
                        // for the alarm.
                        this.processStats(StatRequest.COUNTER, StatRequest.C_APP_GRID_CHANGES, 1, 0);
                        this.sendStats();
                    }
                } catch (VNEException e) {
                    Log.e("VNotificationSyncService", "Failed to subscribe to new sector: " + e.toString());
                    activeSector = newSector;
                    return;
                }
            }
        }

        /**
         * Makes the connection's feed subscriptions match the feeds subscribed in the database: it
         * purges feed items, subscribes each database feed missing from the list, then
         * unsubscribes each listed feed no longer in the database. A feed is added to the list
         * before its subscribe, so a failed subscribe is not retried until the list is rebuilt on
         * reconnect, while a failed unsubscribe leaves the feed listed for the next call. Example:
         * list [1,2] and database [2,3] subscribe 3, unsubscribe 1 and leave [2,3].
         */
        synchronized void processCommunitySubscriptions() {
            if (communitySubscriptions != null && communityEnabled()) {
                CommunityAlertsProcessor cap = new CommunityAlertsProcessor(context);
                cap.purgeFeedItems(true);
                List<Integer> subscribedFeeds = cap.getSubscribedFeedsId();
                for (Integer feed : subscribedFeeds) {
                    if (!communitySubscriptions.contains(feed)) {
                        communitySubscriptions.add(feed);
                        try {
                            this.connection.subscribe(COMMUNITY_FEED_PREFIX + feed);
                        } catch (VNEException e) {
                            NLog.d(context, "VNE Error attempting to subscribe to community feed: " + feed);

                        }
                    }
                }
                // Removals are collected first because removing from the list while iterating it
                // would throw ConcurrentModificationException.
                ArrayList<Integer> removeFeeds = new ArrayList<>();
                for (Integer feed : communitySubscriptions) {
                    if (!subscribedFeeds.contains(feed)) {
                        try {
                            this.connection.unsubscribe(COMMUNITY_FEED_PREFIX + feed);
                            removeFeeds.add(feed);
                        } catch (VNEException e) {
                            NLog.d(context, "VNE Error attempting to subscribe to community feed: " + feed);
                        }
                    }
                }
                for (Integer feed : removeFeeds) {
                    // remove gets an Integer, so it removes by value rather than by index.
                    communitySubscriptions.remove(feed);
                }
            } else {
                Log.e("VNotificationSyncService", "Not processing communitySubscriptions == null");
            }
        }

        /**
         * Same sync as for community feeds, on the teammates channels, but without an enabled
         * check or purge. Example: list [4] and database [4,9] subscribe to
         * departments/teams/teammates/9 and leave [4,9].
         */
        synchronized void processTeamSubscriptions() {
            if (teamSubscriptions != null) {
                    TeamsProcessor teamsProcessor = new TeamsProcessor(context);
                    List<Integer> subscribedTeams = teamsProcessor.getSubscribedTeamsId();
                    for (Integer team : subscribedTeams) {
                        if (!teamSubscriptions.contains(team)) {
                            teamSubscriptions.add(team);
                            try {
                                connection.subscribe(TEAMMATES_PREFIX + team);
                            } catch (VNEException e) {
                                NLog.d(context, "VNE Error attempting to subscribe to team: " + team);

                            }
                        }
                    }
                    ArrayList<Integer> removeTeams = new ArrayList<>();
                    for (Integer team : teamSubscriptions) {
                        if (!subscribedTeams.contains(team)) {
                            try {
                                this.connection.unsubscribe(TEAMMATES_PREFIX + team);
                                removeTeams.add(team);
                            } catch (VNEException e) {
                                NLog.d(context, "VNE Error attempting to subscribe to team: " + team);
                            }
                        }
                    }
                    for (Integer team : removeTeams) {
                        // remove gets an Integer, so it removes by value rather than by index.
                        teamSubscriptions.remove(team);
                }
            } else {
                Log.e("VNotificationSyncService", "Not processing teamSubscriptions == null");
            }
        }

        /**
         * Unsubscribes every database feed from the connection and drops it from the list and the
         * database, then purges items and clears the community tables. A feed whose unsubscribe
         * throws keeps its database subscription until the final clear, which runs either way.
         */
        void unsubscribeAllFeeds() {
            CommunityAlertsProcessor cap = new CommunityAlertsProcessor(context);
            List<Integer> subscribedFeeds = cap.getSubscribedFeedsId();
            for (Integer feedID : subscribedFeeds) {

                try {
                     this.connection.unsubscribe(COMMUNITY_FEED_PREFIX + feedID);
                     communitySubscriptions.remove(feedID);
                     cap.unsubscribeFeed(feedID);

                } catch (VNEException e) {
                    NLog.d(context, "VNE Error attempting to unsubscribe to community feed: " + feedID);
                }

            }
            cap.purgeFeedItems(true);
            cap.clearCommunitiesDatabase();
        }

        /**
         * Adds to the pending row for statId, creating it on first use; rows accumulate until
         * sendStats uploads and deletes them. The type is only stored on creation, so later calls
         * with another type keep the first. Example: two calls with value 1 and count 0 leave
         * s_val 2 and s_count 0. Any database error is logged and that stat is dropped.
         */
        void processStats(int type, int statId, long value, long count) {
            try {
                DatabaseHelper dbhelper = DatabaseHelper.getHelper(context);
                Dao<Stats, Integer> statsDao =  dbhelper.getStatsDao();
                QueryBuilder<Stats, Integer> qb = statsDao.queryBuilder();
                qb.where().eq("stat_id", statId);
                PreparedQuery<Stats> pq = qb.prepare();
                List<Stats> matchingStats = statsDao.query(pq);
                if (matchingStats.size() > 0) {
                    Stats s = matchingStats.get(0);
                    s.s_val += value;
                    s.s_count += count;
                    statsDao.update(s);
                } else {
                    Stats s = new Stats(type, statId, value, count);
                    statsDao.create(s);
                }
            } catch (Exception e) {
                Log.e("VNotificationSyncService", "Failed to save stats call");
            }
        }

        /**
         * Uploads each pending row, then deletes it. An exception ends the loop, so rows already
         * sent are gone and the rest wait for the next call; before run has built the connection
         * nothing happens.
         */
        void sendStats() {
            if (this.connection != null) {
                try {
                    DatabaseHelper dbhelper = DatabaseHelper.getHelper(context);
                    Dao<Stats, Integer> statsDao = dbhelper.getStatsDao();
                    List<Stats> allStats = statsDao.queryForAll();
                    for (Stats s : allStats) {
                        this.connection.stat(s.s_id, s.s_type, s.s_val, s.s_count);
                        statsDao.delete(s);
                    }
                } catch (Exception e) {
                    Log.e("VNotificationSyncService", "Failed to submit stats: " + e.toString());
                }
            }
        }

        /**
         * Asks for the feed's key-value entry; the reply is handled by handleKVMessage's
         * COMMUNITY_FEED_PREFIX branch, which records the fetch time.
         */
        void requestCommunityFeedItems(int feedId) {
            if (feedId > -1) {
                try {
                    this.connection.kvget(COMMUNITY_FEED_PREFIX + String.valueOf(feedId));
                } catch (VNEException e) {
                    Log.d("VNotificationSyncService", "Exception caught attempting to send fetch for kv for community feed id: " + String.valueOf(feedId));
                }
            }
        }

        /**
         * Asks for the team's teammate entry; handleKVMessage's teammates branch parses the reply
         * and reads the team id from the fourth path segment.
         */
        void requestTeamMates(int teamId) {
            if (teamId > -1) {
                try {
                    this.connection.kvget(TEAMMATES_PREFIX + String.valueOf(teamId));
                } catch (VNEException e) {
                    Log.d("VNotificationSyncService", "Exception caught attempting to send fetch for kv for team id: " + String.valueOf(teamId));
                }
            }
        }

        /**
         * Maps library log severities onto Android log levels; other severities are dropped.
         */
        public void handleLogMessage(LogMessage message) {
            if (message.severity == message.DEBUG) {
                Log.d("VNEConnection", "java-vnelib: " + message.message);
            } else if (message.severity == message.WARN) {
                Log.w("VNEConnection", "java-vnelib: " + message.message);
            } else if (message.severity == message.ERROR) {
                Log.e("VNEConnection", "java-vnelib: " + message.message);
            }
        }

        /**
         * Runs on each transition to CONNECTED, including reconnects, and rebuilds all
         * subscriptions: config and data channels always, the rmt and sector channels when alerts
         * are on, speedtest/all when VNAPS and background testing are on, and community and team
         * channels plus their per-item sync when enabled. Any VNEException stops the remaining
         * steps; for example a failed community subscribe skips teams, the sector and stats. Other
         * states are ignored.
         */
        public void handleConnectionStateNotification(ConnectionState state) {
            if (state.current_state == ConnectionState.CONNECTED) {
                // With org "42" the channels are config/42, cmas/rmt/42, community/42,
                // departments/42/all and departments/teams/42.
                try { String commandChannel = CONFIG_PREFIX + this.orgActual;
                    String rmtChannel = RMT_PREFIX + this.orgActual;
                    String communityChannel = COMMUNITY_PREFIX + this.orgActual;
                    String departmentsChanel = DEPARTMENTS_PREFIX + this.orgActual + "/all";
                    String teamChannel = TEAMS_PREFIX + this.orgActual;

                    boolean alertsEnabledState = alertsEnabled();
                    boolean communityEnabled = communityEnabled();
                    boolean teamEnabled = teamEnabled();

                    // The lists are replaced with empty ones so the sync calls below subscribe
                    // every database item again on this connection.
                    this.communitySubscriptions = new ArrayList<>();
                    this.teamSubscriptions = new ArrayList<>();

                    this.connection.subscribe(commandChannel);
                    if (alertsEnabledState) {
                        this.connection.subscribe(rmtChannel);
                    }
                    this.connection.subscribe(DATA_PREFIX + this.orgActual);

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.getContext());
                    if (vnapsEnabled && prefs.getBoolean("bg_network_testing", true)) {
                        Log.i("VNAPS", "Subscribing to " + DATA_PREFIX + this.orgActual + "/speedtest/all");
                        this.connection.subscribe(DATA_PREFIX + this.orgActual + "/speedtest/all");
                    }
                    if (communityEnabled) {
                        Log.d("VNotificationSyncService", "Subscribing to community alerts on " + communityChannel);
                        this.connection.subscribe(communityChannel);
                        processCommunitySubscriptions();
                    }
                    if (teamEnabled) {
                        Log.d("VNotificationSyncService", "Subscribing to team on " + teamChannel);
                        this.connection.subscribe(departmentsChanel);
                        this.connection.subscribe(teamChannel);

                        processTeamSubscriptions();
                    }
                    // Without a sector, LOCATION_REQUESTED is broadcast; processNewLocation
                    // subscribes to the sector once a newSector start intent arrives.
                    if (activeSector != null) {
                        messageProcessor.clearMessages();
                        if (alertsEnabledState) {
                            this.connection.subscribe(SECTOR_PREFIX + activeSector);
                        }
                    } else {
                        // Warn UI we need input
                        Intent lrintent = new Intent();
                        lrintent.setAction("com.zalvora.notificationclient.LOCATION_REQUESTED");
                        sendBroadcast(lrintent);
                    }

                    // Each successful reconnect is counted and stats are uploaded at once.
                    this.processStats(StatRequest.COUNTER, StatRequest.C_APP_RECONNECTS, 1, 0);
                    this.sendStats();

                    ConnectivityManager cm = (ConnectivityManager) NotificationSyncService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                    cm.getActiveNetworkInfo();
                } catch (VNEException e) {
                    Log.d("VNotificationSyncService", "Failed to connect to VNE with error: " + e);
                }
            }
        }

        /**
         * Null until run has built the connection.
         */
        public VNEConnection getConnection() {
            return this.connection;
        }

        /**
         * Parses a published item into an Alert and lets MessageProcessor decide whether it is
         * new. Only new ones are shown, broadcast with ALERT_RECEIVED and counted both as a
         * message and as an alert; malformed items are logged and not counted at all.
         */
        public void handlePublishedMessage(PublishMessage message) {
            Alert na = messageProcessor.parseIncomingNotification(message.itemid, message.timestamp, message.body);
            if (na == null) {
                Log.e("VNotificationSyncService", "Could not process incoming message because it was malformed.");
            } else {
                boolean newMessage = messageProcessor.processIncomingMessage(na);
                if (newMessage) { // might be a duplicate
                    this.handleNotification(na);
                    Intent i = new Intent();
                    i.setAction(ALERT_RECEIVED);
                    context.sendBroadcast(i);
                    this.processStats(StatRequest.COUNTER, StatRequest.C_APP_MESSAGES_RECEIVED, 1, 0);
                    this.processStats(StatRequest.COUNTER, StatRequest.C_APP_ALERTS_RECEIVED, 1, 0);
                } else {
                    Log.d("VNotificationSyncService", "Not Alert Message, or already expired, or message already seen");
                    this.processStats(StatRequest.COUNTER, StatRequest.C_APP_ALERTS_DUP_RECEIVED, 1, 0);
                }
            }
        }

        /**
         * Handles replies to kvget requests, matched by key with contains() in a fixed order:
         * community catalogue, single feed, departments, teams, teammates. Invalid messages and
         * keys matching none are ignored. Each branch parses JSON into its processor, records a
         * checksum or fetch time in preferences and broadcasts an update action; any parse error
         * is logged and skips the rest of that branch.
         */
        public void handleKVMessage(KVMessage message) {
            if (message.is_valid) {
                SharedPreferences prefs;
                if (message.key.contains(COMMUNITY_PREFIX + this.orgActual)) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
                    String communityChecksum = prefs.getString("communityChecksum", "");
                    try {
                        JSONObject jo = new JSONObject(message.value);
                        // The saved md5 is what handleControlMessage compares announced checksums
                        // against before fetching again; it is written only after parsing
                        // succeeds.
                        String newMd5 = jo.getString("md5");
                            CommunityAlertsProcessor cap = new CommunityAlertsProcessor(context);
                            cap.parseIncomingJson(jo);
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putString("communityChecksum", newMd5);
                            edit.apply();
                            Intent i = new Intent();
                            i.setAction(COMMUNITY_ALERT_RECEIVED);
                            i.putExtra("feedId", 0);
                            context.sendBroadcast(i);
                    } catch (Exception e) {
                        Log.d("VNotificationSyncService", "Error parsing community json");
                    }
                } else if (message.key.contains(COMMUNITY_FEED_PREFIX)) {
                    String[] feedIdents;
                    prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
                    // A key such as "community/feeds/12" splits on "/" into
                    // ["community","feeds","12"], so index 2 is the feed id used in the preference
                    // name and the broadcast.
                    feedIdents = message.key.split("\\/");
                    try {
                        CommunityAlertsProcessor cap = new CommunityAlertsProcessor(context);
                            cap.parseIncomingFeedItems(new JSONArray(message.value));
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putLong("feed_" + feedIdents[2] + "_lastfetch", System.currentTimeMillis());
                            edit.apply();
                            Intent i = new Intent();
                            i.setAction(COMMUNITY_ALERT_RECEIVED);
                            i.putExtra("feedId", feedIdents[2]);
                            context.sendBroadcast(i);
                    } catch (Exception e) {

                        Log.d("VNotificationSyncService", "Exception parsing feed values for feed: " + feedIdents[2]);

                    }
                } else if (message.key.contains(DEPARTMENTS_PREFIX + this.orgActual + "/all")) {
                    try {
                        TeamsProcessor teamsProcessor = new TeamsProcessor(context);
                        teamsProcessor.parseDepartments(new JSONObject(message.value));
                        Intent i = new Intent();
                        i.setAction(TEAMS_RECEIVED);
                        context.sendBroadcast(i);
                    } catch (Exception e) {
                        Log.d("VNotificationSyncService", "Error parsing community json");
                    }
                } else if (message.key.contains(TEAMS_PREFIX + this.orgActual)) {
                    String[] teamIdents;
                    teamIdents = message.key.split("\\/");
                    try {
                         TeamsProcessor teamsProcessor = new TeamsProcessor(context);
                         teamsProcessor.parseTeams(new JSONObject(message.value));
                         Intent i = new Intent();
                         i.setAction(TEAMS_RECEIVED);
                         context.sendBroadcast(i);
                    } catch (Exception e) {
                        Log.d("VNotificationSyncService", "Exception parsing feed values for feed: " + teamIdents[2] );
                    }
                } else if (message.key.contains(TEAMMATES_PREFIX)) {
                    prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
                    // A key such as "departments/teams/teammates/5" splits into four parts, so
                    // index 3 is the team id.
                    String[] teamIdents = message.key.split("\\/");
                    try {
                        TeamsProcessor teamsProcessor = new TeamsProcessor(context);
                        teamsProcessor.parseTeamMateJson(new JSONObject(message.value));
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("team_"+teamIdents[3]+"_lastfetch", System.currentTimeMillis());
                        edit.apply();
                        Intent i = new Intent();
                        i.setAction(TEAM_MATES_RECEIVED);
                        i.putExtra("teamId", teamIdents[3]);
                        context.sendBroadcast(i);
                    } catch (Exception e) {
                        Log.d("VNotificationSyncService", "Exception parsing feed values for feed: " + teamIdents[2] );
                    }
                }
            }
        }

        /**
         * Applies one configuration key pushed on a subscribed channel, counting it as a received
         * message first. Keys are tested in a fixed order, many with contains(), so the first
         * match wins: a key containing both "support_url" and "billing_url" only reaches the
         * support_url branch. Keys matching none of the named cases are stored as strings under
         * their own key; when isChanged is set they are broadcast with
         * SHARED_PREFERENCES_MODIFIED, and scheduler-related keys also trigger restartIfNeeded.
         */
        public void handleControlMessage(ControlMessage message) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            SharedPreferences.Editor edit = prefs.edit();
            this.processStats(StatRequest.COUNTER, StatRequest.C_APP_MESSAGES_RECEIVED, 1, 0);

            if (message.key.equals("enabled")) {
                // Any value other than "0" enables delivery, so "false" counts as enabled.
                if (message.value.equals("0")) {
                    edit.putBoolean("enabled", false);
                } else {
                    edit.putBoolean("enabled", true);
                }
                edit.apply();
            } else if (message.key.equals("data-version")) {
                // A version differing from the stored one re-subscribes to config-data/<org>; the
                // version is not written here, so each differing announcement re-subscribes again.
                String currentDv = prefs.getString("data-version", "none");
                if (!currentDv.equals(message.value)) {
                    try {
                        this.connection.subscribe(DATA_PREFIX + this.orgActual);
                    } catch (VNEException e) {
                        Log.d("VNotificationSyncService", "Exception caught attempting to subscribe to the config-data group");
                    }
                }
            } else if (message.key.indexOf(DATA_PREFIX + this.orgActual + "/speedtest/") == 0) {
                // Campaign keys start with config-data/<org>/speedtest/ and the id is the text
                // after that prefix: org "42" and key "config-data/42/speedtest/7" give 7. A
                // non-numeric id throws NumberFormatException, which neither catch handles.
                String s = DATA_PREFIX + this.orgActual + "/speedtest/";
                try {
                    int campaign_id = Integer.parseInt(message.key.substring(s.length()));
                    vnaps_scheduler.addCampaign(campaign_id, new JSONObject(message.value));
                } catch (JSONException e) {
                    Log.e("VNAPS", "Error scheduling VNAPS campaign " + message.key);
                } catch (NullPointerException e) {
                    Log.e("VNAPS", "VNAPS scheduler null - not processing campaign " + message.key);
                }
            } else if (message.key.equals(DATA_PREFIX + this.orgActual + "/vnaps")) {
                try {
                    // Global schedule values are dropped while VNAPS is off or background testing
                    // is disabled; they are not kept for later.
                    if (vnapsEnabled && prefs.getBoolean("bg_network_testing", true)) {
                        vnaps_scheduler.setGlobalScheduleValues(new JSONObject(message.value));
                    }
                } catch (JSONException e) {
                    Log.e("VNAPS", "Error processing global VNAPS schedule: " + message.value);
                } catch (NullPointerException e) {
                    Log.e("VNAPS", "VNAPS schedule null - not updating global parameters " + message.value);
                }
            } else if (message.key.contains("products_and_services_url")) {
                // Support and billing settings are stored as plain strings for the screens that
                // read them.
                edit.putString("products_and_services_url", message.value);
                edit.apply();
            } else if (message.key.contains("support_url")) {
                edit.putString("support_url", message.value);
                edit.apply();
            } else if (message.key.contains("support_phone")) {
                edit.putString("support_phone", message.value);
                edit.apply();
            } else if (message.key.contains("billing_url")) {
                edit.putString("billing_url", message.value);
                edit.apply();
            } else if (message.key.contains("sst_attempts_window")) {
                edit.putString("sst_attempts_window", message.value);
                edit.apply();
                // The self-test limits are also pushed to SelfTestFragment: attempts window as the
                // second argument here, max attempts as the first below.
                SelfTestFragment.changeStaticValues(null, message.value);
            } else if (message.key.contains("sst_tcp_download_time")) {
                edit.putString("sst_tcp_download_time", message.value);
                edit.apply();
            } else if (message.key.contains("sst_tcp_max_data")) {
                edit.putString("sst_tcp_max_data", message.value);
                Log.i("NSS", "SST max data received. Value is: " + message.value);
                edit.apply();
            } else if (message.key.contains("sst_udp_payload_size")) {
                edit.putString("sst_udp_payload_size", message.value);
                edit.apply();
            } else if (message.key.contains("max_sst_attempts")) {
                edit.putString("max_sst_attempts", message.value);
                edit.apply();
                SelfTestFragment.changeStaticValues(message.value, null);
            } else if (message.key.contains("store_locations_csv")) {
                StoreLocationsProcessor storeproc = new StoreLocationsProcessor(context);
                // getBytes() uses the platform default charset, UTF-8 on Android.
                InputStream is = new ByteArrayInputStream(message.value.getBytes());
                storeproc.parseIncomingCsv(is);
            } else if (message.key.contains("ad_units")) {
                AdController ac = new AdController(context);
                ac.store(message.value);
            } else if (message.key.contains(COMMUNITY_PREFIX + this.orgActual)) {
                // A checksum announcement for the community catalogue; it is fetched only when the
                // value differs from the md5 saved by handleKVMessage.
                String communityChecksum = prefs.getString("communityChecksum", "");
                try {
                    if (!message.value.equals(communityChecksum)) {
                        this.connection.kvget(COMMUNITY_PREFIX + this.orgActual);
                    }
                } catch (VNEException e) {
                    Log.d("VNotificationSyncService", "Exception caught attempting to send fetch for kv for community data");
                }
            } else if (message.key.contains(COMMUNITY_ALERTS_PREFIX)) {
                // A single pushed community alert, stored and batched by feedReceived.
                feedReceived(message.value);
            } else if (message.key.contains(DEPARTMENTS_PREFIX + this.orgActual + "/all")) {
                // This and the next two branches mirror handleKVMessage for data that arrives
                // pushed; the teammates variant here broadcasts without a teamId extra.
                try {
                    TeamsProcessor teamsProcessor = new TeamsProcessor(context);
                    teamsProcessor.parseDepartments(new JSONObject(message.value));
                    Intent i = new Intent();
                    i.setAction(TEAMS_RECEIVED);
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    Log.d("VNotificationSyncService", "Error parsing community json");
                }
            } else if (message.key.contains(TEAMS_PREFIX + this.orgActual)) {
                String[] teamIdents;
                teamIdents = message.key.split("\\/");
                try {
                    TeamsProcessor teamsProcessor = new TeamsProcessor(context);
                    teamsProcessor.parseTeams(new JSONObject(message.value));
                    Intent i = new Intent();
                    i.setAction(TEAMS_RECEIVED);
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    Log.d("VNotificationSyncService", "Exception parsing feed values for feed: " + teamIdents[2] );
                }
            } else if (message.key.contains(TEAMMATES_PREFIX)) {
                String[] teamIdents = message.key.split("\\/");
                try {
                    TeamsProcessor teamsProcessor = new TeamsProcessor(context);
                    teamsProcessor.parseTeamMateJson(new JSONObject(message.value));
                    edit.putLong("team_"+teamIdents[3]+"_lastfetch", System.currentTimeMillis());
                    edit.apply();
                    Intent i = new Intent();
                    i.setAction(TEAM_MATES_RECEIVED);
                    context.sendBroadcast(i);
                } catch (Exception e) {
                    Log.d("VNotificationSyncService", "Exception parsing feed values for feed: " + teamIdents[2] );
                }
            } else {
                // A pushed enableFieldtest of "0" logs the user out of field test in the UI state,
                // which shouldRunScheduler checks first.
                if ("enableFieldtest".equals(message.key) && "0".equals(message.value)) {
                    if (MainActivity.singleton != null) {
                        if (MainActivity.singleton.mlAdapter != null) {
                            MainActivity.singleton.mlAdapter.loggedInFieldTest = false;
                        }
                    }
                }
                // The community toggle compares against communityEnabled() before the new value is
                // stored below, so it sees the old state: "0" while enabled clears all feeds, "1"
                // while disabled fetches the catalogue.
                if (message.key.contains("enableCommunity")) {
                    if (message.value.equals("0") && communityEnabled()) {
                        try {  //clear feeds data
                            this.unsubscribeAllFeeds();
                        } catch (Exception e) {
                            Log.d("VNotificationSyncService/handleControlMessage", "Exception while clearing feeds data.");
                        }
                    } else if (message.value.equals("1") && !communityEnabled()) {
                        try {
                            this.connection.kvget(COMMUNITY_PREFIX + this.orgActual);
                        } catch (Exception e) {
                            Log.d("VNotificationSyncService/handleControlMessage", "Exception caught attempting to send fetch for kv for community data");
                        }
                    }
                }
                // isChanged compares the new value with the old one read as a string, then read as
                // a boolean; a read of the wrong type is only logged.
                boolean isChanged = false;
                try {
                    // STRING
                    // try to parse the current message.value as a string. compare with a possible saved VALUE STRING
                    if (!message.value.equals(prefs.getString(message.key, null))) {
                        isChanged = true;
                    }
                } catch (ClassCastException e) { Log.w("VNotificationSyncService/handleControlMessage", "Checking ifChanged " + message.key + ", failed to determine old message value STRING from Prefs: " + e); }
                try {
                    // BOOLEAN
                    if (!message.value.equals(prefs.getBoolean(message.key, false))) {
                        isChanged = true;
                    }
                } catch (java.lang.ClassCastException e) { Log.w("VNotificationSyncService/handleControlMessage", "Checking ifChanged " + message.key+ ", failed to determine old message value BOOLEAN from Prefs: " + e); }

                // we always assume a changed parameter is a STRING
                edit.putString(message.key, message.value);

                Log.d("VNotificationSyncService", "handleConfig: " + message.key + ": " + message.value);
                edit.apply(); // this actually saves the changedValue 'message.value' to Prefs as a string


                // Only these keys re-check the scheduler; any other key is just stored and
                // broadcast.
                List<String> affectsScheduler = Arrays.asList("enableVnaps", "enableSubscriberCrowdsource", "enableFieldtest", "mccmnc_list",
                                                              "enableVnapsNonMatchMccSubscriber", "enableVnapsNonMatchMccFieldtest"
                                                              );
                if (isChanged) {
                    Intent i = new Intent(SHARED_PREFERENCES_MODIFIED);
                    i.putExtra("key", message.key);
                    i.putExtra("value", message.value);
                    context.sendBroadcast(i);
                    if (affectsScheduler.contains(message.key)) {
                        // restartIfNeeded runs after apply(), which updates the in-memory
                        // preferences at once, so shouldRunScheduler reads the new value.
                        NotificationSyncService.this.restartIfNeeded();
                    }
                }
            }
        }

        /**
         * Records one new item for the pending notification: increments its feed's count and
         * appends the item id, creating both containers again after the notifier thread reset
         * them. Example: items from feeds 3, 3 and 5 leave counts {3=2, 5=1} and three ids. Called
         * only from synchronized feedReceived.
         */
        private void initializeReceivedFeedItems(int senderFeedId, int feedItemId) {
            int sumNotificationForFeed = 0;
            
            if (newFeedNotifications == null) {
                newFeedNotifications = new HashMap<>();
            }

            if (newFeedNotifications.containsKey(senderFeedId)) {
                sumNotificationForFeed = newFeedNotifications.get(senderFeedId);
            }
            newFeedNotifications.put(senderFeedId, sumNotificationForFeed + 1);
            
            if (newFeedItems == null) {
               newFeedItems = new ArrayList<>();
            }
            newFeedItems.add(feedItemId);
        }

        /**
         * Handles one pushed community item: stores it and, if it is new and its feed notifies,
         * adds it to the pending batch. An item with a future start also gets an exact wake-up
         * alarm that later posts a generic notification; only a current item starts the notifier
         * thread, and only if none is waiting. Synchronized on the client, the same lock the
         * notifier holds when it resets the batch. Parse errors are logged and drop the item.
         */
        private synchronized void feedReceived(String feedString) {
            try {
                CommunityAlertsProcessor communityAlertsProcessor = new CommunityAlertsProcessor(context);
                JSONArray feedsInArray = new JSONArray();
                JSONObject feedJson = new JSONObject(feedString);
                feedsInArray.put(feedJson);
                int feedId = feedJson.getInt("feed_id");
                int feedItemId = feedJson.getInt("id");
                boolean isNewFeed = communityAlertsProcessor.parseIncomingFeedItems(feedsInArray) && communityAlertsProcessor.isSubscribedWithNotifications(feedId);
                if(isNewFeed) {
                    initializeReceivedFeedItems(feedId, feedItemId);
                    long currentTime = System.currentTimeMillis()/1000;
                    // start is in epoch seconds, compared with the current time divided by 1000
                    // and multiplied by 1000 for the alarm; an item starting 600 s from now rings
                    // at (now + 600) * 1000 ms.
                    if (feedJson.getLong("start") > currentTime) {
                        Log.d("VCommunity", "Sending alarm - Alert start time: " + String.valueOf(feedJson.getLong("start")) + " system time: " + String.valueOf(currentTime));
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        Intent intent = new Intent(context, NotificationSyncService.class);
                        intent.putExtra("communityAlarmId", feedItemId);
                        // The item id is the request code, so each item gets its own PendingIntent
                        // and alarm; FLAG_ONE_SHOT lets that PendingIntent be used once.
                        PendingIntent pendingIntent = PendingIntent.getService(context, feedItemId, intent, PendingIntent.FLAG_ONE_SHOT);
                        am.set(AlarmManager.RTC_WAKEUP, feedJson.getLong("start")*1000, pendingIntent);
                    } else if (!communityNotificationThreadRunning) {
                        communityNotificationThreadRunning = true;
                        Thread notifierThread = createNotificationThread();
                        notifierThread.start();
                    }
                }
            } catch (Exception e) {
                Log.d("VNotificationSyncService", "Error parsing community alert notification: " + e.toString());
            }
        }


        /**
         * True when the batch size changed since the last check.
         */
        private boolean newNotificationReceived(int lastNotificationsCount) {
            return lastNotificationsCount != newFeedItems.size();
        }

        /**
         * Debounces the batch: waits 2 s, then keeps waiting in 2 s steps while new items keep
         * arriving, and posts one combined notification once a 2 s window passes with no new item.
         * Example: the first item starts the thread with count 1, a second arrives at 1.5 s, the
         * check at 2 s sees 2 and waits again, the check at 4 s sees 2 again, so "2 new community
         * notifications" is posted.
         */
        private Thread createNotificationThread() {
            return new Thread(new Runnable() {
                public void run() {
                    try {
                        int lastNotificationsCount = newFeedItems.size();
                        Thread.sleep(2000);
                        while (newNotificationReceived(lastNotificationsCount)) {
                            lastNotificationsCount = newFeedItems.size();
                            Thread.sleep(2000);
                        }

                        String title = String.valueOf(lastNotificationsCount) + " new community notifications";
                        String summary = createNotificationSummary(newFeedNotifications, lastNotificationsCount);

                        handleCommunityNotification(title, summary, newFeedNotifications);

                        // The running flag and both batch containers are reset together under the
                        // client lock, so feedReceived sees either the old batch with a running
                        // thread or no batch and no thread.
                        synchronized (VNEClientThread.this) {
                            communityNotificationThreadRunning = false;
                            newFeedNotifications = null;
                            newFeedItems = null;
                        }

                        Intent i = new Intent();
                        i.setAction(COMMUNITY_ALERT_RECEIVED);
                        context.sendBroadcast(i);
                    } catch (Exception e) {
                        Log.e("NSS", "Exception when receive notification" + e.toString());
                    }
                }
            });
        }

        private String newLine() {
            return "\r\n";
        }

        /**
         * Builds the multi-line summary: the total, then one line per feed, e.g. "You have 3 new
         * community notifications: " then CRLF "2 for Roads" then CRLF "1 for Parks". Line order
         * follows HashMap iteration, not arrival.
         */
        private String createNotificationSummary(HashMap<Integer, Integer> newCommunityNotifications, int size) {
            CommunityAlertsProcessor communityAlertsProcessor = new CommunityAlertsProcessor(context);
            String prefix = "You have " + Integer.toString(size) + " new community notifications: ";
            
            StringBuilder summary = new StringBuilder();
            summary.append(prefix);
            
            for (Map.Entry<Integer, Integer> entry: newCommunityNotifications.entrySet()) {
                CommunityFeeds feed = communityAlertsProcessor.getFeedById(entry.getKey());
                int sizeOfFeed = entry.getValue();
                summary.append(newLine());
                summary.append(getTextForFeed(feed.name, sizeOfFeed));
            }

            return summary.toString();
        }

        /**
         * A retract can touch three stores independently: community items, VNAPS campaigns and
         * alerts; the checks are not exclusive. For community items the text after the first ':'
         * is split on '/' and its third part parsed, so "a:community/alerts/41" gives 41; without
         * a ':' the whole id is split.
         */
        public void handleRetractMessage(RetractMessage message) {
            if (message.itemid.contains(COMMUNITY_PREFIX)) {
                CommunityAlertsProcessor cap = new CommunityAlertsProcessor(context);
                cap.deleteFeedItem(Integer.parseInt(message.itemid.substring(message.itemid.indexOf(":") + 1).split("\\/")[2]));

                Intent i = new Intent();
                i.setAction(COMMUNITY_ALERT_RECEIVED);
                i.putExtra("feedId", "0");
                context.sendBroadcast(i);
            }
            Log.i("VNAPS", "Retract recieved for " + message.itemid);
            // The campaign id follows the speedtest prefix as in handleControlMessage, after
            // stripping text up to the first ':'; any parse or cancel error is logged.
            if (message.itemid.indexOf(DATA_PREFIX + this.orgActual + "/speedtest/") == 0) {
                String s = DATA_PREFIX + this.orgActual + "/speedtest/";
                try {
                    int campaign_id = Integer.parseInt(message.itemid.substring(message.itemid.indexOf(":") + 1).substring(s.length()));
                    Log.i("VNAPS", "Canceling vnaps campaign " + campaign_id);
                    vnaps_scheduler.cancelCampaign(campaign_id);
                } catch (Exception e) {
                    Log.e("VNAPS", "Error canceling campaign ", e);
                }
            }
            // Alerts are matched by the full item id; a removal broadcasts ALERT_RECEIVED to
            // signal the change.
            if (messageProcessor.getByItemId(message.itemid) != null) {
                messageProcessor.removeByItemId(message.itemid);
                Intent i = new Intent();
                i.setAction(ALERT_RECEIVED);
                context.sendBroadcast(i);
            }
        }

     
        /**
         * Presidential alerts always show; amber, extreme and severe default to on, rmt defaults
         * to off, and any other classification shows.
         */
        boolean getShouldAlert(Alert notification) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            int alertClassification = notification.getClassification();
            boolean shouldAlert = true;
            if(alertClassification == Alert.CLASS_PRESIDENTIAL) {
                shouldAlert = true;
            } else if (alertClassification == Alert.CLASS_AMBER) {
                shouldAlert = prefs.getBoolean("amber", true);
            } else if (alertClassification == Alert.CLASS_RMT) {
                shouldAlert = prefs.getBoolean("rmt", false);
            } else if (alertClassification == Alert.CLASS_EXTREME) {
                shouldAlert = prefs.getBoolean("extreme_imminent", true);
            } else if (alertClassification == Alert.CLASS_SEVERE) {
                shouldAlert = prefs.getBoolean("severe_imminent", true);
            }
            return shouldAlert;
        }

        /***
         *
         * @param key The key in the preferences
         * @param defaultSelection Value returned when the key is not set
         * @return The uri representation, parseable by Uri.parse()
         */
        private String getToneFromPrefs(String key, String defaultSelection) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            return prefs.getString(key, defaultSelection);
        }

        /**
         * Picks the stored tone for the classification, defaulting to the bundled raw/alert
         * resource, which other classifications also use. An empty stored tone yields null, and
         * handleNotification then sets no explicit sound.
         */
        Uri getRingtoneUri(Alert notification) {
            String defaultTone = "android.resource://" + context.getPackageName() + "/raw/alert";
            String thisAlertTone = defaultTone;
            int alertClassification = notification.getClassification();
            if(alertClassification == Alert.CLASS_PRESIDENTIAL) {
                thisAlertTone = getToneFromPrefs("presidential_ringtone", defaultTone);
            } else if (alertClassification == Alert.CLASS_AMBER) {
                thisAlertTone = getToneFromPrefs("amber_ringtone", defaultTone);
            } else if (alertClassification == Alert.CLASS_RMT) {
                thisAlertTone = getToneFromPrefs("rmt_ringtone", defaultTone);
            } else if (alertClassification == Alert.CLASS_EXTREME) {
                thisAlertTone = getToneFromPrefs("extreme_imminent_ringtone", defaultTone);
            } else if (alertClassification == Alert.CLASS_SEVERE) {
                thisAlertTone = getToneFromPrefs("severe_imminent_ringtone", defaultTone);
            }

            Uri alertUri;
            if (thisAlertTone != null && !thisAlertTone.equals("")) {
                alertUri = Uri.parse(thisAlertTone);
            } else {
                alertUri = null;
            }
            return alertUri;
        }

        /**
         * Unlike getRingtoneUri, an unset tone reads as "fema" here, and other classifications
         * keep the raw/alert URI, so both get the long pattern. The long pattern lasts 10.5 s, 8 s
         * of it vibrating in 2 s and 1 s bursts split by 0.5 s pauses; the alternative is one 1 s
         * burst.
         */
        long[] getVibrateCadence(Alert notification) {
            // 1st entry is the pause time before vibration,
            // second entry is the length of vibration, thirds is the length of pause,,,
            // each value is in milliseconds
            // currently, if we are using the 'fema' tone we use these VIBRATE values
            // if we are using a different non-fema tone we use the aLtVibrate values.
            long defaultVibrate[] = {0, 2000, 500, 1000, 500, 1000, 500, 2000, 500, 1000, 500, 1000 };
            long altVibrate[] = {0, 1000, 1000 };
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());

            // start with the default vibrate values; the selected tone decides below
            long vibrate[] = defaultVibrate;
            int alertClassification = notification.getClassification();
            String defaultTone = "android.resource://" + context.getPackageName() + "/raw/alert";
            String preferenceRingtone;
            String defaultSelection = "fema";

            // picks the appropriate Tone Key for preferences based on cass
            String thisAlertTone = defaultTone;
            if(alertClassification == Alert.CLASS_PRESIDENTIAL) {
                preferenceRingtone = "presidential_ringtone";
                thisAlertTone = prefs.getString(preferenceRingtone, defaultSelection);
            } else if (alertClassification == Alert.CLASS_AMBER) {
                preferenceRingtone = "amber_ringtone";
                thisAlertTone = prefs.getString(preferenceRingtone, defaultSelection);
            } else if (alertClassification == Alert.CLASS_RMT) {
                preferenceRingtone = "rmt_ringtone";
                thisAlertTone = prefs.getString(preferenceRingtone, defaultSelection);
            } else if (alertClassification == Alert.CLASS_EXTREME) {
                preferenceRingtone = "extreme_imminent_ringtone";
                thisAlertTone = prefs.getString(preferenceRingtone, defaultSelection);
            } else if (alertClassification == Alert.CLASS_SEVERE) {
                preferenceRingtone = "severe_imminent_ringtone";
                thisAlertTone = prefs.getString(preferenceRingtone, defaultSelection);
            }
            // if the ringtone is the FEMA tone (stored as its URI, or "fema" when untouched), use the default vibrate values
            if(thisAlertTone.contains("fema") || thisAlertTone.equals(defaultTone)) {
                vibrate = defaultVibrate;
            } else { // otherwise use the ALT values
                vibrate = altVibrate;
            }
            return vibrate;
        }

        /**
         * Example: size 2 and feed "Roads" give "2 for Roads".
         */
        private String getTextForFeed(String feedName, int size) {
            return Integer.toString(size) + " for " + feedName;
        }

        /**
         * Request code 0 with FLAG_CANCEL_CURRENT means each new community notification replaces
         * the previous hide intent and its feed list.
         */
        private PendingIntent prepareNotificationHideOnClickIntent(String feedsIds) {
            Intent notificationIntent = new Intent(UNSUBSCRIBE_FEEDS);
            notificationIntent.putExtra("feeds", feedsIds);
            return PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        /**
         * Expanded view with title, summary and a hide control whose click sends the feed list to
         * NotificationReceiver.
         */
        private RemoteViews getNotificationView(String feedsIds, String title, String summary) {
            RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
            notificationView.setTextViewText(R.id.title, title);
            notificationView.setTextViewText(R.id.summary, summary);
            notificationView.setOnClickPendingIntent(R.id.hideLayout,
                    prepareNotificationHideOnClickIntent(feedsIds));
            return notificationView;
        }

        /**
         * Plays the system notification sound only when community_sounds is on; any failure is
         * logged.
         */
        private void playSoundForNotification() {
            SharedPreferences notificationSettings = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            boolean areSoundsEnabled = notificationSettings.getBoolean("community_sounds", false);
            if (areSoundsEnabled) {
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    ringtone.play();
                } catch (Exception e) {
                    Log.e("VNotificationSyncService", "Exception playing ringtone");
                }
            }
        }

        /**
         * Null when no community_ringtone is stored, leaving the notification without an explicit
         * sound.
         */
        private Uri getRingtoneForNotification() {
            String ringTone = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext()).getString("community_ringtone", null);
            return ringTone != null? Uri.parse(ringTone) : null;
        }

        /**
         * Opens MainActivity on the community fragment; CLEAR_TOP with SINGLE_TOP reuses an
         * existing top instance instead of stacking a new one.
         */
        private PendingIntent prepareIntentForNotification() {
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("starting-fragment", "community");
            return PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        /**
         * Posts or replaces the single community notification under NOTIFICATION_ID, unless
         * community is explicitly set false. On API 16 and up it adds the expanded view whose hide
         * button carries the feed ids, e.g. counts {3=2, 5=1} become "3;5;"; with null newFeeds
         * the list is empty.
         */
        void handleCommunityNotification(String title, String summary, HashMap<Integer, Integer> newFeeds) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            if(prefs.contains("community") && !prefs.getBoolean("community", true)) {
                Log.d("VNotificationSyncService", "Ignoring Notification due to host disablement");
            } else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIFICATION_ID);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setTicker(title)
                        .setSmallIcon(R.drawable.ic_stat_notify_community)
                        .setAutoCancel(true)
                        .setContentIntent(prepareIntentForNotification())
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentTitle(title)
                        .setContentText(summary);

                Uri ringtoneUri = getRingtoneForNotification();
                if (ringtoneUri != null) {
                    notificationBuilder.setSound(ringtoneUri);
                }
                                
                Notification notification = notificationBuilder.build();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    StringBuilder feedIds = new StringBuilder();
                    if (newFeeds != null) {
                        for (int feedId : newFeeds.keySet()) {
                            feedIds.append(feedId);
                            feedIds.append(";");
                        }
                    }
                    notification.bigContentView = getNotificationView(feedIds.toString(), title, summary);
                }
                notificationManager.notify(NOTIFICATION_ID, notification);
            }

        }

        /**
         * Shows one alert: it is skipped if seen before, if alerts are disabled for the carrier,
         * if mobile delivery is off, or if the user muted its classification. Otherwise it opens
         * NotificationDialog at once and posts the status bar notification under id 1, replacing
         * the previous alert notification.
         */
        void handleNotification(Alert notification) {

            // If we received it before, don't re-display
            if (messageProcessor.getPrevByItemId(notification.itemid) != null) {
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSyncService.this.getBaseContext());
            if (!MainDrawerAdapter.isServiceEnabled("devEnableAlerts", "enableAlerts", R.string.enableAlerts, context)) {
                Log.d("VNotificationSyncService", "Ignoring Notification due to AlertsFragment disabled for carrier.");
            } else  if (prefs.contains("enabled") && !prefs.getBoolean("enabled", true)) {
                Log.d("VNotificationSyncService", "Ignoring Notification due to Mobile Delivery disabled for carrier");
            } else if (!this.getShouldAlert(notification)) {
                Log.d("VNotificationSyncService", "Ignoring Notification due to application preferences");
            } else {
                String titleActual = notification.text_alert_message;

                // create Notification dialog intent, will show automatically
                Intent msgIntent = new Intent(context, NotificationDialog.class);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
                msgIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                msgIntent.putExtra("alertText", titleActual);
                msgIntent.putExtra("alertType", notification.typeToString());
                startActivity(msgIntent);

                // onClick Intent for Systray Notification, opens the alert fragment
                Intent notIntent = new Intent(context, MainActivity.class);
                notIntent.putExtra("starting-fragment", "alert");
                // Request code 0 and flags 0 mean an existing matching PendingIntent is reused
                // with its old extras.
                PendingIntent pi = PendingIntent.getActivity(context,0,notIntent,0);

                int number = 0;
                long numNewMessages = messageProcessor.getNumAlerts();
                // Example: 3 stored alerts give badge 3 and the title "<text> (and 2 other
                // alerts)"; with one alert the badge stays 0 and the title is unchanged.
                if(numNewMessages > 1) {
                    number = (int)numNewMessages;
                    titleActual += " (and " + String.valueOf(numNewMessages - 1) + " other alerts)";
                }

                // vibrate cadence depends on the tone selected for this alert classification
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
                notificationBuilder.setTicker(notification.text_alert_message)
                        .setSmallIcon(R.drawable.ic_stat_notify_cmas)
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .setVibrate(getVibrateCadence(notification))
                        .setContentText(notification.text_alert_message)
                        .setContentTitle(titleActual)
                        .setNumber(number)
                        .setPriority(Notification.PRIORITY_MAX);

                // use the tone chosen for this classification; if none is set, the system default is used
                Uri ringtoneUri = this.getRingtoneUri(notification);
                if (ringtoneUri!=null) {
                    notificationBuilder.setSound(ringtoneUri);
                }

                notificationManager.notify(1, notificationBuilder.build());
            }
        }

        /**
         * Stops and resets the shared player so it can be given a new source; reached through a
         * mediaStop start intent.
         */
        void stopMedia() {
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
        }
    }
}
