package com.welbero.aprs.u2aprs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private aprsis.AprsIsServer server;
	private TestApp.Client peer;

	@Before
	public void setUp() throws Exception {
		server = new aprsis.AprsIsServer(0, 0);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		if (peer != null) peer.close();
		server.close();
	}

	private RootActivity start(String... prefs) throws Exception {
		TestApp.prefs("callsign", "N0CALL-7", "passcode", "13023", "aprsserver", "127.0.0.1",
				"aprsport", "" + server.getTcpPort(), "server_protocol", "TCP");
		TestApp.prefs(prefs);
		TestApp.providers(true);
		long t0 = System.currentTimeMillis();
		RootActivity root = TestApp.launch();
		TestApp.locate(LocationManager.GPS_PROVIDER, 35.68, 139.77);
		String connected = root.getString(R.string.CONNECTED);
		assertTrue(TestApp.waitFor(() -> TestApp.toasts().contains(connected), 5000));
		System.out.println("connected after " + (System.currentTimeMillis() - t0));
		peer = new TestApp.Client(server.getTcpPort(), "N0CALL", "13023");
		assertNotNull(peer.await("logresp", 2000));
		return root;
	}

	@Test
	public void explore() throws Exception {
		RootActivity root = start("message_vibration", "true", "voice_synthesis", "true", "showack", "true");
		shadowOf(RootActivity.activityMain).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		TestApp.run(200);
		System.out.println("tts " + RootActivity.activityMain.mTts);
		peer.send("N0CALL>APRS::N0CALL-7 :hello there{12");
		System.out.println("ack " + peer.await("ack12", 3000));
		ListView lv = RootActivity.activityMessage.findViewById(R.id.ListViewMain);
		for (int i = 0; i < lv.getCount(); i++) {
			ListItem it = (ListItem) lv.getItemAtPosition(i);
			System.out.println("item " + it.callsign + " | " + it.message);
		}
		System.out.println("tab " + root.tabHost.getCurrentTab());
		System.out.println("toasts " + TestApp.toasts());
		System.out.println("spoken " + shadowOf(RootActivity.activityMain.mTts).getLastSpokenText());
		System.out.println("vib " + shadowOf((android.os.Vibrator) root.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		NotificationManager nm = (NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE);
		System.out.println("notes " + shadowOf(nm).getAllNotifications());
	}
}
