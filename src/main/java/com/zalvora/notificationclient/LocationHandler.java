/*
 * Location helpers built around the last known fix from the enabled providers. getLastLocation
 * supplies the position that getZipCode turns into a postal code through Geocoder and that
 * getHeadingAndDistance measures to a target in miles and degrees. The formatting methods turn
 * those values into compass text, arrow drawables and a two-line distance label, while
 * genSectorName maps a coordinate to a grid cell name without needing a fix.
 */
package com.zalvora.notificationclient;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Pair;

import com.zalvora.notificationclient.Permissions.PermissionsUtility;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

public class LocationHandler {
    private static String LT                = "NotificationLocationHandler";
    /**
     * Height of a latitude band in degrees: 20 bands per degree, 3600 across the 180 degrees of
     * shifted latitude.
     */
    private static double SECTOR_LAT_LEN    = 0.05; // degrees
    private Context context;

    public LocationHandler( Context c ) {
        context = c;
        return;
    }

    /**
     * Maps a point to a sector named "lonIndex latIndex". Latitude is shifted to 0..180 and cut
     * into 0.05-degree bands; each band holds about 7200 times the sine of its shifted latitude in
     * longitude sectors, so equator bands have about 7200 sectors of 0.05 degrees and polar bands
     * fewer, wider ones. Example: lat -90 gives lat_actual 0 and sine 0, so the name is "0 0"; lat
     * 90 wraps to 0 and gets the same name.
     */
    static String genSectorName( double lat, double lon) {
        final double lat_actual = ((lat + 90) % 180);
        final double lon_actual = ((lon + 180) % 360);
        double lat_s;
        double lon_s = 0;

        lat_s = (lat_actual - (lat_actual % SECTOR_LAT_LEN));
        final double lng_unit_size = 360/SECTOR_LAT_LEN;
        final double units_at_equator = (lng_unit_size * Math.sin(lat_s * 0.017453292519943295));
        // Guards the division below: near the shifted poles the count is about zero and lon_s
        // stays 0, one sector for the whole band.
        if( units_at_equator > 0.0001 )
        {
            lon_s = Math.floor( lon_actual / (360 / units_at_equator) );
        }

        lat_s = lat_s * ( 1/SECTOR_LAT_LEN );

        return Integer.toString((int) lon_s) + " " + Integer.toString((int) lat_s);
    }

    @SuppressWarnings( "deprecation" )
        String getZipCode() {
            Location loc = getLastLocation();
            String zip = null;

            if( loc != null ) {
                /*
                 * Convert the current location to an address
                 */
                float lat = (float) loc.getLatitude();
                float lng = (float) loc.getLongitude();

                try {
                    Geocoder gcd = new Geocoder(context, Locale.getDefault());
                    final List<Address> addresses = gcd.getFromLocation(lat, lng, 1);
                    if( addresses.size() > 0 ) {
                        final Address address = addresses.get(0);
                        zip = address.getPostalCode();
                    }
                } catch (IOException e) {
                    NLog.e(context, "Attempting to get zip code for weather: " + e.toString() ); 
                }

            }
            return zip;
        }

    public Location getLastLocation() {
        Location lastKnown = null;

        // Checked first so no location API is touched once PermissionsUtility reports the
        // permissions rejected.
        if ( PermissionsUtility.locationPermissionsRejected( context ) ) {
            return null;
        }
        /*
         * Record our current location
         */
        try {
            LocationManager locMan = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
            List<String> proList = locMan.getProviders(true);
            if (proList != null && proList.size() > 0) {
                // Tries enabled providers in the order getProviders returns them and stops at the
                // first cached fix; no new fix is requested, so the result can be null or old.
                for (int i = 0; i < proList.size() && lastKnown == null; i++) {
                    String locPro = proList.get(i);
                    if (locPro != null) {
                        lastKnown = locMan.getLastKnownLocation(locPro);
                    }
                }
            } else {
                /* No location providers exist. */
                Log.i("VLocation", "No location providers available, bailing");
                return null;
            }
        }
        catch (SecurityException except)
        {
            Log.e(  "LocationHandler", "Security Exception while getting location " + except.toString() );
        }
        return lastKnown;
    }

