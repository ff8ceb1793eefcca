/*
 * STAND-IN for com.google.android.maps.GeoPoint of the Google Maps v1 API (Google APIs add-on),
 * which no registry serves. Written for U2APRS from its callers; only the members the app uses.
 */
package com.google.android.maps;

/** An immutable point on the earth, latitude and longitude in micro-degrees (degrees * 1E6). */
public class GeoPoint {

    private final int latitudeE6;
    private final int longitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        this.latitudeE6 = latitudeE6;
        this.longitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return latitudeE6;
    }

    public int getLongitudeE6() {
        return longitudeE6;
    }
}
