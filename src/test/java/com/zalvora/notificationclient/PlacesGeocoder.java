package com.zalvora.notificationclient;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The device's geocoder: any Geocoder knows the places the test gives it, by name, postal code or
 * position (Robolectric's own geocoder shadow keeps its addresses per instance, and the app makes its
 * own).
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {
    static final List<Address> places = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        return find(a -> name.contains(a.getLocality()) || name.contains(a.getPostalCode()), max);
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        return find(a -> Math.abs(a.getLatitude() - lat) < 0.05 && Math.abs(a.getLongitude() - lon) < 0.05, max);
    }

    private static List<Address> find(Predicate<Address> match, int max) {
        return places.stream().filter(match).limit(max).collect(Collectors.toList());
    }
}
