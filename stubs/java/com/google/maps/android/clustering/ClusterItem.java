// Stand-in for the Google Maps Android utility library (com.google.maps.android), written from
// this project's callers.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/** Something a ClusterManager places and groups on the map. */
public interface ClusterItem {
    LatLng getPosition();
}
