/*
 * Captures microphone audio, demodulates AFSK on a background thread and turns each decoded AX.25
 * frame into an APRS text packet that is shown, listed, checked for messages to this station and,
 * when enabled, forwarded as an igate. A decoded frame enters through onPacketReceived:
 * makeRawPacket builds the "SRC>DEST,PATH:info" string, dispPacket and setHead show its symbol,
 * position, distance and bearing, and addListNoDup keeps a bounded, duplicate-free list of recent
 * packets. Screen updates from the decoder thread are posted to Handlers created with the activity
 * on the UI thread. The receive and igate check states, twist and mic gain are saved to the "AFSK"
 * preferences in onPause and restored in onResume. The main activity and the other tabs are
 * reached through static fields of RootActivity.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class AfskActivity extends Activity {

    /**
     * Maximum of the audio level bar; displayAudioLevel clamps both progress values to the bar's
     * max, so any level above 30000 shows as a full bar.
     */
    final private int AUDIO_LEVEL_PROGRESS_BAR_MAX = 30000;
    /**
     * Average absolute sample level, measured after mic gain, that a buffer must reach before its
     * samples go to the decoder; quieter buffers are dropped whole.
     */
    final private int WORKING_THRESHOLD = 3000;
    /**
     * Divisor turning the 0..100 style gain setting into a multiplier: the default 50 gives 50/12,
     * about 4.17, and a setting of 12 gives unity gain.
     */
    final private float MICGAIN_ADJUSTER = 12;

    final public boolean IsNative = false;

    private CheckBox cbAfskRx;
    private CheckBox cbIgate;

    private TextView txtTwist;
    private TextView txtTwistLabel;
    private TextView txtMicgainLabel;

    private SeekBar sbTwist;
    private SeekBar sbMicgain;

    private ProgressBar pbAudioLevel;

    private ImageView ivSymbol;
    private ImageView ivDirection;
    private TextView txtBig;
    private TextView txtPosition;
    private TextView txtComment;
    private TextView txtDistance;

    private int IGATING_COLOR = Color.rgb(200, 100, 100);
    private int RX_COLOR = Color.rgb(40, 140, 100);

    private Handler handlerText = new Handler();

    /**
     * Upper bound on list entries; addListNoDup drops the oldest entry after an add takes the
     * count above it.
     */
    private int MAX_LIST = 80;
    private Handler handlerList = new Handler();

    private ListView lv;
    private List<AfskListItem> list;
    private AfskListItemAdapter adapter;

    private Handler handlerToast = new Handler();

    /**
     * The current decoder thread. Its loop runs only while it is still the thread stored here, so
     * clearing or replacing this field ends the old thread.
     */
    public Thread runnerDec = null;
    private AfskDec afskDec;
    /**
     * True while no decoder should run. It starts true so that the first check of the receive box
     * starts one; stopDec and onDestroy set it back to true.
     */
    private boolean IsTerminateDec = true;
    private Handler handlerAudioLevel = new Handler();

    private ParsePacket parsePacket;
    private AprsUtils aprsUtil;
    private Utils utils;

    // The audio track to be used to play audio
    public AudioTrack audioTrack;

    /**
     * Distance in metres last computed by setHead; the distance click handler reuses it to redraw
     * the text in the other unit without recomputing.
     */
    private double distante = 0;
    /**
     * Twist and gain settings, both defaulting to 50 and overwritten from preferences in onResume;
     * intMicgain is read by the decoder thread on every buffer.
     */
    private int intTwist = 50;
    private int intMicgain = 50;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afsk);

        // Publishes this instance for the other tabs and for toastLong, which uses it as the Toast
        // context.
        RootActivity.activityAfsk = this;

        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Get points of view
        cbAfskRx = (CheckBox) findViewById(R.id.CheckBoxAfskRx);
        cbIgate = (CheckBox) findViewById(R.id.CheckBoxIgate);

        txtTwist = (TextView) findViewById(R.id.TextViewTwist);
        // A long click on either the gain/twist text or the level bar shows the two adjustment
        // seek bars.
        txtTwist.setOnLongClickListener(adjustTwist);

        pbAudioLevel = (ProgressBar) findViewById(R.id.ProgressBarAudioLevel);
        pbAudioLevel.setMax(AUDIO_LEVEL_PROGRESS_BAR_MAX);
        pbAudioLevel.setOnLongClickListener(adjustTwist);

        txtTwistLabel = (TextView) findViewById(R.id.TextViewTwistLabel);
        sbTwist = (SeekBar) findViewById(R.id.SeekBarTwist);
        txtMicgainLabel = (TextView) findViewById(R.id.TextViewMicgainLabel);
        sbMicgain = (SeekBar) findViewById(R.id.SeekBarMicgain);

        SharedPreferences pref = getSharedPreferences("AFSK", MODE_PRIVATE);

        ivSymbol = (ImageView) findViewById(R.id.ImageViewSymbol);
        txtBig = (TextView) findViewById(R.id.TextViewBig);
        txtPosition = (TextView) findViewById(R.id.TextViewPosition);
        txtComment = (TextView) findViewById(R.id.TextViewComment);
        ivDirection = (ImageView) findViewById(R.id.ImageViewDirection);

        txtDistance = (TextView) findViewById(R.id.TextViewDistance);
        txtDistance.setOnClickListener(txtDistanceClicked);

        // Prepare list view
        list = new ArrayList<AfskListItem>();
        // The adapter wraps the same list object, so the code adds to list directly, removes
        // through the adapter, and then calls notifyDataSetChanged.
        adapter = new AfskListItemAdapter(this, 0, list);

        ListView listViewMain = (ListView) findViewById(R.id.ListViewMain);
        listViewMain.setAdapter(adapter);
        listViewMain.setOnItemClickListener(listClicked);
        listViewMain.setOnItemLongClickListener(ListLongClicked);

        // Same ListView as listViewMain; kept so addListNoDup can scroll it to the newest entry.
        lv = (ListView) findViewById(R.id.ListViewMain);

        parsePacket = new ParsePacket();
        aprsUtil = new AprsUtils();

        utils = new Utils(getResources());

        // The decoder must exist before the listener is attached, because checking the box below
        // starts the decoder thread, which reads afskDec.SAMPLING_RATE.
        afskDec = new AfskDec();

        // Attach listener and restore values previous selected
        cbAfskRx.setOnCheckedChangeListener(listenerAfskRx);
        // With a saved true state this check fires listenerAfskRx and starts receiving as soon as
        // the screen is created.
        cbAfskRx.setChecked(pref.getBoolean("RX", false));
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = getSharedPreferences("AFSK", MODE_PRIVATE);

        // Restore values
        cbAfskRx.setChecked(pref.getBoolean("RX", false));

        cbIgate.setChecked(pref.getBoolean("IGATE", false));
        // The igate box can only be used while receiving; listenerAfskRx keeps the same rule when
        // the receive box changes.
        cbIgate.setEnabled(cbAfskRx.isChecked());

        intTwist = pref.getInt("twist", 50);
        intMicgain = pref.getInt("micgain", 50);

        // Both the label and the decoder's two tone magnitudes follow the stored twist, so a
        // restored setting takes effect before any audio is decoded.
        setTextGainTwist(intMicgain, intTwist);
        setTwistToAfskDec(intTwist);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save values
        SharedPreferences pref = getSharedPreferences("AFSK", MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        e.putBoolean("RX", cbAfskRx.isChecked());
        e.putBoolean("IGATE", cbIgate.isChecked());
        e.putInt("twist", intTwist);
        e.putInt("micgain", intMicgain);
        // commit writes synchronously, so the values are on disk before the activity can be killed
        // after pausing.
        e.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The decoder loop sees this flag at its next test, exits, and stops and releases the
        // recorder on its own thread.
        IsTerminateDec = true;
    }

    private void setTextGainTwist(int intMicgain,int intTwist) {
        // Shows the split between the two tone weights as low/high; for example twist 70 reads
        // "Twist=30/70", matching magLow 0.3 and magHigh 0.7 set by setTwistToAfskDec.
        final String text = String.format("Gain=%d\nTwist=%d/%d", intMicgain, 100 - intTwist, intTwist);
        txtTwist.setText(text);
    }

    private OnItemClickListener listClicked = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            ListView lv = (ListView) listView;
            AfskListItem item = (AfskListItem) lv.getItemAtPosition(position);
            // Redisplays the stored raw packet in the header; setHead parses it again and
            // recomputes distance and bearing from the current location.
            setHead(item.rawdata);
        }
    };

    private OnItemLongClickListener ListLongClicked = new OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
            ListView lv = (ListView) listView;
            AfskListItem item = (AfskListItem) lv.getItemAtPosition(position);
            // Entries whose callsign is a single character or empty are ignored.
            if (item.callsign.length() > 1) {
                // When the map tab's activity does not exist yet, the tab is only switched without
                // naming a station; the second test reads activityFi again afterwards and, if it
                // is set, asks it to show this callsign.
                if ((!RootActivity.IsAprsfiHidden) && (RootActivity.activityFi == null)) {
                    RootActivity.activityRoot.changeTab(1);
                }
                if ((!RootActivity.IsAprsfiHidden) && (RootActivity.activityFi != null)) {
                    RootActivity.activityFi.dispHim(item.callsign);
                    RootActivity.activityRoot.changeTab(1);
                }
            }
            // Returning true consumes the long click, so no ordinary item click follows it.
            return true;
        }
    };

    private void addListNoDup(String timestamp, String call, String raw, String info) {
        final String mytimestamp = timestamp;
        final String mycall = call;
        final String myraw = raw;
        final String myinfo = info;
        // Runs on the UI thread through handlerList, because this method is called from the
        // decoder thread while the list and adapter may only be changed there.
        handlerList.post(new Runnable() {
            @Override
            public void run() {
                AfskListItem newItem;
                String rawt = myraw.trim();
                // Walks backwards so removing an entry does not shift the indices still to be
                // visited; every older entry with the same trimmed raw text is removed, so a
                // repeated packet moves to the end instead of appearing twice.
                for (int i = adapter.getCount() - 1; i >= 0; i--) {
                    if (rawt.equals(list.get(i).rawdata)) {
                        adapter.remove(list.get(i));
                    }
                }
                newItem = new AfskListItem();
                newItem.timestamp = mytimestamp;
                newItem.callsign = mycall;
                newItem.rawdata = rawt;
                newItem.information = myinfo.trim();
                list.add(newItem);
                // At most one entry is removed per call; since each add raises the count by one,
                // this keeps the list at MAX_LIST once it is full.
                if (adapter.getCount() > MAX_LIST) {
                    adapter.remove(list.get(0));
                }
                adapter.notifyDataSetChanged();
                // Selecting the position equal to the count scrolls the view to the newly added
                // last row.
                lv.setSelection(adapter.getCount());

                // Also memo it
                setHead(rawt);

            }
        });
    }

    /**
     * IsTerminateDec keeps a second decoder thread from starting while one runs, and a thread that
     * is no longer runnerDec ends at its next loop test, so a quick off and on leaves one. setChecked
     * fires this listener only when the state changes, so the repeated restore in onResume starts
     * nothing.
     */
    private OnCheckedChangeListener listenerAfskRx = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                flashRx();
                if (IsTerminateDec) {
                    IsTerminateDec = false;
                    cbIgate.setEnabled(true);
                    startDec();
                }
                // A full secondary bar marks that receiving is on; the decoder thread keeps
                // setting it to max and clears it when it ends.
                displayAudioLevel(0,pbAudioLevel.getMax());
            } else {
                stopDec();
                cbIgate.setEnabled(false);
                // Clears both bars at once; the ending decoder thread also clears them when its
                // loop exits.
                displayAudioLevel(0,0);
            }
        }
    };


    /**
     * These setters copy their argument into a final local and post the change to handlerText, so
     * they can be called from the decoder thread; posted updates run in the order they were
     * posted.
     */
    private void memoBig(String s) {
        final String myS = s;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                txtBig.setText(myS);
            }
        });
    }

    private void memoPosition(String s) {
        final String myS = s;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                txtPosition.setText(myS);
            }
        });
    }

    private void memoComment(String s) {
        final String myS = s;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                txtComment.setText(myS);
            }
        });
    }

    private void memoDistance(String s) {
        final String myS = s;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                txtDistance.setText(myS);
            }
        });
    }

    private void setImageSymbol(Bitmap bm) {
        final Bitmap myBm = bm;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                ivSymbol.setImageBitmap(myBm);
            }
        });
    }

    private void setImageDirection(Bitmap bm, boolean visible) {
        final Bitmap myBm = bm;
        final boolean myVisible = visible;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                // A null bitmap or a false flag hides the arrow; INVISIBLE keeps its space in the
                // layout so the rest of the header does not shift.
                if ((myBm != null) && myVisible) {
                    ivDirection.setImageBitmap(myBm);
                    ivDirection.setVisibility(View.VISIBLE);
                } else {
                    ivDirection.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void setcbIgateColor(int i) {
        final int color = i;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                // Colour 0 is fully transparent, which is how the flash helpers clear the
                // highlight.
                cbIgate.setBackgroundColor(color);
            }
        });
    }

    private void setcbRxColor(int i) {
        final int color = i;
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                cbAfskRx.setBackgroundColor(color);
            }
        });
    }

    private void toastLong(String m) {
        final String myM = m;
        handlerToast.post(new Runnable() {
            @Override
            public void run() {
                // Uses the activity published in RootActivity as the Toast context, and runs on
                // the thread of handlerToast so callers on the decoder thread can show messages.
                Toast.makeText(RootActivity.activityAfsk, myM, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void setHead(String strRaw) {
        final String strRaw1 = strRaw;
        // The whole parse runs inside a runnable on handlerText; the memo and image setters it
        // calls post further runnables, which run after this one returns.
        handlerText.post(new Runnable() {
            @Override
            public void run() {
                AprsData aprsData = new AprsData();
                // This local ParsePacket hides the field of the same name, so this runnable does
                // not share the parser used on the decoder thread.
                ParsePacket parsePacket = new ParsePacket();
                parsePacket.ParseIt(strRaw1, aprsData);

                // Show aprs symbol
                Bitmap bm;
                // A two-character symbol is passed to makeAprsSymbol as its table and code
                // characters; any other length shows the generic APRS icon.
                if (aprsData.symbol.length() == 2) {
                    bm = RootActivity.activityMain.makeAprsSymbol(getResources(), aprsData.symbol.charAt(0), aprsData.symbol.charAt(1));
                } else {
                    bm = BitmapFactory.decodeResource(getResources(), R.drawable.aprs);
                }
                setImageSymbol(bm);

                // Display received packet information
                memoBig(aprsData.source);
                memoPosition(aprsData.position);
                memoComment(aprsData.comment);

                // Make arrow indicates where the received station is in direction.
                Location myLocation = RootActivity.activityMain.myLocation;
                // Distance and arrow need both a known own location and a position of exactly two
                // comma-separated parts with a hemisphere letter in each (N or S first, E or W
                // second); every other case hides the arrow and shows dots.
                if ((myLocation != null) && aprsData.position.contains(",")) {
                    String[] ll = aprsData.position.split(",");
                    if (ll.length == 2) {
                        // If both lat and lon were not properly formed, ignore
                        if ((ll[0].contains("N") || ll[0].contains("S")) &&
                                (ll[1].contains("E") || ll[1].contains("W"))) {
                            DistanceBearing db = new DistanceBearing();
                            db.myLat = myLocation.getLatitude();
                            db.myLon = myLocation.getLongitude();
                            LatLon latlon = aprsUtil.AprsToLocation(ll[0], ll[1]);
                            // A converted position of exactly 0,0 is treated as no position and
                            // gets the same hidden-arrow result.
                            if ((latlon.latitude == 0) && (latlon.longitude == 0)) {
                                // Hide arrow as everything is zero'ed
                                setImageDirection(null, false);
                                memoDistance(".....");
                            } else {
                                db.hisLat = latlon.latitude;
                                db.hisLon = latlon.longitude;
                                aprsUtil.CalcDistanceBearing(db);

                                // Display the distance between both stations
                                distante = db.distance;
                                // The distance is in metres: for 16093.44 m the text is "16.09km",
                                // or "10.00mi" after dividing by 1.609344.
                                if (IsMile()) {
                                    memoDistance(String.format("%8.2fmi", distante / 1000 / 1.609344));
                                } else {
                                    memoDistance(String.format("%8.2fkm", distante / 1000));
                                }

                                Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_yellow);

                                // Create matrix object
                                Matrix matrix = new Matrix();

                                // Rotate the object by bearing degree
                                matrix.postRotate((int) db.bearing, src.getWidth() / 2, src.getHeight() / 2);
                                Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                                setImageDirection(dst, true);
                            }
                        } else {
                            setImageDirection(null, false);
                            memoDistance(".....");
                        }
                    } else {
                        setImageDirection(null, false);
                        memoDistance(".....");
                    }
                } else {
                    setImageDirection(null, false);
                    memoDistance(".....");
                }

            }
        });

    }

    public boolean IsAfskRx() {
        return cbAfskRx.isChecked();
    }

    public boolean IsIgate() {
        return cbIgate.isChecked();
    }

    /**
     * Converts an AX.25 frame into text: six address bytes hold characters shifted left one bit,
     * and the seventh byte of each address carries the SSID in bits 1 to 4 and an end-of-address
     * flag in bit 0.
     */
    private String makeRawPacket(char[] buf, int l) {
        int i, j, c;
        String v;
        // The final two bytes, where an AX.25 frame carries its frame check sequence, are left out
        // of the digipeater scan and the info copy.
        int limit = l - 2;
        // AX.25 start lsbfirst
        String dest = "";
        for (i = 0; i <= 5; i++) {
            dest = dest + String.format("%c", (char) (buf[i] >> 1));
        }
        // The address field is padded with shifted spaces, which trim removes.
        dest = dest.trim();

        // Masks out the SSID bits and shifts them down; for example 0x6B gives 0x0A and then 5, so
        // "-5" is appended, while SSID 0 adds nothing.
        i = (buf[6] & 0x1e) >> 1;
        if (i != 0) {
            //noinspection StringConcatenationMissingWhitespace
            dest = dest + "-" + String.format("%d", i);
        }
        String src = "";
        for (i = 7; i <= 12; i++) {
            src = src + String.format("%c", (char) (buf[i] >> 1));
        }
        src = src.trim();
        i = (buf[13] & 0x1e) >> 1;
        if (i != 0) {
            //noinspection StringConcatenationMissingWhitespace
            src = src + "-" + String.format("%d", i);
        }
        String m = src + ">" + dest;
        int idx = 13;
        // Bit 0 of the source SSID byte set means no digipeaters follow; 13 + 3 = 16 skips the
        // control byte at 14 and the protocol byte at 15, so the info starts at byte 16.
        if ((buf[idx] & 1) == 1) {
            // end of address
            idx += 3; // skip
        } else {

            // Each digipeater takes seven bytes from byte 14. Shifted address characters are
            // always even, so an odd 0x03 can only be the control byte that ends the address list;
            // adding 2 skips it and the protocol byte.
            for (idx = 14; idx < limit; idx += 7) {
                if (buf[idx] == 3) {
                    idx += 2; // skip control code 03
                    break; // must be last
                }

                // The comma is appended before the fit test, so a field that would run past limit
                // leaves a trailing comma and the info copy starts at that field's offset.
                m = m + ",";
                v = "";
                // If the loop ends because idx reached limit without meeting 0x03, the info loop
                // below copies nothing.
                if ((idx + 7) > limit) break;

                for (j = 0; j < 7; j++) {
                    if (j < 6) {
                        c = buf[idx + j] >> 1;
                        // Shifted space (0x20) is padding and is dropped, so "WIDE1 " becomes
                        // "WIDE1"; the SSID byte adds "-n" only when n is not 0.
                        if (c != 0x20) {
                            v = v + String.format("%c", (char) c);
                        }
                    } else {
                        c = buf[idx + j] & 0x1e;
                        if (c != 0x00) {
                            v = v + "-";
                            v = v + String.format("%d", c >> 1);
                        }
                    }
                }
                m = m + v;
            }
        }

        // Save as raw infomation
        m = m + ":";
        for (i = idx; i < limit; i++) {
            // Each info byte is masked to 0..255 and appended as one character, giving for example
            // "SRC-5>DEST,WIDE1-1:" followed by the raw info text.
            m = m + String.format("%c", buf[i] & 0xff);
        }
        return m;
    }

    /**
     * Same display logic as setHead, but run directly on the calling thread, always formatted in
     * kilometres, and without updating distante; it also adds the packet to the list.
     */
    private void dispPacket(String raw) {
        AprsData aprsData = new AprsData();
        parsePacket.ParseIt(raw, aprsData);

        // Show aprs symbol
        Bitmap bm;
        if (aprsData.symbol.length() == 2) {
            bm = RootActivity.activityMain.makeAprsSymbol(getResources(), aprsData.symbol.charAt(0), aprsData.symbol.charAt(1));
        } else {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.aprs);
        }
        setImageSymbol(bm);

        // Display received packet information
        memoBig(aprsData.source);
        memoPosition(aprsData.position);
        memoComment(aprsData.comment);

        // Add it to list
        addListNoDup(utils.getTimeStamp(), aprsData.source, raw, aprsData.comment);

        if ((RootActivity.activityMain.myLocation != null) &&
                (aprsData.position.contains(","))) {
            String[] ll = aprsData.position.split(",");
            if (ll.length == 2) {
                if ((ll[0].contains("N") || ll[0].contains("S")) &&
                        (ll[1].contains("E") || ll[1].contains("W"))) {
                    DistanceBearing db = new DistanceBearing();
                    db.myLat = RootActivity.activityMain.myLocation.getLatitude();
                    db.myLon = RootActivity.activityMain.myLocation.getLongitude();
                    LatLon latlon = aprsUtil.AprsToLocation(ll[0], ll[1]);
                    if ((latlon.latitude == 0) && (latlon.longitude == 0)) {
                        setImageDirection(null, false);
                        memoDistance(".....");
                    } else {
                        db.hisLat = latlon.latitude;
                        db.hisLon = latlon.longitude;
                        aprsUtil.CalcDistanceBearing(db);
                        memoDistance(String.format("%8.2fkm", db.distance / 1000));

                        Bitmap src = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_yellow);
                        Matrix matrix = new Matrix();
                        matrix.postRotate((int) db.bearing, src.getWidth() / 2, src.getHeight() / 2);
                        Bitmap dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
                        setImageDirection(dst, true);
                    }
                } else {
                    setImageDirection(null, false);
                    memoDistance(".....");
                }
            } else {
                setImageDirection(null, false);
                memoDistance(".....");
            }
        } else {
            setImageDirection(null, false);
            memoDistance(".....");
        }
    }

    /**
     * The synchronized keyword only covers creating the thread; the thread highlights the box,
     * sleeps 300 ms and clears it to transparent, so overlapping flashes may end early.
     */
    synchronized private void flashIgate() {
        Thread runnerText = new Thread() {
            @Override
            public void run() {
                setcbIgateColor(IGATING_COLOR);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setcbIgateColor(0);
            }
        };
        runnerText.start();
    }

    synchronized private void flashRx() {
        Thread runnerRx = new Thread() {
            @Override
            public void run() {
                setcbRxColor(RX_COLOR);
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setcbRxColor(0);
            }
        };
        runnerRx.start();
    }

    /**
     * Returns whether this string is 3rd party packet.
     */
    private boolean IsThirdParty(String s) {
        int pc = s.indexOf(':');
        // True when the first ':' is followed by '}', the APRS third-party marker; the length test
        // keeps charAt inside the string. For example "A>B:}C>D:hi" is third party, while "A>B:"
        // is not.
        return ((pc >= 0) && (pc != s.length() - 1) && (s.charAt(pc + 1) == '}'));
    }

    private void processMessage(AprsData aprsData) {
        String cMsg;
        String cAck;

        // The message body, which may end with "{n" (a message number asking for an ack) or start
        // with "ack" or "rej".
        String t = aprsData.comment;
        // First of all, determine it is a real message or an ACK or a REJ.
        int brace = t.indexOf('{');
        if (brace < 0) {
            // No {. Another possibility is that it is an ACK or a REJ.
            if (t.length() < 4) {
                // Real message
                cMsg = t;
                cAck = "";
            } else {
                // Only the first three characters are tested, so "ack12" is an ack for 12 and
                // "rej7" a reject for 7, as is any text starting with those letters.
                if ((t.substring(0, 3).contains("ack")) ||
                        (t.substring(0, 3).contains("rej"))) {
                    // Ack or Rej
                    cMsg = "";
                    cAck = t;
                } else {
                    // Real message
                    cMsg = t;
                    cAck = "";
                }
            }
        } else {
            // {xxx contains which will be ACK or REJ or none.
            cMsg = t.substring(0, brace);
            cAck = t.substring(brace);
        }
        if (cMsg.length() > 0) {
            // Add it to message list as a real message
            t = utils.getTimeStamp();
            //noinspection StringConcatenationMissingWhitespace
            t = t + " From ";
            t = t + aprsData.source;
            t = t + " to ";
            t = t + RootActivity.activityMain.strCallsign;
            t = t + " ";
            RootActivity.activityMessage.AddItemThread(t, cMsg);
        }

        String m;
        if (cAck.contains("ack")) {
            // Remove this message
            RootActivity.activityMessage.CheckRemove(cAck.substring(3));
            if (RootActivity.activityMain.IsShowack) {
                // Tell it to activity Message
                m = aprsData.source;
                m = m + " to ";
                m = m + aprsData.destination;
                m = m + " ";
                m = m + cAck;
                RootActivity.activityMessage.AddItemThread(utils.getTimeStamp() + " ACK received from " + aprsData.source, m);
            }
        } else {
            if (cAck.contains("rej")) {
                // Remove this message and notify it to Message Activity
                RootActivity.activityMessage.CheckRemove(cAck.substring(3));
                if (RootActivity.activityMain.IsShowack) {
                    // Tell it to activity Message
                    m = aprsData.source;
                    m = m + " to ";
                    m = m + aprsData.destination;
                    m = m + " ";
                    m = m + cAck;
                    RootActivity.activityMessage.AddItemThread("Message was rejected by " + aprsData.source, m);
                }
            } else {
                // Something with {. We must send back an ACK to the sender.
                if (cAck.contains("{")) {
                    String ackr;
                    // Turns the received "{12" into "ack12", the reply that tells the sender
                    // message 12 arrived.
                    ackr = "ack" + cAck.substring(1); // Change from { to ack
                    // The composed reply is sent with a trailing carriage return through SendIt.
                    m = RootActivity.activityMain.ComposeMessage(aprsData.source, ackr) + "\r";
                    RootActivity.activityMain.SendIt(m);
                    if (RootActivity.activityMain.IsShowack) {
                        // Add it to message list as a sent message
                        RootActivity.activityMessage.AddItemThread("Ack sent to " + aprsData.source, m);
                    }

                }

                // We must send our auto reply message to the sender.
                if ((RootActivity.activityMain.IsAutoreply) && (cAck.contains("{"))) {
                    m = RootActivity.activityMain.ComposeMessage(aprsData.source, RootActivity.activityMain.AutoReplyMessage) + "\r";
                    RootActivity.activityMain.SendIt(m);
                    if (RootActivity.activityMain.IsShowack) {
                        // Add it to message list as a sent message
                        RootActivity.activityMessage.AddItemThread("Auto reply message sent to " + aprsData.source, m);
                    }
                }

                // Tells user you have a message except acks and rejs.
                toastLong("You have a message from " + aprsData.source + ".");

                if (RootActivity.activityMain.IsMessageVibration) {
                    // Vibrate to tell me you got one
                    Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    vibrator.vibrate(RootActivity.activityMain.VIBRATE_DURATION);
                }

                if (RootActivity.activityMain.IsMessageStatusbar) {
                    // Each sender is appended once to the notification text; the test is a
                    // substring match, so a callsign already contained in another listed one is
                    // not added again.
                    if (!(RootActivity.activityMain.strMessageFrom.contains(aprsData.source))) {
                        RootActivity.activityMain.strMessageFrom = RootActivity.activityMain
                                .strMessageFrom + " " + aprsData.source;
                    }
                    RootActivity.activityMain.notifyIt(RootActivity.activityMain.NOTIFY_MESSAGE);
                }
            }
        }
    }

    /**
     * Takes the frame buffer and its length, converts it once to text and then displays, lists,
     * handles messages and igates on the calling thread; UI changes are posted through the
     * handlers.
     */
    public void onPacketReceived(char[] rxbuf, int l) {
        // Make raw packet string representation from received byte array
        String rawPacket = makeRawPacket(rxbuf, l);

        // Display this packet in memo
        dispPacket(rawPacket);

        AprsData aprsData = new AprsData();
        // Parsed again here, because dispPacket keeps its parse result to itself.
        parsePacket.ParseIt(rawPacket, aprsData);

        // Add it to list
        addListNoDup("[" + utils.getTimeStamp() + "]", aprsData.source, rawPacket, aprsData.position + " " + aprsData.comment);

        // Determine this received packet was message which was addressed to me
        // or not. If yes, do various things.
        if (aprsData.type.contains("MESSAGE")) {
            // Only messages whose destination matches this station's callsign, ignoring case and
            // surrounding spaces, are processed.
            if (aprsData.destination.trim().equalsIgnoreCase(RootActivity.activityMain.strCallsign)) {
                processMessage(aprsData);
            }
        }

        // Do igating
        if (cbIgate.isChecked()) {
            // Digipeat it as long as contained ":"
            // 01234>GPS,5678>WIDE1,EXT,GPS11:`1111,2222[/`Hello world
            int pc = rawPacket.indexOf(':');
            if (pc >= 0) {
                // A packet whose first ':' is its last character has no info field and is not
                // forwarded.
                if (rawPacket.length() > pc + 1) { // : must exist within the buffer
                    // Packet contains : within it.  Make sure this is not 3rd party packet.
                    // If contains "NOGATE" or "RFONLY" do not digipeat
                    if (!IsThirdParty(rawPacket)) {
                        String b = rawPacket.substring(0, pc);
                        // The four markers are searched anywhere in the header before the first
                        // ':', so one appearing inside a path element also stops forwarding.
                        if (!b.contains("RFONLY")) {
                            if (!b.contains("NOGATE")) {
                                if (!b.contains("TCPIP")) {
                                    if (!b.contains("TCPXX")) {
                                        String c = rawPacket.substring(pc);
                                        // Inserts the q construct and own callsign before the
                                        // info: "A>B,WIDE1-1:hello" becomes
                                        // "A>B,WIDE1-1,qAR,MYCALL:hello".
                                        b = b + ",qAR," + RootActivity.activityMain.strCallsign; // Note q construct #1 in APRS Spec
                                        b = b + c;
                                        RootActivity.activityMain.SendIt(b);
                                        flashIgate();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void displayAudioLevel(int p,int s) {
        final int primary = p;
        final int secondary = s;
        handlerAudioLevel.post(new Runnable() {
            @Override
            public void run() {
                int x;
                // Both values are clamped into 0..max on the UI thread: a level of 45000 shows as
                // 30000 and a negative one as 0.
                if (primary < 0) {
                    x = 0;
                } else {
                    if (primary > pbAudioLevel.getMax()) {
                        x = pbAudioLevel.getMax();
                    } else {
                        x = primary;
                    }
                }

                pbAudioLevel.setProgress(x);
                if (secondary < 0) {
                    x = 0;
                } else {
                    if (secondary > pbAudioLevel.getMax()) {
                        x = pbAudioLevel.getMax();
                    } else {
                        x = secondary;
                    }
                }

                pbAudioLevel.setSecondaryProgress(x);
            }
        });
    }

    public void stopDec() {
        IsTerminateDec = true;
        if (runnerDec != null) {
            // runnerDec is cleared before the interrupt, so the old thread's loop test fails; the
            // interrupt ends its 1 ms sleep early, the exception is only printed, and the loop
            // exits after its current pass.
            Thread stopperDec = runnerDec;
            runnerDec = null;
            stopperDec.interrupt();
        }
    }

    /**
     * Runs capture and decoding on its own thread. The loop ends when IsTerminateDec is true, a newer
     * thread has taken runnerDec or read() returns an error; either way the recorder is then stopped
     * and released. A recorder that fails to initialise is released at once.
     */
    private void startDec() {
            runnerDec = new Thread() {
                @Override
                public void run() {
                    // Raises this thread to the audio priority so reads keep pace with the
                    // recorder.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                    // getMinBufferSize returns a size in bytes; the same number is later used as a
                    // count of 16-bit samples for the array and for each read.
                    int bufferSize = AudioRecord.getMinBufferSize(afskDec.SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                                    AudioFormat.ENCODING_PCM_16BIT);

                    // Use a doubled buffer when the minimum buffer is small
                    if (bufferSize <= 4096) {
                        bufferSize *= 2;
                    }

                    AudioRecord audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.MIC,
                            afskDec.SAMPLING_RATE,
                            AudioFormat.CHANNEL_CONFIGURATION_MONO,    // for backward compatibility
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);
                    if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        // The toast carries the state name, and the thread ends without starting
                        // the loop.
                        toastLong("STATE_UNINITIALIZED");
                        audioRecord.release();
                        return;
                    }

                    short[] buffer = new short[bufferSize];

                    // Holds CORRPOINTS samples carried over from the previous pass plus one full
                    // read. Before each append fbufp is at most CORRPOINTS, so a read of up to
                    // buffer.length samples always fits.
                    float[] fbuf = new float[afskDec.CORRPOINTS + buffer.length];
                    int fbufp;
                    fbufp = 0;

                    audioRecord.startRecording();
                    while (!IsTerminateDec && runnerDec == this) {
                        try {
                            // The 1 ms sleep yields between reads and is where an interrupt from
                            // stopDec is noticed.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // read returns a sample count or a negative error code; only the two codes
                        // below end the loop.
                        int read = audioRecord.read(buffer, 0, bufferSize);
                        if (read == AudioRecord.ERROR_INVALID_OPERATION) {
                            toastLong("ERROR_INVALID_OPERATION");
                            break;
                        }
                        if (read == AudioRecord.ERROR_BAD_VALUE) {
                            toastLong("ERROR_BAD_VALUE");
                            break;
                        }

                        // Apply the microphone gain and clip to the 16 bit range
                        float g = intMicgain / MICGAIN_ADJUSTER;
                        int j;
                        float h;
                        // Scales every array element, then clips to plus or minus 32760; for
                        // example a sample of 10000 at the default gain of about 4.17 becomes
                        // 41667 and is clipped to 32760.
                        for (j = 0; j < bufferSize; j++) {
                            h = buffer[j] * g;
                            if (h > 32760.0f) {
                                h = 32760.0f;
                            } else if (h < -32760.0f) {
                                h = -32760.0f;
                            }
                            buffer[j] = (short) h;
                        }

                        // Calculate average of absolute value of every data point
                        int averageLevel = afskDec.averageIt(buffer, read);
                        displayAudioLevel(averageLevel, pbAudioLevel.getMax());

                        // If audio level is over some threshold, can be considered
                        // working, will be used.
                        if (averageLevel >= WORKING_THRESHOLD) {
                            int sp = 0; // pointer to input buffer
                            int len = read;
                            if (len > 0) {
                                // Move input to float buffer
                                while (len >= 1) {
                                    fbuf[fbufp++] = buffer[sp++];
                                    len -= 1;
                                }
                                // Reserve some bytes in the array in order to
                                // be able to detect correlation and shift the data every
                                // time if fbuf is going to out of the boundary.
                                if (fbufp > afskDec.CORRPOINTS) {
                                    // decode them
                                    afskDec.processData(fbuf, fbufp - afskDec.CORRPOINTS);
                                    // Shift data to the beginning of the array
                                    for (j = 0; j < afskDec.CORRPOINTS; j++) {
                                        fbuf[j] = fbuf[fbufp - afskDec.CORRPOINTS + j];
                                    }
                                    // Reset the pointer
                                    fbufp = afskDec.CORRPOINTS;
                                }
                            }
                        }
                    }
                    // Finished recording
                    displayAudioLevel(0, 0);
                    // Stop and release audio record
                    audioRecord.stop();
                    audioRecord.release();
                }
            };
            runnerDec.start();
    }

    private boolean IsMile() {
        // getPreferences uses this activity's own preference file, separate from the "AFSK" file;
        // the default false shows kilometres.
        SharedPreferences prf = getPreferences(MODE_PRIVATE);
        return prf.getBoolean("IsMile", false);
    }

    private void setMile(boolean b) {
        SharedPreferences prf = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = prf.edit();
        ed.putBoolean("IsMile", b);
        ed.commit();
    }

    private OnClickListener txtDistanceClicked = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the unit and redraws the last distance from setHead in the new unit without a
            // new packet.
            setMile(!IsMile());
            if (IsMile()) {
                memoDistance(String.format("%8.2fmi", distante / 1000 / 1.609344));
            } else {
                memoDistance(String.format("%8.2fkm", distante / 1000));
            }
        }
    };

    private OnLongClickListener adjustTwist = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Twist and Gain
            sbTwist.setOnSeekBarChangeListener(null);
            sbTwist.setProgress(intTwist);
            sbTwist.invalidate();
            sbTwist.setOnSeekBarChangeListener(seekTwist);

            txtTwistLabel.setVisibility(View.VISIBLE);
            sbTwist.setVisibility(View.VISIBLE);

            sbMicgain.setOnSeekBarChangeListener(null);
            sbMicgain.setProgress(intMicgain);
            sbMicgain.invalidate();
            sbMicgain.setOnSeekBarChangeListener(seekMicgain);

            txtMicgainLabel.setVisibility(View.VISIBLE);
            sbMicgain.setVisibility(View.VISIBLE);

            // Returning false leaves the long click unconsumed, so a normal click handler on the
            // same view may still run.
            return false;
        }
    };

    private void setTwistToAfskDec(int twistValue) {
        if (afskDec != null) {
            // Splits twist into two tone weights that add up to 1: twist 50 gives 0.5 and 0.5,
            // twist 80 gives 0.2 low and 0.8 high.
            afskDec.magLow = (double) (100 - twistValue) / 100;
            afskDec.magHigh = (double) twistValue / 100;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.setup:
                Intent settingsActivity = new Intent(this, MyPreferenceActivity.class);
                settingsActivity.putExtra("IsFirstCall", false);
                // MY_PREFERENCE_CODE is matched in onActivityResult to reload preferences.
                startActivityForResult(settingsActivity, RootActivity.activityMain.MY_PREFERENCE_CODE);
                break;
            case R.id.quit:
                RootActivity.activityMain.Finisher();
                break;
            default:
                break;
        }

        // The superclass is called for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen's result code reloads preferences; other results are ignored.
        if (requestCode == RootActivity.activityMain.MY_PREFERENCE_CODE) {
            RootActivity.activityMain.RecyclePreference();
        }
    }

    /**
     * Handles Back Key pressed as Quit.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        // Only the key-down of Back is taken over; returning true stops the default back handling
        // for that event, and other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Reconfirm user's intention to quit
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getResources().getString(R.string.QUITU2APRS));
            alertDialogBuilder
                    .setMessage(getResources().getString(R.string.AREYOUSURE))
                    .setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            RootActivity.activityMain.Finisher();
                        }
                    });
            alertDialogBuilder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing.
                }
            });
            // A cancelable dialog can be closed with Back or by touching outside it, which leaves
            // the app running like Cancel.
            alertDialogBuilder.setCancelable(true);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    private OnSeekBarChangeListener seekTwist = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final position is applied again, then both seek bars and their labels are hidden
            // and this listener detached until the next long click.
            intTwist = seekBar.getProgress();
            setTextGainTwist(intMicgain, intTwist);
            setTwistToAfskDec(intTwist);
            sbTwist.setOnSeekBarChangeListener(null);
            txtTwistLabel.setVisibility(View.INVISIBLE);
            sbTwist.setVisibility(View.INVISIBLE);
            txtMicgainLabel.setVisibility(View.INVISIBLE);
            sbMicgain.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Applies every change while dragging, so the label and the decoder's tone weights
            // follow the bar live.
            intTwist = progress;
            setTextGainTwist(intMicgain, intTwist);
            setTwistToAfskDec(intTwist);
        }
    };

    private OnSeekBarChangeListener seekMicgain = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Unlike the twist bar, the gain is only stored here; the decoder thread picks it up
            // on its next buffer.
            intMicgain = seekBar.getProgress();
            sbMicgain.setOnSeekBarChangeListener(null);
            setTextGainTwist(intMicgain, intTwist);
            txtTwistLabel.setVisibility(View.INVISIBLE);
            sbTwist.setVisibility(View.INVISIBLE);
            txtMicgainLabel.setVisibility(View.INVISIBLE);
            sbMicgain.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The decoder thread reads intMicgain on every pass, so dragging changes the gain
            // applied to the next buffer.
            intMicgain = progress;
            setTextGainTwist(intMicgain, intTwist);
        }
    };

}
