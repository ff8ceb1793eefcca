/*
 * Turns each ListItem into a row inflated from the list_item layout and fills its callsign and
 * message text views. The callsign colour is chosen by keywords in its text, while the message is
 * always drawn in one light grey.
 */
package com.welbero.aprs.u2aprs;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter<ListItem> {
	private final String colorFriend = "#2BAAAA";
	private final String colorMessage = "#FF1212";
	private final String colorOthers = "#808080";
	private final String colorBody = "#DDDDDD";
	private LayoutInflater mInflator;
	private TextView callsign, message;

	public ListItemAdapter(Context context, int rid, List<ListItem> list) {
		super(context, rid, list);
		mInflator = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = getItem(position);
		// Each call inflates a new row and ignores the passed convertView, so the returned view
		// never comes from recycling.
		convertView = mInflator.inflate(R.layout.list_item, null);
		
		callsign = (TextView)convertView.findViewById(R.id.callsign);
		callsign.setText(item.callsign);
		String ctxt = callsign.getText().toString();
    		// Checked in order: text containing Friend gets the friend colour even if it also
    		// contains ACK; Message, ACK or From gives red; anything else is grey.
    		if (ctxt.contains("Friend")) {
    			callsign.setTextColor(Color.parseColor(colorFriend));
		} else if (ctxt.contains("Message") || 
			   ctxt.contains("ACK") ||
			   ctxt.contains("From")) {
    			callsign.setTextColor(Color.parseColor(colorMessage));
		} else {
    			callsign.setTextColor(Color.parseColor(colorOthers));
		}
		
		message= (TextView)convertView.findViewById(R.id.message);
		message.setText(item.message);
    		message.setTextColor(Color.parseColor(colorBody));
		
		return convertView;
	}
}
