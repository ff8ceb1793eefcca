package com.welbero.aprs.u2aprs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Map overlay that draws one bitmap centred on its GeoPoint. A tap anywhere on the map fixes the
 * own position at the tapped point through MainActivity.FixPosition.
 */
public class IconOverlay extends Overlay {

	private MapView mapView;
	private Bitmap bmp;
	private GeoPoint geoPoint;

	public IconOverlay(MapView mapView, Bitmap bmp, GeoPoint geoPoint) {
		this.mapView = mapView;
		this.bmp = bmp;
		this.geoPoint = geoPoint;
	}

	@Override
	public void draw(Canvas canvas, MapView mv, boolean shadow) {
		if (!shadow) {
			Point p = this.mapView.getProjection().toPixels(this.geoPoint, null);
			canvas.drawBitmap(this.bmp, p.x - this.bmp.getWidth() / 2, p.y - this.bmp.getHeight() / 2, null);
		}
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mv) {
		// Only latitude and longitude are read on the way to the beacon; bearing, speed and
		// altitude stay 0.
		Location location = new Location("fix");
		location.setLatitude(p.getLatitudeE6() / 1.0E6);
		location.setLongitude(p.getLongitudeE6() / 1.0E6);
		RootActivity.activityMain.FixPosition(location);
		return true;
	}
}
