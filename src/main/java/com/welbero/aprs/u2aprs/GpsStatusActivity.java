/*
 * Shows a GPS status screen: three stacked text lines above an OpenGL view drawn by MyRenderer,
 * which is fed through MyRenderer's static fields. Satellite status events copy each satellite's
 * azimuth, elevation, SNR and fix flag into those static arrays. Location updates set
 * MyRenderer.location and rewrite the two data lines, and the orientation sensor sets the heading
 * MyRenderer.ro. All text changes go through writeText, which posts to a Handler made when the
 * activity is constructed. The GPS listeners live from onCreate to onDestroy, while the sensor
 * listener and the GL view run only between onResume and onPause.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class GpsStatusActivity extends Activity implements
	SensorEventListener {
	private SensorManager sensorManager;
	private LocationManager locationManager;
	private TextView txtStatus, txtGps1, txtGps2;
	private GpsStatus.Listener gpsStatusListener;
	private LocationListener locationListener;
	/**
	 * Holds the most recently created instance until it is destroyed.
	 */
	public static GpsStatusActivity activityGpsStatus = null;
	private RelativeLayout layoutMain;
	MyRenderer renderer;
	private GLSurfaceView glSurfaceView;
	/**
	 * Capacity of the four satellite arrays below; satellites past this count in one status event
	 * are not copied.
	 */
	public final int GPS_NUM_MAX = 40;
	private float[] azimuths = new float[GPS_NUM_MAX];
	private float[] elevations = new float[GPS_NUM_MAX];
	private float[] snrs = new float[GPS_NUM_MAX];
	private boolean[] fixFlags = new boolean[GPS_NUM_MAX];
	/**
	 * Created while the activity is constructed on the main thread, so the Runnables that
	 * writeText posts run there.
	 */
	private Handler dHandler = new Handler();
	private final int wrapContent = RelativeLayout.LayoutParams.WRAP_CONTENT;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Ensure volume control is for media, not ring, always
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		activityGpsStatus = this;
	// Layout for GPS information text
		layoutMain = new RelativeLayout(this);
		txtStatus = new TextView(this);
		txtStatus.setText("GPS status - now searching for GPS satellites");
		// The ids 1, 2 and 3 given here are the anchors of the BELOW rules that follow, so each
		// view sits under the previous one; changing an id means changing the rule that names it.
		txtStatus.setId(1);
		RelativeLayout.LayoutParams ly_txtStatus = 
			new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		layoutMain.addView(txtStatus, ly_txtStatus);
	// 2nd GPS information
		txtGps1 = new TextView(this);
		txtGps1.setText("Locating your position");
		txtGps1.setId(2);
		RelativeLayout.LayoutParams ly_txtGps1 = 
			new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		ly_txtGps1.addRule(RelativeLayout.BELOW, 1);
		layoutMain.addView(txtGps1, ly_txtGps1);
	// 3rd GPS information
		txtGps2 = new TextView(this);
		txtGps2.setText("GPS data");
		txtGps2.setId(3);
		RelativeLayout.LayoutParams ly_txtGps2 = 
			new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		ly_txtGps2.addRule(RelativeLayout.BELOW, 2);
		layoutMain.addView(txtGps2, ly_txtGps2);
	// OpenGL rendering 
		renderer =  new MyRenderer(this);
		glSurfaceView = new GLSurfaceView(this);
		// The renderer draws from MyRenderer's static fields, which the listeners set up below
		// fill in.
		glSurfaceView.setRenderer(renderer);
		RelativeLayout.LayoutParams ly_glSurfaceView = 
			new RelativeLayout.LayoutParams(wrapContent, wrapContent);
		ly_glSurfaceView.addRule(RelativeLayout.BELOW, 3);
		layoutMain.addView(glSurfaceView, ly_glSurfaceView);
	// Apply layout
		setContentView(layoutMain);

		// System services
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// GPS listener
		setupGpsStatusListener();
		locationManager.addGpsStatusListener(gpsStatusListener);
		// This is null when no GPS location is cached, and displayLocation then leaves the
		// placeholder texts in place.
		Location loc = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		displayLocation(loc);
		setupLocationListener();
		// A minimum time and distance of zero ask for every update the GPS provider delivers.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 
				0, 0, locationListener);
	}

	public void onResume() {
		super.onResume();
		glSurfaceView.onResume();
		// Read on every resume, so a setting changed elsewhere takes effect on return to this
		// screen.
		if(RootActivity.IsKeepScreenOn)	{
			getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		List<Sensor> sensors = sensorManager
				.getSensorList(Sensor.TYPE_ORIENTATION);
		// Without an orientation sensor no listener is registered, and MyRenderer.ro keeps
		// whatever value it had.
		if (sensors.size() < 1)
			return; // Orientation sensor does not exist
		Sensor sensor = sensors.get(0);
		sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void onPause() {
		super.onPause();
		// Removes the registration made in onResume, so no orientation events arrive while paused.
		sensorManager.unregisterListener(this);
		// The textures are deleted on the render thread, in their GL context, before it pauses.
		glSurfaceView.queueEvent(new Runnable() {
			public void run() {
				TextureManager.deleteAll(Global.gl);
			}
		});
		glSurfaceView.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
		locationManager.removeGpsStatusListener(gpsStatusListener);
		locationManager.removeUpdates(locationListener);
		// Cleared only if it still refers to this instance, so destroying an older instance does
		// not wipe a newer one.
		if (activityGpsStatus == this) activityGpsStatus = null;
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ORIENTATION)
			return;

		float v = event.values[0];

		// Care for display orientation changed
		int r = getWindowManager().getDefaultDisplay().getOrientation();
		// Adds the screen rotation to the sensor azimuth; for example, 300 with ROTATION_90 gives
		// 390, which the wrap below turns into 30.
		if (r == Surface.ROTATION_90)
			v += 90;
		else if (r == Surface.ROTATION_180)
			v += 180;
		else if (r == Surface.ROTATION_270)
			v += 270;
		if (v < 0) v += 360;
		if (v > 360) v -= 360;

		// After the wrap the heading lies from 0 to 360 inclusive, since exactly 360 is not
		// reduced.
		MyRenderer.ro = v;
	}

	// Methods for GPS
	private void setupGpsStatusListener() {
		gpsStatusListener = new GpsStatus.Listener() {
			public void onGpsStatusChanged(int event) {
				// GPS_EVENT_STARTED changes nothing, so the searching message stays until a stop,
				// a fix or a satellite status arrives.
				if (event == GpsStatus.GPS_EVENT_STOPPED) {
					writeText(txtStatus, "GPS stopped.");
				} else if (event == GpsStatus.GPS_EVENT_STARTED) {
				} else if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
					writeText(txtStatus, "GPS first fix.");
				} else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
					// Passing null makes the manager return a new GpsStatus object for this event.
					GpsStatus gpsStatus = locationManager.getGpsStatus(null);
					Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
					// used counts satellites in the fix and total counts all copied ones; both
					// feed the status line.
					int used = 0;
					int total = 0;
					Iterator<GpsSatellite> satIterator = satellites.iterator();
					// Only GPS_NUM_MAX satellites fit into the arrays
					while (satIterator.hasNext() && total < GPS_NUM_MAX) {
						GpsSatellite g = satIterator.next();
						azimuths[total] = g.getAzimuth();
						elevations[total] = g.getElevation();
						snrs[total] = g.getSnr();
						fixFlags[total] = g.usedInFix();
						total++;
						if (g.usedInFix()) used++;
					}
					// Resetting to -1 keeps slots beyond total from holding satellites of an earlier
					// update.
					for (int i = 0; i < GPS_NUM_MAX; i++) MyRenderer.sn[i] = -1f;
					// Only sn is reset past total, so az, el and uf in those slots can still hold
					// values from an earlier event.
					for (int i = 0; i < total; i++){
						MyRenderer.az[i] = azimuths[i];
						MyRenderer.el[i] = elevations[i];
						MyRenderer.sn[i] = snrs[i];
						MyRenderer.uf[i] = fixFlags[i];
					}
					// Singular wording only when exactly one satellite is in the fix, as in
					// Tracking 1/7 satellite; 0 or 2 used get the plural.
					if (used == 1)
						writeText(txtStatus, String.format(
							"Tracking %d/%d satellite", used, total));
					else
						writeText(txtStatus, String.format(
							"Tracking %d/%d satellites", used, total));
				}
			}
		};
	}
	
	private void displayLocation(Location location) {
		if (location == null)
			return;
		// Set before the text is built, so the renderer receives every non-null location passed
		// in.
		MyRenderer.location = location;
		String s;
		s = String.format("LON=%9.4f,   ", location.getLongitude());
		s += String.format("LAT=%9.4f", location.getLatitude());
		writeText(txtGps1, s);

		s = String.format("ALT=%7.0fm,   ", location.getAltitude());
		s += String.format("DIR=%3.0fdeg,   ", location.getBearing());
		// getSpeed is in metres per second, and multiplying by 3.6 gives km/h; for example, 10 m/s
		// shows as 36.0km/h.
		s += String.format("SPD=%7.1fkm/h", 3.6d * location.getSpeed());
		writeText(txtGps2, s);
	}

	private void setupLocationListener() {
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				displayLocation(location);
			}

			public void onProviderDisabled(String provider) {
				String m = provider + " disabled.";
				writeText(txtStatus, m);
			}

			public void onProviderEnabled(String provider) {
				String m = provider + " enabled.";
				writeText(txtStatus, m);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
				String m = provider;
				switch (status) {
				case LocationProvider.OUT_OF_SERVICE:
					m += " out of service.";
					break;
				case LocationProvider.AVAILABLE:
					m += " available.";
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					m += " unavailable.";
					break;
				// Only the three provider constants get their own words; any other status reads
				// unknown.
				default:
					m += " unknown.";
					break;
				}
				writeText(txtStatus, m);
			}
		};
	}

	private void writeText(final TextView v, final String s) {
		// Posting defers setText to the Handler's thread, so any caller can update a view, and the
		// updates apply in posting order.
		dHandler.post(new Runnable() {
			public void run() {
				v.setText(s);
			}
		});
	}

}
