package com.zalvora.notificationclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NotificationStateReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NLog.d(context,"Notification State Receiver action: " + intent.getAction());
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) == true)
        {
            NLog.d(context,"Notification State is connectivity action");
            // If the extra is absent, the default of true treats the device as disconnected.
            boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            Intent serviceIntent = new Intent(context, NotificationSyncService.class);
            serviceIntent.putExtra("isDisconnected",noConn);
            // shouldReconnect is always true here. Only isDisconnected carries the connectivity
            // state.
            serviceIntent.putExtra("shouldReconnect",true);
            context.startService(serviceIntent);
        }
    }
}
