/*
 * Starts the app through TestApp as the launcher would. It then checks the tab set chosen by
 * preferences and location providers, the first-run callsign prompt, and both ways to quit.
 * Quitting must stop the audio decoder, location updates, the server socket, speech, notifications
 * and the service. TestApp.prefs and TestApp.providers must be called before launch, because the
 * tabs are built while the app starts. The helpers read tab titles, look up strings and search the
 * intents the app started.
 */
package com.welbero.aprs.u2aprs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

/** J1 Launch, J2 First-run setup, J15 Quit: the app as Android's launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/**
	 * Reads the title TextView of each tab in order, so a comparison checks both which tabs exist
	 * and their order.
	 */
	private static List<String> labels(RootActivity root) {
		List<String> r = new ArrayList<String>();
		TabWidget tw = root.tabHost.getTabWidget();
		for (int i = 0; i < tw.getTabCount(); i++) {
			r.add(((TextView) tw.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		return r;
	}

	private static String s(int id) {
		return TestApp.app().getString(id);
	}

	/** The next activity the app started whose intent has this action or class. */
	private static Intent next(String what) {
		// getNextStartedActivity removes each intent it returns. Intents skipped on the way to a
		// match are lost to later calls, and null comes back once the list is empty.
		for (Intent i; (i = shadowOf(TestApp.app()).getNextStartedActivity()) != null;) {
			if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) return i;
		}
		return null;
	}

	private static Object service(String name) {
		return TestApp.app().getSystemService(name);
	}

	@Test
	public void launchShowsMainAprsfiMessageAfskTabs() {
		// Location providers must be on before launch; with none, only the NoMain tab appears, as
		// the last test shows.
		TestApp.providers(true);
		RootActivity root = TestApp.launch();
		assertEquals(Arrays.asList(s(R.string.TabMain), s(R.string.TabFi), s(R.string.TabMessage), s(R.string.TabAfsk)), labels(root));
		assertEquals(0, root.tabHost.getCurrentTab());
		assertSame(RootActivity.activityMain, root.getCurrentActivity());
		assertNotNull(RootActivity.activityMessage);
		assertNotNull(RootActivity.activityAfsk);
	}

	@Test
	public void serviceModeRunsInForegroundAndHiddenAprsfiDropsItsTab() {
		// Service mode swaps the tab titles for their Service versions and adds a foreground
		// notification under the app_name id; hideaprsfi removes the second tab, which leaves
		// three.
		TestApp.prefs("iamservice", "true", "hideaprsfi", "true");
		TestApp.providers(true);
		RootActivity root = TestApp.launch();
		NotificationManager nm = (NotificationManager) TestApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(R.string.app_name));
		assertEquals(Arrays.asList(s(R.string.TabMainService), s(R.string.TabMessageService), s(R.string.TabAfskService)), labels(root));
	}

	@Test
	public void firstRunAsksForCallsignAndItsDialogStoresIt() {
		TestApp.providers(true);
		TestApp.launch();
		// The prompt toast appears after launch, so the test polls for up to 3 seconds before
		// looking for the preferences intent.
		assertTrue(TestApp.waitFor(() -> TestApp.toasts().contains(s(R.string.INPUTYOURCALLSIGN)), 3000));
		Intent intent = next(MyPreferenceActivity.class.getName());
		assertTrue(intent.getBooleanExtra("IsFirstCall", false));
		// Robolectric records started activities but does not run them, so the preference screen
		// is built by hand from the captured intent.
		Robolectric.buildActivity(MyPreferenceActivity.class, intent).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editTextCallsign)).setText(" n0call-7 ");
		((EditText) d.findViewById(R.id.editTextPasscode)).setText("13023");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.run(0);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(TestApp.app());
		// The callsign is stored trimmed but keeps its lower case and SSID; the passcode is stored
		// as typed.
		assertEquals("n0call-7", sp.getString("callsign", null));
		assertEquals("13023", sp.getString("passcode", null));
	}

	@Test
	public void quitFromMenuStopsEverything() throws Exception {
		// Port 0 takes a free port for the app to connect to. The 10-second timeouts keep accept
		// and readLine from hanging the test.
		try (ServerSocket server = new ServerSocket(0)) {
			server.setSoTimeout(10000);
			// Setting the AFSK RX flag before launch makes the app start a decoder thread that
			// reads audio.
			TestApp.app().getSharedPreferences("AFSK", Context.MODE_PRIVATE).edit().putBoolean("RX", true).commit();
			Thread[] decoder = new Thread[1];
			// The audio source records which thread reads from it, so the test can later check
			// that this thread ended. Returning n reports a full buffer on every read.
			ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInShortArray(short[] a, int off, int n, boolean blocking) {
					decoder[0] = Thread.currentThread();
					return n;
				}
			});
			RootActivity root = TestApp.launchAt(server.getLocalPort(), "iamservice", "true");
			MainActivity main = RootActivity.activityMain;
			// ActivityManager is made to list LocalService as running, so quitting has a service
			// to stop.
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(TestApp.app(), LocalService.class);
			shadowOf((ActivityManager) service(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
			// Answering the speech-data check with a pass lets the main activity create mTts,
			// which quitting must shut down.
			shadowOf(main).receiveResult(next(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
			try (Socket link = server.accept()) {
				link.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(link.getInputStream()));
				// The login line carries the callsign upper-cased ("N0CALL-7"), although the
				// preference holds "n0call-7".
				assertTrue(in.readLine().startsWith("user N0CALL-7 pass 13023")); // logged in (J3 checks the rest)
				main.findViewById(R.id.TextViewPosition).performLongClick();
				((SeekBar) main.findViewById(R.id.SeekBarTextSize)).setProgress(200); // 20 px + 5 px offset
				LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
				NotificationManager nm = (NotificationManager) service(Context.NOTIFICATION_SERVICE);
				assertTrue(TestApp.waitFor(() -> decoder[0] != null, 3000));
				assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
				// The only notification before quitting is the service-mode one.
				assertEquals(1, shadowOf(nm).size());

				shadowOf(main).clickMenuItem(R.id.quit);
				assertTrue(TestApp.waitFor(() -> !decoder[0].isAlive(), 3000));
				// A progress of 200 becomes 200 / 10 + 5 = 25, and quitting saves it as the
				// txtPosition size.
				assertEquals(25f, main.getPreferences(Context.MODE_PRIVATE).getFloat("txtPosition", 0), 0.01);
				assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
				// readLine returns null only after the app closes its end of the connection.
				assertNull(in.readLine()); // socket closed by the app
				assertTrue(shadowOf(main.mTts).isShutdown());
				assertEquals(0, shadowOf(nm).size());
				assertEquals(LocalService.class.getName(), shadowOf(TestApp.app()).getNextStoppedService().getComponent().getClassName());
				assertTrue(root.isFinishing());
			}
		}
	}

	@Test
	public void backAndYesQuitsAndClearcacheEmptiesTheCache() throws Exception {
		TestApp.prefs("clearcache", "true");
		TestApp.providers(true);
		RootActivity root = TestApp.launch();
		File cached = new File(TestApp.app().getCacheDir(), "tiles/t.png");
		// Puts a file in a subfolder of the cache directory, so the check can see that the folder
		// itself is removed too.
		assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		RootActivity.activityMain.dispatchKeyEvent(back);
		// Answering no keeps the app running, which is checked after the queued work has run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestApp.run(0);
		assertFalse(root.isFinishing());
		RootActivity.activityMain.dispatchKeyEvent(back);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestApp.waitFor(root::isFinishing, 1000));
		// Android then destroys the finished root
		android.app.ActivityThread.currentActivityThread().getInstrumentation().callActivityOnDestroy(root);
		assertFalse(cached.exists() || cached.getParentFile().exists());
	}

	@Test
	public void noLocationProviderGivesNoMainWhoseButtonOpensLocationSettings() {
		// With every provider off, the app shows only the NoMain tab.
		TestApp.providers(false);
		RootActivity root = TestApp.launch();
		assertEquals(Arrays.asList(s(R.string.TabNoMain)), labels(root));
		NoMainActivity noMain = RootActivity.activityNoMain;
		noMain.findViewById(R.id.ButtonCallSetup).performClick();
		Intent settings = next(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		assertNotNull(settings);
		assertTrue(settings.toString(), new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).filterEquals(settings));
		// Returning from location settings with a cancel result closes NoMain.
		shadowOf(noMain).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(noMain.isFinishing());
	}
}
