/*
 * Builds the app's tab container. onCreate reads the "hideaprsfi" preference and the package
 * version, then checks the GPS and network location providers. If neither is enabled it adds a
 * single fallback tab; otherwise it adds main, optional aprs.fi, message and AFSK tabs. Static
 * fields give other code access to this root, the child activities and shared flags, and the title
 * setters depend on the tab order chosen here. onDestroy may clear the cache directory, then
 * cancels notifications and stops the background service.
 */
package com.welbero.aprs.u2aprs;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

/*
 * RootActivity
 * Hosts the tabHost and holds various information
 */
public class RootActivity extends TabActivity {

	/**
	 * Final switches fixed at build time; changing one means rebuilding.
	 */
	public static final boolean IsTraceView = false;
	public static final boolean IsDebugMode = false;

	public static final boolean USE_LOCAL_SERVER = false;
	public static final String LOCAL_SERVER_ADDRESS = "203.0.113.10";
	
	public static final boolean CONNECT_TO_SERVER = true;
	public static final boolean SEND_BEACON = true;
	public static final boolean INITIALIZE_TEXT_SIZE = false;
	public static final boolean GPS_STATUS_ALWAYS_OK = false;
	
	/**
	 * Mutable statics shared through the class rather than an instance; IsAprsfiHidden is reloaded
	 * from preferences on every onCreate and decides tab positions.
	 */
	public static boolean IsManualPosition = false;
	public static boolean IsAprsfiHidden = false;
	public static boolean IsKeepScreenOn = false;

	/**
	 * Static handles to live activities, all cleared in onCreate so none keeps pointing at an
	 * activity from an earlier root instance.
	 */
	public static RootActivity activityRoot = null;
	public static MainActivity activityMain = null;
	public static FiActivity activityFi = null;
	public static MessageActivity activityMessage = null;
	public static SendMsg activitySendMsg = null;
	public static MyPreferenceActivity activityMyPreference = null;
	public static AfskActivity activityAfsk = null;
	public static NoMainActivity activityNoMain = null; //used when neither gps nor radio is enabled
	
	/**
	 * Both stay null if the package lookup in onCreate fails.
	 */
	public String VERSION_CODE;
	public String VERSION_NAME;
	
	/**
	 * specFi and specMessage stay null when their tab is not added, which the title setters use as
	 * their guard.
	 */
	public TabHost tabHost = null;
	public TabSpec specMain = null;
	public TabSpec specFi = null;
	public TabSpec specMessage = null;
	public TabSpec specAfsk = null;
	private TabSpec specNoMain = null;

	/**
	 * Divisor for the tab height relative to screen height.
	 */
	private final static int TAB_HEIGHT_DIV = 11;
	 
	public String strGpsNotEnabled;
	public String strRadioNotEnabled;
	
    /**
     * Assigned in onCreate and required by IsDeviceGpsEnabled and IsDeviceRadioEnabled, so those
     * must not run before it is set.
     */
    private LocationManager manager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);

		activityRoot = this;
		activityMain = null;
		activityFi = null;
		activityMessage = null;
		activitySendMsg = null;
		activityMyPreference = null;
		activityNoMain = null;
		activityAfsk = null;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		IsAprsfiHidden = sp.getBoolean("hideaprsfi",false);

		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(),PackageManager.GET_META_DATA);
			// Formats the integer version code as text, for example 12 becomes "12".
			VERSION_CODE = String.format("%d", packageInfo.versionCode);
			VERSION_NAME = packageInfo.versionName;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		strGpsNotEnabled = this.getResources().getString(R.string.GpsNotEnabled);
		strRadioNotEnabled = this.getResources().getString(R.string.RadioNotEnabled);

		// Must be assigned before the provider checks just below.
		manager = (LocationManager) getSystemService(LOCATION_SERVICE);

		tabHost = getTabHost();
		
