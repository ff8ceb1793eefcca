package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Bundle;

/**
 * Has no layout. It clears the pending sender names, switches the root to the Message tab, cancels the
 * notification and finishes at once.
 */
public class NotifyReturnActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        
        RootActivity.activityMain.strBudFrom = "";
        RootActivity.activityMain.strMessageFrom = "";
        RootActivity.activityRoot.changeTab( RootActivity.IsAprsfiHidden ? 1 : 2 );
        
        NotificationManager mNotificationManager = ( NotificationManager ) getSystemService( NOTIFICATION_SERVICE );
        mNotificationManager.cancel( RootActivity.activityMain.NOTIFICATION_ID );
        
        finish();
    }    
}
