package com.zalvora.notificationclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts NotificationSyncService whenever this receiver fires.
 */
public class NotificationClientStartupIntentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        NLog.d(context,"OnStartup...");
        // The intent carries no extras.
        Intent serviceIntent = new Intent(context, NotificationSyncService.class);
        context.startService(serviceIntent);
    }
}
