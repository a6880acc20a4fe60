/*
 * Lets the user pick which Android contacts are related to one record, named by the tab name and
 * id in the launching intent, and saves the checked set back to that record. onCreate reads the
 * extras and looks up the record through the application's DataManager. It then shows either a
 * titled screen with no list, or a multiple-choice list of contact headers with a row of account
 * filter buttons above it. The action bar search view and the account buttons both set a
 * constraint on the same NativeContactAdapter and re-run its filter, so both narrow one list. The
 * done button stores the adapter's related list, while cancel leaves without storing; the other
 * loaders build the same contact entries straight from the contacts provider.
 */
package com.raldedor.athome.related;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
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
import com.raldedor.athome.data.adapters.NativeContactAdapter;

import java.util.ArrayList;

public class SetRelationActivity extends SherlockActivity{
	
	/**
	 * Row of account filter buttons; it is created only for the Android contacts source and sits
	 * inside the accountFilter scroll view.
	 */
	private LinearLayout mLinearLayout;
	// SourceType: 0 -> @Home records, 1 -> Android Contacts
	private int mSource;
	/**
	 * Taken from the application object in onCreate; it supplies labels, the record and the
	 * contact headers.
	 */
	private DataManager mData;
	/**
	 * Together with mId, this names the record to edit; both come from the intent extras.
	 */
	private String mTabname;
	private String mId;
	/**
	 * Set by initRecord, which must run before initDisplay because initDisplay reads this record's
	 * related list.
	 */
	private Record mCurrentRecord;
	/**
	 * Related ids already stored on the record for the current source, passed to the adapter with
	 * the contact list.
	 */
	private ArrayList<String> mRelatedContacts;
	/**
	 * Stays null for source 0, which is why the search listener and onSavePressed check it before
	 * use.
	 */
	private NativeContactAdapter mListAdapter;
	private ListView mListView;
	AsyncTask<Cursor, Void, NativeContact> mNativeContactRetrievalTask;
	/**
	 * Shared content resolver; initDisplayInOneTask assigns it on the background thread and
	 * initDisplayTaskPerContact on the UI thread.
	 */
	private ContentResolver mCr; 
	/**
	 * Last non-empty search text, or null once the query is cleared.
	 */
	private String mCurFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// This layout provides the EditorFrame and accountFilter views that initDisplay looks up.
		setContentView(R.layout.record_editor_display);
		// Custom action bar with a done button
		ActionBar bar = getSherlock().getActionBar();
		// Inflated without a parent; its layout params are supplied by setCustomView on the next
		// call.
		View actionBar = getLayoutInflater().inflate(R.layout.record_editor_action_bar, null);
	
