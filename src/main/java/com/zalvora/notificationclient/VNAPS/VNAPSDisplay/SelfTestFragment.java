/*
 * Drives the self-test screen, where a user starts a one-off network test and sees the newest
 * stored result: signal, Wi-Fi, UDP and TCP figures, upload state and address. Button clicks pass
 * a rate limit, then pre-checks (subscriber ID, MCC match, Wi-Fi, roaming), then create a campaign
 * that VNAPSScheduler executes. Background code reports progress through the static methods. These
 * store status and progress in static fields and redraw only when isSSTScreenEnable finds this
 * fragment on screen. onStart replays that stored state through display(), so a recreated view
 * shows the same test in progress. The click limiter keeps a static ring of click times that
 * testError can roll back.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.ForeignCollection;
import com.zalvora.notificationclient.Database.VNAPS.CellCdma;
import com.zalvora.notificationclient.Database.VNAPS.CellGsm;
import com.zalvora.notificationclient.Database.VNAPS.CellLte;
import com.zalvora.notificationclient.Database.VNAPS.CellWcdma;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.SSTResult;
import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.Preference.PreferencesActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.OMCException;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.Utils;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSUploader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SelfTestFragment extends Fragment {
	/**
	 * View references are bound in onCreateView and live only as long as this fragment's view.
	 */
	private EditText subscriberIDTextEdit;
	private TableLayout resultTable;
	private LinearLayout result_info;
	private TextView campaignStatus;
	private Button startButton;
	private TextView date;
	private TableLayout addressTable;
	private TableLayout locationFindingTable;
	private ImageView locationMarker;
	private ProgressBar progressBar;
	private String phoneNumber = "";
	/**
	 * Static, so the Wi-Fi row survives view recreation; runTest clears it and setWifiInfo or a
	 * result carrying wifi_info sets it again.
	 */
	private static WifiInfoDatabase wifiInfo = null;

	/**
	 * Fallback signal value shown by displayDbm when the result has no cdma_cell collection; set
	 * through setDbmValue.
	 */
	private static int resultDbm;
	private static boolean isLte;

	private Context context;
	/**
	 * False while the click limit is reached; display() uses it to set the start button when no
	 * test is running, and testError sets it back to true.
	 */
	public static boolean isTestEnable = true;
	private static int maxSstAttempts;
	private static long sstAttemptsWindow;
	/**
	 * Ring buffer of the last maxSstAttempts click times, with indx_click pointing at the slot the
	 * next click overwrites; lastTime keeps the value that slot held so testError can restore it.
	 */
	private static long clickedTime[];
	private static long lastTime;
	private static int indx_click = 0;

	private static SSTResult currentResult = null;

	/**
	 * Static replay state: display() and changeProgressBars use these so status text and progress
	 * bar can be redrawn after the view is recreated.
	 */
	private static String STATUS_STRING = "";
	private static boolean DISPLAY_PROGRESS = false;
	private static int MAX = 0;
	private static int PROGRESS = 0;
	private static boolean SET_TIMER = false;

	private ImageView statusUploaded;
	private ImageView mode;
	private SSTResult lastResult;
	private BroadcastReceiver ssidEnableReceiver;

	private CountDownTimer timer = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View selfTestFragView = inflater.inflate(R.layout.selftest_screen,
				container, false);
		context = selfTestFragView.getContext();

		subscriberIDTextEdit = (EditText) selfTestFragView.findViewById(R.id.sub_label_editText);
		startButton = (Button) selfTestFragView.findViewById(R.id.startButton);
		Button callButton = (Button) selfTestFragView.findViewById(R.id.callButton);
		date = (TextView) selfTestFragView.findViewById(R.id.sst_date);
		statusUploaded = (ImageView) selfTestFragView.findViewById(R.id.upload);
		mode = (ImageView) selfTestFragView.findViewById(R.id.mode);
		resultTable = (TableLayout) selfTestFragView.findViewById(R.id.result_table);
		result_info = (LinearLayout) selfTestFragView.findViewById(R.id.resultsInfoLayout);
		progressBar = (ProgressBar) selfTestFragView.findViewById(R.id.progressBar);
		addressTable = (TableLayout) selfTestFragView.findViewById(R.id.address);
		locationFindingTable = (TableLayout) selfTestFragView.findViewById(R.id.address_finding);
		locationMarker = (ImageView) selfTestFragView.findViewById(R.id.location_finding);
		addressTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayMap();
			}
		});

		campaignStatus = (TextView) selfTestFragView.findViewById(R.id.campaignStatus);
		// A value of zero for either setting turns the click limiter off, because the start button
		// checks both for non-zero.
		try{
			maxSstAttempts = Integer.parseInt(getStringValue("max_sst_attempts", R.string.max_sst_attempts));
			sstAttemptsWindow = TimeUnit.MINUTES.toMillis(Long.parseLong(getStringValue("sst_attempts_window", R.string.sst_attempts_window)));

		}catch(NumberFormatException e){
			Log.e("SST", "Exception with parsing value using default values for maxSSTAttempts and sstAttemptsWindow" + e.toString());
			maxSstAttempts = Integer.parseInt(context.getResources().getString(R.string.max_sst_attempts));
			sstAttemptsWindow = TimeUnit.MINUTES.toMillis(Long.parseLong(context.getResources().getString(R.string.sst_attempts_window)));

		}

		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Rate limiter: allows at most maxSstAttempts clicks in any sstAttemptsWindow
				// milliseconds.
				if(maxSstAttempts != 0 && sstAttemptsWindow != 0) {

					// The ring is rebuilt on every click until a test has actually started,
					// because runTest is what sets wasSSTRun.
					if(!MainActivity.wasSSTRun) {
						clickedTime = new long[maxSstAttempts];
						// Seeds every slot far enough in the past (four windows back) that no
						// seeded slot can trip the limit; with a 10-minute window each slot reads
						// now minus 40 minutes.
						Arrays.fill(clickedTime, System.currentTimeMillis() - (4 * sstAttemptsWindow));
					}
					lastTime = clickedTime[indx_click];
					clickedTime[indx_click] = System.currentTimeMillis();

					// The next slot holds the oldest of the stored clicks. Example with 3 attempts
					// and a 10-minute window: clicks at 0, 2 and 4 minutes; at the third click the
					// oldest is 0, and 4 minus 0 is under 10. The button is disabled and re-enable
					// is scheduled in 10 minus 4, which is 6 minutes.
					if((clickedTime[indx_click] - clickedTime[(indx_click+1)%maxSstAttempts]) < sstAttemptsWindow) {
						isTestEnable = false;
						startButton.setEnabled(false);
						MainActivity.singleton.scheduleSelfTestEnable(sstAttemptsWindow - (clickedTime[indx_click] - clickedTime[(indx_click + 1) % maxSstAttempts]));
					}
					// The click that reaches the limit still goes on to runTestIfShould; only
					// later clicks are blocked by the disabled button.
					runTestIfShould();
					// The index advances after the run request, so testError can step back one
					// slot to undo this click.
					indx_click = (indx_click + 1) % (maxSstAttempts);

				}else {
					runTestIfShould();
				}
			}
		});

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.singleton);
				// Uses 611 when the support_phone preference is missing or stored as an empty
				// string.
				phoneNumber = prefs.getString("support_phone", "611");

				if (phoneNumber.equals("")) {
					phoneNumber = "611";
				}

				// On devices without telephony the click does nothing.
				if(hasTelephony()) {
					if (PermissionsUtility.callPermissionsRejected(context)) {
						Toast toast = Toast.makeText(context, "Cannot make a call - permissions are rejected by user", Toast.LENGTH_LONG);
						toast.show();
					} else {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri.parse("tel:" + phoneNumber));
						startActivity(callIntent);
					}
				}
			}
		});

		subscriberIDTextEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, PreferencesActivity.class);
				intent.putExtra("scroll",true);
				context.startActivity(intent);
			}
		});

		campaignStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping the status text asks for a manual location only when the newest campaign
				// finished and its result still has none.
				if(resultFinishedWithoutLocation(getLastResult())){
					displayDialogForRequestLocation();
				}
			}
		});
		return selfTestFragView;
	}

	// Whether this device can place phone calls.
	private boolean hasTelephony() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public void onStart(){
		super.onStart();
		// Unregistering first keeps one receiver registered when onStart runs again without an
		// onDestroy in between.
		unregisterSSIDEnableReceiver();
		registerSSIDEnableReceiver();
		display();
	}

	public void onDestroy(){
		super.onDestroy();
		unregisterSSIDEnableReceiver();
	}

	private void unregisterSSIDEnableReceiver(){
		if(ssidEnableReceiver != null){
			context.unregisterReceiver(ssidEnableReceiver);
			ssidEnableReceiver = null;
		}
	}

	private void registerSSIDEnableReceiver(){
		IntentFilter intentFilter = new IntentFilter(context.getResources().getString(R.string.SSID_ENABLE));
		ssidEnableReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, Intent intent) {
				SelfTestFragment frag = isSSTScreenEnable();
				if(frag != null) {
					((MainActivity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String subscriberId =  Utils.getSubscriberId(context);
							subscriberIDTextEdit.setText(subscriberId);
						}
					});
				}
			}
		};
		context.registerReceiver(ssidEnableReceiver, intentFilter);
	}

	/**
	 * Three states: a test is running (replay status and progress, lock the start button), a test
	 * ran before (show final status and the limiter state), or no test yet (just the last stored
	 * result).
	 */
	private void display(){
		subscriberIDTextEdit.setText(Utils.getSubscriberId(context));
		if(MainActivity.isSSTRunning){
			campaignStatus.setText(STATUS_STRING);
			startButton.setEnabled(false);
			result_info.setVisibility(View.VISIBLE);
			date.setVisibility(View.GONE);
			if(DISPLAY_PROGRESS) showProgress(false, PROGRESS, MAX, SET_TIMER);
			displayResultInfo();
		} else if(MainActivity.wasSSTRun){
			// A failed last run replaces whatever status text was last reported.
			if(MainActivity.lastSSTFailed) {
				STATUS_STRING = "Test was completed with errors";
			}
			campaignStatus.setText(STATUS_STRING);
			startButton.setEnabled(isTestEnable);
			displayResultInfo();
		} else {
			displayResultInfo();
		}
	}

	private boolean resultFinishedWithoutLocation(SSTResult result){
		// True only for a finished campaign whose result has no location; a null result or one
		// without a campaign gives false.
		return (result != null && !result.has_location && result.campaign != null && result.campaign.finished);
	}

	private void displayTime(SSTResult result){
		if(result.datetime!= null){
			date.setText(CampaignResultDetailsFragment.convertDate(result.datetime));
		} else {
			date.setText("");
		}
		// Campaigns not yet given an OMC id are labelled with their local database id and a
		// "(device ID)" suffix.
		if(result.campaign != null && result.campaign.omc_id == null) {
			date.setText(date.getText() + " - #" + Integer.toString(result.campaign.id)+ " (device ID)" );
		} else if(result.campaign != null) {
			date.setText(date.getText() + " - #" + Integer.toString(result.campaign.omc_id));
		}
	}

	private void displaySignalInfo(SSTResult result){
		displayWifiInfo(result);
		// The date, carrier rows, connection icon and dBm row appear only when the result has a
		// network_2 value; Wi-Fi rows are added either way.
		if (result.network_2 != null) {
			date.setVisibility(View.VISIBLE);
			displayTime(result);

			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.label_carrier_name_sim),
					result.sim_2 == null ? "" : result.sim_2, resultTable);
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.label_carrier_name_net),
					result.network_2 == null ? "" : result.network_2, resultTable);
			mode.setVisibility(View.VISIBLE);
			if (result.type != null) {
				mode.setImageResource(ResultsUtils.getConnPicture(result.type));
			} else {
				// With no stored connection type, the icon shows the connection type VNAPSUploader
				// reports at display time.
				VNAPSUploader vnapsUploader = new VNAPSUploader(context);
				mode.setImageResource(ResultsUtils.getConnPicture(vnapsUploader.getConnType()));
			}

			displayDbm(lastResult);

		} else {
			date.setVisibility(View.GONE);
		}
	}

	private void displayWifiInfo(SSTResult result){
		// The first Wi-Fi entry of the result replaces the static value; otherwise any value set
		// earlier through setWifiInfo or a previous result is shown.
		if(result.wifi_info != null && result.wifi_info.size() > 0) {
			wifiInfo = new ArrayList<WifiInfoDatabase>(result.wifi_info).get(0);
		}
		if (wifiInfo != null) {
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.label_ssid), wifiInfo.ssid, resultTable);
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.label_wifi_strength), Integer.toString(wifiInfo.strength) +" dbm", resultTable);
		}
	}
	private void displayDbm(SSTResult result){
		String header = "dBm: ";
		String value = "";
		// When the result has cell collections, the newest entry of the first non-empty technology
		// wins, in the order LTE, CDMA, WCDMA, GSM. LTE shows RSRP, CDMA uses the result's own dbm
		// field, and WCDMA and GSM use their stored string.
		if(lastResult.cdma_cell != null) {
			List<CellCdma> cdma = new ArrayList<CellCdma>(result.cdma_cell);
			List<CellWcdma> wcdma = new ArrayList<CellWcdma>(result.wcdma_cell);
			List<CellGsm> gsm = new ArrayList<CellGsm>(result.gsm_cell);
			List<CellLte> lte = new ArrayList<CellLte>(result.lte_cell);
			if (lte.size() > 0) {
				header = "RSRP: ";
				value = Integer.toString(lte.get(lte.size() - 1).rsrp);
			} else if (cdma.size() > 0) {
				value = Integer.toString(result.dbm);
			} else if (wcdma.size() > 0) {
				value = wcdma.get(wcdma.size() - 1).dbm;
			} else if (gsm.size() > 0) {
				value = gsm.get(gsm.size() - 1).dbm;
			}
		} else {
			// Without cell data, the value pushed through setDbmValue is shown, labelled RSRP when
			// it came from LTE.
			if(isLte){
				header = "RSRP: ";
			}
			value = Integer.toString(resultDbm);
		}
		value += " dbm";
		ResultsUtils.createRowTwoColumns(header, value, resultTable);
	}

	private void displayTcpInfo(SSTResult result){
		// A negative speed hides that row, so a run that skipped a direction shows only the other
		// one.
		if(result.tcp_speed >= 0){
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.tcp_speed),
					ResultsUtils.getDownload(result.tcp_speed), resultTable);
		}
		if(result.tcp_up_speed >= 0){
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.tcp_up_speed),
					ResultsUtils.getDownload(result.tcp_up_speed), resultTable);
		}
	}

	private void displayUdpInfo(SSTResult result){
		// All four UDP rows depend on packet_lost being present; jitter is stored as text and
		// parsed to a float for two-decimal formatting.
		if(result.packet_lost != null && !result.packet_lost.equals("")) {
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.latency),
					String.format(Locale.getDefault(), "%.2f ms", result.latency), resultTable);
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.jitter),
					String.format(Locale.getDefault(), "%.2f ms", Float.parseFloat(result.jitter)), resultTable);
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.packet_loss),
					result.packet_lost + " packets", resultTable, true);
			ResultsUtils.createRowTwoColumns(getResources().getString(R.string.out_of_order),
					result.out_of_order + " packets", resultTable, true);
		}
	}

	private SSTResult getLastResult(){
		// Looks at the first campaign returned by getLastTenCampaigns and returns the final
		// element of its results collection.
		SSTResult lastResult = null;
		SSTCampaignManager manager = new SSTCampaignManager(context);
		List<SSTCampaign> campaigns = manager.getLastTenCampaigns();
		if (campaigns != null && !campaigns.isEmpty()) {
			ForeignCollection<SSTResult> coll = campaigns.get(0).results;
			// A finished campaign that has no OMC id yet is handed to the upload task each time
			// this runs.
			if(campaigns.get(0).omc_id == null)
				if(campaigns.get(0).finished){
					new UploadCampaignTask().execute(campaigns.get(0));
				}
			if (coll != null) {
				for (SSTResult aColl : coll) {
					lastResult = aColl;
				}
			}
		}
		// While the database has no result yet, the in-memory result set by setCurrentResult is
		// shown; once a stored result exists, the in-memory one is dropped.
		if(lastResult == null && currentResult != null){
			lastResult = currentResult;
		} else {
			currentResult = null;
		}
		return lastResult;
	}

	private Animation animateMarker() {
		// Fades from opaque to transparent in 500 ms and reverses forever, so the marker blinks.
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.setStartOffset(20);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);
		return animation;
	}

	private void displayResultInfo() {
		// Rebuilds the result table from scratch each call; removeAllViews keeps repeated calls
		// from stacking duplicate rows. Rows are added in the order signal, UDP, then TCP.
		lastResult = getLastResult();

		if (lastResult == null) {
			result_info.setVisibility(View.VISIBLE);
			date.setVisibility(View.GONE);
		} else {
			result_info.setVisibility(View.GONE);

			resultTable.setVisibility(View.VISIBLE);
			resultTable.removeAllViews();

			statusUploaded.setVisibility(View.VISIBLE);
			displaySignalInfo(lastResult);
			displayUdpInfo(lastResult);
			displayTcpInfo(lastResult);

			if (lastResult.upload_status) {
				statusUploaded.setImageResource(R.drawable.ic_uploaded);
			} else {
				statusUploaded.setImageResource(R.drawable.ic_uploadedf);
			}

			if (lastResult.has_location) {
				getAddressFromLatLong(lastResult.latitude, lastResult.longitude);
			} else {
				// Without a location, the blinking finding marker is shown only while a test runs;
				// otherwise both address areas are hidden.
				if (MainActivity.isSSTRunning) {
					addressTable.setVisibility(View.GONE);
					locationFindingTable.setVisibility(View.VISIBLE);
					locationMarker.startAnimation(animateMarker());
				} else {
					addressTable.setVisibility(View.GONE);
					locationFindingTable.setVisibility(View.GONE);
				}
			}
		}
	}

	private String getStringValue(String key, int staticConfigResourceID) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns the preference value, falling back to the resource string, or "0" when that
		// resource does not exist; "0" turns the click limiter off.
		String defVal = "0";
		try {
			defVal = context.getResources().getString(staticConfigResourceID);
		}catch(Resources.NotFoundException e){

		}
		return prefs.getString(key, defVal);
	}
	/**
	 * Applies new limiter settings at runtime; null arguments leave the matching setting unchanged
	 * and a non-numeric value is logged and ignored.
	 */
	public static void changeStaticValues(String attempt, String window){
		if(attempt != null) {
			try{
				maxSstAttempts = Integer.parseInt(attempt);
				// Resizes the ring while keeping existing times. Growing from 3 to 5 copies slots
				// 0 to 2 and seeds slots 3 and 4 with old times; shrinking drops the tail and
				// resets an out-of-range index to 0. The seed uses the window in force before a
				// new one is applied below.
				if(clickedTime != null) {
					long temp[] = clickedTime.clone();
					clickedTime = new long[maxSstAttempts];
					for(int i = 0; i < maxSstAttempts; i++){
						if((temp.length > i)){
							clickedTime[i] = temp[i];
						} else {
							clickedTime[i] = System.currentTimeMillis() - (4 * sstAttemptsWindow);
						}
					}
					if(indx_click >= maxSstAttempts){
						indx_click = 0;
					}
				} else {
					// A freshly allocated ring holds zeros, and these also count as far in the
					// past.
					clickedTime = new long[maxSstAttempts];
				}
			}catch(NumberFormatException e){
				Log.e("SST", "Exception with parsing value using default values for maxSSTAttempts" + e.toString());
			}
		}
		if(window != null) {
			try {
				sstAttemptsWindow = TimeUnit.MINUTES.toMillis(Long.parseLong(window));
			}catch(NumberFormatException e){
				Log.e("SST", "Exception with parsing value using default values for sstAttemptsWindow" + e.toString());
			}
		}
	}

	private void runTestIfShould(){
		// An empty field is filled from Utils.getSubscriberId; if that is empty too, the test is
		// refused with a toast.
		String subscriberID = subscriberIDTextEdit.getText().toString();
		if(subscriberID.length() == 0){
			subscriberID = Utils.getSubscriberId(context);
			if(subscriberID.length() == 0){
				Toast.makeText(getActivity(), "Subscriber ID cannot be empty string.", Toast.LENGTH_SHORT).show();
				return;
			} else {
				subscriberIDTextEdit.setText(subscriberID);
			}
		}
		VNAPSScheduler vnapsScheduler = VNAPSScheduler.getInstance(MainActivity.singleton);
		// Checks run in a fixed order: MCC mismatch blocks unless allowed by option, Wi-Fi blocks
		// unless allowed by option, roaming asks for confirmation, and anything else starts the
		// test at once.
		if (!Utils.isMccMatch(context) && !VNAPSScheduler.getBooleanOption("enableVnapsNonMatchMccSubscriber", R.string.enableVnapsNonMatchMccSubscriber)) {
			Toast.makeText(getActivity(), "Test can't be started, no MccMatch", Toast.LENGTH_LONG).show();
		}else if(vnapsScheduler.isConnectedWifi() && !VNAPSScheduler.getBooleanOption("enableVnapsWifiSubscriber", R.string.enableVnapsWifiSubscriber)){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.singleton);
			alertDialogBuilder.setTitle("WiFi connection");
			alertDialogBuilder.setMessage("Your device is currently on WiFi. Please disconnect before the self-test can be executed.").setCancelable(false).setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}else if(vnapsScheduler.isRoaming()){
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.singleton);
			alertDialogBuilder.setTitle("Roaming");
			alertDialogBuilder.setMessage("You are currently roaming and data charges may apply.").setCancelable(false).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).setNegativeButton("Continue", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					runTest();
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		}else {
			runTest();
		}
	}

	/**
	 * Called from outside the fragment; the stored value is shown only when a result carries no
	 * cell collections.
	 */
	public static void setDbmValue(int dbmValue, boolean isLteValue){
		resultDbm = dbmValue;
		isLte = isLteValue;
	}

	public static SSTResult getCurrentResult(){
		// Never returns null; callers get a new empty SSTResult when no in-memory result is set.
		return (currentResult != null) ? currentResult : new SSTResult();
	}
	public static void setCurrentResult(SSTResult result){
		currentResult = result;
		final SelfTestFragment frag = isSSTScreenEnable();
		if(frag != null) {
			// Posts to the UI thread because callers may run off it; nothing is drawn when the
			// screen is not showing.
			MainActivity.singleton.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					frag.displayResultInfo();
				}
			});
		}
	}
	/**
	 * When the newest campaign ended with no results, the click that started it is rolled back.
	 * The index steps back one slot with wrap-around, the slot regains its earlier time, and
	 * testing is re-enabled, so a failed run does not count toward the limit.
	 */
	public static void testError(String error){
		List<SSTCampaign> campaigns = getLastTenCampaign();
		if (campaigns != null && !campaigns.isEmpty()) {
			SSTCampaign campaign = campaigns.get(0);
			campaign.error_during_test = error;
			ForeignCollection<SSTResult> coll = campaign.results;
			// The error text is assigned to the campaign object here and not saved through the
			// manager in this method.
			if(coll.size() == 0){
				if(maxSstAttempts != 0 && sstAttemptsWindow != 0) {
					if(indx_click > 0){
						indx_click--;
					}else{
						indx_click = maxSstAttempts - 1;
					}
					clickedTime[indx_click] = lastTime;
				}
				isTestEnable = true;
			}
		}
	}

	private static List<SSTCampaign> getLastTenCampaign(){
		SSTCampaignManager manager = new SSTCampaignManager(MainActivity.singleton);
		return manager.getLastTenCampaigns();
	}

	private class UploadCampaignTask extends AsyncTask<SSTCampaign, Void, Boolean> {
		private OMCException error;

		@Override
		protected Boolean doInBackground(SSTCampaign... params) {
			// Uploads only campaigns that are ready. After the upload, the updated campaign is
			// saved; the finally block retries failed points whether or not the upload threw. Only
			// an OMCException yields false.
			if(campaignReadyToUpload(params[0])){
				try {
					OMCManager.getInstance(context).uploadSSTCampaign(params[0]);
					SSTCampaignManager manager = new SSTCampaignManager(context);
					manager.updateCampaign(params[0]);
				} catch (OMCException e) {
					Log.e("OMCManager", "Error while synchronizing with OMC.", e);
					error = e;
					return false;
				} finally {
					VNAPSUploader vnapsUploader = new VNAPSUploader(context);
					vnapsUploader.uploadFailedPoints();
				}
			}
			return true;
		}

		private boolean campaignReadyToUpload(SSTCampaign campaign){
			List<SSTResult> campaignResults = new ArrayList<>(campaign.results);
			// Ready means no results at all, or a first result that has a location.
			return (campaignResults.size() <= 0 || (campaignResults.size() > 0 && campaignResults.get(0).has_location));
		}
	}

	private void runTest() {
		// Status and flags are set before the campaign is created, so display() treats the test as
		// running from this point.
		startButton.setEnabled(false);

		MainActivity.wasSSTRun = true;
		MainActivity.isSSTRunning = true;

		campaignStatus.setText("Test is running");
		STATUS_STRING = "Test is running";

		// Clears the static Wi-Fi value so the next result does not show the previous run's
		// network.
		wifiInfo = null;
		resultTable.setVisibility(View.GONE);
		result_info.setVisibility(View.VISIBLE);
		date.setVisibility(View.GONE);
		addressTable.setVisibility(View.GONE);
		locationFindingTable.setVisibility(View.GONE);
		statusUploaded.setVisibility(View.INVISIBLE);
		mode.setVisibility(View.INVISIBLE);

		lastResult = getLastResult();
		// A finished earlier result without location is uploaded with placeholder coordinates
		// before the new test starts.
		if(resultFinishedWithoutLocation(lastResult)){
			uploadPointWithoutLoc(lastResult);
		}
		SSTCampaign campaign = new SSTCampaign("SST-" + Utils.getSubscriberId(context));
		SSTCampaignManager manager = new SSTCampaignManager(context);
		// The campaign id handed to executeSST is read only after createSSTCampaign has stored the
		// campaign.
		manager.createSSTCampaign(campaign);

		VNAPSScheduler.getInstance(context).executeSST(campaign.id);
	}

	private void uploadPointWithoutLoc(SSTResult result){
		SSTCampaign lastCampaign = result.campaign;
		if(lastCampaign != null) {
			SSTCampaignManager manager = new SSTCampaignManager(context);
			// Marks the location as manual and sets zero coordinates with has_location true. This
			// makes campaignReadyToUpload pass, so the upload task sends the campaign.
			lastCampaign.manual_location = 1;
			result.latitude = 0.0d;
			result.longitude = 0.0d;
			result.has_location = true;

			String resultWithLocation = ResultsUtils.addLocationToJson(lastResult.fullJSON, 0.0d, 0.0d);
			// The JSON is replaced only when addLocationToJson returns a value; otherwise the old
			// JSON is kept.
			if(resultWithLocation != null){
				lastResult.fullJSON = resultWithLocation;
			}
			manager.updateSSTResult(result);
			manager.updateCampaign(lastCampaign);
			new UploadCampaignTask().execute(lastCampaign);
		}
	}

	private void changeDisplayedStatus(){
		MainActivity.singleton.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				campaignStatus.setText(STATUS_STRING);
			}
		});
	}

	public static void changeStatusString(String status, VNAPSScheduler.VNAPSAction action) {
		// Only SST actions, or a null action, change the status, so other scheduler actions leave
		// this screen's text alone.
		if (action == null || action instanceof VNAPSScheduler.VNAPSSSTAction) {
			STATUS_STRING = status;
			Log.i("SST-bars", "Status changed to: " + status);

			final SelfTestFragment frag = isSSTScreenEnable();
			if (frag != null) {
				frag.changeDisplayedStatus();
			}
		}
	}

	public static void changeProgressBars(final boolean isShown, final boolean show, final int progress, final int max, final boolean setTimer) {
		SET_TIMER = setTimer;
		MAX = max;
		DISPLAY_PROGRESS = show;
		// While a timer drives the bar, PROGRESS is left to the timer's ticks, so an external
		// value does not overwrite it.
		if (!setTimer){
			PROGRESS = progress;
		}
		final SelfTestFragment frag = isSSTScreenEnable();
		if(frag != null) {
			MainActivity.singleton.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (show) frag.showProgress(isShown, progress, max, setTimer);
					else frag.hideProgress();
				}
			});
		}
	}

	private void showProgress(final boolean isShown, final int byteProgress, final int max, final boolean setTimer){
		// isShown false means the bar must be set up. With setTimer it animates over time: max
		// 10000 and progress 2000 start an 8000 ms countdown, and with 3000 ms remaining the bar
		// reads 7000.
		if (!isShown) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(max);
			progressBar.setProgress(byteProgress);
			if (setTimer) {
				timer = new CountDownTimer(max - byteProgress, 1) {
					public void onTick(long millisUntilFinished) {
						int processed = (int) (max - millisUntilFinished);
						progressBar.setProgress(processed);
						// Kept in the static field so display() can resume the bar at the same
						// point after the view is recreated.
						PROGRESS = processed;
					}

					public void onFinish() {
					}
				};
				timer.start();
			}
		}
		// A plain progress update stops any running timer and re-runs setup once with the new
		// values; the recursion ends because the timer is now null.
		if (!setTimer){
			if (timer != null) {
				timer.cancel();
				timer = null;
				showProgress(false, byteProgress, max, setTimer);
			}
			progressBar.setProgress(byteProgress);
		}
	}

	private void hideProgress(){
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
		// Clears the replay state so a later display() does not bring the bar back.
		DISPLAY_PROGRESS = false;
		MAX = 0;
		PROGRESS = 0;
		SET_TIMER = false;
		progressBar.setVisibility(View.GONE);
	}
	/**
	 * Returns this fragment only when MainActivity exists, the top activity of the running task is
	 * MainActivity, and content_frame holds a SelfTestFragment; otherwise returns null. Static
	 * callbacks skip UI work on null.
	 */
	public static SelfTestFragment isSSTScreenEnable () {
		Fragment frag;
		if(MainActivity.singleton != null) {
			ActivityManager am = (ActivityManager) (MainActivity.singleton).getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			frag = (MainActivity.singleton).getSupportFragmentManager().findFragmentById(R.id.content_frame);

			if ((taskInfo.get(0).topActivity.getClassName().equals("com.zalvora.notificationclient.MainActivity")) && frag instanceof SelfTestFragment) {
				return (SelfTestFragment) frag;
			}
		}
		return null;
	}

	public static void displayDialogForRequestLocation(){
		// Skipped when the activity is gone or finishing, so no dialog is attached to a dead
		// window.
		if(MainActivity.singleton != null && !MainActivity.singleton.isFinishing()) {
			MainActivity.singleton.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ManualLocationDialog manualLocationDialog = new ManualLocationDialog(MainActivity.singleton);
					manualLocationDialog.show();
				}
			});
		}
	}
	private  void getAddressFromLatLong(double lat, double lon){
		// Replaces any earlier address rows, shows the address table and hides the finding marker.
		addressTable.removeAllViews();
		addressTable.setVisibility(View.VISIBLE);
		locationFindingTable.setVisibility(View.GONE);

		ResultsUtils.displayAddress(context, lat, lon, addressTable, true);
	}

	private void displayMap(){
		lastResult = getLastResult();
		ClosestAddressMap closestAddress = ClosestAddressMap.getInstance(lastResult.latitude, lastResult.longitude);
		FragmentTransaction transaction = (MainActivity.singleton).getSupportFragmentManager().beginTransaction();
		// Added to the back stack so Back returns to this screen.
		transaction.replace(R.id.content_frame, closestAddress);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	/**
	 * Sets the Wi-Fi value the next redraw shows when the result has no Wi-Fi entry of its own.
	 */
	public static void setWifiInfo(WifiInfoDatabase wifiInfoDatabase) {
		wifiInfo = wifiInfoDatabase;
	}
}
