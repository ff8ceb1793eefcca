package com.welbero.aprs.u2aprs;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows of the Robolectric host (registered in robolectric.properties), not of the app.
 * Robolectric's own shadows of TabHost, TabSpec, ActivityGroup and TabActivity never start the
 * tab activities; these empty ones let the real framework classes run. The others answer what
 * the host lacks: the sandbox check of LocalActivityManager and the GPS status of API 7-10.
 */
public class HostShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SdkSandboxShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	/**
	 * Keeps GpsStatus listeners and answers getGpsStatus with the satellites a test sets. Providers
	 * are enabled for every LocationManager at once, as on a device (Robolectric keeps it per instance).
	 */
	@Implements(LocationManager.class)
	public static class LocationManagerShadow extends ShadowLocationManager {
		public static final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
		public static GnssStatus gnssStatus = new GnssStatus.Builder().build();
		private static final Map<String, Boolean> enabled = new HashMap<String, Boolean>();

		@Override
		public void setProviderEnabled(String provider, boolean on) {
			enabled.put(provider, on);
			super.setProviderEnabled(provider, on);
		}

		@Implementation
		protected boolean isProviderEnabled(String provider) {
			if (enabled.containsKey(provider) && enabled.get(provider) != super.isProviderEnabled(provider)) {
				super.setProviderEnabled(provider, enabled.get(provider));
			}
			return super.isProviderEnabled(provider);
		}

		@Implementation
		protected void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
			isProviderEnabled(provider);
			super.requestLocationUpdates(provider, minTime, minDistance, listener);
		}

		@Implementation
		protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
			listeners.add(listener);
			return true;
		}

		@Implementation
		protected void removeGpsStatusListener(GpsStatus.Listener listener) {
			listeners.remove(listener);
		}

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			return GpsStatus.create(gnssStatus, 0);
		}

		/** Tells every listener of a satellite status change. */
		public static void fireSatelliteStatus(GnssStatus status) {
			gnssStatus = status;
			for (GpsStatus.Listener l : new ArrayList<GpsStatus.Listener>(listeners)) {
				l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
			}
		}
	}
}
