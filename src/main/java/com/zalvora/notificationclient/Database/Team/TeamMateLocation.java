/*
 * Holds one team mate's profile and last known position as an ORMLite row. The table key is
 * generated on insert, while server_id carries a separate value given by the caller. The
 * constructor normalises the phone number through Android's PhoneNumberUtils before storing it and
 * copies the other arguments unchanged. Equality compares only the login, so two rows with
 * different keys but the same login are equal.
 */
package com.zalvora.notificationclient.Database.Team;

import android.os.Build;
import android.telephony.PhoneNumberUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Locale;

// The information about team mates
@DatabaseTable
public class TeamMateLocation {
    public static final String SERVERID_FIELD = "server_id";
    private static final String ID_FIELD = "id";
    private static final String LAT_FIELD = "latitude";
    private static final String LON_FIELD = "longitude";
    private static final String LASTUPDATE_FIELD = "last_update";
    private static final String PHONE_FIELD = "teammate_phone";
    private static final String DISTANCE_FIELD = "teammate_distance";
    private static final String LOGIN_FIELD = "login";
    private static final String FNAME_FIELD = "fname";
    private static final String LNAME_FIELD = "lname";
    private static final String SUBSCRIBERID_FIELD = "subscriberid";
    private static final String EMAIL_FIELD = "email";
    private static final String ENABLED_FIELD = "enabled";

    /**
     * Generated primary key, 0 until the row is inserted; the constructor never sets it.
     */
    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    /**
     * Kept apart from the generated key and set from the constructor's first argument.
     */
    @DatabaseField(columnName = SERVERID_FIELD, canBeNull = false)
    public int server_id;

    @DatabaseField(columnName = LAT_FIELD, canBeNull = false)
    public float latitude;
    @DatabaseField(columnName = LON_FIELD, canBeNull = false)
    public float longitude;
    /**
     * The last update time is stored as a string exactly as given; nothing here parses or checks
     * it.
     */
    @DatabaseField(columnName = LASTUPDATE_FIELD, canBeNull = false)
    public String last_update;
    @DatabaseField(columnName = PHONE_FIELD, canBeNull = false)
    public String phone;
    @DatabaseField(columnName = DISTANCE_FIELD, canBeNull = false)
    public double distance;
    @DatabaseField(columnName = LOGIN_FIELD, canBeNull = false)
    public String login;
    @DatabaseField(columnName = FNAME_FIELD, canBeNull = false)
    public String fname;
    @DatabaseField(columnName = LNAME_FIELD, canBeNull = false)
    public String lname;
    @DatabaseField(columnName = SUBSCRIBERID_FIELD, canBeNull = false)
    public String subscriber_id;
    @DatabaseField(columnName = EMAIL_FIELD, canBeNull = false)
    public String email;
    @DatabaseField(columnName = ENABLED_FIELD, canBeNull = false)
    public boolean enabled;


    /**
     * Used by ORMLite when reading rows; it skips the phone formatting, so loaded values come back
     * exactly as stored.
     */
    TeamMateLocation() {}

    public TeamMateLocation(int server_id, float lat, float lon, String login, String fname, String lname,
                            String subscriberid, String email, String last_update, boolean enabled, String phone, double distance)
    {
        this.latitude = lat;
        this.longitude = lon;
        // The two-argument formatNumber exists only from Lollipop on, and it formats for the
        // default locale's country. Older devices use the one-argument form. The stored phone is
        // the formatted number, or the raw input when it cannot be formatted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.phone = PhoneNumberUtils.formatNumber(phone, Locale.getDefault().getCountry());
        else
            this.phone = PhoneNumberUtils.formatNumber(phone);
        if (this.phone == null)
            this.phone = phone;
        this.login = login;
        this.lname = lname;
        this.fname = fname;
        this.subscriber_id = subscriberid;
        this.email = email;
        this.last_update = last_update;
        this.enabled = enabled;
        this.distance = distance;
        this.server_id = server_id;
    }

    @Override
    public boolean equals(Object obj) {
        // Relies on login being non-null, as its column requires; the comparison is case-sensitive
        // and ignores every other field.
        return obj != null && obj.getClass() == getClass() && this.login.equals( ((TeamMateLocation)obj).login );
    }
}
