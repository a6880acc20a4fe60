package com.raldedor.athome.fragments;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * Time picker that writes the picked time as "HH:mm" into the view it was given.
 */
public class EventTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

	private TextView mView;

	public EventTimePickerFragment() {
	}

	public EventTimePickerFragment(View v) {
		mView = (TextView) v;
	}

	/** Restored after a rotation, the picker has lost its view, so it is dropped. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mView == null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		return new TimePickerDialog(getActivity(), this, c.get(java.util.Calendar.HOUR_OF_DAY),
				c.get(java.util.Calendar.MINUTE), true);
	}

	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mView.setText(String.format("%02d:%02d", hourOfDay, minute));
	}
}
