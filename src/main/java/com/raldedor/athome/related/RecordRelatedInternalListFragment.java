/*
 * Fragment that shows the internal records related to one record, read from relation source 0, and
 * lets the user remove a relation. The record is found from the "tabName" and "id" arguments on
 * every resume, and the list adapter is rebuilt from it. A long press checks the row and opens an
 * action mode whose Delete item removes the record from the list, drops its id from the relation
 * and writes the data. When no visible details pane is found, the fragment sets up the action bar
 * itself with up navigation, the record's title and its tab icon.
 */
package com.raldedor.athome.related;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.adapters.RecordAdapter;
import com.raldedor.athome.util.Utils;

import java.util.ArrayList;

public class RecordRelatedInternalListFragment extends SherlockFragment {

    private ListView mListView;
    private Record mCurrentRecord;
	private DataManager mData;
	private int mSelectedIndex = -1;
	private ArrayList<Record> mInternalRelatedList;
	private RecordAdapter mAdapter;
	private LinearLayout mLinearLayout;
	/**
	 * True when the activity shows a visible R.id.details view; when false, onResume takes over
	 * the action bar, and the value is also handed to the adapter.
	 */
	private boolean mDualPane;
	
	 /**
	  * The currently open selection menu, or null; displayActionMode finishes it before opening a
	  * new one so only one is ever shown.
	  */
	 ActionMode mActionMode;
	
	
	public RecordRelatedInternalListFragment(){
		
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    		// Data and views are set up once here; record contents are loaded later in onResume so
    		// they reflect changes made while the fragment was paused.
    		mData = ((AtHomeApplication)getActivity().getApplication()).getData();
    		mLinearLayout = (LinearLayout) inflater.inflate(R.layout.related_list, null);
    	
    		mListView = (ListView)mLinearLayout.findViewById(R.id.related_list_view);
    		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
   		 
    		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				String tel = null;

        			if(tel != null
        				&& !Utils.dialPhone(getActivity(), tel)){
        				displayActionMode(view, position);
        			}

    			}
    			
    		});
    		
    		// Returning true consumes the long press, so the short click listener does not also
    		// fire for the same touch.
    		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					displayActionMode(view, position);
					return true;
				}		
    		});
   		 
    		return mLinearLayout;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		

		// Any failure while loading, such as an unknown tab or id in the arguments, detaches this
		// fragment instead of letting the exception reach the activity.
		try{
			initRecord();
			
			View relatedFrame = getActivity().findViewById(R.id.details);
			// Dual pane needs the details view to be both present and VISIBLE; a hidden or missing
			// view counts as single pane.
			mDualPane = relatedFrame != null && relatedFrame.getVisibility() == View.VISIBLE;
			initDisplay();
			
			if(!mDualPane){
			      ActionBar bar = getSherlockActivity().getSupportActionBar();
			      bar.setDisplayHomeAsUpEnabled(true);
			      getSherlockActivity().setTitle(mCurrentRecord.toString());
			      bar.setIcon(((AtHomeApplication)getActivity().getApplication()).getData().getIconDrawable(mCurrentRecord.getTab().getIcon()));	
			}
		}catch(Exception e){
			getActivity().getSupportFragmentManager().beginTransaction().detach(this).commit();
			e.printStackTrace();
		}

	}
	
	private void initRecord(){
		// load the content so we know what we have
		mCurrentRecord = mData.getTabByName(getArguments().getString("tabName")).getRecordById(getArguments().getString("id"));
		
		// Relation source 0 holds ids of internal records; they are turned into Record objects for
		// the adapter.
		ArrayList<String> internalIds = mCurrentRecord.getRelated(Record.SOURCE_INTERNAL);
		mInternalRelatedList = mData.getInternalRecordsbyId(internalIds);
	}

	private void initDisplay(){
		
	    
	    
	     // A new adapter is built on each resume, so the list always matches the record's current
	     // relations, sorted by name.
	     mAdapter = new RecordAdapter(getActivity(), R.layout.record_list_related_item, mInternalRelatedList, mDualPane);
	     mAdapter.sortName();
	     mListView.setAdapter(mAdapter);
	     mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	}
	
	private void displayActionMode(View view, int position){
		// display selection menu
		if(mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		// The row must be checked before startActionMode, because onCreateActionMode and the
		// Delete handler read getCheckedItemPosition.
		mListView.setItemChecked(position, true);
		((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
		
		mActionMode = getSherlockActivity().startActionMode(new ModeCallback());
		 
		// The title copies the text of the row's RecordName view, so the row layout must contain
		// that id.
		TextView nameView = (TextView)view.findViewById(R.id.RecordName);  
		mActionMode.setTitle(nameView.getText());
		Utils.actionModeColorFix(getSherlockActivity());

	}
    /**
     * Callback for the selection menu; each action reads the checked list row and finishes the
     * mode when done, and finishing unchecks that row.
     */
    class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	Record r = ((Record)mListView.getItemAtPosition(mListView.getCheckedItemPosition()));
        	String label = mData.getLabel("delete", "buttons");
			// Delete uses id 63, the id onActionItemClicked treats as removing the relation.
			menu.add(Menu.CATEGORY_SYSTEM, 63, 0, label).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        	
        	// call
        	if(item.getItemId() == 60 ){
        			try {
						Utils.dialPhone(getActivity(), item.getTitle().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
        			mode.finish();

        	// text message
        	}else if(item.getItemId() == 61){
        		try {
        			String number = (String) item.getTitle();
	                startActivity(new Intent(
	                        Intent.ACTION_VIEW,
	                        Uri.fromParts("sms", number, null)));
				} catch (Exception e) {
					e.printStackTrace();
				}
        		mode.finish();

        	// e-mail
        	}else if (item.getItemId() == 62){
        		try{
        			String e = (String) item.getTitle();
	                Intent sendIntent = new Intent(Intent.ACTION_SEND);        

	                sendIntent.setType("plain/text");
	                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{e});

	                startActivity(Intent.createChooser(sendIntent, ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		mode.finish();
        	
        	// remove the relation
        	}else if (item.getItemId() == 63){
        		try{
        			
        			// Takes the checked item's id, removes that item from the adapter, then
        			// removes the first equal entry from the record's source 0 id list, stores the
        			// list back with setRelation and writes all data so the change persists.
        			String relatedId = ((Record)mListView.getItemAtPosition(mListView.getCheckedItemPosition())).getId();
                	mAdapter.remove(((Record)mListView.getItemAtPosition(mListView.getCheckedItemPosition())));
                	
                	ArrayList<String> currentRelation = mCurrentRecord.getRelated(Record.SOURCE_INTERNAL);
                	currentRelation.remove(relatedId);
                	
                	mCurrentRecord.setRelation(Record.SOURCE_INTERNAL, currentRelation, mData);
                	mData.writeData();

				} catch (Exception e) {
					e.printStackTrace();
				}
        		
        		mode.finish();
        	
        	}

            // Returns true for every item, marking each click as handled.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks the row that was checked when the mode opened, so closing the menu by any
            // path clears the selection.
            mListView.setItemChecked(mListView.getCheckedItemPosition(), false);
        }
    }

}
