/*
 * Stores one link between a feed id and a category id as an ORMLite row with a generated key, so
 * the same pair can appear in several rows. Equality compares only that generated key, not the
 * pair.
 */
package com.zalvora.notificationclient.Database.Community;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// Feed to category mappings
@DatabaseTable
public class FeedCategoryMapping {
    private static final String ID_FIELD = "id";
    private static final String FEED_ID_FIELD = "feed_id";
    public static final String CATEGORY_ID_FIELD = "category_id";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    private int id;
    @DatabaseField(columnName = FEED_ID_FIELD, canBeNull = false)
    public int feedId;
    @DatabaseField(columnName = CATEGORY_ID_FIELD, canBeNull = false)
    private int categoryId;

    FeedCategoryMapping() {}

    /**
     * Package-private, so only code in this package creates mappings; id stays 0 until the insert
     * assigns it.
     */
    FeedCategoryMapping(int feed_id, int category_id) {
        this.feedId = feed_id;
        this.categoryId = category_id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((FeedCategoryMapping)obj).id == this.id;
    }
}
