/*
 * Main map screen of an APRS client. It takes position from the network or GPS location provider,
 * draws it on a MapView with a trail, and sends it as an APRS position packet, either over a TCP
 * connection or as a UDP datagram, to the configured server. A background thread owns the TCP
 * connection: it logs in, reads with a short timeout, reconnects when asked, and hands received
 * text to the UI thread. There that text is split into lines and handled as server comments,
 * messages addressed here (with acks and auto-reply) or friend beacons, which are drawn on the
 * map. A one-second TimerHandler drives the countdown, distance and turn triggers for automatic
 * beacons, plus a silence watchdog. ReadPref rereads settings on resume and after the settings
 * screen, and changed login fields set flags that make the socket thread log in again.
 */
package com.welbero.aprs.u2aprs;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Besides the map screen, this class receives the text-to-speech init callback (onInit) and
 * orientation sensor events, which can trigger on-demand beacons. onCreate stores this instance in
 * RootActivity.activityMain, and posted runnables, toasts and dialogs use that reference as their
 * Context.
 */
public class MainActivity extends MapActivity 
	implements TextToSpeech.OnInitListener, SensorEventListener{
    private MapView mapView;
    private MapController mapControl;
    public Location myLocation;
    
	public final int MY_DATA_CHECK_CODE = 2;
	public final int MY_PREFERENCE_CODE = 3;

	public  final int NOTIFY_MESSAGE = 1;
	private final int NOTIFY_BUD = 2;

	/**
	 * Poll step in ms for GetPositionSendBeaconTask. A GPS search time of 10 s gives 10*1000/500 =
	 * 20 waits.
	 */
	private static final int GPS_WAIT_SLEEP_TIME = 500;
	private static final boolean DISPLAY_ISCONNECTING = true;
	private static final int SOCKET_CONNECT_TIMEOUT = 10000;
	/**
	 * Reads block at most 1 s, so the socket loop rechecks LetsLoginAgain and LetsTerminate about
	 * once a second even when the server sends nothing.
	 */
	private static final int SOCKET_READ_TIMEOUT = 1000;
	/**
	 * Counted in TimerOper ticks of one second. After 120 ticks without any received bytes, the
	 * socket thread is told to log in again.
	 */
	private static final int SOCKET_NO_HEARD_TIMEOUT = 120;
	private static final int SOCKET_RETRY_INTERVAL = 6000;
	private static final int INTERVAL_1SEC = 1000;
	/**
	 * Floor in seconds for the beacon interval: a configured interval of 10 is raised to 25.
	 * Automatic beacons also wait until lastBeaconTime exceeds this value.
	 */
	public static final int MINIMUM_INTERVAL = 25;
	public final int VIBRATE_DURATION = 300;
	private final float TEXT_SIZE_OFFSET = 5F;
    /**
     * Passed to requestLocationUpdates together with minInterval, as the minimum movement in
     * meters and the minimum time in ms between updates.
     */
    private static final float minDistance = 12.0f;
    private static final int INITIAL_ZOOM = 16;
    private static final boolean LOGIN_NAKED = false;
    private static final long minInterval = 1;
    /**
     * Cap on station icons held in listIcon. drawIconNodup evicts the oldest station other than
     * the own callsign once it is exceeded.
     */
    private static final int MAX_FRIENDS = 40;
	
    private SharedPreferences sp;

	private TextView txtPosition;
	private ImageButton btnHome;
	private TextView txtDistance;
	private TextView txtGpsstatus;
	private ToggleButton tbtnOn;
	private Button btnSendbeacon;
	private TextView txtEcoMode;
	private TextView txtDebugMode;
	private Button btnUnfix;
	private SeekBar sbTextSize;

    /**
     * Uppercased by ReadPref. When it is empty or contains NOCALL, IsValidCallsign fails, which
     * blocks login, beaconing and the socket connection.
     */
    public String strCallsign = "";
    /**
     * Two characters, symbol table first and symbol code second. ComposePacket and makeAprsSymbolR
     * read charAt(0) and charAt(1) without a length check.
     */
    private String Symbol;
    private String Comment;
    
    /**
     * Friend list as slash-separated entries in which * matches anything. It is appended to the
     * login filter and matched by IsBudPacket.
     */
    private String strBud = "";
    private boolean IsBudSensing = false;
    private boolean IsBudVoice = false;
    private boolean IsBudVibrate = false;
    private boolean IsBudStatusbar = true;
    private boolean IsBudOnlyForeground = false;
    /**
     * Space-separated callsigns collected for the status-bar notification text. notifyIt reads
     * this field and strMessageFrom together.
     */
    public String strBudFrom = "";
    
	public String strMessageFrom = "";
	
    /**
     * Any value containing TCP sends beacons through the socket stream. Any other value sends them
     * as UDP datagrams through SendItUdp.
     */
    public String strProtocol = "TCP";
    private String strAprsserver = "";
    private String strAprsport = "";
    private int intAprsport = 0;
    private String strAprsserverHttp = "";
    private String strAprsportHttp = "8080";
    private String strFilter = "";
    private String strPasscode = "";

    /**
     * IsSourceRadio is the source chosen in settings. NowSourceRadio and NowSourceGps record which
     * provider startUpdate actually registered, and stopUpdate clears both.
     */
    private boolean IsSourceRadio = true;
    private boolean NowSourceRadio = false; 
    private boolean NowSourceGps = false; 
    
	/**
	 * Number of trailing digits (0 to 4) blanked in transmitted coordinates. DisplayLocation
	 * passes 0, so the screen always shows full precision.
	 */
	private int intAmbiguity = 0;

    /**
     * Position and bearing at the last beacon. TimerOper measures distance and turn against them,
     * and they start at 0,0 before the first beacon.
     */
    private double LastLat = 0;
    private double LastLon = 0;
    private float LastDir = 0;
    private int CountDown;
    
    /**
     * Socket thread. While it is non-null, startThreadSocket starts nothing, so at most one thread
     * is started through this field.
     */
    private volatile Thread runnerR= null;
    /**
     * These Handlers are created during field initialisation on the UI thread. Runnables posted to
     * them, including those posted from the socket thread, therefore run on the UI thread.
     */
    private volatile Handler handlerR = new Handler();
    private  volatile Handler handlerT = new Handler();
    private  volatile Handler handlerU = new Handler();

    private volatile Handler handlerS = new Handler();
    private volatile Handler handlerA = new Handler();
    private Socket socket = null;
    private InputStream inputStream = null;
    public volatile OutputStream outputStream = null;
    /**
     * Set on exit. The socket loop then closes the connection and returns instead of waiting and
     * reconnecting.
     */
    private volatile boolean LetsTerminate = false;
	/**
	 * Set on a write failure, end of stream, silence timeout or changed login settings. The socket
	 * loop then closes the connection and reconnects, which sends the login line again.
	 */
	private volatile boolean LetsLoginAgain = false;
	/**
	 * Set by ReadPref when callsign, server, port, filter, passcode, friend sensing or (while
	 * sensing) the friend list changed. RecyclePreference turns it into LetsLoginAgain.
	 */
	private volatile boolean IsLoginAgain = false;
    private boolean IsMe = false;
    private boolean IsMyk = false;
    private boolean IsAll = false;
    private boolean IsAutoMsgtab = true;
    public boolean IsMessageVibration = false;
	public boolean IsAutoreply  = false;
    public String AutoReplyMessage;
    private boolean IsShowServermessage = false;
    public boolean IsShowack = false;
	public boolean IsMessageStatusbar = true;
    public boolean IsVoicesynthesis = false;
    /**
     * IsFirstCall limits the open-settings prompt to one showing. IsFirstRun limits the connecting
     * dialog to the first connection attempt.
     */
    private volatile boolean IsFirstCall = true;
    private volatile boolean IsFirstRun = true;
    private volatile boolean IsFixMode = false;
    private String prefInterval;
    private String prefDistance;
    private String PrefixArray = "";

	public volatile TextToSpeech mTts = null;
    private volatile boolean IsConnectingDisplayed = false;
	/**
	 * Holds received characters across chunks until a CR or LF ends a line in ProcessReceivedText.
	 */
	private String rT ;
    
	private LocationManager LM;

	/**
	 * Seconds since the last beacon, incremented on every timer tick. Starting it at
	 * MINIMUM_INTERVAL means one more tick makes automatic beacons allowed.
	 */
	private int lastBeaconTime = MINIMUM_INTERVAL;
	private boolean IsDirectionSensorActive = false;
	private float mDirectionLastBeacon = 0;
	private float nDirection = 0;
	/**
	 * Set by onSensorChanged when the heading has turned more than intDirectionDiff degrees from
	 * the heading at the last beacon. TimerOper then beacons in GPS-on-demand mode, and the task's
	 * onPostExecute clears it.
	 */
	private volatile boolean BeaconItGpsOnDemand = false;

	private boolean IsGpsOnDemand;
	private boolean IsGpsSearchOnStart;
	private int intGpsSearchTime = 10;
	private int intDirectionDiff ;
	/**
	 * Keeps startUpdate and stopUpdate paired, so listeners are registered once and removed once.
	 */
	private volatile boolean IsUpdating = false;
	
	private ProgressDialog ProgDialog;
	/**
	 * Tells whether the previously drawn position came from a live fix. dispAndroid draws a trail
	 * segment only from a live previous position, so the last-known placeholder never starts a
	 * line.
	 */
	private volatile boolean LastIsReal = false;
	private boolean IsUseAprsSymbol = false;
	private GeoPoint pos;
	private GeoPoint lastpos;
	private boolean IsDialogGpsShown = false;

	private Handler handlerToast = new Handler();
	private boolean IsDirectionChanged = false;
	/**
	 * Heading change in degrees that triggers a beacon; 0 disables it. minInt is an extra minimum
	 * number of seconds between automatic beacons, on top of MINIMUM_INTERVAL.
	 */
	private int turnAngle = 0;
	private int minInt = MINIMUM_INTERVAL;
	
	private NotificationManager mNM = null;
	public int NOTIFICATION_ID;
	
	private boolean IsDebugging = false;
	private String strBeaconReason = "";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Published first because listeners, posted runnables, dialogs and the socket thread all
        // use RootActivity.activityMain as their Context.
        RootActivity.activityMain = this;

        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        NOTIFICATION_ID = R.string.notification_id;
        
        aprsUtil = new AprsUtils();
        utils = new Utils(getResources());

		myLocation = null;
		IsUpdating = false;
        // Gives prefInterval a numeric value before ReadPref overwrites it from settings a few
        // steps later.
        prefInterval = String.format("%d", MINIMUM_INTERVAL);
    	IsSourceRadio = RootActivity.activityRoot.IsDeviceRadioEnabled();
    	NowSourceRadio = false;
    	NowSourceGps = false;
		outputStream = null;
		mTts = null;
		rT = "";
		IsFixMode = false;
    	
		btnSendbeacon = (Button) findViewById(R.id.ButtonSendbeacon);
    	btnSendbeacon.setOnClickListener(SendBeacon);
    	btnSendbeacon.setOnLongClickListener(longClick);
    	
    	btnHome = (ImageButton) findViewById(R.id.ButtonHome);
    	btnHome.setOnClickListener(btnHomeClicked);
    	btnHome.setOnLongClickListener(longClickHome);
    	
    	txtGpsstatus = (TextView) findViewById(R.id.TextViewGpsstatus);
    	txtGpsstatus.setText("***");
    	txtGpsstatus.setOnClickListener(GoGpsStatus);
    	txtGpsstatus.setOnLongClickListener(longClick);
    	
    	txtPosition = (TextView) findViewById(R.id.TextViewPosition);
    	txtPosition.setOnLongClickListener(longClick);
    	
    	txtDistance = (TextView) findViewById(R.id.TextViewDistance);
    	txtDistance.setOnLongClickListener(longClick);
    	
    	txtDebugMode = (TextView) findViewById(R.id.TextViewDebugMode);
    	txtDebugMode.setOnLongClickListener(longClick);
    	
    	txtEcoMode = (TextView) findViewById(R.id.TextViewEcoMode);
    	txtEcoMode.setOnLongClickListener(longClick);
    	txtEcoMode.setTextColor(Color.argb(128, 10, 255, 10));

    	// dx stays the empty literal unless manual position mode is on, and in that case the debug
    	// label is hidden.
    	String dx = "";
    	if (RootActivity.IsManualPosition){
    		dx += "\nManual Position mode";
    	}
    	txtDebugMode.setText(dx);
    	if (dx == ""){
    		txtDebugMode.setVisibility(View.INVISIBLE);
    	}

    	tbtnOn = (ToggleButton) findViewById(R.id.ToggleButtonOn);
    	tbtnOn.setOnClickListener(tbtnOnClicked);
    	tbtnOn.setOnLongClickListener(longClick);

        btnUnfix = (Button) findViewById(R.id.ButtonUnfix);
        btnUnfix.setOnClickListener(ReleasePosition);
    	btnUnfix.setOnLongClickListener(longClick);

        sbTextSize = (SeekBar) findViewById(R.id.SeekBarTextSize);
        sbTextSize.setOnSeekBarChangeListener(seekTextSize);

        // Restores saved text sizes, or records the layout defaults on first run, before any
        // resize listener can change them.
        InitialSizer();
        IsAll = false;
    	IsMyk = false;
    	IsMe = false;
    	// ReadPref must come first because CountDown is parsed from the interval it loads. A
    	// non-numeric interval setting throws here.
    	ReadPref();

    	CountDown = Integer.parseInt(prefInterval);
    	
        mapView = (MapView) findViewById(R.id.mapview);
        mapControl = mapView.getController();
        mapView.setEnabled(true);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);
        mapControl.setZoom(INITIAL_ZOOM);
        
        LM = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        CheckTts();
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

	    // On satellite events, shows satellites used in the fix over satellites reported: 7 used
	    // out of 11 gives 7/11.
	    gpsStatusListener = new GpsStatus.Listener() {  
	    	public void onGpsStatusChanged(int event) {  
	    		if(event == GpsStatus.GPS_EVENT_STOPPED) {  
	                        txtGpsstatus.setText("GPS stopped");
	    		}
	    		else if(event == GpsStatus.GPS_EVENT_STARTED) {  
	        		txtGpsstatus.setText("GPS started");
	            }	
                else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                    GpsStatus gpsStatus = LM.getGpsStatus(null);
                    Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                    Iterator<GpsSatellite> satIterator = satellites.iterator();
                    int used = 0, total = 0;
                    while(satIterator.hasNext()){
                        ++total;
                        GpsSatellite tmp = satIterator.next();
                        if (tmp.usedInFix()) {
                            ++used;
                        }
                    }
		                txtGpsstatus.setText(String.format("%d/%d", used, total));
	             }	

	    	}
	    };
	          
	    // Live fixes are ignored in manual position mode, where test positions arrive as $$$ lines
	    // over the socket and go through debugProcess instead.
	    locationListener = new LocationListener() {
	      public void onLocationChanged(Location location) {
				if ((location != null) && !RootActivity.IsManualPosition){
					myLocation = location;
	        		dispAndroid(location, true);
				}
	      }
	      public void onProviderDisabled(String provider) {
	    	  txtGpsstatus.setText("Provider disabled");
	       }
	     public void onProviderEnabled(String provider) {
	    	 txtGpsstatus.setText("Provider enabled");
	      }
	     public void onStatusChanged(String provider, int status, Bundle extras) {
	   		switch(status) {
	   		case LocationProvider.OUT_OF_SERVICE:
	   			txtGpsstatus.setText("Out of service");
	  			break;
	   		case LocationProvider.TEMPORARILY_UNAVAILABLE:
	   			txtGpsstatus.setText("Unavailable");
	   			break;
	   		case LocationProvider.AVAILABLE:
	   			txtGpsstatus.setText("Available");
	   			break;
	   		}
	      }
	    };
	    
    	// Registers the orientation sensor at startup whenever one exists. startUpdate registers
    	// it again only in GPS-on-demand mode with a direction threshold.
    	List<Sensor> ListSensor = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
    	if (ListSensor.size() >= 1){
   		    Sensor sensor = ListSensor.get(0);
   		    mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
   		    IsDirectionSensorActive = true;
   		}

    	// Starting as heard makes the first timer tick load NoHeardCount with the full 120-tick
    	// timeout.
    	IsAnythingHeard = true;

    	// The timer does not tick yet. RecyclePreference, called from onResume, starts it.
    	mHandler = new TimerHandler(INTERVAL_1SEC);

        // The socket thread starts connecting, startAndroid draws the last known location as a
        // non-live placeholder, and auto-reply is cleared in stored settings. The ReadPref run
        // from onResume therefore reads auto-reply as off at every launch.
        startThreadSocket();
    	startAndroid();
        turnAAoff();
    	}

    @Override
    public void onStart()
    {
    	super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        RecyclePreference();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
        
    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Destroyed without Finisher (which has done this already): the socket thread, location
        // updates and timer stop here.
        LetsTerminate = true;
        stopThreadSocket();
        stopUpdate();
        if (mHandler != null) mHandler.stop();
    }

    /**
     * Entries are keyed by callsign for station icons and by LINE plus a counter for trail
     * segments. Icons carry a seq of 0 or more and lines a negative seq, which is how eviction
     * tells them apart.
     */
    private HashMap<String, ClassIcon>  listIcon = new HashMap<String, ClassIcon>();
    private Utils utils = null;
    private int iconSeq = 0;
    private int numFriends = 0;
	/**
	 * Replaces any earlier icon of the same callsign. Overlays are not tracked one by one, so any
	 * removal clears the whole overlay list and rebuilds it from listIcon in HashMap order, not
	 * insertion order. When nothing was removed, only the new icon overlay is appended.
	 */
	private void drawIconNodup(String callsign, GeoPoint geoPoint, Bitmap bmp) {
		boolean iListCleared = false;

		List<Overlay> iList = mapView.getOverlays();

		ClassIcon ci = listIcon.get(callsign);
		if (ci != null){
			listIcon.remove(callsign);
			numFriends--;
			iList.clear();
			iListCleared = true;
		}
		
		ClassIcon newIcon = new ClassIcon();
		newIcon.callsign = callsign;
		newIcon.pos = geoPoint;
		newIcon.pos_prev = null;
		newIcon.bmp = bmp;

		newIcon.seq = iconSeq++;
		listIcon.put(callsign, newIcon);
		numFriends++;
		
		// Above MAX_FRIENDS, removes the station with the smallest seq that is not the own
		// callsign, and the line with the largest (least negative) seq. Lines -3, -5 and -8 pick
		// -3, key LINE3, the oldest segment. With no lines, the key LINE<iconSeq> matches nothing.
		if (numFriends > MAX_FRIENDS) {
			Iterator<String> i = listIcon.keySet().iterator();
			int oldestCallSeq = iconSeq;
			int oldestLineSeq = -iconSeq;
			String oldestKey = null;

			while (i.hasNext()) {
				String key = i.next();
				ClassIcon icon = listIcon.get(key);
				if (icon.seq >= 0) {
					if (icon.seq < oldestCallSeq) {
						if (!icon.callsign.equalsIgnoreCase(strCallsign)) {
							oldestCallSeq = icon.seq;
							oldestKey = key;
						}
					}
				} else {
					if (icon.seq > oldestLineSeq) {
						oldestLineSeq = icon.seq;
					}
				}
			}
			if (oldestKey != null) {
				listIcon.remove(oldestKey);
				numFriends--;
			}
			listIcon.remove("LINE" + (-oldestLineSeq));
			iList.clear();
			iListCleared = true;
		}

		if (iListCleared) {
			Iterator<String> i = listIcon.keySet().iterator();
			while (i.hasNext()) {
				String o1 = i.next();
				ClassIcon t = listIcon.get(o1);
				if (o1.startsWith("LINE")) {
					LineOverlay lineOverlay = new LineOverlay(t.pos_prev, t.pos);
					iList.add(lineOverlay);
				} else {
					IconOverlay iconOverlay = new IconOverlay(mapView, t.bmp, t.pos);
					iList.add(iconOverlay);
				}
			}
		}
		else{
			IconOverlay iconOverlay = new IconOverlay(mapView, bmp, geoPoint);
			iList.add(iconOverlay);
		}
		mapView.invalidate();
	}
	
	/**
	 * Callable from any thread because the work is posted through handlerS to the UI thread. It
	 * centres the map (a jump normally, an animation in fix mode), picks the icon, adds a trail
	 * segment when the previous point was live, and redraws the own icon.
	 */
	private void dispAndroid(final Location loc, final boolean IsReal) {
		handlerS.post(new Runnable() {
			public void run() {
				DisplayLocation(loc);
		   		lastpos = pos;
		        // GeoPoint takes integer microdegrees, so 35.681236 becomes 35681236, with the
		        // fraction below a microdegree truncated.
		        pos = new GeoPoint((int)(loc.getLatitude() * 1.0E6),(int)(loc.getLongitude() * 1.0E6));
		        if (!IsFixMode){
		        	mapControl.setCenter(pos);
		        }
		        else{
		        	mapControl.animateTo(pos);
		        }
				Bitmap bmp;
				
				// Icon choice: a dummy icon for non-live positions, the APRS symbol sprite when
				// enabled, otherwise a fixed-mode, network-source or GPS-source icon.
				if (!IsReal){
			        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_dum);
				}
				else{
					if (IsUseAprsSymbol){
						bmp = makeAprsSymbolR();
					}
					else{
						if (IsFixMode){
							bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_f);
						}
						else if (NowSourceRadio){
							bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_r);
						}
						else{
							bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_g);
						}
					}
				}
				bmp = utils.makeBmp(RootActivity.activityMain, strCallsign, null, bmp);
				
				List<Overlay> ilist = mapView.getOverlays();

				if (lastpos != null && pos != null && LastIsReal){
					// Draws line between current and last position
					ClassIcon ci = new ClassIcon();
					ci.callsign = "LINE";
					ci.bmp =null;
					ci.pos = pos;
					ci.pos_prev = lastpos;
					// The line's negative seq and its key come from the same counter value, so seq
					// -7 pairs with key LINE7. That pairing is what lets drawIconNodup rebuild the
					// removal key from the seq.
					ci.seq = -iconSeq;
					String line = "LINE" + String.format("%d", iconSeq++);
					listIcon.put(line, ci);
					LineOverlay lineOverlay = new LineOverlay(lastpos, pos);
					ilist.add(lineOverlay);
					mapView.invalidate();
				}
				drawIconNodup(strCallsign, pos, bmp);
				LastIsReal = IsReal;
			}
		});
	}
	    
	/**
	 * Cuts the symbol cell from a sprite sheet of 6 columns by 16 rows, using index = code - 32,
	 * column = index/16 and row = index%16. For '>' (62): index 30, column 1, row 14. The F/R/G
	 * source badge is drawn at the left and the symbol is shifted right past it by 2 extra pixels.
	 */
	private Bitmap makeAprsSymbolR(){
	  	Bitmap src;
	  		
	  	if (Symbol.charAt(0) == '/'){
	  		src = BitmapFactory.decodeResource(getResources(), R.drawable.allicons);
	   	}
	   	else{
	   		src = BitmapFactory.decodeResource(getResources(), R.drawable.allicon2);
		}

	   	Bitmap bmc;
	 	if (IsFixMode){
		    bmc = BitmapFactory.decodeResource(getResources(), R.drawable.f);
	    }
    	else if (NowSourceRadio){
	      	bmc = BitmapFactory.decodeResource(getResources(), R.drawable.r);
	    }
	    else{
	      	bmc = BitmapFactory.decodeResource(getResources(), R.drawable.g);
	    }
	    	
	    int indx = Symbol.charAt(1) - 32;
	    float w = src.getWidth() / 6.0F;
	    float h = src.getHeight() / 16.0F;
	    int x = indx / 16;
	    int y = indx % 16;

	    Bitmap dst = Bitmap.createBitmap(src, (int)(x * w), (int)(y * h), (int)w, (int)h);

	    Bitmap result = Bitmap.createBitmap(dst.getWidth() + bmc.getWidth() - 1, dst.getHeight() + bmc.getHeight() - 1, Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(result);
	    	
	    canvas.drawBitmap(dst, bmc.getWidth() - 1 + 3, 0, null);
	    canvas.drawBitmap(bmc, 0, 0, null);
	
	    // Tables other than '/' and '\' are overlay characters. The table character is drawn in
	    // white over the symbol cell.
	    if (Symbol.charAt(0) != '/' && Symbol.charAt(0) != '\\'){
	  		Paint paint = new Paint();
	  		paint.setAntiAlias(true);
    		paint.setColor(Color.WHITE);
    		paint.setTextSize(22);
	   		String s = Symbol.substring(0, 1);
	  		canvas.drawText(s, bmc.getWidth() + dst.getWidth() / 3.0F, bmc.getHeight() + dst.getHeight() / 1.4F, paint);
	    }
	    	
	    return result;
	}
	    
	/**
	 * Same sprite lookup as makeAprsSymbolR, but without the source badge. Codes that
	 * utils.isSymbolCode rejects fall back to index 0, the first cell.
	 */
	public Bitmap makeAprsSymbol(Resources resources, char sym_table, char sym_code){
	  	Bitmap src;
	  	
	  	if (sym_table == '/'){
	  		src = BitmapFactory.decodeResource(resources, R.drawable.allicons);
	   	}
	   	else{
	   		src = BitmapFactory.decodeResource(resources, R.drawable.allicon2);
		}

	  	int indx = utils.isSymbolCode(sym_code) ? sym_code - 32 : 0;
	    float w = src.getWidth() / 6.0F;
	    float h = src.getHeight() / 16.0F;
	    int x = indx / 16;
	    int y = indx % 16;

	    Bitmap dst = Bitmap.createBitmap(src, (int)(x * w), (int)(y * h), (int)w, (int)h);

	    Bitmap result = Bitmap.createBitmap(dst.getWidth(), dst.getHeight(), Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(result);
	    	
	    canvas.drawBitmap(dst, 0, 0, null);
	
	    if (sym_table != '/' && sym_table != '\\'){
	  		Paint paint = new Paint();
	  		paint.setAntiAlias(true);
    		paint.setColor(Color.WHITE);
    		paint.setTextSize(22);
	   		String s = sym_table + "";
	  		canvas.drawText(s, dst.getWidth() / 3.0F, dst.getHeight() / 1.4F, paint);
	    }
	    	
	    return result;
	}
		    
	private OnClickListener GoGpsStatus = new OnClickListener() {   
			public void onClick(View v) {
				// The satellite status screen opens only while GPS is the active source.
				if (NowSourceGps){
					toastShort(getResources().getString(R.string.ToastOpeningGpsStatus));
					Intent intent = new Intent(RootActivity.activityMain, GpsStatusActivity.class);  
					startActivity(intent);
				}
			}
	  };  

	/**
	 * Freezes the position: provider updates stop and the given location goes through the normal
	 * listener, so it is drawn with the fixed-mode icon and animated to. ReleasePosition undoes
	 * this. In manual position mode the listener drops the location.
	 */
	public void FixPosition(Location location){
		IsFixMode = true;
		stopUpdate();
		btnUnfix.setVisibility(View.VISIBLE);
		txtGpsstatus.setVisibility(View.INVISIBLE);
		locationListener.onLocationChanged(location);
	}
	
	private OnClickListener ReleasePosition = new OnClickListener(){  
			public void onClick(View v) {
				// Clears fix mode before startAndroid and startUpdate, so both the last-known
				// placeholder and new fixes use the normal icons and centring.
				IsFixMode = false;
				startAndroid();
		    	startUpdate();
		    	btnUnfix.setVisibility(View.INVISIBLE);
		    	txtGpsstatus.setVisibility(View.VISIBLE);
			}  
	  };  
	  
    /**
     * In GPS-on-demand mode with GPS active, the beacon goes out from GetPositionSendBeaconTask
     * after a fresh fix. Otherwise it is sent at once from myLocation, and nothing happens when
     * there is no location yet. Both paths reset CountDown to the interval clamped at 25.
     */
    private OnClickListener SendBeacon = new OnClickListener(){  
        public void onClick(View v) {  
			if (IsValidCallsign(strCallsign)){
				if (NowSourceGps && IsGpsOnDemand){
					int i = Integer.parseInt(prefInterval);
					if (i < MINIMUM_INTERVAL){
						i = MINIMUM_INTERVAL;
					}
					CountDown = i;
					// Reset before the fix arrives, so TimerOper cannot trigger another on-demand
					// beacon during the search.
					lastBeaconTime = 0;
					GetPositionSendBeaconTask gpsbtask = new GetPositionSendBeaconTask(RootActivity.activityMain);
					gpsbtask.execute(new Boolean[]{true});
				}
				else if	(myLocation != null){
					// Records where and in which direction this beacon was sent. These are the
					// reference points for TimerOper's distance and turn triggers.
					LastLat = myLocation.getLatitude();
					LastLon = myLocation.getLongitude();
					LastDir = myLocation.getBearing();
					String p = ComposePacket();
					toastShort(p);
					if (strProtocol.contains("TCP")){
						SendIt(p);
					}
					else{
						SendItUdp(p);
					}
					lastBeaconTime = 0;
					// Clearing the turn flag here is what stops a detected turn from firing again
					// on the next tick.
					IsDirectionChanged = false;

					int i = Integer.parseInt(prefInterval);
					if (i < MINIMUM_INTERVAL){
						i = MINIMUM_INTERVAL;
					}
					CountDown = i;
				}
			}
	   	}  
	  };  
	    
    private OnClickListener btnHomeClicked = new OnClickListener(){  
	    public void onClick(View v) {
			// Redraws the last location as live and recentres the map on it.
			if (myLocation != null){
				dispAndroid(myLocation, true);
			}
	    }
    };
	    
    private OnClickListener tbtnOnClicked = new OnClickListener(){  
        public void onClick(View v) {
			// Switching automatic mode on sends one beacon immediately. Switching it off only
			// stops the triggers in TimerOper.
			if (tbtnOn.isChecked()){
		      	btnSendbeacon.performClick();
			}
    	}
    };
    
	private OnLongClickListener longClickHome = new OnLongClickListener() {
        public boolean onLongClick(View view) {
        	openOptionsMenu();
        	return false;
        }
    };

    /**
     * Starts a text resize on the long-pressed view. It remembers the view, detaches its click
     * listener so the press does not also act as a click, and sets the seek bar to (size - 5) *
     * 10: 21 px gives 160. The seek listener is detached while progress is set, so setting it does
     * not resize anything.
     */
    private OnLongClickListener longClick = new OnLongClickListener() {
        public boolean onLongClick(View v) {
        	targetView = v;
        	float sz = 5F;
        	if (v == btnSendbeacon){
        		btnSendbeacon.setOnClickListener(null);
        		sz = btnSendbeacon.getTextSize();
        	}
        	else if (v == txtPosition){
        		sz = txtPosition.getTextSize();
        	}
        	else if (v == txtDistance){
        		sz = txtDistance.getTextSize();
        	}
        	else if (v == txtGpsstatus){
           		txtGpsstatus.setOnClickListener(null);
        		sz = txtGpsstatus.getTextSize();
        	}
       	else if (v == txtDebugMode){
        		sz = txtDebugMode.getTextSize();
       	}
        	else if (v == txtEcoMode){
        		sz = txtEcoMode.getTextSize();
       	}
       	else if (v == btnUnfix){
        		btnUnfix.setOnClickListener(null);
        		sz = btnUnfix.getTextSize();
       	}
        	else if (v == tbtnOn){
        		// Remembers the toggle's state so the seek-bar handlers can put it back after the
        		// resize.
        		IstbtnOn = tbtnOn.isChecked();
        		tbtnOn.setOnClickListener(null);
        		sz = tbtnOn.getTextSize();
        	}
			if (sz > TEXT_SIZE_OFFSET){
				sz -= TEXT_SIZE_OFFSET;
			}
			int p = (int) (sz * 10);
        	sbTextSize.setOnSeekBarChangeListener(null);
			sbTextSize.setProgress(p);
        	sbTextSize.setOnSeekBarChangeListener(seekTextSize);
        	sbTextSize.setVisibility(View.VISIBLE);
        	return false;
        }
    };
    
    private SeekBar.OnSeekBarChangeListener seekTextSize =  new SeekBar.OnSeekBarChangeListener() {  
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        	// Inverse of the long-press mapping: progress 160 gives 16 + 5 = 21 px on the
        	// remembered view.
        	float x = progress / 10.0F;
        	if (targetView == btnSendbeacon){
        		btnSendbeacon.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
        	else if (targetView == txtPosition){
        		txtPosition.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
        	else if (targetView == txtDistance){
        		txtDistance.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
        	else if (targetView == txtGpsstatus){
        		txtGpsstatus.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
        	else if (targetView == txtDebugMode){
        		txtDebugMode.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
        	else if (targetView == txtEcoMode){
        		txtEcoMode.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
        	else if (targetView == btnUnfix){
        		btnUnfix.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
        	else if (targetView == tbtnOn){
        		tbtnOn.setTextSize(COMPLEX_UNIT_PX, x + TEXT_SIZE_OFFSET);
        	}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Puts back the checked state recorded at the long press.
			if (targetView == tbtnOn)tbtnOn.setChecked(IstbtnOn);
		}
		// Reattaches the click listeners removed at the long press and hides the seek bar. New
		// sizes are saved only by FinalSizer on exit.
		public void onStopTrackingTouch(SeekBar seekBar) {
       	if (targetView == btnSendbeacon){
        		btnSendbeacon.setOnClickListener(SendBeacon);
        	}
        	else if (targetView == btnUnfix){
        		btnUnfix.setOnClickListener(ReleasePosition);
        	}
			else if (targetView == tbtnOn){
	        	tbtnOn.setChecked(IstbtnOn);
	        	tbtnOn.setOnClickListener(tbtnOnClicked);
			}
			else if (targetView == txtGpsstatus){
				txtGpsstatus.setOnClickListener(GoGpsStatus);
			}
			sbTextSize.setVisibility(View.INVISIBLE);
		}
	};

	private View targetView;    
	private boolean IstbtnOn;    
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
   		super.onSaveInstanceState(outState);
		// The automatic-beacon toggle survives activity recreation under the key AUTO.
		outState.putBoolean("AUTO",tbtnOn.isChecked());
	}
       
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       	super.onRestoreInstanceState(savedInstanceState);
        	if (savedInstanceState != null){
       		tbtnOn.setChecked(savedInstanceState.getBoolean("AUTO"));
        	}
  	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode){
        	case (MY_DATA_CHECK_CODE):
        		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
        			// The speech engine is created against the root activity, not this one. onInit
        			// runs once it is ready.
        			mTts = new TextToSpeech(RootActivity.activityRoot, this);
        		}	   
        		else{
				  RootActivity.activityMessage.AddItemThread(getResources().getString(R.string.TextToSpeech), getResources().getString(R.string.MISSING));
				  mTts = null;
        		}
        		break;
        	case (MY_PREFERENCE_CODE):
        		RecyclePreference();
        		break;
        	default:
        		break;
        	}  
    }
      
    /**
     * Applies settings: rereads them, requests a login when login fields changed, and restarts
     * location updates unless the position is fixed. It restarts the timer and only ever shortens
     * the countdown: with CountDown 300 and a new interval of 60 it becomes 60, while an interval
     * of 600 leaves it at 300.
     */
    public void RecyclePreference(){
    	ReadPref();
		if (IsLoginAgain){
			LetsLoginAgain = true;
		}
		if (!IsFixMode){
			stopUpdate();
			startUpdate();
		}
		// stop then start resets the timer's delay and guarantees a single pending tick.
		mHandler.stop();
		int i = Integer.parseInt(prefInterval);
		if (i < MINIMUM_INTERVAL){
			i = MINIMUM_INTERVAL;
		}
		if (CountDown > i){
			CountDown = i;
		}
		mHandler.start(INTERVAL_1SEC);
    }
      
    /**
     * Speech uses English when available. If the engine lacks it, mTts stays set but no language
     * is chosen.
     */
    public void onInit(int status) {
    	if (status == TextToSpeech.SUCCESS) {
    	    Locale loc = new Locale("en","","");
    		if(mTts.isLanguageAvailable(loc) >= TextToSpeech.LANG_AVAILABLE){ 
    			mTts.setLanguage(loc);
    		}
    		else{
				RootActivity.activityMessage.AddItemThread(getResources().getString(R.string.TextToSpeech), "No language");
  				return;
    		}
    	} 
    	else {
			RootActivity.activityMessage.AddItemThread(getResources().getString(R.string.TextToSpeech), getResources().getString(R.string.MISSING));
    	}
    }

    private void CheckTts(){
    	Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // The verdict arrives in onActivityResult under MY_DATA_CHECK_CODE.
        startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
    }
    
    private boolean IsValidCallsign(String c){
   		return (c.length() != 0 && !c.contains("NOCALL"));
   	}
	    
    private void DisplayLocation(Location location) {
		String gpsString;
		
		if (location == null){
			 gpsString = "---------";
		}
		else{
			// Screen text uses ambiguity 0. For example, the first line reads 3530.00N 13945.00E
			// and the second reads 090/019  /A=000328.
			gpsString = DoubleLatToAprs(location.getLatitude(), 0) + " " + DoubleLonToAprs(location.getLongitude(), 0) + "\n" +
				 FloatBearSpeedToAprs(location.getBearing(), location.getSpeed()) + " " + DoubleAltToAprs(location.getAltitude());
		}
		
		txtPosition.setText(gpsString);
	}

    /**
     * Builds an APRS position-with-messaging packet of the form CALL>DEST:=lat table lon code
     * course/speed /A=feet comment. At 35.5, 139.75, bearing 90, 10 m/s, 100 m and symbol "/>",
     * the body is 3530.00N/13945.00E>090/019 /A=000328 followed by a space and the comment. With
     * debugging on, the beacon reason tag is appended.
     */
    private String ComposePacket(){
		double dblLat = myLocation.getLatitude();
		double dblLon = myLocation.getLongitude();
		float fltBearing = myLocation.getBearing();
		float fltSpeed = myLocation.getSpeed();
		double dblAlt = myLocation.getAltitude();
		String strLat = DoubleLatToAprs(dblLat, intAmbiguity);
		String strLon = DoubleLonToAprs(dblLon, intAmbiguity);
		String strBS = FloatBearSpeedToAprs(fltBearing, fltSpeed);
		String strAlt = DoubleAltToAprs(dblAlt);
		char s1 = Symbol.charAt(0);
		char s2 = Symbol.charAt(1);
		String msg = strCallsign;
		msg += ">";
		msg += getResources().getString(R.string.MYPROGID) + RootActivity.activityRoot.VERSION_CODE;
		msg += ":=";
		msg += strLat + s1 + strLon + s2 + strBS + strAlt + " "; 
		msg += Comment;
		if (IsDebugging){
			msg += strBeaconReason;
		}
		// The newline is trimmed again by SendIt, which terminates every line with a single CR.
		return msg + '\n';
    }
    private String FloatBearSpeedToAprs(float b, float s){
		String strBearing = String.format(Locale.US, "%03.0f", b);
		// Speed is converted from m/s to knots by 1.943844 and written with three digits: 10 m/s
		// gives 019.
		String strSpeed = String.format(Locale.US, "%03.0f", 1.943844F * s);
		String strBS = strBearing + "/" + strSpeed;
		return strBS;
    }
	
    private String DoubleAltToAprs(double x){
		double y;
		
		// Negative altitudes are sent as 0. Meters are converted to feet by 3.28 and padded to six
		// digits: 100 m gives 000328.
		if (x >= 0){
			y = x;
		}
		else{
			y = 0;
		}
		String strAlt = String.format(Locale.US, " /A=%06.0f", 3.28 * y);
		return strAlt;
    }
      
    /**
     * Degrees are written with two digits and minutes as 00.00. 35.2057 gives 35 and 12.34.
     * Ambiguity then blanks minute digits from the right: level 1 gives 12.3 plus a space, level 2
     * gives 12. plus two spaces, level 3 gives 1 followed by a space, a dot and two spaces, and
     * level 4 gives two spaces, a dot and two spaces.
     */
    private String DoubleLatToAprs(double x, int ambi){
        // Rounded to hundredths of a minute first, so 59.996' carries into the degrees.
        double dblInt = Math.floor(Math.round(Math.abs(x) * 6000) / 6000.0);
        double dblDec = Math.round(Math.abs(x) * 6000) / 6000.0 - dblInt;
        String strLat = String.format(Locale.US, "%02.0f", dblInt);
        String strD = String.format(Locale.US, "%05.2f", dblDec * 60);
    	try{
			switch (ambi){
			case 1:
				strD = strD.substring(0, 4) + " ";
				break;
			case 2:
				strD = strD.substring(0, 3) + "  ";
				break;
			case 3:
				strD = strD.substring(0, 1) + " .  ";
				break;
			case 4:
				strD = "  .  ";
				break;
			}
		}
		catch (Exception e){
		}
		
        strLat = strLat + strD;
        
        if (x >= 0.0){
            strLat = strLat + "N";
        }
        else{
            strLat = strLat + "S";
        }
        // Guarantees a dot as decimal separator in the result.
        strLat = strLat.replace(",", ".");
        return strLat;
    }
    
    /**
     * Same steps as the latitude conversion, but with three-digit degrees and E/W: -0.5 gives
     * 00030.00W.
     */
    private String DoubleLonToAprs(double x, int ambi){
        double dblInt = Math.floor(Math.round(Math.abs(x) * 6000) / 6000.0);
        double dblDec = Math.round(Math.abs(x) * 6000) / 6000.0 - dblInt;
        String strLon = String.format(Locale.US, "%03.0f", dblInt);
        String strD = String.format(Locale.US, "%05.2f", dblDec * 60);
    	try{
			switch (ambi){
			case 1:
				strD = strD.substring(0, 4) + " ";
				break;
			case 2:
				strD = strD.substring(0, 3) + "  ";
				break;
			case 3:
				strD = strD.substring(0, 1) + " .  ";
				break;
			case 4:
				strD = "  .  ";
				break;
			}
		}
		catch (Exception e){
		}
		
        strLon = strLon + strD;
        
        if (x >= 0.0){
            strLon = strLon + "E";
        }
        else{
            strLon = strLon + "W";
        }
        strLon = strLon.replace(",", ".");
        return strLon;
    }
     
    public double CalculateDistance(double lat1, double lat2, double lon1, double lon2){
    	// Flat approximation: the coordinate difference in degrees is scaled by 100000. A 0.001
    	// degree change in latitude alone gives 100, and IsDistanceOver compares the result
    	// against the distance setting.
    	double d = 100000.0 * Math.sqrt((lat1 - lat2) * (lat1 - lat2) + (lon1 - lon2) * (lon1 - lon2));
		return d;
	}
      	  
    public boolean IsDistanceOver(double d){
    	// A distance setting of 0 disables the distance trigger. A non-numeric setting throws
    	// NumberFormatException on every tick.
    	int pd = Integer.parseInt(prefDistance);
		return (pd != 0 && d >= pd);
    }

    protected boolean isRouteDisplayed() {
		return false;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return (super.onCreateOptionsMenu(menu));
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		
		switch (item.getItemId()) {
		case R.id.setup:
  			intent = new Intent(this, com.welbero.aprs.u2aprs.MyPreferenceActivity.class);
  			intent.putExtra("IsFirstCall", false);
  			startActivityForResult(intent, MY_PREFERENCE_CODE);
			break;
		case R.id.quit:
			Finisher();
			break;
		}
		return (super.onOptionsItemSelected(item));
	}
      
    private static boolean is2Symbol(char pc){
  	   // Full-width punctuation characters that DbcsToSbcs maps to their ASCII counterparts.
  	   char[] SYMBOL2 = {'！', '＃', '＄', '％', '＆', '（', '）', '＊', '＋', '，', '－', '．', '／', '：', '；', '＜', '＝', '＞', '？', '＠', '［', '］', '＾', '＿', '｛', '｜', '｝'}; 
  	   boolean found = false;
  	   for (char c:SYMBOL2){
  		   if (c == pc){
  			   found = true;
  			   break;
  		   }
  	   }
  		return (found);
  	}
  	
    /**
     * Full-width forms sit 0xFEE0 above ASCII: U+FF21 minus 0xFEE0 is 0x41, 'A'. Full-width
     * letters, digits and the listed punctuation are converted, and every other character is kept
     * unchanged.
     */
    private String DbcsToSbcs(String str){
    	char[] cc = str.toCharArray();

    	StringBuilder sb = new StringBuilder();
    	for (char c : cc){
    			if (('Ａ' <= c && c <= 'Ｚ') || ('ａ' <= c && c <= 'ｚ') || ('０' <= c && c <= '９') || is2Symbol(c)){
    				c = (char)(c - 0xfee0);
    			}
    			sb.append(c);
    		}
    		return (sb.toString());
    	}

    /**
     * Reads every setting, converting full-width input first. Port, ambiguity, GPS search time and
     * direction difference go through Integer.parseInt without a guard, so non-numeric text
     * throws. Turn angle and minimum interval are guarded and keep their previous values after
     * showing a toast.
     */
    private void ReadPref() {
      	boolean b;
    	IsLoginAgain = false;
    	
    	sp = PreferenceManager.getDefaultSharedPreferences(this);
    	String x = sp.getString("callsign", getResources().getString(R.string.CALLSIGN));
    	x = DbcsToSbcs(x);
    	// Compared ignoring case, so a change only in letter case neither triggers a login nor
    	// changes the stored callsign.
    	if (!x.equalsIgnoreCase(strCallsign)){
    		strCallsign = x.toUpperCase(Locale.US);
    		IsLoginAgain = true;
    	}

        x = sp.getString("symbol", getResources().getString(R.string.SYMBOL));
        x = DbcsToSbcs(x);
        if (!x.equals(Symbol)){
        	Symbol = x;
      	  // A new symbol redraws the own icon right away when a location is known.
      	  if (myLocation != null)dispAndroid(myLocation, true);
        }

        IsUseAprsSymbol = sp.getBoolean("use_aprs_symbol", false);
        
        x = sp.getString("comment", getResources().getString(R.string.COMMENT));
        x = DbcsToSbcs(x);
        Comment =  x;

        x = sp.getString("server_protocol", getResources().getString(R.string.APRSSERVERHTTP));
        x = DbcsToSbcs(x);
        strProtocol =  x;
    	 
        x = sp.getString("aprsserver", getResources().getString(R.string.APRSSERVER));
        x = DbcsToSbcs(x);
    	if (!x.equalsIgnoreCase(strAprsserver)){
    		strAprsserver = x;
    		IsLoginAgain = true;
    	}

        x = sp.getString("aprsport", getResources().getString(R.string.APRSPORT));
        x = DbcsToSbcs(x);
        if (!x.equals(strAprsport)){
        	strAprsport = x;
        	// The port is parsed only when its text changed, which is also what requests a new
        	// login.
        	intAprsport = Integer.parseInt(strAprsport);
    		IsLoginAgain = true;
        } 
        	
        x = sp.getString("aprsserverhttp", getResources().getString(R.string.APRSSERVERHTTP));
        x = DbcsToSbcs(x);
        strAprsserverHttp =  x;
    	 
        x = sp.getString("filter", getResources().getString(R.string.FILTER));
        x = DbcsToSbcs(x);
        if (!x.equals(strFilter)){
        	strFilter = x;
    		IsLoginAgain = true;
        }

        x = sp.getString("passcode", "-1");
        x = DbcsToSbcs(x);
        if (!x.equals(strPasscode)){
        	strPasscode = x;
    		IsLoginAgain = true;
        }

        String source = sp.getString("source", "Radio");
        // Any source value containing Gps selects GPS. Every other value, including the default
        // Radio, selects the network provider.
        if (source.contains("Gps")){
           	IsSourceRadio = false;
        } 
        else{
           	IsSourceRadio = true;
        } 
    	
    	intAmbiguity = Integer.parseInt(sp.getString("ambiguity", "0"));

    	x = sp.getString("interval", getResources().getString(R.string.BEACONINTERVAL));
    	x = DbcsToSbcs(x);
    	prefInterval = x;

    	x = sp.getString("distance", getResources().getString(R.string.BEACONDISTANCE));
    	x = DbcsToSbcs(x);
    	prefDistance = x;
    	
    	try{
    		turnAngle = Integer.parseInt(sp.getString("turnangle", getResources().getString(R.string.TURNANGLE)));
    	}
    	catch (Exception e){
			toastLong("Invalid turnangle value");
    	}	
		try{
	       	minInt = Integer.parseInt(sp.getString("minint", getResources().getString(R.string.MININT)));
    	}
    	catch (Exception e){
			toastLong("Invalid minimum beacon interval");
    	}
		IsGpsOnDemand = sp.getBoolean("gps_on_demand", false);
		IsGpsSearchOnStart = sp.getBoolean("gps_search_on_start", true);
       	intGpsSearchTime = Integer.parseInt(sp.getString("gps_search_time", getResources().getString(R.string.GPSSEARCHTIME)));
        intDirectionDiff = Integer.parseInt(sp.getString("direction_diff", "0"));
        
    	IsMessageVibration = sp.getBoolean("message_vibration", false);
    	IsAutoMsgtab = sp.getBoolean("auto_msgtab", true);
    	IsVoicesynthesis = sp.getBoolean("voice_synthesis", false);

    	// Selects which received messages are shown: own callsign, same national prefix, or all.
    	// An unrecognised value sets IsMe but leaves the other two flags as they were.
    	x = sp.getString("stations", "Me");
    	if (x.contains("Me") || x.contains(getResources().getString(R.string.PrefMe))){
    		IsMe = true;
    		IsMyk = false;
    		IsAll = false;
    	}
    	else if (x.contains("My") || x.contains("JA") || x.contains(getResources().getString(R.string.PrefMycountry))){
			// The national prefix list is rebuilt only when the my-country mode is chosen and the
			// callsign is valid.
			if (IsValidCallsign(strCallsign)) ConstructPrefixArray();
    		IsMe = false;
    		IsMyk = true;
    		IsAll = false;
    	}
    	else if (x.contains("All") || x.contains(getResources().getString(R.string.PrefAll))){
    		IsMe = false;
    		IsMyk = false;
    		IsAll = true;
    	}
    	else{
    		IsMe = true;
    	}
    	
    	IsShowack = sp.getBoolean("showack", false);
		IsMessageStatusbar = sp.getBoolean("message_statusbar", true);
		IsShowServermessage = sp.getBoolean("servermessage", false);
	    IsAutoreply = sp.getBoolean("autoreply_on", false);
        x = sp.getString("autoreply_message", getResources().getString(R.string.AUTOREPLYMESSAGE));
        x = DbcsToSbcs(x);
        AutoReplyMessage =  x;

        // Keep-screen-on is applied to the root activity's window, which hosts this screen.
        if (sp.getBoolean("keepscreenon", false)){
			RootActivity.IsKeepScreenOn = true;
        	RootActivity.activityRoot.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} 
		else{
			RootActivity.IsKeepScreenOn = false;
        	RootActivity.activityRoot.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
    	IsDebugging = sp.getBoolean("debugging", false);
    	
    	b = sp.getBoolean("bud_sense", false);
    	if (IsBudSensing != b){
    		IsBudSensing = b;
    		IsLoginAgain = true;
    	}

    	IsBudVoice = sp.getBoolean("bud_voicex", false);
    	IsBudVibrate = sp.getBoolean("bud_vibrate", false);
    	IsBudStatusbar = sp.getBoolean("bud_statusbar", true);
    	IsBudOnlyForeground = sp.getBoolean("bud_onlyforeground", false);

    	// The friend list comes from its own preferences file, budlist, rather than the default
    	// settings. It triggers a new login only while friend sensing is on.
    	x = getSharedPreferences("budlist", Context.MODE_PRIVATE).getString("strBud", "");
    	x = DbcsToSbcs(x);
    	if (! x.equalsIgnoreCase(strBud)){
    		strBud = x.toUpperCase(Locale.US);
    		if (IsBudSensing){
    			IsLoginAgain = true;
    		}
    	}
	}
 
	/**
	 * Called once a second by TimerHandler. It counts CountDown down while automatic mode is on
	 * and the interval is non-zero, then decides whether to beacon. Beacons are sent by clicking
	 * the beacon button, so they pass through SendBeacon, which resets CountDown and
	 * lastBeaconTime. The silence watchdog runs last.
	 */
	private void TimerOper(){
		lastBeaconTime++;
		if (tbtnOn.isChecked() && CountDown > 0 && Integer.parseInt(prefInterval) != 0){
			CountDown--;
		}

		// The asterisk marks the plain countdown display. It is replaced below by the on-demand or
		// distance display when one applies.
		String m = String.format(Locale.US, "%d *", CountDown);
	    txtDistance.setText(m);
        // GPS-on-demand path (GPS source, not fixed). A beacon goes out when the countdown reaches
        // 0 or a heading change was flagged, but only once more than 25 seconds have passed since
        // the last beacon. The plus sign shows a pending heading trigger and the minus sign shows
        // none.
        if (NowSourceRadio == false && IsGpsOnDemand == true && IsFixMode == false){
           	if (BeaconItGpsOnDemand) {
               m = String.format(Locale.US, "%d +", CountDown);
           	}
           	else{
               m = String.format(Locale.US, "%d -", CountDown);
           	}
           	txtDistance.setText(m);
           	if (tbtnOn.isChecked() && (CountDown == 0 || BeaconItGpsOnDemand) && lastBeaconTime > MINIMUM_INTERVAL){
		    	// Black shows that a trigger may fire now. Gray shows that it is held back by the
		    	// toggle or by the minimum interval.
		    	txtDistance.setTextColor(Color.BLACK);
           		
           		if (IsDebugging){
					if (CountDown == 0){
						// Debug reason tags: Z for countdown, O for orientation, D for distance, A
						// for turn angle. ComposePacket appends the tag only when debugging is on,
						// and it is cleared right after the click.
						strBeaconReason = " +Z";
					}
           		   else if (BeaconItGpsOnDemand){
						strBeaconReason = " +O";
           		   }
           		}
				else{
					strBeaconReason = "";
				}
           		BeaconItGpsOnDemand = false;

           		btnSendbeacon.performClick();
				strBeaconReason = "";
				 
           	}
           	else{
		    	txtDistance.setTextColor(Color.GRAY);
           	}
        }
        else{
	     	if (myLocation != null){
	     		double la = myLocation.getLatitude();
		    	double lo = myLocation.getLongitude();
		    	double d = CalculateDistance(la, LastLat, lo, LastLon);
				// Before the first beacon LastLat and LastLon are 0. From 35,139 the raw value is
				// about 14.3 million, which is shown and tested as 0, so it cannot trigger the
				// distance beacon.
				if (d >  1000000){
					d = 0;
				}
		    	m = String.format("%d %10.1f", CountDown, d);
		    	txtDistance.setText(m);

		    	float di = myLocation.getBearing();
				// The turn takes the shorter way round the circle: from 350 to 10 the raw 340
				// becomes 20.
				int dic = (int) Math.abs(LastDir - di);
				if (dic > 180)dic = 360 - dic;
		    	
		   	// A turn angle of 0 disables the turn trigger. Once set, the flag stays until
		   	// SendBeacon clears it.
		   	if (dic > turnAngle && turnAngle > 0){
		   		IsDirectionChanged = true;
		   	}

				// Automatic beacons need the toggle on and more seconds since the last beacon than
				// both MINIMUM_INTERVAL and minInt.
				if (tbtnOn.isChecked() && lastBeaconTime > MINIMUM_INTERVAL && lastBeaconTime > minInt){
		        	txtDistance.setTextColor(Color.BLACK);
				    if (CountDown == 0 || IsDistanceOver(d) || IsDirectionChanged){
						if (IsDebugging){
							if (CountDown == 0){
								strBeaconReason = " +Z";
							}
							else if (IsDistanceOver(d)){
								strBeaconReason = " +D";
							}
							else if (IsDirectionChanged){
								strBeaconReason = " +A";
							}
						}
						else{
							strBeaconReason = "";
						}
				    	btnSendbeacon.performClick();
						strBeaconReason = "";
				    }	
				}
				else{
				   txtDistance.setTextColor(Color.GRAY);
				}
	    	}
        }
		    	
		// The socket thread sets IsAnythingHeard on every read that returns data, and each tick
		// consumes it. After 120 silent ticks, LetsLoginAgain forces a reconnect, and setting the
		// flag again restarts the count.
		if (IsAnythingHeard){
			NoHeardCount = SOCKET_NO_HEARD_TIMEOUT;
			IsAnythingHeard = false;
		}
		else{
			NoHeardCount--;
			if (NoHeardCount <= 0){
				LetsLoginAgain = true;
			    IsAnythingHeard = true;
			}
		}
	}
	
    /**
     * Connection loop on its own thread. It waits for a valid callsign, shows a connecting dialog
     * on the first run, disables beacon controls, connects with a 10 s timeout, logs in, then
     * reads in 1 s slices and posts received text to the UI thread. Every disconnect request
     * closes the streams, waits 6 s and reconnects in the outer loop, and LetsTerminate ends the
     * thread.
     */
    public void startThreadSocket() {
    
    	if(runnerR == null){
    		runnerR = new Thread(){
    			public void run(){
        			while(!LetsTerminate){
        				if (!IsValidCallsign(strCallsign)){
        					// The settings screen is opened only once. After that the loop just
        					// polls every 6 s until ReadPref supplies a callsign.
        					if (IsFirstCall){
        						handlerR.post(new Runnable() {
        	    					public void run() {
       									toastLong(getResources().getString(R.string.INPUTYOURCALLSIGN));
                    		  	   		Intent intent = new Intent(RootActivity.activityMain, MyPreferenceActivity.class);
                    		  	   		intent.putExtra("IsFirstCall",true);
                    		  	   		startActivityForResult(intent, MY_PREFERENCE_CODE);
        	    					}	
        	    				});
        					}
        					IsFirstCall = false;
           					sleepThread(SOCKET_RETRY_INTERVAL);
           					continue;
        				}

        				if (IsFirstRun){
	        				if (DISPLAY_ISCONNECTING && !IsConnectingDisplayed) {
	        					handlerR.post(new Runnable() {
	    	    					public void run() {
	    	    						ProgDialog = new ProgressDialog(RootActivity.activityMain);
	    	    						ProgDialog.setMessage(getResources().getString(R.string.RECONNECTING));
	    	    						ProgDialog.setCancelable(true);
	    	    						ProgDialog.show();
	    	    						IsConnectingDisplayed = true;
	    	    					}	
	    	    				});
	        				}
        				}
        				IsFirstRun = false;
        		  
    	    			// The controls stay disabled until ProcessReceivedText sees a verified
    	    			// logresp line.
    	    			handlerR.post(new Runnable() {
	    	    			public void run() {
	    	    				btnSendbeacon.setEnabled(false);
			    	    		tbtnOn.setEnabled(false);
	    	    			}	
    	    			});
        		  	
           				socket = new Socket();
           				try{
           					InetSocketAddress sa = new InetSocketAddress(strAprsserver, intAprsport);
           					socket.connect(sa, SOCKET_CONNECT_TIMEOUT);
                		}
           				catch (IOException e){ 
           					// A failed connect is retried every 6 s in the outer loop.
           					sleepThread(SOCKET_RETRY_INTERVAL);
        					continue;
        				}
                		   		
        				try{
	           				inputStream = socket.getInputStream();
	           				outputStream = socket.getOutputStream();
           				}
           				catch (IOException e){
           					inputStream = null;
           					outputStream = null;
          					sleepThread(SOCKET_RETRY_INTERVAL);
        					continue;
        				}

        				byte[] w = new byte[1024];
        				int size = 0;
           				// LoginIt queues the login line through handlerT. The write happens later
           				// on the UI thread and uses the outputStream assigned just above.
           				if (!LOGIN_NAKED)LoginIt();
           				try{
           					// The 1 s read timeout lets the inner loop notice reconnect and
           					// terminate requests between reads.
           					socket.setSoTimeout(SOCKET_READ_TIMEOUT);
           				}
           				catch (SocketException e){
           				}

                        // Reset after the new connection is set up, so the inner loop starts
                        // without a pending reconnect.
                        LetsLoginAgain = false;
           				while (true){
        					// The connecting dialog is dismissed once the read loop is reached.
        					if (DISPLAY_ISCONNECTING && IsConnectingDisplayed) {
           						handlerR.post(new Runnable() {
        	    					public void run() {
       									ProgDialog.dismiss();
       									IsConnectingDisplayed = false;
        	    					}	
        	    				});
        					}
        					
        					if (LetsLoginAgain || LetsTerminate || !socket.isConnected()){
        						if (IsShowServermessage){
        							String dm =  GetTimeStamp();
        							dm += " ";
        							dm += getResources().getString(R.string.SERVERLINKSTATE);
        							RootActivity.activityMessage.AddItemThread(dm,  getResources().getString(R.string.DISCONNECTED));
        						}

	    						try{
	    							if (inputStream != null)inputStream.close();
	    							if (outputStream != null)outputStream.close();
	    							if (socket.isConnected()) socket.close();
	    							socket = null;
	    						}
	    		           		catch (IOException e){
	    		           		}

								// Beacon controls are disabled only in TCP mode. UDP beacons do
								// not use this connection.
								handlerR.post(new Runnable() {
            	    				public void run() {
	    								if (strProtocol.equalsIgnoreCase("TCP")){
            	    					btnSendbeacon.setEnabled(false);
            	    					tbtnOn.setEnabled(false);
								    }
		    	    			}	
            	    			});

	    						if (!LetsTerminate){
									if (DISPLAY_ISCONNECTING && IsFirstRun && !IsConnectingDisplayed) {
           								handlerR.post(new Runnable() {
        	    							public void run() {
           										ProgDialog = new ProgressDialog(RootActivity.activityMain);
           										ProgDialog.setMessage(getResources().getString(R.string.RECONNECTING));
           										ProgDialog.setCancelable(true);
           										ProgDialog.show();
           										IsConnectingDisplayed = true;
        	    							}	
        	    						});
									}
	    							sleepThread(SOCKET_RETRY_INTERVAL);
	    							socket = null;
	    							break;
	    						}
	    						else{
	    							return;
	    						}
        					}
	
        					size = 0;
        					
        					try{
        					   // Reads up to 1024 bytes. A read timeout throws
        					   // SocketTimeoutException, an IOException, which leaves size at 0 so
        					   // the loop simply continues.
        					   size = inputStream.read(w);
        					}
        	           		catch (IOException e ){
        	           		}
        					// -1: the server closed the connection; log in again.
        					if (size < 0) LetsLoginAgain = true;
        					
        					if (size > 0){
        						IsAnythingHeard = true;
        		            	try{
        		            	   // Each chunk is trimmed and given a trailing CR, so the end of
        		            	   // a chunk always ends a line in ProcessReceivedText. A line
        		            	   // split across two reads is handled as two lines.
        		            	   final String rtxt = new String(w, 0, size, "UTF-8").trim() + '\r';
          	              		   handlerR.post(new Runnable() {
          	              			   public void run() {
          	              				   ProcessReceivedText(rtxt);
          	              			   }
          	              		   });
        		           		}
        		           		catch (UnsupportedEncodingException e){
        		           		}
        					}
        					// A 1 ms pause between read attempts.
        					sleepThread(1);
        				}
        			}	
    			}
    		};
    		runnerR.start();
    	}
	}
    
	      
	/**
	 * Clears runnerR so a later startThreadSocket could start a fresh thread, and interrupts the
	 * old thread, which cuts a retry sleep short. The old loop itself ends only when it sees
	 * LetsTerminate.
	 */
	public void stopThreadSocket(){
		if (runnerR != null){
			Thread mb = runnerR;
			runnerR = null;
			mb.interrupt();
		}
	}
	   
	private void sleepThread(int t){
		try{
			Thread.sleep(t);
		}
		catch (InterruptedException e){
		}
	}
	
	private void LoginIt() {
        if (IsValidCallsign(strCallsign)){
        	String c = "user ";
    		c += strCallsign;
    		c += " pass ";
    		c += strPasscode;
    		c += " vers U2APRS ";
    		c += RootActivity.activityRoot.VERSION_NAME;
			if (strFilter.trim().length() != 0 || IsBudSensing && strBud.trim().length() != 0){
				c += " filter";
			}
    		if (strFilter.trim().length() != 0){
    			c += " ";
    			c += strFilter;
    		}
    		if (IsBudSensing && strBud.trim().length() != 0){
    			c += " b";
       			c += strBud;
       		}
    		c += '\r';
    		SendIt(c);
        }
    }
    
	/**
	 * Trims the text and ends it with one CR, then writes the UTF-8 bytes. handlerT belongs to the
	 * UI thread, so the write runs there. Nothing is sent while outputStream is null, and an
	 * IOException requests a reconnect.
	 */
	public void SendIt(final String m) {

		handlerT.post(new Runnable() {
			String mm = m.trim() + '\r';
			public void run() {
				if (outputStream != null){    		
    					try{
   							byte[] w = mm.getBytes("UTF8");
   							outputStream.write(w);
   							outputStream.flush();
        				} 
    					catch (UnsupportedEncodingException e){
        				}
						catch (IOException e){
							LetsLoginAgain = true;
						}
           		}
			}
		});
   }
	
	/**
	 * Each datagram carries a login line followed by the packet, sent to strAprsserverHttp on port
	 * strAprsportHttp. The port is 8080 because ReadPref never changes it. The work runs on the UI
	 * thread through handlerU, and errors are only printed.
	 */
	public void SendItUdp(final String msg) {

		handlerU.post(new Runnable() {
			public void run() {
				try{
					String address = strAprsserverHttp;
					int port = Integer.parseInt(strAprsportHttp);
					InetSocketAddress remoteAddress = new InetSocketAddress(address, port);
					String h = "user ";
					h += strCallsign;
					h += " pass ";
					h += strPasscode;
					h += " vers ";
					h += getResources().getString(R.string.app_name);
					h +=" ";
					h += RootActivity.activityRoot.VERSION_NAME;
					h += "\n";

					// getBytes() uses the platform default charset here, unlike SendIt, which
					// always encodes as UTF-8.
					byte[] sendHead = (h + msg).getBytes();

					DatagramPacket packetHead = new DatagramPacket(sendHead, sendHead.length, remoteAddress);

					DatagramSocket dgs = new DatagramSocket();
					try{
						dgs.send(packetHead);
					}
					finally{
						dgs.close();
					}
				}
				catch (SocketException e) {
					e.printStackTrace();
				} 
				catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				catch (IOException e){
					e.printStackTrace();
				}
			}
		});
   }
    
    /**
     * Manual-position test input such as $$$,35.5,139.75,90,10, with exactly five comma-separated
     * fields. It updates myLocation in place with latitude, longitude, bearing and speed, then
     * redraws the position as live.
     */
    private void debugProcess(String s){
    	String y;
    	String[] x = s.split(",");
    	if (x.length == 5){
    		y = "LAT=" + x[1] + "\n";
    		y += "LON=" + x[2] + "\n";
    		y += "DIR=" + x[3] + "\n";
    		y += "SPD=" + x[4];
    		toastShort(y);
    		double debugLat = Double.parseDouble(x[1]);
    		double debugLon = Double.parseDouble(x[2]);
    		float debugDir = Float.parseFloat(x[3]);
    		float debugSpd = Float.parseFloat(x[4].trim());
    		myLocation.setLatitude(debugLat);
    		myLocation.setLongitude(debugLon);
    		myLocation.setBearing(debugDir);
    		myLocation.setSpeed(debugSpd);
    		dispAndroid(myLocation, true);
    	}
    }
    
    /**
     * Runs on the UI thread. It appends characters to rT, and at each CR or LF handles the trimmed
     * line in this order: $$$ test lines in manual mode, server comments starting with #,
     * messages, then friend beacons. Other lines are dropped, and rT is cleared after each
     * non-empty line.
     */
    private void ProcessReceivedText(String s){
    	// A chunk that trims to one character or less is skipped entirely, including its
    	// line-ending CR.
    	if (s.trim().length() <= 1){
    		return ;
    	}
	   	  	
    	for( int i = 0; i < s.length(); i++){
    		char u = s.charAt(i);
    		rT += u;	
    		if( u == '\r' || u == '\n'){
       			final String t = rT.trim();
       			if (t.length() == 0){
       				continue;
       			}

    			if (RootActivity.IsManualPosition && t.length() > 3 && t.charAt(0) == '$' && t.charAt(1) == '$' && t.charAt(2) == '$'){
        			debugProcess(t);
    			}
       			else if (t.charAt(0) == '#'){
    				if (IsShowServermessage){
    					String f = GetTimeStamp();
    					f += " From server";
    					RootActivity.activityMessage.AddItemThread(f, t); 
    				}
    				
    				// A logresp line without the word unverified enables beaconing. An unverified
    				// login only shows the invalid-passcode toast and leaves the controls
    				// disabled.
    				if(t.contains("logresp") && !t.contains("unverified")){
    					handlerR.post(new Runnable() {
    						public void run() {
    							btnSendbeacon.setEnabled(true);
    							tbtnOn.setEnabled(true);
    							toastShort(getResources().getString(R.string.CONNECTED));
    						}
    					});
    				}
    				else if(t.contains("logresp") && t.contains("unverified")){
    					handlerR.post(new Runnable() {
    						public void run() {
       							toastLong(getResources().getString(R.string.INVALIDPASSCODE));
    						}
    					});
    				}
    			}
    			else if (IsMessagePacket(t)){
    				ProcessMessage();
    			}
    			else if (IsBudPacket(t)){
    				String h = GetTimeStamp();
       				// The source callsign is the text before the first '>'.
       				String x = t.substring(0, t.indexOf('>'));
    				RootActivity.activityMessage.AddItemThread(h + " Friend packet " + x, t);
    				
    				if (IsBudStatusbar) {
    					if (!strBudFrom.contains(x)) {
    						strBudFrom += " " + x;
    					}
    					notifyIt(NOTIFY_BUD);
    				}
    				// The foreground check runs only when the foreground-only option is set.
    				// Vibration, voice and toast are skipped while another app is on top.
    				if (!IsBudOnlyForeground || (IsBudOnlyForeground && IsForeground())) {
    					if (IsBudVibrate) {
    						((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);
    					}
    					if (IsBudVoice) {
    						String budcall = t.substring(0, t.indexOf('>'));
    						String mm = callsignForSpeak(budcall) + " beaconing";
    						SpeakIt(mm);
    					}
    					toastBud(t);
    				}
					// The friend is drawn on the map whether or not the alerts above ran.
					drawFriend(x, t);
    			}
    	  	    rT = "";
        	}
        }
  	}
	
	private boolean isLikelyAprsPacket(String buf){
		// processIt calls this only for lines of at least 13 characters, so substring(0, 10) is in
		// range. The '>' must fall within the first 10 characters.
		return !buf.startsWith("$") && buf.contains(":") && buf.substring(0, 10).contains(">");
	}
		
    private boolean processIt(final String buf, AprsData aprsData) {
    	boolean parsed = false;
    	
    	// Fields are reset first, so a parse that fails leaves no values from an earlier packet.
    	aprsData.comment = "";
    	aprsData.destination = "";
    	aprsData.digipath = "";
    	aprsData.latitude = 0.0;
    	aprsData.longitude = 0.0;
    	aprsData.position = "";
    	aprsData.source = "";
    	aprsData.symbol = "";
    	aprsData.type ="";
   	
    	if (buf != null && buf.length() >= 13 && isLikelyAprsPacket(buf)){
    		ParsePacket parsePacket = new ParsePacket();
			parsed = parsePacket.ParseIt(buf, aprsData);
    	}
    	return parsed;
	}
     
    /**
     * Posted through handlerS to the UI thread. A packet that does not parse draws nothing.
     */
    private void drawFriend(final String callsign, final String packet) {

		handlerS.post(new Runnable() {
			public void run() {
				AprsData aprsData = new AprsData();
				if (processIt(packet, aprsData)) {
					GeoPoint geo = new GeoPoint((int) (aprsData.latitude * 1.0E6), (int) (aprsData.longitude * 1.0E6));
					Bitmap bmp = utils.makeBmp(RootActivity.activityMain, callsign, aprsData.symbol);
					drawIconNodup(callsign, geo, bmp);
				}
			}
		});
	}
    	
	private void toastMessage(String t){
	    LayoutInflater inflater = getLayoutInflater();
	    View layout = inflater.inflate(R.layout.toast_bud, (ViewGroup)findViewById(R.id.toast_bud_root)); 

	    ImageView image = (ImageView) layout.findViewById(R.id.ImageBudView);
   		image.setImageResource(R.drawable.sendmail);

    	TextView text = (TextView) layout.findViewById(R.id.TextBudView);
	    text.setText(t);
	    
	    Toast toast = new Toast(getApplicationContext());
	    toast.setGravity(Gravity.BOTTOM, 0, 0);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setView(layout);
	    toast.show();
	}

	/**
	 * Finds the symbol table and code by data type. For an uncompressed '!' or '=' position, the
	 * table is at index 9 and the code at 19. A '/' right after the type is read as the compressed
	 * layout, with the code at 10. Timestamped '/' and '@' are offset by the 7-character
	 * timestamp, and Mic-E reads the code at 7 and the table at 8.
	 */
	private void toastBud(String t){
		char sym_code = 0;
		char sym_table = 0;
		int cp = t.indexOf(':');
		if (cp >= 0 && t.length() > cp){
   	  		String info = t.substring(cp+1);
   	  		char fc = info.length() > 0 ? info.charAt(0) : 0;
   	  		switch (fc){
   	  		case '!':
   	  		case '=':
   	  			if (info.length() >= 2 && info.charAt(1) == '/'){
   	  				if (info.length() >= 11){
   	  					sym_code = info.charAt(10);
   		  				sym_table = info.charAt(1);
   	  				}
   	  			}
   	  			else{
   	  				if (info.length() >= 20){
   	  					sym_code = info.charAt(19);
   		  				sym_table = info.charAt(9);
   	  				}
   	  			}
   		  		break;
   	  		case '/':
   	  		case '@':
   	  			if (info.length() >= 9){
   	  				if (info.charAt(8) == '/'){
   	  					if (info.length() >= 18){
   	  						sym_code = info.charAt(17);
   	  						sym_table = info.charAt(8);
   	  					}
   	  				}
   	  				else{
   	  					if (info.length() >= 27){
   	  						sym_code = info.charAt(26);
   	  						sym_table = info.charAt(16);
   	  					}
   	  				}
	 	  		}
   	  			break;
	  		
   	  		case '`':
   	  		case '\'':
    	  		if (info.length() >= 9){
    	  			sym_code = info.charAt(7);
    	  			sym_table = info.charAt(8);
   	  			} 
   	  			break;
   	  		}
	    
   	  		LayoutInflater inflater = getLayoutInflater();
   	  		View layout = inflater.inflate(R.layout.toast_bud, (ViewGroup)findViewById(R.id.toast_bud_root)); 
     
   	  		ImageView image = (ImageView) layout.findViewById(R.id.ImageBudView);
			// When no layout matched, both stay 0 and a generic picture is shown instead of a
			// symbol.
			if (sym_code == 0 && sym_table == 0){
				image.setImageResource(R.drawable.bikkuri);
			}
			else{
	   			Resources r = getResources();
	   			image.setImageBitmap(makeAprsSymbol(r, sym_table, sym_code));
			}

			TextView text = (TextView) layout.findViewById(R.id.TextBudView);
   	  		String c = t.substring(0, t.indexOf('>')); 
   		  	c += " beaconing!";
   		  	text.setText(c);
    
   		  	Toast toast = new Toast(getApplicationContext());
   		  	toast.setGravity(Gravity.BOTTOM, 0, 0);
   		  	toast.setDuration(Toast.LENGTH_SHORT);
   		  	toast.setView(layout);
   		  	toast.show();		
    	}
    }

    /**
     * The source callsign must end with '>' at index 9 or earlier. Each slash-separated entry
     * becomes a regex by turning * into .*, and it must match the whole callsign: AB1* matches
     * AB1CD-7. Other characters keep their regex meaning.
     */
    private boolean IsBudPacket(String s){
    	boolean isBud = false;
    	if (IsBudSensing){
    		int p  = s.indexOf('>');
    		if (p >= 0 && p <= 9){
    			String strFrom = s.substring(0, p);
    			String[] buds = strBud.split("/");
    			for (int i = 0; i < buds.length; i++){
    				String ex = buds[i].replace("*", ".*");
    				if (Pattern.matches(ex, strFrom)){
    					isBud = true;
    					break;
    				}
    			}
    		}
    	}
    	return (isBud);
    }
    
	/**
	 * Set by IsMessagePacket and read immediately by ProcessMessage. They hold only the line
	 * currently being handled.
	 */
	private String cFrom;
	private String cTo;
	private String cMsg;
	private String cAck;

	/**
	 * Parses SRC>...::ADDRESSEE:text{id. For A>B::C-1 followed by spaces and :hello{12, the result
	 * is cFrom A, cTo C-1, cMsg hello and cAck {12. Text without '{' that starts with ack or rej
	 * is an acknowledgement: ack12 gives an empty cMsg and cAck ack12.
	 */
	private boolean IsMessagePacket(String s){
	   	boolean isMessage = false;

    	if (s.length() >= 3){
    		int p  = s.indexOf('>');
    		if (p >= 0){
    			cFrom = s.substring(0, p);
    			p  = s.indexOf("::");
    			if (p >= 0){
    				String t = s.substring(p + 2);
    				p  = t.indexOf(':');	
    				if (p >= 0){
    					cTo = t.substring(0, p).trim();
    					t = t.substring(p + 1).trim();
    					p  = t.indexOf('{');
    					if (p < 0){
    						if (t.length() < 4){
    							cMsg = t;
    							cAck = "";
    						}
    						else{
    							if (t.substring(0, 3).contains("ack")||t.substring(0, 3).contains("rej")){
    								cMsg = "";
    								cAck = t;
    							}
    							else{
    								cMsg = t;
    								cAck = "";
    							}
    						}
    					}
    					else{
    						cMsg = t.substring(0, p);
    						cAck = t.substring(p);
    					}
    					isMessage = true;
    				}
    			}
    		}
    	}
		return (isMessage);	
	}
	
	/**
	 * A message is shown when its addressee contains the own base callsign (Me mode), when both
	 * callsigns carry the national prefix (My country mode), or always (All mode). Separately, for
	 * messages addressed exactly to the own callsign, ack and rej remove the pending entry by id,
	 * and other messages get an ack, optional auto-reply, toast, vibration and notification.
	 */
	private void  ProcessMessage(){
    	boolean rMy;
    	boolean rMyk;
    	boolean rAll;
    	// This is a substring test, so the base callsign CALL also matches an addressee of CALL-9.
    	if (IsMe && cTo.contains(aprsUtil.ExtractCallsign(strCallsign))){
			rMy = true;
		}
		else{
			rMy = false;
		}

    	if (IsMyk && IsMykCall(cFrom) && IsMykCall(cTo)){
			rMyk = true;
		}
		else{
			rMyk = false;
		}

    	rAll = IsAll;
    	if ((rMy || rMyk || rAll) && cMsg.length() > 0){
  			String t = GetTimeStamp();
    		t += " From ";
       		t += cFrom;
    		t += " to ";
       		t += cTo;
    		t += " ";
    		RootActivity.activityMessage.AddItemThread(t, cMsg);
    		// Switches to the message tab, whose index depends on whether the aprs.fi tab is
    		// hidden.
    		if (IsAutoMsgtab)RootActivity.activityRoot.changeTab(RootActivity.IsAprsfiHidden ? 1 : 2);
    		
        	if (IsVoicesynthesis){
       			String v = callsignForSpeak(aprsUtil.ExtractCallsign(cFrom));
        		v += " to ";
        		v += callsignForSpeak(aprsUtil.ExtractCallsign(cTo));
        		v += ". ";
        		v += InterpretMsg(cMsg);
    			SpeakIt(v);
    		}
    	}

    	if (cTo.equals(strCallsign)){
       		if (cAck.contains("ack")){
       			// ack12 gives the id 12, which is handed to CheckRemove.
       			RootActivity.activityMessage.CheckRemove(cAck.substring(3));
            	if (IsShowack){
            		String v = cFrom;
            		v += " to ";
            		v += cTo;
             		v += " ";
            		v += cAck;
            		RootActivity.activityMessage.AddItemThread(GetTimeStamp() + " ACK received from " + cFrom, v);
            		if (IsVoicesynthesis){
            			v = callsignForSpeak(aprsUtil.ExtractCallsign(cFrom));
            			v += " received your message.";
            			SpeakIt(v);
            		}
            	}
       		}
       		else if (cAck.contains("rej")){
       			RootActivity.activityMessage.CheckRemove(cAck.substring(3));
            	if (IsShowack){
            		String v = cFrom;
            		v += " to ";
            		v += cTo;
             		v += " ";
            		v += cAck;
                	RootActivity.activityMessage.AddItemThread("Message was rejected by " + cFrom, v);
            		if (IsVoicesynthesis){
            			v = callsignForSpeak(aprsUtil.ExtractCallsign(cFrom));
            			v += " rejected your message.";
            			SpeakIt(v);
            		}
            	}
       		}
       		else{
    			if (cAck.contains("{")){
       				// {12 becomes ack12, which is sent back to the sender as an APRS message.
       				String ackr = "ack" + cAck.substring(1);
       				String v = ComposeMessage(cFrom, ackr) + '\r';
    				SendIt(v);
    				if (IsShowack){
    					RootActivity.activityMessage.AddItemThread("Ack sent to " + cFrom, v);
    				}
    			}
    			if (IsAutoreply && cAck.contains("{")){
       				// The auto-reply carries the AA: prefix and no {id, so it asks for no
       				// acknowledgement.
       				String v = ComposeMessage(cFrom, "AA:" + AutoReplyMessage) + '\r';
    				SendIt(v);
    				if (IsShowack){
    					RootActivity.activityMessage.AddItemThread("Auto reply message sent to " + cFrom, v);
    				}
    			}
    			toastMessage("You have a message from " + cFrom + ".");
    			
    			if (IsMessageVibration){
    				((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_DURATION);		
    			}
    			if (IsMessageStatusbar) {
        			if (!strMessageFrom.contains(cFrom)) {
        				strMessageFrom += " " + cFrom;
        			}
    				notifyIt(NOTIFY_MESSAGE);
    			}
       		}
    	}
    }
    
    /**
     * The addressee is padded with spaces to 9 characters, so AB1CD becomes AB1CD plus four
     * spaces. A longer addressee gets no padding, because the loop runs zero times for a negative
     * count.
     */
    public String ComposeMessage(String r, String m){
    	String s = strCallsign;
		s += ">";
		s += getResources().getString(R.string.MYPROGID) + RootActivity.activityRoot.VERSION_CODE;
		s += "::";
		s += r;
		s += StringOfChar(' ', 9 - r.length());
		s += ":";
		return s + m;
    }

    private String StringOfChar(char c, int i){
    	String s = "";
    	for (int n = 0; n < i; n++){
    		s += c;
    	}
    	return s;
    }
    
    /**
     * Keeps the base before the hyphen and speaks the SSID separately: AB1CD-9 becomes AB1CD
     * hyphen 9.
     */
    private String callsignForSpeak(String m){
    	String v = "";
    	if (m.contains(">")){
    		m = m.substring(0, m.indexOf('>') - 1);
    	}
    	String[] va = m.split("-");
    	for (int i = 0; i < va[0].length(); i++){
    		v += va[0].charAt(i);
    	}
    	if (va.length > 1){
    		v += " hyphen ";
    		v += va[1];
    	}
    	return v;
    }
   
    private void SpeakIt(String v){
	    if (mTts != null){
			// Speech is queued after anything already speaking, and nothing is spoken while TTS is
			// unavailable.
			mTts.speak(v, TextToSpeech.QUEUE_ADD, null);		
		}
    }

    /**
     * Only called with a non-empty message, as charAt(0) requires. A leading % is dropped and a
     * dot appended, so a final gm has a character after it for the regex gm. to match. In
     * replaceAll the dot matches any character, so gm! also becomes Good morning.
     */
    private String InterpretMsg(String m){
    	String s;
    	if (m.charAt(0) == '%'){
    		s = m.trim().substring(1);
    	}
    	else{
    		s = m.trim();
    	}
    	s+= '.';
    	s = s.replace(",", ", ");
    	s = s.replace("GM", "Good morning. ");
    	s = s.replace("GA", "Good afternoon. ");
    	s = s.replace("GE", "Good evening. ");
    	s = s.replace("GN", "Good night. ");
    	s = s.replaceAll("gm.", "Good morning. ");
    	s = s.replaceAll("ga.", "Good afternoon. ");
    	s = s.replaceAll("gn.", "Good night. ");
    	s = s.replace("msg", "Message");
    	s = s.replace("Msg", "Message");
    	s = s.replace("MSG", "Message");
    	s = s.replace("TNX", "Thanks. ");
    	s = s.replace("Tnx", "Thanks. ");
    	s = s.replace("tnx", "Thanks. ");
    	s = s.replace("TKS", "Thanks. ");
    	s = s.replace("TU", "Thank you. ");
    	s = s.replace("!", ". ");
    	s = s.replace("\\", " ");
    	s = s.replace("/", " ");
    	return s;
    }
    
    private boolean IsMykCall(String c){
    	if (c.length() >= 2){
    		// The first two characters of a callsign are checked by substring against the national
    		// prefix list.
    		return (PrefixArray.contains(c.substring(0, 2)));
    	}
    	else{
    		return(false);
    	}
    }

    /**
     * Takes the first countries_array entry containing the own two-letter prefix, and that whole
     * trimmed entry becomes PrefixArray. With no match it stays empty, so IsMykCall matches
     * nothing.
     */
    private void ConstructPrefixArray(){
    	String myPrefix;
    	String[] countries = getResources().getStringArray(R.array.countries_array);
    	PrefixArray = "";
    	if (IsValidCallsign(strCallsign)){
    		myPrefix = strCallsign.substring(0, 2);
    		for (int i = 0; i < countries.length; i++){
    			if (countries[i].contains(myPrefix)){
    				PrefixArray = countries[i].trim();
    				break;
    			}
    		}
    	}
    }

    private String GetTimeStamp(){
    	Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
    	int minute = calendar.get(Calendar.MINUTE);
    	int second = calendar.get(Calendar.SECOND);
    	// The time is formatted as [HH:MM:SS] on a 24-hour clock, for example [07:05:09].
    	String t = String.format("[%02d:%02d:%02d]", hour, minute, second);
    	return t;
    }
  
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		AlertDialog alertDialog;
		boolean r;

    	// Back is intercepted and asks for confirmation, and Yes runs the full Finisher shutdown.
    	// Every other key goes to the default handling.
    	if(event.getAction() == KeyEvent.ACTION_DOWN 
      			&& event.getKeyCode() == KeyEvent.KEYCODE_BACK){	
      		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      		alertDialogBuilder.setTitle(getResources().getString(R.string.QUITU2APRS));
      		alertDialogBuilder.setMessage(getResources().getString(R.string.AREYOUSURE));
      		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
      			public void onClick(DialogInterface dialog, int which) {
      				Finisher();
      			}   
      		});
      		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
      			public void onClick(DialogInterface dialog, int which) {
      			}   
      		});
      		alertDialogBuilder.setCancelable(true);
      		alertDialog = alertDialogBuilder.create();
		    alertDialog.show();
		    r = true;
    	}    	
   		else{
    		r =  super.dispatchKeyEvent(event);
		}
    	return r;
	}

    private AprsUtils aprsUtil;

	//================================================================
	// BEACON ON DEMAND : GPS Sensor
	//================================================================

	public class GetPositionSendBeaconTask extends AsyncTask <Boolean, Void, Integer> implements LocationListener {
		/**
		 * A one-shot GPS search: onPreExecute registers this task for GPS updates, doInBackground
		 * waits, and onPostExecute unregisters and uses the fix. The callbacks run on the UI
		 * thread while the background wait polls BreakLoop.
		 */
		private LocationManager mLocationManager;
		private Location mLocation = null;
		private boolean BreakLoop = false;
		private boolean IsSuccess = false;
        private Handler handlerG;
		private String strPosition;
		private String strGpsStatus;
		
		public GetPositionSendBeaconTask(Activity activity) {
		}

		@Override
		protected void onPreExecute() {
			handlerG = new Handler();
			mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
			LM.addGpsStatusListener(gpsStatusListener); 
			BreakLoop = false;
			IsSuccess = false;
		}

		@Override
		protected Integer doInBackground(Boolean... arg0){
			// Waits at most intGpsSearchTime seconds in 500 ms steps, so 10 s gives 20 steps. A
			// fix or a disabled provider ends the wait early.
			int n = (intGpsSearchTime * 1000) / GPS_WAIT_SLEEP_TIME;
			for (int i = 0; i < n && !BreakLoop; i++){
				sleepThread(GPS_WAIT_SLEEP_TIME);
			}
			// True asks onPostExecute to send a beacon. The startup search passes false and only
			// locates.
			if (arg0[0]){
				return 1;
			}
			else{
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer L) {
			mLocationManager.removeUpdates(this);
			LM.removeGpsStatusListener(gpsStatusListener); 
			// On success the fix becomes myLocation and the new beacon reference point. A beacon
			// is sent only when requested, through the same TCP or UDP choice as SendBeacon.
			if (IsSuccess && mLocation != null){
				myLocation = mLocation;
	        	dispAndroid(myLocation, true);
				LastLat = myLocation.getLatitude();
				LastLon = myLocation.getLongitude();
				String p = ComposePacket();
				if (L.intValue() == 1){
					toastShort(p);
					if (strProtocol.contains("TCP")){
						SendIt(p);
					}
					else{
						SendItUdp(p);
					}
					lastBeaconTime = 0;
				}
			}
			else{
                // On failure the position and GPS status texts show that no fix was found.
                strPosition = "Not located";
                handlerG.post(new Runnable() {
                	public void run() {
                		txtPosition.setText(strPosition);
                	}	
                });
                strGpsStatus = "GPS stopped";
                handlerG.post(new Runnable() {
                	public void run() {
                		txtGpsstatus.setText(strGpsStatus);
                	}	
                });
			}
			// The current heading becomes the reference for the next direction trigger, and any
			// pending heading trigger is dropped.
			mDirectionLastBeacon = nDirection;
			BeaconItGpsOnDemand = false;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			mLocation = location;
			IsSuccess = true;
			BreakLoop = true;
		}
		@Override
		public void onProviderDisabled(String provider) {
			IsSuccess = false;
			BreakLoop = true;
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		private void sleepThread(int t){
			try{
				Thread.sleep(t);
			}
			catch (InterruptedException e){
			}
		}
	}
    
	//================================================================
	// Dialog : GPS
	//================================================================

	private void dialogGps() {
		// The flag keeps at most one GPS prompt open, and both buttons clear it.
		if (!IsDialogGpsShown){
			IsDialogGpsShown = true;
			AlertDialog.Builder adb;
			adb = new AlertDialog.Builder(RootActivity.activityMain);
			adb.setTitle(getResources().getString(R.string.TextDialogGpsTitle));
			adb.setMessage(getResources().getString(R.string.TextDialogGpsMessage));
			adb.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Every branch opens the same location-source settings screen.
					switch (Build.VERSION.SDK_INT) {
					case Build.VERSION_CODES.ECLAIR_MR1:
					case Build.VERSION_CODES.FROYO:
							showGpsSetting();
						break;
					case Build.VERSION_CODES.GINGERBREAD:
					case Build.VERSION_CODES.GINGERBREAD_MR1:
					case Build.VERSION_CODES.HONEYCOMB:
						showGpsSetting();
						break;
					default:
						showGpsSetting();
						break;
					}
					IsDialogGpsShown = false;
				}
			});
			adb.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					IsDialogGpsShown = false;
				}
			});
			adb.create().show();
		}
	}

	private void showGpsSetting() {
		Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
		startActivity(intent);
	}
	
	private void startAndroid(){
		// Uses the last known GPS location, else the network one. It is drawn as non-live, with
		// the dummy icon and no trail segment starting from it.
		Location location = LM.getLastKnownLocation("gps");
		if(location == null){
			location = LM.getLastKnownLocation("network");
	   	}
		if(location != null){ 
			LastIsReal = false;
	    	myLocation = location;
	        dispAndroid(location, false);
		}
	}
	
    /**
     * Posted through handlerToast, so both toast helpers can be called from the socket thread.
     */
    private void toastLong(final String m) {
		handlerToast.post(new Runnable() {
				public void run() {
					Toast.makeText(RootActivity.activityMain, m, Toast.LENGTH_LONG).show();
				}	
		});
	}

    private void toastShort(final String m) {
		handlerToast.post(new Runnable() {
				public void run() {
					Toast.makeText(RootActivity.activityMain, m, Toast.LENGTH_SHORT).show();
				}	
		});
	}

	/**
	 * Self-rescheduling tick on the UI thread: each message runs TimerOper and posts the next one
	 * after delayTime. start posts only when not already started, so repeated starts do not
	 * multiply ticks. stop zeroes the delay and removes the pending message.
	 */
	class TimerHandler extends Handler{
    	private int delayTime;
    	private boolean IsStarted = false;
    	
    	public TimerHandler(int t){
    		super();
    		this.delayTime = t;
    	}
    	
    	public void start(int t){
    		this.delayTime = t;
    		if (!IsStarted){
    			sendMessageDelayed(obtainMessage(0), delayTime);
    		}
    		IsStarted = true;
    	}
    	
    	public void stop(){
    		this.delayTime = 0;
    		this.removeMessages(0);
    		IsStarted = false;
    	}
    	
    	@Override
    	public void handleMessage(Message msg) {
        	// A message already handled after stop sees delayTime 0 and does not reschedule.
        	if (delayTime != 0){
        		TimerOper();
        		sendMessageDelayed(obtainMessage(0), delayTime);
        	}
    	}
    }
    
    private TimerHandler mHandler;
    private SensorManager mSensorManager;
    private GpsStatus.Listener gpsStatusListener;
    private LocationListener locationListener;
    /**
     * Written by the socket thread and read by the timer on the UI thread, hence volatile.
     */
    private volatile boolean IsAnythingHeard;
    private int NoHeardCount;
    
	/**
	 * values[0] is the orientation azimuth. It flags an on-demand beacon when it differs from the
	 * heading at the last beacon by more than intDirectionDiff, and only a threshold from 1 to 359
	 * enables this; otherwise the flag is cleared.
	 */
	public void onSensorChanged(SensorEvent event) {

    	 if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
    		 nDirection = event.values[0];
    		 if (intDirectionDiff > 0 && intDirectionDiff < 360){
	    		 if (DiffDir(mDirectionLastBeacon, nDirection) > intDirectionDiff){
	    			 BeaconItGpsOnDemand = true;
	    		 }
	    	 }
    		 else{
    			 BeaconItGpsOnDemand = false;
    		 }
    	 }
	}
	
	private float DiffDir(float org, float x){
		// Shortest angular difference: 10 and 350 give 20.
		float dif = Math.abs(x - org);
		if (dif > 180){
			dif = 360 - dif;
		}
		return dif;
	}

	public void onAccuracyChanged(Sensor arg0, int arg1) {
	}

	/**
	 * On the first run the layout's default sizes are saved; on later runs the saved sizes are
	 * applied, with 16 px when a key is missing. Sizes are stored in pixels and reapplied with
	 * COMPLEX_UNIT_PX.
	 */
	private void InitialSizer() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		boolean IsFirstTime = sp.getBoolean("IsFirstTime", true);
		if (IsFirstTime){
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("IsFirstTime", false);
			ed.putFloat("btnSendbeacon", btnSendbeacon.getTextSize());
			ed.putFloat("txtPosition", txtPosition.getTextSize());
			ed.putFloat("txtDistance", txtDistance.getTextSize());
			ed.putFloat("txtGpsstatus", txtGpsstatus.getTextSize());
			ed.putFloat("txtDebugMode", txtDebugMode.getTextSize());
			ed.putFloat("txtEcoMode", txtEcoMode.getTextSize());
			ed.putFloat("btnUnfix", btnUnfix.getTextSize());
			ed.putFloat("tbtnOn", tbtnOn.getTextSize());
			ed.commit();
		}
		else{
			float x = sp.getFloat("btnSendbeacon", 16);
	   		btnSendbeacon.setTextSize(COMPLEX_UNIT_PX, x);
			x = sp.getFloat("txtPosition", 16);
	   		txtPosition.setTextSize(COMPLEX_UNIT_PX, x);
			x = sp.getFloat("txtDistance", 16);
	   		txtDistance.setTextSize(COMPLEX_UNIT_PX, x);
			x = sp.getFloat("txtGpsstatus", 16);
	   		txtGpsstatus.setTextSize(COMPLEX_UNIT_PX, x);
			x = sp.getFloat("txtDebugMode", 16);
	   		txtDebugMode.setTextSize(COMPLEX_UNIT_PX, x);
			x = sp.getFloat("txtEcoMode", 16);
	   		txtEcoMode.setTextSize(COMPLEX_UNIT_PX, x);
			x = sp.getFloat("btnUnfix", 16);
	   		btnUnfix.setTextSize(COMPLEX_UNIT_PX, x);
			x = sp.getFloat("tbtnOn", 16);
	   		tbtnOn.setTextSize(COMPLEX_UNIT_PX, x);
		}
	}
	
	/**
	 * Saves the current text sizes. It runs only from Finisher, so resizes made before some other
	 * kind of exit are not kept.
	 */
	private void FinalSizer() {
    	SharedPreferences sp = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean("IsFirstTime", false);
		ed.putFloat("btnSendbeacon", btnSendbeacon.getTextSize());
		ed.putFloat("txtPosition", txtPosition.getTextSize());
		ed.putFloat("txtDistance", txtDistance.getTextSize());
		ed.putFloat("txtGpsstatus", txtGpsstatus.getTextSize());
		ed.putFloat("txtDebugMode", txtDebugMode.getTextSize());
		ed.putFloat("txtEcoMode", txtEcoMode.getTextSize());
		ed.putFloat("btnUnfix", btnUnfix.getTextSize());
		ed.putFloat("tbtnOn", tbtnOn.getTextSize());
		ed.commit();
	}

	 private boolean IsForeground() {	
	   	 // Compares the package of the top activity of the most recent task with this app's
	   	 // package.
	   	 ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);	
	   	 List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);	
	   	 ComponentName ci = list.get(0).topActivity;	
	   	 return (ci.getPackageName().equals(getApplicationContext().getPackageName()));	
	 }

	/**
	 * Uses a single notification id, so each call replaces the previous notification. Its text
	 * lists every message sender and friend collected so far. Tapping opens NotifyReturnActivity,
	 * dismissing broadcasts to NotifyClearReceiver, and auto-cancel removes it on tap.
	 */
	public void notifyIt(int reason){
		String nText = "";
		if (strMessageFrom.length() > 0){
			nText += "MSG from "+ strMessageFrom + ". ";
		}
		if (strBudFrom.length() > 0){
			nText += "Friend: "+ strBudFrom + ".";
		}
	    int icon = R.drawable.icon_notify;
	    CharSequence tickerText;
	    
	    if (reason == NOTIFY_MESSAGE){
	     	tickerText = "U2APRS MESSAGE";
	    }
	    else{
	    	tickerText = "U2APRS FRIEND SENSOR";
	    }
	    long when = System.currentTimeMillis();
	    Notification notification = new Notification(icon, tickerText, when);
	    
	    RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
	    contentView.setImageViewResource(R.id.ImageNotification, R.drawable.icon_notify);
	    contentView.setTextViewText(R.id.TextNotification, nText);
	    
	    notification.contentView = contentView;
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
        
	    Intent intent = new Intent(RootActivity.activityMain, NotifyReturnActivity.class);
	    notification.contentIntent = PendingIntent.getActivity(RootActivity.activityMain, 0, intent, 0);
	    
	    Intent intentd = new Intent(RootActivity.activityMain, NotifyClearReceiver.class);
		notification.deleteIntent = PendingIntent.getBroadcast(RootActivity.activityMain, 0, intentd, 0);
	    
	    mNM.notify(NOTIFICATION_ID, notification);
	}
	
    public  void clearNotificationIcon() {
       	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
       	mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Shutdown order: stop the decoder activity if one exists, save text sizes, stop location
     * updates, drop listeners, end the socket thread, stop the timer, shut down TTS, cancel
     * notifications, then finish the root activity. stopUpdate must run before the listeners are
     * nulled, because it removes them from the LocationManager.
     */
    public void Finisher(){
    	if (RootActivity.activityAfsk != null){
    		RootActivity.activityAfsk.stopDec();
    	}
    	FinalSizer();
    	stopUpdate();
    	gpsStatusListener = null;
    	locationListener = null;
    	LetsTerminate = true;
    	stopThreadSocket();
   	    mHandler.stop();
   	    mHandler.removeMessages(0);
   	    mHandler = null;
   	    if(mTts != null){
   	    	mTts.shutdown();
   	    } 
   	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
   	    mNotificationManager.cancelAll();
    	RootActivity.activityRoot.FinishIt();
  	 }

    private void turnAAoff(){
    	// Only the stored setting changes here. IsAutoreply follows it at the next ReadPref.
    	sp = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor ed = sp.edit();
    	ed.putBoolean("autoreply_on", false);
    	ed.commit();
    }

    public void stopUpdate(){
    	// Acts only after startUpdate has run. It removes both listeners and the sensor, and
    	// clears the source flags so the next startUpdate starts from the no-source branch.
    	if (IsUpdating){
    	   	IsUpdating = false;
   			LM.removeGpsStatusListener(gpsStatusListener); 
   			LM.removeUpdates(locationListener);
   			NowSourceRadio = false;
   			NowSourceGps = false;
   			if (IsDirectionSensorActive){
            	mSensorManager.unregisterListener(this);
   				IsDirectionSensorActive = false;
            }
    	}
    }

    /**
     * Picks a provider from the preferred source and the current source. From no source: radio
     * gives the network provider when enabled, and GPS gives continuous updates or, in on-demand
     * mode, an optional one-shot search. A disabled GPS opens the settings prompt. The other two
     * branches switch over when the preference differs from the current source.
     */
    private void startUpdate(){
    	if (!IsUpdating){
    			IsUpdating = true;
    			// The orientation sensor is registered here only for GPS-on-demand with a
    			// direction threshold from 1 to 359.
    			if (IsGpsOnDemand && intDirectionDiff > 0 && intDirectionDiff < 360){
	    			List<Sensor> ListSensor = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
	    			if (ListSensor.size() >= 1){
	    				Sensor sensor = ListSensor.get(0);
	    				mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	    				IsDirectionSensorActive = true;
	    			}
	    		}
    			
    			if (NowSourceRadio){
    				if (!IsSourceRadio){
    					if (RootActivity.activityRoot.IsDeviceGpsEnabled()){
    		               	LM.removeUpdates(locationListener); 
    		               	// In on-demand mode no continuous GPS updates are requested. Fixes
    		               	// then come only from GetPositionSendBeaconTask.
    		               	if (!IsGpsOnDemand){
        		               	LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, minInterval, minDistance, locationListener); 
        			 	    	LM.addGpsStatusListener(gpsStatusListener);  
    		               	}
                          	NowSourceRadio = false;
       			           	NowSourceGps = true;
    					}
    					else{
      			 	    	dialogGps();
                          	NowSourceRadio = true;
       			           	NowSourceGps = false;
    					}
    				}
    			}
    			else if (NowSourceGps) {
    				if (IsSourceRadio){
    					if (RootActivity.activityRoot.IsDeviceRadioEnabled()){
    			           	handlerA.post(new Runnable() {
    	    					public void run() {
    	    						txtGpsstatus.setText("***");
    	    					}	
    	    				});
    			           	LM.removeUpdates(locationListener); 
    			           	LM.removeGpsStatusListener(gpsStatusListener);  
    		               LM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minInterval, minDistance, locationListener); 
                           NowSourceRadio = true;
			               NowSourceGps = false;
    					}
    					else{
                           toastLong(RootActivity.activityRoot.strRadioNotEnabled);
                           NowSourceRadio = false;
    			           NowSourceGps = true;
    					}
    			 	}
    				else{
    					if (IsGpsOnDemand){
    			           	LM.removeUpdates(locationListener);  
    			           	LM.removeGpsStatusListener(gpsStatusListener);  
    			        }
       				}
    			}
    			else{
    				if (IsSourceRadio){
    					if (RootActivity.activityRoot.IsDeviceRadioEnabled()){
    				         handlerA.post(new Runnable() {
    			   					public void run() {
    			   						txtGpsstatus.setText("***");
    			   					}	
    			   				});
    			           	LM.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minInterval, minDistance, locationListener); 
      			           	NowSourceRadio = true;
     			           	NowSourceGps = false;
    					}
    					else{
              		   		toastLong(RootActivity.activityRoot.strRadioNotEnabled);
              		   		NowSourceRadio = false;
    			           	NowSourceGps = false;
     					}
    				}
    				else if  (!IsSourceRadio){
    					if (RootActivity.activityRoot.IsDeviceGpsEnabled()){
    						if (!IsGpsOnDemand){
    		               	   LM.requestLocationUpdates(LocationManager.GPS_PROVIDER, minInterval, minDistance, locationListener); 
    			 	    	   LM.addGpsStatusListener(gpsStatusListener);  
    						}
    						else{
        						// The startup search passes false, so it only locates and draws
        						// the position without beaconing.
        						if (IsGpsSearchOnStart){
        							GetPositionSendBeaconTask gpsbtask = new GetPositionSendBeaconTask(RootActivity.activityMain);
        							gpsbtask.execute(new Boolean[]{false});
    							}
    						}
                          	NowSourceRadio = false;
       			           	NowSourceGps = true;
     					}
    					else{
      			 	    	dialogGps();
                          	NowSourceRadio = false;
       			           	NowSourceGps = false;
     					}
    				}
    				else{
    			   		toastLong("Unknown error");
    				}
    			}
    	}
   }

}
