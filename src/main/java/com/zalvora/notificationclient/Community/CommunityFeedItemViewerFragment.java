/*
 * Displays one community feed item on a full screen. newInstance stores the item id in the
 * fragment arguments, and onCreateView uses it to look up the item and its feed. onCreateView then
 * fills the header views, wires either Twitter intent buttons or a share button, starts the feed
 * icon load and sets up ads. Content goes into a WebView: when the item has a body, a background
 * thread fetches HTML into itemBody and then messages contentHandler. On the thread that created
 * it, contentHandler loads the body link, the fetched HTML or the summary, in that order of
 * preference.
 */
package com.zalvora.notificationclient.Community;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.zalvora.notificationclient.AdController;
import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityFeedItems;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.LoadImage;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CommunityFeedItemViewerFragment extends Fragment {

	/**
	 * HTML written by the fetch thread and read by contentHandler once its message arrives; set to
	 * "" when the fetch fails, which makes the handler fall back to the summary.
	 */
	private String itemBody;
	/**
	 * Created in onCreateView before the fetch thread starts, because fetchCommunityFeedItem posts
	 * to it when the download ends.
	 */
	private Handler contentHandler;
	public WebView cardContent;
	private ProgressDialog pdial;

	/**
	 * The item being shown, loaded in onCreateView and read later by the share listener, the
	 * handler and the fetch thread.
	 */
	private CommunityFeedItems thisItem;
	private AdView adDisplay;

	/**
	 * The id is stored under "newFeedItemId", the same key onCreateView reads, so it survives the
	 * framework recreating the fragment from its arguments.
	 */
	static public CommunityFeedItemViewerFragment newInstance(int feedItemIdActual) {
		CommunityFeedItemViewerFragment f = new CommunityFeedItemViewerFragment();

		Bundle args = new Bundle();
		args.putInt("newFeedItemId", feedItemIdActual);
		f.setArguments(args);

		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Typeface font_awesome = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
		View itemFragView = inflater.inflate(R.layout.card_full, container, false);
		final Bundle args = getArguments();
		
		// -1 stands for a missing argument bundle or key; it is passed to getFeedItemById
		// unchanged.
		int feedItemId = -1;
		if (args != null) {
			feedItemId = args.getInt("newFeedItemId", -1);
		}
		TextView cardTopic = (TextView) itemFragView.findViewById(R.id.cardFullTopic);
		TextView cardDateTime = (TextView) itemFragView.findViewById(R.id.cardFullDateTime);
		ImageView cardIcon = (ImageView) itemFragView.findViewById(R.id.cardFullIcon);
		TextView cardTitle = (TextView) itemFragView.findViewById(R.id.cardFullTitle);
		cardContent = (WebView) itemFragView.findViewById(R.id.cardFullContent);
		final TextView cardFullReply = (TextView) itemFragView.findViewById(R.id.cardFullReply);
		final TextView cardFullRetweet = (TextView) itemFragView.findViewById(R.id.cardFullRetweet);
		final TextView cardFullFavorite = (TextView) itemFragView.findViewById(R.id.cardFullFavorite);

		// Cancelable, indeterminate dialog shown at once; the WebView client below shows it again
		// when any page starts and dismisses it when that page finishes.
		final ProgressDialog pd = ProgressDialog.show(getActivity(), "", "Loading...", true, true);

		cardContent.setWebChromeClient(new WebChromeClient());
		// Subclasses LinkableWebViewClient, so the tel: and mailto: interception stays in place
		// while the progress hooks are added.
		cardContent.setWebViewClient(new LinkableWebViewClient() {
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pd != null && !pd.isShowing()) {
                    pd.show();
                }
	        }
	        public void onPageFinished(WebView view, final String url) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
			}
		});
		cardContent.getSettings().setJavaScriptEnabled(true);
		cardContent.getSettings().setSupportZoom(true);
		cardContent.getSettings().setBuiltInZoomControls(true);
		// The plugin state is applied only on versions before JELLY_BEAN_MR2.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			cardContent.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		CommunityAlertsProcessor cap = new CommunityAlertsProcessor(MainActivity.singleton);
		thisItem = cap.getFeedItemById(feedItemId);
		final CommunityFeeds thisFeed = cap.getFeedById(thisItem.feedId);

		final FeedItem item = thisItem.genFeedItem(thisFeed.name);
		cardTopic.setText(item.topic);
		// An empty datetime hides the view instead of leaving a blank line.
		if (item.datetime.isEmpty()) {
			cardDateTime.setVisibility(View.GONE);
		} else {
			cardDateTime.setText(item.datetime);
		}
		cardTitle.setText(item.title);
		// Twitter actions appear only when both the screen name and uid are non-null, non-empty
		// and not the literal text "null"; uid is used as the tweet id in all three intent URLs.
		if ((item.twitter_screen_name != null) &&
				!item.twitter_screen_name.equals("") && 
				!item.twitter_screen_name.equals("null") && 
				((item.uid != null) && 
				!item.uid.equals("") &&
				!item.uid.equals("null"))) {

			// Show buttons
			cardFullReply.setVisibility(View.VISIBLE);
			cardFullRetweet.setVisibility(View.VISIBLE);
			cardFullFavorite.setVisibility(View.VISIBLE);
			cardFullReply.setTypeface(font_awesome);
			cardFullRetweet.setTypeface(font_awesome);
			cardFullFavorite.setTypeface(font_awesome);

			cardFullReply.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse("https://twitter.com/intent/tweet?in_reply_to=" + item.uid));
					startActivity(intent);
				}
			});
			cardFullRetweet.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse("https://twitter.com/intent/retweet?tweet_id=" + item.uid));
					startActivity(intent);
				}
			});
			cardFullFavorite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setData(Uri.parse("https://twitter.com/intent/favorite?tweet_id=" + item.uid));
					startActivity(intent);
				}
			});
		} else {
			// Without Twitter data, reply and retweet are hidden and the favorite view is reused
			// as a share button when the item has a body.
			cardFullReply.setVisibility(View.GONE);
			cardFullRetweet.setVisibility(View.GONE);

			if ((thisItem != null) && 
				(thisItem.has_body)) {

				String s;
				// The shared URL is bodyLink when set, otherwise the same server address
				// fetchCommunityFeedItem requests; for md5 "abc" it is newsuribase +
				// "/?key=community/alerts/abc.html".
				if (thisItem.bodyLink == null) {
					s = getActivity().getString(R.string.newsuribase) + "/?key=community/alerts/" + thisItem.md5 + ".html";
				} else {
					s = thisItem.bodyLink;
				}

				// Show share button
				final String url = s;
				cardFullFavorite.setVisibility(View.VISIBLE);
				cardFullFavorite.setTypeface(font_awesome);
				// Replaces the favorite glyph with the share icon from the same icon font.
				cardFullFavorite.setText(R.string.icon_share);
				cardFullFavorite.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, url);
						sendIntent.putExtra(Intent.EXTRA_SUBJECT, thisItem.title);
						startActivity(Intent.createChooser(sendIntent, "Share"));
					}
				});
			} else {
				cardFullFavorite.setVisibility(View.GONE);
			}
		}

		// Only icons whose URL starts with "http" are loaded, from the cache if possible and
		// otherwise by an async LoadImage; any exception is logged so the view is still returned.
		try {
			if (thisFeed != null) {
				if (thisFeed.icon != null) {
					if (thisFeed.icon.startsWith("http")) {
						URL feedIconURL = new URL(thisFeed.icon);
						if (!LoadImage.tryLoadFromCache(getResources(), cardIcon, feedIconURL)) {
							LoadImage icon_loader = new LoadImage(getActivity().getResources(), cardIcon, feedIconURL);
							icon_loader.execute();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.d("NotificationClient", "Error downloading feed icon: " + e.toString());
		}

		contentHandler = new Handler() {
			public void handleMessage(Message msg) {
				String bodyActual = "";
				// Precedence is bodyLink, then fetched itemBody as HTML, then the summary as plain
				// text; if bodyLink is set, the fetched body is ignored even though it was
				// downloaded.
				if (thisItem.bodyLink != null) {
					Log.i("VCommunity", "Body link: " + thisItem.bodyLink);
					cardContent.loadUrl(thisItem.bodyLink);
				} else {
					bodyActual = thisItem.summary;
					if ((itemBody == null) || (itemBody.equals(""))) {
						Log.i("VCommunity", "Summary: " + thisItem.summary);
						cardContent.loadData(bodyActual, "text/plain", null);
					} else {
						bodyActual = itemBody;
						Log.i("VCommunity", "Body: " + itemBody);
						cardContent.loadData(bodyActual, "text/html", null);
					}
				}
				super.handleMessage(msg);
			}
		};
	
		// The body download runs on a new thread because network I/O is not allowed on the main
		// thread; the handler brings the result back.
		if (thisItem.has_body) {
			Log.i("VCommunity", "Community item has body available, pulling body from http");

			new Thread(new Runnable() {
				public void run() {
					fetchCommunityFeedItem();
				}
			}).start();
		} else {
			Log.i("VCommunity", "Community item only has summary available, displaying only that");
			// With no body, the summary is shown immediately and neither the fetch nor the handler
			// is used.
			cardContent.loadData(thisItem.summary, "text/plain", null);
		}
		
		// Prepare the ads
		RelativeLayout adlayout = (RelativeLayout) itemFragView.findViewById(R.id.cardfull_adlayout);
		// load() runs before any query; every ad lookup uses the key "community/<feed id>". The
		// first two checks only log, and an ad is placed in adlayout only when that key is
		// enabled.
		AdController ac = new AdController(getActivity());
        ac.load();
		if (ac.isEnabled("community/" + thisFeed.id)) {
			Log.d("NotificationClient", "Ad is enabled for community/" + thisFeed.id);
		}
		if (ac.isTest("community/" + thisFeed.id)) {
			Log.d("NotificationClient", "Ad is test mode for community/" + thisFeed.id);
		}
		Log.d("NotificationClient", "Ad unit for default is: " + ac.getAdUnit("community/" + thisFeed.id));
        if (ac.isEnabled("community/" + thisFeed.id)) {
            adDisplay = ac.loadAd(getActivity(), adlayout, "community/" + thisFeed.id);
        }
		
		return itemFragView;
	}

        /**
         * Hands tel: links to the dialer and mailto: links to a mail app through
         * startActivityIfHandled instead of letting the WebView try to open them.
         */
        private class LinkableWebViewClient extends WebViewClient {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false lets the WebView load every other URL itself.
                    boolean r = false;

                    // Intercept tel and mail links
                    if (url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        ZalvoraUtil.startActivityIfHandled(getActivity(), intent);
                        r = true;
                    } else if (url.startsWith("mailto:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ZalvoraUtil.startActivityIfHandled(getActivity(), intent);
                        r = true;
                    }

                    return r;
                }
        }

    /**
     * Runs on the background thread: downloads the item's HTML from the server, stores it in
     * itemBody and then messages contentHandler, which renders it on the UI thread.
     */
    private void fetchCommunityFeedItem() {
		String urlActual = cardContent.getContext().getString(R.string.newsuribase) + "/?key=community/alerts/" + thisItem.md5 + ".html";
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        try {
            URL url = new URL(urlActual);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Limits only connection setup to ten seconds; the reads below use the connection's
            // default timeout.
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();

            bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = "";
            String buffer = "";
            while ((line = bufferedReader.readLine()) != null) {
                // readLine drops line terminators, so lines are joined with nothing between them;
                // "<p>a" and "b</p>" become "<p>ab</p>".
                buffer += line;
            }

            itemBody = buffer;
        } catch (Exception e) {
			// Any failure, including a bad URL or HTTP error stream, leaves an empty body so the
			// handler shows the summary instead.
			itemBody = "";
            e.printStackTrace();
        } finally {
            // Reader and connection are released in finally so they are freed on both the success
            // and failure paths, before the handler is messaged.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
		// Hand off to the content handler
		contentHandler.sendMessage(contentHandler.obtainMessage());
    }
}
