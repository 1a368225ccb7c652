// Stand-in for the Google Maps Android API (com.google.android.gms.maps), written from this
// project's callers.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map without tiles. It keeps its markers, map type, camera position, listeners and open info
 * window. After camera moves, the camera-idle listener is told once, from the main looper, as a
 * map does once the camera settles. performMarkerClick and performInfoWindowClick stand for a
 * user's taps; getMarkers, getCameraPosition and getInfoWindowView let a caller read the map.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private boolean cameraIdlePending;
    private Handler mainHandler;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraIdleListener onCameraIdleListener;

    private Marker infoWindowMarker;
    private View infoWindowView;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker and closes the info window. */
    public final void clear() {
        markers.clear();
        closeInfoWindow();
    }

    /** The markers on the map, oldest first. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        if (!cameraIdlePending) {
            cameraIdlePending = true;
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraIdlePending = false;
                    if (onCameraIdleListener != null) {
                        onCameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * A tap on the marker: the click listener is asked first, and unless it consumes the click,
     * the marker's info window opens. Returns whether the listener consumed it.
     */
    public final boolean performMarkerClick(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!consumed) {
            showInfoWindow(marker);
        }
        return consumed;
    }

    /** A tap on the marker's open info window. */
    public final void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * Opens the info window of a marker on this map. The adapter's getInfoWindow view is used;
     * when that is null, its getInfoContents view. Both null (or no adapter) means the default
     * window, whose view is null here.
     */
    public final void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindowMarker = marker;
        infoWindowView = view;
    }

    /** The marker whose info window is open, or null. */
    public final Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The adapter's view for the open info window; null when none is open or the default is shown. */
    public final View getInfoWindowView() {
        return infoWindowView;
    }

    /** Takes a marker off the map, as Marker.remove does. */
    public final void removeMarker(Marker marker) {
        markers.remove(marker);
        if (marker == infoWindowMarker) {
            closeInfoWindow();
        }
    }

    private void closeInfoWindow() {
        infoWindowMarker = null;
        infoWindowView = null;
    }
}
