/*
 * Wakes on a broadcast and passes the intent's "which" extra to the scheduler singleton to run
 * that global schedule and reschedule it; if no singleton exists, the wake-up is only logged.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvora.notificationclient.Log;

public class VNAPSGlobalScheduler extends BroadcastReceiver {
    public VNAPSGlobalScheduler() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String which = intent.getStringExtra("which");
        Log.d("VNAPS-SCHED", "Global " + which + " scheduler just woke up.");
        if(VNAPSScheduler.singleton != null)
            VNAPSScheduler.singleton.executeGlobalScheduleAndReschedule(which);
    }
}
