/*
 * Wraps a list of Row items for a list view, keeping the context and list in fields and relying on
 * ArrayAdapter's default row views.
 */
package com.raldedor.athome.data.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.raldedor.athome.data.Row;

import java.util.ArrayList;

/**
 * Array adapter holding Row items for editing.
 */

public class RowEditAdapter extends ArrayAdapter<Row> {

    private Context mContext;
    private ArrayList<Row> mItems;

    public RowEditAdapter(Context context, int textViewResourceId,
                          ArrayList<Row> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mItems = objects;
    }

}
