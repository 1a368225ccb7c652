/*
 * Shows the app's unexpired alerts as a list grouped into sections by classification, with each
 * section filtered by user preferences. Each resume clears this app's status-bar notifications,
 * asks NotificationSyncService to stop alert audio, registers a receiver for the ALERT_RECEIVED
 * action and starts a thread that sends that broadcast every 30 seconds. Each broadcast calls
 * populateDisplay, which logs a visit statistic, loads or hides an ad, expires old messages and
 * rebuilds the sectioned adapter from five per-class buckets that are cleared first. onPause stops
 * the thread and unregisters the receiver, so it depends on onResume having created both.
 */
package com.zalvora.notificationclient.Alerts;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Database.Alerts.Alert;
import com.zalvora.notificationclient.Database.Alerts.MessageProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.Preference.PreferencesActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.StatRequest;

import java.util.ArrayList;
import java.util.List;

public class AlertListFragment extends Fragment implements AdapterView.OnItemClickListener{
	/**
	 * Timer thread created anew on every resume; it only sends broadcasts, so the list rebuild
	 * runs in alertReceiver on the main thread rather than on this thread.
	 */
	private Thread displayUpdater;
	/**
	 * The loop checks this flag only between sleeps, which is why onPause also interrupts the
	 * thread to end a sleep early.
	 */
	private boolean threadShouldQuit;
	public String listType;
	private MessageProcessor msgproc;
	private List<Alert> alerts;
	/**
	 * These buckets are final and reused across refreshes; clearAlerts must empty them before each
	 * fillIndividualAlerts, or every 30-second refresh would add the same rows again.
	 */
	private final ArrayList<Alert> presidentialAlerts = new ArrayList<Alert>();
	private final ArrayList<Alert> eitAlerts = new ArrayList<Alert>();
	private final ArrayList<Alert> sitAlerts = new ArrayList<Alert>();
	private final ArrayList<Alert> amberalerts = new ArrayList<Alert>();
	private final ArrayList<Alert> rmtAlerts = new ArrayList<Alert>();
	public TableLayout secondaryView;
	private View alertFragView;
	private BroadcastReceiver alertReceiver = null;
	/**
	 * Both the timer thread and any other sender of this action make the receiver rebuild the
	 * list.
	 */
	private static final String ALERT_RECEIVED = "com.zalvora.notificationclient.ALERT_RECEIVED";
	private Resources resources;
	private TextView noAlertsMessage;
	private SharedPreferences appSettings;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Everything set up here is later used by populateDisplay, so the view must exist before
		// onResume runs.
		alertFragView = inflater.inflate(R.layout.alertlist_themed, container, false);
		noAlertsMessage = (TextView)alertFragView.findViewById(R.id.no_active_alerts_message);
		msgproc = new MessageProcessor(getActivity());
		resources = getResources();
		appSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		setHasOptionsMenu(true);

