/*
 * Maps one campaign row: the fields from CampaignBase plus the flags, limits, payload size and
 * status, all stored as non-null columns, and a lazily loaded collection of its CampaignResult
 * rows. CampaignManager creates, updates and trims these rows, and it attaches results through the
 * collection named by RESULT_FIELD.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Campaign extends CampaignBase
{
    public Campaign() {
    }

    /**
     * Fills every mapped column except id, omc_id and created, and stop_time is stored in
     * end_time. The results collection stays null here, so CampaignManager.createCampaign assigns
     * an empty one before inserting.
     */
    public Campaign(String label,  long start_time, long stop_time,
                    boolean data,boolean signal,int interval, int max_data, int max_time, int payload,String status) {
        super.label = label;
        super.start_time = start_time;
        super.end_time = stop_time;
        this.data = data;
        this.signal = signal;
        this.interval = interval;
        this.max_data = max_data;
        this.max_time = max_time;
        this.payload_size = payload;
        this.status = status;
    }

    private static final String DATA_FIELD     = "data";
    private static final String SIGNAL_FIELD   = "signal";
    private static final String INTERVAL_FIELD  = "interval";
    /**
     * Public because CampaignManager passes it to assignEmptyForeignCollection to name the results
     * collection.
     */
    public static final String RESULT_FIELD    = "result_field";
    private static final String MAXDATA_FIELD = "max_data";
    private static final String PAYLOAD_FIELD = "payload";
    private static final String STATUS_FIELD = "status";
    private static final String MAXTIME_FIELD = "max_time";

    @DatabaseField(canBeNull = false, columnName = DATA_FIELD)
    public boolean data;

    @DatabaseField(canBeNull = false, columnName = SIGNAL_FIELD)
    public boolean signal;

    @DatabaseField(canBeNull = false, columnName = INTERVAL_FIELD)
    public int    interval;

    @DatabaseField(canBeNull = false, columnName = MAXDATA_FIELD)
    public int    max_data;

    @DatabaseField(canBeNull = false, columnName = MAXTIME_FIELD)
    public int    max_time;

    @DatabaseField(canBeNull = false, columnName = PAYLOAD_FIELD)
    public int    payload_size;

    @DatabaseField(canBeNull = false, columnName = STATUS_FIELD)
    public String    status;

    /**
     * Holds the result rows whose campaign foreign field points at this campaign, iterated newest
     * id first. Being transient keeps it out of Java serialization.
     */
    @ForeignCollectionField(columnName = RESULT_FIELD, orderColumnName = ID_FIELD, orderAscending = false)
    public transient ForeignCollection<CampaignResult> results;

}
