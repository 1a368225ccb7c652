package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvora.notificationclient.Log;

/**
 * Woken by the alarm VNAPSScheduler arms at the end of a field-test window, to schedule the next
 * window of campaign "id" from "start".
 */
public class VNAPSFTScheduler extends BroadcastReceiver {
    public VNAPSFTScheduler() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", -1);
        long start = intent.getLongExtra("start", -1);
        Log.d("VNAPS-SCHED", "FT scheduler for campaign " + id + " just woke up.");
        // If no scheduler singleton exists yet, the broadcast is dropped.
        if(VNAPSScheduler.singleton != null)
            VNAPSScheduler.singleton.executeFTandReschedule(id, start);
    }
}
