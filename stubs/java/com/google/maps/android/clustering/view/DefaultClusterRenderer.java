// Stand-in for the Google Maps Android utility library (com.google.maps.android), written from
// this project's callers.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Draws clusters on the map through the cluster manager's marker collections: one marker per
 * cluster that shouldRenderAsCluster accepts (a square in getColor with the item count), else one
 * marker per item. The on-before hooks may change the options before each marker is added.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;
    private static final int CLUSTER_ICON_SIZE = 48;

    private final ClusterManager<T> clusterManager;
    private final Map<Marker, Cluster<T>> clusterOf = new HashMap<>();
    private final Map<Marker, T> itemOf = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.clusterManager = clusterManager;
    }

    /** Replaces every marker drawn before with markers for these clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        clusterManager.getClusterMarkerCollection().clear();
        clusterManager.getMarkerCollection().clear();
        clusterOf.clear();
        itemOf.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterOf.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = clusterManager.getMarkerCollection().addMarker(options);
                    itemOf.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    /** The cluster a cluster marker stands for, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return clusterOf.get(marker);
    }

    /** The item a single-item marker stands for, or null. */
    public T getClusterItem(Marker marker) {
        return itemOf.get(marker);
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        Bitmap icon = Bitmap.createBitmap(CLUSTER_ICON_SIZE, CLUSTER_ICON_SIZE, Bitmap.Config.ARGB_8888);
        icon.eraseColor(getColor(cluster.getSize()));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(CLUSTER_ICON_SIZE / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(icon).drawText(String.valueOf(cluster.getSize()), CLUSTER_ICON_SIZE / 2f, CLUSTER_ICON_SIZE * 2 / 3f, paint);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).anchor(0.5f, 0.5f);
    }

    protected int getColor(int clusterSize) {
        return Color.BLUE;
    }
}
