/*
 * Builds a JSON report of the device's radio surroundings: serving and neighbouring cells, one
 * summary signal figure, optional Wi-Fi details, battery, device, operator data and the last known
 * position. A PhoneStateListener registered at construction keeps the newest SignalStrength and
 * CellLocation in fields. getSignalReport re-registers that listener, gathers the Wi-Fi part
 * outside any lock, and then builds everything else while holding lockLastSignalStrength. Cell
 * entries come from getAllCellInfo on API 17 and later, or otherwise from the last SignalStrength,
 * the current CellLocation and the neighbouring cells, and a CDMA entry may be added on top. Each
 * counted dBm reading goes through getNewDBM into summary_dbm, which keeps the highest usable
 * value, and getMainCell then picks the primary cell to repeat under its type key.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSTestRunn;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.zalvora.notificationclient.LocationHandler;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the constructor and getSignalReport are reachable from outside the class, and every other
 * member is a private helper. Listener readings and summary_dbm live in fields, so they carry over
 * from one report to the next on the same instance.
 */
class VNAPSSignalTest {

    private Context context;
    private LocationHandler locationHandler;
    /**
     * Guards lastSignalStrength. getSignalReport holds it for the whole build apart from the Wi-Fi
     * lookups, so the listener cannot swap the reading between the cell entries of one report.
     */
    private final Object lockLastSignalStrength = new Object();
    /**
     * Stays null until the first onSignalStrengthsChanged call. Every reader checks for null and,
     * while it is null, skips the LTE reflection fields, the serving-cell entry below API 17 and
     * the generated CDMA entry.
     */
    private SignalStrength lastSignalStrength;
    /**
     * getCellInfo uses this as the CDMA dBm when no SignalStrength has arrived yet. isValidDbm
     * rejects -1, so no CDMA entry is generated from it.
     */
    private static final int unknownValue = -1;
    /**
     * Set by onCellLocationChanged without taking the lock. Only getCellInfo reads it, to copy
     * base station data into the generated CDMA entry when the location is a CdmaCellLocation.
     */
    private CellLocation lastCellLocation;
    /**
     * getCellInfo resets this to -999 and the cell builders raise it through getNewDBM, and
     * getSignalReport then sends it as "dbm". In the airplane branch getCellInfo does not run, so
     * "dbm" carries the value from the previous report, or 0 on a new instance.
     */
    private int summary_dbm;
    /**
     * decodeWcdma treats any CID above this as a long ID. It splits such a value with divisor and
     * modulus maxCid + 1 = 65536, and decodeRnc uses the same divisor.
     */
    private static final int maxCid = 65535;

    /**
     * The same instance is passed to every listen() call in the class, so each call updates one
     * registration instead of adding another. syncSignalInfo depends on this to clear the events
     * and set them again.
     */
    private final PhoneStateListener strength_listener = new PhoneStateListener() {

        @Override
        public void onSignalStrengthsChanged(SignalStrength s) {
            // Uses the same lock as getSignalReport, so a reading that arrives during a report
            // waits until the report is built and cannot change between its cell entries.
            synchronized (lockLastSignalStrength) {
                lastSignalStrength = s;
            }
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            // A plain reference store with no lock. getCellInfo reads whatever location was stored
            // last.
            lastCellLocation = location;
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            // The state is only logged, and nothing in the report uses it.
            Log.d("VNAPS", "Service state = " + serviceState.getState());
        }

    };

