/*
 * Lets the user choose a symbol either from a group of preset radio buttons or by typing a custom
 * one. The checked button id and the custom text persist in this activity's private preferences.
 * The symbol in effect is stored as "symbol" in the default shared preferences of
 * RootActivity.activityMyPreference. onResume restores all three values, radioListener updates
 * strSymbol as the selection changes, and onPause writes everything back.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

public class SymbolActivity extends Activity {

	private RelativeRadioGroup rgSymbol;
	private EditText edtUser;
	
	/**
	 * The symbol written on pause: the first two characters of a preset button's label, or the
	 * custom text.
	 */
	private volatile String strSymbol;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    super.onCreate(savedInstanceState);
	    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    this.setContentView(R.layout.symbol);

	    this.rgSymbol = (RelativeRadioGroup) this.findViewById(R.id.radioGroupSymbol); 
	    this.rgSymbol.setOnCheckedChangeListener(radioListener);
	    this.edtUser = (EditText) this.findViewById(R.id.EditTextManualSymbol);
	}
	
	private RelativeRadioGroup.OnCheckedChangeListener radioListener = new RelativeRadioGroup.OnCheckedChangeListener() {
		
		public void onCheckedChanged(RelativeRadioGroup group, int checkedId) {
			// Choosing the custom option takes the field's current text; later edits are picked up
			// in onPause.
			if (checkedId == R.id.radioUserX) {
						SymbolActivity.this.edtUser.setEnabled(true);
						SymbolActivity.this.strSymbol = SymbolActivity.this.edtUser.getText().toString();
					} else {
						SymbolActivity.this.edtUser.setEnabled(false);
						RadioButton rb = (RadioButton) findViewById(checkedId);
						String rbString = rb.getText().toString();
						// Requires a label of at least two characters; a label "ab car" yields
						// "ab".
						SymbolActivity.this.strSymbol = rbString.substring(0, 2);
					}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences sp = this.getPreferences(MODE_PRIVATE); 
		// Defaults to the custom option when nothing has been saved.
		int checkedId = sp.getInt("checkedId", R.id.radioUserX);

		RadioButton radioButton = null;
		// A stored id that no longer matches a RadioButton yields null or a failed cast, and
		// either case leaves the selection untouched.
		try {
			radioButton = (RadioButton) this.findViewById(checkedId);
		} catch (Exception ex) {}
		if (radioButton != null) {
			radioButton.setChecked(true);
		}
		this.edtUser.setEnabled(checkedId == R.id.radioUserX);
		String s = sp.getString("userSymbol", this.getResources().getString(R.string.SYMBOL));
		this.edtUser.setText(s);
		// Until the selection changes, the saved shared value is what onPause writes back, except
		// when the custom option is checked.
		sp = PreferenceManager.getDefaultSharedPreferences(RootActivity.activityMyPreference);
		this.strSymbol = sp.getString("symbol", this.getResources().getString(R.string.SYMBOL));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		SharedPreferences sp = this.getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();  

		editor.putInt("checkedId", this.rgSymbol.getCheckedRadioButtonId());
		String s = this.edtUser.getText().toString();
		editor.putString("userSymbol", s);
		editor.commit();

		editor = PreferenceManager.getDefaultSharedPreferences(RootActivity.activityMyPreference).edit();
		// With the custom option checked, the typed text always becomes the saved symbol.
		if (this.rgSymbol.getCheckedRadioButtonId() == R.id.radioUserX) {
			this.strSymbol = s;
		}
		editor.putString("symbol", this.strSymbol);
		editor.commit();
	}
	
}
