/*
 * Keeps two fixed GeoPoints and a red, anti-aliased paint with stroke width 3, and on each
 * non-shadow draw converts both points to screen pixels and joins them with a straight line.
 */
package com.welbero.aprs.u2aprs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

/**
 * Map overlay that draws one segment of the own track, from the previous position to the new one.
 */
public class LineOverlay extends Overlay {

	private GeoPoint from;
	private GeoPoint to;
	private Paint paint = new Paint();

	public LineOverlay(GeoPoint from, GeoPoint to) {
		this.from = from;
		this.to = to;
		this.paint.setAntiAlias(true);
		this.paint.setColor(Color.RED);
		this.paint.setStrokeWidth(3);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The map calls draw twice per frame, once for shadows; skipping that pass draws the line
		// only once.
		if (!shadow) {
			// The projection is fetched on every draw, so the line follows the map when it pans or
			// zooms.
			Projection projection = mapView.getProjection();
			Point p1 = projection.toPixels(this.from, null);
			Point p2 = projection.toPixels(this.to, null);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, this.paint);
		}
	}
}
