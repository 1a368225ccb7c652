/*
 * Maps one WCDMA cell measurement to a table through ORMLite, with the column names in private
 * constants. Apart from the generated id, the sector and the two parent links, every measurement
 * is stored as a String, so the table keeps whatever text the caller passes. As in CellLte, the
 * second constructor links the row to either a CampaignResult or an SSTResult and fills the other
 * required link with a new, empty object.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.field.DatabaseField;

public class CellWcdma {
    private static final String ID_FIELD = "id";
    private static final String RESULT_FIELD = "result";
    private static final String SSTRESULT_FIELD = "sst_result";
    private static final String SECTOR_FIELD = "sector";
    private static final String MNC_FIELD = "mnc";
    private static final String MCC_FIELD = "mcc";
    private static final String CID_FIELD = "cid";
    private static final String DBM_FIELD = "dbm";
    private static final String BID_FIELD = "bid";
    private static final String NETWORKID_FIELD = "network_id";
    private static final String SYSTEMID_FIELD = "system_id";
    private static final String RNC_FIELD = "rnc";
    private static final String CELLID_FIELD = "cell_id";
    private static final String LCID_FIELD = "lcid";
    private static final String PSC_FIELD = "psc";
    private static final String LAC_FIELD = "lac";
    private static final String ASU_FIELD = "asu";

    /**
     * The database assigns this key on insert, and ORMLite writes it back into the field.
     */
    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    /**
     * Because of foreignAutoRefresh, the full parent object is loaded whenever this cell is read.
     */
    @DatabaseField(foreign = true, columnName = RESULT_FIELD, foreignAutoRefresh = true, canBeNull = false)
    private CampaignResult campaignResult;

    @DatabaseField(foreign = true, columnName = SSTRESULT_FIELD, foreignAutoRefresh = true, canBeNull = false)
    private SSTResult sstResult;

    /**
     * This is the only int measurement; all the columns after it are Strings.
     */
    @DatabaseField(columnName = SECTOR_FIELD, canBeNull = false)
    public int sector;

    @DatabaseField(columnName = MNC_FIELD, canBeNull = false)
    public String mnc;

    @DatabaseField(columnName = MCC_FIELD, canBeNull = false)
    public String mcc;

    @DatabaseField(columnName = CID_FIELD, canBeNull = false)
    public String cid;

    @DatabaseField(columnName = DBM_FIELD, canBeNull = false)
    public String dbm;

    @DatabaseField(columnName = BID_FIELD, canBeNull = false)
    public String bid;

    @DatabaseField(columnName = NETWORKID_FIELD, canBeNull = false)
    public String network_id;

    @DatabaseField(columnName = SYSTEMID_FIELD, canBeNull = false)
    public String system_id;

    @DatabaseField(columnName = RNC_FIELD, canBeNull = false)
    public String rnc;

    @DatabaseField(columnName = CELLID_FIELD, canBeNull = false)
    public String cell_id;

    @DatabaseField(columnName = LCID_FIELD, canBeNull = false)
    public String lcid;

    @DatabaseField(columnName = PSC_FIELD, canBeNull = false)
    public String psc;

    @DatabaseField(columnName = LAC_FIELD, canBeNull = false)
    public String lac;

    @DatabaseField(columnName = ASU_FIELD, canBeNull = false)
    public String asu;

    /**
     * ORMLite needs this constructor to create instances while reading rows.
     */
    public CellWcdma() {

    }

    /**
     * The parameter order mixes up the fields: cid comes before mnc, and mnc comes before mcc.
     * Because nearly all the arguments are Strings, a swapped pair compiles and is stored in the
     * wrong column.
     */
    public CellWcdma(CampaignResultBase campaignResultBase, int sector, String cid, String mnc, String mcc, String dbm,
                     String bid, String networkId, String systemId, String rnc, String cellId, String lcid, String psc, String lac, String asu) {
        // The parent type not given gets an empty placeholder
        if(campaignResultBase instanceof CampaignResult) {
            campaignResult = (CampaignResult)campaignResultBase;
            sstResult = new SSTResult();
        } else {
            // A null campaignResultBase also takes this branch and leaves sstResult null; any
            // other non-CampaignResult subtype throws ClassCastException here.
            sstResult = (SSTResult)campaignResultBase;
            campaignResult = new CampaignResult();
        }
        this.sector = sector;
        this.mnc = mnc;
        this.mcc = mcc;
        this.cid = cid;
        this.dbm = dbm;
        this.bid = bid;
        this.network_id = networkId;
        this.system_id = systemId;
        this.rnc = rnc;
        this.cell_id = cellId;
        this.lcid = lcid;
        this.psc = psc;
        this.lac = lac;
        this.asu = asu;
    }
}
