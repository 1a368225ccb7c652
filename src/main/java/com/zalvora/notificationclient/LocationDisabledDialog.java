/*
 * Activity that exists only to show an alert saying location services are off, with three buttons
 * that each end the activity: open the system location settings, dismiss, or dismiss and store a
 * flag in the default shared preferences.
 */
package com.zalvora.notificationclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class LocationDisabledDialog extends Activity {

    /* This activity's own context, used by the button handlers */
    private Context c;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the activity itself, since inside the anonymous listeners this refers to the
        // listener, and getDefaultSharedPreferences needs a Context.
        c = this;
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        Bundle bundle = getIntent().getExtras();

        alertDialog.setTitle("Location Service is Disabled");
        alertDialog
                .setMessage("In order to provide you with emergency alerts based on your location you must enable some Location services. Select 'Settings' to open the location services settings and enable one of the location services options.");

        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Settings",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent gpsOptionsIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the system location source screen, then finishes so the alert
                        // activity is not left on the back stack behind it.
                        startActivity(gpsOptionsIntent);
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Dismiss",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the activity without writing any preference, leaving
                        // hideLocationDisabledWarning as it was.
                        finish();
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                "Dismiss Forever",
                new DialogInterface.OnClickListener() {
                    @SuppressLint("CommitPrefEdits")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
                        SharedPreferences.Editor edit = pref.edit();
                        // Sets hideLocationDisabledWarning to true; apply writes asynchronously,
                        // so the click handler does not block on disk before finish.
                        edit.putBoolean( "hideLocationDisabledWarning", true );
                        edit.apply();
                        finish();
                    }
                });
        alertDialog.show();
    }
}
