/*
 * Lists the phone numbers or email addresses of one imported card. Each row shows a numbered
 * label, the value's string form and a close button that removes that entry from the adapter.
 */
package com.raldedor.athome.data.adapters.importcards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.raldedor.athome.R;
import com.raldedor.athome.data.NativeContact1;

import java.util.List;

/**
 * Applies card information (phone and email) from imported cards to layouts
 */
public class DetailAdapter extends ArrayAdapter<NativeContact1.NativeContactData> {

	private int mLayoutResourceId;
	private String mLabel;
	
	public DetailAdapter(Context context, int textViewResourceId,
			List<NativeContact1.NativeContactData> objects, String label) {
		super(context, textViewResourceId, objects);
		this.mLayoutResourceId = textViewResourceId;
		this.mLabel = label;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		final DetailAdapter adapter = this;
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Initial load of layout
		if (v == null) {
			v = vi.inflate(this.mLayoutResourceId, null);
		}

		// Display numbered label and phone or email value
		TextView label = (TextView) v.findViewById(R.id.detailLabel);
		TextView value = (TextView) v.findViewById(R.id.detailValue);

		Button deleteButton = (Button) v.findViewById(R.id.buttonClose);
		// The tag is reset on every bind, so a recycled row's button removes the entry it now
		// shows, not the one it showed before.
		deleteButton.setTag(position);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adapter.remove(adapter.getItem((Integer)v.getTag()));
				adapter.notifyDataSetChanged();
			}
		});
		// Numbering starts at 1: with label "Phone", position 0 shows "Phone 1:". After a removal,
		// the remaining rows renumber on the next bind.
		label.setText(this.mLabel + " " + (position+1) + ":");
		value.setText(this.getItem(position).toString());

		return v;

	}

}
