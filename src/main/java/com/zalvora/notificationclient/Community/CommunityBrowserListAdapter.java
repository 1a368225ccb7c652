/*
 * Binds a list of CommunityFeeds to recycled rows, each with an icon, title, description, lock
 * glyph, subscribe toggle and notification toggle. Subscription state is read from
 * CommunityAlertsProcessor every time a row is bound. A toggle tap subscribes or unsubscribes,
 * then calls notifyDataSetChanged so every visible row is bound again from the processor. Tapping
 * a row body opens CommunityListFragment for that feed, unless the feed is password protected and
 * neither saved nor subscribed.
 */
package com.zalvora.notificationclient.Community;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zalvora.notificationclient.Database.Community.CommunityAlertsProcessor;
import com.zalvora.notificationclient.Database.Community.CommunityFeeds;
import com.zalvora.notificationclient.LoadImage;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.ZalvoraUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Adapter that lists community feeds and lets the user subscribe to them
 */
class CommunityBrowserListAdapter extends BaseAdapter
{

    private List<CommunityFeeds> feeds;
    private Context context;
    private LayoutInflater mInflater;
    private final CommunityAlertsProcessor communityAlertsProcessor;
    private Typeface font_awesome;
    /**
     * Maps each icon string to its URL object, so rebinding a row does not parse the same string
     * again. Entries are never removed while the adapter lives.
     */
    private HashMap<String, URL> url_cache = new HashMap<String, URL>();
    /**
     * A snapshot taken at construction, used for the lock glyph. A null read from preferences
     * becomes an empty set so the contains calls are valid.
     */
    private HashSet<String> passwords = null;

    public CommunityBrowserListAdapter(Context context, List<CommunityFeeds> feeds, Typeface font_face)
    {
        this.feeds = feeds;
        this.context = context;
        this.font_awesome = font_face;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        communityAlertsProcessor = new CommunityAlertsProcessor(this.context);
        passwords = ZalvoraUtil.getPrefsHash(PreferenceManager.getDefaultSharedPreferences(context), "private-feed-passwords");
        if (passwords == null) {
            passwords = new HashSet<>();
        }
    }

    public int getCount() {
        return feeds.size();
    }

