// Stand-in for the Google Maps Android utility library (com.google.maps.android), written from
// this project's callers.
package com.google.maps.android;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups a map's markers into collections. As the map's info window adapter, it passes each
 * request to the adapter of the collection that holds the marker.
 */
public class MarkerManager implements GoogleMap.InfoWindowAdapter {
    private final GoogleMap map;
    private final Map<Marker, Collection> collectionOf = new HashMap<>();

    public MarkerManager(GoogleMap map) {
        this.map = map;
    }

    public Collection newCollection() {
        return new Collection();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        Collection collection = collectionOf.get(marker);
        if (collection == null || collection.infoWindowAdapter == null) {
            return null;
        }
        return collection.infoWindowAdapter.getInfoWindow(marker);
    }

    @Override
    public View getInfoContents(Marker marker) {
        Collection collection = collectionOf.get(marker);
        if (collection == null || collection.infoWindowAdapter == null) {
            return null;
        }
        return collection.infoWindowAdapter.getInfoContents(marker);
    }

    public class Collection {
        private final List<Marker> markers = new ArrayList<>();
        private GoogleMap.InfoWindowAdapter infoWindowAdapter;

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            collectionOf.put(marker, this);
            return marker;
        }

        /** Takes every marker of this collection off the map. */
        public void clear() {
            for (Marker marker : markers) {
                collectionOf.remove(marker);
                marker.remove();
            }
            markers.clear();
        }

        public List<Marker> getMarkers() {
            return Collections.unmodifiableList(new ArrayList<>(markers));
        }

        public void setOnInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            infoWindowAdapter = adapter;
        }
    }
}
