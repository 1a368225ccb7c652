/*
 * Holds the columns shared by campaign rows: a generated key, an optional unique omc_id, the
 * label, the start and end times and a creation date. Campaign extends it with its own columns,
 * and ID_FIELD is public so CampaignManager can filter and sort on the key.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

public class CampaignBase
{
    public static final String ID_FIELD        = "id";
    private static final String OMC_ID_FIELD    = "omc_id";
    private static final String LABEL_FIELD     = "label";
    private static final String STARTTIME_FIELD = "start_time";
    private static final String ENDTIME_FIELD   = "end_time";
    private static final String CREATED_FIELD   = "created";

    @DatabaseField(generatedId = true, columnName = ID_FIELD)
    public int  id;

    /**
     * Boxed Integer so the column may hold null. Unique rejects a second row with the same
     * non-null value.
     */
    @DatabaseField(unique = true, columnName = OMC_ID_FIELD)
    public Integer  omc_id;

    @DatabaseField(canBeNull = false, columnName = LABEL_FIELD)
    public String           label;

    @DatabaseField(canBeNull = false, columnName = STARTTIME_FIELD)
    public long             start_time;

    @DatabaseField(canBeNull = false, columnName = ENDTIME_FIELD)
    public long             end_time;

    /**
     * DATE_LONG stores the date as epoch milliseconds in a numeric column. No constructor shown
     * sets it.
     */
    @DatabaseField(columnName = CREATED_FIELD, dataType = DataType.DATE_LONG)
    public Date             created;
}
