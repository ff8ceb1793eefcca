package com.welbero.aprs.u2aprs;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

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

	/** Keeps GpsStatus listeners and answers getGpsStatus with the satellites a test sets. */
	@Implements(LocationManager.class)
	public static class LocationManagerShadow extends ShadowLocationManager {
		public static final List<GpsStatus.Listener> listeners = new ArrayList<GpsStatus.Listener>();
		public static GnssStatus gnssStatus = new GnssStatus.Builder().build();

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
