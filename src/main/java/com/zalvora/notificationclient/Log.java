package com.zalvora.notificationclient;

import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Same signatures as android.util.Log. Each call first builds an entry for the remote collector,
 * then writes locally; the remote_log_level resource decides whether the entry is sent.
 */
public class Log {
    private static String android_id = null;

    public static void sendJSONToRemoteLogCatcher( final JSONObject o ) {
        // Looked up on first send. If the lookup throws, the id stays null and is tried again on
        // the next send.
        if( android_id == null ) {
            try {
                // Depends on MainActivity.singleton being set; otherwise the exception is
                // swallowed.
                android_id = Settings.Secure.getString(MainActivity.singleton.context.getContentResolver(), 
                        Settings.Secure.ANDROID_ID);
            } catch (Exception except) {
            }
        }
        // Each entry gets its own thread, so the caller never waits on the network. Failures are
        // reported only through android.util.Log, never this class, so a failed upload cannot
        // queue another upload.
        Thread upload_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(REMOTE_LOG_URL);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    try
                    {
                        urlConnection.setReadTimeout(10000);
                        urlConnection.setConnectTimeout(15000);
                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);

                        try {
                            // o is filled in on the upload thread, so the caller should not use it
                            // after passing it in.
                            o.put( "android_id", (android_id == null) ? "null" : android_id);
                            try {
                                // Telephony details are optional; any failure only drops the
                                // "network" field.
                                final TelephonyManager tm = (TelephonyManager) MainActivity.singleton.getSystemService(MainActivity.singleton.TELEPHONY_SERVICE);
                                JSONObject network_object = new JSONObject();
                                network_object.put("network_operator", tm.getNetworkOperator() );
                                network_object.put("sim_operator", tm.getSimOperator() );
                                network_object.put("network_operator_name", tm.getNetworkOperatorName() );
                                network_object.put("sim_operator_name", tm.getSimOperatorName() );
                                o.put( "network", network_object );
                            } catch (Exception except) {
                            }
                            JSONObject device_info = new JSONObject();

                            // Android SDK/OS version
                            device_info.put( "sdk_version", Build.VERSION.SDK_INT );
                            device_info.put( "brand", Build.BRAND );
                            device_info.put( "cpu_abi", Build.CPU_ABI );
                            device_info.put( "cpu_abi2", Build.CPU_ABI2 );
                            device_info.put( "device", Build.DEVICE );
                            device_info.put( "hardware", Build.HARDWARE );
                            device_info.put( "manufacturer", Build.MANUFACTURER );
                            device_info.put( "model", Build.MODEL );
                            device_info.put( "product", Build.PRODUCT );

                            // Build.getRadioVersion() exists from API 14; earlier versions read
                            // the Build.RADIO field.
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
                                device_info.put( "radio", Build.getRadioVersion() );
                            } else {
                                device_info.put( "radio", Build.RADIO );
                            }
                            o.put( "device", device_info );
                            OutputStream os = urlConnection.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write( o.toString() );
                            writer.flush();
                            writer.close();
                            os.close();
                            // Drain the return so the connection doesn't stay open
                            InputStream s = urlConnection.getInputStream();
                            byte [] buffer = new byte [ 4096 ];
                            while( true ) {
                                int rc = s.read(buffer);
                                if( rc == -1 ) {
                                    break;
                                }
                            }
                        } catch( JSONException e ) {
                            android.util.Log.e( "VLOG", "JSON Exception while uploading to the logging server" );
                        } catch( Exception e ) {
                            android.util.Log.e( "VLOG", "Error uploading entry to the logging server", e );
                        }

