/*
 * Activity whose button opens the system location settings. When the user comes back from that
 * screen, it stops the app's service if one is running and closes itself. On creation it stores
 * itself in RootActivity.activityNoMain so other code can reach it.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

public class NoMainActivity extends Activity {

    private Button btnCallSetup;
    
    private static final int QUIT_CODE = 100;
 
    @Override
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.nomain);
        
        RootActivity.activityNoMain = this;

        btnCallSetup = ( Button )findViewById( R.id.ButtonCallSetup );
        btnCallSetup.setOnClickListener( GoLocationSettings );
    }
 
    
    
    private View.OnClickListener GoLocationSettings = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            launchRadioGpsOptions();
        }
    };     

    /**
     * Any running service whose class name contains the package string counts, so this is true for
     * any service of this package, not only LocalService.
     */
    public boolean IsMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ( service.service.getClassName().contains( "com.welbero.aprs.u2aprs" ) ) {
                return true;
            }
        }
        return false;
    }    
    
    public void startMyService() {
        startService( new Intent( this, com.welbero.aprs.u2aprs.LocalService.class ) );
    }

    public void stopMyService() {
        stopService( new Intent( this, com.welbero.aprs.u2aprs.LocalService.class ) );
    }
        
    private void launchRadioGpsOptions()
    {
        // The action selects the location settings screen.
        Intent sendIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
        startActivityForResult( sendIntent, QUIT_CODE );
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent 
    ) { 
        // Only QUIT_CODE is handled and resultCode is ignored, so the service is stopped and the
        // activity finishes however the settings screen was left.
        switch( requestCode ) 
        {
        case QUIT_CODE:
            if ( IsMyServiceRunning() ) {
                stopMyService();
            }        
            finish();
        }
    }
}
