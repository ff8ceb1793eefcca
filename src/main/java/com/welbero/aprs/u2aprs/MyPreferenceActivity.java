/*
 * Settings screen that loads a preference layout, shows each stored value as its row's summary,
 * and keeps those summaries current. onCreate attaches the symbol and buddy-list rows to child
 * activities. When the launching intent asks for it, onCreate also opens a callsign and passcode
 * dialog. onResume rebuilds every summary from the default SharedPreferences, corrects an
 * out-of-range turn angle or minimum interval, and builds a buddy summary from a separate
 * "budlist" file; only then does it register onSharedPreferenceChanged, which onPause removes
 * again. While registered, each committed change is routed by key substring to the branch that
 * redraws that row. The activity publishes itself through RootActivity.activityMyPreference, which
 * the toasts, the dialog and the keep-screen-on flag use as their context or window.
 */
package com.welbero.aprs.u2aprs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

/**
 * Acts as its own change listener, so the object registered at the end of onResume is the same one
 * onPause removes.
 */
public class MyPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Default SharedPreferences holding every setting shown on this screen. The summaries read
	 * from it and the first-call dialog writes to it. It is assigned in onCreate, so nothing may
	 * use it before that.
	 */
	private SharedPreferences sp;
	/**
	 * Root view of the first-call dialog, inflated from R.layout.initial. The OK handler reads the
	 * callsign and passcode EditTexts found inside it.
	 */
	private View viewInput;
	/**
	 * Request code for the symbol picker. onActivityResult can use it as a switch case label
	 * because a final int field with a constant initializer is a compile-time constant.
	 */
	public final int MY_SYMBOL_CODE = 44;
	/**
	 * Request code for the buddy-list editor; it differs from MY_SYMBOL_CODE so the two results
	 * can be told apart.
	 */
	public final int BUDLIST_CODE = 45;
	
	/**
	 * Created along with the activity on the main thread, so Runnables posted by toastShort and
	 * toastLong run on the main looper whatever thread calls them.
	 */
	private Handler handlerToast = new Handler();
	
	// Set when opened for initial setup
	private boolean IsFirstCall = false;

	/**
	 * Runs once per activity instance. It publishes this instance globally, loads the preference
	 * layout, attaches two click listeners and may open the setup dialog. It does not register the
	 * change listener; that waits for onResume, so no summary is redrawn from callbacks before the
	 * screen is resumed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Must come first, before any preference or window work on this activity.
		super.onCreate(savedInstanceState);
		
		// Memorize to static variable
		RootActivity.activityMyPreference = this;
		
		// Change sound channel to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Read preference data from xml
		addPreferencesFromResource(R.xml.pref);
		// Must be assigned before onResume and the dialog's OK handler run, since both read or
		// write through sp.
		sp = PreferenceManager.getDefaultSharedPreferences(this);

		// OnClick listener for APRS symbol
		Preference mysymbol = findPreference("symbol");
		// The layout must define a "symbol" row, because the lookup result is used here with no
		// null check. A click on it starts SymbolActivity.
		mysymbol.setOnPreferenceClickListener(TapSymbol);
		
		// OnClick listener for Buddy list
		Preference budlist = findPreference("bud_list_pref");
		// The layout must also define "bud_list_pref" for the same reason. When BudListActivity
		// returns, onResume rebuilds the buddy summary.
		budlist.setOnPreferenceClickListener(TapBudList);
		
		// Check if initial call
		IsFirstCall = getIntent().getBooleanExtra("IsFirstCall", false);
		
		// The extra defaults to false, so a launch that does not set it skips the dialog.
		if(IsFirstCall)
		{
			// The returned dialog is not kept; the builder's show() call has already displayed it.
			firstCallDialog();
		}
		
	}
	
	/**
	 * Redraws every summary from stored values each time the screen comes to the foreground,
	 * including after SymbolActivity or BudListActivity return. The listener is not registered
	 * while this runs. The turn angle and minimum interval corrections therefore write their
	 * values without calling onSharedPreferenceChanged.
	 */
	@Override
	protected void onResume()
	{
		// The framework requires the super call before the rest of the resume work.
		super.onResume();
		
		// App version
		Preference pf = findPreference("u2aprs");
		// The version row is optional, but inside the check RootActivity.activityRoot is
		// dereferenced, so it must already be set. The summary is VERSION_NAME followed directly
		// by the minor_version string.
		if(pf != null)
		{
			String m = getResources().getString(R.string.minor_version);
			pf.setSummary(RootActivity.activityRoot.VERSION_NAME + m);
		}
		
		//----------
		// Callsign
		//----------
		String t = sp.getString("callsign", getResources().getString(R.string.CALLSIGN)).trim();
		// The callsign is stored as typed but shown upper-cased with an English locale, so
		// "ja1abc" shows as "JA1ABC" whatever the device language is.
		pf = findPreference("callsign");
		if(pf != null)	pf.setSummary(t.toUpperCase(Locale.ENGLISH));

		//---------------
		// APRS symbol 
		//---------------
		t = sp.getString("symbol", getResources().getString(R.string.SYMBOL));
		pf = findPreference("symbol");
		// The symbol string is shown exactly as stored; it falls back to R.string.SYMBOL if the
		// key has never been written.
		if(pf != null)	pf.setSummary(t);
		
		//-------------------------
		// Use APRS symbol on map
		//-------------------------
		boolean b = sp.getBoolean("use_aprs_symbol", false);
		// Boolean settings are shown as the text ON or OFF. Here false is used when the key has
		// never been stored.
		if(b)
		{
			pf = findPreference("use_aprs_symbol");
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			pf = findPreference("use_aprs_symbol");
			if(pf != null)	pf.setSummary("OFF");
		}
		
		//-----------------------
		// Beacon interval (sec)
		//-----------------------
		t = sp.getString("interval", getResources().getString(R.string.BEACONINTERVAL));
		pf = findPreference("interval");
		// The beacon interval is a string preference and is shown unparsed. Only the minimum
		// interval below is checked as a number.
		if(pf != null)	pf.setSummary(t);
		
		//--------------------------
		// Beacon trigger distance
		//--------------------------
		t = sp.getString("distance", getResources().getString(R.string.BEACONDISTANCE));
		pf = findPreference("distance");
		// The trigger distance is also shown as the raw stored string.
		if(pf != null)	pf.setSummary(t);

		//------------------------
		// Comment for moving (>)
		//------------------------
		t = sp.getString("comment", getResources().getString(R.string.COMMENT));
		pf = findPreference("comment");
		// The moving comment is shown verbatim. An empty stored comment gives an empty summary
		// rather than the resource default.
		if(pf != null)	pf.setSummary(t);
		
		//-------------------
		// Message Filter
		//------------------
		t = sp.getString("stations", getResources().getString(R.string.MESSAGEFILTER));
		pf = findPreference("stations");
		// The message filter falls back to R.string.MESSAGEFILTER when unset.
		if(pf != null)	pf.setSummary(t);

		//-----------------
		// GPS source
		//-----------------
		t = sp.getString("source", "Radio"); 
		pf = findPreference("source");
		// "Radio" is a literal fallback for the GPS source rather than a string resource.
		if(pf != null)	pf.setSummary(t);

		//----------
		// Ambiguity
		//----------
		t = sp.getString("ambiguity", getResources().getString(R.string.AMBIGUITY));
		// Maps the stored digit count to a label by substring tests in this order. "0" gives
		// "OFF", "1" gives "1 digit", and "2" to "4" give, for example, "3 digits". Any other
		// string is shown unchanged. Because "0" is tested first, a value such as "10" would show
		// "OFF".
		if(t.contains("0"))
		{
			t = "OFF";
		}
		else if(t.contains("1"))
		{
			t += " digit"; 
		}
		else if(t.contains("2") || t.contains("3") || t.contains("4"))
		{
			t += " digits"; 
		}
		pf = findPreference("ambiguity");
		// The label built above is only for display; the stored value is not changed.
		if(pf != null)	pf.setSummary(t);

		//---------------
		// Turn degree
		//---------------
		t = sp.getString("turnangle", getResources().getString(R.string.TURNANGLE));
		// Accepts 0 to 179. A value of 200 toasts, writes the resource default back through
		// setText and shows that default. A non-numeric value makes parseInt throw, so the catch
		// only toasts and the summary keeps whatever it showed before.
		try
		{
			int m = Integer.parseInt(t);
			if(m < 0 || m > 179)
			{
				// Posted through the handler, so the toast appears only after onResume has
				// returned.
				toastShort("Turn angle must be between 0 and 179. Putting 0 to Turn angle disables the trigger by direction change.");
				t = getResources().getString(R.string.TURNANGLE);
				// The cast requires the "turnangle" row to be an EditTextPreference. setText
				// stores the corrected value in the preferences, not just in the row's text.
				EditTextPreference etp = (EditTextPreference) getPreferenceScreen().findPreference("turnangle");
				etp.setText(t);
			}
			pf = findPreference("turnangle");
			if(pf != null)	pf.setSummary(t);
		}
		catch(Exception e)
		{
			toastShort("Invalid turn angle");
		}
		
		//------------------------------
		// Minimum beacon interval (sec)
		//------------------------------
		t = sp.getString("minint", getResources().getString(R.string.MININT));
		// A value below MainActivity.MINIMUM_INTERVAL is replaced by the R.string.MININT default,
		// the same pattern as the turn angle. There is no upper bound, and non-numeric text only
		// toasts.
		try
		{
			int m = Integer.parseInt(t);
			if(m < MainActivity.MINIMUM_INTERVAL)
			{
				String msg = "Minimum beacon interval is ";
				// If the constant were 30, the message would read "Minimum beacon interval is
				// 30.".
				msg += String.format("%d.", MainActivity.MINIMUM_INTERVAL);
				toastShort(msg);
				t = getResources().getString(R.string.MININT);
				EditTextPreference etp = (EditTextPreference) getPreferenceScreen().findPreference("minint");
				etp.setText(t);
			}
			pf = findPreference("minint");
			if(pf != null)	pf.setSummary(t);
		}
		catch(Exception e)
		{
			toastShort("Invalid minimum beacon interval");
		}

		//---------------
		// GPS on demand
		//---------------
		b = sp.getBoolean("gps_on_demand", false);
		// From here on the row is looked up once before the ON/OFF branch; the result is the same
		// as looking it up inside each branch.
		pf = findPreference("gps_on_demand");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//----------------------
		// GPS search on start
		//---------------------
		b = sp.getBoolean("gps_search_on_start", true);
		// This setting falls back to true, so it shows ON when the key has never been stored.
		pf = findPreference("gps_search_on_start");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//----------------------------------
		// GPS Search when stop moving (sec) 
		//----------------------------------
		t = sp.getString("gps_search_time", getResources().getString(R.string.GPSSEARCHTIME));
		pf = findPreference("gps_search_time");
		// The GPS search time is shown as the stored string without validation.
		if(pf != null)	pf.setSummary(t);
		
		//------------------------------
		// Permission for direction diff
		//------------------------------
		t = sp.getString("direction_diff", getResources().getString(R.string.DIRECTIONDIFF));
		pf = findPreference("direction_diff");
		// The direction difference is likewise shown unparsed.
		if(pf != null)	pf.setSummary(t);
		
		//------------------
		// Auto start Message
		//--------------------
		b = sp.getBoolean("auto_msgtab", true);
		// The auto message tab falls back to true when unset.
		pf = findPreference("auto_msgtab");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//-----------------------
		// Message vibration
		//-----------------------
		b = sp.getBoolean("message_vibration", false);
		pf = findPreference("message_vibration");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}
		
		//-----------------------
		// Voice synthesis
		//-----------------------
		b = sp.getBoolean("voice_synthesis", true);
		// Voice synthesis falls back to true when unset.
		pf = findPreference("voice_synthesis");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//----------------------
		// Voice recognization
		//----------------------
		b = sp.getBoolean("voice_recognition", true);
		// Voice recognition falls back to true when read here.
		pf = findPreference("voice_recognition");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}
		
		//--------------------
		// Auto Reply Message
		//---------------------
		b = sp.getBoolean("autoreply_on", false);
		pf = findPreference("autoreply_on");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}
		
		//----------------
		// Auto Reply message
		//----------------
		t = sp.getString("autoreply_message", getResources().getString(R.string.AUTOREPLYMESSAGE));
		pf = findPreference("autoreply_message");
		if(pf != null)	pf.setSummary(t);
		
		//---------------
		// Server protocol
		//-----------------
		t = sp.getString("server_protocol", "TCP");
		// "TCP" is the literal fallback for the server protocol. This pass sets only the summary,
		// not the enabled state of the HTTP server row.
		pf = findPreference("server_protocol"); 
		if(pf != null)	pf.setSummary(t);
		
		//------------
		// APRS host
		//------------
		t = sp.getString("aprsserver", getResources().getString(R.string.APRSSERVER));
		pf = findPreference("aprsserver");
		// The TCP server host is shown as stored, falling back to R.string.APRSSERVER.
		if(pf != null)	pf.setSummary(t);

		//------------
		// APRS port
		//------------
		t = sp.getString("aprsport", getResources().getString(R.string.APRSPORT));
		pf = findPreference("aprsport");
		// The port is a string preference and is shown unparsed.
		if(pf != null)	pf.setSummary(t);
		
		//----------------
		// APRS HTTP Server
		//-----------------
		t = sp.getString("aprsserverhttp", getResources().getString(R.string.APRSSERVERHTTP));
		pf = findPreference("aprsserverhttp"); 
		if(pf != null)	pf.setSummary(t);
		
		//----------------------------------------------------
		// Passcode (masked unless unset)
		//-----------------------------------------------------
		t = sp.getString("passcode", "-1").trim();
		pf = findPreference("passcode");
		if(t.contains("-1"))
		{
			if(pf != null)	pf.setSummary(t);
		}
		else
		{
			if(pf != null)	pf.setSummary("*****");
		}

		//------------------------
		// APRS server filter
		//-----------------------
		t = sp.getString("filter", getResources().getString(R.string.FILTER));
		pf = findPreference("filter");
		// The server filter falls back to R.string.FILTER when unset.
		if(pf != null)	pf.setSummary(t);
		
		//---------------
		// APRS messages
		//--------------
		b = sp.getBoolean("servermessage", false);
		pf = findPreference("servermessage");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}
		
		//-----------------------------
		// APRS message ack reception
		//------------------------------
		b = sp.getBoolean("showack", true);
		pf = findPreference("showack");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//-----------------------
		// Message notification
		//-----------------------
		b = sp.getBoolean("message_statusbar", true);
		pf = findPreference("message_statusbar");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//-----------------------------------------
		// Keep screen on
		//-----------------------------------------
		b = sp.getBoolean("keepscreenon", false);
		// Besides the summary, this copies the switch into the static RootActivity.IsKeepScreenOn.
		// It also sets or clears the keep-screen-on flag on the window of
		// RootActivity.activityMyPreference, which onCreate set to this activity. The setting
		// therefore takes effect on this screen as soon as it resumes.
		pf = findPreference("keepscreenon");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
			RootActivity.IsKeepScreenOn = true;
			RootActivity.activityMyPreference.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
			RootActivity.IsKeepScreenOn = false;
			RootActivity.activityMyPreference.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		//------------------
		// Behave as service
		//------------------
		b = sp.getBoolean("iamservice", false);
		// These switches use YES/NO rather than ON/OFF text.
		pf = findPreference("iamservice");
		if(b)
		{
			if(pf != null)	pf.setSummary("YES");
		}
		else
		{
			if(pf != null)	pf.setSummary("NO");
		}
		
		//------------------
		// Hide APRS.fi log
		//------------------
		b = sp.getBoolean("hideaprsfi", false);
		pf = findPreference("hideaprsfi");
		if(b)
		{
			if(pf != null)	pf.setSummary("YES");
		}
		else
		{
			if(pf != null)	pf.setSummary("NO");
		}
		
		//-----------------------------------------------
		// Clear cache
		//-----------------------------------------------
		b = sp.getBoolean("clearcache", false);
		// The clear-cache switch only gets a summary here; nothing in this file acts on its value.
		pf = findPreference("clearcache");
		if(b)
		{
			if(pf != null)	pf.setSummary("YES");
		}
		else
		{
			if(pf != null)	pf.setSummary("NO");
		}

		//------------------
		// Debugging
		//------------------
		b = sp.getBoolean("debugging", false);
		pf = findPreference("debugging");
		if(b)
		{
			if(pf != null)	pf.setSummary("YES");
		}
		else
		{
			if(pf != null)	pf.setSummary("NO");
		}

		//---------------------
		// Buddy sense (Buddy watch)
		//---------------------
		b = sp.getBoolean("bud_sense", false);
		// The buddy switches below follow the same ON/OFF pattern, with false as the fallback
		// except for bud_statusbar.
		pf = findPreference("bud_sense");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}
	
		//---------------------------------
		// Buddy voice notification
		//---------------------------------
		b = sp.getBoolean("bud_voicex", false);
		pf = findPreference("bud_voicex");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//---------------------------------
		// Buddy vibrate notification
		//---------------------------------
		b = sp.getBoolean("bud_vibrate", false);
		pf = findPreference("bud_vibrate");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//------------------------------
		// Buddy notification in statusbar notification
		//------------------------------
		b = sp.getBoolean("bud_statusbar", true);
		pf = findPreference("bud_statusbar");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		//-----------------------------
		// Only available in foreground
		//-----------------------------
		b = sp.getBoolean("bud_onlyforeground", false);
		// Only-foreground falls back to false when read here.
		pf = findPreference("bud_onlyforeground");
		if(b)
		{
			if(pf != null)	pf.setSummary("ON");
		}
		else
		{
			if(pf != null)	pf.setSummary("OFF");
		}

		// Joins up to 20 buddy slots. A slot contributes only when its checkbox key cbbudN is true
		// and its text key etbudN is non-empty, and each entry is prefixed with "/". For example,
		// slots 2 and 5 checked with "AAA" and "BBB", plus slot 3 checked but empty, give
		// "/AAA/BBB". With no usable slot the result is an empty string.
		String strBud = "";
		// This MODE_PRIVATE file is separate from sp, so changes to it never reach the listener
		// registered on sp.
		SharedPreferences spbud = getSharedPreferences("budlist", Context.MODE_PRIVATE);
		
		if(spbud.getBoolean("cbbud1", false))
		{
			String s = spbud.getString("etbud1", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud2", false))
		{
			String s = spbud.getString("etbud2", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud3", false))
		{
			String s = spbud.getString("etbud3", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud4", false))
		{
			String s = spbud.getString("etbud4", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud5", false))
		{
			String s = spbud.getString("etbud5", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud6", false))
		{
			String s = spbud.getString("etbud6", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud7", false))
		{
			String s = spbud.getString("etbud7", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud8", false))
		{
			String s = spbud.getString("etbud8", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud9", false))
		{
			String s = spbud.getString("etbud9", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud10", false))
		{
			String s = spbud.getString("etbud10", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud11", false))
		{
			String s = spbud.getString("etbud11", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud12", false))
		{
			String s = spbud.getString("etbud12", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud13", false))
		{
			String s = spbud.getString("etbud13", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud14", false))
		{
			String s = spbud.getString("etbud14", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud15", false))
		{
			String s = spbud.getString("etbud15", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud16", false))
		{
			String s = spbud.getString("etbud16", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud17", false))
		{
			String s = spbud.getString("etbud17", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud18", false))
		{
			String s = spbud.getString("etbud18", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud19", false))
		{
			String s = spbud.getString("etbud19", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		if(spbud.getBoolean("cbbud20", false))
		{
			String s = spbud.getString("etbud20", "");
			if(s.length() != 0) strBud += "/" + s;
		}
		
		// The summary is empty when no slot qualifies.
		pf = findPreference("bud_list_pref");
		if(pf != null)	pf.setSummary(strBud);
		
		// Save to SharedPreferences for buddy list
		SharedPreferences.Editor ed = spbud.edit();
		ed.putString("strBud", strBud);
		
		// Enable onSharedPreferenceChanged so as to update status area
		sp.unregisterOnSharedPreferenceChangeListener(this);
		ed.commit();
		// From here until onPause, every commit to sp calls onSharedPreferenceChanged; this
		// includes commits from preference rows and from the first-call dialog.
		sp.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Stops change callbacks while the screen is not in the foreground. onResume redraws all
	 * summaries on return, so a change made meanwhile still shows up.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Unregister
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Called after each committed change to sp while registered. Keys are matched with contains
	 * rather than equals, and each branch is a separate if, so one key can run more than one
	 * branch. A change to "aprsserverhttp" also runs the "aprsserver" branch, which just redraws
	 * that row from its stored value.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		//-----------------
		// Changed call sign
		//-----------------
		if(key.contains("callsign"))
		{
			// Applies the same upper-casing as onResume, so the summary matches whichever path
			// drew it last.
			String t = sp.getString("callsign", getResources().getString(R.string.CALLSIGN)).trim();
			Preference pf = findPreference("callsign");
			if(pf != null)	pf.setSummary(t.toUpperCase(Locale.ENGLISH));
	    }
		
		//-------------------
		// Changed use APRS symbol
		//-------------------
		if(key.contains("use_aprs_symbol"))
	    {
	        boolean b = sp.getBoolean("use_aprs_symbol", false);
	        Preference pf = findPreference("use_aprs_symbol");
	        if(b)
		    {
		    	if(pf != null)	pf.setSummary("ON");
		    }
		    else
		    {
		    	if(pf != null)	pf.setSummary("OFF");
		    }
	    }

		//--------------------
	    // Changed beacon interval
	    //----------------------
	    if(key.contains("interval"))
		{
			// Only the summary is redrawn; the new interval is not checked.
			String t = sp.getString("interval", getResources().getString(R.string.BEACONINTERVAL));
			Preference pf = findPreference("interval");
			if(pf != null)	pf.setSummary(t);
		}
	    
	    //--------------------------------------------
	    // Changed beacon trigger distance, for moving
	    //--------------------------------------------
	    if(key.contains("distance"))
	    {
			// The trigger distance is shown as typed, with no range check.
			String t = sp.getString("distance", getResources().getString(R.string.BEACONDISTANCE));
			Preference pf = findPreference("distance");
			if(pf != null)	pf.setSummary(t);
	    }
	    
		//------------------------
		// Changed Comment  
		//------------------------
	    if(key.contains("comment"))
		{
			String t = sp.getString("comment", getResources().getString(R.string.COMMENT));
			Preference pf = findPreference("comment");
			if(pf != null)	pf.setSummary(t);
		}
	    
	    //---------------------------
	    // Destination of APRS message
	    //---------------------------
	    if(key.contains("stations"))
	    {
	        String t = sp.getString("stations", getResources().getString(R.string.MESSAGEFILTER));
	    	Preference pf = findPreference("stations");
			if(pf != null)	pf.setSummary(t);
	    }
	    
	    //---------
	    // GPS 
	    //---------
	    if(key.contains("source"))
	    {
	        String t = sp.getString("source", "Radio");
	    	Preference pf = findPreference("source");
			if(pf != null)	pf.setSummary(t);
	    }
	    
	    //-----------------------------------
	    // Degree of ignoring location data
	    //-----------------------------------
	    if(key.contains("ambiguity"))
	    {
	        // Uses the same label mapping as onResume; for example "1" becomes "1 digit" and "0"
	        // becomes "OFF".
	        String t = sp.getString("ambiguity", getResources().getString(R.string.AMBIGUITY));
	        
	        if(t.contains("0"))
			{
				t = "OFF";
			}
			else if(t.contains("1"))
			{
				t += " digit"; 
			}
			else if(t.contains("2") || t.contains("3") || t.contains("4"))
			{
				t += " digits"; 
			}
	        Preference pf = findPreference("ambiguity");
			if(pf != null)	pf.setSummary(t);
	    }
	    
	    //---------------------------------------
	    // Beacon is sent if angle change >= this
	    //---------------------------------------
	    if(key.contains("turnangle"))
	    {
	        // Follows the same 0 to 179 rule as onResume. Now the listener is registered, so the
	        // setText correction commits again and can run this branch a second time with the
	        // default value.
	        String t = sp.getString("turnangle", getResources().getString(R.string.TURNANGLE));
	        try
			{
				int m = Integer.parseInt(t);
				if(m < 0 || m > 179)
				{
					toastShort("Turn angle must be between 0 and 179. Angle 0 disables the trigger by direction change.");
					t = getResources().getString(R.string.TURNANGLE);
					EditTextPreference etp = (EditTextPreference) getPreferenceScreen().findPreference("turnangle");
					etp.setText(t);
				}
				Preference pf = findPreference("turnangle");
				if(pf != null)	pf.setSummary(t);
			}
			catch(Exception e)
			{
				toastShort("Invalid turn angle");
			}
	    }
	    
	    //----------------------------
	    // Minimum beacon interval (sec)
	    //----------------------------
	    if(key.contains("minint"))
	    {
	        String t = sp.getString("minint", getResources().getString(R.string.MININT));
	        try
			{
				int m = Integer.parseInt(t);
				// Here a too-small value is replaced by MINIMUM_INTERVAL itself rather than the
				// resource default. With the constant at 30, entering 10 toasts and writes "30".
				// The callback then runs again and parses 30, which is not below 30, so it only
				// sets the summary.
				if(m < MainActivity.MINIMUM_INTERVAL)
				{
					String msg = "Minimun beacon interval is ";
					msg += String.format("%d sec.", MainActivity.MINIMUM_INTERVAL);
					toastLong(msg);
					// Formats the constant as plain digits so the stored text parses back to
					// exactly MINIMUM_INTERVAL.
					t = String.format("%d", MainActivity.MINIMUM_INTERVAL);
					EditTextPreference etp = (EditTextPreference) getPreferenceScreen().findPreference("minint");
					etp.setText(t);
				}
				Preference pf = findPreference("minint");
				if(pf != null)	pf.setSummary(t);
			}
			catch(Exception e)
			{
				toastShort("Invalid minimum beacon interval");
			}
	        
	    }

	    //---------------------
	    // GPS on demand
	    //---------------------
	    if(key.contains("gps_on_demand"))
	    {
	        // This switch and gps_search_on_start below fall back to the same defaults used in
	        // onResume.
	        boolean b = sp.getBoolean("gps_on_demand", false);
	        if(b)
	        {
	        	Preference pf = findPreference("gps_on_demand");
	        	if(pf != null)	pf.setSummary("ON");
	        }
	        else
	        {
	        	Preference pf = findPreference("gps_on_demand");
	        	if(pf != null)	pf.setSummary("OFF");
	        }
	    }

	    //------------------------
	    // GPS search on start 
	    //------------------------
	    if(key.contains("gps_search_on_start"))
	    {
	        boolean b = sp.getBoolean("gps_search_on_start", true);
	        if(b)
	        {
	        	Preference pf = findPreference("gps_search_on_start");
	        	if(pf != null)	pf.setSummary("ON");
	        }
	        else
	        {
	        	Preference pf = findPreference("gps_search_on_start");
	        	if(pf != null)	pf.setSummary("OFF");
	        }
	    }

	    //-------------------------------------------------
	    // GPS  search when come back from stopping
	    //---------------------------------------------------
	    if(key.contains("gps_search_time"))
	    {
	    	// The search time is redrawn without validation, as in onResume.
	    	String t = sp.getString("gps_search_time", getResources().getString(R.string.GPSSEARCHTIME));
	    	Preference pf = findPreference("gps_search_time");
        	if(pf != null)	pf.setSummary(t);
	    }
	    
	    //------------------------------
	    // Permission for direction diff
	    //------------------------------
	    if(key.contains("direction_diff"))
	    {
	    	String t = sp.getString("direction_diff", getResources().getString(R.string.DIRECTIONDIFF));
	    	Preference pf = findPreference("direction_diff");
        	if(pf != null)	pf.setSummary(t);
	    }

	    //------------------------
	    // Auto start message
	    //----------------------
	    if(key.contains("auto_msgtab"))
		{
			boolean b = sp.getBoolean("auto_msgtab", true);
			Preference pf = findPreference("auto_msgtab");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //-------------------------
	    // Vibrate on message receving
	    //-----------------------------
	    if(key.contains("message_vibration"))
		{
			boolean b = sp.getBoolean("message_vibration", false);
			Preference pf = findPreference("message_vibration");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //-------------------------
	    // Voice synthesis
	    //-----------------------------
	    if(key.contains("voice_synthesis"))
		{
			boolean b = sp.getBoolean("voice_synthesis", true);
			Preference pf = findPreference("voice_synthesis");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}

	    //---------------------------------
	    // Voice recognization for request
	    //---------------------------------
	    if(key.contains("voice_recognition"))
		{
			// The fallback here is false.
			boolean b = sp.getBoolean("voice_recognition", false);
			Preference pf = findPreference("voice_recognition");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}

	    //----------------------
	    // Auto reply on/off
	    //----------------------
	    if(key.contains("autoreply_on"))
		{
			boolean b = sp.getBoolean("autoreply_on", false);
			Preference pf = findPreference("autoreply_on");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //----------------------
	    // Auto reply messages
	    //----------------------
	    if(key.contains("autoreply_message"))
	    {
	    	String t = sp.getString("autoreply_message", getResources().getString(R.string.AUTOREPLYMESSAGE));
	    	Preference pf = findPreference("autoreply_message");
			if(pf != null)	pf.setSummary(t);
	    }
	    
	    //-----------------------
	    // Connecting Protocol
	    //-----------------------
	    if(key.contains("server_protocol"))
	    {
	        // Besides the summary, the HTTP server row's enabled state follows the protocol. Any
	        // value containing "TCP" disables that row, and anything else enables it.
	        String t = sp.getString("server_protocol", "TCP");
	        Preference pf = findPreference("server_protocol");
	        if(pf != null)	pf.setSummary(t);
	        if(t.contains("TCP"))
	        {
	        	pf = findPreference("aprsserverhttp"); 
		        if(pf != null)	pf.setEnabled(false);
	        }
	        else
	        {
	        	pf = findPreference("aprsserverhttp"); 
		        if(pf != null)	pf.setEnabled(true);
	        }
		}
	    
	    //------------------------
	    // APRS Server for TCP
	    //-----------------------
	    if(key.contains("aprsserver"))
	    {
	        // Also reached when "aprsserverhttp" changes, since that key contains "aprsserver"; in
	        // that case it only redraws this row from its stored value.
	        String t = sp.getString("aprsserver", getResources().getString(R.string.APRSSERVER));
	        Preference pf = findPreference("aprsserver");
			if(pf != null) pf.setSummary(t);
	    }
	    
	    //------------------------
	    // APRS Server Port for TCP
	    //-----------------------
	    if(key.contains("aprsport"))
	    {
	        String t = sp.getString("aprsport", getResources().getString(R.string.APRSPORT));
	        Preference pf = findPreference("aprsport");
			if(pf != null)	pf.setSummary(t);
	    }
	    
	    //------------------------
	    // APRS Server for HTTP
	    //-----------------------
	    if(key.contains("aprsserverhttp"))
	    {
	        // Runs after the aprsserver branch for the same key and sets the HTTP row's own
	        // summary.
	        String t = sp.getString("aprsserverhttp", getResources().getString(R.string.APRSSERVERHTTP));
	        Preference pf = findPreference("aprsserverhttp");
			if(pf != null)	pf.setSummary(t);
	    }
	    
	    //------------------------
	    // Passcode for APRS-IS
	    //-----------------------
	    if(key.contains("passcode"))
	    {
	        String t = sp.getString("passcode", "-1").trim();
	        Preference pf = findPreference("passcode");
	        // Uses the same "-1" rule as onResume, with six asterisks for a set passcode.
	        if(t.contains("-1"))
	        {
	        	if(pf != null)	pf.setSummary(t);
	        }
	        else
	        {
	        	if(pf != null)	pf.setSummary("******");
	        }
	    }
	
	    //------------------------
	    // APRS server filter
	    //-----------------------
	    if(key.contains("filter"))
	    {
	        // Only the summary is redrawn; the filter text is not parsed here.
	        String t = sp.getString("filter", getResources().getString(R.string.FILTER));
	        Preference pf = findPreference("filter");
			if(pf != null)	pf.setSummary(t);
	    }
	    
	    //------------------------
	    // Server receives message
	    //-----------------------
	    if(key.contains("servermessage"))
		{
			boolean b = sp.getBoolean("servermessage", false);
			Preference pf = findPreference("servermessage");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //------------------------
	    // Ack reception
	    //-----------------------
	    if(key.contains("showack"))
		{
			boolean b = sp.getBoolean("showack", true);
			Preference pf = findPreference("showack");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //-----------------------
	    // Message notification
	    //-----------------------
	    if(key.contains("message_statusbar"))
		{
			boolean b = sp.getBoolean("message_statusbar", true);
			Preference pf = findPreference("message_statusbar");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //-----------------------------------------
	    // Keep screen on
	    //-----------------------------------------
	    if(key.contains("keepscreenon"))
		{
			// Mirrors onResume. The static flag and the window flag change immediately, while the
			// user is still on this screen.
			boolean b = sp.getBoolean("keepscreenon", false);
			Preference pf = findPreference("keepscreenon");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
				RootActivity.IsKeepScreenOn = true;
				RootActivity.activityMyPreference.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
				RootActivity.IsKeepScreenOn = false;
				RootActivity.activityMyPreference.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	    
	    //------------------
	    // Chage to service
	    //-----------------
	    if(key.contains("iamservice"))
		{
			// Only the summary and a toast with R.string.RestartGuide are produced; nothing else
			// is done with the new value here.
			boolean b = sp.getBoolean("iamservice", false);
			Preference pf = findPreference("iamservice");
			if(b)
			{
				if(pf != null)	pf.setSummary("YES");
			}
			else
			{
				if(pf != null)	pf.setSummary("NO");
			}
			
			// Tell user to restart
			String cs = getResources().getString(R.string.RestartGuide);
			toastLong(cs);
		}
	    
	    //------------------
	    // Hide APRS_fi log
	    //-----------------
	    if(key.contains("hideaprsfi"))
		{
			// Same pattern as iamservice: a YES/NO summary and then the restart toast.
			boolean b = sp.getBoolean("hideaprsfi", false);
			Preference pf = findPreference("hideaprsfi");
			if(b)
			{
				if(pf != null)	pf.setSummary("YES");
			}
			else
			{
				if(pf != null)	pf.setSummary("NO");
			}
			
			// Tell user to restart
			String cs = getResources().getString(R.string.RestartGuide);
			toastLong(cs);
		}
	    
	    //------------------
	    // Clear cache
	    //-----------------
	    if(key.contains("clearcache"))
		{
			// Only the summary changes; nothing here clears anything.
			boolean b = sp.getBoolean("clearcache", false);
			Preference pf = findPreference("clearcache");
			if(b)
			{
				if(pf != null)	pf.setSummary("YES");
			}
			else
			{
				if(pf != null)	pf.setSummary("NO");
			}
		}
	    //------------------
	    // Debugging
	    //-----------------
	    if(key.contains("debugging"))
		{
			boolean b = sp.getBoolean("debugging", false);
			Preference pf = findPreference("debugging");
			if(b)
			{
				if(pf != null)	pf.setSummary("YES");
			}
			else
			{
				if(pf != null)	pf.setSummary("NO");
			}
		}
	    
	    //------------------
	    // Buddy sense
	    //-----------------
	    if(key.contains("bud_sense"))
		{
			boolean b = sp.getBoolean("bud_sense", false);
			Preference pf = findPreference("bud_sense");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //-------------------------------------
	    // Buddy voice notification
	    //-------------------------------------
	    if(key.contains("bud_voicex"))
		{
			boolean b = sp.getBoolean("bud_voicex", false);
			Preference pf = findPreference("bud_voicex");
			if(b)
			{
				if(pf != null)	pf.setSummary("ON");
			}
			else
			{
				if(pf != null)	pf.setSummary("OFF");
			}
		}
	    
	    //-------------------------------------
	    // Buddy vibrate notification
	    //-------------------------------------
	    if(key.contains("bud_vibrate"))
	    {
	    	boolean b = sp.getBoolean("bud_vibrate", false);
	    	Preference pf = findPreference("bud_vibrate");
	    	if(b)
		    {
	    		if(pf != null)	pf.setSummary("ON");
		    }
	    	else
		    {
	    		if(pf != null)	pf.setSummary("OFF");
		    }
	    }

	    //---------------------------------------
	    // Buddy notification in statusbar notification
	    //---------------------------------------
	    if(key.contains("bud_statusbar"))
	    {
	    	// Buddy status bar notification falls back to true when unset.
	    	boolean b = sp.getBoolean("bud_statusbar", true);
	    	Preference pf = findPreference("bud_statusbar");
	    	if(b)
		    {
	    		if(pf != null)	pf.setSummary("ON");
		    }
	    	else
		    {
	    		if(pf != null)	pf.setSummary("OFF");
		    }
	    }
	    
	    //--------------------------------------------
	    // Only available in foreground
	    //--------------------------------------------
	    if(key.contains("bud_onlyforeground"))
	    {
	    	// The fallback here is true.
	    	boolean b = sp.getBoolean("bud_onlyforeground", true);
	    	Preference pf = findPreference("bud_onlyforeground");
	    	if(b)
		    {
	    		if(pf != null)	pf.setSummary("ON");
		    }
	    	else
		    {
	    		if(pf != null)	pf.setSummary("OFF");
		    }
	    }
	}
	
	/**
	 * Builds and shows a dialog with callsign and passcode fields. OK trims both, writes them to
	 * sp in one commit and sets both summaries; Cancel writes nothing. The OK click can only
	 * happen once the screen has resumed and registered the listener. The commit therefore also
	 * runs the callsign and passcode branches of onSharedPreferenceChanged, which replace the
	 * passcode summary set here with the masked form unless the text contains "-1".
	 */
	private AlertDialog firstCallDialog()
	{
		// Inflated with RootActivity.activityMyPreference as context; onCreate set it to this
		// activity before calling here.
		viewInput = LayoutInflater.from(RootActivity.activityMyPreference).inflate(R.layout.initial, null);
		
		// Declared final so the anonymous OK listener can read the fields when it is clicked.
		final EditText etCallsign = (EditText)viewInput.findViewById(R.id.editTextCallsign);
		final EditText etPasscode = (EditText)viewInput.findViewById(R.id.editTextPasscode);
		
		return new AlertDialog.Builder(RootActivity.activityMyPreference)
		.setIcon(R.drawable.icon)
		.setTitle("Input callsign and passcode")
		.setView(viewInput)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int button)
			{
				// Callsign
				String c = etCallsign.getText().toString().trim();

				// Passcode
				String p = etPasscode.getText().toString().trim();
				
				// Save
				SharedPreferences.Editor editor = sp.edit();
				
				// The callsign is stored trimmed but not upper-cased; only its summary is
				// upper-cased.
				Preference pf = findPreference("callsign");
				if(pf != null)	pf.setSummary(c.toUpperCase(Locale.ENGLISH));
				editor.putString("callsign", c);
				
				pf = findPreference("passcode");
				// This summary shows the typed passcode upper-cased, until the change callback for
				// "passcode" redraws it.
				if(pf != null)	pf.setSummary(p.toUpperCase(Locale.ENGLISH));
				editor.putString("passcode", p);
				
				// commit writes synchronously, so both keys are stored when onClick returns. The
				// listener runs once for each key whose value changed.
				editor.commit();
					
			}
		})
		.setNegativeButton("CANCEL", new DialogInterface.OnClickListener()
		{
			// Cancel leaves sp untouched, so the callsign stays at its stored value or the
			// R.string.CALLSIGN fallback.
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Do nothing
			}
		})
		.show();
	}
	
	//-----------------------------------------------------------
	// Toast a short message. It can be called from another thread
	//-----------------------------------------------------------
	private void toastShort(final String m)
	{
		// Posting to handlerToast runs the toast on the main looper, so a caller on any thread can
		// use it. The toast appears only after the current main-thread work, such as onResume, has
		// finished.
		handlerToast.post(new Runnable() {
    		public void run() {
    			// Uses the global activity reference as context, so it depends on onCreate having
    			// set RootActivity.activityMyPreference.
    			Toast.makeText(RootActivity.activityMyPreference, m, Toast.LENGTH_SHORT).show();
    		}
    	});
	}

	//-----------------------------------------------------------
	// Toast a long message. It can be called from another thread
	//-----------------------------------------------------------
	private void toastLong(final String m)
	{
		// Same as toastShort but with LENGTH_LONG; used for the restart guide and the minimum
		// interval correction in the change callback.
		handlerToast.post(new Runnable() {
    		public void run() {
    			Toast.makeText(RootActivity.activityMyPreference, m, Toast.LENGTH_LONG).show();
    		}
    	});
	}
	
	// Open APRS symbol selection
	private Preference.OnPreferenceClickListener TapSymbol = new Preference.OnPreferenceClickListener()
    {
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Start activity
			Intent intent = new Intent(RootActivity.activityMyPreference, SymbolActivity.class);
			// The request code sends the result to onActivityResult under MY_SYMBOL_CODE. The
			// symbol summary is refreshed by onResume when this screen returns, not from the
			// result.
			startActivityForResult(intent, MY_SYMBOL_CODE);
			// Returning false reports the click as not handled, so the preference framework's own
			// click handling for the row still runs.
			return false;
		}
    };

	// Open buddy list
	private Preference.OnPreferenceClickListener TapBudList = new Preference.OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			// Start activity
			Intent intent = new Intent(RootActivity.activityMyPreference, BudListActivity.class);
			// Launched under BUDLIST_CODE. The buddy summary and "strBud" are rebuilt in onResume
			// after this activity comes back.
			startActivityForResult(intent, BUDLIST_CODE);
			return false;
		}
	};


	/**
	 * Both request codes are matched but their results are ignored. The affected summaries are
	 * rebuilt from stored values by onResume, which runs after a child activity returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			case MY_SYMBOL_CODE:
				break;
			case BUDLIST_CODE:
				break;
		}
	}

}
