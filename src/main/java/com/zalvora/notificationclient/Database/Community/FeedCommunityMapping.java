/*
 * Stores one link between a feed id and a community id as an ORMLite row whose own key is
 * generated on insert. Equality compares only that key, so the pair of ids plays no part in it.
 */
package com.zalvora.notificationclient.Database.Community;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

// Mapping between feeds and communities
@DatabaseTable
public class FeedCommunityMapping {
    private static final String ID_FIELD = "id";
    private static final String FEED_ID_FIELD = "feed_id";
    public static final String COMMUNITY_ID_FIELD = "community_id";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    private int id;
    @DatabaseField(columnName = FEED_ID_FIELD, canBeNull = false)
    public int feedId;
    @DatabaseField(columnName = COMMUNITY_ID_FIELD, canBeNull = false)
    public int communityId;

    FeedCommunityMapping() {
    }

    /**
     * id is left at 0 here; ORMLite sets it when the row is created.
     */
    public FeedCommunityMapping(int feedId, int communityId) {
        this.feedId = feedId;
        this.communityId = communityId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && ((FeedCommunityMapping)obj).id == this.id;
    }
}