    /**
     * Returns the position itself, not the feed. Code needing the feed indexes the feeds list
     * directly.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder
    {
        public TextView communityTitle;
        public TextView communityDescription;
        public TextView communityLockIcon;
        public ToggleButton communitySubscriberButton;
        public ImageView communityIcon;
        public NotificationToggle notificationButton;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final CommunityFeeds thisFeed = feeds.get(position);
        ViewHolder holder;

        // A null convertView means a new row that needs inflating and a fresh holder. Otherwise
        // the holder stored in the recycled row's tag is reused.
        if (convertView == null) {
            holder = new ViewHolder();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.communitybrowser_items, parent, false);

            holder.communityIcon = (ImageView) convertView.findViewById(R.id.communityIcon);
            holder.communityTitle = (TextView) convertView.findViewById(R.id.communityTitle);
            holder.communityDescription = (TextView) convertView.findViewById(R.id.communityDescr);
            holder.communityLockIcon = (TextView) convertView.findViewById(R.id.communityLockIcon);
            holder.communitySubscriberButton = (ToggleButton) convertView.findViewById(R.id.subButton);
            holder.notificationButton = (NotificationToggle) convertView.findViewById(R.id.notifications_button);
            convertView.setTag(holder);
        }

        //setting the existing ImageView's image to null before relaoding it with
        //the newly scrolled row info for our feed list

        holder.communityIcon.setImageDrawable(null);

        // Only feeds with a non-empty password get a glyph: unlocked if the password is saved or
        // the user is subscribed, locked otherwise. The else-if clears a glyph left by a recycled
        // row.
        if (thisFeed.password != null && !thisFeed.password.equals("")) {
            if (passwords.contains(thisFeed.password) ||
                    communityAlertsProcessor.isSubscribedWithoutNotifications(thisFeed.id) ||
                    communityAlertsProcessor.isSubscribedWithNotifications(thisFeed.id)) {
                holder.communityLockIcon.setTypeface(font_awesome);
                holder.communityLockIcon.setText(R.string.icon_unlock);
            } else {
                holder.communityLockIcon.setTypeface(font_awesome);
                holder.communityLockIcon.setText(R.string.icon_lock);
            }
        } else if (!holder.communityLockIcon.getText().toString().equals("")) {
            holder.communityLockIcon.setText("");

        }

        if (thisFeed != null) {
            try {
                String icon = thisFeed.icon;

                // Only icons starting with "http" are loaded: from LoadImage's cache when
                // possible, otherwise by an asynchronous LoadImage. A malformed URL is caught and
                // logged, and the row keeps the blank image set above.
                if (icon != null && icon.startsWith("http")) {
                    // keep a cache of URL objects around so we don't have to keep creating them permanently
                    URL url;
                    if (this.url_cache.containsKey(icon)) {
                        url = url_cache.get(icon);
                    } else {
                        url = new URL(icon);
                        url_cache.put(icon, url);
                    }

                    if (!LoadImage.tryLoadFromCache(context.getResources(), holder.communityIcon, url)) {
                        Log.d("NotificationClient", "feedIcon not cached, loading Image from URL " + icon);
                        LoadImage icon_loader = new LoadImage(context.getResources(), holder.communityIcon, url);
                        icon_loader.execute();
                    }
                }

            } catch (Exception e) {
                Log.d("NotificationClient", "Error downloading feed icon from: " + thisFeed.icon + " err: " + e.toString());
            }
        }

        final String titleActual = thisFeed.name;
        final String descriptionActual = thisFeed.description;

        holder.notificationButton.setFeedId(thisFeed.id);
        // Captured at bind time. The click handlers below use these values, and
        // notifyDataSetChanged rebinds the rows, which refreshes them after each tap.
        final boolean isSubscribedWithNotification = communityAlertsProcessor.isSubscribedWithNotifications(thisFeed.id);
        final boolean isSubscribedWithoutNotification = communityAlertsProcessor.isSubscribedWithoutNotifications(thisFeed.id);
        // The toggle mirrors the subscription. The notification button is INVISIBLE rather than
        // GONE, so it keeps its space. It shows OFF when subscribed without notifications and ON
        // otherwise.
        if (isSubscribedWithNotification || isSubscribedWithoutNotification) {
            if (!holder.communitySubscriberButton.isChecked()) {
                holder.communitySubscriberButton.setChecked(true);
            }
            holder.notificationButton.setVisibility(View.VISIBLE);
            if (isSubscribedWithoutNotification) {
                    holder.notificationButton.setState(NotificationToggle.NotificationState.OFF);
            } else {
                holder.notificationButton.setState(NotificationToggle.NotificationState.ON);
            }
        } else {
            if (holder.communitySubscriberButton.isChecked()) {
                holder.communitySubscriberButton.setChecked(false);
            }
            holder.notificationButton.setVisibility(View.INVISIBLE);
        }

        // A subscribed feed is unsubscribed. Otherwise the processor subscribes after validating
        // the password, and it is given the toggle button. notifyDataSetChanged then rebinds the
        // row from the processor's state.
        holder.communitySubscriberButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                if (isSubscribedWithNotification || isSubscribedWithoutNotification) {
                    unsubscribeProcessing(thisFeed.id);
                } else {
                    communityAlertsProcessor.subscribeFeedWithPasswordValidation(thisFeed.id, holder.communitySubscriberButton);
                }

                notifyDataSetChanged();

            }
        });

        holder.communityTitle.setText(titleActual);
        holder.communityDescription.setText(descriptionActual);

        RelativeLayout body = (RelativeLayout) convertView.findViewById(R.id.body);
        body.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Re-read on each tap, so a password saved after this adapter was built unlocks
                // the row here even though the glyph still uses the snapshot.
                HashSet<String> passwords = ZalvoraUtil.getPrefsHash(PreferenceManager.getDefaultSharedPreferences(CommunityBrowserListAdapter.this.context), "private-feed-passwords");
                if (passwords == null) {
                    passwords = new HashSet<>();
                }
                // Browsing is blocked only when the feed has a non-empty password, the user is not
                // subscribed either way, and the password is not saved.
                if (thisFeed.password != null &&
                        !thisFeed.password.equals("") &&
                        !isSubscribedWithNotification &&
                        !isSubscribedWithoutNotification &&
                        !passwords.contains(thisFeed.password)) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.singleton);
                    alert.setTitle("Password protected");
                    alert.setMessage("This feed is password protected. You'll have to subscribe to it with the password before you can browse the articles in this feed.");
                    alert.show();
                } else {
                    // Replaces content_frame with the feed's article list and adds it to the back
                    // stack. The cast requires the adapter's context to be an AppCompatActivity.
                    final CommunityListFragment clf = CommunityListFragment.newInstance(feeds.get(position).id);

                    FragmentTransaction ft = ((AppCompatActivity) CommunityBrowserListAdapter.this.context).
                            getSupportFragmentManager()
                            .beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, clf);
                    ft.commit();
                }
            }

        });

        return convertView;
    }

    /**
     * unsubscribeFeed returns false when it refuses, which the message ties to required feeds, and
     * the user gets a short toast.
     */
    private void unsubscribeProcessing(int feed_id) {
        /* Refuse to unsubscribe from a required feed */
        if (!communityAlertsProcessor.unsubscribeFeed(feed_id)) {
            Toast.makeText(context, "You can't unsubscribe from required feed", Toast.LENGTH_SHORT).show();
        }
    }
}
