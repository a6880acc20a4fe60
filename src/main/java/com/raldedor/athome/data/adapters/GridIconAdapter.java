/*
 * Presents tabs as grid cells, one per position. Each cell shows the tab's icon and its label,
 * both looked up through the application's DataManager, and the count of its records, with a
 * different plate colour when the count is zero. A lock badge appears only when a password is set
 * and the tab is locked. Each cell is given the minimum width and height passed in, and the page
 * index is only stored for callers to read.
 */
package com.raldedor.athome.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.util.PasswordUtils;

import java.util.ArrayList;

public class GridIconAdapter extends ArrayAdapter<Tab> {
	Context mContext;
    ArrayList<Tab> mItems;
    DataManager mData;
    int mMinWidth, mMinHeight;
    /**
     * Stored by the constructor and returned by getPage; nothing else in this class uses it.
     */
    int mPage = 0;  // 0=first fragment, 1=second fragment...
    
    public GridIconAdapter(Context context, int textViewResourceId, ArrayList<Tab> tabs, int minWidth, int minHeight, int page) {
        super(context, textViewResourceId, tabs);
        mContext = context;
        mItems = tabs;
        // Requires the application context to be an AtHomeApplication, or this cast throws.
        mData = ((AtHomeApplication)context.getApplicationContext()).getData();
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mPage = page;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reuses convertView when given, so every field below is set on each call to overwrite
        // what a previous tab left.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.grid_item, null);
        }

        Tab item = mItems.get(position);
        int count;

        ((ImageView)v.findViewById(R.id.imgThumb)).setImageDrawable(mData.getIconDrawable(item.getIcon()));
        ((TextView)v.findViewById(R.id.imgText)).setText(mData.getLabel(item.toString(), "tabs"));
        // Example: a tab holding 3 records shows "3" on the light plate; with none, the text is
        // cleared and the empty plate is used.
        count = item.getRecords().size();
        if (count > 0) {
            ((TextView)v.findViewById(R.id.imgCount)).setText(Integer.toString(count));
            v.findViewById(R.id.gridPressPlate).setBackgroundResource(R.color.press_plate_light);
        } else {
            ((TextView)v.findViewById(R.id.imgCount)).setText("");
            v.findViewById(R.id.gridPressPlate).setBackgroundResource(R.color.press_plate_empty);
        }
        // Lock icon
        v.findViewById(R.id.imgLock).setVisibility(View.GONE);
        // The badge is hidden first so a recycled cell from a locked tab does not keep showing it.
        if (PasswordUtils.isPasswordSet(mContext) && item.isLocked())  {
            v.findViewById(R.id.imgLock).setVisibility(View.VISIBLE);
        }
        // Reapplied each time so every cell, new or recycled, is at least the size given to the
        // constructor.
        v.findViewById(R.id.gridPressPlate).setMinimumHeight(mMinHeight);
        v.findViewById(R.id.gridPressPlate).setMinimumWidth(mMinWidth);

        return v;
	}
	
	/**
	 * Returns the same list the adapter was built with, not a copy.
	 */
	ArrayList<Tab> getItems() {
	    return mItems;
	}
	
    @Override
    public Tab getItem(int position) {
        return mItems.get(position);
    }
    
    public int getPage() {
    	return mPage;
    }
    
}
