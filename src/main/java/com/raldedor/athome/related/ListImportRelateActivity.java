/*
 * Screen that lists the device's native contacts with check boxes so the user can either import
 * them into a tab or relate them to one record of that tab. The intent extras pick the mode: with
 * an "id" extra the record is loaded and its related ids for the given source preselect rows;
 * without it the screen imports. Account buttons and a search field narrow the list by storing a
 * constraint on the shared adapter and re-running its filter. The Done button in the custom action
 * bar hands the adapter's checked list to the data layer for the current mode and closes the
 * screen.
 */
package com.raldedor.athome.related;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.SearchView;
import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.NativeContact;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.data.adapters.NativeContactAdapter;

import java.util.ArrayList;

public class ListImportRelateActivity extends SherlockActivity {
	private DataManager mData;
	private ListView mListView;
	private Record mCurrentRecord;
	private Tab mTab;
	private int mSource;
	/**
	 * Chosen once in onCreate and then read by initDisplay, the list setup and onSavePressed, so
	 * it decides both what is shown and what saving does.
	 */
	private int mode;
	private static final int MODE_RELATE_ANDROID = 0;
	private static final int MODE_RELATE_INTERNAL = 1;
	private static final int MODE_IMPORT = 2;
	private LinearLayout mLinearLayout;
	/**
	 * Ids already related to the record for mSource, passed to the adapter to preselect rows; null
	 * in import mode.
	 */
	private ArrayList<String> mRelatedContacts;
	private NativeContactAdapter mListAdapter;