                        urlConnection.connect();
                    } finally {
                        // Runs even when writing or reading fails, so the connection is always
                        // released.
                        urlConnection.disconnect();
                    }
                }
                catch (IOException e) {
                    android.util.Log.e("VLOG", "IO Exception while uploading results to the logging server");
                }
                catch (Exception ex) {
                    android.util.Log.e("VLOG", "Error uploading results to the logging server", ex );
                }
            }});
            upload_thread.start();
    }
    
    /**
     * -1 means not read yet. The value comes from R.string.remote_log_level on first use. If
     * parsing fails it stays -1, nothing is sent, and it is read again on the next call.
     */
    private static int log_level        = -1;
    private static String REMOTE_LOG_URL = "http://devlog01.example:8435/api/log";
    private static long sequence_id      = 0;

    /**
     * log_level 0 or less disables remote logging. 1 sends errors, 2 adds warn, 3 adds info, 4
     * adds verbose, 5 adds debug. For example, 3 sends error, warn and info. The tag is not
     * included in the JSON.
     */
    private static void logToRemote( final String level, final String tag, final String msg, final JSONArray stack_trace ) {

        if( log_level == -1 ) {
            try {
                log_level = Integer.parseInt( MainActivity.singleton.context.getResources().getString(R.string.remote_log_level));
            } catch (Exception except) {
            }
        }
        if( log_level <= 0 ) {
            return;
        }
        if( level.equals( "debug" ) && (log_level < 5) ) {
            return;
        }
        if( level.equals( "verbose" ) && (log_level < 4) ) {
            return;
        }
        if( level.equals( "info" ) && (log_level < 3) ) {
            return;
        }
        if( level.equals( "warn" ) && (log_level < 2) ) {
            return;
        }
        if( level.equals( "error" ) && (log_level < 1) ) {
            return;
        }
        JSONObject o = new JSONObject();
        try {
            // Counts only entries that pass the level filter; it restarts at 0 in each process.
            synchronized (Log.class) { o.put( "sequence_id", sequence_id++); }
            o.put( "level", level );
            o.put( "log", msg );
            o.put( "stack", stack_trace );
        } catch( JSONException e ) {
            return;
        }
        sendJSONToRemoteLogCatcher(o);
    }

    /**
     * Drops frames whose text contains this class's name, so the trace starts at the caller. The
     * test is a substring match, so it also drops any class in this package whose name starts with
     * "Log".
     */
    private static JSONArray getStackTraceStrings( Throwable tr )
    {
        StackTraceElement[] elts = tr.getStackTrace();
        JSONArray ret = new JSONArray();
        for ( StackTraceElement elt : elts ) {
            String str = elt.toString();
            if ( !str.contains( "com.zalvora.notificationclient.Log" ) ) {
                ret.put( str );
            }
        }
        return ret;
    }

    private static void logToRemote( final String level, final String tag, final String msg, final Throwable tr ) {
        JSONArray arr = getStackTraceStrings(tr);
        logToRemote( level, tag, msg, arr );
    }

    private static void logToRemote( final String level, final String tag, final String msg ) {
        // Created only to capture the current stack; it is never thrown.
        Throwable tr = new Exception();
        JSONArray arr = getStackTraceStrings(tr);
        logToRemote( level, tag, msg, arr );
    }
    /**
     * Send a {@link android.util.Log#DEBUG} log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {
        logToRemote( "debug", tag, msg );
        return android.util.Log.d( tag, msg );
    }

    /**
     * Send a {@link android.util.Log#DEBUG} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int d(String tag, String msg, Throwable tr) {
        logToRemote( "debug", tag, msg, tr );
        return android.util.Log.d( tag, msg, tr );
    }

    /**
     * Send an {@link android.util.Log#ERROR} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int e(String tag, String msg) {
        logToRemote( "error", tag, msg );
        return android.util.Log.e( tag, msg );
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int e(String tag, String msg, Throwable tr) {
        logToRemote( "error", tag, msg, tr );
        return android.util.Log.e( tag, msg, tr );
    }

    /**
     * Send an {@link android.util.Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int i(String tag, String msg) {
        logToRemote( "info", tag, msg );
        return android.util.Log.i( tag, msg );
    }

    /**
     * Send a {@link android.util.Log#INFO} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int i(String tag, String msg, Throwable tr) {
        logToRemote( "info", tag, msg, tr );
        return android.util.Log.i( tag, msg, tr  );
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int v(String tag, String msg) {
        logToRemote( "verbose", tag, msg );
        return android.util.Log.v( tag, msg );
    }

    /**
     * Send a {@link android.util.Log#VERBOSE} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int v(String tag, String msg, Throwable tr) {
        logToRemote( "verbose", tag, msg, tr );
        return android.util.Log.v( tag, msg, tr  );
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
        logToRemote( "warn", tag, msg );
        return android.util.Log.w( tag, msg );
    }

    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param tr An exception to log
     */
    public static int w(String tag, String msg, Throwable tr) {
        logToRemote( "warn", tag, msg, tr );
        return android.util.Log.w( tag, msg, tr  );
    }

    /*
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param tr An exception to log
     */
    public static int w(String tag, Throwable tr) {
        // Sent with an empty message.
        logToRemote( "warn", tag, "", tr );
        return android.util.Log.w( tag, tr );
    }
}