    /**
     * Returns distance in miles and bearing in degrees from the last known fix to the given point;
     * distanceTo yields meters, and 0.000621371 converts them, so 1609.344 m gives about 1.0 mile.
     */
    public Pair getHeadingAndDistance(double lat, double lon) {
        Location srcLocation = getLastLocation();
        Location destLocation = new Location("zalvora");
        destLocation.setLatitude(lat);
        destLocation.setLongitude(lon);

        // With no fix the pair is (0.0, 0), the same as standing at the target.
        if( srcLocation == null ) {
            return  new Pair<Double,Float>(0.0, 0f);
        }
        /*
         * Calculate distance/direction
         */
        return  new Pair<Double,Float>((srcLocation.distanceTo(destLocation)*0.000621371),
                srcLocation.bearingTo(destLocation) );
    }

    /**
     * A distance in miles as a list row shows it: two decimals under 10, one under 100, none above.
     */
    public String getDistanceStr(double miles) {
        // The band is chosen from the exact binary value before rounding, so 9.999 falls under 10
        // and formats as "10.00". NaN or infinite input makes the BigDecimal constructor throw
        // NumberFormatException.
        BigDecimal dist = new BigDecimal(miles);
        if (dist.compareTo(BigDecimal.TEN) < 0)
            return String.format(Locale.getDefault(),"%.2f\nMiles", miles);
        else if (dist.compareTo(new BigDecimal(100)) < 0)
            return String.format(Locale.getDefault(),"%.1f\nMiles", miles);
        else
            return String.format(Locale.getDefault(),"%.0f\nMiles", miles);
    }

    public String getHeadingStr(float degrees) {
        // Normalizes negative bearings from bearingTo's range: -45 becomes 315, which is NW. The
        // eight 45-degree sectors are centred on their points and cover every finite value, so "-"
        // remains only for NaN.
        if (degrees < 0.0) {
            degrees += 360;
        }
        String bearingCompass = "-";
        if( (degrees < 22.5) || (degrees >= 337.5) ) {
            bearingCompass = "N";
        } else
            if( (degrees >= 22.5) && (degrees < 67.5) ) {
                bearingCompass = "NE";
            } else
                if( (degrees >= 67.5) && (degrees < 112.5) ) {
                    bearingCompass = "E";
                } else
                    if( (degrees >= 112.5) && (degrees < 157.5) ) {
                        bearingCompass = "SE";
                    } else
                        if( (degrees >= 157.5) && (degrees < 202.5) ) {
                            bearingCompass = "S";
                        } else
                            if( (degrees >= 202.5) && (degrees < 247.5) ) {
                                bearingCompass = "SW";
                            } else
                                if( (degrees >= 247.5) && (degrees < 292.5) ) {
                                    bearingCompass = "W";
                                } else
                                    if( (degrees >= 292.5) && (degrees < 337.5) ) {
                                        bearingCompass = "NW";
                                    }

        return bearingCompass;
    }

    /**
     * Same sectors as getHeadingStr, returning an arrow drawable id instead; 0 remains only for
     * NaN.
     */
    public int getHeadingImgResId(float degrees) {
        if (degrees < 0.0) {
            degrees += 360;
        }
        int resId = 0;

        if( (degrees < 22.5) || (degrees >= 337.5) ) {
            resId = R.drawable.north_arrow;
        } else
            if( (degrees >= 22.5) && (degrees < 67.5) ) {
                resId = R.drawable.northeast_arrow;
            } else
                if( (degrees >= 67.5) && (degrees < 112.5) ) {
                    resId = R.drawable.east_arrow;
                } else
                    if( (degrees >= 112.5) && (degrees < 157.5) ) {
                        resId = R.drawable.southeast_arrow;
                    } else
                        if( (degrees >= 157.5) && (degrees < 202.5) ) {
                            resId = R.drawable.south_arrow;
                        } else
                            if( (degrees >= 202.5) && (degrees < 247.5) ) {
                                resId = R.drawable.southwest_arrow;
                            } else
                                if( (degrees >= 247.5) && (degrees < 292.5) ) {
                                    resId = R.drawable.west_arrow;
                                } else
                                    if( (degrees >= 292.5) && (degrees < 337.5) ) {
                                        resId = R.drawable.northwest_arrow;
                                    }

        return resId;
    }
}
