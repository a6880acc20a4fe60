/*
 * Supplies a list view with Row items, leaving out any row whose string form is empty. The
 * constructor builds the filtered list once, and getView, getCount and getItem all read that list,
 * so their positions agree. Each row renders itself through its own getView in display mode.
 */
package com.raldedor.athome.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.raldedor.athome.data.Row;

import java.util.ArrayList;

/**
 * Handles display of Row items, setting their layout and properties.
 *
 */

public class RowAdapter extends ArrayAdapter<Row> {

    private int mLayoutResourceId;
    private ArrayList<Row> mItems;
    private ArrayList<Row> mDisplayedItems;


    public RowAdapter(Context context, int textViewResourceId, ArrayList<Row> objects) {
        super(context, textViewResourceId, objects);
        mItems = objects;
        mLayoutResourceId = textViewResourceId;
        // Built only here, so the counts and positions the list sees match the rows as they were
        // when the adapter was made.
        mDisplayedItems = filterArray(mItems);
    }
    //this function returns filtered ArrayList, where rows with empty strings are left out
    //filtered array used in getView(), getCount() and getItem() functions
    private ArrayList<Row> filterArray(ArrayList<Row> items) {
        ArrayList<Row> newArray = new ArrayList<Row>();
        // Walks mItems in order and keeps each row whose toString() is not the empty string, so
        // later rows move up past any that are dropped.
        for (int i = 0; i < mItems.size(); i++) {
            if (!mItems.get(i).toString().equals("")) {
                newArray.add(mItems.get(i));
            }
        }
        return newArray;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(mLayoutResourceId, null);
        Row item = mDisplayedItems.get(position);
        return item.getView(getContext(), v, Row.MODE_DISPLAY);
    }
    @Override
    public int getCount() {
        return mDisplayedItems.size();
    }
    @Override
    public Row getItem(int position) {
        return mDisplayedItems.get(position);
    }
}
