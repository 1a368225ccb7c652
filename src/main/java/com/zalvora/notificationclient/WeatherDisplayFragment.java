/*
 * Shows a Google weather search for the device's zip code in a zoomable WebView with JavaScript
 * enabled, reloading it on every resume. Phone and email links on the page are handed to the
 * dialer and to a mail handler instead of loading inside the WebView. Creating the view also sets
 * up the "weather/default" ad slot when enabled and sends a page-visit counter to
 * NotificationSyncService.
 */
package com.zalvora.notificationclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.zalvora.vnelib.StatRequest;

public class WeatherDisplayFragment extends Fragment {
    /**
     * The WebView component which displays the weatherpage
     */
    public WebView webview;

    public WeatherDisplayFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        View weatherFragView = inflater.inflate(R.layout.weather, container, false);
        this.webview = (WebView) weatherFragView.findViewById(R.id.weather_webview);
        this.webview.getSettings().setJavaScriptEnabled(true);

        this.webview.getSettings().setBuiltInZoomControls(true);

        // Without this client, tel: and mailto: links would go through the WebView's default
        // handling instead of opening other apps.
        this.webview.setWebViewClient(new LinkableWebViewClient());

        // Get the zip code
        LocationHandler lh = new LocationHandler(this.getActivity());
        String zipActual = lh.getZipCode();
        // A missing zip code becomes empty, so the query is "weather+" on its own rather than
        // "weather+null".
        if(zipActual == null) {
            zipActual = "";
        }
        this.webview.loadUrl("https://www.google.com/search?q=weather+" + zipActual);

        // Initialize Ad
        RelativeLayout adLayout = (RelativeLayout) weatherFragView.findViewById(R.id.weather_adlayout);
        AdController ac = new AdController(this.getActivity());
        ac.load();
        if (ac.isEnabled("weather/default")) {
            Log.d("NotificationClient","Ad is enabled for weather/default");
        }
        if (ac.isTest("weather/default")) {
            Log.d("NotificationClient","Ad is test mode for weather/default");
        }
        Log.d("NotificationClient","Ad unit for default is: " + ac.getAdUnit("weather/default"));
        // The ad is loaded at most once per fragment instance, because adDisplay outlives the view
        // when onCreateView runs again.
        if (this.adDisplay == null && ac.isEnabled("weather/default")) {
            this.adDisplay = ac.loadAd(this.getActivity(), adLayout, "weather/default");
        }

        // Track the fact that this page was visited
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        // Each view creation counts one weather visit, with value 1 and count 0.
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId", StatRequest.C_APP_WEATHER_VISITED);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);
        this.getActivity().startService(serviceIntent);

        return weatherFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        //re-drawing webview.
        this.webview.reload();
    }

    /**
     * An ad if enabled
     */
    private AdView adDisplay;

    // Make phone and email links "just work"
    private class LinkableWebViewClient extends WebViewClient {
        /**
         * tel: links open the dialer with ACTION_DIAL and mailto: links use ACTION_VIEW, both
         * through ZalvoraUtil.startActivityIfHandled. Returning true stops the WebView from
         * loading them, and false lets it load every other URL itself.
         */
        @Override

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                ZalvoraUtil.startActivityIfHandled(getActivity(), intent);
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ZalvoraUtil.startActivityIfHandled(getActivity(), intent);
            } else {
                return false;
            }
            return true;
        }
    }
}
