/*
 * Lists the file attachments and locations of one record and lets the user open or delete them.
 * The record is found from the "tabName" and "id" arguments. onCreateView builds an empty list
 * view, and onResume reloads the record and sets a fresh adapter, so changes made while another
 * screen was on top show up on return. Results of file or gallery selection arrive through
 * onActivityResult and are added to the record. A long press checks one row and starts an action
 * mode whose ModeCallback acts on that checked row.
 */
package com.raldedor.athome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Definitions;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.adapters.AttachmentFileAdapter;
import com.raldedor.athome.util.FileBrowserActivity;
import com.raldedor.athome.util.Utils;

import java.util.ArrayList;

public class RecordAttachmentListFragment extends SherlockFragment {
	
    private DataManager mData;
    private Record mCurrentRecord;
    private LinearLayout mLinearLayout;
    private ExpandableListView mExpandableListView;
    private ListView mListView;
    private AttachmentFileAdapter mAdapter;
	/**
	 * The current contextual action mode, or null; a new long press finishes any previous one
	 * first.
	 */
	ActionMode mActionMode;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Create a new instance showing the attachments
	 * of the given record.
	 */
	public static RecordAttachmentListFragment newInstance(String tabName, String id) {
		RecordAttachmentListFragment f = new RecordAttachmentListFragment();

		// Supply the record as arguments.
		Bundle args = new Bundle();
		// These keys must match the ones initRecord reads from the arguments.
		args.putString("tabName", tabName);
		args.putString("id", id);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Codes arrive with the fragment index already stripped by the host activity. A gallery
			// pick stores the returned content Uri on the record. A file selection stores a file path
			// taken from the browser extra, and only it calls writeData here. A result can come before
			// onResume, so the record is looked up first.
			initRecord();
			switch(requestCode){
			case Definitions.PICK_FROM_FILE:
			    if (resultCode == Activity.RESULT_OK) {
				    	mCurrentRecord.setAttachment(getActivity(), data.getData());
				    }
	
				break;
			case Definitions.SELECT_FILE:
			    if (resultCode == Activity.RESULT_OK) {
					// Gets the filename chosen in the file browser
					String filePath = data.getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH);
			    	mCurrentRecord.setAttachment(filePath);
				    mData.writeData();
				    }
				break;
			}
			
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // The shared DataManager is fetched here, before onResume, because the header label and
        // initRecord depend on it.
        mData = ((AtHomeApplication) getActivity().getApplication()).getData();
		mLinearLayout = (LinearLayout) inflater.inflate(R.layout.gallery_list, null);
        TextView hdr = (TextView) mLinearLayout.findViewById(R.id.gallery_list_header);
		hdr.setText(mData.getLabel("gallery", "menu"));
	    // Setting up the listview 
		mListView = new ListView(getSherlockActivity());
		// Single choice mode lets the action mode read the selected row back through
		// getCheckedItemPosition.
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			    // Each row is a plain path string, and openAttachment uses that string to choose
			    // between opening a file and showing a map.
			    String path = (String) mListView.getItemAtPosition(position);
			    openAttachment(path);
		
			}});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	@Override
	    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
	    		long id) {
	    	    if (mActionMode != null){
	    	    	mActionMode.finish();
	    	    	mActionMode = null;
	    	    }
	    	    
	    	  // The row is checked and the adapter redrawn before the action mode starts, so its
	    	  // callbacks see this position as checked.
	    	  mListView.setItemChecked(position,true);
	    	  ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
	    	  mActionMode = getSherlockActivity().startActionMode(new ModeCallback());
	    	  // The title is the row text, which relies on each row view being a TextView.
	    	  mActionMode.setTitle((String) ((TextView) view).getText());
	    	  Utils.actionModeColorFix(getSherlockActivity());
	    	      return true;
	    	}
	    });
	    
		mLinearLayout.addView(mListView);
		
		return mLinearLayout;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Any exception from the lookup or the adapter setup is swallowed, which leaves the list
	    // that was shown before.
	    try {
	    initRecord();
	    initDisplay();
	    }
	    catch (Exception e) {
	    	
	    }
	    }
    
    private void initRecord(){
        mCurrentRecord = mData.getTabByName(getArguments().getString("tabName")).getRecordById(getArguments().getString("id"));
    }
    
	private void initDisplay(){
		ArrayList<String> files = mCurrentRecord.getAttachments();
		ArrayList<String> locations = mCurrentRecord.getLocations();
    	// The method returns early only when both lists are null; a single null list is passed on
    	// to the adapter as is.
    	if (files == null && locations == null)
    		return;
        // A new adapter is built on every resume, so an attachment added in onActivityResult,
        // which runs before onResume, appears in the list.
        mAdapter =  new AttachmentFileAdapter(getActivity(), files, locations);

        mListView.setAdapter(mAdapter);

    }
    
	private void openAttachment(String path) {
	try {
        // Paths containing mnt/, storage/ or sdcard count as files, and anything else is taken as
        // an address. For example, "/storage/emulated/0/a.jpg" opens a file, while "10 High
        // Street" opens a map.
        if(path.contains("mnt/")|| path.contains("storage/")|| path.contains("sdcard")){
			Utils.openFile(getActivity(), path);
        }
        else {
    	    Utils.launchMapForAddress(getActivity(), path);
        }
        
		} catch(Exception e) {
			e.printStackTrace();
		}   
	}
	

	  /**
	   * Action mode menu for the checked row: item 101 opens it and item 102 deletes it.
	   */
	  class ModeCallback implements ActionMode.Callback {
		//Action mode callback for ListView if the content is selected
		  
		  @Override
		        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			  			menu.add(0, 101, 0, mData.getLabel("open", "buttons")).setIcon(R.drawable.ic_action_open).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						menu.add(0, 102, 0, mData.getLabel("delete", "buttons")).setIcon(R.drawable.ic_action_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		            return true;
		        }

		        @Override
		        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

		            // Return false if nothing is done
		            return true;
		        }

				@Override
		        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		            int itemId = item.getItemId();
		            String path;
		            // The path comes from the position checked by the long press, not from the
		            // menu item that was tapped.
		            path = (String) mListView.getItemAtPosition(mListView.getCheckedItemPosition());
		            if (itemId == 101) {
		            	openAttachment(path);
		            } else if (itemId == 102) {
		                  // Deletion runs in this order: record, then adapter, then writeData to
		                  // persist, then the mode closes. An exception stops the remaining steps
		                  // and leaves the mode open.
		                  try {
		                	  mCurrentRecord.removeAttachment(path);
		                	  mAdapter.removeFile(path);
		                	  mData.writeData();
		                	  mode.finish();
		                  } catch (Exception e) {
		                	  e.printStackTrace();
		                  }
		    		}
		            return true;
		        }

		        @Override
		        public void onDestroyActionMode(ActionMode mode) {
		            // Unchecking the row on exit means a later action cannot read a stale
		            // selection.
		            mListView.setItemChecked(mListView.getCheckedItemPosition(), false);
		        
		        }

	  }

	
}
