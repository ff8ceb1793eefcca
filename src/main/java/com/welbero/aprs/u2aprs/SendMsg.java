/*
 * Presents a screen for entering a recipient and a message, with autocomplete drawn from the
 * history of earlier entries, and hands both back to the calling activity as its result. The two
 * history lists are read from this activity's private preferences under keys "Calls<i>" and
 * "Msgs<i>" in onCreate, updated on send, and written back in onDestroy. AddToList keeps each list
 * free of duplicates, newest last, and capped at MAX_CANDIDATES. A speech-recognition request can
 * fill the message field through onActivityResult. While the screen is open, the music stream is
 * muted if the main activity's mTts exists.
 */
package com.welbero.aprs.u2aprs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendMsg extends Activity {

	private Button btnSend, btnCancel, btnClearHistory;
	private ImageButton btnVoice;
	final int REQUEST_CODE_VOICE = 1;
	AutoCompleteTextView edtRecipent, edtMsg;
	/**
	 * Back the two autocomplete adapters; ordered oldest first and newest last, with at most
	 * MAX_CANDIDATES entries and no repeated strings.
	 */
	private List<String> listCalls, listMsgs;
	private ArrayAdapter<String> adapterCalls, adapterMsgs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sendmsg);
		// Published in a static field so the clear-history dialog can use it as its context;
		// onDestroy clears it only if it still points here.
		RootActivity.activitySendMsg = this;
		
		this.edtRecipent = (AutoCompleteTextView) this
				.findViewById(R.id.EditTextRecipent);
		this.edtRecipent.setSingleLine(true);
		this.edtMsg = (AutoCompleteTextView) this
				.findViewById(R.id.EditTextMsg);
		this.edtMsg.setSingleLine(true);

		this.btnClearHistory = (Button) this.findViewById(R.id.ButtonClearHistory);
		this.btnClearHistory.setOnClickListener(clickClearHistory);
		
		this.listCalls = new ArrayList<String>();
		this.listMsgs = new ArrayList<String>();
		this.adapterCalls = new ArrayAdapter<String>(this,
				R.layout.list_message, this.listCalls);
		this.adapterMsgs = new ArrayAdapter<String>(this, R.layout.list_message,
				this.listMsgs);
		this.edtRecipent.setAdapter(this.adapterCalls);
		this.edtMsg.setAdapter(this.adapterMsgs);
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		// Reads one preference slot per index; a missing key yields the default "JA" or "GM". With
		// empty preferences, the 20 copies of "JA" collapse to one entry because AddToList removes
		// equal entries before appending. Recipients are uppercased, messages are not.
		for (int i = 0; i < this.MAX_CANDIDATES; i++) {
			String s = sp.getString("Calls" + i, "JA").toUpperCase();
			this.AddToList(this.listCalls, s, this.MAX_CANDIDATES);
			s = sp.getString("Msgs" + i, "GM");
			this.AddToList(this.listMsgs, s, this.MAX_CANDIDATES);
		}
		this.RemoveListDup(this.listCalls);
		this.RemoveListDup(this.listMsgs);

		this.btnSend = (Button) this.findViewById(R.id.ButtonSendMsg);
		this.btnSend.setOnClickListener(this.SendClicked);

		this.btnCancel = (Button) this.findViewById(R.id.ButtonCancelMsg);
		this.btnCancel.setOnClickListener(this.CancelClicked);
		
		this.btnVoice = (ImageButton) this.findViewById(R.id.ButtonVoiceRecog);
	    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.mic);
	    this.btnVoice.setImageBitmap(bitmap);

		Bundle extras = this.getIntent().getExtras();
		
		if (extras != null) {
			String t = extras.getString("Recipent");
			if (t != "") {
				this.edtRecipent.setText(t);
			}
			// A "Voice" extra containing "No" anywhere disables the microphone button.
			String voice = extras.getString("Voice");
			int x = voice.indexOf("No");
			if (x >= 0) {
				this.btnVoice.setEnabled(false);
			}
		}
		
		PackageManager pm = getPackageManager();
		 // The voice button gets a click handler only when at least one installed activity answers
		 // the speech-recognition intent; otherwise it is disabled.
		 List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		 if (activities.size() != 0) {
		    this.btnVoice.setOnClickListener(this.VoiceClicked);
		 } else {
			 this.btnVoice.setEnabled(false);
		 }
		 // Muted here and unmuted in onDestroy under the same mTts check.
		 if (RootActivity.activityMain.mTts != null) {
			 AudioManager audio = (AudioManager)this.getSystemService(AUDIO_SERVICE);
			 audio.setStreamMute(AudioManager.STREAM_MUSIC, true);
		 }
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (RootActivity.activitySendMsg == this) RootActivity.activitySendMsg = null;
		if (RootActivity.activityMain.mTts != null) {
			 AudioManager audio = (AudioManager)this.getSystemService(AUDIO_SERVICE);
			 audio.setStreamMute(AudioManager.STREAM_MUSIC, false);
		 }
		// Writes entries 0..size-1 only; keys at higher indices from an earlier, longer list are
		// not removed here.
		SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		for (int i = 0; i < this.listCalls.size(); i++) {
			ed.putString("Calls" + i, this.listCalls.get(i));
		}
		for (int i = 0; i < this.listMsgs.size(); i++) {
			ed.putString("Msgs" + i, this.listMsgs.get(i));
		}
		ed.commit();
	}

	/**
	 * Copies the list, clears it, then re-adds each entry through AddToList. For example, [A,B,A]
	 * becomes [A], then [A,B], then [B,A], keeping each string at its last position.
	 */
	private void RemoveListDup(List<String> list) {
		List<String> copy = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			copy.add(list.get(i));
		}
		list.clear();
		for (int i = 0; i < copy.size(); i++) {
			this.AddToList(list, copy.get(i), this.MAX_CANDIDATES);
		}
	}

	/**
	 * Moves word to the end by first removing every equal entry, then drops entries from the front
	 * until size is at most n. With n=20 and 20 distinct entries, adding a new word evicts index
	 * 0.
	 */
	private void AddToList(List<String> list, String word, int n) {
		this.RemoveFromList(list, word);
		list.add(word);
		while (list.size() > n) {
			list.remove(0);
		}
	}

	/**
	 * Rescans from the start after each removal until no element equals word, so all occurrences
	 * go; the match is case-sensitive.
	 */
	private void RemoveFromList(List<String> list, String word) {
		while (true) {
			int x = -1;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).equals(word) == true) {
					x = i;
					break;
				}
			}
			if (x < 0) {
				break;
			}
			list.remove(x);
		}
	}

	/**
	 * Size limit for each history list, and the number of preference slots read in onCreate.
	 */
	final int MAX_CANDIDATES = 20;
	private OnClickListener SendClicked = new View.OnClickListener() {
		public void onClick(View v) {
			Intent event = new Intent();

			// The result extras carry the untrimmed text, while the history stores trimmed copies;
			// the history reaches preferences only in onDestroy.
			event.putExtra("Recipent", edtRecipent.getText().toString());
			event.putExtra("Msg", edtMsg.getText().toString());

			AddToList(listCalls, edtRecipent.getText().toString().trim(),
					MAX_CANDIDATES);
			AddToList(listMsgs, edtMsg.getText().toString().trim(),
					MAX_CANDIDATES);

			// The result must be set before finish for the caller to receive RESULT_OK and the
			// extras.
			SendMsg.this.setResult(RESULT_OK, event);
			finish();
		}
	};

	private OnClickListener CancelClicked = new View.OnClickListener() {
		public void onClick(View v) {
			Intent event = new Intent();
			// Cancelling returns an empty intent and leaves the history unchanged.
			SendMsg.this.setResult(RESULT_CANCELED, event);
			finish();
		}
	};

	private OnClickListener VoiceClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Asks for free-form US English recognition; the answer arrives in onActivityResult
			// under REQUEST_CODE_VOICE.
			Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");

			i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

			i.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak message");

			startActivityForResult(i, REQUEST_CODE_VOICE);
		}
	};
	
	 private OnClickListener clickClearHistory = new View.OnClickListener() {

		    public void onClick(View vw) {
		    	// Asks for confirmation; "No" does nothing.
		    	new AlertDialog.Builder(RootActivity.activitySendMsg)
			    .setTitle("")
			    .setMessage(
			    		SendMsg.this.getResources().getString(R.string.CLEAR_HISTORY) + "?")
			    .setPositiveButton(
			    		"Yes",
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,
							int which) {
						SendMsg.this.cleanList();
						// New adapters over the emptied lists are attached to both fields.
						SendMsg.this.adapterCalls = new ArrayAdapter<String>(RootActivity.activitySendMsg,
								R.layout.list_message, SendMsg.this.listCalls);
						SendMsg.this.adapterMsgs = new ArrayAdapter<String>(RootActivity.activitySendMsg, R.layout.list_message,
								SendMsg.this.listMsgs);
						SendMsg.this.edtRecipent.setAdapter(SendMsg.this.adapterCalls);
						SendMsg.this.edtMsg.setAdapter(SendMsg.this.adapterMsgs);
						SharedPreferences sp = SendMsg.this.getPreferences(Context.MODE_PRIVATE);
						SharedPreferences.Editor ed = sp.edit();
						// Removes every key in this activity's private preferences, not only the
						// Calls and Msgs slots.
						Map<String, ?> keys = sp.getAll();
					    if(keys.size()>0) {
					        for(Map.Entry<String,?> entry : keys.entrySet()) {
					        	String key = entry.getKey();
					        	ed.remove(key);
					        }
					    }						
						ed.commit();
					    }
					})
			    .setNegativeButton("No",
					new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog,
							int which) {
					    }
					}).show();
		    }
	    };

	    /**
	     * Empties the lists directly without notifying their adapters; the dialog sets new
	     * adapters afterwards.
	     */
	    private void cleanList()
	    {
	    	this.listCalls.clear();
	    	this.listMsgs.clear();
	    }
	    
	    @Override
		 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		     // The first recognition hypothesis replaces the message text.
		     if (requestCode == REQUEST_CODE_VOICE && resultCode == RESULT_OK)   {
		            ArrayList<String> strlist = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		            edtMsg.setText(strlist.get(0));
		     }
		     super.onActivityResult(requestCode, resultCode, data);
		 }

}
