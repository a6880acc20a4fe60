/*
 * A ListView that keeps two separate states: checked rows for batch actions, and one highlighted
 * row for the opened record. A press that starts near the left edge and ends on the same row
 * toggles that row's check instead of clicking it. The number of checked rows starts, retitles or
 * ends an action mode that offers SMS, email, export and delete. The context must be a
 * SherlockFragmentActivity and the adapter a RecordAdapter of Record items, since both are cast
 * unchecked. Ending the action mode clears all checks.
 */
package com.raldedor.athome;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.data.adapters.RecordAdapter;
import com.raldedor.athome.util.Utils;

import java.util.ArrayList;

public class SelectListView extends ListView{
    /**
     * Set while a left-edge press is in progress. It is cleared once the finger reaches another
     * row or the gesture ends.
     */
    boolean mSelectionMode = false;
    int mStartPosition;
    private ActionMode mActionMode;
    private SherlockFragmentActivity mActivity;
    private Tab mTab;
    /**
     * Position drawn as highlighted. The initial -1 matches no row.
     */
    private int mSelectedPosition=-1;

    public SelectListView(Context context, Tab tab) {
        this(context, null, 0,tab);
    }

    public SelectListView(Context context, AttributeSet attrs, int defStyle, Tab tab) {
        super(context, attrs, defStyle);
        // Uses plain multiple choice rather than modal, so this class starts and ends its own
        // action mode in setItemChecked.
        setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mActivity = (SherlockFragmentActivity)context;
        mTab=tab;
    }

    public SelectListView(Context context, AttributeSet attrs, Tab tab) {
        this(context, attrs, 0,tab);
    }

    public Tab getTab() {
		return mTab;
	}


	public void setTab(Tab mTab) {
		this.mTab = mTab;
	}



