/*
 * Builds the About screen. It shows the version text and either a logout link or a hidden
 * field-test login trigger, and loads the about page into a WebView whose client passes tel: and
 * mailto: links to other apps. It also asks AdController about the "about/default" section, adds a
 * banner when that section is enabled, and sends a visit counter to NotificationSyncService.
 * displayVersion looks up its views through aboutFragView, so that field must be set before it
 * runs. logout calls displayVersion again to switch the screen back to the logged-out state.
 */
package com.zalvora.notificationclient;

import android.app.Dialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.zalvora.notificationclient.VNAPS.LoginDialog;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSScheduler;
import com.zalvora.vnelib.StatRequest;

import java.util.Arrays;

public class AboutDisplayFragment extends Fragment{
	
	private WebView webview;
	private View aboutFragView;
    private AdView adDisplay;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// This field is assigned first because displayVersion, called next, finds the version and
    	// logout views through it.
    	aboutFragView = inflater.inflate(R.layout.about, container, false);
        
        displayVersion();

		webview = (WebView)aboutFragView.findViewById(R.id.about_webview);
		
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // tel: and mailto: links are handed to other apps by LinkableWebViewClient, and every
        // other URL loads inside this WebView.
        webview.setWebViewClient(new LinkableWebViewClient());
        webview.requestFocus(View.FOCUS_DOWN) ;
        webview.loadUrl(getString(R.string.about_page));

        RelativeLayout adLayout = (RelativeLayout)aboutFragView.findViewById(R.id.about_adlayout);

        AdController ac;
        ac = new AdController(getActivity());
        // load fills the ad data from shared preferences. If nothing is stored, getAdUnit returns
        // an empty string, isTest returns false and isEnabled returns false.
        ac.load();

        if(ac.isEnabled("about/default")){
            Log.d("", "Ad is enabled for about/default");
        }
        if(ac.isTest("about/default")){
            Log.d("NotificationClient", "Ad is test mode for about/default");
        }
        Log.d("NotificationClient", "Ad unit for default is: " + ac.getAdUnit("about/default"));
        // adDisplay is an instance field, so this check stops the fragment from building a second
        // banner while it still holds one.
        if(adDisplay == null && ac.isEnabled("about/default")){
            adDisplay = ac.loadAd(getActivity(), adLayout, "about/default");
        }
        // Increment number of times the about page was visited
        Intent serviceIntent = new Intent(MainActivity.singleton, NotificationSyncService.class);
        // The service receives a counter stat with id C_APP_INFO_VISITED, value 1 and count 0, so
        // each view creation adds one visit.
        serviceIntent.putExtra("statType", StatRequest.COUNTER);
        serviceIntent.putExtra("statId", StatRequest.C_APP_INFO_VISITED);
        serviceIntent.putExtra("statValue", 1L);
        serviceIntent.putExtra("statCount", 0L);
        getActivity().startService(serviceIntent);
    
		return aboutFragView;
    }

    /**
     * Picks between two states using the loggedInFieldTest flag on the main activity's adapter.
     * When logged in, it shows the field-test version label and a visible logout link. Otherwise
     * it shows the plain version, hides the logout link and attaches the hidden click counter to
     * the version text. After logout it runs again, so the logged-out listener is attached at that
     * point.
     */
    private void displayVersion() {
        // Display our version number
        TextView versionTxtView = (TextView)aboutFragView.findViewById(R.id.about_version);
        final TextView logoutTxt = (TextView)aboutFragView.findViewById(R.id.logout);
        if (MainActivity.singleton.mlAdapter.loggedInFieldTest) {
            versionTxtView.setText("VNAPS Field Test Version: " + BuildConfig.VERSION_NAME);
            logoutTxt.setVisibility(View.VISIBLE);

            logoutTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout is refused while VNAPSScheduler reports a running field-test
                    // campaign, and the user sees a toast instead.
                    if (canLogout()) {
                        logout();
                    } else {
                        Toast.makeText(getContext(), "Please cancel all campaigns before logout.", Toast.LENGTH_LONG).show();
                    }
                }
            });

        } else {
            versionTxtView.setText("Version: " + BuildConfig.VERSION_NAME);
            logoutTxt.setVisibility(View.GONE);

            versionTxtView.setOnClickListener(new View.OnClickListener() {
                // The number of clicks in succession we need to make the dialog appear
                private final int CLICKS_REQUIRED = 10;
                final Dialog loginDialog = new LoginDialog(aboutFragView.getContext());
                // This is a ring of the last ten click times, and idx is the slot for the current
                // click.
                final long[] clickedTime = new long[CLICKS_REQUIRED];
                int idx = 0;

                @Override
                public void onClick(View v) {
                    // Hidden field test login: ten clicks within ten seconds open the login dialog
                    if (MainDrawerAdapter.isServiceEnabled("devEnableFieldtest", "enableFieldtest", R.string.enableFieldtest) && !MainActivity.singleton.mlAdapter.loggedInFieldTest) {
                        // Clicks only count while field test is enabled and the user is not
                        // already logged in.
                        clickedTime[idx] = System.currentTimeMillis();

                        // Slot (idx + 1) % 10 holds the oldest of the last ten clicks. Example:
                        // the first click lands in slot 0 at t = 0 and the tenth in slot 9 at t =
                        // 9000 ms. Then 9000 - 0 <= 10000, so the dialog opens. Before ten clicks
                        // have happened, that slot still holds 0, so the gap equals the full
                        // current epoch time and the dialog stays shut.
                        if (clickedTime[idx] - clickedTime[(idx + 1) % CLICKS_REQUIRED] <= 10000) {
                            loginDialog.show();
                            // Zeroing the ring means another ten quick clicks are needed before
                            // the dialog can open again.
                            Arrays.fill(clickedTime, 0);
                        }
                        idx = (idx + 1) % CLICKS_REQUIRED;
                    }
                }
            });
        }
    }

    private boolean canLogout() {
        return !VNAPSScheduler.isRunningFtCampaign();
    }

    /**
     * Deletes the stored field-test credentials and clears the in-memory login flag. It then
     * broadcasts RESTART_CHECK to the app and redraws the version area in its logged-out form.
     */
    private void logout() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("fieldTestUsername");
        editor.remove("fieldTestPassword");
        // apply writes to disk in the background, but the in-memory preferences already lack both
        // keys when this returns.
        editor.apply();

        MainActivity.singleton.mlAdapter.loggedInFieldTest = false;
        MainActivity.singleton.sendBroadcast(new Intent("com.zalvora.notificationclient.RESTART_CHECK"));
        Toast.makeText(getContext(), "Logout successful", Toast.LENGTH_LONG).show();

        displayVersion();
    }

    @Override
	public void onResume(){
    	super.onResume();
    	// The WebView is created in onCreateView, which runs before onResume, so it exists here
    	// and the page refreshes on every return to this fragment.
    	webview.reload();
	}
    
    /**
     * Returning true tells the WebView the URL was dealt with here. Returning false lets the
     * WebView load it itself.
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