		return alertFragView;
	}

	public void onDestroy(){
		if(alertReceiver != null){
			try{
				// By onDestroy the fragment may already be detached, so a null activity skips
				// unregistering instead of throwing.
				if (getActivity()!= null){
					getActivity().unregisterReceiver(alertReceiver);
				}
			}
			catch(IllegalArgumentException e){
				Log.d("NotificationClient", "Receiver already unregistered");
			}
			// Cleared so a later pause or destroy does not try to unregister the same receiver
			// again.
			alertReceiver = null;
		}
		super.onDestroy();
	}

	private void cancelAlerts(){
		//cancel the app status bar controlled alerts
		NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not only alert notifications.
		nm.cancelAll();
		// Start the NotificationSyncService to stop audio alert
		Intent stopAudioIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
		stopAudioIntent.putExtra("mediaStop", "");
		getActivity().startService(stopAudioIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
		cancelAlerts();

		// A new receiver is made on each resume; onPause unregisters it and sets the field to
		// null, so receivers do not pile up.
		alertReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				populateDisplay();
			}
		};
		IntentFilter intentFilter = new IntentFilter(ALERT_RECEIVED);
		getActivity().registerReceiver(alertReceiver, intentFilter);

		// now start our timer thread to update the alert list every 30 seconds
		threadShouldQuit = false;
		displayUpdater = new Thread(new Runnable() {
			public void run() {
				while (threadShouldQuit == false) {
					try {
						// The sleep comes before the first send because onResume already calls
						// populateDisplay directly.
						Thread.sleep(30000);
						Intent i = new Intent();
						i.setAction(ALERT_RECEIVED);
						// Once the fragment is detached, getActivity returns null and the
						// resulting exception falls into the catch below.
						getActivity().getApplication().sendBroadcast(i);
					}
					catch (Exception e) {break;} // interrupted or detached: stop updating
				}
			}
		});
		displayUpdater.start();

		// Fills the list at once instead of waiting for the first 30-second tick.
		populateDisplay();
	}

	public void onPause() {
		super.onPause();
		threadShouldQuit = true;
		// The interrupt wakes the sleeping thread, and its InterruptedException ends the loop.
		displayUpdater.interrupt();

		if(alertReceiver != null){
			try{
				getActivity().unregisterReceiver(alertReceiver);
			}
			catch(IllegalArgumentException e){
				Log.d("NotificationClient", "Receiver already unregistered");
			}
			alertReceiver = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int i, long l) {
	}

	private void populateDisplay() {
		Log.d("NotificationClient","Populate Display Called");
		// Every rebuild counts as a visit, including timer refreshes, so a list left open for 5
		// minutes reports 11 visits: 1 on resume plus 10 ticks.
		Intent intent = new Intent(MainActivity.singleton, NotificationSyncService.class);
		intent.putExtra("statType", StatRequest.COUNTER);
		intent.putExtra("statId", StatRequest.C_APP_ALERTS_VISITED);
		intent.putExtra("statValue", 1L);
		intent.putExtra("statCount", 0L);
		getActivity().startService(intent);

		ListView mainList = (ListView) alertFragView.findViewById(R.id.mainList);
		RelativeLayout adSpace = (RelativeLayout)alertFragView.findViewById(R.id.adSpace);
		// A fresh controller is built and loaded on each refresh; when the "alerts/default"
		// placement is disabled, the ad space is hidden.
		AdController ac = new AdController(getActivity());
		ac.load();
		if(ac.isEnabled("alerts/default")){
			Log.d("NotificationClient","Ad is enabled for alerts/default");
		}
		if(ac.isTest("alerts/default")){
			Log.d("NotificationClient","Ad is test mode for alerts/default");
		}
		Log.d("NotificationClient","Ad unit for default is: "+ac.getAdUnit("alerts/default"));
		if(ac.isEnabled("alerts/default")){
			ac.loadAd(getActivity(), adSpace, "alerts/default");
		}
		else{
			adSpace.setVisibility(View.GONE);
		}

		msgproc.expireMessages(); // make sure we only display unexpired stuff
		alerts = msgproc.getMessages();

		// The adapter is built even when there are no alerts; in that case it is only notified and
		// never set on the list.
		ActiveAlertHeaderAdapter adapter = new ActiveAlertHeaderAdapter(getActivity(), alerts);
		// A null result and an empty result both show the no-alerts message.
		if(alerts == null ||alerts.size() == 0){
			clearAlerts();
			adapter.notifyDataSetChanged();
			mainList.setVisibility(View.GONE);
			noAlertsMessage.setVisibility(View.VISIBLE);
			noAlertsMessage.bringToFront();
			return;
		}

		clearAlerts();
		mainList.setVisibility(View.VISIBLE);
		noAlertsMessage.setVisibility(View.GONE);
		fillIndividualAlerts();

		mainList.setClickable(true);
	   // CAP should appear only when its enabled in the preference settings
		boolean isItemToShow = false;
		// The master "enabled" switch defaults to true, and the presidential section depends on
		// nothing else. Sections always appear in the order presidential, extreme, severe, amber,
		// RMT, whatever the order of the input list. The same adapter is set again after each
		// section is added.
		if (appSettings.getBoolean("enabled",true)){
		if(presidentialAlerts.size() >=1){
			ActiveAlertsRowsAdaptor listadapterPresAlert = new ActiveAlertsRowsAdaptor(getActivity(),presidentialAlerts);
			adapter.addSection(resources.getString(R.string.label_type_presidential), listadapterPresAlert);
			mainList.setAdapter(adapter);
			isItemToShow = true;
		}
		//Extreme__Alerts
		if((eitAlerts.size() >=1) && (appSettings.getBoolean("extreme_imminent", true))){
			ActiveAlertsRowsAdaptor listadapterEITAlerts = new ActiveAlertsRowsAdaptor(getActivity(),eitAlerts);
			adapter.addSection(resources.getString(R.string.label_type_extereme_IT), listadapterEITAlerts);
			mainList.setAdapter(adapter);
			isItemToShow = true;
		}
        // Severe__Alerts
		if((sitAlerts.size() >=1) && (appSettings.getBoolean("severe_imminent",true))){
			ActiveAlertsRowsAdaptor listadapterSITAlerts = new ActiveAlertsRowsAdaptor(getActivity(),sitAlerts);
			adapter.addSection(resources.getString(R.string.label_type_severe_IT), listadapterSITAlerts);
			mainList.setAdapter(adapter);
			isItemToShow = true;
		}
        //AmberAlerts
		if((amberalerts.size() >=1) && (appSettings.getBoolean("amber",true))){
			ActiveAlertsRowsAdaptor listadapterAMBERAlerts = new ActiveAlertsRowsAdaptor(getActivity(),amberalerts);
			adapter.addSection(resources.getString(R.string.label_type_child_abduction), listadapterAMBERAlerts);
			mainList.setAdapter(adapter);
			isItemToShow = true;
		}
       // RMTAlerts
		if((rmtAlerts.size() >=1) && (appSettings.getBoolean("rmt",false)) ){
			ActiveAlertsRowsAdaptor listadapterRMTAlerts = new ActiveAlertsRowsAdaptor(getActivity(),rmtAlerts);
			adapter.addSection(resources.getString(R.string.label_type_required_mTest), listadapterRMTAlerts);
			mainList.setAdapter(adapter);
			isItemToShow = true;
		}
		}
	   if (isItemToShow == false){
		   if (mainList!=null){
			   mainList.setVisibility(View.GONE);
			   noAlertsMessage.setVisibility(View.VISIBLE);
			   noAlertsMessage.bringToFront();
		   }
		   else{
			   mainList.setVisibility(View.VISIBLE);
			   noAlertsMessage.setVisibility(View.GONE);
			   mainList.bringToFront();
		   }
	   }
	}

	private void fillIndividualAlerts(){
		// Appending at size() keeps the input order within each bucket. An alert whose
		// classification matches none of the five constants goes into no bucket and is not shown.
		for(int index = 0; index < alerts.size(); index++){
			Alert activeIncomingAlert = alerts.get(index);
			int alertClassification = activeIncomingAlert.getClassification();
			if(alertClassification == Alert.CLASS_PRESIDENTIAL){
				presidentialAlerts.add(presidentialAlerts.size(), activeIncomingAlert);
			}
			else if(alertClassification == Alert.CLASS_RMT){
				rmtAlerts.add(rmtAlerts.size(), activeIncomingAlert);
			}
			else if(alertClassification == Alert.CLASS_AMBER){
				amberalerts.add(amberalerts.size(), activeIncomingAlert);
			}
			else if(alertClassification == Alert.CLASS_EXTREME){
				eitAlerts.add(eitAlerts.size(), activeIncomingAlert);
			}
			else if(alertClassification == Alert.CLASS_SEVERE){
				sitAlerts.add(sitAlerts.size(), activeIncomingAlert);
			}
		}
	}

	private void clearAlerts(){
		presidentialAlerts.clear();
		eitAlerts.clear();
		rmtAlerts.clear();
		amberalerts.clear();
		sitAlerts.clear();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		try{
			// If inflation fails, the error is logged and the menu is left without these items.
			inflater.inflate(R.menu.alert_item_detail_options_menu, menu);
		}
		catch(Exception e){
			Log.d("NotificationClient","Can not create option menu "+e.toString());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menu){
		switch (menu.getItemId()){

			case R.id.alert_detailsmenu_option_alertprefs:
				try{
					Intent newIntent = new Intent(getActivity(), PreferencesActivity.class);
					// NEW_TASK together with CLEAR_TOP reuses an existing PreferencesActivity in
					// the task and closes any activities above it.
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);
				}
				catch(Exception e){
					Log.d("NotificationClient","Can not process the option menu "+e.toString());
				}
				// Reports the item as handled even when starting the activity failed and was only
				// logged.
				return true;

			default:
				return super.onOptionsItemSelected(menu);
		}
	}
}
