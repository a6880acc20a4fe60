/*
 * A list fragment that switches its ListView to modal multiple-choice mode once the activity
 * exists. Item clicks are ignored.
 */
package com.raldedor.athome;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

public class RecordListFragment extends SherlockListFragment {


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        
        // getExtras() is dereferenced directly, so the hosting activity must be started with
        // extras.
        String[] values = new String[] {"1","2","3",getActivity().getIntent().getExtras().getString("tabName") };
        getActivity().getBaseContext();

        ListView lv = getListView();

        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
