package com.welbero.aprs.u2aprs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher (not a test: surefire's default includes leave it out). Does what Android's launcher
 * does under Robolectric: starts U2APRSActivity, follows it to RootActivity and its tabs, lets the
 * app run, then prints tabs, texts and toasts and writes target/u2aprs-screen.png.
 * System properties: start.pref.KEY=VALUE (true/false stored as booleans), start.lat, start.lon
 * (without them no location provider is enabled), start.seconds, start.click (ids of Main's views
 * clicked halfway through), start.tab (the tab shown in the screenshot). The screenshot shows what
 * Robolectric's graphics mode draws: -Drobolectric.graphicsMode=NATIVE draws it all.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("start.pref.")) {
				TestApp.prefs(key.substring("start.pref.".length()), System.getProperty(key));
			}
		}
		String lat = System.getProperty("start.lat");
		TestApp.providers(lat != null);
		RootActivity root = TestApp.launch();

		long seconds = Long.getLong("start.seconds", 10);
		String[] clicks = System.getProperty("start.click", "").split(",");
		int toasts = 0;
		for (long t = 0; t < seconds * 10; t++) {
			if (lat != null && t % 50 == 0) {
				double lon = Double.parseDouble(System.getProperty("start.lon", "0"));
				TestApp.locate(LocationManager.GPS_PROVIDER, Double.parseDouble(lat), lon);
				TestApp.locate(LocationManager.NETWORK_PROVIDER, Double.parseDouble(lat), lon);
			}
			for (int i = 0; t == seconds * 5 && i < clicks.length && !clicks[i].isEmpty(); i++) {
				System.out.println("click: " + clicks[i]);
				RootActivity.activityMain.findViewById(root.getResources().getIdentifier(
						clicks[i], "id", root.getPackageName())).performClick();
			}
			TestApp.run(100);
			List<String> shown = TestApp.toasts();
			for (; toasts < shown.size(); toasts++) {
				System.out.println("toast: " + shown.get(toasts));
			}
		}

		TabWidget tabs = root.tabHost.getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			String tag = i == root.tabHost.getCurrentTab() ? " (shown)" : "";
			System.out.println("tab " + i + ": " + texts(tabs.getChildTabViewAt(i)) + tag);
		}
		for (Activity a : new Activity[] {RootActivity.activityMain, RootActivity.activityFi,
				RootActivity.activityMessage, RootActivity.activityAfsk, RootActivity.activityNoMain}) {
			if (a != null) {
				System.out.println("== " + a.getClass().getSimpleName() + " ==\n" + texts(a.getWindow().getDecorView()));
			}
		}
		root.tabHost.setCurrentTab(Integer.getInteger("start.tab", root.tabHost.getCurrentTab()));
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
