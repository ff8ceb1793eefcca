/*
 * Turns each AfskListItem in the backing list into a row view for a list widget. getView inflates
 * a fresh row from R.layout.afsk_list_item on every call, looks up its four TextViews and copies
 * the item's timestamp, callsign, raw data and information into them. The TextView fields are
 * reassigned on each call, so they only refer to the most recently built row.
 */
package com.welbero.aprs.u2aprs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AfskListItemAdapter extends ArrayAdapter<AfskListItem> {
	private LayoutInflater mInflator;

	private TextView txtTimeStamp;
	private TextView txtCallsign;
	private TextView txtRawData;
	private TextView txtInformation;

	public AfskListItemAdapter(Context context,int textViewResourceId, List<AfskListItem> objects) {
		super(context,textViewResourceId,objects);
		mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	AfskListItem item = getItem(position);
        View view = mInflator.inflate(R.layout.afsk_list_item, null);

        txtTimeStamp = (TextView) view.findViewById(R.id.TextViewTimeStamp);
		txtTimeStamp.setText(item.timestamp);
		txtCallsign = (TextView) view.findViewById(R.id.TextViewRxCallsign);
		txtCallsign.setText(item.callsign);
		txtRawData = (TextView) view.findViewById(R.id.TextViewRxRawData);
		txtRawData.setText(item.rawdata);
		txtInformation = (TextView) view.findViewById(R.id.TextViewRxInformation);
		txtInformation.setText(item.information);

		return view;
	}

}
