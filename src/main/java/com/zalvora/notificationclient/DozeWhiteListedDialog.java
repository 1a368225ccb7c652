/*
 * An activity whose only content is an alert dialog asking the user to exempt the app from Doze
 * battery optimization. Settings opens the system request for this package. Dismiss just closes.
 * Dismiss Forever also saves a true flag under the key named by R.string.hideDozeWarning. Each of
 * the three buttons finishes the activity. TargetApi(23) matches the battery-optimization intent,
 * which exists from API 23 on.
 */
package com.zalvora.notificationclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

@TargetApi(23)
public class DozeWhiteListedDialog extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = "Android Doze Settings";
		String message = "   In order to provide you with continuous emergency alert coverage you must add this application to the Doze white list. \n   Select the 'Settings' button below to go directly to the Android Setting, and choose 'yes' when prompted. Note that the system dialog will warn you about possibly reduced battery life. \n   This application has been specifically designed to minimize battery usage when idle while still being able to receive alerts. ";
		String settings = "Settings";
		String dismiss = "Dismiss";
		String dismissForeverLabel = "Dismiss Forever";

		// Positive, neutral and negative buttons map to Settings, Dismiss and Dismiss Forever.
		AlertDialog alertDialog = createAlert(title, message, settings, dismiss, dismissForeverLabel);
		alertDialog.show();
	}

	private AlertDialog createAlert(String title, String message, String settings, String dismiss, final String dismissForeverLabel) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setIcon(R.drawable.ic_launcher);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, settings, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				whiteListApp();
				// finish runs after the settings request starts, so this activity does not stay
				// behind once the user returns.
				finish();
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, dismiss, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// Inside the listener, this refers to the listener itself, so the activity is captured
		// here for dismissForever.
		final Activity activity = this;
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, dismissForeverLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dismissForever(activity);
				finish();
			}
		});
		return alertDialog;
	}

	private void dismissForever(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		// The preference key comes from a string resource, so any code that reads the flag must
		// use the same resource.
		edit.putBoolean(context.getResources().getString(R.string.hideDozeWarning), true);
		edit.apply();
	}

	private void whiteListApp() {
		Intent intent = new Intent();
		String packageName = getPackageName();
		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		// The "package:" URI tells the system which app the exemption request is for.
		intent.setData(Uri.parse("package:" + packageName));
		startActivity(intent);
	}
}
