/*
 * Shows network measurement results from a campaign as colored, shaped markers on a Google map.
 * The map is in one of two modes, set by the arguments stored by a getInstance overload: every
 * result of a campaign, or one result. In all-points mode the results are loaded from
 * CampaignManager, and a marker-to-result map lets the info window find the clicked result. A
 * broadcast receiver registered in prepareMap reloads and redraws when the result set changes, and
 * onDestroy unregisters it. getPreviousFragment uses the same arguments to choose the
 * back-navigation target.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignBase;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResult;
import com.zalvora.notificationclient.Database.VNAPS.CampaignResultBase;
import com.zalvora.notificationclient.MapInFragment;
import com.zalvora.notificationclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Map fragment, which allows a visual representation of campaign results.  Should be started
 * by getInstance
 */
public class CampaignResultsMap extends MapInFragment {

    /**
     * Sentinel for a single-point map that was opened without a campaign id; getPreviousFragment
     * checks for it.
     */
    private static final int unknownCampaign = -1;
    /**
     * Width and height in pixels of every marker bitmap; the triangle and circle scale with it,
     * but drawHex uses fixed offsets.
     */
    private static final int iconSize = 30;

    /**
     * The two ends of the color scale: weak or slow results blend toward minColor, strong or fast
     * ones toward maxColor.
     */
    private static final int minColor = Color.parseColor("#0f28a6");
    private static final int maxColor = Color.parseColor("#61f3fb");

    // Listens for changes to the campaign result set
    private BroadcastReceiver receiver;

    // Max values when using color mapping
    private static final int maxLteSpeed = 20971520; // 20mb
    /**
     * Each network type has its own full-scale speed, so a 3G result that hits its own maximum
     * gets the same top color as an LTE result that hits the LTE maximum.
     */
    private static final int max3gSpeed = 3145728; // 3mb
    private static final int max2gSpeed = 204800; // .2mb

    /**
     * True for the campaign-wide map; false means singlePoint holds the only result shown.
     */
    private boolean allPoints;
    private SinglePointHandler singlePoint;
    /**
     * Filled only in all-points mode so getInfoContents can map a tapped marker back to its
     * result.
     */
    private HashMap<Marker, CampaignResultBase> allMarkers;
    private List<CampaignResultBase> allResults;
    private int campaignId;
    private int position; // Used to return the result details view

