/*
 * Receiver that, for any broadcast it gets, tells the main activity held in RootActivity to clear
 * its notification icon.
 */
package com.welbero.aprs.u2aprs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotifyClearReceiver extends BroadcastReceiver {

    public NotifyClearReceiver() {
        
    }
    
    @Override
      public void onReceive(Context context, Intent intent) {
        RootActivity.activityMain.clearNotificationIcon();
    }
    
}
