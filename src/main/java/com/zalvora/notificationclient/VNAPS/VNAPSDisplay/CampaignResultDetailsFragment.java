/*
 * Shows one stored campaign measurement on a detail screen and lets the user switch between two
 * views inside the same inflated layout. onCreateView reads the campaign id and pager position
 * from the arguments that newInstance sets. It fetches the CampaignResult for that position from
 * the adapter behind CampaignResultDetailsFragmentMain.vp and fills the view only when a result is
 * found. The diplayResultInfo flag picks the mode: results mode builds the speed, address, cell,
 * Wi-Fi and device tables, and SSID mode shows the visible networks in a list. Tapping the
 * visible-SSID table or the back button flips the flag, and tapping the address table of a located
 * result swaps in a map fragment.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Database.VNAPS.CellCdma;
import com.zalvora.notificationclient.Database.VNAPS.CellGsm;
import com.zalvora.notificationclient.Database.VNAPS.CellLte;
import com.zalvora.notificationclient.Database.VNAPS.CellWcdma;
import com.zalvora.notificationclient.Database.VNAPS.WifiInfoDatabase;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Builds table rows, and reaches the fragment manager used for the map, through
 * MainActivity.singleton, so that activity must exist while this fragment builds or updates its
 * views.
 */
public class CampaignResultDetailsFragment extends Fragment {
    /**
     * Read from the arguments in onCreateView and passed on to CampaignResultsMap, so the map
     * fragment is created for the same campaign and position.
     */
    private int campaignId;
    private  int currentPosition;
    private TextView label;
    private TextView date;
    private ImageView uploaded;
    private ImageView mode;
    /**
     * Source of every table and row on the screen; it stays null when the adapter returns nothing
     * for the position, and then no view is filled.
     */
    private CampaignResult currentCampaignResult;
    private LinearLayout mainLayout;
    /**
     * True selects the results tables and false the visible-SSID list; populateDisplay reads it,
     * and the two click listeners set it before redrawing.
     */
    private boolean diplayResultInfo;

