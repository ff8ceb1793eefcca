package com.welbero.aprs.u2aprs;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * J3 APRS-IS login, J4 manual beacon, J5 automatic beacon. Expected packets from APRS 1.01:
 * DDMM.mm/DDDMM.mm, course/speed in degrees/knots (1 m/s = 1.943844 kn), altitude in feet (x 3.28).
 */
@RunWith(RobolectricTestRunner.class)
public class AprsIsTest {
	private static final String ME = "N0CALL-7>APZ83:=";
	private aprsis.AprsIsServer server;
	private TestApp.Client peer;
	private ServerSocket raw;

	@After
	public void close() throws Exception {
		TestApp.quit();
		if (peer != null) peer.close();
		if (server != null) server.close();
		if (raw != null) raw.close();
	}

	/** J3: login line from the settings; verified: Beacon, Auto, CONNECTED, listed; a changed setting logs in again. */
	@Test
	public void loginVerifiedEnablesBeaconAndChangedSettingLogsInAgain() throws Exception {
		List<String> lines = serve("verified");
		TestApp.prefs("callsign", "n0call-7", "passcode", "13023", "aprsserver", "127.0.0.1", "aprsport",
				"" + raw.getLocalPort(), "filter", "r/35/139/50", "bud_sense", "true", "servermessage", "true");
		TestApp.app().getSharedPreferences("budlist", 0).edit().putString("strBud", "/ja1abc/jh*").commit();
		MainActivity main = launch();
		assertTrue(TestApp.waitFor(() -> main.findViewById(R.id.ButtonSendbeacon).isEnabled(), 5000));
		assertTrue(main.findViewById(R.id.ToggleButtonOn).isEnabled());
		assertTrue(TestApp.toasts().contains(main.getString(R.string.CONNECTED)));
		assertEquals("user N0CALL-7 pass 13023 vers U2APRS 83 filter r/35/139/50 b/JA1ABC/JH*", lines.get(0));
		Adapter rows = messages();
		assertEquals("# logresp N0CALL-7 verified, server T", ((ListItem) rows.getItem(0)).message);
		assertTrue(((ListItem) rows.getItem(0)).callsign.endsWith(" From server"));

		TestApp.setup("filter", "r/35/139/100");
		assertTrue(TestApp.waitFor(() -> lines.size() == 2, 15000));
		assertTrue(lines.get(1), lines.get(1).endsWith(" filter r/35/139/100 b/JA1ABC/JH*"));
	}

	/** J3 rules: unverified toasts INVALIDPASSCODE, Beacon stays off; no filter word without filter or buddies; buddies alone; no server lines listed by default. */
	@Test
	public void loginUnverifiedAndFilterParts() throws Exception {
		List<String> lines = serve("unverified");
		TestApp.prefs("callsign", "N0CALL-7", "passcode", "1", "aprsserver", "127.0.0.1", "aprsport",
				"" + raw.getLocalPort(), "bud_sense", "true");
		MainActivity main = launch();
		String invalid = main.getString(R.string.INVALIDPASSCODE);
		assertTrue(TestApp.waitFor(() -> TestApp.toasts().contains(invalid), 5000));
		assertFalse(main.findViewById(R.id.ButtonSendbeacon).isEnabled());
		assertFalse(TestApp.toasts().contains(main.getString(R.string.CONNECTED)));
		assertTrue(lines.get(0), lines.get(0).startsWith("user N0CALL-7 pass 1 vers U2APRS"));
		assertFalse(lines.get(0), lines.get(0).contains("filter"));
		assertEquals(0, messages().getCount());

		TestApp.app().getSharedPreferences("budlist", 0).edit().putString("strBud", "/A/B").commit();
		TestApp.setup();
		assertTrue(TestApp.waitFor(() -> lines.size() == 2, 15000));
		assertTrue(lines.get(1), lines.get(1).endsWith(" filter b/A/B"));
	}

