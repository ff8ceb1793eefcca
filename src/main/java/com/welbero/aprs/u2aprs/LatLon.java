/*
 * A latitude and longitude pair held as two plain double fields.
 */
package com.welbero.aprs.u2aprs;

class LatLon {
	double latitude;
 	double longitude;
}
