/*
 * STAND-IN for com.google.android.maps.MapController of the Google Maps v1 API (Google APIs add-on),
 * which no registry serves. Written for U2APRS from its callers; only the members the app uses.
 */
package com.google.android.maps;

/** Moves and zooms a {@link MapView}: the centre and zoom level its projection uses. */
public final class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Sets the zoom level, kept within 1..21; at level z the world is 256 * 2^z pixels wide.
     * Returns the level now in use.
     */
    public int setZoom(int zoomLevel) {
        return mapView.setZoomLevel(zoomLevel);
    }

    /** Centres the map on the point at once. */
    public void setCenter(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /** Moves the map to the point. With no tiles to scroll through, the centre is set at once. */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }
}
