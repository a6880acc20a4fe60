/*
 * Shows records in a list whose rows carry the record name and its description. In the
 * record_list_item layout a row also gets a call button and a checkbox. The checkbox mirrors the
 * ListView's checked state. Background and text colour depend on that state, on whether the
 * SelectListView reports the row as selected, and on screen orientation. sortName reorders the
 * records by name through ArrayAdapter.sort.
 */
package com.raldedor.athome.data.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedor.athome.R;
import com.raldedor.athome.SelectListView;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;

/*
 * The records list needs to be a bit better than just a simple text view.  This class
 * makes use of a new layout and view style, and presents a "call" button where
 * appropriate.
 * 
 */
public class RecordAdapter extends ArrayAdapter<Record> {
	/**
	 * Layout inflated for each row; the call button and checkbox logic runs only for
	 * R.layout.record_list_item.
	 */
	private int mLayoutResourceId;
	/**
	 * When true, the call button is left as the layout defines it.
	 */
	private boolean mDualPane;
	
	public RecordAdapter(Context context,
			int textViewResourceId,
			ArrayList<Record> objects, boolean dualPane) {
		super(context, textViewResourceId, textViewResourceId, objects);
		mLayoutResourceId = textViewResourceId;
		mDualPane = dualPane;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(mLayoutResourceId, null);

            // The tag is set only when a row is first inflated, not when a recycled row is
            // rebound.
            v.setTag(getItem(position).getId());
        }

        TextView t = (TextView)v.findViewById(R.id.RecordName);
        t.setText(getItem(position).toString());
        
        TextView ts = (TextView)v.findViewById(R.id.RecordDescription);
        String descr = getItem(position).getDescription();
        boolean descrPhone = getItem(position).isDescriptionPhone();
        ts.setText(descr);
        ts.requestLayout();

        if (mLayoutResourceId == R.layout.record_list_item) {
			// Only in this list style do we have the call button
			ImageView callButton = (ImageView)v.findViewById(R.id.RecordListButtonCall);
			
			// The number travels on the button's tag, so the click listener dials whatever
			// description this row was last bound with.
			callButton.setTag(descr);
			// In dual pane the call button stays gone, as the layout sets it; the pane has its own call item.
			if (!mDualPane) {
				TelephonyManager tm = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
				// A non-null voicemail number is taken as the sign that the device can place
				// calls.
				String ableToMakePhoneCalls = tm.getVoiceMailNumber();
				// Shown only when calls look possible, the description is non-empty and the record
				// says its description is a phone number; otherwise hidden so a recycled row loses
				// its button.
				if (ableToMakePhoneCalls != null && descr != null && !descr.equals("") && descrPhone) {
					callButton.setVisibility(View.VISIBLE);
					callButton.setOnClickListener(new View.OnClickListener() {
						public void onClick (View v) {
							Utils.dialPhone(getContext(), (String)v.getTag());
						}
					});
				} else {
					callButton.setVisibility(View.GONE);
				}
			}

			CheckBox checkBox = (CheckBox) v.findViewById(R.id.RecordCheck);
	        // Requires the parent to be a ListView, and further down a SelectListView.
	        checkBox.setChecked(((ListView) parent).isItemChecked(position));
	        // Checked rows get the close-text colour and the marked background, which becomes the
	        // arrow variant when the row is also selected in landscape.
	        if (checkBox.isChecked())     
	        {
	        		t.setTextColor(getContext().getResources().getColor(R.color.action_bar_close_text));
	            ts.setTextColor(getContext().getResources().getColor(R.color.action_bar_close_text));
	        		v.setBackgroundResource(R.drawable.record_list_marked);
	        		
	            if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	            {
	            	if (((SelectListView)parent).isItemSelected(position))
	            	{
		        			v.setBackgroundResource(R.drawable.record_list_arrow_marked);	            		  
	            	}
	            }
	        } else {
	    			// Colours are reset to black here because recycled rows may carry the
	    			// highlight colour from a checked or selected row.
	    			t.setTextColor(getContext().getResources().getColor(android.R.color.black));
	            ts.setTextColor(getContext().getResources().getColor(android.R.color.black));
	    			v.setBackgroundResource(R.drawable.list_background_holo);
	
	            // An unchecked selected row uses the arrow background in landscape and the plain
	            // activated background in portrait.
	            if (((SelectListView)parent).isItemSelected(position))
	            {
	            	if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	            	{
	            		t.setTextColor(getContext().getResources().getColor(R.color.action_bar_close_text));
	            		ts.setTextColor(getContext().getResources().getColor(R.color.action_bar_close_text));
	            		v.setBackgroundResource(R.drawable.record_list_arrow_activated);	            		  
	            	}
	            	else
	            	{
	            		t.setTextColor(getContext().getResources().getColor(R.color.action_bar_close_text));
	            		ts.setTextColor(getContext().getResources().getColor(R.color.action_bar_close_text));
	            		v.setBackgroundResource(R.drawable.record_list_activated);
	            	}
	            }
	        }
		}
		
		// Reapplied after the background change, since setting a background drawable can replace
		// the view's padding with the drawable's own.
		v.setPadding(10, 10, 10, 10);
		return v;
	}

    class NameComparator implements Comparator<Record> {
    		@Override
    		public int compare(Record l1, Record l2) {
    			// Compares the names the rows display, ignoring case.
    			return (l1.toString().compareToIgnoreCase(l2.toString()));
    		}
    }
    
    public void sortName() {
    		// ArrayAdapter.sort reorders the backing list and refreshes the view.
    		this.sort(new NameComparator());
    }
  
}
