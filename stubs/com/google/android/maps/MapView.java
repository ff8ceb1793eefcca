/*
 * STAND-IN for com.google.android.maps.MapView of the Google Maps v1 API (Google APIs add-on),
 * which no registry serves. Written for U2APRS from its callers; only the members the app uses.
 * No map renderer and no tiles: the view paints a plain background and then its overlays, placed
 * by a plain Web-Mercator projection (256-pixel world at zoom 0, the map centre at the view's
 * centre). A tap goes to the overlays' onTap; there are no zoom controls and no panning.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A map view: a centre, a zoom level and a list of overlays drawn over a plain background. */
public class MapView extends View {

    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final double MAX_LATITUDE = 85.0511287798;
    private static final int BACKGROUND = 0xFFE8E4DC;

    private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
    private final MapController controller = new MapController(this);
    private final Projection projection = new MercatorProjection();

    private int centerLatitudeE6;
    private int centerLongitudeE6;
    private int zoomLevel = MIN_ZOOM;

    private final int touchSlop;
    private boolean tracking;
    private float downX, downY;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return controller;
    }

    /** The overlays, drawn first to last; a tap is offered last to first. */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    /** No zoom controls are drawn by the stand-in. */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** The projection of the map as it is now (centre, zoom and size of the view). */
    public Projection getProjection() {
        return projection;
    }

    // ---- state set through MapController ----

    int setZoomLevel(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        invalidate();
        return zoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        centerLatitudeE6 = point.getLatitudeE6();
        centerLongitudeE6 = point.getLongitudeE6();
        invalidate();
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : snapshot()) {
            overlay.draw(canvas, this, false);
        }
    }

    private Overlay[] snapshot() {
        synchronized (overlays) {
            return overlays.toArray(new Overlay[0]);
        }
    }

    // ---- touch: a tap goes to the overlays ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = isEnabled();
                downX = x;
                downY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > touchSlop) {
                    tracking = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tap(x, y);
                }
                tracking = false;
                return true;
            default:
                tracking = false;
                return handled;
        }
    }

    private void tap(float x, float y) {
        GeoPoint p = projection.fromPixels(Math.round(x), Math.round(y));
        Overlay[] list = snapshot();
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].onTap(p, this)) {
                break;
            }
        }
    }

    // ---- Web-Mercator ----

    private double worldSize() {
        return 256.0 * (1L << zoomLevel);
    }

    private static double worldX(int longitudeE6, double world) {
        return (longitudeE6 / 1e6 + 180.0) / 360.0 * world;
    }

    private static double worldY(int latitudeE6, double world) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1e6));
        double s = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    private final class MercatorProjection implements Projection {

        @Override
        public Point toPixels(GeoPoint in, Point out) {
            if (out == null) {
                out = new Point();
            }
            double world = worldSize();
            double dx = worldX(in.getLongitudeE6(), world) - worldX(centerLongitudeE6, world);
            // the shorter way round the earth
            if (dx > world / 2) {
                dx -= world;
            } else if (dx < -world / 2) {
                dx += world;
            }
            double dy = worldY(in.getLatitudeE6(), world) - worldY(centerLatitudeE6, world);
            out.set((int) Math.round(getWidth() / 2.0 + dx), (int) Math.round(getHeight() / 2.0 + dy));
            return out;
        }

        @Override
        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize();
            double wx = worldX(centerLongitudeE6, world) + (x - getWidth() / 2.0);
            double wy = worldY(centerLatitudeE6, world) + (y - getHeight() / 2.0);
            wy = Math.max(0, Math.min(world, wy));
            double lon = wx / world * 360.0 - 180.0;
            lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
            return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
        }
    }
}
