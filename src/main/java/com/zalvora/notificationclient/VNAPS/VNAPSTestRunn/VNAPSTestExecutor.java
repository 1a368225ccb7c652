/*
 * Runs a scheduled VNAPS test when its broadcast arrives. The intent's "action_id" extra, which
 * defaults to -1 when absent, is looked up in the scheduler's static action map, and the matching
 * action is executed inside onReceive; an unknown id is logged as an error.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvora.notificationclient.Log;

public class VNAPSTestExecutor extends BroadcastReceiver {
    public VNAPSTestExecutor() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int action_id = intent.getIntExtra("action_id", -1);
        Log.d("VNAPS-EXEC", "Executing VNAPS test " + action_id);
        Log.d("VNAPS-EXEC", "Action map size: " + VNAPSScheduler.action_map.size());
        VNAPSScheduler.VNAPSAction action = VNAPSScheduler.action_map.get(action_id);
        if(action != null){
            Log.d("VNAPS-EXEC", "Action: " + action);
            action.execute();
        }
        else {
            Log.e("VNAPS-EXEC", "Action: null for action_id " + action_id);
        }
    }
}
