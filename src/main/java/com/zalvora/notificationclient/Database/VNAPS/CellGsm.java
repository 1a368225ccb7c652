/*
 * Maps one GSM reading: cell id, sector, signal and network codes kept as strings, and required
 * foreign links to a CampaignResult and an SSTResult. The constructor sets the link that matches
 * the owner passed in and gives the other a fresh empty object, the same pattern as CellCdma.
 * CampaignResultBase.gsm_cell gathers the rows that reference a result.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.field.DatabaseField;

/*!
 * Database table for storing GSM network info
 */
public class CellGsm {
    private static final String ID_FIELD      = "id";
    private static final String CELLID_FIELD  = "cell_id";
    private static final String SECTOR_FIELD  = "sector";
    private static final String RESULT_FIELD    = "result";
    private static final String SSTRESULT_FIELD = "sst_result";
    private static final String DBM_FIELD      = "dbm";
    private static final String MNC_FIELD      = "mnc";
    private static final String MCC_FIELD      = "mcc";
    private static final String CID_FIELD      = "cid";
    private static final String ASU_FIELD      = "asu";
    private static final String LAC_FIELD      = "lac";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)    public int       id;
    @DatabaseField(columnName = CELLID_FIELD, canBeNull = false) public int       cell_id;
    @DatabaseField(columnName = SECTOR_FIELD, canBeNull = false) public int       sector;
    /**
     * Non-null foreign columns holding the referenced ids. foreignAutoRefresh loads the referenced
     * rows whenever a CellGsm row is read.
     */
    @DatabaseField(columnName = RESULT_FIELD, canBeNull = false, foreign = true, foreignAutoRefresh = true) private CampaignResult    campaignResult;
    @DatabaseField(columnName = SSTRESULT_FIELD, canBeNull = false, foreign = true, foreignAutoRefresh = true) private SSTResult SSTResult;

    /**
     * Radio values are kept as text exactly as passed in, with no numeric conversion or range
     * check.
     */
    @DatabaseField(columnName = DBM_FIELD, canBeNull = false)  public String dbm;
    @DatabaseField(columnName = MNC_FIELD, canBeNull = false)  public String mnc;
    @DatabaseField(columnName = MCC_FIELD, canBeNull = false)  public String mcc;
    @DatabaseField(columnName = CID_FIELD, canBeNull = false)  public String cid;
    @DatabaseField(columnName = ASU_FIELD, canBeNull = false)  public String asu;
    @DatabaseField(columnName = LAC_FIELD, canBeNull = false)  public String lac;

    public CellGsm() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * Parameter order differs from field order: cid comes before mnc and mcc, and dbm after them,
     * so callers must follow this signature. A CampaignResult owner fills campaignResult, any
     * other value is cast to SSTResult, and null leaves SSTResult null.
     */
    public CellGsm(CampaignResultBase result, int cell_id, int sector, String cid, String mnc, String mcc,
                   String dbm, String asu, String lac)
    {
        super();
        this.cell_id = cell_id;
        if (result instanceof CampaignResult) {
            this.campaignResult = (CampaignResult) result;
            this.SSTResult = new SSTResult();
        } else {
            this.SSTResult = (SSTResult) result;
            // A new CampaignResult carries id 0, the int default, and that is what this foreign
            // column then stores.
            this.campaignResult = new CampaignResult();
        }

        this.sector = sector;
        this.dbm = dbm;
        this.mnc = mnc;
        this.mcc = mcc;
        this.cid = cid;
        this.asu = asu;
        this.lac = lac;
    }
}