	AsyncTask<Cursor, Void, NativeContact> mNativeContactRetrievalTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_editor_display);

        
		ActionBar bar = getSherlock().getActionBar();
        
        // The Done button lives in a custom action bar view; setting only DISPLAY_SHOW_CUSTOM
        // turns the other display options off, so that view is what the bar shows.
        View editorActionView = getLayoutInflater().inflate(R.layout.record_editor_action_bar, null);
        bar.setCustomView(editorActionView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT));
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View doneButton = editorActionView.findViewById(R.id.edit_dialog_action_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onSavePressed(v);
            }

        });
        
        mData = ((AtHomeApplication) getApplication()).getData();
        
    	// The extras must be present with a "tabName" entry; getExtras returns null when the
    	// intent carries no extras, and the next line would then throw.
    	Bundle bundle = this.getIntent().getExtras();
    	String tabname = bundle.getString("tabName");
    	
    	// The tab must be resolved before the record, because initRecord looks the id up inside
    	// mTab.
    	initTab(tabname);
    	
    	String id = bundle.getString("id");
    	
    	// An "id" extra means the screen edits one record's relations, with the "source" int
    	// choosing which related list; without it the screen imports new records into the tab.
    	if(id != null){  // related
        	mSource = bundle.getInt("source");
    		initRecord(id);
    		mode = MODE_RELATE_ANDROID;
    	}
    	else{
    		mode = MODE_IMPORT;
    	}
    	
    	// Runs last because the relate path reads mCurrentRecord and mSource while building the
    	// adapter.
    	initDisplay();
    	
    }
	


	private void initTab(String tabname){
    	mTab = mData.getTabByName(tabname);
    }
    
    private void initRecord(String id){
    	mCurrentRecord = mTab.getRecordById(id);
    }
    
    private void initDisplay(){
    	// Import and Android relate share the same native contact list; they differ only in
    	// preselection and in what onSavePressed does.
    	switch(mode){
    	case MODE_IMPORT:
    	case MODE_RELATE_ANDROID:
    		initDisplayListAndroid();
    		break;
    		
    	case MODE_RELATE_INTERNAL:
    		initDisplayListInternal();
    		break;
    	}

    }
	
    private void initDisplayListAndroid(){
		
		getSherlock().getActionBar().setTitle(mData.getLabel("androidContacts", "menu"));
		FrameLayout fl = (FrameLayout) findViewById(R.id.EditorFrame);
		HorizontalScrollView tr = (HorizontalScrollView) findViewById(R.id.accountFilter);
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		ArrayList<NativeContact> contacts = mData.getAndroidContactHeaders();
        ArrayList<String> accounts = mData.getNativeAccounts();

        // Account buttons are built only when at least one native account exists; otherwise
        // nothing is added to the filter strip.
        if (accounts.size() > 0) {

            Button all = new Button(this);
            all.setText(mData.getLabel("all", "buttons"));
            mLinearLayout.addView(all);
            // The tag is read back in the click listener as the account constraint, so each button
            // carries its own value without extra fields.
            all.setTag("");

            all.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListAdapter.setAccountConstraint((String) v.getTag());
                    // Storing the constraint on the adapter first and then calling filter makes
                    // the adapter re-run its filtering with the new account.
                    mListAdapter.getFilter().filter("Search");
                }

            });

            // Substrings matched against account names, checked in order: index 0 for Google, 1
            // for phone, 2 for SIM.
            ArrayList<String> displayAccounts = new ArrayList<String>();
            displayAccounts.add("com.google");
            displayAccounts.add(".phone");
            displayAccounts.add(".sim");

            String label;
            // Each account maps to one label, first match wins: null gives Phone, a name
            // containing "com.google" gives Google, one containing ".phone" or an empty name gives
            // Phone, one containing ".sim" gives Sim, and any other account gets no button. For
            // example "com.google" yields a button labelled Google tagged "com.google".
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i) == null) {
                    label = "Phone";
                } else if (accounts.get(i).contains(displayAccounts.get(0))) {
                    label = "Google";
                } else if (accounts.get(i).contains(displayAccounts.get(1)) || accounts.get(i).equals("")) {
                    label = "Phone";
                } else if (accounts.get(i).contains(displayAccounts.get(2))) {
                    label = "Sim";
                } else
                    continue;

                Button button = new Button(this);
                button.setText(label);
                mLinearLayout.addView(button);
                // The tag keeps the full account string, not the label, so two phone-type accounts
                // get separate buttons that filter on different accounts.
                button.setTag(accounts.get(i));

                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mListAdapter.setAccountConstraint((String) v.getTag());
                        mListAdapter.getFilter().filter("Search");
                    }

                });
            }
            // The strip is attached to the scroll view only after all buttons exist.
            tr.addView(mLinearLayout);
        }
		mListView = new ListView(this);
		
		// Import mode has no record, so nothing is preselected; relate mode reads the record's
		// current ids for mSource.
		if(mode == MODE_IMPORT)
			mRelatedContacts = null;
		else
			mRelatedContacts = mCurrentRecord.getRelated(mSource);
		
		mListAdapter = new NativeContactAdapter(this, android.R.layout.simple_list_item_multiple_choice, contacts, mRelatedContacts);
		// Sorted before the adapter is attached, so the list's first draw already uses the sorted
		// order.
		mListAdapter.sortChecked();
        mListView.setAdapter(mListAdapter);
		mListView.setTextFilterEnabled(true);
		mListView.setFastScrollEnabled(true);
		fl.addView(mListView);

    }
    
    private void initDisplayListInternal(){
    }
    
    private String mCurFilter;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Item 90 carries the search field as its action view; item 91 is Cancel, handled in
	// onOptionsItemSelected.
	SubMenu subMenu = menu.addSubMenu(0, 90, Menu.CATEGORY_SYSTEM,mData.getLabel("search", "menu"));
	subMenu.setIcon(R.drawable.ic_action_search);
	subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	

	SearchView searchView = new SearchView(this.getSupportActionBar()
	.getThemedContext());
	if (searchView != null) {
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Empty text is stored as null rather than as an empty string, and every change
				// re-runs the adapter filter with the current name constraint.
				mCurFilter = !TextUtils.isEmpty(newText) ? newText : null;
				mListAdapter.setFilterConstraint(mCurFilter);
				mListAdapter.getFilter().filter("Search");
				return true;
			}

		});
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);
		searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// narrow the search field on small and medium screens
		if((getWindowManager().getDefaultDisplay().getWidth()) < 500){
			// Example: a 480 px wide display gives a max width of 270 px (0.5625), an 800 px
			// display gives 500 px (0.625), and 1000 px or wider keeps the default width.
			searchView.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth()*0.5625));
		}else if((getWindowManager().getDefaultDisplay().getWidth()) < 1000){
			searchView.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth()*0.625));
		}
      	subMenu.getItem().setActionView(searchView);
	}
	
	subMenu = menu.addSubMenu(0, 91, Menu.CATEGORY_SYSTEM,"Cancel");
	subMenu.setIcon(R.drawable.ic_action_cancel);
	subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		
	
	return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
	// Every item is reported as handled; only Cancel (91) acts, by going back without saving. The
	// superclass is consulted only if the block throws.
	boolean result = false;
		try {
			{
				if(item.getItemId()==91){
					this.onBackPressed();
				}
				result = true;
			}

		} catch (Exception e) {
			result = super.onOptionsItemSelected(item);
		}
	return result;
}
    

    
    
    /**
     * Saving depends on mode: import passes the checked contacts to importContacts for mTab,
     * relate replaces the record's relation list for mSource. The screen closes in every mode,
     * including internal, where nothing is saved.
     */
    private void onSavePressed(View v){
    	switch(mode){
    	case MODE_IMPORT:
    		mData.importContacts(mTab, mListAdapter.getRelatedList());
    		break;
    		
    	case MODE_RELATE_ANDROID:
    		mCurrentRecord.setRelation(mSource, mListAdapter.getRelatedList(), mData);
    		break;
    		
    	case MODE_RELATE_INTERNAL:
    		break;
    	}
    	
		this.finish();
    }
}
