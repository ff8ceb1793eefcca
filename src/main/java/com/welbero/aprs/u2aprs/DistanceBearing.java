/*
 * Plain holder of six doubles: two lat/lon pairs, distance and bearing.
 */
package com.welbero.aprs.u2aprs;

class DistanceBearing {
	double myLat;
	double myLon;
	double hisLat;
	double hisLon;
	double distance;
	double bearing;
}
