/*
 * Persists one community feed item as an ORMLite table row and turns it into a FeedItem for
 * display. The row's id comes from the caller rather than being generated. Equality and hashing
 * both rest on that id alone, so two objects with the same id match in sets and maps whatever
 * their other columns hold. genFeedItem treats the stored start time as Unix seconds and derives a
 * full date string and a short age label from it and the current clock, then copies the remaining
 * columns across.
 */
package com.zalvora.notificationclient.Database.Community;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalvora.notificationclient.Community.FeedItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

// Community feed items
@DatabaseTable
public class CommunityFeedItems {
    public static final String ID_FIELD = "id";
    private static final String UID_FIELD = "uid";
    public static final String FEED_ID_FIELD = "feedid";
    private static final String MD5_FIELD = "md5";
    private static final String TITLE_FIELD = "title";
    private static final String SUMMARY_FIELD = "summary";
    private static final String HAS_BODY_FIELD = "hasBody";
    private static final String BODY_LINK = "bodyLink";
    public static final String START_FIELD = "start";
    public static final String EXPIRATION_FIELD = "expiration";
    private static final String TWITTER_NAME = "twitter_name";
    private static final String TWITTER_SCREEN_NAME = "twitter_screen_name";
    private static final String TWITTER_ICON = "twitter_icon";

    /**
     * id=true makes this the primary key without generation, so each insert must carry a distinct
     * id supplied by the caller.
     */
    @DatabaseField(id=true, columnName = ID_FIELD, canBeNull = false)
    private int id;
    @DatabaseField(columnName = UID_FIELD)
    private String uid;
    @DatabaseField(columnName = FEED_ID_FIELD, canBeNull = false)
    public int feedId;
    @DatabaseField(columnName = MD5_FIELD, canBeNull = false)
    public String md5;
    @DatabaseField(columnName = TITLE_FIELD, canBeNull = false)
    public String title;
    @DatabaseField(columnName = SUMMARY_FIELD, canBeNull = false)
    public String summary;
    @DatabaseField(columnName = HAS_BODY_FIELD, canBeNull = false)
    public boolean has_body;
    @DatabaseField(columnName = BODY_LINK)
    public String bodyLink;
    /**
     * Seconds since the epoch, since genFeedItem multiplies it by 1000 for Calendar; 0 means no
     * start time and gives an empty datetime and age.
     */
    @DatabaseField(columnName = START_FIELD, canBeNull = false)
    public long start;
    @DatabaseField(columnName = EXPIRATION_FIELD, canBeNull = false)
    private long expiration;

    @DatabaseField(columnName = TWITTER_SCREEN_NAME)
    private String twitter_screen_name;
    @DatabaseField(columnName = TWITTER_NAME)
    private String twitter_name;
    @DatabaseField(columnName = TWITTER_ICON)
    private String twitter_icon;

    /**
     * ORMLite builds rows read from the table through this no-argument constructor and then sets
     * the fields itself.
     */
    CommunityFeedItems() {}

    public CommunityFeedItems(int id, int feedId, String md5, String title, String summary,
                              boolean has_body, String bodyLink, long start, long expiration,
                              String twitter_name, String twitter_screen_name,
                              String twitter_icon, String uid)
    {
        this.id = id;
        this.uid = uid;
        this.feedId = feedId;
        this.md5 = md5;
        this.title = title;
        this.summary = summary;
        this.has_body = has_body;
        this.bodyLink = bodyLink;
        this.start = start;

        this.expiration = expiration;

        this.twitter_screen_name = twitter_screen_name;
        this.twitter_name = twitter_name;
        this.twitter_icon = twitter_icon;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && this.id == ((CommunityFeedItems)obj).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * topic is not stored in the row and is passed through to the FeedItem unchanged; each call
     * reads the clock, so the age label changes between calls on the same object.
     */
    public FeedItem genFeedItem(String topic) {
        String datetime = "";
        // datetime stays empty unless start is positive; the pattern formats in the device's
        // default time zone and locale, with a 12-hour clock and AM/PM marker.
        if (this.start > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getDefault());
            calendar.setTimeInMillis( 1000L * this.start );
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd yyyy hh:mmaa", Locale.getDefault());
            datetime = sdf.format(calendar.getTime());
        }

        String age = "";
        // Clamping at 0 means a start in the future also gives an age of 0, which leaves the label
        // empty just like a missing start.
        long ageSeconds = Math.max(0, (System.currentTimeMillis()/1000) - this.start);
        if (this.start == 0) {
            ageSeconds = 0;
        }
        if (ageSeconds > 0) {
            // Thresholds use strict greater-than, so exactly 86400 s falls to the hour branch as
            // 24h and exactly 3600 s gives 60m; anything older than a day shows day and short
            // month instead.
            if (ageSeconds > 24*60*60) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getDefault());
                calendar.setTimeInMillis( 1000L * this.start );
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM", Locale.getDefault());
                age = sdf.format(calendar.getTime());
            } else if (ageSeconds > 60*60) {
                // Whole hours, truncated: 7300 s gives 7300 / 3600 = 2, so the label is 2h.
                age = (ageSeconds / (60*60)) + "h";
            } else if (ageSeconds > 60) {
                // Whole minutes, truncated: 150 s gives 150 / 60 = 2, so the label is 2m.
                age = (ageSeconds / 60) + "m";
            } else {
                age = "" + ageSeconds + "s";
            }
        }

        FeedItem fi = new FeedItem();
        fi.id = this.id;
        fi.uid = this.uid;
        fi.feedid = this.feedId;
        fi.topic = topic;
        fi.datetime = datetime;
        fi.age = age;
        fi.title = this.title;
        fi.short_descr = this.summary;
        // Items built from this table are always marked as not being greeting cards.
        fi.is_greeting_card = false;
        fi.has_full_information = this.has_body;
        fi.body_link = this.bodyLink;
        fi.twitter_name = this.twitter_name;
        fi.twitter_screen_name = this.twitter_screen_name;
        fi.twitter_icon = this.twitter_icon;
        return fi;
    }
}
