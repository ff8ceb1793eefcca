/*
 * Once created, the service runs in the foreground, and on each start it brings up RootActivity in
 * a new task with a SERVICE extra set to true. Binding returns a LocalBinder whose getService
 * hands back this service instance.
 */
package com.welbero.aprs.u2aprs;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class LocalService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		LocalService getService() {
			return LocalService.this;
		}
	}
	
	@Override
	public void onCreate() {
		startForeground(R.string.app_name, new Notification());
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Intent intentCall = new Intent(this, RootActivity.class);
		// A service has no activity task to start into, so Android requires FLAG_ACTIVITY_NEW_TASK
		// here.
		intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intentCall.putExtra("SERVICE", true);
		startActivity(intentCall);	
	}
	@Override
	public void onDestroy() {}
}