    /**
     * Opens the map with every result of the campaign; back navigation then returns to that
     * campaign's results list.
     */
    public static CampaignResultsMap getInstance(int campaignId) {
        CampaignResultsMap fragment = new CampaignResultsMap();

        Bundle arguments = new Bundle();
        arguments.putInt("campaign_id", campaignId);
        arguments.putBoolean("all_points", true);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Opens the map on one result without a campaign id. Long.parseLong throws
     * NumberFormatException if result.strength is not a whole number.
     */
    public static CampaignResultsMap getInstance(int position, CampaignLoader.ResultBoxWrapper result) {
        CampaignResultsMap fragment = new CampaignResultsMap();

        Bundle arguments = new Bundle();
        arguments.putBoolean("all_points", false);
        arguments.putDouble("latitude", result.latitude);
        arguments.putDouble("longitude", result.longitude);
        arguments.putString("type", result.type);
        arguments.putLong("tcp_speed", result.tcpSpeed);
        arguments.putLong("tcp_up_speed", result.tcpUpSpeed);
        arguments.putLong("sig_strength", Long.parseLong(result.strength));
        arguments.putString("timestamp", result.date);
        arguments.putInt("position", position);
        arguments.putBoolean("is_signal", result.isSignal);

        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Single-point variant that also stores campaign_id, so back navigation goes to the result
     * details screen rather than the campaign list.
     */
    public static CampaignResultsMap getInstance(int campaignId,
                                                 int position,
                                                 double latitude,
                                                 double longitude,
                                                 String type,
                                                 long tcpSpeed,
                                                 long sigStrength,
                                                 String timestamp,
                                                 boolean isSignal) {
        CampaignResultsMap fragment = new CampaignResultsMap();

        Bundle arguments = new Bundle();
        arguments.putBoolean("all_points", false);
        arguments.putDouble("latitude", latitude);
        arguments.putDouble("longitude", longitude);
        arguments.putString("type", type);
        arguments.putLong("tcp_speed", tcpSpeed);
        arguments.putLong("sig_strength", sigStrength);
        arguments.putString("timestamp", timestamp);
        arguments.putInt("campaign_id", campaignId);
        arguments.putInt("position", position);
        arguments.putBoolean("is_signal", isSignal);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    protected void initializeVariables() {
        // The all_points flag decides which fields are filled: allMarkers, campaignId and
        // allResults for the campaign map, singlePoint and position for one point.
        allPoints = this.getArguments().getBoolean("all_points");
        if (allPoints) {
            allMarkers = new HashMap<>();
            campaignId = this.getArguments().getInt("campaign_id");
            allResults = getResultsForCampaign(campaignId);
        } else {
            setSinglePointValues(this.getArguments());
        }
    }

    private void setReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads the campaign's results and redraws the markers from them.
                if (allPoints) {
                    // Single-point mode has nothing to reload, so it just redraws the same point.
                    allResults = getResultsForCampaign(campaignId);
                }
                populateDisplay();
            }
        };

        // The action string comes from a resource, so the sender must broadcast that same resource
        // value for the map to refresh.
        IntentFilter resultIntentFilter = new IntentFilter(context.getResources()
                .getString(R.string.CAMPAIGN_RESULT_SET_CHANGED));

        context.registerReceiver(receiver, resultIntentFilter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    private void setSinglePointValues(Bundle bundle) {
        singlePoint = new SinglePointHandler();
        singlePoint.latitude = bundle.getDouble("latitude");
        singlePoint.longitude = bundle.getDouble("longitude");
        singlePoint.type = bundle.getString("type");
        singlePoint.tcpSpeed = bundle.getLong("tcp_speed");
        singlePoint.isSignal = bundle.getBoolean("is_signal");
        singlePoint.sigStrength = bundle.getLong("sig_strength");
        singlePoint.timestamp = bundle.getString("timestamp");
        // position is not used for drawing; it is passed back to the previous screen by
        // getPreviousFragment.
        position = bundle.getInt("position");
        // Defaults to unknownCampaign. The ResultBoxWrapper overload never
        // stores campaign_id, so back navigation from that path goes to CampaignFragmentMain.
        campaignId = bundle.getInt("campaign_id", unknownCampaign);
    }

    /**
     * Casts to Campaign to reach its results and copies them into a new ArrayList, so
     * displayAllPoints loops over its own list.
     */
    private List<CampaignResultBase> getResultsForCampaign(int id) {
        CampaignBase campaign = getCampaign(id);
        return new ArrayList<>(((Campaign) campaign).results);
    }

    private CampaignBase getCampaign(int id) {
        CampaignManager campaignManager = new CampaignManager(context);
        return campaignManager.getCampaignById(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; state
     * comes only from the arguments Bundle.
     */
    public CampaignResultsMap() {}

    @Override
    protected void prepareMap() {
        // Set before any marker exists so every marker's info window is built by
        // InfoWindowAdapter.
        mMap.setInfoWindowAdapter(new InfoWindowAdapter());

        setReceiver();
    }

    @Override
    protected void populateDisplay() {
        // Clearing first stops a redraw after a broadcast from stacking new markers on top of the
        // old ones.
        mMap.clear();
        if (allPoints) {
            displayAllPoints();
        } else {
            displaySinglePoint();
        }
    }

    private void displaySinglePoint() {
        LatLng pointLatLon = new LatLng(singlePoint.latitude, singlePoint.longitude);
        createMarker(pointLatLon, singlePoint.type, singlePoint.isSignal, singlePoint.tcpSpeed, singlePoint.sigStrength);
    }

    @Override
    protected int getZoomLevel() {
        return 15;
    }

    // A tcp speed of -1 marks a signal-only result
    private boolean isSignalResult(long tcpSpeed) {
        boolean isSignal = false;
        if (tcpSpeed == -1L) {
            isSignal = true;
        }
        return isSignal;
    }

    private void displayAllPoints() {
        for (CampaignResultBase currentResult: allResults) {
            boolean isSignal = isSignalResult(currentResult.tcp_speed);
            LatLng pointLatLon = new LatLng(currentResult.latitude, currentResult.longitude);
            // Signal strength is computed for every result, but createMarker uses it for color
            // only when the result is signal-only.
            int signalStrength = ResultsUtils.getSignalStrength((CampaignResult) currentResult);
            Marker marker = createMarker(pointLatLon, currentResult.type, isSignal, currentResult.tcp_speed, signalStrength);
            // Each new marker is keyed to its result so a tap can recover the full result for the
            // info window.
            allMarkers.put(marker, currentResult);
        }
    }

    // I want to be able to support creating a marker by CampaignResult and by CampaignResultBase
    private Marker createMarker(LatLng resultPosition, String type, boolean isSignal, long tcpSpeed, long sigStrength) {
        // Signal-only results are colored by signal strength and the rest by TCP speed. For
        // example, an LTE result at speed 10485760 gives a blend ratio of 0.5, halfway between the
        // two colors.
        long speed = isSignal ? sigStrength : tcpSpeed;
        return mMap.addMarker(new MarkerOptions()
                .position(resultPosition)
                .anchor(0.5f, 1.0f)
                .icon(BitmapDescriptorFactory.fromBitmap(getIconForResult(type, speed, isSignal))));
    }

    private static int blendColors(int from, int to, double ratio){
        // Clamping keeps each channel within 0 to 255 when the ratio falls outside 0 to 1, for
        // example a speed above the type's maximum or a very strong signal.
        ratio = Math.min(Math.max(ratio, 0), 1); // Clamp between 0 and 1

        int a = (int)(Color.alpha(from) * (1 - ratio) + Color.alpha(to) * ratio);
        int r = (int)(Color.red(from) * (1 - ratio) + Color.red(to) * ratio);
        int b = (int)(Color.blue(from) * (1 - ratio) + Color.blue(to) * ratio);
        int g = (int)(Color.green(from) * (1 - ratio) + Color.green(to) * ratio);

        // Each channel is interpolated on its own: ratio 0 returns from, ratio 1 returns to, and
        // 0.5 the average of each channel, truncated by the int cast.
        return Color.argb(a, r, g, b);
    }

    private int getColorForPaint(double result, boolean isSignal, int maxValue) {
        double blendValue;

        // Signal results ignore maxValue and use the fixed dBm scale in getBlendSignal; speed
        // results are scaled linearly against the type's maximum.
        if (isSignal) {
            blendValue = getBlendSignal(result);
        } else {
            blendValue = result / maxValue;
        }

        return blendColors(minColor, maxColor, blendValue);
    }

    private double getBlendSignal(double sigStrength) {
        // Maps -51 dBm to 1 and -113 dBm to 0, linearly: -82 gives 1 - 31/62 = 0.5. Values
        // stronger than -51, such as -40, give about 1.18, which blendColors clamps to 1.
        return 1 -  ((-sigStrength - 51) / 62);
    }

    private Bitmap getIconForResult(String type, long pointValue, boolean isSignal) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        // A fresh bitmap is made for each marker, and only the shape drawn on it is painted, so
        // the rest stays transparent.
        Bitmap bmp = Bitmap.createBitmap(iconSize, iconSize, conf);
        Paint paint = new Paint();

        // Matching is case-insensitive. Shape encodes the network type: hexagon for LTE, triangle
        // for 2G, square for 3G, and circle for anything else, which is colored against the LTE
        // maximum.
        switch (type.toLowerCase()) {
            case "lte":
                paint.setColor(getColorForPaint(pointValue, isSignal, maxLteSpeed));
                drawHex(bmp, paint);
                break;
            case "2g":
                paint.setColor(getColorForPaint(pointValue, isSignal, max2gSpeed));
                drawTriangle(bmp, paint);
                break;
            case "3g":
                paint.setColor(getColorForPaint(pointValue, isSignal, max3gSpeed));
                drawRectangle(bmp, paint);
                break;
            default:
                paint.setColor(getColorForPaint(pointValue, isSignal, maxLteSpeed));
                drawCircle(bmp, paint);
                break;
        }

        return bmp;
    }

    private void drawCircle(Bitmap bmp, Paint paint) {
        int center = iconSize / 2;
        // A radius of half the icon size makes the circle touch all four edges of the bitmap.
        int radius = iconSize / 2;

        Canvas canvas = new Canvas(bmp);
        canvas.drawCircle(center, center, radius, paint);
    }

    private void drawRectangle(Bitmap bmp, Paint paint) {
        Canvas canvas = new Canvas(bmp);
        canvas.drawRect(0, 0, iconSize, iconSize, paint);
    }

    private void drawTriangle(Bitmap bmp, Paint paint) {
        Canvas canvas = new Canvas(bmp);
        Path path = new Path();

        path.setFillType(Path.FillType.EVEN_ODD);
        // With iconSize 30 the apex is at (15, 0) and the base runs along the bottom edge from (0,
        // 30) to (30, 30).
        path.moveTo(iconSize / 2, 0); // Start at top
        path.lineTo(0, iconSize); // Bottom left
        path.lineTo(iconSize, iconSize); // Bottom right
        path.lineTo(iconSize / 2, 0); // Top
        path.close();

        canvas.drawPath(path, paint);
    }

    private void drawHex(Bitmap bmp, Paint paint) {
        Canvas canvas = new Canvas(bmp);
        Path path = new Path();

        // These fixed offsets suit the 30-pixel icon; with iconSize 30 the vertices are (0,15),
        // (7,0), (22,0), (30,15), (22,30) and (7,30).
        int pos7distance = 7;
        int pos22distance = 22;
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(0, (iconSize / 2)); // Start far left
        path.lineTo(pos7distance, 0); // top left
        path.lineTo(pos22distance, 0); // top right
        path.lineTo(iconSize, (iconSize / 2));
        path.lineTo(pos22distance, iconSize);
        path.lineTo(pos7distance, iconSize);
        path.lineTo(0, (iconSize / 2));
        path.close();

        canvas.drawPath(path, paint);
    }

    public Fragment getPreviousFragment() {
        Fragment previousFragment;

        // There are three back targets: the campaign's results list for the campaign map, the
        // campaign list when no campaign id was given, and otherwise that campaign's result
        // details at the stored position.
        if (allPoints) {
            previousFragment = CampaignResultsFragmentMain.newInstance(campaignId);
        } else {
            if (campaignId == unknownCampaign) {
                previousFragment = CampaignFragmentMain.newInstance(position);
            } else {
                previousFragment = CampaignResultDetailsFragmentMain.newInstance(campaignId, position);
            }
        }

        return previousFragment;
    }

    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here makes the map keep its default info window frame and fill it
            // from getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            SinglePointHandler clickedPoint;
            if (allPoints) {
                // The lookup relies on displayAllPoints having stored this marker; in single-point
                // mode there is one marker, so singlePoint is used directly.
                CampaignResultBase clickedResult = allMarkers.get(marker);
                clickedPoint = prepareHandlerForResult(clickedResult);
            } else {
                clickedPoint = singlePoint;
            }

            return getViewForInfoWindow(clickedPoint);
        }

        private TextView getViewForInfoWindow(SinglePointHandler clickedPoint) {
            TextView view = new TextView(context);
            view.setText(createTitleForPoint(clickedPoint));

            return view;
        }

        private SinglePointHandler prepareHandlerForResult(CampaignResultBase clickedResult) {

            // Only the fields the info window text reads are filled; latitude and longitude stay
            // unset.
            SinglePointHandler clickedPoint = new SinglePointHandler();
            clickedPoint.isSignal = isSignalResult(clickedResult.tcp_speed);
            clickedPoint.tcpSpeed = clickedResult.tcp_speed;
            clickedPoint.timestamp = CampaignResultDetailsFragment.convertDate(clickedResult.datetime);
            clickedPoint.sigStrength = ResultsUtils.getSignalStrength((CampaignResult) clickedResult);
            clickedPoint.type = clickedResult.type;

            return clickedPoint;
        }

        private String createTitleForPoint(SinglePointHandler clickedPoint) {
            StringBuilder titleForPoint = new StringBuilder();

            // Produces lines such as a timestamp, then "RSRP: -90", then the TCP speed, which
            // appears only for results that are not signal-only.
            titleForPoint.append(clickedPoint.timestamp);
            titleForPoint.append(newLine());
            titleForPoint.append(getSignalStrengthInfo(clickedPoint.type, clickedPoint.sigStrength));

            if (!clickedPoint.isSignal) {
                titleForPoint.append(newLine());
                titleForPoint.append(getTcpSpeedInfo(clickedPoint.tcpSpeed));
            }

            return titleForPoint.toString();
        }

        private String getSignalStrengthInfo(String type, long sigStrength) {
            return getSigStrengthHeader(type) + Long.toString(sigStrength);
        }

        private String getTcpSpeedInfo(long tcpSpeed) {
            return getResources().getString(R.string.tcp_speed) + " " + ResultsUtils.getDownload(tcpSpeed);
        }

        private String getSigStrengthHeader(String type) {
            // This check ignores case, like the icon switch, so any casing of "lte" gets the RSRP
            // header.
            return type.equalsIgnoreCase("lte") ? "RSRP: " : "dBm: ";
        }
    }

    /**
     * Plain holder for one point's display values, filled either from the Bundle or from a clicked
     * CampaignResultBase.
     */
    private class SinglePointHandler {
        double latitude;
        double longitude;
        String type;
        boolean isSignal;
        long tcpSpeed;
        long sigStrength;
        String timestamp;
    }
}
