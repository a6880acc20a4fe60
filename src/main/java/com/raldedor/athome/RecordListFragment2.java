/*
 * Shows one tab's records in a SelectListView and opens the chosen record, either in the details
 * pane beside the list or in a separate RecordDisplayActivity. Each onResume re-reads the tab
 * named in the activity's intent, builds a name-sorted RecordAdapter and re-attaches the click
 * listener. showDetails is the single path from a click or a restored position to the display.
 * mCurCheckPosition carries the last opened position across configuration changes through the
 * saved-state bundle.
 */
package com.raldedor.athome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.data.adapters.RecordAdapter;

import java.util.ArrayList;

public class RecordListFragment2 extends SherlockFragment {
	private Tab mTab;
    private DataManager mData;
	/**
	 * True when the activity's layout has a visible details frame. It decides between showing the
	 * record in-place with a fragment and starting a new activity.
	 */
	boolean mDualPane;
	/**
	 * -1 means nothing has been opened yet. Any value of 0 or more is reopened on resume in dual
	 * pane.
	 */
	int mCurCheckPosition = -1;
	ArrayList<Record> mRecords;
	private SelectListView mListView;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		View detailsFrame = getActivity().findViewById(R.id.details);
		if (detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE) {
			mDualPane = true;
		}
		if (savedInstanceState != null) {
			// Defaults to 0 when the key is absent, so a restored fragment with no saved choice
			// reopens the first row in dual pane.
			mCurCheckPosition = savedInstanceState.getInt("curChoice", 0);
		}
		if (mDualPane) {
		}
		
	}
	@Override public void onSaveInstanceState(Bundle outState) {
        outState.putInt("curChoice", mCurCheckPosition);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
               // mTab is still null here because it is only assigned in onResume. The view
               // receives the tab later through setTab.
               return mListView = new SelectListView(this.getActivity(), mTab);
    }

	@Override
	public void onResume() {
		super.onResume();

        View detailsFrame = getActivity().findViewById(R.id.details);
        if (detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE) {
            mDualPane = true;
        }

        mData = ((AtHomeApplication) this.getActivity().getApplication()).getData();
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras!=null){
            String tabname = extras.getString("tabName");
            mTab = mData.getTabByName(tabname);
            mListView.setTab(mTab);
            // A fresh copy of the tab's records is taken on every resume, so records added or
            // deleted elsewhere appear when the user returns.
            mRecords= new ArrayList<Record>(mTab.getRecords().values());
            RecordAdapter recAdapter = new RecordAdapter(getActivity(), R.layout.record_list_item, mRecords, mDualPane);
            recAdapter.sortName();
            mListView.setAdapter(recAdapter);
            mListView.setDivider(getResources().getDrawable(R.drawable.abs__list_divider_holo_light));
            mListView.setBackgroundResource(R.drawable.list_background_holo);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            	@Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            		mListView.setItemSelected(position);
                	showDetails(position);
                }
            });
            // Restoring happens only in dual pane, where the details frame needs refilling. In
            // single pane it would start a new activity on every resume.
            if (mListView.getSelectedItemPosition()<0 &&  mCurCheckPosition>=0 && mDualPane) {
            	// listview did not save its state, but this fragment did
            	mListView.setItemSelected(mCurCheckPosition);
            	showDetails(mCurCheckPosition);
            }
        }
	}

	void showDetails(int index) {
		mCurCheckPosition = index;
		
		// An index past the end is clamped to the last row and highlighted; for example, index 5
		// with 3 rows becomes 2. Index 0 on an empty list is left unchanged.
		if (index >= mListView.getCount() && index>0) {
			index = mListView.getCount()-1;
			mListView.setItemSelected(index);
		}

		try {
			Record r=(Record) mListView.getItemAtPosition(index);
		
			if (mDualPane) {
				// We can display everything in-place with fragments, so update
				// the list to highlight the selected item and show the Record.
				// Check what fragment is shown, replace if needed.
				RecordDisplayFragment details = (RecordDisplayFragment)
						getFragmentManager().findFragmentById(R.id.details);
				// A new details fragment is committed only when the shown record differs, so
				// reselecting the same row keeps the existing one.
				if (details == null || !r.getId().equals(details.getArguments().getString("id"))) {
					details = RecordDisplayFragment.newInstance(mTab.getName(), index, r.getId());
					// Make new fragment to show this selection.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.details, details);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				}
				
			} else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), RecordDisplayActivity.class);
				intent.putExtra("index", index);
		    	intent.putExtra("tabName", mTab.getName());
		    	intent.putExtra("id", r.getId());
		    	startActivity(intent);
		    	// clear the highlight once the record is opened in its own activity
		    	mListView.setItemSelected(-1);
			}
		}catch (Exception e){
			// Any failure in the record lookup or the navigation is logged and otherwise ignored.
			e.printStackTrace();
		
		
		}
	}
}
