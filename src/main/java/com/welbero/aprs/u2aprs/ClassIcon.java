/*
 * Plain holder grouping a bitmap, current and previous GeoPoints, callsign and seq.
 */
package com.welbero.aprs.u2aprs;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

class ClassIcon {

	Bitmap bmp;
	GeoPoint pos;
	GeoPoint pos_prev;
	String callsign;
	int seq;
}
