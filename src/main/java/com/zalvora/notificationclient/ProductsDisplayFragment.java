package com.zalvora.notificationclient;

import android.content.Intent;
import android.content.SharedPreferences;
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

public class ProductsDisplayFragment extends Fragment
{
    public WebView webview;
    private AdView adDisplay;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View productsFragView = inflater.inflate(R.layout.products, container, false);
        webview = (WebView) productsFragView.findViewById(R.id.prod_webview);
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // An empty stored URL counts as missing and falls back to the error page.
        if (prefs.contains("products_and_services_url") && prefs.getString("products_and_services_url","").equals("") == false)
        {
            // The key is known to exist here, so this default is not used.
            webview.loadUrl(prefs.getString("products_and_services_url",getString(R.string.products_and_services_error_page)));
        }
        else
        {
            webview.loadUrl(getString(R.string.products_and_services_error_page));
        }

        //Associate page with Ad, if there is one
        RelativeLayout mainLayout = (RelativeLayout) productsFragView.findViewById(R.id.products_mainlayout);
        AdController ac = new AdController(getActivity());
        ac.load();
        // These checks and the unit lookup only log. Loading depends on the isEnabled test below.
        if (ac.isEnabled("prodserv/default"))
        {
            Log.d("NotificationClient","Ad is enabled for prodserv/default");
        }
        if (ac.isTest("prodserv/default"))
        {
            Log.d("NotificationClient","Ad is test mode for prodserv/default");
        }
        Log.d("NotificationClient","Ad unit for default is: " + ac.getAdUnit("prodserv/default"));
        // The ad loads at most once per fragment instance, even when the view is recreated.
        if (adDisplay == null && ac.isEnabled("prodserv/default"))
        {
            adDisplay = ac.loadAd(getActivity(), mainLayout, "prodserv/default");
        }

        // Initiate stats capture through the sync service so it is done in the background.
        Intent serviceIntent = new Intent(MainActivity.singleton,NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId",StatRequest.C_APP_PRODUCTS_VISITED);
        // Counter stat sends value 1 and count 0 each time the view is created.
        serviceIntent.putExtra("statValue",1L);
        serviceIntent.putExtra("statCount",0L);
        getActivity().startService(serviceIntent);

        return productsFragView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not only on first display.
        webview.reload();
    }
}
