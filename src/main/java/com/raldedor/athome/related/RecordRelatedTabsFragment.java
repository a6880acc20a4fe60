/*
 * Hosts a tab host whose single "device" tab shows RecordRelatedListFragment for one record.
 * newInstance stores the tab name and record id as arguments, and onCreate fetches the data
 * manager used for the tab label. onCreateView then copies both values into the child fragment's
 * bundle.
 */
package com.raldedor.athome.related;

import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;

public class RecordRelatedTabsFragment extends SherlockFragment {

	private FragmentTabHost mTabHost;
	private String mTabName;
	private String mId;
	private DataManager mData;
	
	public void onCreate(Bundle saved){  
		super.onCreate(saved);
		this.mData = ((AtHomeApplication) getActivity().getApplication()).getData();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                          Bundle savedInstanceState) {
	        View rootView = inflater.inflate(
	                R.layout.fragment_record_related_tabs, container, false);
	
	        // These arguments come from newInstance; a fragment created without arguments fails
	        // here.
	        mTabName = getArguments().getString("tabName");
			mId  = getArguments().getString("id");
	        
			mTabHost = (FragmentTabHost) rootView.findViewById(R.id.record_related_tabhost);
			// Setup with the child fragment manager must precede addTab, so that the tab's
			// fragment is nested inside this one.
			mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.record_related_tabcontent);
			Bundle b = new Bundle();
			b.putString("tabName", mTabName);
			// These keys must match the ones RecordRelatedListFragment.initRecord reads.
			b.putString("id", mId);
			mTabHost.addTab(mTabHost.newTabSpec("deviceRelatedFragment").setIndicator(mData.getLabel("device", "menu")),
					RecordRelatedListFragment.class, b);
	        return rootView;
	}
	
	public static RecordRelatedTabsFragment newInstance(String tabname, String id) {
        RecordRelatedTabsFragment f = new RecordRelatedTabsFragment();
        
        // Supply arguments input.
        Bundle args = new Bundle();
        args.putString("tabName", tabname);
        args.putString("id", id);
        f.setArguments(args);
        
        return f;
    }
}
