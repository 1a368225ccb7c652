// Stand-in for the Google Maps Android utility library (com.google.maps.android), written from
// this project's callers.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/** Items grouped together at the current zoom. */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
