/*
 * Runs the APRS messaging screen. It lists sent and received message lines, opens SendMsg to
 * compose a message, and resends each outgoing message until it is acknowledged or its repeats run
 * out. A composed message comes back through onActivityResult. There ComposeMessage formats it,
 * and it is queued in MessageQueue as a QueueCell with a fresh ack number. A background sender
 * thread calls CheckSend once a second, which writes due cells to the shared output stream through
 * SendIt. CheckRemove drops the cell whose ack number it is given. Rows produced on the sender
 * thread reach the list through AddItemThread, which posts them to the UI thread.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ListView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class MessageActivity extends Activity {
	
	// Msg repeat
	
	private static final int MESSAGE_REPEAT_COUNT = 5; // times
	/**
	 * Five sends spaced about a minute apart, at roughly 0, 60, 120, 180 and 240 seconds, unless
	 * CheckRemove drops the cell first.
	 */
	private static final int MESSAGE_REPEAT_INTERVAL = 60000; //ms
	/**
	 * Period of the sender loop, so a due cell waits at most about one second before it goes out.
	 */
	private static final int CHECK_INTERVAL = 1000;	// ms
	
	/**
	 * A null runnerT tells startThreadSender that no sender exists yet; stopThreadSender sets it
	 * back to null before interrupting.
	 */
	private volatile Thread runnerT = null;
	/**
	 * Both handlers are built while the activity is constructed on the main thread, so their
	 * Runnables run on the UI thread: handlerT carries stream writes and handlerS carries new list
	 * rows.
	 */
	private volatile Handler handlerT = new Handler();
	private volatile Handler handlerS = new Handler();
	private boolean IsThreadSenderRunning = false;
	
	/**
	 * Next ack number to assign; onCreate seeds it and onActivityResult increments it once per
	 * queued message.
	 */
	private int GlobalAcknum;
	
	private static final int REQUEST_SENDMSG = 24;
	private static final int MAX_MESSAGES = 100;
	
	private List<ListItem> list;
	private ListItemAdapter adapter;
	private ListView lv;

	private ImageButton btnComposeMail;
	private ImageButton btnClear;
	
	private Random rand;

	private boolean LetsTerminate;
	
	private boolean IsVoicerecognition;
	
	/**
	 * Opens SendMsg with an empty recipient; the Voice extra follows the preference that ReadPref
	 * loads in onResume.
	 */
	private View.OnClickListener btnComposeMailClicked = new View.OnClickListener() {
		
		public void onClick(View view) {
			Intent intent = new Intent(RootActivity.activityMessage, SendMsg.class);
			intent.putExtra("Recipent", "");
			if(IsVoicerecognition)
				intent.putExtra("Voice", "Yes");
			else
				intent.putExtra("Voice", "No");
			startActivityForResult(intent, REQUEST_SENDMSG);		
		}
	};

	private View.OnClickListener btnClearClicked = new View.OnClickListener() {
		
		public void onClick(View arg0) {
			new AlertDialog.Builder(RootActivity.activityMessage)
					.setTitle("")
					.setMessage(getResources().getString(R.string.MessageAllClear))
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						
						// Clearing the queue under the activity lock also cancels all pending
						// repeats, because CheckSend and CheckRemove take the same lock.
						public void onClick(DialogInterface dialog, int which) {
							RootActivity.activityMain.strMessageFrom = "";
							RootActivity.activityMain.strBudFrom = "";
							RootActivity.activityMain.clearNotificationIcon();
							synchronized (MessageActivity.this) {
								MessageQueue.clear();
							}
							list.clear();
							adapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton("No", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
		}
	};

	//------ Message queue cell
	public class QueueCell {
		/**
		 * Acknum is the number sent after '{' and matched by CheckRemove; Repcount counts sends
		 * left, Firetime is the next send time in epoch milliseconds, and Recipent and messageBody
		 * only feed the list row.
		 */
		int Acknum;
		String Message;
		int Repcount;
		long Firetime;
		String Recipent;
		String messageBody;
	}

	private List<QueueCell> MessageQueue;
	private QueueCell qc;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        
        RootActivity.activityMessage = this;
        
        LetsTerminate = false;
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        rand = new Random(System.currentTimeMillis());
        // nextInt(99) yields 0 to 98, so the first ack number is 1 to 99.
        GlobalAcknum = rand.nextInt(99) +1; 
        
        btnComposeMail = (ImageButton)findViewById(R.id.ButtonComposeMail);
		btnComposeMail.setOnClickListener(btnComposeMailClicked);
		
		btnClear = (ImageButton)findViewById(R.id.ButtonClear);
		btnClear.setOnClickListener(btnClearClicked);
        
		list = new ArrayList<ListItem>();
		// The adapter is built over the same list, so rows that AddItem appends show up after
		// notifyDataSetChanged.
		adapter = new ListItemAdapter(this, 0, list);
		ListView listView = (ListView)findViewById(R.id.ListViewMain);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(ListClicked);
		listView.setOnItemLongClickListener(ListLongClicked);
		lv = listView;
		
        MessageQueue = new ArrayList<QueueCell>();
        
		// This sets IsThreadSenderRunning to true before onResume runs, so onResume does not start
		// a second sender.
		startThreadSender();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	ReadPref();
    	
		// The flag is false only after the loop has ended, so a new thread is built from a cleared
		// runnerT.
		if(!IsThreadSenderRunning) {
			runnerT = null;
			startThreadSender();
		}
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// LetsTerminate is set before the interrupt, so the sender wakes from its sleep, sees the
    	// flag and leaves its loop.
    	LetsTerminate = true;
    	stopThreadSender();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.menu, menu);
    	return(super.onCreateOptionsMenu(menu));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()) {
    	case R.id.setup:
    		Intent intent = new Intent(this, MyPreferenceActivity.class);
    		intent.putExtra("IsFirstCall", false);
    		// The result is handled in onActivityResult, which calls RecyclePreference.
    		startActivityForResult(intent, RootActivity.activityMain.MY_PREFERENCE_CODE);
    		break;
    	case R.id.quit:
    		RootActivity.activityMain.Finisher();
    		break;
    	}
    	return(super.onOptionsItemSelected(item));
    }
    
    private OnItemClickListener ListClicked = new OnItemClickListener() {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ListView listView = (ListView)parent;
			ListItem item = (ListItem)listView.getItemAtPosition(position);

			// Takes the third space-separated word, e.g. "[12:00:00] From AAA to BBB" yields
			// "AAA".
			if((item.callsign.contains("From")) && (item.callsign.contains("to"))) {
				String x = item.callsign;
				int p;
				p = x.indexOf(' ');
				x = x.substring(p+1);
				x = x.substring(x.indexOf(' ')+1);
				p = x.indexOf(' ');
				x = x.substring(0, p);
				Intent intent = new Intent(RootActivity.activityMessage, SendMsg.class);
				intent.putExtra("Recipent", x);
				if(IsVoicerecognition)
					intent.putExtra("Voice", "Yes");
				else
					intent.putExtra("Voice", "No");
				startActivityForResult(intent, REQUEST_SENDMSG);
			} else
			
			if(item.callsign.contains("Friend")) {
				// For a Friend row the station is the text before '>' in the message, e.g.
				// "AAA>XYZ" yields "AAA".
				String x = item.message.substring(0, item.message.indexOf('>'));
				Intent intent = new Intent(RootActivity.activityMessage, SendMsg.class);
				intent.putExtra("Recipent", x);
				if(IsVoicerecognition)
					intent.putExtra("Voice", "Yes");
				else
					intent.putExtra("Voice", "No");
				startActivityForResult(intent, REQUEST_SENDMSG);
			} else
			
			if((item.callsign.contains("ACK received")) || (item.callsign.contains("rejected"))) {
				// The fifth space-separated word of the row header is used as the recipient.
				String[] x = item.callsign.split(" ");
				if(x.length >= 5) {
					Intent intent = new Intent(RootActivity.activityMessage, SendMsg.class);
					intent.putExtra("Recipent", x[4]);
					if(IsVoicerecognition)
						intent.putExtra("Voice", "Yes");
					else
						intent.putExtra("Voice", "No");
					startActivityForResult(intent, REQUEST_SENDMSG);
				}
			}
		}
	};

    private OnItemLongClickListener ListLongClicked = new OnItemLongClickListener() {

		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			ListView listView = (ListView)parent;
			ListItem item = (ListItem)listView.getItemAtPosition(position);

			String budcall = "";
			
			// Same station extraction as in ListClicked, but here the station is shown on the map
			// tab instead of starting a reply.
			if((item.callsign.contains("From")) && (item.callsign.contains("to"))) {
				String x = item.callsign;
				int p;
				p = x.indexOf(' ');
				x = x.substring(p+1);
				x = x.substring(x.indexOf(' ')+1);
				p = x.indexOf(' ');
				x = x.substring(0, p);
				budcall = x;
			} else
			
			if(item.callsign.contains("Friend")) {
				budcall = item.message;
				budcall = budcall.substring(0, budcall.indexOf('>'));
			} else
			
			if((item.callsign.contains("ACK received")) || (item.callsign.contains("rejected"))) {
				String[] x = item.callsign.split(" ");
				if(x.length >= 5) {
					budcall = x[4];
				}
			}
			
			// A station of one character or less is ignored. When activityFi is null only the tab
			// is switched; dispHim is called only once activityFi is set.
			if(budcall.length() > 1) {
				if(RootActivity.IsAprsfiHidden == false)
				if(RootActivity.activityFi == null) 	// FiActivity instance not yet created
					RootActivity.activityRoot.changeTab(1);
				
				if(RootActivity.IsAprsfiHidden == false)
				if(RootActivity.activityFi != null) {
					RootActivity.activityFi.dispHim(budcall);
					RootActivity.activityRoot.changeTab(1);
				}
			}
			
			return true;
		}
	};

    public void AddItem(String c, String m) {
		ListItem listItem = new ListItem();
		listItem.callsign = c;
		listItem.message = m.trim();
		list.add(listItem);
		
		// Drops the oldest row once more than MAX_MESSAGES are held, so at most 100 rows stay.
		if(adapter.getCount() > MAX_MESSAGES) {
			adapter.remove(list.get(0));
		}
	
		adapter.notifyDataSetChanged();
		// Selecting past the last row scrolls the list to the newest entry.
		lv.setSelection(adapter.getCount());
	}
    
    public void AddItemThread(final String s, final String t) {
		// The sender thread must not touch the ListView, so the row is added later on the UI
		// thread.
		handlerS.post (
				new Runnable() {
					public void run() {
						AddItem(s, t);
					}
				}
		);

	}
    
    protected void ReadPref() {
    	SharedPreferences Prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
    	IsVoicerecognition = Prefs.getBoolean("voice_recognition", false);
    }
    
    /**
     * Builds callsign>program id::ADDRESSEE:text. For example, r "N0CALL" is padded with three
     * spaces to nine characters before the colon.
     */
    public String ComposeMessage(String r, String m) {
    	String s = RootActivity.activityMain.strCallsign.toUpperCase();
		s += ">";
		s += getResources().getString(R.string.MYPROGID)+RootActivity.activityRoot.VERSION_CODE;
		s += "::";
		s += r.toUpperCase();
		// For recipients of nine characters or more the count is zero or negative and StringOfChar
		// returns an empty string.
		s += StringOfChar(' ', 9-r.length());
		s += ":";
		s += m;
		return s;
    }
    
    private String StringOfChar(char c, int i) {
    	String s = "";
    	for(int n=0; n<i; n++)
    		s += c;
    	
    	return s;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reply is queued only with a callsign set, extras present, and a non-blank recipient
		// and text.
		if(requestCode == REQUEST_SENDMSG) {
		if(resultCode == Activity.RESULT_OK) {
			Bundle b = data.getExtras();
			
			if(RootActivity.activityMain.strCallsign == null)
				return;
		
			if(b == null)
				return;
		
			String r = b.getString("Recipent");
			r = r.toUpperCase().trim();
			if(r.length() == 0)
				return;
			
			String m = b.getString("Msg");
			m = m.trim();
			if(m.length() == 0)
				return;
			// The text is cut to its first 67 characters.
			if(m.length() > 67)
				m = m.substring(0, 67);

			QueueCell qc = new QueueCell();
			qc.Acknum = GlobalAcknum++;
			qc.Message = ComposeMessage(r, m);
			qc.Repcount = MESSAGE_REPEAT_COUNT;
			// Firetime set to now makes the cell due on the next sender check.
			qc.Firetime = System.currentTimeMillis();
			qc.Recipent = r;
			qc.messageBody = m;
				
			// Same lock as CheckSend, so a cell is never added while the queue is being rotated.
			synchronized (this) {
				MessageQueue.add(qc);
			}
		}
        } else 
        if(requestCode == RootActivity.activityMain.MY_PREFERENCE_CODE)
			RootActivity.activityMain.RecyclePreference();
	}
    
    public synchronized void startThreadSender() {
    	if(runnerT == null) {
    		runnerT = new Thread() {
    			public void run() {
    				do {
    					// The running thread sets this flag, and so does this method before the
    					// start, so an onResume right after onCreate starts no second sender.
    					IsThreadSenderRunning = true;
    					if(MessageQueue.size() > 0)
    						CheckSend();
    		    		
    					try {
    		    			Thread.sleep(CHECK_INTERVAL);
    		    		} catch(InterruptedException ex) {
    		    		}
    				} while(!LetsTerminate);
    				// Cleared when the loop exits, so onResume can start a fresh sender.
    				IsThreadSenderRunning = false;
    			}
    		};
    		IsThreadSenderRunning = true;
    		runnerT.start();
    	}
    }
    
    public synchronized void stopThreadSender() {
    	if(runnerT != null) {
    		Thread moribund = runnerT;
    		runnerT = null;
    		// The interrupt cuts the one-second sleep short; the loop itself ends only when
    		// LetsTerminate is true.
    		moribund.interrupt();
    	}
    }
    
    /**
     * Runs on the sender thread. It rotates the queue exactly n times, so every cell is looked at
     * once and the order of cells not yet due is kept. Queueing, clearing and CheckRemove take the
     * same lock.
     */
    private synchronized void CheckSend() {
    	int n;
    	
    	n = MessageQueue.size();
    	long now = System.currentTimeMillis();
    	QueueCell qc;
    	for(int i = 0; i<n; i++) {
    		qc = MessageQueue.get(0);
    		MessageQueue.remove(0);
    		if(qc.Firetime <= now) { // Time to send
    			// Appends the ack number after '{', e.g. Acknum 42 gives "...:text{42".
    			final String m = qc.Message+"{"+qc.Acknum+"\r";
    			Calendar calendar = Calendar.getInstance(); // get actual time
    			int hour = calendar.get(Calendar.HOUR_OF_DAY);
    			int minute = calendar.get(Calendar.MINUTE);
    			int second = calendar.get(Calendar.SECOND);
    			String t = String.format("[%02d:%02d:%02d]", hour, minute, second);

    			// Add message entry 
    			String h = t+" Message sent to ";
    			h += qc.Recipent;
    			// Shows the send number: Repcount 5 gives (1/5) and Repcount 1 gives (5/5).
    			h += String.format(" (%d/%d)", 6 - qc.Repcount, MESSAGE_REPEAT_COUNT);
    			AddItemThread(h, qc.messageBody);
    			SendIt(m);
    			qc.Repcount--;
    			// After the fifth send Repcount reaches zero and the cell is not put back.
    			if(qc.Repcount > 0) {
    				// The next send is timed from this check, not from the original queue time.
    				qc.Firetime = now + MESSAGE_REPEAT_INTERVAL;
    				MessageQueue.add(qc);
    			}
    		} else {
    			MessageQueue.add(qc);
    		}
    	}
    }
    
    public synchronized void CheckRemove(String num) {
    	String x;
    	int a;
    	
    	// A non-numeric ack is ignored and the queue stays unchanged.
    	x = num.trim();
    	try {
    		a = Integer.parseInt(x);
		} catch (NumberFormatException e) {
			return;
		}
		
		int n = MessageQueue.size();
    	for(int i = 0; i<n; i++) {
    		qc = MessageQueue.get(0);
    		MessageQueue.remove(0);
    		// Every cell with a matching ack number is dropped; all other cells keep their order.
    		if(qc.Acknum != a) {
    			MessageQueue.add(qc);
    		}
    	}
    }

    private void SendIt(final String m) {
		handlerT.post (
				new Runnable() {
				// trim removes the '\r' that CheckSend appended, and exactly one '\r' is added
				// back before UTF-8 encoding.
				private String mm = m.trim() + "\r";
					public void run() {
						// With no stream nothing is written, yet CheckSend has already counted the
						// repeat.
						if(RootActivity.activityMain.outputStream != null) {
							try {
								byte[] w = mm.getBytes("UTF8");
								RootActivity.activityMain.outputStream.write(w);
								RootActivity.activityMain.outputStream.flush();
							} catch(UnsupportedEncodingException e) {
							} catch(IOException e) {
							}
						}
					}
				}
		);
	}
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    boolean ret;
	
	    ret = true;
	    // The Back press is consumed and replaced by a quit confirmation; all other key events go
	    // to the default handling.
	    if((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

	    	alertDialogBuilder.setTitle(getResources().getString(R.string.QUITU2APRS));
	    	alertDialogBuilder.setMessage(getResources().getString(R.string.AREYOUSURE));
	    	alertDialogBuilder.setPositiveButton(getResources().getString(R.string.YES), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			RootActivity.activityMain.Finisher();
	    		}
	    	});
	    	alertDialogBuilder.setNegativeButton(getResources().getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    		}
	    	});
	    	alertDialogBuilder.setCancelable(true);
	    	AlertDialog alertDialog = alertDialogBuilder.create();
	    	alertDialog.show();
	    } else {
	    	ret = super.dispatchKeyEvent(event);
	
	    }
	    return ret;
	}
}
