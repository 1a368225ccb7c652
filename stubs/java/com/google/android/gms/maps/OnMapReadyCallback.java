// Stand-in for the Google Maps Android API (com.google.android.gms.maps), written from this
// project's callers.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
