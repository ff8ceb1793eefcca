package com.welbero.aprs.u2aprs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android's launcher does, and drives it in tests and in Start. */
public class TestApp {

	/** Stores settings as a user would: "true"/"false" as booleans, the rest as text. */
	public static void prefs(String... keyValues) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			String v = keyValues[i + 1];
			if (v.equals("true") || v.equals("false")) ed.putBoolean(keyValues[i], Boolean.parseBoolean(v));
			else ed.putString(keyValues[i], v);
		}
		ed.commit();
	}

	/** Enables or disables both location providers; must come before launch. */
	public static void providers(boolean enabled) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, enabled);
	}

	/** U2APRSActivity, followed to RootActivity (through LocalService with "iamservice"). */
	public static RootActivity launch() {
		Robolectric.buildActivity(U2APRSActivity.class).setup();
		Intent next = shadowOf(app()).getNextStartedService();
		if (next != null) {
			Robolectric.buildService(LocalService.class, next).create().startCommand(0, 1);
		}
		next = shadowOf(app()).getNextStartedActivity();
		return Robolectric.buildActivity(RootActivity.class, next).setup().get();
	}

	/** The app launched with providers on, set to log in as N0CALL-7 (passcode 13023) over TCP to 127.0.0.1:port, then prefs. */
	public static RootActivity launchAt(int port, String... prefs) {
		prefs("callsign", "N0CALL-7", "passcode", "13023", "aprsserver", "127.0.0.1", "aprsport", "" + port,
				"server_protocol", "TCP");
		prefs(prefs);
		providers(true);
		return launch();
	}

	/** Starts server and launches the app as launchAt does; returns once the app is CONNECTED to it. */
	public static RootActivity loggedIn(aprsis.AprsIsServer server, String... prefs) throws IOException {
		server.start();
		RootActivity root = launchAt(server.getTcpPort(), prefs);
		String connected = root.getString(R.string.CONNECTED);
		assertTrue(waitFor(() -> toasts().contains(connected), 10000));
		return root;
	}

	/** Settings changed through Setup in Main's menu, as a user does, and the result back in Main. */
	public static void setup(String... prefs) {
		MainActivity main = RootActivity.activityMain;
		shadowOf(main).clickMenuItem(R.id.setup);
		Intent i = shadowOf(main).getNextStartedActivity();
		prefs(prefs);
		shadowOf(main).receiveResult(i, Activity.RESULT_OK, null);
	}

	/**
	 * Quits the app (MainActivity.Finisher) and waits for its socket and decoder threads to end, so
	 * nothing reaches a later test. Its socket is closed too: a read blocked on it ends at once.
	 */
	public static void quit() throws Exception {
		MainActivity main = RootActivity.activityMain;
		if (main == null) return;
		Thread runner = ReflectionHelpers.getField(main, "runnerR");
		Socket socket = ReflectionHelpers.getField(main, "socket");
		Thread dec = RootActivity.activityAfsk == null ? null : RootActivity.activityAfsk.runnerDec;
		main.Finisher();
		if (socket != null) socket.close();
		if (runner != null) runner.join(5000);
		if (dec != null) dec.join(2000);
		RootActivity.activityMain = null; // quit once: a later test that launches nothing must not quit it again
	}

	/** The location provider of MainActivity reports a position. */
	public static void locate(String provider, double lat, double lon) {
		Location loc = new Location(provider);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		locate(RootActivity.activityMain, loc);
	}

	private static long reports = 0;

	/**
	 * The location provider of ctx's LocationManager reports loc (altitude, bearing, speed as set).
	 * Each report is stamped 1 s after the last, so Robolectric passes on every one
	 * (it drops a report less than the listener's minimum interval after the previous one).
	 */
	public static void locate(Context ctx, Location loc) {
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(++reports * 1000000000L);
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	/** Lets the app run for ms milliseconds, real and main-looper time together. */
	public static void run(long ms) {
		waitFor(() -> false, ms);
	}

	/** Runs the app until cond holds or ms pass; returns cond. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.getAsBoolean()) return true;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return cond.getAsBoolean();
	}

	/** Texts of every toast shown so far, custom toasts by their TextViews. */
	public static List<String> toasts() {
		List<String> r = new ArrayList<String>();
		for (Toast t : shadowOf(app()).getShownToasts()) {
			Object text = ReflectionHelpers.getField(shadowOf(t), "text");
			if (text == null && t.getView() != null) {
				text = ((android.widget.TextView) t.getView().findViewById(R.id.TextBudView)).getText();
			}
			r.add(String.valueOf(text));
		}
		return r;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A raw APRS-IS client: logs in, sends lines, collects what it hears. */
	public static class Client implements AutoCloseable {
		private final Socket socket;
		private final OutputStream out;
		public final List<String> heard = new ArrayList<String>();

		/** Logs in to server as call (passcode 13023) and waits for its logresp. */
		public Client(aprsis.AprsIsServer server, String call) throws IOException {
			socket = new Socket("127.0.0.1", server.getTcpPort());
			out = socket.getOutputStream();
			Thread reader = new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					for (String l; (l = in.readLine()) != null;) {
						synchronized (heard) {
							heard.add(l);
						}
					}
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
			send("user " + call + " pass 13023 vers test 1");
			assertNotNull(await("logresp", 5000));
		}

		public void send(String line) throws IOException {
			out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		/** The first line heard that contains part, waiting while the app runs. */
		public String await(String part, long ms) {
			String[] found = new String[1];
			waitFor(() -> {
				synchronized (heard) {
					for (String l : heard) {
						if (l.contains(part)) {
							found[0] = l;
							return true;
						}
					}
				}
				return false;
			}, ms);
			return found[0];
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}
}
