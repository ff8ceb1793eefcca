/*
 * STAND-IN for com.google.android.maps.MapActivity of the Google Maps v1 API (Google APIs add-on),
 * which no registry serves. Written for U2APRS from its callers; only the members the app uses.
 * With no map tiles to load there is no map state to manage: it is a plain Activity that asks its
 * subclass whether a route is displayed.
 */
package com.google.android.maps;

import android.app.Activity;

/** Base class of an activity that shows a {@link MapView}. */
public abstract class MapActivity extends Activity {

    /** Whether the activity currently displays route information. */
    protected abstract boolean isRouteDisplayed();
}
