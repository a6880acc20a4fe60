package com.raldedor.athome.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

/**
 * Date picker that writes the picked date as "dd-MM-yyyy" into the view it was given.
 */
public class EventDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	private TextView mView;

	public EventDatePickerFragment() {
	}

	public EventDatePickerFragment(View v) {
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
		return new DatePickerDialog(getActivity(), this, c.get(java.util.Calendar.YEAR),
				c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mView.setText(String.format("%02d-%02d-%04d", dayOfMonth, monthOfYear + 1, year));
	}
}
