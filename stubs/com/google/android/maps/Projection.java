/*
 * STAND-IN for com.google.android.maps.Projection of the Google Maps v1 API (Google APIs add-on),
 * which no registry serves. Written for U2APRS from its callers; only the members the app uses.
 * MapView.getProjection() gives a plain Web-Mercator projection of the view's current centre and zoom.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Converts between points on the earth and pixels of a {@link MapView}. */
public interface Projection {

    /** The view pixel of a point; fills {@code out} (a new Point when null) and returns it. */
    Point toPixels(GeoPoint in, Point out);

    /** The point on the earth under the view pixel (x, y). */
    GeoPoint fromPixels(int x, int y);
}
