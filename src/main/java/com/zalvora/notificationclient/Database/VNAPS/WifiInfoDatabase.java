/*
 * An ORMLite-mapped row for one Wi-Fi network seen in a scan: signal, identity, encryption, radio
 * channel and IP settings, plus DHCP and DNS details and the external address. Each row points to
 * a CampaignResult and an SSTResult through two non-null foreign columns. The full constructor
 * takes one parent and fills the other side with a new default instance, so neither foreign field
 * is null. Networks that were visible during a scan are stored as their own rows, which point back
 * to the scanned row through belong_to. The scanned row's foreign collection gathers those rows.
 */
package com.zalvora.notificationclient.Database.VNAPS;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

public class WifiInfoDatabase {
    private static final String ID_FIELD = "id";
    private static final String STRENGTH_FIELD = "strength";
    private static final String SSID_FIELD = "ssid";
    private static final String BSSID_FIELD = "bssid";
    private static final String MAC_FIELD = "mac";
    private static final String MANUFACTURER_FIELD = "manufacturer";
    private static final String SPEED_FIELD = "speed";
    private static final String ENCRYPTION_FIELD = "encryption";
    private static final String FREQUENCY_FIELD = "frequency";
    private static final String CHANNEL_FIELD = "channel";
    private static final String IPADDRESS_FIELD = "ip_address";
    private static final String NETMASK_FIELD = "netmask";
    private static final String GATEWAYIP_FIELD = "gatewayIp";
    private static final String DHCPSERVERIP_FIELD = "dhcp_server_ip";
    private static final String DNS1_FIELD = "dns1";
    private static final String DNS2_FIELD = "dns2";
    private static final String DHCPLEASE_FIELD = "dhcp_lease";
    private static final String EXTERNALIP_FIELD = "external_ip";
    private static final String HIDDENSTATUS_FIELD = "hidden_status";
    private static final String VISIBLESSIDS_FIELD = "visible_ssids";
    private static final String BELONGTO_FIELD = "belong_to";
    private static final String RESULT_FIELD = "result";
    private static final String SSTRESULT_FIELD = "sst_result";
    /**
     * Package-visible, unlike the other column names, and used only as the name of the foreign
     * collection below.
     */
    static final String VISIBLESSIDS_FIELD_NEW = "visible_ssids_new";

    /**
     * The generated key also orders the visible-network collection.
     */
    @DatabaseField(generatedId = true, columnName = ID_FIELD)
    public int id;

    /**
     * Every column below that has canBeNull = false must hold a value on insert. The child
     * constructor supplies empty strings and -1 for values that a visible-only network does not
     * have.
     */
    @DatabaseField(columnName = STRENGTH_FIELD, canBeNull = false)
    public int strength;

    @DatabaseField(columnName = SSID_FIELD, canBeNull = false)
    public String ssid;

    @DatabaseField(columnName = BSSID_FIELD, canBeNull = false)
    public String bssid;

    @DatabaseField(columnName = MAC_FIELD, canBeNull = false)
    public String mac;

    @DatabaseField(columnName = MANUFACTURER_FIELD, canBeNull = false)
    public String manufacturer;

    @DatabaseField(columnName = SPEED_FIELD, canBeNull = false)
    public int speed;

    @DatabaseField(columnName = ENCRYPTION_FIELD, canBeNull = false)
    public String encryption;

    @DatabaseField(columnName = FREQUENCY_FIELD, canBeNull = false)
    public int frequency;

    @DatabaseField(columnName = CHANNEL_FIELD, canBeNull = false)
    public int channel;

    @DatabaseField(columnName = IPADDRESS_FIELD, canBeNull = false)
    public String ipAddress;

    @DatabaseField(columnName = NETMASK_FIELD, canBeNull = false)
    public String netmask;

    @DatabaseField(columnName = GATEWAYIP_FIELD, canBeNull = false)
    public String gatewayIp;

    @DatabaseField(columnName = DHCPSERVERIP_FIELD, canBeNull = false)
    private String dhcpServerIp;