    /**
     * The keys written here are the ones onCreateView reads back, so a rename must change both
     * places together.
     */
    public static CampaignResultDetailsFragment newInstance(int campaignId, int position){
        CampaignResultDetailsFragment fragmentResultDetails=  new CampaignResultDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("campaign_id", campaignId);
        args.putInt("position", position);
        fragmentResultDetails.setArguments(args);
        return fragmentResultDetails;
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState){
        // Relies on creation through newInstance; Bundle.getInt returns 0 for a missing key, so a
        // bundle without these keys reads position 0.
        campaignId = getArguments().getInt("campaign_id");
        currentPosition = getArguments().getInt("position");

        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View campaignResultFragView = inflater.inflate(R.layout.campaign_result_detail_screen, container, false);

        mainLayout = (LinearLayout) campaignResultFragView.findViewById(R.id.data_point_detail_screen);
        label = (TextView) mainLayout.findViewById(R.id.camLabel);
        date = (TextView) mainLayout.findViewById(R.id.pointTime);
        uploaded = (ImageView) mainLayout.findViewById(R.id.upload);
        mode = (ImageView) mainLayout.findViewById(R.id.mode);

        // Must run after currentPosition is read, since the lookup uses that field.
        currentCampaignResult = getCurrentResult();

        // Every newly created view starts in results mode, whatever mode an earlier view of this
        // fragment showed.
        diplayResultInfo = true;


        if (currentCampaignResult != null){
            populateDisplay();
        }

        return campaignResultFragView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Depends on the static CampaignResultDetailsFragmentMain.vp holding a
     * CampaignResultDetailsAdapter before this view is created; otherwise the cast or the call
     * fails.
     */
    private CampaignResult getCurrentResult() {
        CampaignResultDetailsAdapter pagerAdapter = (CampaignResultDetailsAdapter) CampaignResultDetailsFragmentMain.vp.getAdapter();
        return pagerAdapter.getCurrentResult(currentPosition);
    }


    /**
     * Label and date are written in both modes before the flag picks the section. The else branch
     * runs only from the visible-SSID table's listener, which addWifiTable installs only when the
     * first Wi-Fi entry has a non-empty visibleSSIDsObject list. That guarantees wifi.get(0)
     * exists here, and the SSID list gets every entry, duplicates included.
     */
    private void populateDisplay() {
        label.setText(getCampaignLabel());

        date.setText(convertDate(currentCampaignResult.datetime));
        if (diplayResultInfo) {
            displayResultsInfo();
        } else {
            List<WifiInfoDatabase> wifi = new ArrayList<>(currentCampaignResult.wifi_info);
            displaySSIDs(new ArrayList<WifiInfoDatabase>(wifi.get(0).visibleSSIDsObject));
        }
    }

    /**
     * Switches sections by visibility inside the same layout instead of replacing fragments, so
     * the back button can return without rebuilding the fragment; the list gets a new adapter on
     * each visit.
     */
    private void displaySSIDs(List<WifiInfoDatabase> visibleSSIDs) {
        setViewVisibilityById(R.id.neighboursInfo, View.VISIBLE);
        setViewVisibilityById(R.id.resultsInfo, View.GONE);
        changeTitle("Visible SSIDs");

        setOnClickBackButton();

        ListView ssidListView = (ListView) mainLayout.findViewById(R.id.ssidsListView);
        ListAdapter ssidAdapter = new CampaignResultsDetailsListViewAdapter(getContext(), visibleSSIDs);
        ssidListView.setAdapter(ssidAdapter);
    }

    /**
     * Resetting the flag before redrawing keeps any later populateDisplay call in results mode.
     */
    private void setOnClickBackButton() {
        Button backBtn = (Button) mainLayout.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diplayResultInfo = true;
                displayResultsInfo();
            }
        });
    }

    private void setViewVisibilityById(int id,int visibility){
        View view = mainLayout.findViewById(id);
        view.setVisibility(visibility);
    }
    /**
     * Runs again on every return from the SSID list, so each table builder it calls clears its
     * table before adding rows; without that, rows would repeat on each round trip.
     */
    private void displayResultsInfo() {
        setViewVisibilityById(R.id.resultsInfo, View.VISIBLE);
        setViewVisibilityById(R.id.neighboursInfo, View.GONE);
        changeTitle(getContext().getResources().getString(R.string.mobile_signal_info));

        addInfoTable();
        addAddress();

        if (currentCampaignResult.upload_status){
            uploaded.setImageResource(R.drawable.ic_uploaded);
        }
        else {
            uploaded.setImageResource(R.drawable.ic_uploadedf);
        }

        // The connection type picks the mode icon through ResultsUtils.getConnPicture.
        mode.setImageResource(ResultsUtils.getConnPicture(currentCampaignResult.type));

        addCellTable();

        addDeviceTable();
    }

    private void changeTitle(String text) {
        TextView title = (TextView) mainLayout.findViewById(R.id.mobileSignalId);
        title.setText(text);
    }

    /**
     * Prefers omc_id and falls back to the campaign id when omc_id is null; for example, omc_id 42
     * with label "North" gives "42 - North", and a null omc_id with id 7 gives "7 - North".
     */
    private String getCampaignLabel()
    {
        return Integer.toString((currentCampaignResult.campaign.omc_id == null)? currentCampaignResult.campaign.id : currentCampaignResult.campaign.omc_id) + " - " + currentCampaignResult.campaign.label;
    }

    /**
     * Heading shared by the four cell blocks: the type in upper case as a title row, then the
     * second and first network and SIM values, then the raw type as a row; "lte" gives the title
     * "LTE".
     */
    private void createCellInfoTableHead(String type,TableLayout table){

        ResultsUtils.createRowOneColumn(type.toUpperCase(),table, true);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.network),currentCampaignResult.network_2, table);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.network),currentCampaignResult.network_1, table);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sim),currentCampaignResult.sim_2, table);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sim),currentCampaignResult.sim_1, table);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.network_type),type,table);

    }

    /**
     * Measurement table, cleared first because displayResultsInfo can run more than once on the
     * same view.
     */
    private void addInfoTable(){
         TableLayout infoTable = (TableLayout) mainLayout.findViewById(R.id.informationTable);

        infoTable.removeAllViews();

        // Both the download and upload speeds are formatted through ResultsUtils.getDownload.
        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.tcp_speed),ResultsUtils.getDownload(currentCampaignResult.tcp_speed), infoTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.tcp_up_speed),ResultsUtils.getDownload(currentCampaignResult.tcp_up_speed), infoTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.dbm),Integer.toString(currentCampaignResult.dbm),infoTable);

        // Latency, jitter, packet loss and out-of-order rows appear only when packet_lost holds
        // text; otherwise the table goes straight from dBm to the coordinates.
        if (hasUdp()){
            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.latency),String.format(Locale.getDefault() ,"%.2f", currentCampaignResult.latency), infoTable);

            // Jitter is stored as text and parsed here, so it must be numeric whenever packet_lost
            // is non-empty, or Float.parseFloat throws NumberFormatException; "3.14159" shows as
            // 3.14, with the default locale's decimal separator.
            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.jitter),String.format(Locale.getDefault() ,"%.2f", Float.parseFloat(currentCampaignResult.jitter)), infoTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.packet_loss),currentCampaignResult.packet_lost, infoTable, true);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.out_of_order),currentCampaignResult.out_of_order, infoTable, true);
        }

        // Coordinates are shown to seven decimals, so a latitude of 12.5 reads as 12.5000000 in a
        // locale that uses a dot.
        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.latitude),String.format(Locale.getDefault(),"%.7f",currentCampaignResult.latitude),infoTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.Longitude),String.format(Locale.getDefault(),"%.7f",currentCampaignResult.longitude),infoTable);

    }

    private boolean hasUdp() {
        return !currentCampaignResult.packet_lost.equals("");
    }

    /**
     * Address block, cleared first for the same repeat-draw reason as the other tables.
     */
    private void addAddress(){
        TableLayout addressTable = (TableLayout) mainLayout.findViewById(R.id.addressTable);

        addressTable.removeAllViews();

        // Exactly 0.0 for both coordinates is treated as no fix, the same rule that hasLocation
        // applies for the map.
        if ((currentCampaignResult.latitude == 0.0) && (currentCampaignResult.longitude == 0.0))
        {
            ResultsUtils.displayUnknownLocation(MainActivity.singleton,addressTable);
        }
        else {
            ResultsUtils.displayAddress(MainActivity.singleton, currentCampaignResult.latitude, currentCampaignResult.longitude, addressTable, false);
        }
        // The listener is installed in both branches, but onClick checks hasLocation again, so a
        // tap on an unknown location does nothing.
        addressTable.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               if (hasLocation(currentCampaignResult.latitude,currentCampaignResult.longitude)){
                   boolean isSignal = isSignalResult(currentCampaignResult.tcp_speed);
                   // The signal strength and the formatted date are computed at tap time and
                   // passed to the map along with the raw coordinates, type and speed.
                   long sigStrength = ResultsUtils.getSignalStrength(currentCampaignResult);
                   String date = convertDate(currentCampaignResult.datetime);
                   displayMap(currentCampaignResult.latitude, currentCampaignResult.longitude, currentCampaignResult.type, currentCampaignResult.tcp_speed, sigStrength, date, isSignal);
               }
           }
         });
    }

    /**
     * Only a tcp_speed of exactly -1 counts as a signal-only result; any other value, 0 included,
     * counts as a speed result.
     */
    private boolean isSignalResult(long tcpSpeed) {
        return tcpSpeed == -1;
    }

    /**
     * A location counts as missing only when both values are exactly 0.0; a point with latitude
     * 0.0 and longitude 10.0 still counts as located.
     */
    private boolean hasLocation(double latitude, double longitude ) {

        return (latitude != 0.0) || (longitude != 0.0);
    }


    /**
     * Device table with a title row and then one row per stored device property, cleared first
     * because it is rebuilt on each return to results mode.
     */
    private void addDeviceTable(){
        TableLayout deviceTable = (TableLayout) mainLayout.findViewById(R.id.deviceTable);

        deviceTable.removeAllViews();

        ResultsUtils.createRowOneColumn(getResources().getString(R.string.device),deviceTable,true);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.brand),currentCampaignResult.brand, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.cpu),currentCampaignResult.cpu, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.device),currentCampaignResult.device, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.hardware),currentCampaignResult.hardware, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.manufacturer),currentCampaignResult.manufacturer, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.model),currentCampaignResult.model, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.product),currentCampaignResult.product, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.radio),currentCampaignResult.radio, deviceTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sdk),currentCampaignResult.sdk, deviceTable);

    }

    /**
     * All cell blocks share one table in the fixed order CDMA, LTE, GSM, WCDMA, and each block is
     * added only when its list is non-empty, so a result with LTE and GSM cells shows two stacked
     * blocks. The Wi-Fi and visible-SSID tables are hidden together when there is no Wi-Fi entry.
     */
    private void addCellTable(){
        TableLayout cellTable = (TableLayout) mainLayout.findViewById(R.id.cellTable);
        TableLayout wifiTable = (TableLayout) mainLayout.findViewById(R.id.wifiTable);
        TableLayout visibleSsidsTable = (TableLayout) mainLayout.findViewById(R.id.visibleSsids);

        cellTable.removeAllViews();

        cellTable.setVisibility(View.VISIBLE);

        // Each collection is copied into an ArrayList so the builders can use size() and indexed
        // get().
        List<CellCdma> cdma = new ArrayList<>(currentCampaignResult.cdma_cell);
        List<CellWcdma> wcdma = new ArrayList<>(currentCampaignResult.wcdma_cell);
        List<CellGsm> gsm = new ArrayList<>(currentCampaignResult.gsm_cell);
        List<CellLte> lte = new ArrayList<>(currentCampaignResult.lte_cell);
        List<WifiInfoDatabase> wifi = new ArrayList<>(currentCampaignResult.wifi_info);

        if (wifi.size()> 0){
            addWifiTable(wifiTable,wifi,visibleSsidsTable);
        }
        else {
            wifiTable.setVisibility(View.GONE);
            visibleSsidsTable.setVisibility(View.GONE);
        }

        if (cdma.size() >0){
            addCdmaCell(cellTable,cdma);
        }
        if (lte.size() > 0){
            addLteTable(cellTable,lte);
        }
        if (gsm.size() > 0) {
            addGsmTable(cellTable, gsm);
        }
        if (wcdma.size() > 0){
            addWcdaTable(cellTable,wcdma);
        }
    }

    /**
     * Only the first Wi-Fi entry is shown; both tables are cleared and made visible again because
     * an earlier pass may have hidden them.
     */
    private void addWifiTable( TableLayout wifiTable, List<WifiInfoDatabase> wifi, TableLayout visibleSsidsTable){

        wifiTable.removeAllViews();
        wifiTable.setVisibility(View.VISIBLE);
        visibleSsidsTable.removeAllViews();
        visibleSsidsTable.setVisibility(View.VISIBLE);


        WifiInfoDatabase wifiInfo = wifi.get(0);

        // The WIFI title row is added even when the device was not connected, so a result with
        // only visible networks still shows the heading.
        ResultsUtils.createRowOneColumn("WIFI",wifiTable ,true);

        // Detail rows are shown only when the entry has a non-empty SSID, which wifiConnected
        // treats as connected.
        if (wifiConnected(wifiInfo)) {
            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.label_ssid), wifiInfo.ssid, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.wifi_strength), Integer.toString(wifiInfo.strength), wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.bssid), wifiInfo.bssid, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.mac), wifiInfo.mac, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.manufacturer), wifiInfo.manufacturer, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.wifi_speed), Integer.toString(wifiInfo.speed), wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.encryption), wifiInfo.encryption, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.frequency), ResultsUtils.getFrequency(wifiInfo.frequency), wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.channel), Integer.toString(wifiInfo.channel), wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.ip), wifiInfo.ipAddress, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.netmask), wifiInfo.netmask, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.gateway), wifiInfo.gatewayIp, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.external_ip), wifiInfo.externalIp, wifiTable);

            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.hidden), wifiInfo.hiddenStatus ? "True" : "False", wifiTable);
        }

        // The structured list takes priority over the semicolon string, and only that branch makes
        // the table open the SSID list. With the string form the table is not made clickable by
        // this call, and with both sources empty the table is left empty.
        if (wifiInfo.visibleSSIDsObject != null && wifiInfo.visibleSSIDsObject.size() >0) {
            displayVisibleSSIDs(new ArrayList<WifiInfoDatabase>(wifiInfo.visibleSSIDsObject), visibleSsidsTable);

            visibleSsidsTable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    diplayResultInfo = false;
                    populateDisplay();
                }
            });
        } else if (!wifiInfo.visibleSSIDs.equals("")){
            displayVisibleSSIDs(wifiInfo.visibleSSIDs, visibleSsidsTable);
        }
    }

    /**
     * Splits on semicolons and shows each SSID once, in first-seen order; "a;b;a" gives rows a and
     * b and logs the repeat. String.split drops trailing empty pieces, so "a;b;" also gives two
     * rows.
     */
    private void displayVisibleSSIDs(String visibleSSIDs,TableLayout wifiTable) {
        ResultsUtils.createRowOneColumn(getResources().getString(R.string.visible_ssids_title), wifiTable, true);
        String [] visibleSSIDSArray = visibleSSIDs.split(";");
        List<String> ssids = new ArrayList<>();
        for (String ssid: visibleSSIDSArray) {
            if (!ssids.contains(ssid))
            {
                ssids.add(ssid);
                addSSIDToTable(wifiTable,ssid);
            }
            else
            {
                Log.e("LTE", "double ssid");
            }
        }

    }

    private boolean wifiConnected(WifiInfoDatabase wifiInfo) {
        return !wifiInfo.ssid.equals("");
    }

    /**
     * Deduplicates on the ssid field in first-seen order, so two access points with the same SSID
     * give one row; the full list shown in SSID mode is not deduplicated.
     */
    private void displayVisibleSSIDs(ArrayList<WifiInfoDatabase> visibleSSIDs, TableLayout visibleSsidsTable){
        ResultsUtils.createRowOneColumn(getResources().getString(R.string.visible_ssids), visibleSsidsTable, true);
        List<String> foundSsids = new ArrayList<>();
        for (WifiInfoDatabase currentSsid : visibleSSIDs) {
            if(!foundSsids.contains(currentSsid.ssid))
            {
                foundSsids.add(currentSsid.ssid);
                addSSIDToTable(visibleSsidsTable, currentSsid.ssid);

            }
            else
            {
                Log.e("Wifi","double ssid");
            }
        }
    }

    /**
     * Adds one row holding a single text cell that fills the row width, with
     * MainActivity.singleton as the view context.
     */
    private void addSSIDToTable(TableLayout wifiTable ,String ssid){
        TableRow row = new TableRow(MainActivity.singleton);
        TableRow.LayoutParams tableRowParams =
                   new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(tableRowParams);
        TextView field = new TextView(MainActivity.singleton);
        field.setText(ssid);

        row.addView(field,new TableRow.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT , TableRow.LayoutParams.WRAP_CONTENT));
        wifiTable.addView(row);
    }

    /**
     * Shows only the last WCDMA cell in the list, since it reads index size() - 1.
     */
    private void addWcdaTable(TableLayout wcdmaTable, List<CellWcdma> wcdma){
        CellWcdma cellWcdma = wcdma.get(wcdma.size() -1);

        createCellInfoTableHead("wcdma",wcdmaTable);

        ResultsUtils.createRowTwoColumns("BID: ",cellWcdma.bid, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.network_id),cellWcdma.network_id, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.system_id),cellWcdma.system_id, wcdmaTable);

        ResultsUtils.createRowTwoColumns("LCID: ",cellWcdma.lcid, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.rnc),cellWcdma.rnc, wcdmaTable);

        ResultsUtils.createRowTwoColumns("CID: ",cellWcdma.cid, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.cellId),cellWcdma.cell_id, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sector),Integer.toString(cellWcdma.sector), wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.psc),cellWcdma.psc, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.lac),cellWcdma.lac, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.dbm),cellWcdma.dbm, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.asu),cellWcdma.asu, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.mcc),cellWcdma.mcc, wcdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.mnc),cellWcdma.mnc, wcdmaTable);

        // Every cell block ends with an empty row passed the extra true flag before the next block
        // is appended to the same table.
        ResultsUtils.createRowTwoColumns("","", wcdmaTable, true);

    }

    /**
     * Shows only the last GSM cell in the list; cell id and sector are numbers converted to text,
     * and the other values are passed as stored.
     */
    private void addGsmTable(TableLayout gsmTable,List<CellGsm> gsm){
        CellGsm cellGsm = gsm.get(gsm.size() -1);

        createCellInfoTableHead("gsm",gsmTable);

        ResultsUtils.createRowTwoColumns("CID: ",cellGsm.cid, gsmTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.cellId),Integer.toString(cellGsm.cell_id), gsmTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sector),Integer.toString(cellGsm.sector), gsmTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.lac),cellGsm.lac, gsmTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.dbm),cellGsm.dbm, gsmTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.asu),cellGsm.asu, gsmTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.mcc),cellGsm.mcc, gsmTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.mnc),cellGsm.mnc, gsmTable);

        ResultsUtils.createRowTwoColumns("","", gsmTable, true);

    }

    /**
     * Shows only the last LTE cell; rssnr is formatted to two decimals, and the other numeric
     * fields are printed as plain integers.
     */
    private void addLteTable(TableLayout lteTable,List<CellLte> lte){
        CellLte cellLte = lte.get(lte.size() -1);

        createCellInfoTableHead("lte",lteTable);

        ResultsUtils.createRowTwoColumns("CID", Integer.toString(cellLte.cid), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.enb), Integer.toString(cellLte.enb), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sector), Integer.toString(cellLte.sector), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.pci), Integer.toString(cellLte.pci), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.mcc),cellLte.mcc, lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.mnc),cellLte.mnc, lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.tac),Integer.toString(cellLte.tac), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.network_id),cellLte.network_id, lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.system_id),cellLte.system_id, lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.dbm),Integer.toString(cellLte.dbm), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.rssi),Integer.toString(cellLte.rssi), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.rsrp),Integer.toString(cellLte.rsrp), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.rsrq),Integer.toString(cellLte.rsrq), lteTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.rssnr),String.format(Locale.getDefault(),"%.2f", cellLte.rssnr), lteTable);

        ResultsUtils.createRowTwoColumns("","", lteTable, true);
    }

    /**
     * Shows only the last CDMA cell, with the CDMA and EVDO strength and quality values in
     * separate rows.
     */
    private void addCdmaCell(TableLayout cdmaTable,List<CellCdma> cdma){
        CellCdma cellCdma = cdma.get(cdma.size() -1);

        createCellInfoTableHead("cdma",cdmaTable);

        ResultsUtils.createRowTwoColumns("BID: ",cellCdma.bid, cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.cellId),Integer.toString(cellCdma.cell_id), cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sector),Integer.toString(cellCdma.sector), cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.network_id),cellCdma.network_id, cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.system_id),cellCdma.system_id, cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.cdma_dbm),cellCdma.cdma_dbm, cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.evdo_dbm),cellCdma.evdo_dbm, cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.cdma_ecio),cellCdma.cdma_ecio, cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.evdo_ecio),cellCdma.evdo_ecio, cdmaTable);

        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.evdo_snr),cellCdma.evdo_snr, cdmaTable);

        ResultsUtils.createRowTwoColumns("","", cdmaTable, true);
    }


    /**
     * Parses a UTC timestamp in the form yyyy-MM-dd'T'HH:mm'Z' and reformats it as MM/dd/yyyy
     * HH:mm in the device's time zone. If parsing fails, the input string is returned unchanged.
     * For example, a value with seconds, where ':' follows the minutes instead of Z, is shown
     * exactly as stored.
     */
    public static String convertDate (String datetime){
        SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.getDefault());
        String datetimeConverted = datetime;
        try {

            // The trailing Z is matched as a literal, so the UTC zone has to be set explicitly for
            // the parsed instant to be correct.
            myDate.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = myDate.parse(datetime);
            myDate.setTimeZone(TimeZone.getDefault());
            // A new SimpleDateFormat takes the default time zone, so the output shows the parsed
            // instant in device-local time.
            myDate = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.getDefault());
            datetimeConverted = myDate.format(date);

        } catch (ParseException e) {
            Log.e("Campaign result","Cannot convert the time");
        }
        return datetimeConverted;
    }

    /**
     * Replaces whatever fragment is in content_frame with the map through MainActivity.singleton's
     * fragment manager. The campaign id and position go along with the point data, and commit
     * schedules the swap rather than running it at once.
     */
    private void displayMap(double latitude, double longitude, String connection ,long tcpSpeed ,long sigStrength, String timestamp, boolean isSignal){
        CampaignResultsMap resultsMap = CampaignResultsMap.getInstance(campaignId,currentPosition,latitude,longitude,connection,tcpSpeed,sigStrength,timestamp,isSignal);
        FragmentTransaction ft =  MainActivity.singleton.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, resultsMap);
        ft.commit();
    }
}
