/*
 * Shows one news story in a WebView. onCreateView puts up a progress dialog and starts a
 * background thread that requests the story's JSON by id and keeps its "body". The thread then
 * posts to a Handler, which dismisses the dialog and loads the assembled HTML. setDetails must run
 * before the view is created, or the id is restored from saved state, because the request URL is
 * built from newsId. An ad is also loaded into the layout when the ad controller enables it for
 * "news/detail".
 */
package com.zalvora.notificationclient.News;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONObject;

public class NewsItemFragment extends Fragment {
    public WebView webview;
    private Handler bodyHandler;
    private ProgressDialog pdial;
    /**
     * Written by the fetch thread and read by the handler. An empty string means the fetch failed.
     */
    private String newsBody;
    private String newsImage;
    private String newsId;
    private String newsTitle;
    private AdView adDisplay;

    public void setDetails(String id, String title, String img) {
        this.newsId = id;
        this.newsTitle = title;
        this.newsImage = img;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View newsItemDisplayFragView = inflater.inflate(R.layout.news_display, container, false);
        if (savedInstanceState != null) {
            // Restores the values that onSaveInstanceState wrote under the same keys, so a
            // recreated fragment fetches the same story.
            setDetails(savedInstanceState.getString("newsId"), savedInstanceState.getString("newsTitle"), savedInstanceState.getString("newsImage"));
        }
        this.webview = (WebView) newsItemDisplayFragView.findViewById(R.id.news_webview);

        // A Handler built with no arguments binds to the looper of the thread that creates it,
        // here the UI thread, so handleMessage may touch the dialog and the WebView.
        this.bodyHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                pdial.dismiss();

                String bodyActual;
                // The catch in fetchNewsItem sets "", so every failed request lands here. A story
                // whose body really is empty shows the same message.
                if (newsBody.equals("")) {
                    bodyActual = "<center><h3>Failed to fetch news story, please press 'back' and try again.</h3></center>";
                } else {
                    int thisYear = Calendar.getInstance().get(Calendar.YEAR);
                    // Title and image URL are HTML-encoded before going into the markup. A missing
                    // image becomes the literal src "null".
                    String titleHtml = newsTitle == null ? "" : TextUtils.htmlEncode(newsTitle);
                    String imageHtml = newsImage == null ? "null" : TextUtils.htmlEncode(newsImage);
                    bodyActual = "<h3>"+titleHtml+"</h3><br><small>&copy; "+thisYear+" by United Press International. All rights reserved.</small><br><br><center><img src='"+imageHtml+"'></center><br><br>"+newsBody;
                }
                webview.loadData(bodyActual, "text/html", null);
                super.handleMessage(msg);
            }
        };

        // Indeterminate and not cancelable, so the dialog stays until the handler dismisses it.
        pdial = ProgressDialog.show(getActivity(), "Fetching story", "Please wait", true, false, null);
        // The request runs off the UI thread, and its result comes back only through bodyHandler.
        Thread fetcher = new Thread(new Runnable() {
            public void run() {
                fetchNewsItem();
            }
        });
        fetcher.start();

        RelativeLayout adLayout = (RelativeLayout) newsItemDisplayFragView.findViewById(R.id.newsdetail_adlayout);
        AdController ac = new AdController(getActivity());
        ac.load();
        if (ac.isEnabled("news/detail")) {
            Log.d("NotificationClient","Ad is enabled for news/detail");
        }
        if (ac.isTest("news/detail")) {
            Log.d("NotificationClient","Ad is test mode for news/detail");
        }
        Log.d("NotificationClient","Ad unit for default is: "+ac.getAdUnit("news/detail"));

        // The null check keeps one ad per fragment instance when the view is created again, for
        // example after returning from the back stack.
        if (adDisplay == null && ac.isEnabled("news/detail")) {
            adDisplay = ac.loadAd(getActivity(), adLayout, "news/detail");
        }

        return newsItemDisplayFragView;
    }

    private void fetchNewsItem() {
        // For example, id 42 requests <newsuribase>/?key=news/entries/42.
        String urlActual = webview.getContext().getString(R.string.newsuribase) + "/?key=news/entries/" + newsId;
        try {
            URL url = new URL(urlActual);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String next, buffer = "";

            // readLine drops line breaks, so the lines are joined without separators before JSON
            // parsing.
            while ((next = bufferedReader.readLine()) != null) {
                buffer += next;
            }
            bufferedReader.close();
            urlConnection.disconnect();
            JSONObject jo = new JSONObject(buffer);
            newsBody = jo.getString("body");
        } catch (Exception e) {
            newsBody = "";
            e.printStackTrace();
        }
        // Sent on both the success and failure paths, so the dialog is always dismissed.
        bodyHandler.sendMessage(bodyHandler.obtainMessage());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("newsId", newsId);
        outState.putString("newsTitle", newsTitle);
        outState.putString("newsImage", newsImage);
    }
}