//		Start with NoMainActivity if neither gps nor radio is enabled
		if (!IsDeviceGpsEnabled() && !IsDeviceRadioEnabled()) {
			Intent intentNoMain = new Intent().setClass(this, NoMainActivity.class);
			specNoMain = tabHost.newTabSpec("nomain").setIndicator(this.getResources().getString(R.string.TabNoMain)).setContent(intentNoMain);
			tabHost.addTab(specNoMain);
		} else {
			//Start as a usual case
			Intent intentMain = new Intent().setClass(this, MainActivity.class);
	
			Intent intentS = getIntent();
			String ss;
			// The "SERVICE" extra only switches each tab label between its service and normal
			// text.
			boolean IsService = intentS.getBooleanExtra("SERVICE",false);
			if (IsService) {
				ss=this.getResources().getString(R.string.TabMainService); 
			} else {
				ss=this.getResources().getString(R.string.TabMain); 
			}		
			specMain = tabHost.newTabSpec("main").setIndicator(ss).setContent(intentMain);
			tabHost.addTab(specMain);
			
			// When hidden, no fi tab exists, so message and AFSK move one position left.
			if (!IsAprsfiHidden) {
				Intent intentFi = new Intent().setClass(this, FiActivity.class);
				if (IsService) {
					ss=this.getResources().getString(R.string.TabFiService); 
				} else {
					ss=this.getResources().getString(R.string.TabFi); 
				}		

				specFi = tabHost.newTabSpec("fi").setIndicator(ss).setContent(intentFi);
				tabHost.addTab(specFi);
			}
			
			Intent intentMessage = new Intent().setClass(this, MessageActivity.class);
			if (IsService) {
				ss=this.getResources().getString(R.string.TabMessageService); 
			} else {
				ss=this.getResources().getString(R.string.TabMessage); 
			}		
			
			specMessage = tabHost.newTabSpec("message").setIndicator(ss).setContent(intentMessage);
			tabHost.addTab(specMessage);

			Intent intentAfsk = new Intent().setClass(this, AfskActivity.class);
			if (IsService) {
				ss=this.getResources().getString(R.string.TabAfskService); 
			} else {
				ss=this.getResources().getString(R.string.TabAfsk); 
			}		
			
			specAfsk = tabHost.newTabSpec("afsk").setIndicator(ss).setContent(intentAfsk);
			tabHost.addTab(specAfsk);
			
			//increase tabhost height before starting
			WindowManager windowmanager = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display disp = windowmanager.getDefaultDisplay();
			// Integer division, for example an 800 pixel display gives 800 / 11 = 72 pixels per
			// tab.
			int tab_height = disp.getHeight() / TAB_HEIGHT_DIV;
			tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = tab_height;
			tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = tab_height;
			tabHost.getTabWidget().getChildAt(2).getLayoutParams().height = tab_height;
			// Index 3 exists only when four tabs were added; with the aprs.fi tab hidden there are
			// just indices 0 to 2.
			if (!IsAprsfiHidden) {
				tabHost.getTabWidget().getChildAt(3).getLayoutParams().height = tab_height;
			}
	
			//this is needed to make tab-height bigger  いまいちわけわからんが。
			try {
				Thread.sleep(1);
				if (!IsAprsfiHidden) {
					// Both branches select the message tab and then the AFSK tab, which are
					// indices 2 and 3 with aprs.fi shown or 1 and 2 without it, before returning
					// to main.
					tabHost.setCurrentTab(2);
				} else {
					tabHost.setCurrentTab(1);
				}
				Thread.sleep(1);
				if (!IsAprsfiHidden) {
					tabHost.setCurrentTab(3);
				} else {
					tabHost.setCurrentTab(2);
				}
				Thread.sleep(1);
			} catch (InterruptedException e) {}
			// Runs even if a sleep is interrupted, so the main tab is always the one shown at the
			// end.
			tabHost.setCurrentTab(0);
		} 
	} 

	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onResume() {
	  super.onResume();
	}
	  
	@Override
	public void onPause() {
	  super.onPause();
	}
	  
	@Override
	public void onStop() {
	  super.onStop();
	}
	 
	@Override
	public void onDestroy() {
	  super.onDestroy();
	   
	  //Delete Cache
	  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
	  // Off unless the "clearcache" preference is set.
	  boolean clearCache = sp.getBoolean("clearcache",false);
	  if (clearCache) {
	    File dir;
	    String strCacheDir;
	    try {
	      strCacheDir = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(),0).applicationInfo.dataDir;
	    } catch (NameNotFoundException e) {
	      e.printStackTrace();
	      // Returning here also skips the notification and service steps below.
	      return;
	    }
	    dir = new File(strCacheDir + "/cache");
		if (dir.exists()) {
			try {
		          delete(dir);
			} catch (IOException e) {
			  e.printStackTrace();
			}		     	     
		}
	  }

	  //Remove Notification
	  NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	  nm.cancelAll();
	  
	  //Stop Service
	  if (IsMyServiceRunning()) stopMyService();
	   
	}
	
	public void changeTab(int no) {
		 // Ignored when no tab host exists yet.
		 if ( tabHost != null ) tabHost.setCurrentTab(no); 		 
	}
	
	public void setMessageTabTitle(String ss) {
		if ((tabHost!=null)&&(specMessage!=null)) {
			//the message tab moves one place left when the aprs.fi tab is hidden
			int index = IsAprsfiHidden ? 1 : 2;
			TextView tv = (TextView)tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);
			tv.setText(ss);
		}
	}

	public void setFiTabTitle(String ss) {
		if ((tabHost!=null)&&(specFi!=null)) {
			// Index 1 is the fi tab whenever specFi is set, since fi is only added right after
			// main.
			TextView tv = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
			tv.setText(ss);
		}
	}
	
	public boolean IsDeviceGpsEnabled() {
        // Asks only whether the provider is enabled in settings, not whether a fix is available.
        return (manager.isProviderEnabled(LocationManager.GPS_PROVIDER));    	
    }
	
	public boolean IsDeviceRadioEnabled() {
        return (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));    	
    }
	
	public boolean IsMyServiceRunning() {
		   ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		    // Integer.MAX_VALUE asks for every running service, and any class name containing this
		    // package name counts as a match.
		    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if (service.service.getClassName().contains("com.welbero.aprs.u2aprs")) {
		            return true;
		        }
		    }
		    return false;
	}
	
	public void startMyService() {
		// Starts LocalService through an explicit intent.
		startService(new Intent(this, LocalService.class));
	}
		
	public void stopMyService() {
		stopService(new Intent(this, LocalService.class));
	}	

	/**
	 * Stops the service before finish, so it does not keep running after the root is gone.
	 */
	public void FinishIt() {
		//stop service
		if (IsMyServiceRunning()) stopMyService();
		//destroy root activity
		finish();
	}
	
	/**
	 * Removes a tree depth first: children are deleted before their directory, and the directory
	 * is removed only if it is empty afterwards. Return values of delete are ignored, so an entry
	 * that cannot be removed is left in place without an error.
	 */
	private void delete(File f) throws IOException {
	    if (f.isDirectory()) {
	      if (f.list().length==0) {
	        f.delete();
	      } else {
	      	  String[] files = f.list();
	      	  for (String temp : files) {
	      	    File fileDelete = new File(f, temp);
	      	    delete(fileDelete);
	      	    }
	    
	      	   //delete the directory once it has become empty
	      	  if (f.list().length==0){
	      	        f.delete();
	      	    }
	      	}
	    	  } else {
	    	    f.delete();
	    	}
	}

}
