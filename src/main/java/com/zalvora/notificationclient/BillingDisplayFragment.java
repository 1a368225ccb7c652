/*
 * Builds the billing screen, following the same pattern as the About screen. A WebView loads the
 * URL stored under "billing_url", or a bundled error page when that value is missing or empty.
 * tel: and mailto: links go to other apps. A banner is added for the "billing/default" ad section,
 * and a plan-usage visit counter goes to NotificationSyncService. The page reloads whenever the
 * fragment resumes.
 */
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

public class BillingDisplayFragment extends Fragment{
	
	public WebView webview;
	private AdView adDisplay;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	View billingFragView = inflater.inflate(R.layout.billing, container, false);
    
		webview = (WebView)billingFragView.findViewById(R.id.billing_webview);
		
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.setWebViewClient(new LinkableWebViewClient());
        webview.requestFocus(View.FOCUS_DOWN) ;

	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	   
		// A missing key and an empty string both lead to the error page. The key was confirmed
		// just before, so the default passed to getString in the next call does not apply.
		if( prefs.contains("billing_url") && !prefs.getString("billing_url", "").equals("") ){
	    	webview.loadUrl(prefs.getString("billing_url", getString(R.string.billing_error_page)));
		}else{
	    	webview.loadUrl(getString(R.string.billing_error_page));
		}
        RelativeLayout adLayout = (RelativeLayout)billingFragView.findViewById(R.id.billing_adlayout);

        AdController ac;
        ac = new AdController(getActivity());
        // After load, isEnabled, isTest and getAdUnit all read the same stored "AdControl" JSON.
        // Without it they give false, false and an empty string.
        ac.load();

        if(ac.isEnabled("billing/default")){
            Log.d("", "Ad is enabled for billing/default");
        }
        if(ac.isTest("billing/default")){
            Log.d("NotificationClient", "Ad is test mode for billing/default");
        }
        Log.d("NotificationClient", "Ad unit for default is: " + ac.getAdUnit("billing/default"));
        // adDisplay is checked so that a fragment instance that still holds a banner does not add
        // a second one.
        if(adDisplay == null && ac.isEnabled("billing/default")){
            adDisplay = ac.loadAd(getActivity(), adLayout, "billing/default");
        }

        // Increment number of times the billing page was visited
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        // Each view creation counts one visit under C_APP_PLAN_USAGE_VISITED, with value 1 and
        // count 0.
        serviceIntent.putExtra("statId", StatRequest.C_APP_PLAN_USAGE_VISITED);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);
        getActivity().startService(serviceIntent);
    
		return billingFragView;
    }
	
	@Override
	public void onResume(){
    	super.onResume();
    	// onCreateView has already set webview by now, so the billing page refreshes on each
    	// resume.
    	webview.reload();
	}
	
    /**
     * Returning true marks tel: and mailto: URLs as handled. Any other URL returns false and loads
     * in the WebView.
     */
    private class LinkableWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url) {
            if( url.startsWith("tel:")){
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                ZalvoraUtil.startActivityIfHandled(getActivity(), intent);
            }else if(url.startsWith("mailto:")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                ZalvoraUtil.startActivityIfHandled(getActivity(), intent);
            }else{
                return false;
            }
            return true;
        }
    }
}
