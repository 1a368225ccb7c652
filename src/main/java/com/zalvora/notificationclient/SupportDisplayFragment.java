package com.zalvora.notificationclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.zalvora.vnelib.StatRequest;

public class SupportDisplayFragment extends Fragment {
    public WebView webview;
    private AdView adDisplay;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View supportFragView = inflater.inflate(R.layout.support, container, false);
        webview = (WebView) supportFragView.findViewById(R.id.support_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new LinkableWebViewClient());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty stored URL counts as missing and falls back to the error page.
        if (prefs.contains("support_url") && prefs.getString("support_url","").equals("") == false)
        {
            // The key is known to exist here, so this default is not used.
            webview.loadUrl(prefs.getString("support_url",getString(R.string.support_error_page)));
        }
        else
        {
            webview.loadUrl(getString(R.string.support_error_page));
        }

        //Associate page with Ad, if there is one
        RelativeLayout mainLayout = (RelativeLayout) supportFragView.findViewById(R.id.support_mainlayout);
        AdController ac = new AdController(getActivity());
        ac.load();
        // These checks and the unit lookup only log. Loading depends on the isEnabled test below.
        if (ac.isEnabled("support/default"))
        {
            Log.d("NotificationClient","Ad is enabled for support/default");
        }
        if (ac.isTest("support/default"))
        {
            Log.d("NotificationClient","Ad is test mode for support/default");
        }
        Log.d("NotificationClient","Ad unit for default is: " + ac.getAdUnit("support/default"));
        // The ad loads at most once per fragment instance, even when the view is recreated.
        if (adDisplay == null && ac.isEnabled("support/default"))
        {
            adDisplay = ac.loadAd(getActivity(), mainLayout, "support/default");
        }

        // Initiate stats capture through the sync service so it is done in the background.
        Intent serviceIntent = new Intent(MainActivity.singleton,NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId",StatRequest.C_APP_SUPPORT_VISITED);
        // Counter stat sends value 1 and count 0 each time the view is created.
        serviceIntent.putExtra("statValue",1L);
        serviceIntent.putExtra("statCount",0L);
        getActivity().startService(serviceIntent);

        return supportFragView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, not only on first display.
        webview.reload();
    }

    /**
     * Hands tel: and mailto: links to other apps. Returning false lets the WebView load every
     * other URL itself.
     */
    private class LinkableWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean handled = false;
            if (url.startsWith("tel:"))
            {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                ZalvoraUtil.startActivityIfHandled(getActivity(), intent);
                handled = true;
            }
            else if (url.startsWith("mailto:"))
            {
                // mailto: is opened with ACTION_VIEW so any app handling that scheme can take it.
                Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ZalvoraUtil.startActivityIfHandled(getActivity(), mailIntent);
                handled = true;
            }
            return handled;
        }
    }
}