	/**
	 * Replaces the default handling, which would toggle the checked state in multiple-choice mode.
	 * Here a click only plays the sound, sends the accessibility event and forwards to the
	 * listener.
	 */
	@Override
    public boolean performItemClick(View view, int position, long id) {
        
        boolean handled = false;
		AdapterView.OnItemClickListener onItemClickListener = getOnItemClickListener();

		if (onItemClickListener != null) {
			this.playSoundEffect(SoundEffectConstants.CLICK);
			if (view != null) {
				view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
			}
			onItemClickListener.onItemClick(this, view, position, id);
			handled = true;
		}
		return handled;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	boolean retval=true;
        final int action = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();

        // a touch near the left edge toggles the row's checked state
        if (action == MotionEvent.ACTION_DOWN && x < 70) {
            mSelectionMode = true;
            mStartPosition = pointToPosition(x, y);
        }

        // Ordinary touches, and the rest of a gesture once edge mode is dropped, go to ListView
        // for scrolling and clicks.
        if (!mSelectionMode) {
        	retval=super.onTouchEvent(event);
        }
        else {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    int endPosition = pointToPosition(x, y);
                    // Dragging onto another row abandons the toggle; for example, starting on row
                    // 2 and moving over row 3.
                    if (endPosition != mStartPosition) {
                        mSelectionMode = false;
                    }
                break;
                case MotionEvent.ACTION_DOWN:
                    break;
                // Any other action, such as up or cancel, ends the gesture and toggles the row
                // under the finger.
                default:
                    mSelectionMode = false;
                    int itemPosition=pointToPosition(x, y);
                    // A press that began outside any row toggles nothing.
                    if (mStartPosition != ListView.INVALID_POSITION) {
                        this.setItemChecked(itemPosition, isItemChecked(itemPosition)?false:true);
                    }

                }
        }
        return retval;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        super.setItemChecked(position, value);
        // Every check change recomputes the count. Zero ends the action mode; otherwise the mode
        // is started once and retitled, so three checked rows show "3 selected".
        long x[]=this.getCheckItemIds();
        int checked = x.length;
        if (checked == 0) {
            if (mActionMode != null) {
                mActionMode.finish();
            }
        } else {
            if (mActionMode == null) {
				mActionMode = mActivity.startActionMode(new ModeCallback());
            }
            mActionMode.setTitle(checked + " selected");
            Utils.actionModeColorFix(mActivity);
        }
    }
    
    /**
     * Only records the position and redraws through notifyDataSetChanged, which lets rows consult
     * isItemSelected again.
     */
    public void setItemSelected(int position){
    	RecordAdapter a=(RecordAdapter)getAdapter();
    	mSelectedPosition=position;
    	a.notifyDataSetChanged();
    }
    
    public boolean isItemSelected(int position){
    	return (position==mSelectedPosition);
    }

    /**
     * Unchecks through super.setItemChecked so the count logic does not run again while the action
     * mode is being destroyed.
     */
    public void clearChecked() {
        SparseBooleanArray checkedItems = getCheckedItemPositions();
        for (int i = 0; i < checkedItems.size(); i++) {
            if (checkedItems.valueAt(i)) {
                super.setItemChecked(checkedItems.keyAt(i), false);
            }
        }
    }
    

    /**
     * Builds the action-mode menu from the tab's capabilities. It acts on the rows that are
     * checked when an item is tapped.
     */
    class ModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	// Without a tab, only Delete is offered.
        	if (mTab!=null) {

				//Send SMS
				if (mTab.canMessage()){
					menu.add(Menu.NONE, 171, 0, "Send SMS")
							.setIcon(R.drawable.ic_action_message)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					//Send Email
					menu.add(Menu.NONE, 172, 0, "Send Email")
							.setIcon(R.drawable.ic_action_email)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				}
				if (mTab.canImport()){
					menu.add(Menu.NONE, 173, 0, "Export")
							.setIcon(R.drawable.ic_action_import)
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
        	}
            menu.add(Menu.NONE, 99, 0, "Delete")
                    .setIcon(R.drawable.ic_action_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            DataManager data=((AtHomeApplication)mActivity.getApplication()).getData();
            SparseBooleanArray checkedItems = getCheckedItemPositions();
            final int total=getCount();

            switch (item.getItemId()) {
                case 99: //Delete
                		for (int i = total-1; i>=0;i--) {
                			if (checkedItems.get(i)){
                				Record r=(Record) SelectListView.this.getItemAtPosition(i);
                				// With no tab set, each record is deleted from the tab named by
                				// its own tab name.
                				if (mTab==null){
                                    data.deleteRecord(data.getTabByName(r.getTabName()), r);
                                }
                				else
                					data.deleteRecord(mTab, r);

                			}
                		}
                    // On API 11 and later the whole activity is recreated to show the new data.
                    // Older versions refresh in place, which requires the host to be a
                    // RecordListDisplayActivity.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        mActivity.recreate();
                    } else {
                        ((RecordListDisplayActivity)mActivity).refresh();
                    }
                    break;
                case 171:
                    String mobilenumbers="";
                    String delimiter=";";
                    // Recipients are joined with ";" unless the manufacturer check switches the
                    // separator to ",".
                    if (Build.MANUFACTURER.toLowerCase().contains("samsung")) delimiter=",";
                    for (int i = total-1; i>=0;i--) {
                        if (checkedItems.get(i)){
                            Record r=(Record) SelectListView.this.getItemAtPosition(i);
                            // Only the first mobile number of each record is used, and records
                            // without one are skipped.
                            ArrayList<String> phones=r.getDataArrayByType("phones","mobile");
                            if (phones!=null)
                                if (phones.size()>0) mobilenumbers+=phones.get(0)+delimiter;
                        }
                    }
                    if (!mobilenumbers.equals("")){
                        // Drops the trailing separator, so "a;b;" becomes "a;b". An empty result
                        // stays empty and is still passed on.
                        mobilenumbers=mobilenumbers.substring(0,mobilenumbers.length()-1);
                    }
                    Utils.sendMessage(mActivity, mobilenumbers);
                    break;
                case 172:
                    String emails="";
                    for (int i = total-1; i>=0;i--) {
                        if (checkedItems.get(i)){
                            Record r=(Record) SelectListView.this.getItemAtPosition(i);
                            // Takes only the first email of each record, joined with ";".
                            ArrayList<String> emaillist=r.getDataArray("email");
                            if (emaillist!=null)
                                if (emaillist.size()>0) emails+=emaillist.get(0)+";";
                        }
                    }
                    if (!emails.equals("")){
                        emails=emails.substring(0,emails.length()-1);
                    }
                    Utils.sendEmail(mActivity, emails);
                    break;
                case 173:
                    for (int i = total-1; i>=0;i--) {
                        if (checkedItems.get(i)){
                            Record r=(Record) SelectListView.this.getItemAtPosition(i);
                            data.exportContact(r);
                        }
                    }
                    break;

            }

            // Every action ends the mode, which triggers onDestroyActionMode and clears the
            // checks.
            mode.finish();
            return true;
    	            
        }

        @Override
         public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference lets the next check start a new action mode.
            mActionMode = null;
            clearChecked();
            
        }

    }
}
