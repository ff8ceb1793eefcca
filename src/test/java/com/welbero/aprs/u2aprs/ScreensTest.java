/*
 * Drives the map, aprs.fi and GPS status screens under Robolectric for a station on GPS,
 * optionally logged in to a local APRS-IS server where a buddy has sent a position. Map drawing is
 * captured by a recording Canvas as "icon" and "line" strings and compared with pixels from the
 * map's own projection, so expectations follow whatever zoom and centre the app picks. The GPS
 * status screen is fed built GnssStatus lists through HostShadows, and its sky plot runs against a
 * proxy GL10 that logs each call. Started activities are read from Robolectric's queue of started
 * intents, and after each test the app is quit and any server closed.
 */
package com.welbero.aprs.u2aprs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.*;
import android.location.*;
import android.os.SystemClock;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.lang.reflect.Proxy;
import java.util.*;

import javax.microedition.khronos.opengles.GL10;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J6 map, J10 aprs.fi, J13 GPS status. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Set only by launch with friend true; quit closes it after the app has quit.
	 */
	private aprsis.AprsIsServer server;

	@After
	public void quit() throws Exception {
		TestApp.quit();
		if (server != null) server.close();
	}

	/** N0CALL-7 on GPS; with friend, logged in to a server where buddy N0CALL-9 sent its position. */
	private RootActivity launch(boolean friend, String... prefs) throws Exception {
		// launch always stores GPS as the position source; bud_sense is stored as the text "true"
		// or "false".
		TestApp.prefs("source", "Gps", "bud_sense", "" + friend);
		if (!friend) return TestApp.launchAt(1, prefs);
		// The buddy list string puts '/' before each callsign, the same form SettingsTest reads
		// back from the buddy list screen.
		TestApp.app().getSharedPreferences("budlist", 0).edit().putString("strBud", "/N0CALL-9").commit();
		// The server goes into the field before login, so quit can close it even if a later step
		// fails.
		RootActivity root = TestApp.loggedIn(server = new aprsis.AprsIsServer(0, 0), prefs);
		try (TestApp.Client f = new TestApp.Client(server, "N0CALL-9")) {
			// 3540.86N 13946.02E is 35 + 40.86 / 60 = 35.681 and 139 + 46.02 / 60 = 139.767, where
			// mapShowsOwnIconTrackAndFriend looks for the friend's icon.
			f.send("N0CALL-9>APRS,TCPIP*:!3540.86N/13946.02E>friend");
			MapView map = RootActivity.activityMain.findViewById(R.id.mapview);
			// Waits up to 3 s for the map to get an overlay, the sign that the friend's packet
			// reached it; the client is closed after.
			assertTrue(TestApp.waitFor(() -> map.getOverlays().size() > 0, 3000));
		}
		return root;
	}

	private static Location loc(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	private static void locate(Activity a, Location l) {
		TestApp.locate(a, l);
		// Lets the app handle the new position before anything is drawn or read.
		TestApp.run(50);
	}

	/** The last intent for an activity of class c started since the last call, or null. */
	private static Intent started(Class<?> c) {
		Intent found = null;
		// Every queued intent is taken off, so a second call with no new start returns null;
		// longPressResizesTextKeptAfterQuit uses this to show a click opened nothing.
		for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) found = i;
		return found;
	}

	/** What the map draws: "icon X,Y description" (X,Y its centre) and "line X1,Y1-X2,Y2 colour". */
	private static List<String> drawn(MapView map) {
		List<String> ops = new ArrayList<>();
		// A Canvas that records only bitmaps and lines; anything else the map draws is not
		// captured.
		map.draw(new Canvas() {
			@Override public void drawBitmap(Bitmap b, float l, float t, Paint p) {
				// The icon is logged at its centre: a 32-pixel bitmap drawn at left 100, top 200
				// is logged at 116,216. The description is Robolectric's, as in "drawable/allicons
				// at (32,448)".
				ops.add("icon " + ((int) l + b.getWidth() / 2) + "," + ((int) t + b.getHeight() / 2) + " " + shadowOf(b).getDescription());
			}
			@Override public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
				// Coordinates are rounded to whole pixels and the colour printed as ARGB hex, so
				// opaque red reads ffff0000.
				ops.add(String.format("line %.0f,%.0f-%.0f,%.0f %x", x1, y1, x2, y2, p.getColor()));
			}
		});
		return ops;
	}

	/** The view pixel "X,Y" of a position, or of the view's centre. */
	private static String at(MapView map, double... latLon) {
		// With no coordinates it gives the view's centre: a width of 480 gives 240.
		if (latLon.length == 0) return Math.round(map.getWidth() / 2.0) + "," + Math.round(map.getHeight() / 2.0);
		// GeoPoint takes microdegrees truncated to int, so 35.6816 becomes 35681600.
		Point p = map.getProjection().toPixels(new GeoPoint((int) (latLon[0] * 1e6), (int) (latLon[1] * 1e6)), null);
		return p.x + "," + p.y;
	}

	private static boolean icon(List<String> ops, String xy, String part) {
		// The space after X,Y keeps "icon 24,3" from matching an icon at 24,30.
		for (String op : ops) if (op.startsWith("icon " + xy + " ") && op.contains(part)) return true;
		return false;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, with no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void mapShowsOwnIconTrackAndFriend() throws Exception {
		launch(true);
		MainActivity main = RootActivity.activityMain;
		MapView map = main.findViewById(R.id.mapview);
		// Two GPS positions make a track of one segment, and the map follows the later one.
		locate(main, loc(35.6812, 139.7671));
		locate(main, loc(35.6816, 139.7676));
		List<String> ops = drawn(map);
		// own icon (GPS source icon) at the newest position, centred; track line to it
		assertEquals(at(map), at(map, 35.6816, 139.7676));
		assertTrue(icon(ops, at(map), "drawable/icon_g"));
		// The track runs from the first position to the centre in opaque red.
		assertTrue(ops.contains("line " + at(map, 35.6812, 139.7671) + "-" + at(map) + " ffff0000"));
		// friend's symbol '/>': cell 30 = column 1, row 14 of 32-px cells
		assertTrue(icon(ops, at(map, 35.681, 139.767), "drawable/allicons at (32,448)"));
	}

	@Test
	public void tapFixesPositionHomeRecentresUnfixReleases() throws Exception {
		launch(false, "use_aprs_symbol", "true", "symbol", "/["); // icon: symbol + source badge
		MainActivity main = RootActivity.activityMain;
		MapView map = main.findViewById(R.id.mapview);
		View unfix = main.findViewById(R.id.ButtonUnfix);
		locate(main, loc(35.6812, 139.7671));
		// The point under pixel 80,100 is read before the tap, as the position the tap should
		// hold.
		GeoPoint p = map.getProjection().fromPixels(80, 100);
		double lat = p.getLatitudeE6() / 1e6, lon = p.getLongitudeE6() / 1e6;
		touch(map, MotionEvent.ACTION_DOWN, 80, 100);
		touch(map, MotionEvent.ACTION_UP, 80, 100);
		locate(main, loc(35.69, 139.78)); // ignored while fixed
		assertEquals(View.VISIBLE, unfix.getVisibility());
		// A tolerance just over one microdegree allows for GeoPoint rounding in both directions.
		assertEquals(lat, main.myLocation.getLatitude(), 1.1e-6);
		assertEquals(lon, main.myLocation.getLongitude(), 1.1e-6);
		List<String> ops = drawn(map);
		assertTrue(icon(ops, at(map, lat, lon), "allicons at (96,352)")); // '[' = cell 59: column 3, row 11
		// While the position is held, the icon also carries drawable f; after unfix it carries
		// drawable g at the next GPS position.
		assertTrue(icon(ops, at(map, lat, lon), "drawable/f at"));
		map.getController().setCenter(new GeoPoint(35000000, 139000000)); // the user moved the map
		main.findViewById(R.id.ButtonHome).performClick();
		TestApp.run(50);
		// Home centres on the held point again, not on the ignored GPS position at 35.69, 139.78.
		assertEquals(at(map), at(map, lat, lon));
		unfix.performClick();
		// Unfix hides the button, and the next GPS position is used again.
		assertEquals(View.INVISIBLE, unfix.getVisibility());
		locate(main, loc(35.69, 139.78));
		assertTrue(icon(drawn(map), at(map, 35.69, 139.78), "drawable/g at"));
	}

	@Test
	public void longPressResizesTextKeptAfterQuit() throws Exception {
		launch(false);
		MainActivity main = RootActivity.activityMain;
		TextView gps = main.findViewById(R.id.TextViewGpsstatus);
		SeekBar bar = main.findViewById(R.id.SeekBarTextSize);
		// The bar works in tenths above 5: text size 20 shows as progress 150, and progress 190
		// means size 24.
		float before = gps.getTextSize();
		gps.performLongClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals((int) ((before - 5) * 10), bar.getProgress());
		gps.performClick(); // while resizing a click opens nothing
		assertNull(started(GpsStatusActivity.class));
		// A tap at three quarters of the bar's width moves the thumb there; the size it gives must
		// exceed the old one by more than 10.
		touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 3 / 4, bar.getHeight() / 2);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 3 / 4, bar.getHeight() / 2);
		float size = bar.getProgress() / 10f + 5;
		assertTrue(size > before + 10);
		assertEquals(size, gps.getTextSize(), 0.01);
		// Letting go of the bar applies the size and hides the bar, so a click opens the status
		// screen again.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		gps.performClick();
		assertNotNull(started(GpsStatusActivity.class));
		// Quitting from the menu and launching again keeps the new size, so it must be stored and
		// not only set on the view.
		shadowOf(main).clickMenuItem(R.id.quit);
		TestApp.launch();
		assertEquals(size, ((TextView) RootActivity.activityMain.findViewById(R.id.TextViewGpsstatus)).getTextSize(), 0.01);
	}

	/** n GPS satellites: the first used ones in fix, C/N0 60; the others 30. */
	private static GnssStatus sats(int n, int used) {
		GnssStatus.Builder b = new GnssStatus.Builder();
		// Every satellite is on the horizon at azimuth 90 with ephemeris and almanac; only C/N0
		// and usedInFix differ, and svids run from 1.
		for (int i = 0; i < n; i++) b.addSatellite(1, i + 1, i < used ? 60 : 30, 0, 90, true, true, i < used, false, 0, false, 0);
		return b.build();
	}

	/** GL calls of the activity's sky plot: new surface, one frame, pause. */
	private static List<String> skyPlot(ActivityController<GpsStatusActivity> c) {
		// Synchronized because the texture deletion is logged from the render thread while the
		// test thread waits.
		List<String> calls = Collections.synchronizedList(new ArrayList<>());
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (o, m, a) -> {
			// glGenTextures gets 7 written into its int[] argument, so later binds and the final
			// delete can be recognised by that name.
			if (m.getName().equals("glGenTextures")) ((int[]) a[1])[0] = 7;
			StringBuilder sb = new StringBuilder(m.getName());
			// Int arrays are printed by content, so a delete reads "glDeleteTextures 1 [7] 0"; a
			// call with no arguments logs just its name.
			for (Object x : a == null ? new Object[0] : a) sb.append(' ').append(x instanceof int[] ? Arrays.toString((int[]) x) : x);
			calls.add(sb.toString());
			return null;
		});
		MyRenderer r = c.get().renderer;
		// Calls come in the order a GLSurfaceView makes them: surface created, size 480 by 480,
		// then one frame.
		r.onSurfaceCreated(gl, null);
		r.onSurfaceChanged(gl, 480, 480);
		r.onDrawFrame(gl);
		c.pause(); // the textures go on the render thread
		// The wait ends when the last logged call is the delete, or after 2 s.
		TestApp.waitFor(() -> calls.get(calls.size() - 1).startsWith("glDeleteTextures"), 2000);
		return calls;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void gpsStatusShowsSatellitesPositionAndSkyPlot() throws Exception {
		launch(false);
		MainActivity main = RootActivity.activityMain;
		// Fired before any status screen exists, so the text on Main alone shows 2 used of 3.
		HostShadows.LocationManagerShadow.fireSatelliteStatus(sats(3, 2));
		assertEquals("2/3", text(main, R.id.TextViewGpsstatus));
		main.findViewById(R.id.TextViewGpsstatus).performClick();
		TestApp.run(50);
		assertTrue(TestApp.toasts().contains(main.getString(R.string.ToastOpeningGpsStatus)));
		// The status screen is built from the intent Main started, so it gets whatever extras Main
		// put in.
		ActivityController<GpsStatusActivity> c = Robolectric.buildActivity(GpsStatusActivity.class, started(GpsStatusActivity.class)).setup();
		// Fired again with the status screen open so it gets an update of its own.
		HostShadows.LocationManagerShadow.fireSatelliteStatus(sats(3, 2));
		Location l = loc(35.6812, 139.7671);
		l.setAltitude(40);
		l.setBearing(90);
		l.setSpeed(10);
		locate(c.get(), l);
		assertEquals("Tracking 2/3 satellites", text(c.get(), 1));
		assertEquals("LON= 139.7671,   LAT=  35.6812", text(c.get(), 2));
		// Speed 10 m/s is shown as 10 × 3.6 = 36.0 km/h; altitude and bearing are shown whole in
		// padded fields.
		assertEquals("ALT=     40m,   DIR= 90deg,   SPD=   36.0km/h", text(c.get(), 3));
		// sky plot: 4 dial discs, 4 labels of one texture, a disc per satellite
		List<String> gl = skyPlot(c);
		// Mode 6 is GL_TRIANGLE_FAN with 122 vertices per disc: 4 dial discs plus 3 satellites
		// makes 7.
		assertEquals(4 + 3, Collections.frequency(gl, "glDrawArrays 6 0 122"));
		// Texture 7 is bound once where it is loaded, plus once for each of the 4 dial labels.
		assertEquals(1 + 4, Collections.frequency(gl, "glBindTexture 3553 7"));
		assertEquals(2, Collections.frequency(gl, "glColor4f 0.0 0.99609375 0.171875 1.0")); // used, C/N0 > 50
		assertEquals("glDeleteTextures 1 [7] 0", gl.get(gl.size() - 1)); // on pause
	}

	@Test
	public void satelliteCountsAndSkyPlotOfFullList() throws Exception {
		ActivityController<GpsStatusActivity> c = Robolectric.buildActivity(GpsStatusActivity.class).setup();
		HostShadows.LocationManagerShadow.fireSatelliteStatus(sats(1, 1));
		TestApp.run(50);
		// One satellite gives the singular word.
		assertEquals("Tracking 1/1 satellite", text(c.get(), 1));
		HostShadows.LocationManagerShadow.fireSatelliteStatus(sats(45, 45)); // only 40 are kept
		TestApp.run(50);
		assertEquals("Tracking 40/40 satellites", text(c.get(), 1));
		// 4 dial discs plus one disc for each of the 40 kept satellites.
		assertEquals(4 + 40, Collections.frequency(skyPlot(c), "glDrawArrays 6 0 122"));
	}

	private static String url() {
		// The aprs.fi tab's web view, read through Robolectric's shadow for the last URL it
		// loaded.
		return shadowOf((WebView) RootActivity.activityFi.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void aprsFiShowsOwnCallFilterFriendAndComesBackFromSettings() throws Exception {
		RootActivity root = launch(true);
		// Tab 1 is aprs.fi; its first page looks up the own callsign with others=1.
		root.getTabWidget().getChildTabViewAt(1).performClick();
		FiActivity fi = RootActivity.activityFi;
		assertEquals("http://aprs.fi/?call=N0CALL-7&others=1", url());
		fi.findViewById(R.id.ButtonFilter).performClick();
		// The filter button runs a script in the loaded page instead of loading a new address.
		assertEquals("javascript:filt_popup(0)", url());
		// long tap on the friend's Message row shows him (no reload over it on return)
		root.getTabWidget().getChildTabViewAt(2).performClick();
		ListView lv = RootActivity.activityMessage.findViewById(R.id.ListViewMain);
		// The friend's row is the last one in the list.
		int row = lv.getCount() - 1;
		assertTrue(((ListItem) lv.getItemAtPosition(row)).callsign.endsWith("Friend packet N0CALL-9"));
		// The long tap switches to tab 1 and loads the friend's callsign there.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, row);
		assertEquals(1, root.tabHost.getCurrentTab());
		assertEquals("http://aprs.fi/?call=N0CALL-9&others=1", url());
		shadowOf(fi).clickMenuItem(R.id.setup);
		assertNotNull(started(MyPreferenceActivity.class));
		TestApp.prefs("callsign", "N0CALL-8"); // changed there
		// as ActivityGroup does (Robolectric's receiveResult loses the tab's id)
		fi.onActivityResult(RootActivity.activityMain.MY_PREFERENCE_CODE, Activity.RESULT_OK, null);
		fi.findViewById(R.id.ButtonAll).performClick(); // reload
		// The reload uses the callsign saved in settings, N0CALL-8.
		assertEquals("http://aprs.fi/?call=N0CALL-8&others=1", url());
	}
}
