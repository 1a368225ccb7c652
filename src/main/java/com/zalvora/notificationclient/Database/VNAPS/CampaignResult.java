/*
 * Maps one measurement result row: all columns from CampaignResultBase plus a required foreign
 * link to its Campaign. The constructor fills every column except the generated id.
 * CampaignManager.createCampaignResult then attaches empty child collections and inserts the row.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONObject;

@DatabaseTable
public class CampaignResult extends CampaignResultBase
{
    public CampaignResult() {
    }

    /**
     * Stores campaing_id in the plain campaign_id column and campaign in the foreign column, so
     * both must name the same campaign for the two columns to agree. fullJSON is stored in its
     * string form, and passing null throws NullPointerException.
     */
    public CampaignResult(int campaing_id, String datetime,
                          int dbm, long tcp_speed, Campaign campaign,
                          boolean upload_status,
                          String brand, String cpu, String device, String hardware, String manufacture, String model, String product,
                          String radio, String sdk, String network1, String network2, String sim1, String sim2,
                          JSONObject fullJSON, String type, double latitude, double longitude,
                          double latency, String packet_lost, String jitter, String out_of_order,long tcp_up_speed)
    {
        super.campaign_id = campaing_id;
        this.campaign = campaign;
        super.datetime = datetime;
        super.dbm = dbm;
        super.tcp_speed = tcp_speed;
        super.upload_status = upload_status;

        super.brand = brand;
        super.cpu = cpu;
        super.device = device;
        super.hardware = hardware;
        super.manufacturer = manufacture;
        super.model = model;
        super.product = product;
        super.radio = radio;
        super.sdk = sdk;
        super.network_1 = network1;
        super.network_2 = network2;
        super.sim_1 = sim1;
        super.sim_2 = sim2;
        super.fullJSON = fullJSON.toString();
        super.type = type;
        super.latitude = latitude;
        super.longitude = longitude;
        super.latency = latency;
        super.packet_lost = packet_lost;
        super.jitter = jitter;
        super.out_of_order = out_of_order;
        super.tcp_up_speed = tcp_up_speed;
    }


    private static final String CAMPAIGN_FIELD = "campaign";

    /**
     * Only the campaign's id is stored. foreignAutoRefresh reloads the whole Campaign when this
     * row is read, and createCampaignResult relies on that to reach the campaign's results.
     */
    @DatabaseField(columnName = CAMPAIGN_FIELD, foreign = true, foreignAutoRefresh = true, canBeNull = false)
    public Campaign campaign;
}
