package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import org.json.JSONObject;

/*
Simple interface that all speedtests must implement.
 */
interface SpeedTest{
    JSONObject getResult();
    void runTest();
    void notifyTestStart();
    void notifyTestProgress();
    void notifyTestEnd();
}