	/** J3: a server that hangs up after the login line is logged in to again after the 6 s retry interval. */
	@Test
	public void closedConnectionIsLoggedInAgain() throws Exception {
		raw = new ServerSocket(0);
		List<String> logins = Collections.synchronizedList(new ArrayList<String>());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					try (Socket s = raw.accept()) {
						logins.add(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine());
					}
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		TestApp.launchAt(raw.getLocalPort());
		assertTrue(TestApp.waitFor(() -> logins.size() == 2, 10000));
		assertTrue(logins.get(1), logins.get(1).startsWith("user N0CALL-7 pass 13023 vers U2APRS"));
	}

	/** J4: Beacon sends CALL>APZ83:=DDMM.mmN/DDDMM.mmE>CSE/SPD /A=ALT comment to the other clients. */
	@Test
	public void beaconButtonSendsPositionToOtherClients() throws Exception {
		MainActivity main = start("comment", "hello");
		locate(NETWORK_PROVIDER, 35.6812, 139.7671, 90, 10, 100);
		main.findViewById(R.id.ButtonSendbeacon).performClick();
		// 0.6812 deg = 40.872', 0.7671 deg = 46.026'; 10 m/s = 19.4 kn; 100 m = 328 ft
		assertEquals(ME + "3540.87N/13946.03E>090/019 /A=000328 hello", heard(1));
	}