    VNAPSSignalTest(Context context) {

        // The LocationHandler supplies getLastLocation, which feeds the "position" and "loc" keys
        // of each report.
        locationHandler = new LocationHandler(context);

        HandlerThread bgThread = new HandlerThread("SigStrengthReporter");
        bgThread.start();
        Handler handler = new Handler(bgThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    VNAPSScheduler.VNAPSAction action = (VNAPSScheduler.VNAPSAction) msg.obj;
                    action.execute();
                } catch (Exception e) {
                    Log.e("VNAPS", "Error executing action", e);
                }
            }
        };
        bgThread.quit();

        // Every helper reads the context from this field, including getSignalReport, the Wi-Fi
        // code and the battery lookup.
        this.context = context;

        // Registering here lets the listener collect readings before the first report is asked
        // for. Each report still re-registers the listener through syncSignalInfo.
        bindPhoneStateListener(context);
    }

    private void bindPhoneStateListener(Context context) {

        Log.d("VNAPS", "Binding signal strength listeners");
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Cell location events, and cell info events on API 17 and later, are requested only when
        // location permissions were not rejected. Signal strength and service state events are
        // requested in every case.
        if (!PermissionsUtility.locationPermissionsRejected(context)) {
            tm.listen(strength_listener, PhoneStateListener.LISTEN_CELL_LOCATION);

            if (Build.VERSION.SDK_INT >= 17) {
                tm.listen(strength_listener, PhoneStateListener.LISTEN_CELL_INFO);
            }
        }
        tm.listen(strength_listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // listen() replaces a listener's events, so this last call names all of them.
        tm.listen(strength_listener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | (PermissionsUtility.locationPermissionsRejected(context) ? 0 : PhoneStateListener.LISTEN_CELL_LOCATION
                | (Build.VERSION.SDK_INT >= 17 ? PhoneStateListener.LISTEN_CELL_INFO : 0)));
    }

    /**
     * actionType decides which preference turns on the Wi-Fi data, and isAirplaneOn replaces all
     * cell data with "airplaneMode": true. If a JSONException stops the build, the object comes
     * back with only the keys added so far. The call blocks for at least 500 ms in syncSignalInfo
     * and may make HTTP requests, so it does not belong on the main thread.
     */
    JSONObject getSignalReport(int actionType, boolean isAirplaneOn) {
        // Runs before the lock is taken, because the listener callbacks that may follow the
        // re-registration need the same lock to store a reading.
        syncSignalInfo();

        JSONObject ret = new JSONObject();

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The Wi-Fi part makes blocking HTTP lookups, so it is gathered before the lock is taken.
        JSONObject wifiInfo = null;
        try {
            // The same three conditions are checked again before "wifi" is added, and a null or
            // empty result is dropped at that point.
            if (!PermissionsUtility.locationPermissionsRejected(context) && includeWifiInfo(actionType) && hasWifi())
                wifiInfo = getWifiInfo();
        } catch (JSONException e) {
            Log.e("VNAPS", "getWifiInfo failed", e);
        }

        // Held across the rest of the build, so the signal listener waits that long.
        synchronized (lockLastSignalStrength) {

            try {
                ret.put("subscriber_id", Utils.getSubscriberId(context));

                ret.put("battery", getBatteryInfo());
                ret.put("network", getNetworkInfo(tm));
                ret.put("device", getDeviceInfo());
                ret.put("build", "4.0-19");

                // When getLastLocation returns null, the "position" and "loc" keys are left out.
                Location last_location = locationHandler.getLastLocation();
                if (null != last_location) {
                    ret.put("position", getPositionInfo(last_location));
                    ret.put("loc", getLocationInfo(last_location));
                }

                // A rejected location permission also reports "airplaneMode" true and sends no
                // cells. This matches bindPhoneStateListener, which asks for no cell events in
                // that case.
                if (isAirplaneOn || PermissionsUtility.locationPermissionsRejected(context)) {
                    ret.put("airplaneMode", true);
                }
                else {

                    // getCellInfo also resets and recomputes summary_dbm, so this call must stay
                    // before the "dbm" put further down.
                    JSONArray cell_info = getCellInfo(tm);
                    ret.put("cell_info", cell_info);

                    // Find primary cell type. ("gsm", "cdma", "lte")
                    try {

                        // getMainCell reads element 0 without a check, so it is called only for a
                        // non-empty list. An empty list adds no type key.
                        if (cell_info.length() > 0) {
                            JSONObject typeCell = getMainCell(cell_info);
                            // An entry with no "type" key gives null here, for example the empty
                            // object stored for a CellInfo subclass that no branch matched, and
                            // then no type key is added.
                            String type = getTypeFromJSON(typeCell);
                            // TODO Send multiple types of primary cells

                            if (null != type) {
                                // The primary cell is copied under its own type name next to the
                                // full cell_info array, for example {"lte": [cell]}. The type
                                // "lte-disconnected" becomes a key under that exact name.
                                ret.put(type, new JSONArray().put(typeCell));

                                // When the primary cell is LTE, the first CDMA entry is also added
                                // under "cdma", and this includes an entry generated by
                                // getCellInfo.
                                if (type.equals("lte")) {
                                    // Put the addition of CDMA info in the signal report
                                    JSONObject cdmaCell = getCdmaCell(cell_info);
                                    if (null != cdmaCell)
                                        ret.put("cdma", new JSONArray().put(cdmaCell));
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Log.e("VNAPS", "Exception trying to determine the type of a cell_info type", e);
                    }
                }

                if (!PermissionsUtility.locationPermissionsRejected(context)) {
                    // includeWifiInfo reads the preference again here. If the preference is turned
                    // off between the two checks, the Wi-Fi data gathered earlier is dropped.
                    if (includeWifiInfo(actionType) && hasWifi()) {
                        // getWifiInfo returns an empty object when there is no connection info,
                        // and such an object is not added.
                        if (null != wifiInfo && wifiInfo.length() > 0)
                            ret.put("wifi", wifiInfo);
                    }
                }

                // Holds -999 when no counted reading was below -1, because getNewDBM never
                // replaced the starting value.
                ret.put("dbm", summary_dbm);

                ret.put("time", getCurrentTime());

                // A NumberFormatException from getOrganizationId is not caught by the
                // JSONException handler below, so it leaves this method.
                ret.put("organization_id", getOrganizationId());

            } catch (JSONException e) {
                Log.e("VNAPS", "getSignalReport failed" + e.getStackTrace().toString());
            }

            return ret;
        }
    }

    private boolean hasWifi() {

        // Checks that the device has the Wi-Fi feature at all. It says nothing about whether Wi-Fi
        // is switched on, which getWifiInfo checks itself.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /**
     * Returns null when there is no WifiManager or when Wi-Fi is neither on nor turning on.
     * Returns an empty object when there is no connection info, and otherwise returns connection
     * details plus any visible networks. Every vendor lookup is a blocking request: one for the
     * connected BSSID, one for each scan result, and one more for the external IP.
     */
    private JSONObject getWifiInfo() throws JSONException {

        JSONObject wifiInfo = new JSONObject();
        WifiInfo connectedWifi;
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (null == wifiManager || !isWifiEnabled(wifiManager.getWifiState()))
            return null;

        connectedWifi = wifiManager.getConnectionInfo();
        if (null == connectedWifi)
            return wifiInfo;

        // Connection fields are added only for a fully completed link. In any other supplicant
        // state only "visibleNetworks" can be filled.
        if (validConnectedWifi(connectedWifi.getSupplicantState())) {

            // Basic data
            wifiInfo.put("strength", connectedWifi.getRssi());

            // The quotes are removed so the SSID can be compared with ScanResult.SSID in
            // getFrequency and getEncryption.
            String ssid = convertSSID(connectedWifi.getSSID());
            wifiInfo.put("ssid", ssid);

            wifiInfo.put("bssid", connectedWifi.getBSSID());
            wifiInfo.put("speed", connectedWifi.getLinkSpeed());
            wifiInfo.put("hidden", connectedWifi.getHiddenSSID());
            wifiInfo.put("ipAddress", intToIp(connectedWifi.getIpAddress()));

            // Frequency and channel
            int frequency = getFrequency(connectedWifi, wifiManager, ssid);
            wifiInfo.put("frequency", frequency);
            // getChannel maps the frequency to a channel. A failed scan match gives frequency 0,
            // and that becomes channel -1.
            wifiInfo.put("channel", getChannel(frequency));

            // Encryption
            String encryption = getEncryption(wifiManager, ssid);
            // getEncryption returns an empty string when no scan result matches the SSID, and then
            // the key is left out.
            if (!encryption.equals(""))
                wifiInfo.put("encryption", encryption);

            // Mac address
            String macAddress = getMacAddress(connectedWifi);
            wifiInfo.put("mac", macAddress);
            // Makes a blocking HTTP lookup and stores "unknown" if it fails.
            wifiInfo.put("manufacturer", getManufacturer(connectedWifi.getBSSID()));

            // Dhcp info
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

            // The DHCP fields and the external IP are added only when getDhcpInfo returns an
            // object. The addresses go through intToIp, and the lease time is stored as returned.
            if (null != dhcpInfo) {
                wifiInfo.put("dns1", intToIp(dhcpInfo.dns1));
                wifiInfo.put("dns2", intToIp(dhcpInfo.dns2));
                wifiInfo.put("gatewayIp", intToIp(dhcpInfo.gateway));
                wifiInfo.put("netmask", intToIp(dhcpInfo.netmask));
                wifiInfo.put("dhcpServerIp", intToIp(dhcpInfo.serverAddress));
                wifiInfo.put("dhcpLease", dhcpInfo.leaseDuration);
                // getExternalIp can return null. Putting a null value into an org.json object
                // removes the key, so "externalIp" is then absent.
                wifiInfo.put("externalIp", getExternalIp());
            }
        }

        // Visible network
        JSONArray visibleNetworks = getVisibleNetworks(wifiManager);

        // Visible networks are gathered even when the device is not connected, so a report can
        // hold "visibleNetworks" with no other Wi-Fi keys.
        if (null != visibleNetworks && visibleNetworks.length() > 0) {
            wifiInfo.put("visibleNetworks", visibleNetworks);
        }

        return wifiInfo;
    }

    private boolean isWifiEnabled(int wifiStatus) {

        // WIFI_STATE_ENABLING counts as on, so a radio that is still starting up is queried too,
        // and its connection and scan data may be empty.
        return wifiStatus == WifiManager.WIFI_STATE_ENABLING || wifiStatus == WifiManager.WIFI_STATE_ENABLED;
    }

    private boolean validConnectedWifi(SupplicantState supplicantState) {

        return supplicantState == SupplicantState.COMPLETED;
    }

    private int getFrequency(WifiInfo connectedWifi, WifiManager wifiManager, String ssid) {

        // WifiInfo.getFrequency does not exist below API 21. On those versions the frequency comes
        // from the scan results instead.
        return (Build.VERSION.SDK_INT < 21) ? getFrequencyScan(wifiManager, ssid) : connectedWifi.getFrequency();
    }

    private int getFrequencyScan(WifiManager wifiManager, String ssid) {

        // Returns the frequency of the first scan result whose SSID matches, which may be a
        // different access point using the same name. Returns 0 when there are no scan results or
        // no match.
        List<ScanResult> networks = wifiManager.getScanResults();
        if (null != networks) {
            for (ScanResult network : networks) {
                if (ssid.equals(network.SSID))
                    return network.frequency;
            }
        }

        return 0;
    }

    private String convertSSID(String ssid) {

        // Strip the surrounding quotes
        if (null != ssid && ssid.length() > 1) {
            // Removes the first and last characters whatever they are, so "\"Home\"" becomes Home
            // and a two-character string becomes empty. A null or one-character SSID is returned
            // unchanged.
            ssid = ssid.substring(1, ssid.length() - 1);
        }

        return ssid;
    }

    private String getEncryption(WifiManager wifiManager, String ssid) {

        // Uses the capabilities string of the first scan result with a matching SSID and returns
        // an empty string when nothing matches.
        List<ScanResult> networks = wifiManager.getScanResults();
        if (null != networks) {
            for (ScanResult network : networks) {
                if (ssid.equals(network.SSID)) {
                    String capabilities = network.capabilities;
                    return getMode(capabilities);
                }
            }
        }

        return "";
    }

    /**
     * Joins the matched modes with "/" in the order of the array, not the order they appear in the
     * string. For example "[WPA-PSK][WPA2-PSK]" gives "WPA2/WPA", "[WPA2-PSK-CCMP][ESS]" gives
     * "WPA2", and "[ESS]" gives an empty string.
     */
    private String getMode(String capabilities) {

        String[] modes = { "WEP", "WPS", "WPA2", "WPA" };
        StringBuilder createdModes = new StringBuilder();

        for (int i = 0; i < modes.length; i++) {

            if (capabilities.contains(modes[i])) {
                // Index 3 is plain "WPA", which also appears inside every "WPA2". It counts only
                // when isWpa finds an occurrence that stands on its own.
                if (i == 3) {
                    if (!isWpa(capabilities))
                        continue;
                }
                if (createdModes.length() > 0)
                    createdModes.append("/");
                createdModes.append(modes[i]);
            }
        }

        return createdModes.toString();
    }

    private boolean isWpa(String capabilities) {

        // Checks each "WPA" occurrence in turn and returns true at the first one whose next
        // character is not '2'. After each hit the search restarts one character further on.
        // "[WPA2-PSK]" gives false, and "[WPA-PSK][WPA2-PSK]" gives true at index 1.
        String STR_WPA = "WPA";
        int indexWpa = capabilities.indexOf(STR_WPA);

        // True if some "WPA" occurrence is not part of "WPA2"
        while (indexWpa >= 0) {
            if (capabilities.length() < STR_WPA.length() + indexWpa) {
                return true;
            }
            if (capabilities.charAt(STR_WPA.length() + indexWpa) != '2') {
                return true;
            } else {
                indexWpa = capabilities.indexOf(STR_WPA, indexWpa + 1);
            }
        }

        return false;
    }

    private String getMacAddress(WifiInfo connectedWifi) {

        // Below API 23 the address comes from WifiInfo. From API 23 on it is read from the wlan0
        // network interface instead.
        return (Build.VERSION.SDK_INT < 23) ? connectedWifi.getMacAddress() : getMacAddress();
    }

    @TargetApi(23)
    private String getMacAddress() {

        // Returned unchanged when no interface is named wlan0, when that interface has no hardware
        // address, or when listing the interfaces throws a SocketException.
        String macAddress = "02:00:00:00:00:00";

        try {

            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface networkInterface : interfaces) {

                if (isMainNetwork(networkInterface)) {
                    byte[] mac = networkInterface.getHardwareAddress();
                    if (mac == null) {
                        return macAddress;
                    }

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        // The & 0xFF turns a negative byte such as -1 into 255, so it prints as
                        // "ff" and not "ffffffff". Bytes are not zero-padded, so 0x0A prints as
                        // "a".
                        buf.append(Integer.toHexString(aMac & 0xFF)).append(":");
                    }
                    // Removes the colon left after the last byte.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    macAddress = buf.toString();
                    break;
                }
            }

        } catch (SocketException e) {}

        return macAddress;
    }

    private boolean isMainNetwork(NetworkInterface networkInterface) {

        // Matches the interface name with equalsIgnoreCase, so "WLAN0" would match as well.
        return networkInterface.getName().equalsIgnoreCase("wlan0");
    }

    private String getManufacturer(String bssid) {

        String manufacturer = "unknown";

        if (null != bssid) {

            // Colons in the BSSID are replaced with dashes before it is added to the lookup URL.
            String manufacturerUrl = "http://api.macvendors.com/" + bssid.replaceAll(":", "-");

            try {

                // A null response from sendRequest, meaning any status other than 200 or a failed
                // connection, keeps the value "unknown".
                String manufacturerResult = sendRequest(manufacturerUrl);
                if (null != manufacturerResult)
                    manufacturer = manufacturerResult;

            } catch (Exception e) {
                Log.e("SignalTest", "Cannot get WIFI router manufacturer." + e.toString());
            }
        }

        return manufacturer;
    }

    /**
     * Sends a GET with a 10 s connect timeout and a 1 s read timeout. Returns only the first line
     * of a 200 response, and returns null for any other status, a malformed address or an
     * IOException. The finally block closes the reader if one was opened.
     */
    private String sendRequest(String address) {

        URL url;
        BufferedReader reader = null;
        String text = null;

        try {

            url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setReadTimeout(1000);
            connection.setConnectTimeout(10000);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                text = reader.readLine();
            }

        } catch (MalformedURLException e) {
            Log.e("SignalTest", "Cannot get url for request " + e.toString());
        } catch (IOException e) {
            Log.e("SignalTest", "IOException while sending request " + e.toString());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.e("SignalTest", "Cannot close reader");
                }
            }
        }

        return text;
    }

    private JSONArray getVisibleNetworks(WifiManager wifiManager) throws JSONException {

        // Check if list of scanned networks is available
        List<ScanResult> networks = wifiManager.getScanResults();
        // Returns null for a missing or empty scan list. Otherwise getVisibleNetworksScan reads
        // the scan results a second time.
        if (null == networks || networks.size() <= 0)
            return null;

        // Get visible networks from scan
        Log.i("SignalTest", "Getting visible networks from scan");
        return getVisibleNetworksScan(wifiManager);
    }

    /**
     * Lists the saved networks whose status is not DISABLED, with only their quote-stripped SSIDs.
     * A null list from getConfiguredNetworks gives an empty array.
     */
    private JSONArray getVisibleNetworksConfigured(WifiManager wifiManager) throws JSONException {

        // Get configured networks
        JSONArray visibleNetworks = new JSONArray();
        List<WifiConfiguration> configuredNetworks  = wifiManager.getConfiguredNetworks();

        if (null != configuredNetworks) {

            for (WifiConfiguration network : configuredNetworks) {

                if (WifiConfiguration.Status.DISABLED != network.status) {
                    JSONObject networkJson = new JSONObject();
                    networkJson.put("ssid", convertSSID(network.SSID));
                    visibleNetworks.put(networkJson);
                }
            }
        }

        return visibleNetworks;
    }

    private JSONArray getVisibleNetworksScan(WifiManager wifiManager) throws JSONException {

        // Adds one entry per scan result, with the SSID stored as reported and not passed through
        // convertSSID. Each entry makes its own blocking vendor lookup, so the time taken grows
        // with the number of networks found.
        JSONArray visibleNetworks = new JSONArray();
        List<ScanResult> networks = wifiManager.getScanResults();

        if (null != networks) {

            for (ScanResult network : networks) {

                JSONObject networkJson = new JSONObject();

                networkJson.put("ssid", network.SSID);
                networkJson.put("strength", network.level);
                networkJson.put("frequency", network.frequency);
                networkJson.put("channel", getChannel(network.frequency));
                networkJson.put("bssid", network.BSSID);
                networkJson.put("manufacturer", getManufacturer(network.BSSID));
                networkJson.put("encryption", getMode(network.capabilities));
                visibleNetworks.put(networkJson);
            }
        }

        return visibleNetworks;
    }

    private String intToIp(int ip) {

        // Reads the address least significant byte first, so 0x0101A8C0 gives 192.168.1.1. Each
        // shifted value is masked with 0xFF, so sign extension from the shift does not change the
        // result.
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 24) & 0xFF);
    }

    private int getChannel(int frequency) {

        int channel;
        int wifiBase1 = 2412;
        int wifiStep1 = 5;
        int wifiBase2 = 5170;
        int wifiStep2 = 5;
        int wifiLim1 = 2484;
        int wifiLim2 = 5825;

        // Check frequency limits for the 2.4GHz and 5GHz band
        if (frequency >= wifiBase1 && frequency <= wifiLim1) {
            // The 2.4 GHz band uses (f − 2412) / 5 + 1, so 2437 gives channel 6. Integer division
            // rounds down, so 2484 gives 15.
            channel = (frequency - wifiBase1) / wifiStep1 + 1;
        }
        else if (frequency >= wifiBase2 && frequency <= wifiLim2) {
            // The 5 GHz band uses (f − 5170) / 5 + 34, so 5180 gives channel 36 and 5825 gives
            // 165.
            channel = (frequency - wifiBase2) / wifiStep2 + 34;
        }
        else {
            // Any frequency outside both ranges gives -1, including the 0 returned by a failed
            // scan match.
            channel = -1;
        }

        return channel;
    }

    private boolean includeWifiInfo(int actionType) {

        // The preferences are read as strings, and only "1" turns the data on. A missing value
        // counts as "0".
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // ACTION_TYPE_FT reads one preference key, and every other action type reads the other
        // key.
        if (actionType == VNAPSScheduler.ACTION_TYPE_FT) {
            return prefs.getString("enableVnapsWifiFieldtest", "0").equals("1");
        }
        else {
            return prefs.getString("enableVnapsWifiSubscriber", "0").equals("1");
        }
    }

    private int getNewDBM(int dbm, int new_val) {
        // Keeps the larger of dbm and new_val, but accepts new_val only when it is below -1, so 0,
        // -1 and Integer.MAX_VALUE are ignored. Starting from -999, a reading of -95 gives -95,
        // then -85 gives -85, and then -100 leaves -85. A value above -40 is logged as suspect but
        // is still accepted, so -30 would replace -85.
        if (new_val > -40)
            Log.w("VNAPS", "getNewDBM sees suspect DBM value: " + new_val);
        if (new_val > dbm && new_val < -1)
            return new_val;
        return dbm;
    }

    private boolean isValid(int val) {
        // Rejects Integer.MAX_VALUE, which the CellIdentity and CellSignalStrength getters return
        // when a value is unavailable, and also Integer.MIN_VALUE. Other markers such as -1 or 0
        // pass this check.
        return val != Integer.MAX_VALUE && val != Integer.MIN_VALUE;
    }

    private int decodeSectorGsmWcdma(int cid) {
        // The sector is the last decimal digit of the CID, so 12345 gives sector 5, and
        // decodeCellIdGsmWcdma gives 1234.
        return cid % 10;
    }

    private int decodeCellIdGsmWcdma(int cid) {
        // Drops the last decimal digit, so 12345 gives 1234.
        return cid / 10;
    }

    private int decodeRnc(int lcid) {
        // Returns the part above the low 16 bits, so 70000 / 65536 gives 1.
        return lcid / (VNAPSSignalTest.maxCid + 1);
    }

    private int decodeSectorLte(int cid) {
        // The sector is the low 8 bits of the cell ID, so 1715004 (0x1A2B3C) gives 60.
        return cid & 0xFF;
    }

    private int decodeEnb(int cid) {
        // Shifts out the sector byte, so 1715004 (0x1A2B3C) gives 6699 (0x1A2B).
        return cid >> 8;
    }

    private int decodeSectorCdma(int bid, int sid) {
        // For system ID 1522 the sector is bid % 16, so 100 gives 4. For any other system ID it is
        // bits 8–11, so 0x1234 gives 2.
        int sector = 0;
        if (isCWW(sid)) {
            sector = bid % 16;
        } else {
            sector = (bid & 0xF00) >> 8;
        }
        return sector;
    }

    private boolean isCWW(int sid) {
        // Returns true only for system ID 1522. Both CDMA decoders branch on this result.
        return sid != 0 && sid == 1522;
    }

    private int decodeCellIdCdma(int bid, int sid) {
        // For system ID 1522 the cell ID is bid / 16, so 100 gives 6. For other system IDs, bits
        // 8–11 are removed, bits 12–27 move down four places and the low byte stays, so 0x1234
        // gives 0x134 (308).
        int cid = 0;
        if (isCWW(sid)) {
            cid = bid / 16;
        } else {
            cid =  (bid & 0xFFFF000) >> 4 | (bid & 0xFF);
        }
        return cid;
    }

    private JSONObject getNeighboringCellInfo(NeighboringCellInfo n) {
        JSONObject neighboringCellInfo = null;
        JSONObject cellJson =  null;
        try {
            // Add general information about the cell type
            int cellNetworkType = n.getNetworkType();
             if (isLte(cellNetworkType)) {
                 cellJson =  getLteNeighboringCellInfo(n);
             } else if (isCdma(cellNetworkType)) {
                 cellJson = getCdmaNeighboringCellInfo(n);
             } else if (isGsm(cellNetworkType)) {
                 cellJson = getGsmNeighboringCellInfo(n);
             } else {
                 cellJson = getWcdmaNeighboringInfo(n);
             }
            // The LAC, PSC and RSSI are added on top of whatever type-specific fields the builder
            // set, and each is added only when it passes its check.
            int LAC = n.getLac();
            if (isValidLac(LAC)) {
                cellJson.put("lac", LAC);
            }
            int PSC = n.getPsc();
            if (isValidPsc(PSC)) {
                cellJson.put("psc", PSC);
            }
            int rssi = n.getRssi();
            // An RSSI of 99 is skipped. Any other value is converted with 2·rssi − 113, so 20
            // gives -73 dBm.
            if (rssi != 99) {
                cellJson.put("rssi", rssi);
                cellJson.put("dbm", rssi * 2 - 113);
            }
            neighboringCellInfo = cellJson;
        } catch (JSONException e) {
            // A JSONException discards the partial entry, and the caller gets null.
            neighboringCellInfo = null;
        }
        return neighboringCellInfo;
    }

    private boolean isGsm(int cellNetworkType) {
        // Matches only GPRS and EDGE. In getNeighboringCellInfo and getCellInfoForSDKBelow17, any
        // other network type that is not LTE or CDMA is treated as WCDMA.
        switch(cellNetworkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return true;
            default:
                return false;
        }
    }

    private boolean isWcdma(int cellNetworkType) {
        switch(cellNetworkType) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            default:
                return false;
        }
    }

    private boolean isCdma(int cellNetworkType) {
        // IDEN is counted here together with the CDMA, EVDO, eHRPD and 1xRTT types.
        switch(cellNetworkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return true;
            default:
                return false;
        }
    }

    private boolean isLte(int cellNetworkType) {
        return cellNetworkType == TelephonyManager.NETWORK_TYPE_LTE;
    }

    private JSONObject getWcdmaNeighboringInfo(NeighboringCellInfo n) throws JSONException {
        JSONObject cellJson = new JSONObject();

        // isValidCid allows at most 65534, so decodeWcdma never gets a long ID from a neighbour
        // here and never adds "DecodedRNC".
        int CID = n.getCid();

        // Add additional information depending on the cell type
        if (isValidCid(CID)) {
            cellJson = decodeWcdma(CID, cellJson);
        }
        cellJson.put("type", "wcdma");
        return cellJson;
    }

    private JSONObject decodeWcdma(int CID, JSONObject cellJson) throws JSONException {
        // Works on a CID of 70000 like this: "DecodedRNC" is 1, "lcid" keeps 70000, "cid" becomes
        // 4464, and the split gives cell 446 and sector 4. A CID of 12345 keeps "cid" 12345 and
        // gives cell 1234 and sector 5. A value outside 1..268435455 leaves the object unchanged.
        if (isValidLcid(CID)) {
            int lcid = CID;

            if (lcid > VNAPSSignalTest.maxCid) {
                // OpenCellId expects a decoded RNC and cell ID
                cellJson.put("DecodedRNC", decodeRnc(lcid));
                // Keeps the low 16 bits as the local cell ID, so 70000 becomes 4464.
                lcid = lcid % (VNAPSSignalTest.maxCid + 1);
                cellJson.put("lcid", CID);
            }
            cellJson.put("cid", lcid);

            // A value of exactly 65535, whether given directly or left after the split, is stored
            // as "cid" without the decoded parts.
            if (lcid < VNAPSSignalTest.maxCid) {
                cellJson.put("DecodedCellId", decodeCellIdGsmWcdma(lcid));
                cellJson.put("DecodedSector", decodeSectorGsmWcdma(lcid));
            }
        }
        return cellJson;
    }

    private JSONObject getGsmNeighboringCellInfo(NeighboringCellInfo n) throws JSONException {
        JSONObject cellJson = new JSONObject();
        cellJson.put("type", "gsm");
        int CID = n.getCid();
        if (isValidCid(CID)) {
            // The GSM neighbour entry stores the raw CID and its decimal split. LAC, PSC and RSSI
            // are added later by the caller.
            cellJson.put("cid", CID);
            // OpenCellId expects a decoded cell ID and sector
            cellJson.put("DecodedCellId", decodeCellIdGsmWcdma(CID));
            cellJson.put("DecodedSector", decodeSectorGsmWcdma(CID));
        }
        return cellJson;
    }

    private JSONObject getCdmaNeighboringCellInfo(NeighboringCellInfo n) throws JSONException {
        JSONObject cellJson = new JSONObject();
        cellJson.put("type", "cdma");
        int CID = n.getCid();
        if (isValidCid(CID)) {
            // A CDMA neighbour gets only the raw CID and no decoding.
            cellJson.put("cid", CID);
        }
        return  cellJson;
    }

    private JSONObject getLteNeighboringCellInfo(NeighboringCellInfo n) throws JSONException {
        JSONObject cellJson = new JSONObject();
        cellJson.put("type", "lte");
        int CID = n.getCid();
        if (isValidCid(CID)) {
            // The LTE neighbour CID is split with the same byte rule as the serving LTE cell.
            cellJson.put("cid", CID);
            // OpenCellId expects a decoded sector and cell ID
            cellJson.put("DecodedSector", decodeSectorLte(CID));
            cellJson.put("DecodedEnb", decodeEnb(CID));
        }
        return cellJson;
    }

    @TargetApi(17)
    private JSONObject getGsmCellInfo(CellInfoGsm cellInfoGsm) throws JSONException {
        // mcc and mnc are stored as reported, with no check. Only a registered cell adds its dBm
        // to summary_dbm.
        JSONObject cellJson = new JSONObject();
        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
        cellJson.put("type", "gsm");
        cellJson.put("registered", cellInfoGsm.isRegistered());
        int cid = cellIdentityGsm.getCid();
        if (isValidCid(cid)) {
            cellJson.put("cid", cid);
            // OpenCellId expects a decoded cell ID and sector
            cellJson.put("DecodedCellId", decodeCellIdGsmWcdma(cid));
            cellJson.put("DecodedSector", decodeSectorGsmWcdma(cid));
        }
        if (isValidLac(cellIdentityGsm.getLac())) {
            cellJson.put("lac", cellIdentityGsm.getLac());
        }
        cellJson.put("mcc", cellIdentityGsm.getMcc());
        cellJson.put("mnc", cellIdentityGsm.getMnc());
        if (isValidAsuGsm(cellSignalStrengthGsm.getAsuLevel())) {
            cellJson.put("asu", cellSignalStrengthGsm.getAsuLevel());
        }
        cellJson.put("dbm", cellSignalStrengthGsm.getDbm());
        // Derived from the dBm and not read from the radio, so -85 gives 14.
        cellJson.put("rssi", countRssiFromDbm(cellSignalStrengthGsm.getDbm()));
        cellJson.put("signal_bars", cellSignalStrengthGsm.getLevel());

        if (isValidPsc(cellIdentityGsm.getPsc())) {
            cellJson.put("psc", cellIdentityGsm.getPsc());

        }

        if (cellInfoGsm.isRegistered()) {
            summary_dbm = getNewDBM(summary_dbm, cellSignalStrengthGsm.getDbm());
        }
        return cellJson;
    }

    /**
     * Accepts 0 to 511.
     */
    private boolean isValidPsc(int PSC) {
        return (PSC >= 0 && PSC <= 511);
    }

    /**
     * Accepts 0 to 31.
     */
    private boolean isValidAsuGsm(int asuLevel) {
        return (asuLevel >=0 && asuLevel <= 31);
    }

    /**
     * Accepts 5 to 91.
     */
    private boolean isValidAsuWcdma(int asuLevel) {
        return !(asuLevel < 5 || asuLevel > 91);
    }

    /**
     * Accepts 1 to 65533.
     */
    private boolean isValidLac(int LAC) {
        return !(LAC < 1  || LAC > 65533);
    }

    /**
     * Accepts 1 to 268435455 (2^28 − 1), so long UMTS IDs pass here where isValidCid would reject
     * them.
     */
    private boolean isValidLcid(int CID) {
        // CID is extended length for UMTS
        return !(CID < 1 || CID > 268435455);
    }

    private boolean isValidCid(int CID) {
        // CID is 16 bit for GSM (2G), 3G, 4G cells as returned in the android.telephony.CellLocation
        return !(CID < 1 || CID > 65534);
    }

    private int countRssiFromDbm(int dbm) {
        // The reverse of countDbmFromAsu, with integer rounding toward zero: -85 gives 14 and -86
        // gives 13.
        return (dbm + 113) / 2;
    }

    @TargetApi(17)
    private JSONObject getCdmaCellInfo(CellInfoCdma cellInfoCdma) throws JSONException {
        // All identity and signal values are stored without checks, including unavailable markers.
        JSONObject cellJson = new JSONObject();
        CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
        cellJson.put("type", "cdma");
        cellJson.put("registered", cellInfoCdma.isRegistered());
        cellJson.put("basestation_id", cellIdentityCdma.getBasestationId());
        cellJson.put("latitude", cellIdentityCdma.getLatitude());
        cellJson.put("longitude", cellIdentityCdma.getLongitude());
        cellJson.put("network_id", cellIdentityCdma.getNetworkId());
        cellJson.put("system_id", cellIdentityCdma.getSystemId());
        cellJson.put("asu", cellSignalStrengthCdma.getAsuLevel());
        cellJson.put("dbm", cellSignalStrengthCdma.getDbm());

        if (cellInfoCdma.isRegistered()) {
            // For a registered cell, the general, CDMA and EVDO dBm values are all offered to
            // getNewDBM, and the highest one below -1 wins.
            summary_dbm = getNewDBM(summary_dbm, cellSignalStrengthCdma.getDbm());
            summary_dbm = getNewDBM(summary_dbm, cellSignalStrengthCdma.getCdmaDbm());
            summary_dbm = getNewDBM(summary_dbm, cellSignalStrengthCdma.getEvdoDbm());
        }
        cellJson.put("signal_bars", cellSignalStrengthCdma.getLevel());
        cellJson.put("cdma_dbm", cellSignalStrengthCdma.getCdmaDbm());
        cellJson.put("cdma_ecio", cellSignalStrengthCdma.getCdmaEcio());
        cellJson.put("evdo_dbm", cellSignalStrengthCdma.getEvdoDbm());
        cellJson.put("evdo_ecio", cellSignalStrengthCdma.getEvdoEcio());
        cellJson.put("evdo_snr", cellSignalStrengthCdma.getEvdoSnr());
        int BID = cellIdentityCdma.getBasestationId();
        // A base station ID of 0 skips the decoded cell ID and sector.
        if (BID != 0) {
            int SID = cellIdentityCdma.getSystemId();
            // Decode cell ID and sector from the base station ID
            cellJson.put("DecodedCellId", decodeCellIdCdma(BID, SID));
            cellJson.put("DecodedSector", decodeSectorCdma(BID, SID));
        }
        return cellJson;
    }

    @TargetApi(18)
    private JSONObject getWcdmaCellInfo(CellInfoWcdma cellInfoWcdma, CellLocation cellLocation) throws JSONException {
        // Needs API 18. The caller guards it with an SDK check, because CellInfoWcdma only exists
        // from that level.
        JSONObject cellJson = new JSONObject();
        CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
        CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();

        // Check if wcdma cell is a cdma network for carriers that provide a fallback
        if (cellLocation instanceof CdmaCellLocation) {
            // The base station, network, system and location fields are written first. decodeWcdma
            // and the puts after it then add or overwrite their own keys on the same object.
            CdmaCellLocation location = (CdmaCellLocation) cellLocation;
            cellJson = getCdmaCellLocation(location, cellJson);
        }
        // Only the MAX_VALUE and MIN_VALUE markers are excluded here, so unlike the neighbour path
        // a long CID reaches decodeWcdma and is split.
        if (isValid(cellIdentityWcdma.getCid())) {
            cellJson = decodeWcdma(cellIdentityWcdma.getCid(), cellJson);
        }
        cellJson.put("type", "wcdma");
        cellJson.put("registered", cellInfoWcdma.isRegistered());

        if (isValidLac(cellIdentityWcdma.getLac())) {

            cellJson.put("lac", cellIdentityWcdma.getLac());
        }
        cellJson.put("mcc", cellIdentityWcdma.getMcc());
        cellJson.put("mnc", cellIdentityWcdma.getMnc());
        if (isValidPsc(cellIdentityWcdma.getPsc())) {
            cellJson.put("psc", cellIdentityWcdma.getPsc());

        }
        if (isValidAsuWcdma(cellSignalStrengthWcdma.getAsuLevel())) {
            cellJson.put("asu", cellSignalStrengthWcdma.getAsuLevel());
        }
        cellJson.put("dbm", cellSignalStrengthWcdma.getDbm());
        // A derived value: dBm + 120, so -95 gives 25.
        cellJson.put("rscp", cellSignalStrengthWcdma.getDbm() + 120);
        if (cellInfoWcdma.isRegistered()) {
            summary_dbm = getNewDBM(summary_dbm, cellSignalStrengthWcdma.getDbm());
        }
        cellJson.put("signal_bars", cellSignalStrengthWcdma.getLevel());
        return cellJson;
    }

    @TargetApi(17)
    private JSONObject getLteCellInfo(CellInfoLte cellInfoLte, CellLocation cellLocation) throws JSONException {
        // Builds one serving or neighbour LTE entry. The caller already holds
        // lockLastSignalStrength, so lastSignalStrength cannot change while the reflection fields
        // below are read.
        JSONObject cellJson = new JSONObject();
        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();

        // Check for CDMA cell location given by backup carriers using CDMA fallback
        if (cellLocation instanceof CdmaCellLocation) {
            // When the current CellLocation is a CDMA one, its base station fields are added next
            // to the LTE data.
            CdmaCellLocation location = (CdmaCellLocation) cellLocation;
            cellJson = getCdmaCellLocation(location, cellJson);
        }
        cellJson.put("type", "lte");
        // A disconnected cell keeps all its fields but is typed "lte-disconnected", which
        // getMainCell ranks below "lte".
        if (isDisconnected(cellIdentityLte, cellSignalStrengthLte)) {
            cellJson.put("type", "lte-disconnected");
        }
        cellJson.put("registered", cellInfoLte.isRegistered());
        int cid = -1;
        int tac = -1;
        // The CI from CellIdentity is used first. The CellLocation text is parsed only when the CI
        // is unavailable.
        if (isValid(cellIdentityLte.getCi())) {
            cid = cellIdentityLte.getCi();
        } else if (cellLocation != null) {
            // Get cell id and tac from Cell Location
            String cellLocationString = cellLocation.toString().replace("[", "").replace("]", "");
            // Removes the brackets and takes the first two comma-separated fields as tac and cid,
            // so "[12,3456,-1]" gives tac 12 and cid 3456. A NumberFormatException leaves both at
            // -1.
            String[] temp = cellLocationString.split(",");
            try {
                cid = Integer.parseInt(temp[1]);
                tac = Integer.parseInt(temp[0]);
            } catch (NumberFormatException e) {
            }
        }
        // No range check is made here, so any cid of 0 or more, including 0, is stored and
        // decoded.
        if (cid > -1) {
            cellJson.put("cid", cid);
            // OpenCellId expects a decoded sector and cell ID
            cellJson.put("DecodedSector", decodeSectorLte(cid));
            cellJson.put("DecodedEnb", decodeEnb(cid));

        }
        cellJson.put("mcc", cellIdentityLte.getMcc());
        cellJson.put("mnc", cellIdentityLte.getMnc());
        if (isValid(cellIdentityLte.getPci())) {
            cellJson.put("pci", cellIdentityLte.getPci());
        }
        // The TAC from CellIdentity is used first. If both are unavailable, the fallback of -1
        // passes isValid, so "tac" is stored as -1.
        if (isValid(cellIdentityLte.getTac())) {
            cellJson.put("tac", cellIdentityLte.getTac());
        } else if (isValid(tac)) {
            cellJson.put("tac", tac);
        }

        cellJson.put("asu", cellSignalStrengthLte.getAsuLevel());
        cellJson.put("dbm", cellSignalStrengthLte.getDbm());
        boolean isRegistred = cellInfoLte.isRegistered();
        if (isRegistred) {
            summary_dbm = getNewDBM(summary_dbm, cellSignalStrengthLte.getDbm());
        }
        if (isValid(cellSignalStrengthLte.getTimingAdvance())) {
            cellJson.put("timing_advance", cellSignalStrengthLte.getTimingAdvance());
        }

        cellJson.put("signal_bars", cellSignalStrengthLte.getLevel());

        // Finds the SignalStrength getters by name through reflection. A getter that the running
        // platform does not have simply never matches, and each matching getter is called up to
        // three times.
        Method methods[] = SignalStrength.class.getMethods();

        // The same device-wide reading is added to every LTE entry in the list, not only to the
        // registered one.
        if (lastSignalStrength != null) {
            for (Method m : methods) {
                try {
                    if (m.getName().equals("getLteDbm")) {
                        // The cast unboxes the Integer result. Only lte_dbm and lte_rssi feed
                        // summary_dbm, and only for a registered cell.
                        if (isValid( (int) m.invoke(lastSignalStrength))) {
                            cellJson.put("lte_dbm", m.invoke(lastSignalStrength));
                            if (isRegistred) {
                                summary_dbm = getNewDBM(summary_dbm, (int) m.invoke(lastSignalStrength));
                            }
                        }
                    }
                    if (m.getName().equals("getLteRsrp")) {
                        if (isValid( (int) m.invoke(lastSignalStrength))) {
                            cellJson.put("lte_rsrp", m.invoke(lastSignalStrength));
                        }
                    }
                    if (m.getName().equals("getLteRsrq")) {
                        if (isValid( (int) m.invoke(lastSignalStrength))) {
                            cellJson.put("lte_rsrq", m.invoke(lastSignalStrength));
                        }
                    }
                    if (m.getName().equals("getLteRssnr")) {
                        if (isValid( (int) m.invoke(lastSignalStrength))) {
                            cellJson.put("lte_rssnr", m.invoke(lastSignalStrength));
                        }
                    }
                    if (m.getName().equals("getLteRssi")) {
                        if (isValid( (int) m.invoke(lastSignalStrength))) {
                            cellJson.put("lte_rssi", m.invoke(lastSignalStrength));
                            if (isRegistred) {
                                summary_dbm = getNewDBM(summary_dbm, (int) m.invoke(lastSignalStrength));
                            }
                        }
                    }
                    if (m.getName().equals("getLteCqi")) {
                        if (isValid( (int) m.invoke(lastSignalStrength))) {
                            cellJson.put("lte_cqi", m.invoke(lastSignalStrength));
                        }
                    }
                    if (m.getName().equals("getLteSignalStrength")) {
                        if (isValid( (int) m.invoke(lastSignalStrength))) {
                            cellJson.put("lte_signal_strength", m.invoke(lastSignalStrength));
                        }
                    }
                } catch (SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    // A failed reflective call prints a stack trace, and the loop moves on to the
                    // next method.
                    e.printStackTrace();
                }
            }
        }
        return cellJson;
    }

    @TargetApi(17)
    private boolean isDisconnected(CellIdentityLte cellIdentityLte, CellSignalStrengthLte cellSignalStrengthLte) {
        // Returns true when the CI is unavailable or 0, or when the dBm is 0, unavailable or -1.
        return !isValid(cellIdentityLte.getCi()) || cellIdentityLte.getCi() == 0 ||
                cellSignalStrengthLte.getDbm() == 0 ||
                !isValid(cellSignalStrengthLte.getDbm()) ||
                cellSignalStrengthLte.getDbm() == -1;
    }

    private JSONObject getCdmaCellLocation(CdmaCellLocation cdmaCellLocation, JSONObject cellJson) throws JSONException {
        // Writes into the object it is given and returns that same object. The nested "loc" holds
        // the latitude and longitude exactly as CdmaCellLocation returns them, with no conversion.
        cellJson.put("basestation_id", cdmaCellLocation.getBaseStationId());
        cellJson.put("network_id", cdmaCellLocation.getNetworkId());
        cellJson.put("system_id", cdmaCellLocation.getSystemId());

        JSONObject loc_obj = new JSONObject();
        loc_obj.put("lat", cdmaCellLocation.getBaseStationLatitude());
        loc_obj.put("lon", cdmaCellLocation.getBaseStationLongitude());
        cellJson.put("loc", loc_obj);

        return cellJson;
    }

    private String getCurrentTime() {

        // The time is in UTC at minute precision with a literal 'Z', so seconds are dropped. A new
        // formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US);

        df.setTimeZone(tz);

        return df.format(new Date());
    }

    private int getOrganizationId() {

        // The resource must hold a decimal integer. Otherwise Integer.parseInt throws
        // NumberFormatException.
        return Integer.parseInt(context.getResources().getString(R.string.organizationId));
    }

    private JSONObject getCdmaCell(JSONArray cell_info) throws JSONException {

        // Returns the first entry whose type is exactly "cdma", or null. Entries without a type
        // are skipped. getCellInfo uses this to avoid adding a second CDMA entry, and
        // getSignalReport uses it for the extra "cdma" key.
        for (int j = 0; j < cell_info.length(); j++) {
            JSONObject jsonObject = cell_info.getJSONObject(j);
            String type = getTypeFromJSON(jsonObject);

            if (null != type && type.equals("cdma"))
                return jsonObject;
        }

        return null;
    }

    private JSONObject getMainCell(JSONArray cell_info) throws JSONException {
        int j;
        // Reading element 0 throws a JSONException on an empty array, so callers check the length
        // first.
        JSONObject firstRecord = cell_info.getJSONObject(0);

        // The order of preference is: any "lte" entry first; then, only if the first entry is
        // "lte-disconnected", the first entry of another type; otherwise the first entry.
        // ["lte-disconnected","gsm","lte"] gives the lte entry, ["lte-disconnected","gsm"] gives
        // gsm, and ["gsm","lte-disconnected"] gives gsm.
        for (j = 0; j < cell_info.length(); j++) {
            JSONObject jsonObject = cell_info.getJSONObject(j);
            String type = getTypeFromJSON(jsonObject);

            if (null != type && type.equals("lte"))
                return jsonObject;
        }

        String firstType = getTypeFromJSON(firstRecord);
        if (null != firstType && firstType.equals("lte-disconnected")) {

            for (j = 0; j < cell_info.length(); j++) {
                JSONObject jsonObject = cell_info.getJSONObject(j);
                String type = getTypeFromJSON(jsonObject);

                // An untyped entry is skipped. If every entry is disconnected LTE, the first
                // record is returned.
                if (null != type && !type.equals("lte-disconnected"))
                    return jsonObject;
            }
        }

        return firstRecord;
    }

    private String getTypeFromJSON(JSONObject cellJson) throws JSONException {

        String type = null;

        // Returns null when the key is absent, so every caller checks for null before comparing.
        if (cellJson.has("type"))
            type = cellJson.getString("type");

        return type;
    }

    private JSONArray getCellInfo(TelephonyManager telephonyManager) throws JSONException {

        // Reset at the start of every call so that readings from an earlier report do not count.
        // -999 lies below any reading getNewDBM accepts.
        this.summary_dbm = -999;

        // Cell information for 4.2 and above.
        JSONArray cell_info = new JSONArray();

        // Below API 17 the test that follows stops early and never calls getAllCellInfo. On later
        // versions that test asks getAllCellInfo again, and a null or empty answer replaces this
        // list with the legacy one.
        if (Build.VERSION.SDK_INT >= 17) {
            cell_info = getCellInfoForSDK17(telephonyManager);
        }

        // Get lastSignalStrength and lastCellLocation for 4.1 and below
        // or if cell information is still empty for 4.2 and above
        if (Build.VERSION.SDK_INT < 17 || telephonyManager.getAllCellInfo() == null || telephonyManager.getAllCellInfo().size() == 0) {
            cell_info = getCellInfoForSDKBelow17(telephonyManager);
        }

        // Generate a CDMA cell entry if there isn't one and the last signal strength has a valid CDMA dbm.
        // This helps with carriers that use a CDMA fallback
        boolean hasCdma = getCdmaCell(cell_info) != null;
        // A CDMA entry is generated only when no "cdma" entry exists yet, a SignalStrength has
        // arrived, and its CDMA dBm is between -119 and -2.
        int cdma_dbm = (lastSignalStrength != null)? lastSignalStrength.getCdmaDbm() : unknownValue;
        if (lastSignalStrength != null && isValidDbm(cdma_dbm) && !hasCdma) {
            JSONObject ci = new JSONObject();

            if (lastCellLocation != null && lastCellLocation instanceof CdmaCellLocation) {
                ci = getCdmaCellLocation((CdmaCellLocation) lastCellLocation, ci);
            }

            ci.put("cdma_dbm", lastSignalStrength.getCdmaDbm());
            ci.put("cdma_ecio", lastSignalStrength.getCdmaEcio());
            ci.put("evdo_dbm", lastSignalStrength.getEvdoDbm());
            ci.put("evdo_ecio", lastSignalStrength.getEvdoEcio());
            ci.put("evdo_snr", lastSignalStrength.getEvdoSnr());
            ci.put("type", "cdma");
            // Marks the entry as built from SignalStrength and not from CellInfo. Its CDMA and
            // EVDO dBm count toward summary_dbm with no registration check.
            ci.put("generated_entry", true);
            summary_dbm = getNewDBM(summary_dbm, lastSignalStrength.getCdmaDbm());
            summary_dbm = getNewDBM(summary_dbm, lastSignalStrength.getEvdoDbm());
            ci.put("dbm", lastSignalStrength.getCdmaDbm());
            cell_info.put(ci);
        }
        return cell_info;
    }

    private boolean isValidDbm( int dbm) {
        // Accepts -119 to -2. -1 and the -120 floor are both rejected.
        return dbm > -120 && dbm < -1;
    }

    /**
     * Adds one serving-cell entry, only when lastSignalStrength is set, and then one entry for
     * each neighbouring cell. The serving entry's type comes from getNetworkType.
     */
    private JSONArray getCellInfoForSDKBelow17(TelephonyManager telephonyManager) throws JSONException {
        JSONArray cellInfoAll = new JSONArray();
        List<NeighboringCellInfo> neighbors = telephonyManager.getNeighboringCellInfo();

        if (lastSignalStrength != null) {
            JSONObject cellInfo = new JSONObject();
            int cdma_dbm = lastSignalStrength.getCdmaDbm();
            int evdo_dbm = lastSignalStrength.getEvdoDbm();
            int gsm_signal_strength = lastSignalStrength.getGsmSignalStrength();




            // The LTE values start at MAX_VALUE, so a getter missing from SignalStrength looks
            // unavailable to isValid and never passes the range checks in getDbmBelow17.
            int lte_dbm = Integer.MAX_VALUE;
            int lte_rsrp = Integer.MAX_VALUE;
            int lte_rssi = Integer.MAX_VALUE;


            Method methods[] = SignalStrength.class.getMethods();

            for (Method m : methods) {
                try {
                    if (m.getName().equals("getLteDbm")) {
                        lte_dbm = (int) m.invoke(lastSignalStrength);
                        if (isValid(lte_dbm)) {
                            cellInfo.put("lte_dbm", lte_dbm);
                        }

                    }
                    if (m.getName().equals("getLteRsrp")) {
                        lte_rsrp = (int) m.invoke(lastSignalStrength);
                        if (isValid(lte_rsrp)) {
                            cellInfo.put("lte_rsrp", lte_rsrp);
                        }
                    }

                    if (m.getName().equals("getLteRsrq")) {
                        int lte_rsrq = (int) m.invoke(lastSignalStrength);
                        if (isValid(lte_rsrq)) {
                            cellInfo.put("lte_rsrq", lte_rsrq);
                        }
                    }

                    if (m.getName().equals("getLteRssnr")) {
                        int lte_rssnr = (int) m.invoke(lastSignalStrength);
                        if (isValid(lte_rssnr)) {
                            cellInfo.put("lte_rssnr", lte_rssnr);
                        }
                    }

                    if (m.getName().equals("getLteRssi")) {
                        lte_rssi = (int) m.invoke(lastSignalStrength);
                        if (isValid(lte_rssi)) {
                            cellInfo.put("lte_rssi", lte_rssi);
                        }
                    }

                    if (m.getName().equals("getLteCqi")) {
                        int lte_cqi = (int) m.invoke(lastSignalStrength);
                        if (isValid(lte_cqi)) {
                            cellInfo.put("lte_cqi", lte_cqi);
                        }
                    }

                    if (m.getName().equals("getLteSignalStrength")) {
                        int lte_signal_strength = (int) m.invoke(lastSignalStrength);
                        if (isValid(lte_signal_strength)) {
                            cellInfo.put("lte_signal_strength", lte_signal_strength);
                        }
                    }
                } catch (SecurityException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            }

            // TODO Create objects for cdma, gsm and lte with rssi and wcdma with rscp as subjects

            cellInfo.put("evdo_dbm", evdo_dbm);
            cellInfo.put("cdma_dbm", cdma_dbm);
            cellInfo.put("gsm_signal_strength", gsm_signal_strength);
            cellInfo.put("evdo_ecio", lastSignalStrength.getEvdoEcio());
            cellInfo.put("cdma_ecio", lastSignalStrength.getCdmaEcio());
            cellInfo.put("evdo_snr", lastSignalStrength.getEvdoSnr());
            cellInfo.put("gsm_ber", lastSignalStrength.getGsmBitErrorRate());
            // getDbmBelow17 returns 0 when no source is usable, and getNewDBM ignores 0.
            int dbm = getDbmBelow17(cdma_dbm, evdo_dbm, gsm_signal_strength, lte_dbm);
            summary_dbm = getNewDBM(summary_dbm, dbm);

            cellInfo.put("dbm", dbm);

            // This is the current cell towers location
            int cid = -1; // Unknown cid
            long tac = -1L; // Unknown tac
            String networkOperator;
            String mcc = "";
            String mnc = "";
            CellLocation cellLocation = telephonyManager.getCellLocation();

            // Without a CellLocation the entry has signal fields and "dbm" but no "type", so
            // getMainCell and getCdmaCell treat it as untyped.
            if (cellLocation != null) {
                // Get cell id and tac from Cell Location
                String cellLocationString = cellLocation.toString().replace("[", "").replace("]", "");
                // The first field is stored as tac and the second as cid. These are the values
                // used by the LTE branch and the defaults for the GSM and WCDMA branches.
                String[] temp = cellLocationString.split(",");
                try {
                    cid = Integer.parseInt(temp[1]);
                    tac = Integer.parseInt(temp[0]);
                } catch (NumberFormatException e) {
                }

                // The network type chooses the branch, and each branch sets "type". Any type that
                // none of the checks match falls to the WCDMA default.
                int cellNetworkType = telephonyManager.getNetworkType();

                if (isLte(cellNetworkType)) {
                    // Check for CDMA CellLocation for fallback CDMA cells.
                    if (cellLocation instanceof CdmaCellLocation) {
                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                        cellInfo = getCdmaCellLocation(cdmaCellLocation, cellInfo);
                    }

                    cellInfo.put("type", "lte");

                    if (isValidCid(cid)) {
                        cellInfo.put("cid", cid);
                        // OpenCellId expects a decoded sector and cell ID
                        cellInfo.put("DecodedSector", decodeSectorLte(cid));
                        cellInfo.put("DecodedEnb", decodeEnb(cid));

                    }
                    // Uses the parsed value and stays absent when parsing failed.
                    if (tac > -1) {
                        cellInfo.put("tac", tac);
                    }

                    // lte_rssi, lte_dbm and cdma_dbm are counted only when some LTE reading is
                    // usable. getNewDBM still drops each value that is not below -1, such as
                    // MAX_VALUE.
                    if ( (isValid(lte_dbm) && lte_dbm < -10 && lte_dbm > -120 )
                            || isValid(lte_rsrp) || isValid(lte_rssi)) {
                        summary_dbm = getNewDBM(summary_dbm, lte_rssi);
                        summary_dbm = getNewDBM(summary_dbm, lte_dbm);
                        summary_dbm = getNewDBM(summary_dbm, cdma_dbm);
                    }

                } else if (isCdma(cellNetworkType)) {
                    // The CDMA dBm and EVDO dBm are counted after this branch whether or not the
                    // location is a CdmaCellLocation.
                    cellInfo.put("type", "cdma");
                    // Get the CDMA CellLocation if that is the used cell location type
                    if (cellLocation instanceof CdmaCellLocation) {
                        CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                        cellInfo.put("basestation_id", cdmaCellLocation.getBaseStationId());
                        cellInfo.put("latitude", cdmaCellLocation.getBaseStationLatitude());
                        cellInfo.put("longitude", cdmaCellLocation.getBaseStationLongitude());
                        cellInfo.put("network_id", cdmaCellLocation.getNetworkId());
                        cellInfo.put("system_id", cdmaCellLocation.getSystemId());

                        int BID = cdmaCellLocation.getBaseStationId();
                        int SID = cdmaCellLocation.getSystemId();
                        // A base station ID of 0 skips decoding, as in getCdmaCellInfo.
                        if (BID != 0) {
                            // Decode cell ID and sector from the base station ID
                            cellInfo.put("DecodedCellId", decodeCellIdCdma(BID, SID));
                            cellInfo.put("DecodedSector", decodeSectorCdma(BID, SID));
                        }
                    }

                    summary_dbm = getNewDBM(summary_dbm, cdma_dbm);
                    summary_dbm = getNewDBM(summary_dbm, evdo_dbm);

                } else if (isGsm(cellNetworkType)) {
                    cellInfo.put("type", "gsm");
                    if (cellLocation instanceof GsmCellLocation) {
                        GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                        // Replaces the parsed CID only when the GsmCellLocation value is in range.
                        // The PSC is added only when it is above 0.
                        if (isValidCid(gsmCellLocation.getCid()))
                            cid = gsmCellLocation.getCid();
                        if (isValidLac(gsmCellLocation.getLac())) {
                            cellInfo.put("lac", gsmCellLocation.getLac());
                        }
                        if (isValid(gsmCellLocation.getPsc()) && gsmCellLocation.getPsc() > 0) {
                            cellInfo.put("psc", gsmCellLocation.getPsc());

                        }
                    }
                    if (isValidCid(cid)) {
                        cellInfo.put("cid", cid);
                        cellInfo.put("DecodedCellId", decodeCellIdGsmWcdma(cid));
                        cellInfo.put("DecodedSector", decodeSectorGsmWcdma(cid));
                    }
                } else {
                    // Default to wcdma if no other type is determined
                    cellInfo.put("type", "wcdma");
                    // Check for CDMA CellLocation for fallback CDMA cells.
                    if (cellLocation instanceof CdmaCellLocation) {
                        // The CDMA location fields are added first, as in getWcdmaCellInfo.
                        CdmaCellLocation location = (CdmaCellLocation) cellLocation;
                        cellInfo = getCdmaCellLocation(location, cellInfo);
                    }
                    // isValidCid allows at most 65534, so no RNC split happens on this path.
                    if (isValidCid(cid)) {
                        cellInfo = decodeWcdma(cid, cellInfo);
                    }
                }

                // Splits the SIM operator code into MCC and MNC, so "12345" gives mcc 123 and mnc
                // 45. A null or too-short code throws inside the try, and then the fields are left
                // out.
                networkOperator = telephonyManager.getSimOperator();

                try {
                    mcc = networkOperator.substring(0, 3);
                    mnc = networkOperator.substring(3);
                } catch (Exception e) {
                    // SIM operator missing or too short
                }

                if (!mcc.equals("")) {
                    cellInfo.put("mcc", mcc);
                }
                if (!mnc.equals("")) {
                    cellInfo.put("mnc", mnc);
                }
            }
            cellInfoAll.put(cellInfo);
        }

        // Neighbour entries are added even when lastSignalStrength is null, so the list can hold
        // only neighbours.
        if (null != neighbors) {
            for (NeighboringCellInfo n: neighbors) {
                cellInfoAll.put(getNeighboringCellInfo(n));
            }
        }

        return cellInfoAll;
    }

    private int getDbmBelow17(int cdma_dbm, int evdo_dbm, int gsm_signal_strength, int lte_dbm) {
        int dbm = 0;
        // The first usable source wins, in this order: CDMA, EVDO, LTE, then GSM ASU. The dBm
        // sources must lie between -150 and -2 and the ASU between 0 and 31. For example CDMA -1,
        // EVDO -1, LTE MAX_VALUE and ASU 14 give -85, and no usable source gives 0.
        if (cdma_dbm >= -150 && cdma_dbm < -1) {
            dbm = cdma_dbm;
        } else if (evdo_dbm >= -150 && evdo_dbm < -1) {
            dbm = evdo_dbm;
        } else if (lte_dbm >= -150 && lte_dbm < -1) {
            // TODO: The upper limit to the lte_dbm is to recheck
            dbm = lte_dbm;
        } else if (gsm_signal_strength >= 0 && gsm_signal_strength <= 31) {
            // In gsm signals are received in ASU
            dbm = countDbmFromAsu(gsm_signal_strength);
        }
        return  dbm;
    }

    private int countDbmFromAsu(int gsm_signal_strength) {

        // ASU 0 gives -113 and ASU 31 gives -51.
        return 2 * gsm_signal_strength - 113;


    }

    @TargetApi(17)
    private JSONArray getCellInfoForSDK17(TelephonyManager telefonyManager) throws JSONException {
        JSONArray allCellInfoArray = new JSONArray();
        // Called once by getCellInfo, which then calls getAllCellInfo again for its own test, so
        // the two answers can differ.
        List<CellInfo> allCellInfo = telefonyManager.getAllCellInfo();

        if (null != allCellInfo) {
            for (CellInfo cellInfo : allCellInfo) {
                JSONObject singleCellInfo = new JSONObject();
                // A CellInfo subclass that none of the branches match still adds an empty, untyped
                // object, which the type checks later skip.
                if (cellInfo instanceof CellInfoGsm) {
                    singleCellInfo = getGsmCellInfo((CellInfoGsm) cellInfo);
                } else if (cellInfo instanceof CellInfoLte) {
                    singleCellInfo = getLteCellInfo((CellInfoLte) cellInfo, telefonyManager.getCellLocation());
                } else if (cellInfo instanceof CellInfoCdma) {
                    singleCellInfo = getCdmaCellInfo((CellInfoCdma) cellInfo);
                } else if (Build.VERSION.SDK_INT >= 18 && cellInfo instanceof CellInfoWcdma) {
                    singleCellInfo = getWcdmaCellInfo((CellInfoWcdma) cellInfo, telefonyManager.getCellLocation());
                }
                allCellInfoArray.put(singleCellInfo);
            }
        }
        return allCellInfoArray;
    }

    private JSONObject getLocationInfo(Location last_location) throws JSONException {
        JSONObject loc_obj = new JSONObject();
        // Holds only the latitude and longitude. The same object is also nested as "location"
        // inside "position".
        loc_obj.put("lat", last_location.getLatitude());
        loc_obj.put("lon", last_location.getLongitude());
        return loc_obj;
    }

    private JSONObject getPositionInfo(Location last_location) throws JSONException {
        JSONObject position_obj = new JSONObject();

        // Accuracy, altitude, bearing and speed are stored as Location returns them, even when the
        // provider did not set them.
        position_obj.put("accuracy", last_location.getAccuracy());
        position_obj.put("altitude", last_location.getAltitude());
        position_obj.put("bearing", last_location.getBearing());
        position_obj.put("location", getLocationInfo(last_location));
        position_obj.put("speed", last_location.getSpeed());
        position_obj.put("provider", last_location.getProvider());

        // isFromMockProvider only exists from API 18, so "mock_location" is absent on older
        // devices.
        if (Build.VERSION.SDK_INT >= 18) {
            position_obj.put("mock_location", last_location.isFromMockProvider());
        }

        return position_obj;
    }

    private JSONObject getDeviceInfo() throws JSONException {
        JSONObject device = new JSONObject();

        device.put("sdk_version", Build.VERSION.SDK_INT);
        device.put("brand", Build.BRAND);
        if (Build.VERSION.SDK_INT >= 21) {
            int i = 1;
            for (String s : Build.SUPPORTED_ABIS) {
                // The first ABI is stored as "cpu_abi" and the rest as "cpu_abi2", "cpu_abi3" and
                // so on, in the order of SUPPORTED_ABIS.
                device.put("cpu_abi" + ((i > 1)? i: ""), s);
                ++i;
            }
        }
        else {
            device.put("cpu_abi", Build.CPU_ABI);
            device.put("cpu_abi2", Build.CPU_ABI2);
        }
        device.put("device", Build.DEVICE);
        device.put("hardware", Build.HARDWARE);
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("product", Build.PRODUCT);

        // Build.getRadioVersion exists from API 14. Older versions read the RADIO field.
        if (Build.VERSION.SDK_INT >= 14) {
            device.put("radio", Build.getRadioVersion());
        } else {
            device.put("radio", Build.RADIO);
        }

        return device;
    }

    private JSONObject getBatteryInfo() throws JSONException {
        JSONObject battery = null;
        // Registering with a null receiver returns the last sticky battery intent without setting
        // up a receiver. A null intent gives a null result, and getSignalReport's put then leaves
        // "battery" out.
        Intent batteryIntent = this.context.registerReceiver(null, new IntentFilter (Intent.ACTION_BATTERY_CHANGED));

        if (batteryIntent != null) {

            int battery_level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int battery_scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int battery_charging = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // A level of 45 on a scale of 100 gives 45.0. A missing extra is read as -1 and goes
            // into this division as it is.
            float battery_percent = ((float) battery_level / (float) battery_scale) * 100;

            battery = new JSONObject();
            battery.put("level", battery_level);
            battery.put("scale", battery_scale);
            battery.put("percent", battery_percent);
            // Holds EXTRA_PLUGGED as it is: 0 on battery, a plug type value when charging, or -1
            // when the extra is missing.
            battery.put("charging", battery_charging);
        }

        return battery;
    }

    private JSONObject getNetworkInfo(TelephonyManager telephonyManager) throws JSONException {
        JSONObject network = new JSONObject();

        // The network and SIM operator codes and names are stored as reported. They can be empty
        // when there is no service or no SIM.
        network.put("network_operator", telephonyManager.getNetworkOperator());
        network.put("sim_operator", telephonyManager.getSimOperator());
        network.put("network_operator_name", telephonyManager
                .getNetworkOperatorName());
        network.put("sim_operator_name",
                telephonyManager.getSimOperatorName());
        return network;
    }

    /**
     * Wakes the device briefly and re-registers the phone state listeners to refresh the signal information.
     */
    private void syncSignalInfo() {

        PowerManager pm = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The flags are deprecated, hence the suppression. They turn the screen on and wake the
        // device while the lock is held.
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP, "vnaps");
        // The timed acquire releases the lock by itself after 500 ms, so no explicit release is
        // needed.
        wakeLock.acquire(500);

        try {
            // Waits as long as the wake lock lasts. An interrupt just ends the wait early.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // Clears every event for the listener before registering again, so the calls below build a
        // fresh registration.
        tm.listen(strength_listener, PhoneStateListener.LISTEN_NONE);

        if (!PermissionsUtility.locationPermissionsRejected(context)) {
            tm.listen(strength_listener,
                    PhoneStateListener.LISTEN_CELL_LOCATION);

            if (Build.VERSION.SDK_INT >= 17) {
                tm.listen(strength_listener, PhoneStateListener.LISTEN_CELL_INFO);
            }
        }

        tm.listen(strength_listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // listen() replaces a listener's events, so this last call names all of them.
        tm.listen(strength_listener, PhoneStateListener.LISTEN_SERVICE_STATE | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                | (PermissionsUtility.locationPermissionsRejected(context) ? 0 : PhoneStateListener.LISTEN_CELL_LOCATION
                | (Build.VERSION.SDK_INT >= 17 ? PhoneStateListener.LISTEN_CELL_INFO : 0)));

    }

    private String getExternalIp() {

        try {

            // The URL comes from a string resource. sendRequest reads only the first line, so the
            // reply must be JSON on a single line.
            String externalIpUrl = context.getResources().getString(R.string.field_test_get_external_ip);
            String externalIpResult = sendRequest(externalIpUrl);

            if (null != externalIpResult) {
                JSONObject externalIpJson = new JSONObject(externalIpResult);
                // Returns the "externalIp" value, or an empty string when the key is missing. A
                // missing reply or a JSONException leads to the null below.
                return externalIpJson.has("externalIp") ? externalIpJson.getString("externalIp") : "";
            }

        } catch (JSONException e) {
            Log.e("Signal", "JSONException while getting external IP");
        }

        return null;
    }

}
