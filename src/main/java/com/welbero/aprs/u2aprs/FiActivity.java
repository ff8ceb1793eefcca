/*
 * Wraps a WebView showing aprs.fi pages, using a call query built either from
 * RootActivity.activityMain.strCallsign or from a string passed to dispHim. onCreate stores this
 * instance in RootActivity.activityFi, which lets code elsewhere reach it. A MyWebViewClient shows
 * a progress dialog while a page loads. The first resume loads the default page, and the reload
 * button loads it again. The options menu and Back key hand setup and quitting to the main
 * activity, and onDestroy clears the web cache when the "clearcache" preference is set.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

public class FiActivity extends Activity {

	private WebView webView;
	private ImageButton btnAll;
	private Bitmap bitmapMe;
	private Button btnFilter;
	
    private final boolean IsCallTrackAll = false;
    private String strAprsFi;
    /**
     * Stays empty until LoadIt first runs. While it is empty, onResume loads the default page, so
     * later resumes keep whatever page is showing.
     */
    private String lastUrl = "";
    /**
     * True while a progress dialog is showing. MyWebViewClient shares it with dispHim and the
     * reload button, which set it to false so that the next page start opens a new dialog.
     */
    private boolean IsLoadingDisplayed;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	   	setContentView(R.layout.fi);			// Setteng for main activity
	   	// Set before the views are built, so code using the static reference gets this instance as
	   	// soon as onCreate runs.
	   	RootActivity.activityFi = this;
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);         // デバイスの音量制御をメディア音量にする
        
        // Host name used in every URL this class builds.
        strAprsFi = "aprs.fi";
        
	    btnAll = (ImageButton)findViewById(R.id.ButtonAll);
	    // Decoded once here and set again on the button by btnAllClick, so the reload image is not
	    // decoded on every tap.
	    bitmapMe = BitmapFactory.decodeResource(getResources(), R.drawable.reload);
	    btnAll.setImageBitmap(bitmapMe);
		btnAll.setOnClickListener(btnAllClick);

	    btnFilter = (Button)findViewById(R.id.ButtonFilter);
	    btnFilter.setOnClickListener(btnFilterClick);
        

        //フィールドでWebViewの参照を保持
        IsLoadingDisplayed = false;
        webView  = (WebView)findViewById(R.id.webview);
         //Webページの読み込みクライアント
        webView.setWebViewClient(new MyWebViewClient());

        //JavaScriptの使用
        webView.getSettings().setJavaScriptEnabled( true );
        //ズームコントロールを表示する
        webView.getSettings().setSupportZoom( true );
        // Shows the WebView's own zoom buttons; setSupportZoom above is needed for them to work.
        webView.getSettings().setBuiltInZoomControls( true );
        //フォーカスを設定
        webView.setEnabled( true );
        webView.setClickable( true );
        webView.setFocusable( true );
	}

    @Override
	protected void onResume() {
    	super.onResume();
    			
    	if (lastUrl == "") {
	        String url = "http://" + strAprsFi + "/?call=" + RootActivity.activityMain.strCallsign + "&others=1";
	        LoadIt(url);
			btnAll.setEnabled(true);
	    }
    }
    

    @Override
    protected void onDestroy() {
    	super.onDestroy();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false, so the cache is kept unless the preference has been stored as true.
		boolean IsClearCache = prefs.getBoolean("clearcache", false);
		if (IsClearCache) {
			if (webView != null) {
				webView.clearCache(true);
			}
		}
    }
    
    // Web Viewでページ移動を可能に
    public class MyWebViewClient extends WebViewClient {
    	
    	/**
    	 * One dialog per client, replaced on each new page start while the flag is false.
    	 */
    	ProgressDialog ProgDialog;
    	
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	    super.onPageStarted(view, url, favicon);
    	    // A second start while the flag is still true, such as a new navigation before the
    	    // last page finished, keeps the dialog already showing instead of stacking another
    	    // one.
    	    if (IsLoadingDisplayed == false) {
    	    	// A page started while the last one loads (dispHim, reload) replaces its dialog.
    	    	if (ProgDialog != null) ProgDialog.dismiss();
	        	ProgDialog = new ProgressDialog(FiActivity.this);
	        	ProgDialog.setMessage(getResources().getString(R.string.FILOADING));
	        	ProgDialog.setCancelable(true);
	        	ProgDialog.show();
    	    }
        	// Set after the branch, so every start marks the page as loading whether or not it
        	// opened the dialog.
        	IsLoadingDisplayed = true;
    	}
    	
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Dismisses only once per shown dialog; a later finish finds the flag false and does
            // nothing.
            if (IsLoadingDisplayed) {
                ProgDialog.dismiss();
            	IsLoadingDisplayed = false;
            }
        }
    }
    

	public void dispHim(String buds) {
		
		IsLoadingDisplayed = false;
    	String url = "http://" + strAprsFi + "/?call=";
    	url = url + buds;
		url = url + "&others=1";
		LoadIt(url);
		
	}
	

    /**
     * Every load this class starts goes through here, so lastUrl holds the last URL requested from
     * code. Pages reached by links inside the WebView do not change it.
     */
    private void LoadIt(String url) {

        webView.loadUrl(url);
        lastUrl = url;
		    
    }
    
    
    private OnClickListener btnAllClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			IsLoadingDisplayed = false;
			String url = "http://" + strAprsFi + "/?call=" + RootActivity.activityMain.strCallsign + "&others=1";
			
			// Puts the reload image back on the button before starting the same default load that
			// onResume uses.
			btnAll.setImageBitmap(bitmapMe);
			LoadIt(url);
		}
	};
	
    
    private OnClickListener btnFilterClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// フィルターメニューを開く
			webView.loadUrl( "javascript:filt_popup(0)" ); 
		}
	};

	
   // メニュー作成
    @Override
	public boolean onCreateOptionsMenu(Menu menu){
    	getMenuInflater().inflate(R.menu.menu, menu);
    	
    	return super.onCreateOptionsMenu(menu);
	}
    
    //メニューの選択
    public boolean onOptionsItemSelected(MenuItem item){
	   switch(item.getItemId()){
		   case R.id.setup:
			   // IsFirstCall is false because this screen only opens setup from the menu.
			   Intent intent = new Intent(this, MyPreferenceActivity.class);
		   	   intent.putExtra("IsFirstCall", false);
		   	   // The request code comes from the main activity, and onActivityResult matches
		   	   // against the same value.
		   	   startActivityForResult(intent, RootActivity.activityMain.MY_PREFERENCE_CODE);
	           break;
		   case R.id.quit:
			   RootActivity.activityMain.Finisher();
 	           break;
	   }
	   // The superclass result is returned even when one of the items above was handled.
	   return super.onOptionsItemSelected(item);
    }

    // 設定画面からもどったら
    protected void onActivityResult(int requestCode, int resultCode, Intent data){  

	    // The result code and data are ignored, so every return from the setup screen makes the
	    // main activity reapply the preferences.
	    if(requestCode == RootActivity.activityMain.MY_PREFERENCE_CODE) {
	    	RootActivity.activityMain.RecyclePreference();
       } 
    }
    
    
    //イベントのディスパッチ
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // Starts as true, so a Back key-down handled below counts as consumed and never reaches
        // the superclass.
        boolean result = true;
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            	AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(this);
    	  		alertDialogBuilder.setTitle(getResources().getString(R.string.QUITU2APRS));
      	  		alertDialogBuilder.setMessage(getResources().getString(R.string.AREYOUSURE));
      	  		alertDialogBuilder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
      	  			public void onClick(DialogInterface dialog, int which) {

      	  				// Quitting goes through the main activity rather than finishing only this
      	  				// screen.
      	  				RootActivity.activityMain.Finisher();

      	  			}
      	  		} );
      	  		alertDialogBuilder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
      	  			public void onClick(DialogInterface dialog, int which) {
      	  			}
      	  		} );
      	  		// The dialog can also be dismissed with Back or an outside tap, which acts the
      	  		// same as Cancel.
      	  		alertDialogBuilder.setCancelable(true);
      	  		AlertDialog  alertDialog = alertDialogBuilder.create();
      	  		alertDialog.show();
            	
            } else {
                result = super.dispatchKeyEvent( event );
            }
        } else {
            result = super.dispatchKeyEvent( event );
        }
        return result;
    }
}
