/*
 * Shows team mates on a map as clustered, labelled markers whose icons lose colour saturation as
 * their last update ages. initializeVariables reads the arguments and loads the locations and zoom
 * distance; prepareMap wires a ClusterManager into the map and arms a one-shot alarm;
 * populateDisplay adds a marker per mate plus a "Me" marker. Each alarm broadcast runs
 * changeBrightness, which reloads the locations, rebuilds all markers and re-arms the alarm, and
 * changeLocations rebuilds the same way when called from outside. Greying runs from the
 * last-update text to epoch milliseconds, to five-minute steps, to 0.08 per step, to the drawn
 * icon.
 */
package com.zalvora.notificationclient.Team;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.zalvora.notificationclient.Database.Team.TeamMateLocation;
import com.zalvora.notificationclient.Database.Team.TeamsProcessor;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.MapInFragment;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TeamMapLocations extends MapInFragment
        implements ClusterManager.OnClusterClickListener<TeamMapLocations.MyMarker> {
    private boolean isAllTeam;
    /**
     * Distance in meters that calculateZoomLevel fits the screen to; set by getLocations and left
     * at 0 when neither of its branches runs.
     */
    private double fifthDistance;
    private int id;
    private List<TeamMateLocation> locations;
    /**
     * Keyed by display name, so a later marker with the same name replaces the earlier entry here
     * while the cluster manager keeps both items.
     */
    private HashMap<String, MyMarker> markers;
    private AlarmManager am;
    /**
     * Reassigned on each arming; onDestroy and changeLocations cancel the alarm through it.
     */
    private PendingIntent brightnessIntent;
    private BroadcastReceiver brightnessReceiver;

    private static final String BRIGHTNESS_RECEIVE = "com.zalvora.notificationclient.CHANGE_BRIGHTNESS";

    /**
     * Added to the grey fraction per elapsed step; greyOutTheIcon clamps at 1, so 12 steps (60
     * minutes) still keep saturation 0.04 and 13 steps (13 × 0.08 = 1.04, 65 minutes) give a fully
     * grey icon.
     */
    private static final float PERCENTAGE_CHANGE_OF_BRIGHTNESS = 0.08f;
    private static final long TIME_TO_CHANGE_BRIGHTNESS = TimeUnit.MINUTES.toMillis(5);
    private static final double MILES_TO_METER = 1609.34;
    private ClusterManager<MyMarker> mClusterManager;
    /**
     * Set by onClusterClick, then read and cleared by ClusterInfoWindowAdapter.getInfoContents.
     */
    private Cluster clickedCluster;

    /**
     * isAllTeam true with a negative id shows all subscribed team mates; isAllTeam false shows the
     * one mate with that id; isAllTeam true with a non-negative id matches neither branch of
     * getLocations and gives an empty list.
     */
    public static TeamMapLocations newInstance(boolean isAllTeam, int id) {

        TeamMapLocations f = new TeamMapLocations();
        Bundle args = new Bundle();
        args.putBoolean("isAllTeam", isAllTeam);
        args.putInt("id", id);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void initializeVariables() {
        isAllTeam = getArguments().getBoolean("isAllTeam");
        id = getArguments().getInt("id");
        locations = getLocations();

        markers = new HashMap<>();

        am = (AlarmManager) MainActivity.singleton.getSystemService(Context.ALARM_SERVICE);
    }

    private void setAlarmForBrightnessChange(){
        // Register the receiver only once.
        if (brightnessReceiver == null) {
            brightnessReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    changeBrightness();
                }
            };
            MainActivity.singleton.registerReceiver(brightnessReceiver, new IntentFilter(BRIGHTNESS_RECEIVE));
        }

        // An Intent with the same action, request code 0 and flags 0 yields a PendingIntent
        // matching the previous one, so re-arming replaces the alarm rather than adding another.
        brightnessIntent = PendingIntent.getBroadcast(MainActivity.singleton, 0, new Intent(BRIGHTNESS_RECEIVE), 0);

        // One-shot alarm five minutes ahead on the elapsed-realtime clock, which does not wake the
        // device; changeBrightness re-arms it on each delivery.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + TIME_TO_CHANGE_BRIGHTNESS, brightnessIntent);
    }

    private List<TeamMateLocation> getLocations() {
        TeamsProcessor teamsProcessor = new TeamsProcessor(MainActivity.singleton);
        List<TeamMateLocation> loc = new ArrayList<>();

        if (isAllTeam && id < 0) { // All the team mates are getting displayed
            loc = teamsProcessor.getSubscribedTeamMates();
            // The team distance comes in miles; 2 miles becomes 3218.68 meters.
            fifthDistance = teamsProcessor.getDistanceFromTeamMates() * MILES_TO_METER;
        } else if (!isAllTeam) { // Only a single team mate is displayed
            // Single mode yields a one-element list, and the zoom fits that mate's own distance
            // field.
            loc.add(teamsProcessor.getTeamMateById(id));
            fifthDistance = loc.get(0).distance * MILES_TO_METER;
        }
        return loc;
    }

    /**
     * Routes marker clicks, info-window clicks and camera-idle events to the cluster manager,
     * which re-clusters on idle. The map's info-window adapter is the MarkerManager, which hands
     * each marker to its collection's adapter, so cluster markers get ClusterInfoWindowAdapter.
     */
    private void setUpCluster() {
        mClusterManager = new ClusterManager<>(context, mMap);
        MarkerManager mMarkerManager = mClusterManager.getMarkerManager();
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setInfoWindowAdapter(mMarkerManager);
        mMap.setOnInfoWindowClickListener(mClusterManager);
        mClusterManager.setOnClusterInfoWindowClickListener(new ClusterManager.OnClusterInfoWindowClickListener<MyMarker>() {
            @Override
            public void onClusterInfoWindowClick(Cluster<MyMarker> cluster) {
                clusterInfoWindowClick(cluster);
            }
        });
        mClusterManager.setRenderer(new MyClusterRenderer(context, mMap, mClusterManager));
        mMap.setOnCameraIdleListener(mClusterManager);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.getClusterMarkerCollection().setOnInfoWindowAdapter(new ClusterInfoWindowAdapter());
    }

    private void clusterInfoWindowClick(Cluster<MyMarker> cluster) {
        // Copied so it can be sorted; the sort puts the smallest grey fraction, the most recently
        // updated mate, first, and the dialog lists every name one per line.
        List<MyMarker> clusterMarkers = new ArrayList<>(cluster.getItems());
        Collections.sort(clusterMarkers, new MyComparator());

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Team Mates:");
        dialog.setMessage(getNames(clusterMarkers));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * addMarker needs the cluster manager, so setUpCluster must run before markers are added.
     */
    @Override
    protected void prepareMap() {
        setUpCluster();
        setAlarmForBrightnessChange();
    }

    @Override
    public void populateDisplay() {
        for (TeamMateLocation l : locations) {
            // The user's own entry, matched by subscriber id, is skipped and drawn as "Me" at the
            // start position with fraction 0, so it keeps full colour.
            if (!l.subscriber_id.equals(Utils.getSubscriberId(context))) {
                // A mate last updated 23 minutes ago gives 23 / 5 = 4 steps, a fraction of 0.32
                // and saturation 0.68.
                long brightnessChangeStep = getChangeBrightnessStep(convertStringToMillis(l.last_update));
                addMarker(l.login, new LatLng(l.latitude, l.longitude), brightnessChangeStep);
            }
        }
        addMarker("Me", getStartPosition(), 0.0f);
    }

    @Override
    protected int getZoomLevel() {
        return calculateZoomLevel(fifthDistance);
    }


    /**
     * Adds nothing until mMap is set; the stored value is the grey fraction, for example step 4 ×
     * 0.08 = 0.32. New items are drawn after cluster() or the next camera-idle event.
     */
    private void addMarker(String name, LatLng position, float brightnessChangeStep) {
        if (mMap != null) {
            MyMarker marker = new MyMarker(position, name, PERCENTAGE_CHANGE_OF_BRIGHTNESS * brightnessChangeStep);
            markers.put(name, marker);
            mClusterManager.addItem(marker);
            com.zalvora.notificationclient.Log.d("VNAPS-MAP", "Added teammate " + name);
        } else {
            com.zalvora.notificationclient.Log.i("VNAPS-MAP", "Map is not initialized");
        }
    }

    /**
     * Parses a last-update timestamp given in GMT-04:00 into epoch milliseconds.
     *
     * @param dateString timestamp in the form yyyy-MM-dd HH:mm:ss
     * @return time in milliseconds, or 0 if the string cannot be parsed
     */
    private long convertStringToMillis(String dateString) {
        // Parsing in GMT-04:00 fixes the instant; formatting it in the default zone and parsing
        // back in that zone returns the same instant except for local times that repeat at a
        // daylight-saving change. For example 12:00:00 read in GMT-04:00 is 16:00:00 UTC. A failed
        // parse gives 0, making the elapsed time so large that the marker is fully grey.
        long time;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            format.setTimeZone(TimeZone.getTimeZone("GMT-04:00"));
            Date newDate = format.parse(dateString);
            format.setTimeZone(TimeZone.getDefault());
            time = format.parse(format.format(newDate)).getTime();
        } catch (ParseException e) {
            time = 0;
            com.zalvora.notificationclient.Log.e("TeamMap", "Cannot convert string date to date");
        }
        return time;
    }

    /**
     * Cancels the pending alarm so no brightness broadcast follows the fragment's end, then
     * unregisters and clears the receiver so a later arming registers a new one.
     */
    @Override public void onDestroy() {
        am.cancel(brightnessIntent);
        context.unregisterReceiver(brightnessReceiver);
        brightnessReceiver = null;
        super.onDestroy();
    }

    /**
     * Reloads the list on the calling thread and runs the marker rebuild through runOnUiThread,
     * which runs it at once on the main thread or posts it there. Before setUpCluster has run,
     * only the list is refreshed. Re-arming makes the next greying come five minutes after this
     * refresh.
     */
    public void changeLocations() {
        locations = getLocations();
        if (mClusterManager != null) {
            MainActivity.singleton.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    changeLocBright();
                }
            });
            am.cancel(brightnessIntent);
            setAlarmForBrightnessChange();
        }
    }

    /**
     * Unlike populateDisplay and changeBrightness, this draws "Me" only when the reloaded list
     * contains the user's own entry.
     */
    private void changeLocBright() {
        markers.clear();
        mClusterManager.clearItems();
        for (TeamMateLocation currentMember : locations) {
            if (currentMember.subscriber_id.equals(Utils.getSubscriberId(context))) {
                addMarker("Me", getStartPosition(), 0.0f);
            } else {
                LatLng newLoc = new LatLng(currentMember.latitude, currentMember.longitude);
                float brightnessChangeStep = getChangeBrightnessStep(convertStringToMillis(currentMember.last_update));
                addMarker(currentMember.login, newLoc, brightnessChangeStep);
            }
        }
        mClusterManager.cluster();
    }

    /**
     * Reloads the team mates, redraws their markers greyed out according to the
     * time since their last update, and schedules the next brightness change.
     */
    private void changeBrightness() {
        // As in populateDisplay, the user's own entry is skipped and drawn once as "Me" at the
        // start position, never greyed.
        locations = getLocations();
        // Clearing first removes markers of mates no longer in the list.
        mClusterManager.clearItems();
        markers.clear();
        float brightnessChangeStep;
        for (TeamMateLocation mate : locations) {
            if (mate.subscriber_id.equals(Utils.getSubscriberId(context))) {
                continue;
            }
            brightnessChangeStep = getChangeBrightnessStep(convertStringToMillis(mate.last_update));
            addMarker(mate.login, new LatLng(mate.latitude, mate.longitude), brightnessChangeStep);
        }
        addMarker("Me", getStartPosition(), 0.0f);
        mClusterManager.cluster();
        // The alarm is one-shot, so it is armed again here; this runs from the receiver's
        // onReceive, which is delivered on the main thread.
        setAlarmForBrightnessChange();
    }

    /**
     * Integer division counts whole five-minute periods: 14 minutes gives 2, under 5 gives 0. A
     * future last-update time gives a negative step, which greyOutTheIcon clamps to 0.
     */
    private long getChangeBrightnessStep(long teamMateTime) {
        long brightnessChangeStep;
        long elapsed = System.currentTimeMillis() - teamMateTime;
        brightnessChangeStep = elapsed / TIME_TO_CHANGE_BRIGHTNESS;
        return brightnessChangeStep;
    }

    /**
     * Clamped to [0, 1] so saturation stays valid; 0.32 sets saturation 0.68 and 1 gives a fully
     * grey copy on a new bitmap of the same size and config.
     */
    private Bitmap greyOutTheIcon(Bitmap icon, float brightnessChangePercent) {
        if (brightnessChangePercent > 1.0f) {
            brightnessChangePercent = 1.0f;
        }
        if (brightnessChangePercent < 0) {
            brightnessChangePercent = 0;
        }
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(1.0f - brightnessChangePercent);
        Bitmap ret = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), icon.getConfig());
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(icon, 0, 0, paint);
        return ret;
    }

    private Bitmap drawIconWithLabel(String name, float brightnessChangeStep) {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(30);
        paint.setFakeBoldText(true);
        Paint rectPaint = new Paint();
        rectPaint.setColor(Color.WHITE);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.team_marker);
        // The following line is for graying out the image.
        if(brightnessChangeStep != 0) {
            // The value here is the marker's grey fraction; 0, as for "Me" or a mate updated
            // within five minutes, keeps the original icon.
            icon = greyOutTheIcon(icon, brightnessChangeStep);
        }
        int width;
        // A label wider than the icon widens the bitmap to text width plus 10; text of 120 pixels
        // over a 64-pixel icon gives width 130, text at x 5 and icon at x 33.
        if(paint.measureText(name) > icon.getWidth()) {
            width = (int)paint.measureText(name) + 10;
        }else{
            width = icon.getWidth();
        }
        // The extra 30 pixels hold a 28-pixel white band with the text baseline at 25; the icon
        // starts at y 30.
        Bitmap bmp = Bitmap.createBitmap(width, icon.getHeight() + 30, conf);
        Canvas canvas = new Canvas(bmp);
        canvas.drawRect(0,0,width, 28, rectPaint);
        canvas.drawText(name, (width-paint.measureText(name)) / 2, 25, paint); // paint defines the text color, stroke width, size
        canvas.drawBitmap(icon, (width-icon.getWidth())/2, 30, paint);
        return bmp;
    }

    /**
     * Counts every loaded location, including the user's own entry when present; the renderer uses
     * it to pick a colour scale.
     */
    private int getTeamSize() {
        return locations.size();
    }

    /**
     * From zoom 1 at 6378140 / 256 meters per pixel, each pass halves the meters per pixel and
     * raises the zoom until the screen width covers at most twice the distance. A 1080-pixel
     * screen and 3218.68 meters stop after 13 halvings at about 3.04 meters per pixel, giving zoom
     * 14.
     */
    private int calculateZoomLevel(double distance) {
        Display display = MainActivity.singleton.getWindowManager().getDefaultDisplay();

        double screenWidth;
        // Display.getSize exists from HONEYCOMB_MR2; older versions use getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth();
        }

        double equatorLength = 6378140; // in meters
        double metersPerPixel = equatorLength / 256;
        int zoomLevel = 1;
        while ((metersPerPixel * screenWidth) > (2 * distance)) {
            metersPerPixel /= 2;
            ++zoomLevel;
        }
        return zoomLevel;
    }

    /**
     * Returning false leaves the click unconsumed, so the default handling that shows the info
     * window still runs and getInfoContents then finds the stored cluster.
     */
    @Override public boolean onClusterClick(Cluster cluster) {
        clickedCluster = cluster;
        return false;
    }

    private String getNames(List<MyMarker> markers) {
        String names = "";
        for (int i = 0; i < markers.size(); i++) {
            names += markers.get(i).getName();
            names += newLine();
        }
        return names;
    }

    /**
     * Ascending by grey fraction, so fresher mates come first; equal fractions compare as 0.
     */
    private class MyComparator implements Comparator<MyMarker>
    {
        @Override
        public int compare(MyMarker m1, MyMarker m2) {
            return m1.brightnessChangeStep > m2.brightnessChangeStep
              ? 1
              : (m1.brightnessChangeStep < m2.brightnessChangeStep
                ? -1
                : 0
                 );
        }
    }

    public class MyClusterRenderer extends DefaultClusterRenderer<MyMarker> {
        String colorRed = "#FF0000";
        String colorPink = "#CC5490";
        String colorPurple = "#A900E5";
        String colorOrange = "#FFA500";
        String colorGreen = "#008000";
        String colorLBlue = "#219EBD";
        String colorDBlue = "#0000FF";

        public MyClusterRenderer(Context context, GoogleMap map, ClusterManager<MyMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override protected void onBeforeClusterItemRendered(MyMarker item, MarkerOptions markerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(drawIconWithLabel(item.getName(), item.getBrightnessChangeStep())));
            markerOptions.anchor(0.5f, 1.0f);
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override protected void onClusterItemRendered(MyMarker clusterItem, Marker marker) {
            super.onClusterItemRendered(clusterItem, marker);
        }

        /**
         * Groups of one or two markers are drawn individually; three or more become a cluster
         * bubble.
         */
        @Override protected boolean shouldRenderAsCluster(Cluster<MyMarker> cluster) {
            return cluster.getSize() > 2;
        }

        @Override protected void onBeforeClusterRendered(Cluster<MyMarker> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
        }

        /**
         * With more than 50 loaded locations the thresholds shift up: a cluster of 25 is orange on
         * the small scale but green on the big one.
         */
        @Override protected int getColor(int clusterSize) {
            return getTeamSize() > 50 ? getBigColor(clusterSize) : getSmallColor(clusterSize);
        }

        private int getSmallColor(int clusterSize) {
            return clusterSize >= 500
                    ? Color.parseColor(colorRed)
                    : clusterSize >= 100
                    ? Color.parseColor(colorPink)
                    : clusterSize >= 50
                    ? Color.parseColor(colorPurple)
                    : clusterSize >= 20
                    ? Color.parseColor(colorOrange)
                    : clusterSize >= 10
                    ? Color.parseColor(colorGreen)
                    : clusterSize >= 6
                    ? Color.parseColor(colorLBlue)
                    : Color.parseColor(colorDBlue);
        }

        private int getBigColor(int clusterSize) {
            return clusterSize >= 500
                    ? Color.parseColor(colorRed)
                    : clusterSize >= 200
                    ? Color.parseColor(colorPink)
                    : clusterSize >= 100
                    ? Color.parseColor(colorPurple)
                    : clusterSize >= 50
                    ? Color.parseColor(colorOrange)
                    : clusterSize >= 20
                    ? Color.parseColor(colorGreen)
                    : clusterSize >= 10
                    ? Color.parseColor(colorLBlue)
                    : Color.parseColor(colorDBlue);
        }
    }

    public class ClusterInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {


        /**
         * Returning null keeps the default frame and asks getInfoContents for the body.
         */
        @Override public View getInfoWindow(Marker marker) {
            return null;
        }

        /**
         * Gives null, so the default contents, unless a cluster click was just stored; clearing
         * clickedCluster stops a later marker's window from reusing it.
         */
        @Override public View getInfoContents(Marker marker) {
            TextView view = null;
            if (clickedCluster != null) {
                view = new TextView(context);
                List<MyMarker> clusterMarkers = new ArrayList<>(clickedCluster.getItems());
                Collections.sort(clusterMarkers, new MyComparator());
                view.setText(getNames(clusterMarkers));
                clickedCluster = null;
            }
            return view;
        }

        /**
         * Joins names with ", ", breaking the line after every second name; at the fifth of more
         * than five names it appends "+ " and the count left, then stops. Eight names give "A, B,
         * " newline "C, D, " newline "E, + 3"; exactly five are all shown.
         */
        private String getNames(List<MyMarker> markers) {
            String names = "";
            for (int i = 0; i < markers.size(); i++) {
                names += markers.get(i).getName();
                if (markers.size() != i + 1) {
                    names += ", ";
                    if (i % 2 == 1) {
                        names += newLine();
                    }
                    if (i > 3) {
                        names += "+ " + (markers.size() - i - 1);
                        break;
                    }
                }
            }
            return names;
        }
    }

    /**
     * Cluster item with a mate's position and label; brightnessChangeStep here holds the grey
     * fraction, not the step count.
     */
    public class MyMarker implements ClusterItem {
        private String mName;
        private LatLng mPosition;
        private float brightnessChangeStep;

        public MyMarker(LatLng position, String name, float brightnessChangeStep) {
            mPosition = position;
            mName = name;
            this.brightnessChangeStep = brightnessChangeStep;
        }

        @Override public LatLng getPosition() {
            return mPosition;
        }

        public String getName() {
            return mName;
        }

        public float getBrightnessChangeStep() {
            return brightnessChangeStep;
        }
    }
}
