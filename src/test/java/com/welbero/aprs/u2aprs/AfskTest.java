package com.welbero.aprs.u2aprs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.location.LocationManager;
import android.media.AudioRecord;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

/** J11: AFSK from the microphone decoded, listed, shown and gated to APRS-IS. */
@RunWith(RobolectricTestRunner.class)
public class AfskTest {
	private aprsis.AprsIsServer server;
	private TestApp.Client other;
	/** HDLC bits the microphone plays next ('0'/'1'), as AFSK at the recorder's rate. */
	private static volatile String micBits;
	private static volatile short[] pcm;
	/** Silent reads since the last reset: one after playback means all of it was decoded. */
	private static volatile int silentReads;
	/** While set, a read waits (as a real one does until audio comes; an interrupt does not end it). */
	private static volatile boolean micHeld;
	private static volatile boolean micWaiting;

	@After
	public void tearDown() throws Exception {
		TestApp.quit();
		ShadowAudioRecord.clearSource();
		micBits = null;
		pcm = null;
		micHeld = false;
		if (other != null) other.close();
		if (server != null) server.close();
	}

	// ---- AX.25 / HDLC / Bell 202 modulator, from the AX.25 2.2 and Bell 202 specifications ----

	/** Address entry: six characters shifted left, then 0x60 | SSID << 1, bit 0 set on the last entry. */
	private static void addr(ByteArrayOutputStream o, String call, boolean last) {
		String[] p = call.split("-");
		String c = (p[0] + "      ").substring(0, 6);
		for (char ch : c.toCharArray()) o.write(ch << 1);
		o.write(0x60 | (p.length > 1 ? Integer.parseInt(p[1]) : 0) << 1 | (last ? 1 : 0));
	}

	/** UI frame (control 0x03, PID 0xF0) of "SRC>DST,PATH:info", FCS appended low byte first. */
	static byte[] frame(String packet) {
		return withFcs(body(packet));
	}

	static byte[] body(String packet) {
		int colon = packet.indexOf(':');
		String[] calls = packet.substring(0, colon).split("[>,]");
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		addr(o, calls[1], false);
		addr(o, calls[0], calls.length == 2);
		for (int i = 2; i < calls.length; i++) addr(o, calls[i], i == calls.length - 1);
		o.write(0x03);
		o.write(0xf0);
		o.writeBytes(packet.substring(colon + 1).getBytes(StandardCharsets.ISO_8859_1));
		return o.toByteArray();
	}

	/** CRC-16-CCITT, reflected (0x8408), preset 0xFFFF, complemented (ISO 3309 as AX.25 uses it). */
	static byte[] withFcs(byte[] b) {
		int crc = 0xffff;
		for (byte x : b) {
			crc ^= x & 0xff;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
		}
		crc ^= 0xffff;
		byte[] r = Arrays.copyOf(b, b.length + 2);
		r[b.length] = (byte) crc;
		r[b.length + 1] = (byte) (crc >> 8);
		return r;
	}

	static final String FLAG = "01111110";

	/** Bits of the bytes, LSB first, a 0 stuffed after every five 1s. */
	static String stuffed(byte[] data) {
		StringBuilder s = new StringBuilder();
		int ones = 0;
		for (byte x : data) {
			for (int k = 0; k < 8; k++) {
				boolean one = ((x >> k) & 1) != 0;
				s.append(one ? '1' : '0');
				ones = one ? ones + 1 : 0;
				if (ones == 5) {
					s.append('0');
					ones = 0;
				}
			}
		}
		return s.toString();
	}

	/** 20 opening flags, the frame, 4 closing flags. */
	static String hdlc(byte[] frame) {
		return FLAG.repeat(20) + stuffed(frame) + FLAG.repeat(4);
	}

	/** NRZI (0 = tone change) AFSK, mark 1200 Hz / space 2200 Hz, 1200 baud, continuous phase. */
	static short[] afsk(String bits, int rate, double amp) {
		short[] s = new short[(int) ((long) bits.length() * rate / 1200)];
		boolean mark = true;
		double ph = 0;
		int bit = -1;
		for (int i = 0; i < s.length; i++) {
			int b = (int) ((long) i * 1200 / rate);
			if (b != bit && bits.charAt(bit = b) == '0') mark = !mark;
			ph += 2 * Math.PI * (mark ? 1200 : 2200) / rate;
			s[i] = (short) (amp * Math.sin(ph));
		}
		return s;
	}

