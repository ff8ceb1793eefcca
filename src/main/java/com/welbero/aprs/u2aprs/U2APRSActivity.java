package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Launcher entry point that starts LocalService or RootActivity according to the "iamservice"
 * preference.
 */
public class U2APRSActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.u2aprs);
		
		// check if run as service
		boolean iamService = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("iamservice", false);
		
		// if service, start service
		if (iamService){
			Intent intent = new Intent(U2APRSActivity.this, LocalService.class);
		    // The "SERVICE" extra tells the started component which mode it runs in.
		    intent.putExtra("SERVICE", true);
			this.startService(intent);
		} else { // start application
			Intent i = new Intent ( this, RootActivity.class);
			i.putExtra("SERVICE", false);
			startActivity(i);
		}
		
		// Finishes at once so this screen stays out of the back stack.
		finish();
	}
}