		bar.setCustomView(actionBar, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
			
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View doneButton = actionBar.findViewById(R.id.edit_dialog_action_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSavePressed(v);
			}
		});
		// The intent extras must carry tabName, id and source; getExtras returns null when none
		// were set, and then the reads below would throw.
		mData = ((AtHomeApplication) getApplication()).getData();
		Bundle b = getIntent().getExtras();
		mTabname = b.getString("tabName");
		mId = b.getString("id");
		mSource = b.getInt("source");
		// Order matters: the record must be loaded before the display reads its related contacts.
		initRecord();
		initDisplay();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Implemented a search icon directly in the Actionbar.
		SubMenu subMenu = menu.addSubMenu(Menu.NONE, 90, Menu.CATEGORY_SYSTEM , mData.getLabel("search", "menu"));
		// Item id 90 is the search entry and 91 is cancel; onOptionsItemSelected matches 91 by
		// this number.
		subMenu.setIcon(R.drawable.ic_action_search);
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Configure the search info and add any event listeners
		SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
		if (searchView != null) {
			// listening to search query text change
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					return true;
				}
	
				@Override
				public boolean onQueryTextChange(String query) {
					// filter list when text is changed; source 0 has no list
					if (mListAdapter == null)
						return true;
					// An empty query becomes null, so clearing the box lifts the text constraint
					// instead of filtering on an empty string.
					mCurFilter = !TextUtils.isEmpty(query) ? query : null;
					mListAdapter.setFilterConstraint(mCurFilter);
					// The constraints were stored on the adapter just before; the text handed to
					// filter is a fixed string here and in the account buttons.
					mListAdapter.getFilter().filter("Search");
					return true;
				}
			});
			// Plain text input without the fullscreen extract UI; width limited on smaller screens
			searchView.setInputType(InputType.TYPE_CLASS_TEXT);
			searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
			// Example: a 480 px wide display gets a max width of 270 (480 × 0.5625), an 800 px one
			// gets 500 (800 × 0.625), and at 1000 px or more no limit is set.
			if (getWindowManager().getDefaultDisplay().getWidth() < 500)
				searchView.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * .5625));
			else if (getWindowManager().getDefaultDisplay().getWidth() < 1000)
				searchView.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * .625));
			subMenu.getItem().setActionView(searchView);
		}	
		subMenu = menu.addSubMenu(Menu.NONE, 91, Menu.CATEGORY_SYSTEM ,
				"Cancel");
		subMenu.setIcon(R.drawable.ic_action_cancel);
		subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	private void setupSearch(View rootView) {
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			// Only the cancel id 91 is acted on; every other item, search included, still returns
			// true unless an exception sends it to the superclass.
			if (item.getItemId() == 91) {
				onBackPressed();
			}
		} catch (Exception ex) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	public void onSavePressed(View v) {
		// Writes the adapter's checked list back to the record for the current source, then
		// closes. Nothing is stored unless done is pressed, nor for source 0, which has no list.
		if (mListAdapter != null)
			mCurrentRecord.setRelation(mSource, mListAdapter.getRelatedList(), mData);
		finish();
	}
	
	private void initRecord() {
		// The looked-up record is the one onSavePressed later updates, so the same tab name and id
		// decide both loading and saving.
		mCurrentRecord = mData.getTabByName(mTabname).getRecordById(mId);
	}
	
	// Set up display of native contacts with a row of account filter buttons
	private void initDisplay() {
		// The internal source only gets a title; no list or adapter is built, so mListAdapter
		// stays null.
		if(mSource == Record.SOURCE_INTERNAL) {
			getSherlock().getActionBar().setTitle(mData.getLabel("internalRecords", "menu"));
		} else if (mSource == Record.SOURCE_ANDROID) {
			getSherlock().getActionBar().setTitle(mData.getLabel("androidContacts", "menu"));
			FrameLayout fl = (FrameLayout) findViewById(R.id.EditorFrame);
			HorizontalScrollView accountFilterView = (HorizontalScrollView) findViewById(R.id.accountFilter);
			mLinearLayout = new LinearLayout(this);
			mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Headers come ready-made from DataManager, so nothing here queries the contacts
			// provider.
			ArrayList<NativeContact> contacts = mData.getAndroidContactHeaders();
			ArrayList<String> accounts = mData.getNativeAccounts();
			Button button; 
			// With no accounts, no button row is added, but the list below is still built.
			if (accounts.size() > 0) {
				button = new Button(this);
				button.setText("All");
				mLinearLayout.addView(button);
				// The "All" button's empty tag goes to setAccountConstraint as the account value.
				button.setTag("");
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						mListAdapter.setAccountConstraint((String) v.getTag());
						mListAdapter.getFilter().filter("Search");						
					}
				});
			
				// Substrings are tested in this order and the first match names the button. A null
				// or empty account, or one containing ".phone", is labelled Phone. One containing
				// ".sim" and neither earlier substring is labelled Sim. An account matching none
				// of these gets no button.
				ArrayList<String> displayAccounts = new ArrayList<String>();
				displayAccounts.add("com.google");
				displayAccounts.add(".phone");
				displayAccounts.add(".sim");
				
				for (int i = 0; i < accounts.size(); i++) {
					String acct;
					if (accounts.get(i) == null)
						acct = "Phone";
					else if (accounts.get(i).contains(displayAccounts.get(0)))
						acct = "Google";
					else if (accounts.get(i).contains(displayAccounts.get(1)) || accounts.get(i).equals(""))
						acct = "Phone";
					else if (accounts.get(i).contains(displayAccounts.get(2)))
						acct = "Sim";
					else
						continue;
					button = new Button(this);
					button.setText(acct);
					mLinearLayout.addView(button);
					// The tag holds the raw account string rather than the label, so the filter
					// receives the stored account value; for a null account it is null.
					button.setTag(accounts.get(i));
					button.setOnClickListener(new View.OnClickListener() {
					
						@Override
						public void onClick(View v) {
							mListAdapter.setAccountConstraint((String) v.getTag());
							mListAdapter.getFilter().filter("Search");
							
						}
					});
				}
			
				accountFilterView.addView(mLinearLayout);
			}
			mListView = new ListView(this);
			// Read for the current source, the same key onSavePressed writes with setRelation.
			mRelatedContacts = mCurrentRecord.getRelated(mSource);
			// The platform multiple-choice row layout draws the check marks, and contacts holds
			// the header list from DataManager.
			mListAdapter = new NativeContactAdapter(this, android.R.layout.simple_list_item_multiple_choice, contacts, mRelatedContacts);
			// Sorted once before the adapter is attached, so the first draw already shows the
			// sorted order.
			mListAdapter.sortChecked();
			mListView.setAdapter(mListAdapter);
			mListView.setTextFilterEnabled(true);
			mListView.setFastScrollEnabled(true);
			fl.addView(mListView);
		}	
	}
	
	/**
	 * Loads full contact entries on one background task into a list the adapter already holds,
	 * then refreshes the adapter once when the task finishes.
	 */
	private void initDisplayInOneTask() {
		if(mSource == Record.SOURCE_INTERNAL) {
			getSherlock().getActionBar().setTitle("@Home Records");
		} else if (mSource == Record.SOURCE_ANDROID) {
			getSherlock().getActionBar().setTitle("Android Contacts");
			mListView = new ListView(this);
			// A task kept in the field is cancelled without interrupting before a new load begins.
			if (mNativeContactRetrievalTask != null) {
				mNativeContactRetrievalTask.cancel(false);
			}
			// The same list object is filled off the UI thread and shown by the adapter;
			// notifyDataSetChanged in onPostExecute makes the rows appear.
			final ArrayList<NativeContact> contacts = new ArrayList<NativeContact>();
			mRelatedContacts = mCurrentRecord.getRelated(mSource);
			mListAdapter = new NativeContactAdapter(this, R.layout.related_list_item_selection, contacts, mRelatedContacts);
			mListView.setAdapter(mListAdapter);
				
			AsyncTask<Void, Void, Void> nativeContactRetrievalTask = new AsyncTask<Void, Void, Void>() {
			@Override
				protected Void doInBackground(Void...voids) {					
					mCr = getContentResolver();	
					Cursor cur = mCr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
					while (cur.moveToNext()) {
						String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
						String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						NativeContact nc = new NativeContact(id, name);
						Cursor pCur = mCr.query(
							       ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[]{id}, null);
						while (pCur.moveToNext()) 
						{
							String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							// The phone type is read as text and parsed, so a non-numeric value
							// would throw NumberFormatException and stop the load.
							int type = Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
							// A home or work number fills phone only while phone is still empty.
							// The first mobile or work mobile number sets both mobile and phone
							// and ends the scan. Example: rows home A then mobile B give phone B
							// and mobile B. Rows mobile B then home C stop at B, so phone stays B.
							if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
								if (nc.getPhone() == null) {
									nc.setPhone(phone);
							}}
							if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
								if (nc.getMobile() == null) {
									nc.setMobile(phone);
									nc.setPhone(phone);
									break;
								}
							}
						}
						pCur.close();
						Cursor emailCur = mCr.query( 
							ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
							new String[]{id}, null);
						// Only the first email row is kept; the loop breaks after one pass.
						while (emailCur.moveToNext()) { 
							String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							nc.setEmail(email);
							break;
						}
					emailCur.close();
					contacts.add(nc);
					}
					cur.close();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					mListAdapter.notifyDataSetChanged();
					mListView.setTextFilterEnabled(true);
				}
			};
			nativeContactRetrievalTask.execute();	
		}
		mListView.setFastScrollEnabled(true);
		FrameLayout fl = (FrameLayout) findViewById(R.id.EditorFrame);
		fl.addView(mListView);
	}
	
	/**
	 * Reads contact ids on the UI thread, then starts one task per id that re-queries that contact
	 * and builds its entry.
	 */
	private void initDisplayTaskPerContact() {
		if(mSource == Record.SOURCE_INTERNAL) {
			getSherlock().getActionBar().setTitle("@Home Records");
		} else if (mSource == Record.SOURCE_ANDROID) {
			getSherlock().getActionBar().setTitle("Android Contacts");
			mListView = new ListView(this);
			if (mNativeContactRetrievalTask != null) {
				mNativeContactRetrievalTask.cancel(false);
			}
			final ArrayList<NativeContact> contacts = new ArrayList<NativeContact>();
			mRelatedContacts = mCurrentRecord.getRelated(mSource);
			mListAdapter = new NativeContactAdapter(this, R.layout.related_list_item_selection, contacts, mRelatedContacts);
			mListView.setAdapter(mListAdapter);
			mCr = getContentResolver();
				
			Cursor cur = mCr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
			while (cur.moveToNext()) {
				final String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				// Each task gets its id as an argument, so it can outlive the outer cursor, which
				// is closed once all tasks have started.
				AsyncTask<String, Void, NativeContact> nativeContactRetrievalTask = new AsyncTask<String, Void, NativeContact>() {
					@Override
					protected NativeContact doInBackground(String...ids) {					
						String id = ids[0];
						Cursor c = mCr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{id}, null);
						// The by-id query is expected to return a row; the result of moveToNext is
						// not checked before the name is read.
						c.moveToNext();
						String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						NativeContact nc = new NativeContact(id, name);
						Cursor pCur = mCr.query(
							       ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
								new String[]{id}, null);
						while (pCur.moveToNext()) 
						{
							String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							int type = Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
							if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
								if (nc.getPhone() == null) {
									nc.setPhone(phone);
							}}
							if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
								if (nc.getMobile() == null) {
									nc.setMobile(phone);
									nc.setPhone(phone);
									break;
								}
							}
						}
						pCur.close();
						Cursor emailCur = mCr.query( 
							ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
							new String[]{id}, null);
						while (emailCur.moveToNext()) { 
							String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							nc.setEmail(email);
							break;
						}
						emailCur.close();
						c.close();
						return nc;
					}
					
					@Override
					protected void onPostExecute(NativeContact result) {
						// Entries are added in the order tasks finish, not in cursor order, and
						// the list is re-sorted after every addition.
						contacts.add(result);
						mListAdapter.notifyDataSetChanged();
						mListAdapter.sortChecked();					
					}
				};
				nativeContactRetrievalTask.execute(id);	
			}
			cur.close();
		}
		mListView.setFastScrollEnabled(true);
		mListView.setTextFilterEnabled(true);
		FrameLayout fl = (FrameLayout) findViewById(R.id.EditorFrame);
		fl.addView(mListView);
	}
			
		
	/**
	 * Builds the same contact entries synchronously on the calling thread, with the same phone and
	 * email selection rules as the task versions.
	 */
	private ArrayList<NativeContact> getAndroidContacts() {
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		ArrayList<NativeContact> contactsArray = new ArrayList<NativeContact>();
		// One phone query and one email query run for each contact, so the cost grows with the
		// number of contacts.
		while (cur.moveToNext()) {
			String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
			String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			NativeContact nc = new NativeContact(id, name);
			Cursor pCur = cr.query(
				       ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[]{id}, null);
			while (pCur.moveToNext()) 
			{
				String phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int type = Integer.parseInt(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
				if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
					if (nc.getPhone() == null) {
						nc.setPhone(phone);
				}}
				if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE || type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE) {
					if (nc.getMobile() == null) {
						nc.setMobile(phone);
						nc.setPhone(phone);
						break;
					}
				}
			}
			pCur.close();
			Cursor emailCur = cr.query( 
				ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
				new String[]{id}, null);
			while (emailCur.moveToNext()) { 
				String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				nc.setEmail(email);
				break;
			}
			emailCur.close();
			contactsArray.add(nc);	
		}
		cur.close();
		// The list is newly built on every call and is not cached on the activity.
		return contactsArray;
	}
}
