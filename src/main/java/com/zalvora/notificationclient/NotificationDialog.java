package com.zalvora.notificationclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class NotificationDialog extends Activity
{
    private Context c;

    /**
     * Dialog that also sends a stop request for alert audio when a volume key is pressed.
     */
    public class PopupDialog extends AlertDialog
    {
        private Context c;

        public PopupDialog(Context c)
        {
            super(c);
            this.c = c;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
            // Default handling runs first. The event is then always consumed, so no key reaches
            // the activity behind.
            super.onKeyDown(keyCode, event);
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            {
                // Both volume keys send the "mediaStop" extra to the sync service.
                Intent stopAudioIntent = new Intent(c, NotificationSyncService.class);
                stopAudioIntent.putExtra("mediaStop","");
                c.startService(stopAudioIntent);
            }

            // Consume event
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        c = this;
        final PopupDialog alertDialog = new PopupDialog(this);

        // Expects alertText and alertType extras. An intent with no extras makes getExtras return
        // null and this throws.
        Bundle mapBundle = getIntent().getExtras();
        String alertText = mapBundle.getString("alertText");
        String alertType = mapBundle.getString("alertType");

        alertDialog.setTitle(alertType);
        alertDialog.setMessage(alertText);
        alertDialog.setIcon(R.drawable.ic_launcher);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Show Alert",
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Dismiss all notifications
                    NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                    // cancelAll clears every notification from this app, not only the one for this
                    // alert.
                    nm.cancelAll();

                    // Go right to the alert list
                    Intent alistIntent = new Intent(c, MainActivity.class);
                    // CLEAR_TOP removes activities above an existing MainActivity instead of
                    // stacking another copy.
                    alistIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // "alert" selects the alert list as the starting fragment.
                    alistIntent.putExtra("starting-fragment","alert");
                    startActivity(alistIntent);
                    finish();
                }
            }
        );

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Dismiss",
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        Intent stopAudioIntent = new Intent(c, NotificationSyncService.class);
                        stopAudioIntent.putExtra("mediaStop","");
                        startService(stopAudioIntent);
                        finish();
                    }
                    catch (NullPointerException npe){}
                }
            }
        );
        alertDialog.show();
    }
}