	/** J4 rules: S/W, alternate symbol, full-width comment, altitude below 0, ambiguity 0-4; UDP with a login header. */
	@Test
	public void beaconTextAmbiguityAndUdp() throws Exception {
		MainActivity main = start("symbol", "\\k", "comment", "ＭＯＢ１");
		locate(NETWORK_PROVIDER, -33.8688, -151.2093, 225.4f, 5, -20);
		// 0.8688 deg = 52.128', 0.2093 deg = 12.558'; 5 m/s = 9.7 kn
		String[] lat = {"3352.13S", "3352.1 S", "3352.  S", "335 .  S", "33  .  S"};
		String[] lon = {"15112.56W", "15112.5 W", "15112.  W", "1511 .  W", "151  .  W"};
		for (int a = 0; a <= 4; a++) {
			TestApp.setup("ambiguity", "" + a);
			main.findViewById(R.id.ButtonSendbeacon).performClick();
			assertEquals(ME + lat[a] + "\\" + lon[a] + "k225/010 /A=000000 MOB1", heard(a + 1));
		}
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 8080))) {
			udp.setSoTimeout(3000);
			TestApp.setup("server_protocol", "UDP", "aprsserverhttp", "127.0.0.1");
			main.findViewById(R.id.ButtonSendbeacon).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
			udp.receive(p);
			String d = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
			assertTrue(d, d.startsWith("user N0CALL-7 pass 13023 vers U2APRS"));
			assertTrue(d, d.endsWith("\n" + ME + lat[4] + "\\" + lon[4] + "k225/010 /A=000000 MOB1\n"));
		}
	}

	/** J5: Auto beacons at once, then when the interval countdown reaches 0 (timer seconds with a margin). */
	@Test
	public void autoBeaconsAtOnceAndOnIntervalCountdown() throws Exception {
		MainActivity main = start("interval", "40");
		locate(NETWORK_PROVIDER, 35.6812, 139.7671, 0, 0, 0);
		main.findViewById(R.id.ToggleButtonOn).performClick();
		assertTrue(heard(1).startsWith(ME + "3540.87N/13946.03E>"));
		tick(35);
		assertEquals(1, sent().size());
		tick(10);
		assertTrue(heard(2).startsWith(ME + "3540.87N/13946.03E>"));
	}

	/** J5 rules: distance over "distance", turn over "turnangle" (not at it), never before "minint" (35 s). */
	@Test
	public void autoBeaconOnDistanceAndTurnAfterMinimumInterval() throws Exception {
		MainActivity main = start("distance", "100", "turnangle", "30", "minint", "35", "debugging", "true");
		locate(NETWORK_PROVIDER, 35.0, 139.0, 0, 0, 0);
		main.findViewById(R.id.ToggleButtonOn).performClick();
		assertEquals(1, sent().size());
		locate(NETWORK_PROVIDER, 35.002, 139.0, 0, 0, 0); // 200 m as the app counts (1 deg = 100 km)
		tick(30);
		assertEquals(1, sent().size());
		tick(10);
		assertEquals(2, sent().size());
		assertEquals(ME + "3500.12N/13900.00E>000/000 /A=000000 U2APRS +D", sent().get(1));
		locate(NETWORK_PROVIDER, 35.0022, 139.0, 30, 0, 0); // each fix 20 m on, under "distance"
		tick(40);
		assertEquals(2, sent().size());
		locate(NETWORK_PROVIDER, 35.0024, 139.0, 90, 0, 0);
		tick(2);
		assertEquals(ME + "3500.14N/13900.00E>090/000 /A=000000 U2APRS +A", sent().get(2));
	}

	/** J5 GPS on demand: start search places without beacon; Beacon searches and sends; a sensor turn over "direction_diff" beacons after the minimum interval. */
	@Test
	public void gpsOnDemandSearchesAndBeaconsOnSensorTurn() throws Exception {
		SensorManager sm = (SensorManager) TestApp.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sm).addSensor(compass);
		MainActivity main = start("source", "Gps", "gps_on_demand", "true", "direction_diff", "45");
		locate(GPS_PROVIDER, 35.0, 139.0, 0, 0, 0);
		assertTrue(TestApp.waitFor(() -> main.myLocation != null, 3000));
		assertEquals(0, sent().size());
		main.findViewById(R.id.ToggleButtonOn).performClick();
		locate(GPS_PROVIDER, 35.5, 139.5, 0, 0, 0);
		assertTrue(heard(1).startsWith(ME + "3530.00N/13930.00E>"));
		tick(30);
		locate(GPS_PROVIDER, 36.0, 140.0, 0, 0, 0);
		TestApp.run(700);
		assertEquals(1, sent().size());
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {90, 0, 0}).build());
		tick(1);
		locate(GPS_PROVIDER, 36.0, 140.0, 0, 0, 0);
		assertTrue(heard(2).startsWith(ME + "3600.00N/14000.00E>"));
	}

	private static MainActivity launch() {
		TestApp.providers(true);
		TestApp.launch();
		return RootActivity.activityMain;
	}

	/** The app logged in to the stand-in as N0CALL-7, a second client listening. */
	private MainActivity start(String... kv) throws IOException {
		TestApp.loggedIn(server = new aprsis.AprsIsServer(0, 0), kv);
		peer = new TestApp.Client(server, "N0CALL-1");
		return RootActivity.activityMain;
	}

	/** A server answering each line "# logresp CALL answer"; returns the lines it gets. */
	private List<String> serve(String answer) throws IOException {
		raw = new ServerSocket(0);
		List<String> lines = Collections.synchronizedList(new ArrayList<String>());
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Socket s = raw.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					for (String l; (l = in.readLine()) != null;) {
						lines.add(l);
						String r = "# logresp " + l.split(" ")[1] + " " + answer + ", server T\r\n";
						s.getOutputStream().write(r.getBytes(StandardCharsets.UTF_8));
					}
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return lines;
	}

	private static void locate(String provider, double lat, double lon, float bearing, float speed, double alt) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setBearing(bearing);
		l.setSpeed(speed);
		l.setAltitude(alt);
		TestApp.locate(RootActivity.activityMain, l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Seconds pass on the main looper at once (the app's 1 s timer drifts a little here). */
	private static void tick(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The beacons the app has sent, by the toast it shows for each. */
	private static List<String> sent() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> r = new ArrayList<String>();
		for (String t : TestApp.toasts()) if (t.startsWith(ME)) r.add(t.trim());
		return r;
	}

	/** The n-th beacon of the app the other client heard (null if none in 5 s). */
	private String heard(int n) {
		List<String> r = new ArrayList<String>();
		TestApp.waitFor(() -> {
			r.clear();
			synchronized (peer.heard) {
				for (String l : peer.heard) if (l.startsWith(ME)) r.add(l);
			}
			return r.size() >= n;
		}, 5000);
		return r.size() >= n ? r.get(n - 1) : null;
	}

	private static Adapter messages() {
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) RootActivity.activityMessage.findViewById(R.id.ListViewMain)).getAdapter();
	}
}
