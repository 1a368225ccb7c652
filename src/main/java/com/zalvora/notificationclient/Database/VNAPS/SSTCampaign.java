/*
 * Maps one SST campaign row with ORMLite, extending CampaignBase for the shared id, label and
 * start time. Its results collection lists the linked SSTResult rows, newest id first. The
 * labelled constructor starts an unfinished campaign timestamped with the current time.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class SSTCampaign extends CampaignBase {
    public final static String RESULT_FIELD = "result_field";
    private final static String ERROR_FIELD = "error_during_test";
    private final static String MANUAL_LOC_FIELD = "manual_location";
    /**
     * Being transient keeps the collection out of Java serialization; SSTCampaignManager assigns
     * it an empty collection before insert.
     */
    @ForeignCollectionField(columnName = RESULT_FIELD, orderAscending = false, orderColumnName = "id")
    public transient ForeignCollection<SSTResult> results;
    @DatabaseField(columnName = ERROR_FIELD, defaultValue = "")
    public String error_during_test;
    @DatabaseField(canBeNull = false)
    public boolean finished;
    @DatabaseField(columnName = MANUAL_LOC_FIELD, defaultValue = "0", canBeNull = false)
    public int manual_location;


    public SSTCampaign() {

    }

    public SSTCampaign(String campaignLabel) {
        label = campaignLabel;
        // The time is stored in whole seconds since the epoch, because integer division truncates,
        // so 1500 milliseconds becomes 1.
        start_time = System.currentTimeMillis()/1000;
        finished = false;
    }
}
