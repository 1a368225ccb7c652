package com.zalvora.notificationclient;

import android.content.Context;

/**
 * Logs under one tag. When the enableRemoteTelemetry resource is 1, every level also sends the
 * same message through TelemetrySender.
 */
public class NLog
{
    private static String LOG_TYPE = "NotificationClient";

    private static boolean remoteTelemetryEnabled(Context c)
    {
        // Any value other than 1 disables telemetry. A non-numeric resource makes every logging
        // call throw NumberFormatException.
        return (Integer.parseInt(c.getString(R.string.enableRemoteTelemetry)) == 1);
    }

    private static void sendInfoTelemetry(Context c, String message)
    {
        if (remoteTelemetryEnabled(c))
        {
            TelemetrySender ts = new TelemetrySender(c);
            ts.send(message);
        }
    }

    public static void d(Context c, String message)
    {
        Log.d(LOG_TYPE,message);
        sendInfoTelemetry(c, message);
    }

    public static void w(Context c, String message)
    {
        Log.w(LOG_TYPE, message);
        sendInfoTelemetry(c, message);
    }

    public static void e(Context c, String message)
    {
        Log.e(LOG_TYPE,message);
        sendInfoTelemetry(c, message);
    }
}
