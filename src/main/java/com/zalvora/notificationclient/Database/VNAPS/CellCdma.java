/*
 * Maps one CDMA reading: cell id, sector, signal values kept as strings, network, system and base
 * identifiers, and two required foreign links. A row belongs either to a CampaignResult or to an
 * SSTResult. The constructor points the matching link at the given owner and fills the other with
 * a fresh empty object, so neither non-null foreign column is left null.
 * CampaignResultBase.cdma_cell collects the rows that point to a given result.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.field.DatabaseField;

/*!
 * Database table for storing CDMA network info
 */
public class CellCdma {
    private static final String ID_FIELD          = "id";
    private static final String CELLID_FIELD      = "cell_id";
    private static final String SECTOR_FIELD      = "sector";
    private static final String RESULT_FIELD      = "result";
    private static final String SSTRESULT_FIELD   = "sst_result";
    private static final String CDMADBM_FIELD     = "cdma_dbm";
    private static final String EVDODBM_FIELD     = "evdo_dbm";
    private static final String CDMAECIO_FIELD    = "cdma_ecio";
    private static final String EVDOECIO_FIELD    = "evdo_ecio";
    private static final String EVDOSNR_FIELD     = "evdo_snr";
    private static final String NETWORKID_FIELD   = "network_id";
    private static final String SYSTEMID_FIELD    = "system_id";
    private static final String BID_FIELD         = "bid";
    @DatabaseField(columnName = ID_FIELD, generatedId = true)       public int        id;
    @DatabaseField(columnName = CELLID_FIELD, canBeNull = false)    public int        cell_id;
    @DatabaseField(columnName = SECTOR_FIELD, canBeNull = false)    public int        sector;
    /**
     * Both foreign columns store only the referenced object's id and are non-null, so every row
     * must carry both links. foreignAutoRefresh reloads the referenced row when this one is read.
     */
    @DatabaseField(columnName = RESULT_FIELD, canBeNull = false, foreign = true, foreignAutoRefresh = true) private CampaignResult    campaignResult;
    @DatabaseField(columnName = SSTRESULT_FIELD, canBeNull = false, foreign = true, foreignAutoRefresh = true) private SSTResult SSTResult;
    @DatabaseField(columnName = CDMADBM_FIELD, canBeNull = false)   public String cdma_dbm;
    @DatabaseField(columnName = EVDODBM_FIELD, canBeNull = false)   public String evdo_dbm;
    @DatabaseField(columnName = CDMAECIO_FIELD, canBeNull = false)  public String cdma_ecio;
    @DatabaseField(columnName = EVDOECIO_FIELD, canBeNull = false)  public String evdo_ecio;
    @DatabaseField(columnName = EVDOSNR_FIELD, canBeNull = false)   public String evdo_snr;
    @DatabaseField(columnName = NETWORKID_FIELD, canBeNull = false) public String network_id;
    @DatabaseField(columnName = SYSTEMID_FIELD, canBeNull = false)  public String system_id;
    @DatabaseField(columnName = BID_FIELD, canBeNull = false)       public String bid;

    public CellCdma() {
        // ORMLite needs a no-arg constructor
    }

    /**
     * A CampaignResult owner goes into campaignResult, and any other value is cast to SSTResult.
     * Another CampaignResultBase subtype therefore throws ClassCastException, and null leaves
     * SSTResult null while campaignResult gets a fresh object. Example: passing a stored
     * CampaignResult with id 7 links campaignResult to it and sets SSTResult to a new SSTResult.
     */
    public CellCdma(CampaignResultBase result, String cdma_dbm, String evdo_dbm,
                    String cdma_ecio, String evdo_ecio, String evdo_snr, String network_id, String system_id,
                    int cell_id, int sector, String bid) {
        super();
        this.cell_id = cell_id;
        if (result instanceof CampaignResult) {
            this.campaignResult = (CampaignResult)result;
            this.SSTResult = new SSTResult();
        }
        else
        {
            this.SSTResult    = (SSTResult)result;
            // A new CampaignResult has id 0 because int fields default to zero, so this link
            // stores 0.
            this.campaignResult = new CampaignResult();
        }

        this.cdma_dbm = cdma_dbm;
        this.evdo_dbm = evdo_dbm;
        this.cdma_ecio = cdma_ecio;
        this.evdo_ecio = evdo_ecio;
        this.evdo_snr = evdo_snr;
        this.network_id = network_id;
        this.system_id = system_id;
        this.sector = sector;
        this.bid = bid;
    }
}
