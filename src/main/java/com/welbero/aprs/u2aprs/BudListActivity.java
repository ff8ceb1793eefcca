/*
 * Shows a list of twenty rows, each pairing a checkbox with a text field, and keeps it in the
 * private "budlist" preferences. onCreate binds the forty views and gives every checkbox one
 * shared listener. onResume fills the views from the stored values, and onPause writes them back,
 * so the list survives leaving the screen. The keys are "cbbudN" for the checkbox state and
 * "etbudN" for the trimmed text, with N from 1 to 20; any other code that reads the list must use
 * the same file name and keys. The shared listener stops a box from staying checked while its
 * row's text is blank after trimming.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

public class BudListActivity extends Activity {
	
	/**
	 * Fields come in pairs: cbbudN and etbudN make up row N and share the suffix of their
	 * preference keys. Adding a row takes six changes: a field pair, a binding in onCreate, a load
	 * in onResume, a save in onPause, a check in tap_cbbud, and matching ids in the bud_list
	 * layout.
	 */
	private CheckBox cbbud1;
	private EditText etbud1;
	private CheckBox cbbud2;
	private EditText etbud2;
	private CheckBox cbbud3;
	private EditText etbud3;
	private CheckBox cbbud4;
	private EditText etbud4;
	private CheckBox cbbud5;
	private EditText etbud5;
	private CheckBox cbbud6;
	private EditText etbud6;
	private CheckBox cbbud7;
	private EditText etbud7;
	private CheckBox cbbud8;
	private EditText etbud8;
	private CheckBox cbbud9;
	private EditText etbud9;
	private CheckBox cbbud10;
	private EditText etbud10;
	private CheckBox cbbud11;
	private EditText etbud11;
	private CheckBox cbbud12;
	private EditText etbud12;
	private CheckBox cbbud13;
	private EditText etbud13;
	private CheckBox cbbud14;
	private EditText etbud14;
	private CheckBox cbbud15;
	private EditText etbud15;
	private CheckBox cbbud16;
	private EditText etbud16;
	private CheckBox cbbud17;
	private EditText etbud17;
	private CheckBox cbbud18;
	private EditText etbud18;
	private CheckBox cbbud19;
	private EditText etbud19;
	private CheckBox cbbud20;
	private EditText etbud20;
	
	private final boolean IsLogState = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the on-screen keyboard hidden when the screen opens, so it only appears once the
		// user taps one of the twenty text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);         // デバイスの音量制御をメディア音量にする
	   	// The layout must be set before the findViewById calls below; before that they find
	   	// nothing and return null.
	   	setContentView(R.layout.bud_list);

	   	// tap_cbbud is set by an instance field initializer, so it already holds the listener here
	   	// even though it is declared at the end of the class. Every checkbox gets that same
	   	// object, which tells the rows apart by comparing the clicked view with each field.
	   	cbbud1 = (CheckBox)findViewById(R.id.cbBud1);
	   	cbbud1.setOnClickListener(tap_cbbud);
	   	etbud1 = (EditText)findViewById(R.id.etBud1);
	   	cbbud2 = (CheckBox)findViewById(R.id.cbBud2);
	   	cbbud2.setOnClickListener(tap_cbbud);
	   	etbud2 = (EditText)findViewById(R.id.etBud2);
	   	cbbud3 = (CheckBox)findViewById(R.id.cbBud3);
	   	cbbud3.setOnClickListener(tap_cbbud);
	   	etbud3 = (EditText)findViewById(R.id.etBud3);
	   	cbbud4 = (CheckBox)findViewById(R.id.cbBud4);
	   	cbbud4.setOnClickListener(tap_cbbud);
	   	etbud4 = (EditText)findViewById(R.id.etBud4);
	   	cbbud5 = (CheckBox)findViewById(R.id.cbBud5);
	   	cbbud5.setOnClickListener(tap_cbbud);
	   	etbud5 = (EditText)findViewById(R.id.etBud5);
	   	cbbud6 = (CheckBox)findViewById(R.id.cbBud6);
	   	cbbud6.setOnClickListener(tap_cbbud);
	   	etbud6 = (EditText)findViewById(R.id.etBud6);
	   	cbbud7 = (CheckBox)findViewById(R.id.cbBud7);
	   	cbbud7.setOnClickListener(tap_cbbud);
	   	etbud7 = (EditText)findViewById(R.id.etBud7);
	   	cbbud8 = (CheckBox)findViewById(R.id.cbBud8);
	   	cbbud8.setOnClickListener(tap_cbbud);
	   	etbud8 = (EditText)findViewById(R.id.etBud8);
	   	cbbud9 = (CheckBox)findViewById(R.id.cbBud9);
	   	cbbud9.setOnClickListener(tap_cbbud);
	   	etbud9 = (EditText)findViewById(R.id.etBud9);
	   	cbbud10 = (CheckBox)findViewById(R.id.cbBud10);
	   	cbbud10.setOnClickListener(tap_cbbud);
	   	etbud10 = (EditText)findViewById(R.id.etBud10);
	   	
	   	// Rows 11 to 20 follow the same pattern. If an id is missing from bud_list, findViewById
	   	// returns null and the setOnClickListener call on the next line throws.
	   	cbbud11 = (CheckBox)findViewById(R.id.cbBud11);
	   	cbbud11.setOnClickListener(tap_cbbud);
	   	etbud11 = (EditText)findViewById(R.id.etBud11);
	   	cbbud12 = (CheckBox)findViewById(R.id.cbBud12);
	   	cbbud12.setOnClickListener(tap_cbbud);
	   	etbud12 = (EditText)findViewById(R.id.etBud12);
	   	cbbud13 = (CheckBox)findViewById(R.id.cbBud13);
	   	cbbud13.setOnClickListener(tap_cbbud);
	   	etbud13 = (EditText)findViewById(R.id.etBud13);
	   	cbbud14 = (CheckBox)findViewById(R.id.cbBud14);
	   	cbbud14.setOnClickListener(tap_cbbud);
	   	etbud14 = (EditText)findViewById(R.id.etBud14);
	   	cbbud15 = (CheckBox)findViewById(R.id.cbBud15);
	   	cbbud15.setOnClickListener(tap_cbbud);
	   	etbud15 = (EditText)findViewById(R.id.etBud15);
	   	cbbud16 = (CheckBox)findViewById(R.id.cbBud16);
	   	cbbud16.setOnClickListener(tap_cbbud);
	   	etbud16 = (EditText)findViewById(R.id.etBud16);
	   	cbbud17 = (CheckBox)findViewById(R.id.cbBud17);
	   	cbbud17.setOnClickListener(tap_cbbud);
	   	etbud17 = (EditText)findViewById(R.id.etBud17);
	   	cbbud18 = (CheckBox)findViewById(R.id.cbBud18);
	   	cbbud18.setOnClickListener(tap_cbbud);
	   	etbud18 = (EditText)findViewById(R.id.etBud18);
	   	cbbud19 = (CheckBox)findViewById(R.id.cbBud19);
	   	cbbud19.setOnClickListener(tap_cbbud);
	   	etbud19 = (EditText)findViewById(R.id.etBud19);
	   	cbbud20 = (CheckBox)findViewById(R.id.cbBud20);
	   	cbbud20.setOnClickListener(tap_cbbud);
	   	etbud20 = (EditText)findViewById(R.id.etBud20);
	}

    @Override
    public void onResume() {
    	// The superclass call must come first; Activity throws if an override of onResume skips
    	// it.
    	super.onResume();

	    // Values are reloaded on every resume, not once in onCreate, so the fields always show
	    // what the last onPause wrote. A missing key gives an unchecked box and an empty field.
	    SharedPreferences spbud = getSharedPreferences("budlist", MODE_PRIVATE);
	    cbbud1.setChecked(spbud.getBoolean("cbbud1", false));
	    // The text shown here is already trimmed, because onPause trims it before saving.
	    etbud1.setText(spbud.getString("etbud1", ""));

	    cbbud2.setChecked(spbud.getBoolean("cbbud2", false));
	    etbud2.setText(spbud.getString("etbud2", ""));

	    cbbud3.setChecked(spbud.getBoolean("cbbud3", false));
	    etbud3.setText(spbud.getString("etbud3", ""));

	    cbbud4.setChecked(spbud.getBoolean("cbbud4", false));
	    etbud4.setText(spbud.getString("etbud4", ""));

	    cbbud5.setChecked(spbud.getBoolean("cbbud5", false));
	    etbud5.setText(spbud.getString("etbud5", ""));

	    cbbud6.setChecked(spbud.getBoolean("cbbud6", false));
	    etbud6.setText(spbud.getString("etbud6", ""));

	    cbbud7.setChecked(spbud.getBoolean("cbbud7", false));
	    etbud7.setText(spbud.getString("etbud7", ""));

	    cbbud8.setChecked(spbud.getBoolean("cbbud8", false));
	    etbud8.setText(spbud.getString("etbud8", ""));

	    cbbud9.setChecked(spbud.getBoolean("cbbud9", false));
	    etbud9.setText(spbud.getString("etbud9", ""));
	    
	    cbbud10.setChecked(spbud.getBoolean("cbbud10", false));
	    etbud10.setText(spbud.getString("etbud10", ""));
	    
	    cbbud11.setChecked(spbud.getBoolean("cbbud11", false));
	    etbud11.setText(spbud.getString("etbud11", ""));
	    
	    cbbud12.setChecked(spbud.getBoolean("cbbud12", false));
	    etbud12.setText(spbud.getString("etbud12", ""));
	    
	    cbbud13.setChecked(spbud.getBoolean("cbbud13", false));
	    etbud13.setText(spbud.getString("etbud13", ""));
	    
	    cbbud14.setChecked(spbud.getBoolean("cbbud14", false));
	    etbud14.setText(spbud.getString("etbud14", ""));
	    
	    cbbud15.setChecked(spbud.getBoolean("cbbud15", false));
	    etbud15.setText(spbud.getString("etbud15", ""));
	    
	    cbbud16.setChecked(spbud.getBoolean("cbbud16", false));
	    etbud16.setText(spbud.getString("etbud16", ""));
	    
	    cbbud17.setChecked(spbud.getBoolean("cbbud17", false));
	    etbud17.setText(spbud.getString("etbud17", ""));
	    
	    cbbud18.setChecked(spbud.getBoolean("cbbud18", false));
	    etbud18.setText(spbud.getString("etbud18", ""));
	    
	    cbbud19.setChecked(spbud.getBoolean("cbbud19", false));
	    etbud19.setText(spbud.getString("etbud19", ""));
	    
	    // Row 20 is the last one; a stored "cbbud21" or "etbud21" key would be ignored.
	    cbbud20.setChecked(spbud.getBoolean("cbbud20", false));
	    etbud20.setText(spbud.getString("etbud20", ""));

    }

    @Override
    public void onPause() {
    	// Runs each time the screen loses the foreground, so the list is saved before another
    	// screen, or the next onResume, reads it.
    	super.onPause();

        // The file name and mode must match onResume, or the next resume would show the defaults,
        // unchecked and empty, instead of these values.
        SharedPreferences spbud = getSharedPreferences("budlist", MODE_PRIVATE);
        // All forty values are staged in this one editor and written together by the commit at the
        // end, so readers never see half a list.
        Editor ed = spbud.edit();

        ed.putBoolean("cbbud1", cbbud1.isChecked());
        // Leading and trailing spaces are dropped on save; for example "  XYZ " is stored as
        // "XYZ", and a field holding only spaces is stored as "".
        ed.putString("etbud1", etbud1.getText().toString().trim());

        ed.putBoolean("cbbud2", cbbud2.isChecked());
        ed.putString("etbud2", etbud2.getText().toString().trim());

        ed.putBoolean("cbbud3", cbbud3.isChecked());
        ed.putString("etbud3", etbud3.getText().toString().trim());

        ed.putBoolean("cbbud4", cbbud4.isChecked());
        ed.putString("etbud4", etbud4.getText().toString().trim());

        ed.putBoolean("cbbud5", cbbud5.isChecked());
        ed.putString("etbud5", etbud5.getText().toString().trim());

        ed.putBoolean("cbbud6", cbbud6.isChecked());
        ed.putString("etbud6", etbud6.getText().toString().trim());

        ed.putBoolean("cbbud7", cbbud7.isChecked());
        ed.putString("etbud7", etbud7.getText().toString().trim());

        ed.putBoolean("cbbud8", cbbud8.isChecked());
        ed.putString("etbud8", etbud8.getText().toString().trim());

        ed.putBoolean("cbbud9", cbbud9.isChecked());
        ed.putString("etbud9", etbud9.getText().toString().trim());
        
        ed.putBoolean("cbbud10", cbbud10.isChecked());
        ed.putString("etbud10", etbud10.getText().toString().trim());
        
        ed.putBoolean("cbbud11", cbbud11.isChecked());
        ed.putString("etbud11", etbud11.getText().toString().trim());
        
        ed.putBoolean("cbbud12", cbbud12.isChecked());
        ed.putString("etbud12", etbud12.getText().toString().trim());
        
        ed.putBoolean("cbbud13", cbbud13.isChecked());
        ed.putString("etbud13", etbud13.getText().toString().trim());
        
        ed.putBoolean("cbbud14", cbbud14.isChecked());
        ed.putString("etbud14", etbud14.getText().toString().trim());
        
        ed.putBoolean("cbbud15", cbbud15.isChecked());
        ed.putString("etbud15", etbud15.getText().toString().trim());
        
        ed.putBoolean("cbbud16", cbbud16.isChecked());
        ed.putString("etbud16", etbud16.getText().toString().trim());
        
        ed.putBoolean("cbbud17", cbbud17.isChecked());
        ed.putString("etbud17", etbud17.getText().toString().trim());
        
        ed.putBoolean("cbbud18", cbbud18.isChecked());
        ed.putString("etbud18", etbud18.getText().toString().trim());
        
        ed.putBoolean("cbbud19", cbbud19.isChecked());
        ed.putString("etbud19", etbud19.getText().toString().trim());
        
        ed.putBoolean("cbbud20", cbbud20.isChecked());
        ed.putString("etbud20", etbud20.getText().toString().trim());
        
        // commit writes to storage before returning, so the values are on disk by the time onPause
        // finishes.
        ed.commit();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        
    }

    
    // A buddy cannot be checked while its callsign field is empty
    private OnClickListener tap_cbbud = new OnClickListener() {
		// CheckBox toggles its own state before calling this listener. Checking a box whose field
		// is blank therefore shows it checked for a moment, and the matching branch below then
		// clears it again. Unchecking a box only leads to setChecked(false) on a box that is
		// already unchecked.
		@Override
		public void onClick(View v) {

			// v is compared by reference, and && skips the text test whenever v is another row's
			// box, so at most one branch acts per click. The text is trimmed first; for example "
			// " has length 0 and the box is cleared, while " A" has length 1 after trimming and
			// the box stays checked.
			if ((v == cbbud1) && (etbud1.getText().toString().trim().length()==0)) {
				cbbud1.setChecked(false);
			}
			if ((v == cbbud2) && (etbud2.getText().toString().trim().length()==0)) {
				cbbud2.setChecked(false);
			}
			if ((v == cbbud3) && (etbud3.getText().toString().trim().length()==0)) {
				cbbud3.setChecked(false);
			}
			if ((v == cbbud4) && (etbud4.getText().toString().trim().length()==0)) {
				cbbud4.setChecked(false);
			}
			if ((v == cbbud5) && (etbud5.getText().toString().trim().length()==0)) {
				cbbud5.setChecked(false);
			}
			if ((v == cbbud6) && (etbud6.getText().toString().trim().length()==0)) {
				cbbud6.setChecked(false);
			}
			if ((v == cbbud7) && (etbud7.getText().toString().trim().length()==0)) {
				cbbud7.setChecked(false);
			}
			if ((v == cbbud8) && (etbud8.getText().toString().trim().length()==0)) {
				cbbud8.setChecked(false);
			}
			if ((v == cbbud9) && (etbud9.getText().toString().trim().length()==0)) {
				cbbud9.setChecked(false);
			}
			if ((v == cbbud10) && (etbud10.getText().toString().trim().length()==0)) {
				cbbud10.setChecked(false);
			}
			
			// Rows 11 to 20 use the same test. The rule is only enforced on a tap: saved values
			// loaded in onResume are not checked against it.
			if ((v == cbbud11) && (etbud11.getText().toString().trim().length()==0)) {
				cbbud11.setChecked(false);
			}
			if ((v == cbbud12) && (etbud12.getText().toString().trim().length()==0)) {
				cbbud12.setChecked(false);
			}
			if ((v == cbbud13) && (etbud13.getText().toString().trim().length()==0)) {
				cbbud13.setChecked(false);
			}
			if ((v == cbbud14) && (etbud14.getText().toString().trim().length()==0)) {
				cbbud14.setChecked(false);
			}
			if ((v == cbbud15) && (etbud15.getText().toString().trim().length()==0)) {
				cbbud15.setChecked(false);
			}
			if ((v == cbbud16) && (etbud16.getText().toString().trim().length()==0)) {
				cbbud16.setChecked(false);
			}
			if ((v == cbbud17) && (etbud17.getText().toString().trim().length()==0)) {
				cbbud17.setChecked(false);
			}
			if ((v == cbbud18) && (etbud18.getText().toString().trim().length()==0)) {
				cbbud18.setChecked(false);
			}
			if ((v == cbbud19) && (etbud19.getText().toString().trim().length()==0)) {
				cbbud19.setChecked(false);
			}
			if ((v == cbbud20) && (etbud20.getText().toString().trim().length()==0)) {
				cbbud20.setChecked(false);
			}
			
 		}
	};
}
