/*
 * Static helpers for the results screens. They map connection types to icons, format speeds and
 * Wi-Fi bands, pull US state codes from geocoder addresses, reverse-geocode coordinates into table
 * rows, and add location objects to result JSON strings. Every row builder creates its views with
 * `MainActivity.singleton` as the Context, so that field must be set before these methods are
 * called.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Database.VNAPS.CellCdma;
import com.zalvora.notificationclient.Database.VNAPS.CellGsm;
import com.zalvora.notificationclient.Database.VNAPS.CellLte;
import com.zalvora.notificationclient.Database.VNAPS.CellWcdma;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultsUtils {

    /**
     * Any type other than the four listed gets the undefined icon; a null type throws
     * NullPointerException from the String switch.
     */
    static int getConnPicture(String type) {
        int conn_png = 0;
        switch (type) {
            case "lte":
                conn_png = R.mipmap.ic_netlte;
                break;
            case "2g":
                conn_png = R.mipmap.ic_net2g;
                break;
            case "3g":
                conn_png = R.mipmap.ic_net3g;
                break;
            case "wifi":
                conn_png = R.mipmap.ic_netwifi;
                break;
            default:
                conn_png = R.mipmap.ic_netundefined;
                break;
        }
        return conn_png;
    }

    /**
     * Negative values give "N/A". Otherwise the value is divided by 1024 until it drops below
     * 1024. Example: 3,500,000 becomes 3417.97 (Kbps, still too large), then 3.34, giving "3.3
     * Mbps"; the decimal mark follows the default locale.
     */
    static String getDownload(float tcp_speed) {
        if (tcp_speed < 0)
            return "N/A";
        if (Math.abs(tcp_speed) < 1024)
            return String.format(Locale.getDefault(), "%.1f bps", tcp_speed);
        List<String> units = Arrays.asList("Kbps", "Mbps", "Gbps");
        int u = -1;
        do {
            tcp_speed = tcp_speed / 1024.0f;
            u++;
        } while (Math.abs(tcp_speed) >= 1024 && u < units.size() - 1);
        return String.format(Locale.getDefault(), "%.1f %s", tcp_speed, units.get(u));
    }

    /**
     * Joins every non-null address line, each with a leading space, uppercases the result and
     * keeps the text before the first "USA". It returns the last space-bounded two-letter token.
     * Example: " 1 Main St, Springfield, IL 62701, USA" gives "IL"; a token followed by a comma,
     * as in "IL,", does not match.
     */
    static String getUSStateCode(Address USAddress) {
        String fullAddress = "";
        for (int j = 0; j <= USAddress.getMaxAddressLineIndex(); j++) {
            if (USAddress.getAddressLine(j) != null) {
                fullAddress += " " + USAddress.getAddressLine(j);
            }
        }
        String stateCode = null;
        Pattern pattern = Pattern.compile(" [A-Z]{2} ");
        if (fullAddress.toUpperCase().contains("USA")) {
            String helper = fullAddress.toUpperCase().substring(0, fullAddress.toUpperCase().indexOf("USA"));
            Matcher matcher = pattern.matcher(helper);
            while (matcher.find()) {
                stateCode = matcher.group().trim();
            }
        } else {
            // Non-US addresses give an empty string rather than null.
            stateCode = "";
        }
        return stateCode;
    }

    /**
     * Both coordinates are rounded to two decimals in the default locale.
     */
    private static void displayLatLon(Context context, double lat, double lon, TableLayout addressTable) {
        createRowTwoColumns(context.getResources().getString(R.string.latitude), String.format(Locale.getDefault(), "%.2f", lat), addressTable);
        createRowTwoColumns(context.getResources().getString(R.string.Longitude), String.format(Locale.getDefault(), "%.2f", lon), addressTable);
    }

    static void displayAddress(Context context, double lat, double lon, TableLayout addressTable, boolean displayLatLon) {
        createRowOneColumn(context.getResources().getString(R.string.tap_address), addressTable, true);
        try {
            Geocoder gcd = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
            if (addresses != null && addresses.size() > 0) {
                String city;
                if (addresses.get(0).getSubAdminArea() == null) {
                    city = addresses.get(0).getLocality();
                } else {
                    city = addresses.get(0).getSubAdminArea();
                }
                city += ", " + getUSStateCode(addresses.get(0));
                city += " " + addresses.get(0).getPostalCode();
                createRowOneColumn(addresses.get(0).getAddressLine(0), addressTable);
                createRowOneColumn(city, addressTable);
                // Returning here keeps the coordinate fallback from being added under a found
                // address.
                return;
            }
        } catch (IOException ignored) {
        }
        if (displayLatLon) {
            displayLatLon(context, lat, lon, addressTable);
        }
    }

    static void displayUnknownLocation(Context context, TableLayout addressTable) {
        createRowOneColumn(context.getResources().getString(R.string.address), addressTable, true);
        createRowOneColumn("Location Unknown", addressTable);
    }

    /**
     * Skips rows whose value is "" or "0" unless the optional first flag is true; the check parses
     * as (not "" and not "0") or zeroable. The label and value split the width 2:3.
     */
    static void createRowTwoColumns(String label, String valueString, TableLayout table, boolean... zeroable) {
        boolean zero = zeroable.length > 0 && zeroable[0];
        if (!valueString.equals("") && !valueString.equals("0") || zero) {
            TableRow row = new TableRow(MainActivity.singleton);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
            row.setLayoutParams(lp);
            TextView field = new TextView(MainActivity.singleton);
            TextView value = new TextView(MainActivity.singleton);
            field.setText(label);
            value.setText(valueString);
            row.addView(field, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2));
            row.addView(value, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3));
            table.addView(row);
        }
    }

    /**
     * Bold applies only when the optional first flag is true; the single cell fills the row width.
     */
    static void createRowOneColumn(String label, TableLayout table, boolean... boldParam) {
        boolean bold = false;
        if (boldParam.length > 0 && boldParam[0])
            bold = true;
        TableRow row = new TableRow(MainActivity.singleton);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        TextView field = new TextView(MainActivity.singleton);
        field.setText(label);
        if (bold) {
            field.setTypeface(null, Typeface.BOLD);
        }
        row.addView(field, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
        table.addView(row);
    }

    static void createRowWithImage(String label, int resource, TableLayout table) {
        TableRow row = new TableRow(MainActivity.singleton);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        TextView field = new TextView(MainActivity.singleton);
        LinearLayout imageLayout = new LinearLayout(MainActivity.singleton);
        ImageView image = new ImageView(MainActivity.singleton);

        field.setText(label);
        image.setImageResource(resource);

        // LinearLayout.LayoutParams take pixels, so the icon is fixed at 80×65 px whatever the
        // screen density.
        int width = 80;
        int height = 65;
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(width, height);
        image.setLayoutParams(parms);
        image.setAdjustViewBounds(true);
        imageLayout.addView(image);

        row.addView(field, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2));
        row.addView(imageLayout, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 3));
        table.addView(row);
    }

    /**
     * Produces {"lat":…,"lon":…}; a JSONException is swallowed and may leave the object partly
     * filled.
     */
    private static JSONObject createJSONForCoordinates(double latitude, double longitude) {
        JSONObject start_location = new JSONObject();
        try {
            start_location.put("lat", latitude);
            start_location.put("lon", longitude);
        } catch (JSONException e) {
        }
        return start_location;
    }

    /**
     * Nests the coordinate object as {"location":{"lat":…,"lon":…}}.
     */
    private static JSONObject createJSONForPosition(double latitude, double longitude) {
        JSONObject position_obj = new JSONObject();
        try {
            position_obj.put("location", createJSONForCoordinates(latitude, longitude));
        } catch (JSONException e) {
        }
        return position_obj;
    }

    /**
     * Adds both "loc" and "position", replacing any existing keys of those names. Input that is
     * not valid JSON comes back unchanged.
     */
    public static String addLocationToJson(String resultString, double latitude, double longitude) {
        try {
            JSONObject resultJson = new JSONObject(resultString);
            resultJson.put("loc", createJSONForCoordinates(latitude, longitude));
            resultJson.put("position", createJSONForPosition(latitude, longitude));
            resultString = resultJson.toString();
        } catch (JSONException e) {
        }
        return resultString;
    }

    /**
     * Checks in priority order, always reading the last cell of a list. LTE gives rsrp; CDMA gives
     * result.dbm, but only when type is not "lte"; WCDMA and GSM parse the cell's dbm string,
     * which throws NumberFormatException if the text is not an integer. With no cells the result
     * is 0.
     */
    static int getSignalStrength(CampaignResult result) {
        int strength = 0;
        List<CellCdma> cdma = new ArrayList<>(result.cdma_cell);
        List<CellWcdma> wcdma = new ArrayList<>(result.wcdma_cell);
        List<CellGsm> gsm = new ArrayList<>(result.gsm_cell);
        List<CellLte> lte = new ArrayList<>(result.lte_cell);
        if (lte.size() > 0) {
            CellLte cellLte = lte.get(lte.size() - 1);
            strength = cellLte.rsrp;
        } else if (cdma.size() > 0 && !result.type.equals("lte")) {
            strength = result.dbm;
        } else if (wcdma.size() > 0) {
            CellWcdma cellWcdma = wcdma.get(wcdma.size() - 1);
            strength = Integer.parseInt(cellWcdma.dbm);
        } else if (gsm.size() > 0) {
            CellGsm cellGsm = gsm.get(gsm.size() - 1);
            strength = Integer.parseInt(cellGsm.dbm);
        }
        return strength;
    }

    /**
     * Both bounds are inclusive, as in `is5GHz`.
     */
    private static boolean is24GHz(int frequency)
    {
        int minFrequency24GHz = 2412;
        int maxFrequency24GHz = 2484;
        return frequency >= minFrequency24GHz && frequency <= maxFrequency24GHz;
    }

    private static boolean is5GHz(int frequency)
    {
        int minFrequency5GHz = 5170;
        int maxFrequency5GHz = 5825;
        return frequency >= minFrequency5GHz && frequency <= maxFrequency5GHz;
    }

    /**
     * A value of -1 or anything outside both bands gives "". Example: 2437 gives "2.4GHz" and 5900
     * gives "".
     */
    static String getFrequency(int frequency) {
        if (frequency == -1)
            return "";
        else if (is24GHz(frequency))
            return "2.4GHz";
        else if (is5GHz(frequency))
            return "5GHz";
        return "";
    }
}
