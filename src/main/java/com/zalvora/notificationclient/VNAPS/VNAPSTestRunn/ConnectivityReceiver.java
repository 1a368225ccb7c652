/*
 * Reacts to a broadcast by restarting, on a background thread, the upload of campaigns and points
 * that failed earlier, but only when the main activity singleton exists, the device has a
 * connected network and the sync scheduler allows it. A static flag is set before the thread
 * starts and cleared when it ends, so a second broadcast does not start an overlapping reupload.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;

public class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * True while a reupload thread is running; static, so it spans receiver instances.
     */
    private static boolean repeated = false;
    private Context context;
    private VNAPSUploader uploader;



    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;
        if(readyToReupload(context)) {
            // carry on uploading whatever campaigns and points failed to upload earlier
            repeated = true;
            Thread thread = new Thread() {
                @Override
                public void run() {
                    reupload();
                    repeated = false;
                }
            };
            thread.start();

        }
    }

    private boolean readyToReupload(Context context){
        if(repeated
                || MainActivity.singleton == null
                || !isNetworkConnection()
                || !NotificationSyncService.shouldRunScheduler(context))
            return false;
        else
            return true;
    }
    private void reupload(){
        // Each run uses a new Thread, so prepare is called once per thread; a second call on the
        // same thread would throw.
        Looper.prepare();
        VNAPSScheduler.getInstance(context).reuploadCampaigns();
        if(uploader == null) uploader = new VNAPSUploader(context);
        uploader.uploadFailedPoints();
    }

    private boolean isNetworkConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return (cm != null) && (cm.getActiveNetworkInfo() != null)
                && cm.getActiveNetworkInfo().isConnected();
    }
}
