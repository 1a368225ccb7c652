/*
 * Maps one community feed definition to an ORMLite table row, holding its display details,
 * subscription flags and access settings. The primary key is supplied by the caller. Equality
 * compares only the name, so two rows with different ids but the same name count as equal. The
 * full constructor fills every column, while the no-argument one leaves them for ORMLite to set
 * when reading.
 */
package com.zalvora.notificationclient.Database.Community;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// Community notifications feeds that may carry information
@DatabaseTable
public class CommunityFeeds {
    public static final String ID_FIELD = "id";
    private static final String NAME_FIELD = "name";
    private static final String DESCRIPTION_FIELD = "description";
    private static final String AUTOSUB_FIELD = "autosubscribe";
    private static final String REQUIRED_FIELD = "required";
    public static final String ENABLED_FIELD = "enabled";
    private static final String ICON_FIELD = "icon";

    private static final String PASSWORD = "password";
    private static final String UNSUBSCRIBE_ON_INVALID_PASSWORD = "unsubscribe_on_invalid_password";
    private static final String PRIVATE_FEED = "private_feed";

    /**
     * id=true without generation: the caller's id is stored as the key, and a repeated id refers
     * to the same row.
     */
    @DatabaseField(id=true, columnName = ID_FIELD, canBeNull = false)
    public int id;
    @DatabaseField(columnName = NAME_FIELD, canBeNull = false)
    public String name;
    @DatabaseField(columnName = DESCRIPTION_FIELD, canBeNull = false)
    public String description;
    @DatabaseField(columnName = AUTOSUB_FIELD, canBeNull = false)
    public boolean autosubscribe;
    @DatabaseField(columnName = REQUIRED_FIELD, canBeNull = false)
    public boolean required;
    @DatabaseField(columnName = ENABLED_FIELD, canBeNull = false)
    public boolean enabled;
    @DatabaseField(columnName = ICON_FIELD)
    public String icon;

    /**
     * The password column may hold null, unlike the name, description and flag columns, which are
     * declared not null.
     */
    @DatabaseField(columnName = PASSWORD)
    public String password;
    @DatabaseField(columnName = UNSUBSCRIBE_ON_INVALID_PASSWORD, canBeNull = true)
    public boolean unsubscribe_on_invalid_password;
    @DatabaseField(columnName = PRIVATE_FEED, canBeNull = false)
    public boolean private_feed;

    /**
     * Needed by ORMLite to create objects for rows it reads.
     */
    CommunityFeeds() {}

    public CommunityFeeds(int id, String name, String description, boolean autosubscribe, boolean required, boolean enabled, String icon,
                          String password, boolean unsubscribe_on_invalid_password, boolean private_feed) {

        this.id = id;
        this.name = name;
        this.description = description;
        this.autosubscribe = autosubscribe;
        this.required = required;
        this.enabled = enabled;
        this.icon = icon;

        this.password = password;
        this.private_feed = private_feed;
        this.unsubscribe_on_invalid_password = unsubscribe_on_invalid_password;
    }

    @Override
    public boolean equals(Object obj) {
        // Relies on name being non-null, as its column requires; the string comparison is
        // case-sensitive.
        return obj != null && obj.getClass() == getClass() && this.name.equals( ((CommunityFeeds)obj).name );
    }
}
