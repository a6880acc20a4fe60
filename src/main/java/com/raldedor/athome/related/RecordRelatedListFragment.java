/*
 * Shows the Android contacts related to one record in a single-choice list. Tapping a row dials
 * the contact's first phone number; a long press, a contact without phones, or a failed dial opens
 * an action mode instead, offering call, message, email and delete actions. onCreateView only
 * wires the listeners. onResume fills the lists through initRecord and then initDisplay, so the
 * listeners depend on data loaded at resume. The action mode reads the selected contact from the
 * list's checked position, which displayActionMode sets before starting it.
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
import com.actionbarsherlock.view.SubMenu;
import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.NativeContact;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.adapters.NativeContactAdapter;
import com.raldedor.athome.util.Utils;

import java.util.ArrayList;

public class RecordRelatedListFragment extends SherlockFragment{
	
	private DataManager mData;
	private ListView mListView;
	private NativeContactAdapter mAdapter;
	private boolean mDualPane;
	private Record mCurrentRecord;
	private int mSelectedIndex = -1;
	private ArrayList<NativeContact> mAndroidRelatedList;
	private ArrayList<Record> mInternalRelatedList;
	private LinearLayout mLinearLayout;
	/**
	 * At most one action mode is active at a time, because displayActionMode finishes the previous
	 * one before starting another.
	 */
	ActionMode mActionMode;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mData = ((AtHomeApplication) getActivity().getApplication()).getData();
		mLinearLayout = (LinearLayout) inflater.inflate(R.layout.related_list, null);
		mListView = (ListView) mLinearLayout.findViewById(R.id.related_list_view);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> av, View view, int position,
					long id) {

				String tel;
				// An empty phone list makes get(0) throw, so such contacts get the action mode
				// instead of a call.
				try{
					tel = mAndroidRelatedList.get(position).getPhones().get(0);
				}catch (Exception e){
					displayActionMode(view, position);
					return;
				}
				
				if(tel != null){
					// When dialing reports failure, the action mode is shown as a fallback; a null
					// number does nothing.
					if (!Utils.dialPhone(getActivity(), tel)) {
						displayActionMode(view, position);
					}
				}
		    }
		});
		
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				displayActionMode(view, position);
				// Returning true consumes the long press, so the click listener does not also
				// dial.
				return true;
			}
			
		});
		return mLinearLayout;
	}
	
	public void onResume() {
		super.onResume();
		// Any failure while loading the record or setting up the action bar detaches this fragment
		// rather than leaving a half-built list.
		try {
			initRecord();
			initDisplay();
			// Check to see if we have a frame in which to embed the details
		    // fragment directly in the containing UI.
		    View detailsFrame = getActivity().findViewById(R.id.details);
		    // Single-pane mode applies only when there is no visible details frame; only then does
		    // this fragment take over the action bar's up button, title and icon.
		    mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
		    if(mDualPane == false){
		    	ActionBar ab = getSherlockActivity().getSupportActionBar();
		    	ab.setDisplayHomeAsUpEnabled(true);
		    	getSherlockActivity().setTitle(mCurrentRecord.toString());
		    	ab.setIcon(((AtHomeApplication) getActivity().getApplication()).getData().getIconDrawable(mCurrentRecord.getTab().getIcon()));
		    }
		} catch (Exception e) {
			getActivity().getSupportFragmentManager().beginTransaction().detach(this).commit();
			e.printStackTrace();
		}
	}
	
	private void initRecord(){
		// The "tabName" and "id" arguments must both be set, as RecordRelatedTabsFragment does; if
		// either lookup fails, the exception is caught in onResume.
		mCurrentRecord = this.mData.getTabByName(this.getArguments().getString("tabName")).getRecordById(this.getArguments().getString("id"));
		ArrayList<String> androidIds = mCurrentRecord.getRelated(Record.SOURCE_ANDROID);
		ArrayList<String> internalIds = mCurrentRecord.getRelated(Record.SOURCE_INTERNAL);
		mAndroidRelatedList = mData.getAndroidContactsbyId(androidIds);
		mInternalRelatedList = mData.getInternalRecordsbyId(internalIds);
	}
	
	private void initDisplay(){
		// A new adapter is built on every resume, so the list shows the record's relations as they
		// are at that moment.
		mAdapter = new NativeContactAdapter (getActivity(), R.layout.related_list_item, mAndroidRelatedList);
		mAdapter.sortName();
		mListView.setAdapter(mAdapter);
	    mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	/**
	 * Checks the row so the callback can find it through getCheckedItemPosition, then starts a new
	 * mode titled with the first child of the row's related_record_frame.
	 */
	private void displayActionMode(View view, int position){
		if (mActionMode != null) {
			// Finish the action mode
			mActionMode.finish();
			mActionMode = null;
		}
		
		mListView.setItemChecked(position, true);
		((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
		mActionMode = getSherlockActivity().startActionMode(new ModeCallback());
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.related_record_frame);
		mActionMode.setTitle(((TextView) ll.getChildAt(0)).getText());
		Utils.actionModeColorFix(getSherlockActivity());
	}
	
	/**
	 * Builds the menu from the selected contact with item ids 60 (call), 61 (SMS), 62 (email) and
	 * 63 (delete). Each entry's title carries the number or address that onActionItemClicked acts
	 * on.
	 */
	class ModeCallback implements ActionMode.Callback{

		public boolean onCreateActionMode(ActionMode am, Menu menu) {
			// Relies on displayActionMode having checked the row before startActionMode runs this.
			NativeContact nc = (NativeContact) mListView.getItemAtPosition(mListView.getCheckedItemPosition());
			
			// Each non-empty list gets one icon submenu with one entry per value. For example, a
			// contact with two phones and no mobiles or emails gets a call submenu of two items,
			// plus delete.
			if(nc.getPhones().size() > 0){
				SubMenu submenu = menu.addSubMenu(Menu.CATEGORY_SECONDARY, 0, Menu.NONE, "");
				submenu.setIcon(R.drawable.ic_action_call).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				for(int i=0;i<nc.getPhones().size();i++){
					submenu.add(Menu.CATEGORY_SECONDARY, 60, Menu.NONE, nc.getPhones().get(i));
					submenu.getItem().setShowAsAction(
	                        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
	        }
			
			if(nc.getMobiles().size() > 0){
				SubMenu submenu = menu.addSubMenu(Menu.CATEGORY_SECONDARY, 0, Menu.NONE, "");
				submenu.setIcon(R.drawable.ic_action_message).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				for(int i=0;i<nc.getMobiles().size();i++){
					submenu.add(Menu.CATEGORY_SECONDARY, 61, Menu.NONE, nc.getMobiles().get(i));
					submenu.getItem().setShowAsAction(
	                        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
	        }
			
			if(nc.getEmails().size() > 0){
				SubMenu submenu = menu.addSubMenu(Menu.CATEGORY_SECONDARY, 0, Menu.NONE, "");
				submenu.setIcon(R.drawable.ic_action_email).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				for(int i=0;i<nc.getEmails().size();i++){
					submenu.add(Menu.CATEGORY_SECONDARY, 62, Menu.NONE, nc.getEmails().get(i));
					submenu.getItem().setShowAsAction(
	                        MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
	        }
			
			// Delete is always offered, even for a contact with no phones, mobiles or emails.
			menu.add(Menu.CATEGORY_SECONDARY, 63, Menu.NONE, mData.getLabel("delete", "buttons"))
	                .setIcon(R.drawable.ic_action_delete)
	                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        return true;
        }
		public boolean onPrepareActionMode(ActionMode am, Menu menu) {
	                return true;
        }

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Every branch finishes the mode, even when its action throws.
			if(item.getItemId() == 60){
				try {
					Utils.dialPhone(getActivity(), item.getTitle().toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
					mode.finish();
			} else if (item.getItemId() == 61){
				try {
					String number = (String) item.getTitle();
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				    // The "sms" URI opens a messaging app addressed to the number.
				    sendIntent.setData(Uri.fromParts("sms", number, null));
				    startActivity(sendIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mode.finish();
			} else if (item.getItemId() == 62){
				try {
					// The item title becomes the single recipient, and the chooser lets the user
					// pick the mail app.
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("plain/text");
				    email.putExtra(Intent.EXTRA_EMAIL, new String[]{(String) item.getTitle()});
				    
				    
				    startActivity(Intent.createChooser(email, ""));
					} catch (Exception e) {
						e.printStackTrace();
					}
					mode.finish();
			}  else if (item.getItemId() == 63){
				try {
					// The id is read before the adapter removal, because removal changes which
					// contact the checked position points to.
					String nativeId = ((NativeContact) mListView.getItemAtPosition(mListView.getCheckedItemPosition())).getId();
					mAdapter.removeRelatedContact((NativeContact) mListView.getItemAtPosition(mListView.getCheckedItemPosition()));
					// The id is dropped from the record's Android relations, stored back with
					// setRelation, and then persisted by writeData.
					ArrayList<String> currentRelation = mCurrentRecord.getRelated(Record.SOURCE_ANDROID);
					currentRelation.remove(nativeId);
					mCurrentRecord.setRelation(Record.SOURCE_ANDROID, currentRelation, mData);
					mData.writeData();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mode.finish();
			}
			return true;
		}
		
		public void onDestroyActionMode(ActionMode am) {
			// Unchecks the row so no selection remains highlighted once the mode ends.
			mListView.setItemChecked(mListView.getCheckedItemPosition(), false);
		}

	}
}
