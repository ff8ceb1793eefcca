/*
 * Drives the Message tab through an in-process APRS-IS server. The app logs in to it, and a peer
 * client injects packets and reads what the app sends. The tests check list rows, acks and
 * rejects, the buddy filter, compose and send, retry timing, the message queue under concurrency,
 * history, voice input and notifications. Each test fills in server, peer, root and me through
 * start or launched, and tearDown releases them. Several tests read or set private members of
 * MessageActivity by name through reflection (LetsTerminate, IsThreadSenderRunning, MessageQueue,
 * CheckSend, Firetime). Renaming any of these only shows up as a failure at run time.
 */
package com.welbero.aprs.u2aprs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.Overlay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** J7 receive messages, J8 buddy watch, J9 compose and send, J14 notifications. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	/**
	 * Each test gets its own server object, which tearDown closes.
	 */
	private final aprsis.AprsIsServer server = new aprsis.AprsIsServer(0, 0);
	private TestApp.Client peer;
	private RootActivity root;
	/**
	 * Set in launched() from the MYPROGID string plus "83::"; every expected outgoing line is
	 * built on it.
	 */
	private String me; // what the app sends as: "N0CALL-7>APZ83::"

	@After
	public void tearDown() throws Exception {
		// Runs before quit, while the Message activity still exists; TestApp.quit comes next, then
		// the peer and the server are closed.
		if (RootActivity.activityMessage != null) stopSender(); // else it resends into later tests
		TestApp.quit();
		if (peer != null) peer.close();
		server.close();
	}

	/** The launched app at a GPS position; its speech engine is there (the app's ACTION_CHECK_TTS_DATA request passes). */
	private void launched(RootActivity r) {
		root = r;
		// Gives the app a GPS fix near the given coordinates before anything is sent.
		TestApp.locate(LocationManager.GPS_PROVIDER, 35.68, 139.77);
		me = "N0CALL-7>" + root.getString(R.string.MYPROGID) + "83::";
		// A passing check lets the main activity create mTts, which spoken() reads.
		shadowOf(RootActivity.activityMain).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
	}

	/** The app logged in to the stand-in, and a second client (peer) that talks to it. */
	private void start(String... prefs) throws Exception {
		launched(TestApp.loggedIn(server, prefs));
		// The peer logs in as the app's callsign without its SSID and both sends packets and
		// records what it hears.
		peer = new TestApp.Client(server, "N0CALL");
	}

	/** Message tab rows as "callsign-line|message". */
	private List<String> rows() {
		ListView lv = RootActivity.activityMessage.findViewById(R.id.ListViewMain);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			ListItem it = (ListItem) lv.getItemAtPosition(i);
			r.add(it.callsign + "|" + it.message);
		}
		return r;
	}

	private boolean listed(String part) {
		// Packets arrive on other threads, so this polls the rows for up to 3 seconds instead of
		// reading them once.
		return TestApp.waitFor(() -> rows().stream().anyMatch(r -> r.contains(part)), 3000);
	}

	private List<Notification> notes() {
		return shadowOf((NotificationManager) root.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private String noteText() {
		// Inflates the first notification's RemoteViews so the text it would show can be read.
		View v = notes().get(0).contentView.apply(root, null);
		return ((TextView) v.findViewById(R.id.TextNotification)).getText().toString();
	}

	private String spoken() {
		return shadowOf(RootActivity.activityMain.mTts).getLastSpokenText();
	}

	private boolean vibrating() {
		return shadowOf((Vibrator) root.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	/** Mail button on the Message tab; returns the SendMsg it opens. */
	private ActivityController<SendMsg> compose() {
		// Tab 2 is the Message tab only while the second tab is shown; hideaprsfi makes it tab 1.
		root.tabHost.getTabWidget().getChildTabViewAt(2).performClick();
		RootActivity.activityMessage.findViewById(R.id.ButtonComposeMail).performClick();
		// Robolectric only records the started activity, so SendMsg is built from the captured
		// intent.
		Intent i = shadowOf(RootActivity.activityMessage).getNextStartedActivity();
		return Robolectric.buildActivity(SendMsg.class, i).setup();
	}

	/** Types recipient and text in SendMsg, presses Send and hands the result to the Message tab. */
	private void send(ActivityController<SendMsg> c, String to, String text) {
		SendMsg s = c.get();
		((TextView) s.findViewById(R.id.EditTextRecipent)).setText(to);
		((TextView) s.findViewById(R.id.EditTextMsg)).setText(text);
		s.findViewById(R.id.ButtonSendMsg).performClick();
		// Passes SendMsg's result code and intent back to the Message tab, as the framework does
		// when SendMsg finishes.
		shadowOf(RootActivity.activityMessage).receiveResult(s.getIntent(), shadowOf(s).getResultCode(),
				shadowOf(s).getResultIntent());
	}

	private static String describe(android.graphics.Bitmap b) {
		return shadowOf(b).getDescription();
	}

	/** Stops the Message tab's sender thread (it restarts on the tab's onResume), so a rule test drives CheckSend itself. */
	private MessageActivity stopSender() {
		MessageActivity ma = RootActivity.activityMessage;
		// LetsTerminate is set before stopThreadSender, and the loop then waits up to 3 seconds
		// for IsThreadSenderRunning to turn false.
		ReflectionHelpers.setField(ma, "LetsTerminate", true);
		ma.stopThreadSender();
		assertTrue(TestApp.waitFor(() -> !(Boolean) ReflectionHelpers.getField(ma, "IsThreadSenderRunning"), 3000));
		return ma;
	}

	private List<?> queue() {
		return ReflectionHelpers.getField(RootActivity.activityMessage, "MessageQueue");
	}

	@Test
	public void messageToMeIsListedAckedAndAnnounced() throws Exception {
		start("message_vibration", "true", "voice_synthesis", "true");
		// The "{12" suffix is a message id; the ack echoes it as "ack12", with the addressee
		// padded to nine characters ("N0CALL   ").
		peer.send("N0CALL>APRS::N0CALL-7 :hello there{12");
		assertEquals(me + "N0CALL   :ack12", peer.await(":ack", 3000));
		assertTrue(listed("From N0CALL to N0CALL-7 |hello there"));
		// An incoming message to the app's callsign switches the view to the Message tab.
		assertEquals("message", root.tabHost.getCurrentTabTag());
		assertTrue(TestApp.toasts().contains("You have a message from N0CALL."));
		assertTrue(vibrating());
		assertTrue(noteText().contains("MSG from  N0CALL"));
		assertTrue(spoken(), spoken().endsWith("hello there."));
	}

	@Test
	public void stationsChooseWhichMessagesAreListed() throws Exception {
		// Starts without a stations preference: the first packet, to another station, must be
		// missing from the list, while the one to the app's callsign shows and marks that the
		// earlier one was handled.
		start();
		peer.send("K1ABC>APRS::W1XYZ    :one");
		peer.send("K1ABC>APRS::N0CALL-7 :mark1");
		assertTrue(listed("mark1"));
		// From here the rows must show "two" from one sender but not "three" from the other; with
		// "All", "four" is listed as well.
		TestApp.setup("stations", "My country");
		peer.send("K1ABC>APRS::W1XYZ    :two");
		peer.send("JA1ABC>APRS::W1XYZ    :three");
		peer.send("K1ABC>APRS::N0CALL-7 :mark2");
		assertTrue(listed("mark2"));
		TestApp.setup("stations", "All");
		peer.send("JA1ABC>APRS::W1XYZ    :four");
		assertTrue(listed("From JA1ABC to W1XYZ |four"));
		String all = rows().toString();
		assertFalse(all, all.contains("one") || all.contains("three"));
		assertTrue(all, all.contains("From K1ABC to W1XYZ |two"));
		// none of these was to me: no ack went out
		assertNull(peer.await(":ack", 0));
	}

	@Test
	public void ackRejShortTextAndAutoReply() throws Exception {
		start();
		TestApp.setup("autoreply_on", "true", "autoreply_message", "QRT", "showack", "true");
		ActivityController<SendMsg> c = compose();
		send(c, "K1ABC", "first");
		send(c, "K1ABC", "second");
		send(c, "K1ABC", "third");
		// The three messages get consecutive ids, n, n+1 and n+2, taken from the first one.
		String first = peer.await(":first{", 3000), second = peer.await(":second{", 3000), third = peer.await(":third{", 3000);
		assertNotNull(third);
		stopSender(); // all sent once; keeps the queue still while it is counted
		int n = Integer.parseInt(first.substring(first.indexOf('{') + 1));
		assertEquals(me + "K1ABC    :second{" + (n + 1), second);
		assertEquals(me + "K1ABC    :third{" + (n + 2), third);
		// An ack addressed to another station is ignored. The ack for n+1 and the reject for n+2
		// each remove their message, so only "first" stays queued (size 1).
		peer.send("K1ABC>APRS::W1XYZ    :ack" + n); // someone else's ack
		peer.send("K1ABC>APRS::N0CALL-7 :ack" + (n + 1));
		peer.send("K1ABC>APRS::N0CALL-7 :rej" + (n + 2));
		assertTrue(listed("Message was rejected by K1ABC"));
		assertTrue(listed("ACK received from K1ABC"));
		assertEquals(1, queue().size());
		// a text under 4 characters without an id: listed, not acked
		peer.send("K1ABC>APRS::N0CALL-7 :73");
		assertTrue(listed("From K1ABC to N0CALL-7 |73"));
		assertNull(peer.await("K1ABC    :ack", 0));
		// with an id: acked and auto-replied
		peer.send("K1ABC>APRS::N0CALL-7 :are you there{AB");
		assertEquals(me + "K1ABC    :ackAB", peer.await("K1ABC    :ack", 3000));
		// Auto-reply sends "AA:" followed by the configured text.
		assertEquals(me + "K1ABC    :AA:QRT", peer.await(":AA:", 3000));
	}

	@Test
	public void budPacketIsListedNotifiedAndDrawn() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			// A buddy list saved before launch goes to the server as the "filter b/..." part of
			// the login line.
			TestApp.app().getSharedPreferences("budlist", Context.MODE_PRIVATE).edit().putString("strBud", "/K1ABC/JA1*").commit();
			launched(TestApp.launchAt(ss.getLocalPort(), "bud_sense", "true", "bud_vibrate", "true", "bud_voicex", "true"));
			ss.setSoTimeout(8000);
			// This test accepts the app's connection on a raw socket and plays the server itself,
			// so it can send the logresp line and a position packet.
			Socket app = ss.accept();
			List<String> got = Collections.synchronizedList(new ArrayList<String>());
			// A reader thread gathers the app's lines into a synchronized list, so the test thread
			// can poll it.
			new Thread(() -> {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream()));
					for (String l; (l = in.readLine()) != null;) got.add(l);
				} catch (Exception e) {
				}
			}).start();
			assertTrue(TestApp.waitFor(() -> !got.isEmpty(), 5000));
			assertTrue(got.get(0), got.get(0).endsWith(" filter b/K1ABC/JA1*"));
			String packet = "JA1ZZZ-9>APRS:=3541.00N/13946.00E>on the road";
			app.getOutputStream().write(("# logresp N0CALL-7 verified\r\n" + packet + "\r\n").getBytes());
			assertTrue(listed("Friend packet JA1ZZZ-9|" + packet));
			assertTrue(noteText().contains("Friend:  JA1ZZZ-9"));
			assertTrue(vibrating());
			// Speech reads the SSID dash as "hyphen".
			assertEquals("JA1ZZZ hyphen 9 beaconing", spoken());
			assertTrue(TestApp.toasts().contains("JA1ZZZ-9 beaconing!"));
			// The buddy toast with a custom view carries the station symbol; it must match the
			// symbol drawn for table '/' and code '>' from the packet.
			android.widget.Toast toast = shadowOf(TestApp.app()).getShownToasts().stream().filter(t -> t.getView() != null).findFirst().get();
			ImageView sym = toast.getView().findViewById(R.id.ImageBudView);
			assertEquals(describe(RootActivity.activityMain.makeAprsSymbol(root.getResources(), '/', '>')),
					describe(((android.graphics.drawable.BitmapDrawable) sym.getDrawable()).getBitmap()));
			app.close();
		}
		boolean drawn = false;
		for (Overlay o : ((com.google.android.maps.MapView) RootActivity.activityMain.findViewById(R.id.mapview)).getOverlays()) {
			com.google.android.maps.GeoPoint g = ReflectionHelpers.getField(o, "geoPoint");
			// 3541.00N is 35 + 41/60 = 35.683333 deg, so 35683333 in E6; 13946.00E is 139 + 46/60
			// = 139.766666 deg, so 139766666.
			drawn |= g != null && g.getLatitudeE6() == 35683333 && g.getLongitudeE6() == 139766666;
		}
		assertTrue(drawn);
	}

	@Test
	public void budListMatchesWholeCallsOrStarPatterns() throws Exception {
		TestApp.app().getSharedPreferences("budlist", Context.MODE_PRIVATE).edit().putString("strBud", "/K1ABC/JA1*").commit();
		start("bud_sense", "true");
		// A whole-call entry matches only the exact callsign, so the one with an SSID is left out.
		// The star entry matches only callsigns starting with that prefix, so a different digit or
		// a leading letter is left out. That leaves two friends, listed in order.
		for (String from : new String[] {"K1ABC-5", "JA2ABC", "XJA1ABC", "JA1B", "K1ABC"}) {
			peer.send(from + ">APRS:>status");
		}
		// Waits for the row of the last sender before reading all friend rows.
		assertTrue(listed("Friend packet K1ABC|"));
		List<String> friends = new ArrayList<String>();
		for (String r : rows()) if (r.contains("Friend packet")) friends.add(r.substring(r.indexOf("packet ") + 7));
		assertEquals(Arrays.asList("JA1B|JA1B>APRS:>status", "K1ABC|K1ABC>APRS:>status"), friends);
		// A compressed position of the alternate table: its toast takes the comment's '駅' as the symbol.
		peer.send("JA1ABC>APRS:!\\5L!!<*e7>7P[Tokyo駅");
		assertTrue(listed("Friend packet JA1ABC|"));
		assertTrue(TestApp.toasts().contains("JA1ABC beaconing!"));
	}

	@Test
	public void composedMessageIsSentAndListRowsReplyShowAndClear() throws Exception {
		start();
		ActivityController<SendMsg> c = compose();
		send(c, "k1abc", "hi there");
		String sent = peer.await(":hi there{", 3000);
		// The recipient is upper-cased and padded to nine characters, and the id is a positive
		// integer with no leading zero.
		assertTrue(sent, sent.matches(java.util.regex.Pattern.quote(me + "K1ABC    :hi there{") + "[1-9][0-9]*"));
		// "(1/5)" marks the first of at most five attempts.
		assertTrue(listed("Message sent to K1ABC (1/5)|hi there"));
		c.pause().stop().destroy();
		SendMsg s = compose().get();
		android.widget.ListAdapter calls = ((AutoCompleteTextView) s.findViewById(R.id.EditTextRecipent)).getAdapter();
		// The recipient history now has two entries, and one of them is the callsign just used.
		assertTrue(calls.getCount() == 2 && (calls.getItem(0).equals("K1ABC") || calls.getItem(1).equals("K1ABC")));

		peer.send("W1XYZ>APRS::N0CALL-7 :hello");
		assertTrue(listed("From W1XYZ to N0CALL-7 |hello"));
		ListView lv = RootActivity.activityMessage.findViewById(R.id.ListViewMain);
		int row = lv.getCount() - 1;
		// Tapping a row opens compose addressed to its sender; a long press switches to tab 1 and
		// loads that station's page.
		lv.performItemClick(null, row, 0);
		assertEquals("W1XYZ", shadowOf(RootActivity.activityMessage).getNextStartedActivity().getStringExtra("Recipent"));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, row, 0);
		assertEquals(1, root.tabHost.getCurrentTab());
		assertEquals("http://aprs.fi/?call=W1XYZ&others=1",
				shadowOf((android.webkit.WebView) RootActivity.activityFi.findViewById(R.id.webview)).getLastLoadedUrl());

		stopSender(); // keeps the queue still while it is checked
		// Clearing after confirmation empties the list, the send queue and the notifications.
		RootActivity.activityMessage.findViewById(R.id.ButtonClear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.run(0);
		assertEquals(0, lv.getCount());
		assertTrue(queue().isEmpty());
		assertTrue(notes().isEmpty());
	}

	@Test
	public void unackedMessageIsSentFiveTimesSixtySecondsApart() throws Exception {
		start();
		ActivityController<SendMsg> c = compose();
		MessageActivity ma = stopSender();
		// 5 + 70 = 75 characters; only the first 67 are sent and listed.
		String text = "again" + "0123456789".repeat(7); // 75 characters: APRS allows 67
		send(c, "K1ABC", text);
		for (int k = 1; k <= 5; k++) {
			long before = System.currentTimeMillis();
			// Each due call sends once and lists "k/5"; the message stays queued until the fifth
			// send removes it.
			ReflectionHelpers.callInstanceMethod(ma, "CheckSend");
			long after = System.currentTimeMillis();
			assertTrue(listed("Message sent to K1ABC (" + k + "/5)|" + text.substring(0, 67)));
			assertEquals(k < 5 ? 1 : 0, queue().size());
			if (k == 5) break;
			Object cell = queue().get(0);
			long fire = ReflectionHelpers.getField(cell, "Firetime");
			// The next attempt is due 60 seconds after the send, bounded by the clock reads around
			// the call.
			assertTrue(fire >= before + 60000 && fire <= after + 60000);
			ReflectionHelpers.callInstanceMethod(ma, "CheckSend"); // not due yet: nothing goes out
			// Rewinds Firetime to the earlier time so the next CheckSend finds the message due at
			// once.
			ReflectionHelpers.setField(cell, "Firetime", before);
		}
		TestApp.run(300);
		int sent = 0;
		// The peer's reader thread appends to heard, so the count holds its lock.
		synchronized (peer.heard) {
			for (String l : peer.heard) if (l.startsWith(me + "K1ABC    :" + text.substring(0, 67) + "{")) sent++;
		}
		assertEquals(5, sent);
		// One row per attempt: five in all.
		assertEquals(5, rows().size());
	}

	/** What the UI queues while the sender thread rotates the queue is kept. */
	@Test
	public void messagesQueuedWhileTheSenderRotatesAreKept() throws Exception {
		start();
		ActivityController<SendMsg> c = compose();
		MessageActivity ma = stopSender();
		java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
		List<Throwable> failed = Collections.synchronizedList(new ArrayList<Throwable>());
		// Calls CheckSend in a loop on another thread while the test thread queues 200 messages.
		// Any exception is collected, and every message must still be queued afterwards.
		Thread rotor = new Thread(() -> {
			try {
				while (!done.get()) ReflectionHelpers.callInstanceMethod(ma, "CheckSend");
			} catch (Throwable e) {
				failed.add(e);
			}
		});
		rotor.start();
		for (int i = 0; i < 200; i++) send(c, "K1ABC", "m" + i);
		done.set(true);
		rotor.join();
		assertEquals(new ArrayList<Throwable>(), failed);
		assertEquals(200, queue().size());
	}

	@Test
	public void historyKeepsTwentyNewestAndClears() throws Exception {
		server.start();
		launched(TestApp.launchAt(server.getTcpPort()));
		ActivityController<SendMsg> c = compose();
		// 21 sends, c0 to c20. History keeps the 20 newest, so c0 drops out; recipients are stored
		// upper-cased, oldest first (C1 ... C20).
		for (int i = 0; i <= 20; i++) {
			((TextView) c.get().findViewById(R.id.EditTextRecipent)).setText("c" + i);
			((TextView) c.get().findViewById(R.id.EditTextMsg)).setText("m" + i);
			c.get().findViewById(R.id.ButtonSendMsg).performClick();
		}
		c.pause().stop().destroy();
		c = compose();
		AutoCompleteTextView to = c.get().findViewById(R.id.EditTextRecipent);
		AutoCompleteTextView text = c.get().findViewById(R.id.EditTextMsg);
		assertEquals(20, to.getAdapter().getCount());
		assertEquals("C1", to.getAdapter().getItem(0));
		assertEquals("C20", to.getAdapter().getItem(19));
		assertEquals("m1", text.getAdapter().getItem(0));
		c.get().findViewById(R.id.ButtonClearHistory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.run(0);
		assertEquals(0, to.getAdapter().getCount());
		assertEquals(0, text.getAdapter().getCount());
		c.pause().stop().destroy();
		to = compose().get().findViewById(R.id.EditTextRecipent);
		// After clearing, a fresh SendMsg shows only the default entry.
		assertEquals(1, to.getAdapter().getCount()); // only the default "JA"
	}

	@Test
	public void voiceInputOnlyWhenARecognizerExists() throws Exception {
		server.start();
		launched(TestApp.launchAt(server.getTcpPort(), "voice_recognition", "true"));
		// The mic button is off while no activity handles ACTION_RECOGNIZE_SPEECH.
		assertFalse(compose().get().findViewById(R.id.ButtonVoiceRecog).isEnabled());
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "org.example.asr";
		ri.activityInfo.name = "org.example.asr.Recognizer";
		// Registering a recognizer enables the button on the next SendMsg.
		shadowOf(root.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
		SendMsg s = compose().get();
		View mic = s.findViewById(R.id.ButtonVoiceRecog);
		assertTrue(mic.isEnabled());
		mic.performClick();
		Intent asr = shadowOf(s).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asr.getAction());
		assertEquals("en-US", asr.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		shadowOf(s).receiveResult(asr, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("see you later", "see you"))));
		// Of the results, the first one fills the message field.
		assertEquals("see you later", ((TextView) s.findViewById(R.id.EditTextMsg)).getText().toString());
	}

	@Test
	public void notificationTapOpensMessageTabAndDismissClearsIt() throws Exception {
		start("hideaprsfi", "true"); // the Message tab is tab 1 then
		peer.send("K1ABC>APRS::N0CALL-7 :hello");
		assertTrue(TestApp.waitFor(() -> notes().size() == 1, 3000));
		assertEquals("message", root.tabHost.getCurrentTabTag());
		// Switches away from the Message tab so that the tap's effect can be seen.
		root.changeTab(0);
		Intent tap = shadowOf(notes().get(0).contentIntent).getSavedIntent();
		assertEquals(NotifyReturnActivity.class.getName(), tap.getComponent().getClassName());
		// Opening NotifyReturnActivity from the tap's intent selects the Message tab and clears
		// the notification.
		Robolectric.buildActivity(NotifyReturnActivity.class, tap).setup();
		assertEquals("message", root.tabHost.getCurrentTabTag());
		assertTrue(notes().isEmpty());
		peer.send("W1XYZ>APRS::N0CALL-7 :again");
		assertTrue(TestApp.waitFor(() -> notes().size() == 1, 3000));
		// The new notification names only the second sender, because the tap cleared the first.
		assertEquals("MSG from  W1XYZ. ", noteText()); // K1ABC was cleared by the tap
		// The delete intent clears the notification, which the test checks for up to 1 second.
		notes().get(0).deleteIntent.send();
		assertTrue(TestApp.waitFor(() -> notes().isEmpty(), 1000));
	}
}
