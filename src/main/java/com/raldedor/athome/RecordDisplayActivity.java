/*
 * Single-pane host of RecordDisplayFragment; the launching intent's extras (tabName, index, id)
 * become the fragment's arguments.
 */
package com.raldedor.athome;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class RecordDisplayActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			RecordDisplayFragment details = new RecordDisplayFragment();
			details.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
		}
	}
}
