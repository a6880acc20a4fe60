/*
 * Editor screen for the relations of one record. It reads the tab name, record id and source from
 * the launching intent, looks the record up in the shared DataManager, and adds a list view to the
 * editor frame. For source 1 it reads every Android contact into NativeContact objects and fetches
 * the ids already related to the record. The done button in the custom action bar stores the
 * relation list on the record, persists all data and closes the screen, while the Cancel item goes
 * back without saving. initRecord must run before initDisplay and before any save, since both use
 * mCurrentRecord.
 */
package com.raldedor.athome;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.NativeContact;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.adapters.NativeContactAdapter;

import java.util.ArrayList;

public class CopyOfSetRelationActivity extends SherlockActivity {

	private DataManager mData;
    /* The id of the record whose relations are being edited */
    private String mId;
    /**
     * Which relation list is edited, taken from the "source" extra; initDisplay and onSavePressed
     * both pass it to the record.
     */
    private int mSource;
    private String mTabname;
    private Record mCurrentRecord;
    private LinearLayout mLinearLayout;
    private ListView mListView;
    private NativeContactAdapter mListAdapter;
    /**
     * Ids of the contacts already related to the record, as returned by getRelated for source 1;
     * left null for any other source.
     */
    private ArrayList<String> mRelatedContacts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.record_editor_display);

        // Initialize custom actionbar
        ActionBar actionbar = getSherlock().getActionBar();
        View customNav = getLayoutInflater().inflate(R.layout.record_editor_action_bar, null);
        actionbar.setCustomView(customNav, new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.LEFT));
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View donebutton = customNav.findViewById(R.id.edit_dialog_action_done_button);
        donebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onSavePressed(v);

			}
        });
        
        // This is the single process-wide DataManager, so a save made here is seen by every other
        // screen.
        mData = ((AtHomeApplication) getApplication()).getData();
        Bundle extras = getIntent().getExtras();
        mTabname = extras.getString("tabName");
        mId = extras.getString("id");
        mSource = extras.getInt("source");
        // Order matters: initDisplay reads mCurrentRecord, which initRecord sets from the extras
        // read just above.
        initRecord();
        initDisplay();
	}

	// Create option menu to set how to show data
    @Override
    public boolean onCreateOptionsMenu(final Menu menu){

    		// Item 90 hosts a SearchView as its action view; item 91 is treated as cancel in
    		// onOptionsItemSelected.
    		SubMenu subMenu = menu.addSubMenu(0,90, Menu.CATEGORY_SYSTEM,"Search");
    		subMenu.setIcon(R.drawable.ic_action_search);
    		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		SearchView searchview = new SearchView(this);
    		if( searchview != null)
    		subMenu.getItem().setActionView(searchview);

    		subMenu = menu.addSubMenu(0,91, Menu.CATEGORY_SYSTEM,"Cancel");
    		subMenu.setIcon(R.drawable.ic_action_cancel);
    		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		return super.onCreateOptionsMenu(menu);

    	}
    private void setupSearch(View searchItem) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = false;
	    try{
	    if (item.getItemId() == 91 ) {
	    	//cancel
	    	onBackPressed();
	    }
	    // Every item that does not throw is reported as handled, including search item 90; super
	    // only sees an item whose handling threw.
	    ret = true;

	    } catch (Exception e) {
	        // If we couldn't handle the request let the super handle it.
	        ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}
    
    /**
     * The relation is stored on the record before writeData runs so that it is included in the
     * write, and finish comes only after both.
     */
    public void onSavePressed(View v) {
        // Persist relation back to record; source 0 has no list, so nothing changes
        if (mListAdapter != null)
    	    mCurrentRecord.setRelation(mSource, mListAdapter.getRelatedList(), mData);
        // Persist data back to manager
        mData.writeData();
        // Exit editor
        finish();
    }
    
    private void initRecord(){
        // Looks the record up by the tab name and id from the intent; onSavePressed later changes
        // this same object in place.
        mCurrentRecord = mData.getTabByName(mTabname).getRecordById(mId);
    }
    
    private void initDisplay(){
        mLinearLayout = new LinearLayout(this);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        mListView = new ListView(this);
        // Set list data by source
        if (mSource==Record.SOURCE_INTERNAL){
            getSherlock().getActionBar().setTitle(mData.getLabel("internalRecords", "menu"));
        } else if (mSource==Record.SOURCE_ANDROID){
        	getSherlock().getActionBar().setTitle(mData.getLabel("androidContacts", "menu"));
        	//Get the related Contacts ids, checked in the list of all contacts
            mRelatedContacts = mCurrentRecord.getRelated(mSource);
            mListAdapter = new NativeContactAdapter(this, android.R.layout.simple_list_item_multiple_choice, getAndroidContacts(), mRelatedContacts);
            mListView.setAdapter(mListAdapter);
        }

        mListView.setFastScrollEnabled(true);
        mListView.setTextFilterEnabled(true);
        FrameLayout fl = (FrameLayout) findViewById(R.id.EditorFrame);
        fl.addView(mListView);
        
    }

	/**
	 * Queries all rows and columns of the contacts provider and builds one NativeContact per row
	 * from its _ID and DISPLAY_NAME; an empty provider gives an empty list.
	 */
	private ArrayList<NativeContact> getAndroidContacts() {
	    ContentResolver cr = getContentResolver();
	    Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
	            null, null, null, null);
	    ArrayList<NativeContact> contactsArray = new ArrayList<NativeContact>();
	    
	    if (cur.getCount() > 0) {
	        while (cur.moveToNext()) {
	            String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
	            String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	            NativeContact contact = new NativeContact(id,name);
	            contactsArray.add(contact);
            }
        }
	    cur.close();
		return contactsArray;
    }
}
