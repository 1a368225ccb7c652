/*
 * Declares the columns of a measurement result: device and SIM details, network and signal values,
 * throughput, latency, position, an upload flag and the raw JSON, most of them non-null. Five
 * lazily loaded collections link to child tables holding CDMA, WCDMA, LTE, GSM and Wi-Fi readings,
 * each ordered newest id first. The column-name constants for the key, the upload flag and the
 * collections are public because CampaignManager queries and assigns collections by them.
 * CampaignResult adds the campaign link, and toString prints a subset of the fields.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class CampaignResultBase extends java.lang.Object{

    /**
     * Shared name of the generated key. CampaignManager.deleteResult filters on it, and the
     * collections below sort by it.
     */
    public static final String ID_FIELD        = "id";
    private static final String CAMPAIGNID_FIELD= "campaign_id";
    private static final String DATE_FIELD      = "date";
    private static final String DBM_FIELD       = "dbm";
    private static final String TCPSPEED_FIELD  = "tcp_speed";
    private static final String BRAND_FIELD     = "brand";
    private static final String CPU_FIELD       = "cpu";
    private static final String DEVICE_FIELD    = "device";
    private static final String HARDWARE_FIELD  = "hardware";
    private static final String MANUFACTURER_FIELD      = "manufacturer";
    private static final String MODEL_FIELD     = "model";
    private static final String PRODUCT_FIELD   = "product";
    private static final String RADIO_FIELD     = "radio";
    private static final String SDK_FIELD       = "sdk";
    private static final String NETWORK1_FIELD  = "network1";
    private static final String NETWORK2_FIELD  = "network2";
    private static final String SIM1_FIELD      = "sim1";
    private static final String SIM2_FIELD      = "sim2";
    /**
     * This column name contains a space. CampaignManager.getUnuploadedFTPoints filters on this
     * constant to find rows still marked false.
     */
    public  static final String UPLOAD_STATUS   = "upload status";
    private static final String TYPE_FIELD       = "type";
    private static final String FULLJSON_FIELD  = "full_json";
    private static final String LATITUDE_FIELD  = "latitude";
    private static final String LONGITUDE_FIELD = "longitude";
    private static final String TCPUPSPEED_FIELD = "tcp_up_speed";


    /**
     * Column names of the five child collections. CampaignManager passes each to
     * assignEmptyForeignCollection before inserting a result.
     */
    public static final String CDMACELL_FIELD    = "cdma_cell";
    public static final String WCDMACELL_FIELD   = "wcdma_cell";
    public static final String LTECELL_FIELD     = "lte_cell";
    public static final String GSMCELL_FIELD     = "gsm_cell";
    public static final String WIFIINFO_FIELD    = "wifi_info";

    @DatabaseField(columnName = ID_FIELD, generatedId = true)
    public int        id;

    /**
     * Plain integer copy of the campaign key, stored separately from the foreign campaign column
     * that CampaignResult declares.
     */
    @DatabaseField(columnName = CAMPAIGNID_FIELD, canBeNull = false)
    public int                campaign_id;

    /**
     * Kept as text. No parsing or format check happens here.
     */
    @DatabaseField(columnName = DATE_FIELD, canBeNull = false)
    public String                  datetime;

    @DatabaseField(columnName = DBM_FIELD, canBeNull = false)
    public int                dbm;

    @DatabaseField(columnName = TCPSPEED_FIELD, canBeNull = false)
    public long               tcp_speed;

    @DatabaseField(columnName = BRAND_FIELD, canBeNull = false)
    public String             brand;

    @DatabaseField(columnName = CPU_FIELD, canBeNull = false)
    public String             cpu;

    @DatabaseField(columnName = DEVICE_FIELD, canBeNull = false)
    public String             device;

    @DatabaseField(columnName = HARDWARE_FIELD, canBeNull = false)
    public String             hardware;

    @DatabaseField(columnName = MANUFACTURER_FIELD, canBeNull = false)
    public String             manufacturer;

    @DatabaseField(columnName = MODEL_FIELD, canBeNull = false)
    public String             model;

    @DatabaseField(columnName = PRODUCT_FIELD, canBeNull = false)
    public String             product;

    @DatabaseField(columnName = RADIO_FIELD, canBeNull = false)
    public String             radio;

    @DatabaseField(columnName = SDK_FIELD, canBeNull = false)
    public String             sdk;

    @DatabaseField(columnName = NETWORK1_FIELD, canBeNull = false)
    public String             network_1;

    @DatabaseField(columnName = NETWORK2_FIELD, canBeNull = false)
    public String             network_2;

    @DatabaseField(columnName = SIM1_FIELD, canBeNull = false)
    public String             sim_1;

    @DatabaseField(columnName = SIM2_FIELD, canBeNull = false)
    public String             sim_2;

    /**
     * False marks a result not yet uploaded, and CampaignManager.getUnuploadedFTPoints selects
     * exactly those rows.
     */
    @DatabaseField(columnName = UPLOAD_STATUS, canBeNull = false)
    public boolean            upload_status;


    /**
     * Without a columnName, ORMLite names these columns after their fields: packet_lost, jitter
     * and out_of_order here, and latency below.
     */
    @DatabaseField(canBeNull = false)
    public String packet_lost;

    @DatabaseField(canBeNull = false)
    public String jitter;

    @DatabaseField(canBeNull = false)
    public String out_of_order;


    @DatabaseField(columnName = TYPE_FIELD, canBeNull = false)
    public String             type;

    /**
     * Holds the JSON text that the CampaignResult constructor produces with JSONObject.toString.
     */
    @DatabaseField(columnName = FULLJSON_FIELD, canBeNull = false)
    public String             fullJSON;

    @DatabaseField(columnName = LATITUDE_FIELD, canBeNull = false)
    public double             latitude;

    @DatabaseField(columnName =  LONGITUDE_FIELD, canBeNull = false)
    public double             longitude;

    @DatabaseField(canBeNull = false)
    public double             latency;

    @DatabaseField(columnName =  TCPUPSPEED_FIELD, canBeNull = false)
    public long             tcp_up_speed;


    /**
     * Each collection is filled by child rows whose foreign field references this result. CellCdma
     * and CellGsm declare such a field, named campaignResult.
     */
    @ForeignCollectionField(columnName = CDMACELL_FIELD, orderColumnName = ID_FIELD, orderAscending = false)
    public transient ForeignCollection<CellCdma> cdma_cell;            //!< table for CDMA network info

    @ForeignCollectionField(columnName = WCDMACELL_FIELD, orderColumnName = ID_FIELD, orderAscending = false)
    public transient ForeignCollection<CellWcdma> wcdma_cell;          //!< table for WCDMA network info

    @ForeignCollectionField(columnName = LTECELL_FIELD, orderColumnName = ID_FIELD, orderAscending = false)
    public transient ForeignCollection<CellLte> lte_cell;              //!< table for LTE network info

    @ForeignCollectionField(columnName = GSMCELL_FIELD, orderColumnName = ID_FIELD, orderAscending = false)
    public transient ForeignCollection<CellGsm> gsm_cell;              //!< table for GSM network info

    @ForeignCollectionField(columnName = WIFIINFO_FIELD, orderColumnName = ID_FIELD, orderAscending = false)
    public transient ForeignCollection<WifiInfoDatabase> wifi_info;    //!< table for wifi info


    /**
     * Leaves out latency, packet_lost, jitter, out_of_order, tcp_up_speed and the child
     * collections. For a CampaignResult, its campaign link is not printed either.
     */
    @Override
    public String toString() {
        return "CampaignResultBase{" +
                "id=" + id +
                ", datetime='" + datetime + '\'' +
                ", dbm=" + dbm +
                ", tcp_speed=" + tcp_speed +
                ", upload_status=" + upload_status +
                ", brand='" + brand + '\'' +
                ", cpu='" + cpu + '\'' +
                ", device='" + device + '\'' +
                ", hardware='" + hardware + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", product='" + product + '\'' +
                ", radio='" + radio + '\'' +
                ", sdk='" + sdk + '\'' +
                ", network_1='" + network_1 + '\'' +
                ", network_2='" + network_2 + '\'' +
                ", sim_1='" + sim_1 + '\'' +
                ", sim_2='" + sim_2 + '\'' +
                ", campaign_id=" + campaign_id +
                ", type='" + type + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", fullJSON='" + fullJSON + '\'' +
                '}';
    }
}
