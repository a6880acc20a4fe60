/*
 * Edits one record as a scrolling column of editable row views, or creates a new record when the
 * intent has no "id" extra. onCreate wires the action-bar Done button, loads or adds the record
 * through the application's DataManager, and then initContent builds a Row per "row" element of
 * the detail form before initDisplay inflates an edit view for each. Done writes every child view
 * back to the record in order, saves and finishes. Delete removes the record, and leaving by back
 * or Discard also removes it when its text is blank.
 */
package com.raldedor.athome;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Row;
import com.raldedor.athome.data.Tab;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RecordEditorActivity extends SherlockFragmentActivity {
	private DataManager mData;
	private Tab mTab;
	private String mTabname;
	private String mId;
	/**
	 * Either looked up by id or freshly added by createRecord; every later step works on this
	 * record.
	 */
	private Record mCurrentRecord;
	private ArrayList<Row> mContent;
	private LinearLayout mLinearLayout;
	private ScrollView mScroller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_editor_display);

		// Set up the custom actionbar
		ActionBar bar = getSherlock().getActionBar();
		View editorActionView = getLayoutInflater().inflate(
				R.layout.record_editor_action_bar, null);
		bar.setCustomView(editorActionView,
				new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT));
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		View doneButton = editorActionView
				.findViewById(R.id.edit_dialog_action_done_button);
		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// write all of the data from the fields to the current
				// record
				int l = mLinearLayout.getChildCount();
				// Children of mLinearLayout are in the same order as mContent, one edit view per
				// row, so each row's values are written back in turn. Done calls finish directly,
				// so the blank-record check in onBackPressed does not run here.
				if (l > 0) {
					for (int i = 0; i < l; i++) {
						LinearLayout ll = (LinearLayout) mLinearLayout
								.getChildAt(i);
						mCurrentRecord.writeRow(ll);
					}
				}

				// update the data
				mData.writeData();
				finish();
			}
		});

		mData = ((AtHomeApplication) getApplication()).getData();
		Bundle extras = getIntent().getExtras();
		mTabname = extras.getString("tabName");
		mTab = mData.getTabByName(mTabname);
		mId = extras.getString("id");
		// A missing id means a new record: it is added to the tab at once and gets its id, so a
		// blank one has to be removed on back or Discard.
		if (mId == null)
			createRecord();
		else
			initRecord();

		initContent();
		// Has to follow initContent, because it builds one edit view for each Row in mContent.
		initDisplay();
	}

	private void initDisplay() {
		mLinearLayout = new LinearLayout(this);
		mLinearLayout.setOrientation(LinearLayout.VERTICAL);

		mScroller = new ScrollView(this);

		for (int i = 0; i < mContent.size(); i++) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = vi.inflate(R.layout.record_row, null);
			View ev = mContent.get(i).getView(this, v, Row.MODE_EDIT);
			mLinearLayout.addView(ev);
		}

		mScroller.addView(mLinearLayout);

		// The scroll view holding all the row views goes into the EditorFrame of the content
		// layout.
		FrameLayout fl = (FrameLayout) findViewById(R.id.EditorFrame);
		fl.addView(mScroller);
	}

	private void initRecord() {

		mCurrentRecord = mData.getTabByName(mTabname).getRecordById(mId);

	}

	private void createRecord() {
		mCurrentRecord = mData.addRecord(mTab);
		mId = mCurrentRecord.getId();

	}

	private void initContent() {
		mContent = new ArrayList<Row>();

		try {
			NodeList xRowsList = mCurrentRecord.getDetailForm()
					.getElementsByTagName("row");
			if (xRowsList.getLength() > 0) {
				for (int i = 0; i < xRowsList.getLength(); i++) {
					Element xRow = (Element) xRowsList.item(i);
					Row currentRow = new Row(xRow, mCurrentRecord, mData);
					mContent.add(currentRow);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sub;

		// Ids 89 and 90 are the ones onOptionsItemSelected reacts to.
		sub = menu.addSubMenu(0, 89,
				Menu.CATEGORY_SYSTEM, "Delete");
		sub.setIcon(R.drawable.ic_action_delete);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		sub = menu.addSubMenu(0, 90,
				Menu.CATEGORY_SYSTEM, "Discard");
		sub.setIcon(R.drawable.ic_action_cancel);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	public void onSavePressed(View v) {
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		try {
			if (item.getItemId() == 90) {
				// Discard goes through this class's onBackPressed, which removes the record only
				// if its text is blank.
				onBackPressed();
			}

			if (item.getItemId() == 89) {
				deleteItem();
			}
			return true;
		} catch (Exception e) {
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Calls the superclass back directly so this class's onBackPressed does not try to remove the
	 * same record a second time.
	 */
	private void deleteItem() {
		// delete the record
		mData.deleteRecord(mTab, mCurrentRecord);
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// A record whose text is empty or blank (the spaces that join empty compact parts), such as
		// a new one that was never filled in, is removed on leaving so no blank entry is kept.
		if (mCurrentRecord.toString().trim().equals("")) {
			mData.deleteRecord(mTab, mCurrentRecord);
		}

		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
	}

	@Override
	public void onActionModeStarted(android.view.ActionMode mode) {
		try {
			// Above HONEYCOMB, finds the platform action-mode bar and its close button by
			// framework id names, and recolours the close button's second child as its label; any
			// lookup failure is ignored so the action mode still shows.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {

				super.onActionModeStarted(mode);
				int closeButtonId = this.getResources().getIdentifier(
						"action_mode_close_button", "id", "android");
				int contextId = this.getResources().getIdentifier(
						"action_context_bar", "id", "android");
				ViewGroup decorView = (ViewGroup) this.getWindow()
						.getDecorView();
				final View abContext = decorView.findViewById(contextId);
				LinearLayout close = (LinearLayout) abContext
						.findViewById(closeButtonId);
				TextView t = (TextView) close.getChildAt(1);
				if (t != null)
					t.setTextColor(getResources().getColor(
							R.color.action_bar_close_text));

			}

		} catch (Exception e) {
		}
	}

}