	/** Microphone: plays micBits once at amplitude amp, silence otherwise. */
	private static void mic(double amp) {
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			int pos;

			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord rec) {
				return new ShadowAudioRecord.AudioRecordSource() {
					@Override
					public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
						while (micHeld) {
							micWaiting = true;
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
							}
						}
						if (pcm == null && micBits != null) {
							pcm = afsk(micBits, rec.getSampleRate(), amp);
							micBits = null;
							pos = 0;
						}
						if (pcm == null) {
							silentReads++;
							Arrays.fill(buf, off, off + size, (short) 0);
							return size;
						}
						int n = Math.min(size, pcm.length - pos);
						System.arraycopy(pcm, pos, buf, off, n);
						if ((pos += n) == pcm.length) pcm = null;
						return n;
					}
				};
			}
		});
	}

	// ---- the app ----

	private static AfskActivity afsk() {
		return RootActivity.activityAfsk;
	}

	private static View view(int id) {
		return afsk().findViewById(id);
	}

	private static String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Raw texts of the AFSK list rows. */
	private static List<String> rows() {
		ListView lv = (ListView) view(R.id.ListViewMain);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) r.add(((AfskListItem) lv.getItemAtPosition(i)).rawdata);
		return r;
	}

	/** Live decoder threads (started by startDec). */
	private static long decoders() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingMethod() != null
				&& t.getClass().getEnclosingMethod().getName().equals("startDec")).count();
	}

	/** Logs in as N0CALL-7 to the stand-in, with a second client listening; AFSK tab shown. */
	private void launchLoggedIn() throws Exception {
		RootActivity root = TestApp.loggedIn(server = new aprsis.AprsIsServer(0, 0));
		TestApp.locate(LocationManager.NETWORK_PROVIDER, 35.6812, 139.7671);
		other = new TestApp.Client(server, "N0CALL-5");
		root.changeTab(3);
	}

	/** The app with a location provider and no callsign (so no server), AFSK tab shown. */
	private static void launch() {
		TestApp.providers(true);
		TestApp.launch().changeTab(3);
	}

	/** The frame as the decoder hands it on, one byte per char. */
	private static void receive(String packet) {
		byte[] f = frame(packet);
		char[] c = new char[f.length];
		for (int i = 0; i < f.length; i++) c[i] = (char) (f[i] & 0xff);
		afsk().onPacketReceived(c, c.length);
	}

	/** Plays the bits at the microphone until all of them went through the decoder. */
	private static void play(String bits) {
		micBits = bits;
		assertTrue(TestApp.waitFor(() -> micBits == null, 5000));
		silentReads = 0;
		assertTrue(TestApp.waitFor(() -> silentReads > 0, 5000));
	}

	/** Plays the bits at the microphone and waits for the list to hold raw. */
	private static boolean hear(String bits, String raw) {
		micBits = bits;
		return TestApp.waitFor(() -> rows().contains(raw), 10000);
	}

	@Test
	public void microphoneFrameIsListedShownAnsweredAndGated() throws Exception {
		mic(6000);
		launchLoggedIn();
		view(R.id.CheckBoxAfskRx).performClick();
		view(R.id.CheckBoxIgate).performClick();

		String pos = "N0CALL-3>APRS,WIDE1-1:!3640.87N/13946.03E-hello";
		assertTrue(rows().toString(), hear(hdlc(frame(pos)), pos));
		assertEquals("N0CALL-3", text(R.id.TextViewBig));
		assertEquals("3640.87N,13946.03E", text(R.id.TextViewPosition));
		assertEquals("hello", text(R.id.TextViewComment));
		// One degree of latitude north: about 111 km (69 mi), arrow shown.
		String km = text(R.id.TextViewDistance);
		assertTrue(km, km.endsWith("km") && Math.abs(Double.parseDouble(km.replace("km", "")) - 111) < 1);
		assertEquals(View.VISIBLE, view(R.id.ImageViewDirection).getVisibility());
		assertNotNull(((ImageView) view(R.id.ImageViewSymbol)).getDrawable());
		view(R.id.TextViewDistance).performClick();
		TestApp.run(100);
		String mi = text(R.id.TextViewDistance);
		assertTrue(mi, mi.endsWith("mi") && Math.abs(Double.parseDouble(mi.replace("mi", "")) - 69) < 1);
		assertEquals("N0CALL-3>APRS,WIDE1-1,qAR,N0CALL-7:!3640.87N/13946.03E-hello",
				other.await("N0CALL-3>", 5000));

		// A message to me heard over RF is acked over APRS-IS.
		String msg = "N0CALL-3>APRS::N0CALL-7 :hi{5";
		assertTrue(hear(hdlc(frame(msg)), msg));
		String ack = other.await(":N0CALL-3 :ack5", 5000);
		assertTrue(String.valueOf(ack), ack != null && ack.startsWith("N0CALL-7>"));
	}

	@Test
	public void gainLetsQuietAudioInAndTwistIsShown() {
		mic(850); // mean level 0.64 * 850 * gain / 12: below the 3000 threshold at gain 50, above at 100
		launch();
		view(R.id.CheckBoxAfskRx).performClick();
		String pos = "N0CALL-3>APRS:!3640.87N/13946.03E-quiet";
		play(hdlc(frame(pos)));
		assertEquals(new ArrayList<String>(), rows());

		view(R.id.TextViewTwist).performLongClick();
		assertEquals(View.VISIBLE, view(R.id.SeekBarMicgain).getVisibility());
		((android.widget.SeekBar) view(R.id.SeekBarMicgain)).setProgress(100);
		((android.widget.SeekBar) view(R.id.SeekBarTwist)).setProgress(30);
		assertEquals("Gain=100\nTwist=70/30", text(R.id.TextViewTwist));
		assertTrue(hear(hdlc(frame(pos)), pos));
	}

	@Test
	public void decoderPassesOnlyFramesWithGoodFcsOutsideAborts() {
		// Check value of CRC-16/X.25 over "123456789" is 0x906E, sent low byte first.
		assertTrue(new CRC().check_crc_ccitt("123456789\u006e\u0090".toCharArray(), 11));
		assertFalse(new CRC().check_crc_ccitt("123456789\u0090\u006e".toCharArray(), 11));

		launch();
		AfskDec dec = new AfskDec();
		String good = "N0CALL-3>APRS:>flag~in?text"; // '~' (0x7E) and '?' need stuffed zeros
		byte[] bad = frame("N0CALL-4>APRS:>bad fcs");
		bad[bad.length - 1] ^= 1;
		// Seven or more 1s abort the frame until the next flag; this one's FCS also covers the 0xFF
		// the eight 1s would give as data, so only the abort keeps it out.
		byte[] aborted = withFcs(("\u00ff" + new String(body("N0CALL-5>APRS:>aborted"), StandardCharsets.ISO_8859_1))
				.getBytes(StandardCharsets.ISO_8859_1));
		String last = "N0CALL-6>APRS:>after";
		String bits = hdlc(frame(good)) + hdlc(bad) + FLAG + "111111110"
				+ stuffed(Arrays.copyOfRange(aborted, 1, aborted.length)) + FLAG + hdlc(frame(last));
		short[] s = afsk(bits, dec.SAMPLING_RATE, 10000);
		float[] f = new float[s.length + dec.CORRPOINTS];
		for (int i = 0; i < s.length; i++) f[i] = s[i];
		dec.processData(f, s.length);
		TestApp.run(100);
		assertEquals(Arrays.asList(good, last), rows());
	}

	@Test
	public void rawTextWithAndWithoutPathListedOnceAtMost80() {
		launch();
		String plain = "N0CALL-3>APRS:>no path";
		String path = "N0CALL>APZ123-9,WIDE1-1,WIDE2-2:!3640.87N/13946.03E-path";
		receive(plain);
		receive(path);
		receive(plain);
		TestApp.run(100);
		assertEquals(Arrays.asList(path, plain), rows());
		for (int i = 0; i < 79; i++) receive("N0CALL-3>APRS:>" + i);
		TestApp.run(100);
		List<String> r = rows();
		assertEquals(80, r.size());
		assertEquals(plain, r.get(0));
		assertEquals("N0CALL-3>APRS:>78", r.get(79));
	}

	@Test
	public void iGateSkipsRfOnlyNoGateTcpAndThirdParty() throws Exception {
		launchLoggedIn();
		view(R.id.CheckBoxAfskRx).performClick();
		receive("N0CALL-3>APRS:>igate off");
		view(R.id.CheckBoxIgate).performClick();
		for (String via : new String[] {"RFONLY", "NOGATE", "TCPIP", "TCPXX"}) receive("N0CALL-3>APRS," + via + ":>" + via);
		receive("N0CALL-3>APRS:}N0CALL-4>APRS:>third party");
		receive("N0CALL-3>APRS:>gated");
		assertNotNull(other.await("N0CALL-3>APRS,qAR,N0CALL-7:>gated", 5000));
		synchronized (other.heard) {
			assertEquals(other.heard.toString(), 1, other.heard.stream().filter(l -> l.startsWith("N0CALL-3>")).count());
		}
	}

	@Test
	public void rxOffAndOnWhileAReadWaitsLeavesOneDecoder() {
		mic(6000);
		launch();
		micHeld = true;
		view(R.id.CheckBoxAfskRx).performClick();
		assertTrue(TestApp.waitFor(() -> micWaiting, 3000));
		view(R.id.CheckBoxAfskRx).performClick();
		view(R.id.CheckBoxAfskRx).performClick();
		micHeld = false;
		TestApp.run(300);
		assertEquals(1, decoders());
		String pos = "N0CALL-3>APRS:!3640.87N/13946.03E-again";
		assertTrue(hear(hdlc(frame(pos)), pos));
	}

	/** A microphone that is busy (or not allowed): the recorder is not initialised. */
	@Implements(AudioRecord.class)
	public static class BusyMic {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return 4096;
		}

		@Implementation
		protected int native_setup(Object self, Object attributes, int[] rate, int channelMask, int indexMask,
				int format, int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
			return -1;
		}
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void busyMicrophoneIsToldAndNothingRecords() {
		launch();
		view(R.id.CheckBoxAfskRx).performClick();
		assertTrue(TestApp.waitFor(() -> TestApp.toasts().contains("STATE_UNINITIALIZED"), 3000));
		assertEquals(0, decoders());
	}

	/** Emulator images record at 8000 Hz: the decoder's tables and bit clock follow. */
	@Test
	public void emulatorImageDecodesAt8kHz() {
		ShadowBuild.setProduct("sdk_gphone64_x86_64");
		mic(6000);
		launch();
		view(R.id.CheckBoxAfskRx).performClick();
		String pos = "N0CALL-3>APRS:!3640.87N/13946.03E-emulator";
		assertTrue(rows().toString(), hear(hdlc(frame(pos)), pos));
	}
}
