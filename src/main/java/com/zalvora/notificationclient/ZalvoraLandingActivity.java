package com.zalvora.notificationclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;

import com.zalvora.notificationclient.Database.Alerts.MessageProcessor;

public class ZalvoraLandingActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.zalvora_landing_screen_layout);
        // Uses the same path as returning from the agreement screen, so the first launch and every
        // return share one check.
        onActivityResult(0,0,null);
    }

    @Override
    protected void onActivityResult(int rq, int result, Intent data)
    {
        Intent serviceIntent = new Intent(getBaseContext(),NotificationSyncService.class);
        startService(serviceIntent);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Until agreementAccepted is true, the agreement screen opens again each time it returns.
        if (sp.getBoolean("agreementAccepted", false) == false)
        {
            Intent agreementWindow = new Intent(this,LicenseAgreement.class);
            startActivityForResult(agreementWindow,0);
        }
        else
        {
            postLicenseAgreement();
        }
    }

    private void postLicenseAgreement()
    {
        final Activity activity = this;
        Handler splashHandler = new Handler();
        // Delay in milliseconds from resources. An enableSplashscreen value below 1 forces it to
        // 0.
        int splashScreenTimeout = Integer.parseInt(getString(R.string.splashScreenDelay));
        if (Integer.parseInt(getString(R.string.enableSplashscreen)) < 1)
        {
            splashScreenTimeout = 0;
        }

        // Developer setting that skips the splash screen delay.
        boolean devSplashEnabled = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("devSplashEnable",true);
        // The default of true keeps the delay unless the setting is stored as false.
        if (devSplashEnabled == false)
        {
            splashScreenTimeout = 0;
        }

        splashHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    MessageProcessor mp = new MessageProcessor(activity);
                    // Expired messages are removed before the next screen starts.
                    mp.expireMessages();

                    Intent nextToLandingActivity = new Intent();
                    nextToLandingActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // devModeEnable is read as the string "1" and devMainEnable as a boolean; both
                    // must be set.
                    if (sp.getString("devModeEnable","0").equals("1") && sp.getBoolean("devMainEnable",false))
                    {
                        nextToLandingActivity.setClass(activity,MainActivity.class);
                    }
                    else if (sp.contains("enableMainScreen"))
                    {
                        if (sp.getString("enableMainScreen","0").equals("1"))
                        {
                            nextToLandingActivity.setClass(activity, MainActivity.class);
                        }
                        else
                        {
                            nextToLandingActivity.setClass(activity, MainActivity.class);
                        }
                    }
                    else
                    {
                        int boolVal = Integer.parseInt(getApplicationContext().getString(R.string.enableMainScreen));
                        if (boolVal != 0)
                        {
                            nextToLandingActivity.setClass(activity, MainActivity.class);
                        }
                        else
                        {
                            nextToLandingActivity.setClass(activity, MainActivity.class);
                        }
                    }

                    // The first launch opens on the about fragment and records that it was seen,
                    // so later launches skip it.
                    if (sp.getBoolean("introAlreadyViewed",false) == false)
                    {
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putBoolean("introAlreadyViewed",true);
                        edit.apply();
                        nextToLandingActivity.putExtra("starting-fragment","about");
                    }
                    startActivity(nextToLandingActivity);
                    // Finishing removes the landing screen from the back stack.
                    finish();
                }
            }
        }, splashScreenTimeout);
    }
}
