/*
 * STAND-IN for com.google.android.maps.Overlay of the Google Maps v1 API (Google APIs add-on),
 * which no registry serves. Written for U2APRS from its callers; only the members the app uses.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on top of a {@link MapView}. The map view draws its overlays in list order and
 * offers a tap to them from the last one to the first until one of them handles it.
 */
public class Overlay {

    /** Draws the overlay onto the map's canvas. The default draws nothing. */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** Handles a tap at the given point; true when handled. The default does not handle it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
