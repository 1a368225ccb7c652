/*
 * Shows one alert's CAP page in a WebView with JavaScript enabled, reloading it on every resume.
 * setCapUri must be called before the fragment first creates its view. The URI is written to the
 * saved state and read back when the view is recreated from that state. Creating the view also
 * sets up the "alerts/detail" ad slot when enabled and sends a page-view counter to
 * NotificationSyncService.
 */
package com.zalvora.notificationclient.Alerts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.NotificationSyncService;
import com.zalvora.notificationclient.R;
import com.zalvora.vnelib.StatRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class AlertDetailsFragment extends Fragment {

    public WebView webview;
    private String capUri;
    public Map<String, Integer> sectionsBgColorMap = new LinkedHashMap<String, Integer>();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public AlertDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View alertDisplayFragView = inflater.inflate(R.layout.zalvora_alert_details_layout,
                container, false);

        this.webview = (WebView) alertDisplayFragView.findViewById(R.id.cap_webview);
        this.webview.getSettings().setJavaScriptEnabled(true);
        // setCapUri must be called before the view is created; capUri is kept in the saved state.
        if (savedInstanceState != null) {
            // The stored value wins after a recreation, and the current field is kept if the key
            // is absent.
            this.capUri = savedInstanceState.getString("capUri", this.capUri);
        }
        this.webview.loadUrl(this.capUri);

        // Initialize Ad
        RelativeLayout mainLayout = (RelativeLayout) alertDisplayFragView.findViewById(R.id.capdisplay_adlayout);
        AdController ac = new AdController(this.getActivity());
        ac.load();
        if (ac.isEnabled("alerts/detail")) {
            Log.d("","Ad is enabled for alerts/detail");
        }
        if (ac.isTest("alerts/detail")) {
            Log.d("NotificationClient","Ad is test mode for alerts/detail");
        }
        Log.d("NotificationClient","Ad unit for default is: " + ac.getAdUnit("alerts/detail"));
        // The ad is loaded at most once per fragment instance, because adDisplay outlives the view
        // when this method runs again.
        if (this.adDisplay == null && ac.isEnabled("alerts/detail")) {
            this.adDisplay = ac.loadAd(this.getActivity(), mainLayout, "alerts/detail");
        }

        // Track the fact that this page was visited
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId", StatRequest.C_APP_ALERTS_CAP_VIEWED);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);
        this.getActivity().startService(serviceIntent);

        return alertDisplayFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //re-drawing webview.
        this.webview.reload();
    }

    public void setCapUri(String newCapUri) {
        this.capUri = newCapUri;
    }

    public void setAlertType(String newAlertType) {
    }

    /**
     * An ad if enabled
     */
    private AdView adDisplay;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the URI so a recreated fragment can reload the same page without setCapUri being
        // called again.
        outState.putString("capUri", this.capUri);
    }
}
