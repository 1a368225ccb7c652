/*
 * Maps one LTE cell measurement to a database table through ORMLite annotations, with the column
 * names held in private constants. Each row links to a parent result through two required foreign
 * columns, one for a CampaignResult and one for an SSTResult. The second constructor fills the
 * column that matches the given parent and puts a fresh, empty object of the other type in the
 * other column. CellManager.createLteCell writes these rows.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.field.DatabaseField;

public class CellLte {
    private static final String ID_FIELD = "id";
    private static final String RESULT_FIELD = "result";
    private static final String SSTRESULT_FIELD = "sst_result";
    private static final String RSRP_FIELD = "rsrp";
    private static final String NETWORKID_FIELD = "network_id";
    private static final String SYSTEMID_FIELD = "system_id";
    private static final String MCC_FIELD = "mcc";
    private static final String MNC_FIELD = "mnc";
    private static final String SECTOR_FIELD = "sector";
    private static final String CID_FIELD = "cid";
    private static final String ENB_FIELD = "enb";
    private static final String RSRQ_FIELD = "rsrq";
    private static final String PCI_FIELD = "pci";
    private static final String TAC_FIELD = "tac";
    private static final String DBM_FIELD = "dbm";
    private static final String RSSI_FIELD = "rssi";
    private static final String RSSNR_FIELD = "rssnr";

    /**
     * The database assigns this key when the row is created, and ORMLite writes it back into the
     * field.
     */
    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int id;

    /**
     * Because of foreignAutoRefresh, reading a cell also loads the linked parent object's columns,
     * not just its id.
     */
    @DatabaseField(foreign = true, columnName = RESULT_FIELD, foreignAutoRefresh = true, canBeNull = false)
    private CampaignResult campaignResult;

    @DatabaseField(foreign = true, columnName = SSTRESULT_FIELD, foreignAutoRefresh = true, canBeNull = false)
    private SSTResult sstResult;

    @DatabaseField(columnName = RSRP_FIELD, canBeNull = false)
    public int rsrp;

    @DatabaseField(columnName = NETWORKID_FIELD, canBeNull = false)
    public String network_id;

    @DatabaseField(columnName = SYSTEMID_FIELD, canBeNull = false)
    public String system_id;

    @DatabaseField(columnName = MCC_FIELD, canBeNull = false)
    public String mcc;

    @DatabaseField(columnName = MNC_FIELD, canBeNull = false)
    public String mnc;

    @DatabaseField(columnName = SECTOR_FIELD, canBeNull = false)
    public int sector;

    @DatabaseField(columnName = CID_FIELD, canBeNull = false)
    public int cid;

    @DatabaseField(columnName = ENB_FIELD, canBeNull = false)
    public int enb;

    @DatabaseField(columnName = RSRQ_FIELD, canBeNull = false)
    public int rsrq;

    @DatabaseField(columnName = PCI_FIELD, canBeNull = false)
    public int pci;

    @DatabaseField(columnName = TAC_FIELD, canBeNull = false)
    public int tac;

    @DatabaseField(columnName = DBM_FIELD, canBeNull = false)
    public int dbm;

    @DatabaseField(columnName = RSSI_FIELD, canBeNull = false)
    public int rssi;

    /**
     * This is the only measurement held as a double; every other LTE reading in this class is an
     * int.
     */
    @DatabaseField(columnName = RSSNR_FIELD, canBeNull = false)
    public double rssnr;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public CellLte() {

    }

    /**
     * The parameter order differs from the field order. Because enB comes before cid and both are
     * ints, swapped arguments compile without error and land in the wrong column.
     */
    public CellLte(int rsrp, CampaignResultBase campaignResultBase, String mcc, String mnc, String networkId, String systemId,
                   int sector, int enB, int cid, int rsrq, int pci, int tac, int dbm, int rssi, double rssnr) {

        // The parent type not given gets an empty placeholder
        if(campaignResultBase instanceof CampaignResult) {
            campaignResult = (CampaignResult)campaignResultBase;
            sstResult = new SSTResult();
        } else {
            // Any argument that is not a CampaignResult lands here. A null argument leaves
            // sstResult null, and any other CampaignResultBase subtype makes this cast throw
            // ClassCastException.
            sstResult = (SSTResult)campaignResultBase;
            campaignResult = new CampaignResult();
        }

        this.rsrp = rsrp;
        this.network_id = networkId;
        this.system_id = systemId;
        this.mcc = mcc;
        this.mnc = mnc;
        this.sector = sector;
        this.cid = cid;
        this.enb = enB;
        this.rsrq = rsrq;
        this.pci = pci;
        this.tac = tac;
        this.dbm = dbm;
        this.rssi = rssi;
        this.rssnr = rssnr;
    }
}
