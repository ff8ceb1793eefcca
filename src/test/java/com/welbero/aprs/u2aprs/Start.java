package com.welbero.aprs.u2aprs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher (not a test: surefire's default includes leave it out). Does what Android's launcher
 * does under Robolectric: starts U2APRSActivity, follows it to RootActivity and its tabs, lets the
 * app run, then prints tabs, texts and toasts and writes target/u2aprs-screen.png.
 * System properties: start.pref.KEY=VALUE (true/false stored as booleans), start.lat, start.lon,
 * start.seconds, start.click (ids of Main's views clicked halfway through), start.tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("start.pref.")) {
				String v = System.getProperty(key);
				String k = key.substring("start.pref.".length());
				if (v.equals("true") || v.equals("false")) ed.putBoolean(k, Boolean.parseBoolean(v));
				else ed.putString(k, v);
			}
		}
		ed.commit();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		boolean located = System.getProperty("start.lat") != null;
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, located);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, located);

		Robolectric.buildActivity(U2APRSActivity.class).setup();
		Intent next = shadowOf(app).getNextStartedService();
		if (next != null) { // "iamservice": the service opens RootActivity
			Robolectric.buildService(LocalService.class, next).create().startCommand(0, 1);
		}
		next = shadowOf(app).getNextStartedActivity();
		Activity root = Robolectric.buildActivity(RootActivity.class, next).setup().get();

		long seconds = Long.getLong("start.seconds", 10);
		String[] clicks = System.getProperty("start.click", "").split(",");
		int toasts = 0;
		for (long t = 0; t < seconds * 10; t++) {
			if (located && t % 50 == 0) {
				for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
					Location loc = new Location(p);
					loc.setLatitude(Double.parseDouble(System.getProperty("start.lat")));
					loc.setLongitude(Double.parseDouble(System.getProperty("start.lon", "0")));
					loc.setTime(System.currentTimeMillis());
					shadowOf((LocationManager) RootActivity.activityMain.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
				}
			}
			for (int i = 0; t == seconds * 5 && i < clicks.length && !clicks[i].isEmpty(); i++) {
				System.out.println("click: " + clicks[i]);
				RootActivity.activityMain.findViewById(app.getResources().getIdentifier(
						clicks[i], "id", app.getPackageName())).performClick();
			}
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			List<Toast> shown = shadowOf(app).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				Toast toast = shown.get(toasts);
				Object text = ReflectionHelpers.getField(shadowOf(toast), "text");
				System.out.println("toast: " + (text != null ? text : texts(toast.getView())));
			}
		}

		RootActivity r = (RootActivity) root;
		TabWidget tabs = r.tabHost.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			String tag = i == r.tabHost.getCurrentTab() ? " (shown)" : "";
			System.out.println("tab " + i + ": " + texts(tabs.getChildTabViewAt(i)) + tag);
		}
		for (Activity a : new Activity[] {RootActivity.activityMain, RootActivity.activityFi,
				RootActivity.activityMessage, RootActivity.activityAfsk, RootActivity.activityNoMain}) {
			if (a != null) {
				System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + texts(a.getWindow().getDecorView()));
			}
		}
		r.tabHost.setCurrentTab(Integer.getInteger("start.tab", r.tabHost.getCurrentTab()));
		shadowOf(Looper.getMainLooper()).idle();
		View decor = root.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bmp = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File png = new File("target/u2aprs-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	/** The visible texts of a view tree, the rows of lists included. */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v == null || v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(" | ");
		}
		if (v instanceof AdapterView) {
			Adapter ad = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				sb.append("\n  row: ").append(texts(ad.getView(i, null, (ViewGroup) v)));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