    @DatabaseField(columnName = DNS1_FIELD, canBeNull = false)
    private String dns1;

    @DatabaseField(columnName = DNS2_FIELD, canBeNull = false)
    private String dns2;

    @DatabaseField(columnName = DHCPLEASE_FIELD, canBeNull = false)
    private int dhcpLease;

    @DatabaseField(columnName = EXTERNALIP_FIELD, canBeNull = false)
    public String externalIp;

    @DatabaseField(columnName = HIDDENSTATUS_FIELD, canBeNull = false)
    public boolean hiddenStatus;

    /**
     * Set to "" by the full constructor, since the column is non-null and the list of visible
     * networks is kept in separate rows.
     */
    @DatabaseField(columnName = VISIBLESSIDS_FIELD, canBeNull = false)
    public String visibleSSIDs;

    // belongs to
    @DatabaseField(columnName = RESULT_FIELD, canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private CampaignResult campaignResult;

    /**
     * Like the result column, this is non-null. The constructor puts a default SSTResult here when
     * the parent is a CampaignResult.
     */
    @DatabaseField(columnName = SSTRESULT_FIELD, canBeNull = false, foreign = true, foreignAutoRefresh = true)
    private SSTResult sstResult;

    // has-many
    @ForeignCollectionField(columnName = VISIBLESSIDS_FIELD_NEW, orderAscending = false, orderColumnName = ID_FIELD)
    public transient ForeignCollection<WifiInfoDatabase> visibleSSIDsObject;

    /**
     * Nullable, unlike the other foreign columns: rows for scanned networks leave it unset, and
     * rows for visible networks set it to the scanned row.
     */
    @DatabaseField(columnName = BELONGTO_FIELD, foreign = true, foreignAutoRefresh = true)
    private WifiInfoDatabase belongTo;

    // a visible network that belongs to another scanned network
    public WifiInfoDatabase(int st, String ssi, String bss, String mfg, String enc, int freq, int chan, WifiInfoDatabase parent) {
        // Passing a null parent takes the last branch of the full constructor, so both foreign
        // fields get new default objects. mac, the IP fields, the DNS fields and externalIp become
        // "", speed and dhcpLease become -1, and hidden becomes false.
        this(null, st, ssi, bss, "", mfg, -1, enc, freq, chan, "", "",  "", "", "", "", -1, "", false);
        // Set after delegation because the full constructor has no parameter for the owning row.
        this.belongTo = parent;
    }

    public WifiInfoDatabase(CampaignResultBase parent, int strength, String ssid, String bssid, String mac, String manufacturer, int speed, String encryption, int freq, int channel, String ipAddress, String netmask, String gatewayIp, String dhcpServerIp, String dns1, String dns2, int dhcpLease, String externalIp, boolean hidden) {
        // The parent's runtime type picks which foreign field it fills. For example, an SSTResult
        // parent sets sstResult and gets a new CampaignResult, and null or any other subtype gets
        // two new defaults.
        if (parent instanceof CampaignResult) {
            this.campaignResult = (CampaignResult) parent;
            this.sstResult = new SSTResult();
        } else if (parent instanceof SSTResult) {
            this.sstResult = (SSTResult) parent;
            this.campaignResult = new CampaignResult();
        } else {
            this.campaignResult = new CampaignResult();
            this.sstResult = new SSTResult();
        }

        this.strength = strength;
        this.ssid = ssid;
        this.bssid = bssid;
        this.mac = mac;
        this.manufacturer = manufacturer;
        this.speed = speed;
        this.encryption = encryption;
        this.frequency = freq;
        this.channel = channel;
        this.ipAddress = ipAddress;
        this.netmask = netmask;
        this.gatewayIp = gatewayIp;
        this.dhcpServerIp = dhcpServerIp;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.dhcpLease = dhcpLease;
        this.externalIp = externalIp;
        this.hiddenStatus = hidden;
        // Always starts empty, whatever the scan saw.
        this.visibleSSIDs = "";
    }

    /**
     * ORMLite needs a no-argument constructor to build objects when it reads rows.
     */
    public WifiInfoDatabase() {

    }
}
