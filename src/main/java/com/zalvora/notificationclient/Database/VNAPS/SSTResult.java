/*
 * Maps one SST test result with ORMLite, adding a required link to its SSTCampaign and a
 * has_location flag to the fields inherited from CampaignResultBase. SSTCampaignManager creates
 * these rows and selects those with has_location true and upload_status false as the points
 * waiting for upload.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable
public class SSTResult extends CampaignResultBase {
    public final static String HASLOCATION_FIELD = "has_location";
    private final static String CAMPAIGN_FIELD = "campaign";

    /**
     * Because of foreignAutoRefresh, the whole campaign is loaded when a result is read.
     */
    @DatabaseField(foreign = true, columnName = CAMPAIGN_FIELD, foreignAutoRefresh = true, canBeNull = false)
    public SSTCampaign campaign;

    @DatabaseField(columnName = HASLOCATION_FIELD, canBeNull = false)
    public boolean has_location;

    /**
     * ORMLite needs this constructor to build instances from rows.
     */
    public SSTResult() {

    }

    public SSTResult(int campaignId, String datetime, int dbm, long tcpSpeed, SSTCampaign campaign,
                     boolean uploaded, String brand, String cpu, String device, String hardware,
                     String manufacturer, String model, String product, String radio, String sdk,
                     String network1, String network2, String sim1, String sim2, JSONObject fullJSON, String
                     type, double latitude, double longitude,  double latency, String packet_lost,
                     String jitter, String out_of_order, boolean has_location, long tcp_up_speed) {

        // campaign_id is set separately from the campaign reference, and nothing here checks that
        // the two agree.
        this.campaign_id = campaignId;
        this.campaign = campaign;
        this.datetime = datetime;
        this.dbm = dbm;
        this.tcp_speed = tcpSpeed;
        // Passing true here keeps the new result out of getUnuploadedSSTPoints from the start.
        this.upload_status = uploaded;
        this.brand = brand;
        this.cpu = cpu;
        this.device = device;
        this.hardware = hardware;
        this.manufacturer = manufacturer;
        this.model = model;
        this.product = product;
        this.radio = radio;
        this.sdk = sdk;
        this.network_1 = network1;
        this.network_2 = network2;
        this.sim_1 = sim1;
        this.sim_2 = sim2;
        // The JSON is stored in its string form, so a null fullJSON throws NullPointerException
        // here.
        this.fullJSON = fullJSON.toString();
        this.type = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.latency = latency;
        this.packet_lost = packet_lost;
        this.jitter = jitter;
        this.out_of_order = out_of_order;
        this.has_location = has_location;
        this.tcp_up_speed = tcp_up_speed;
    }
}
