/*
 * Hosts the record list screen for one tab. It reads the tab name from the launching intent,
 * resolves the Tab through the application's DataManager, titles the action bar with the tab's
 * label and icon, and inflates the list layout. The action bar offers Add, plus Import when the
 * tab allows it; each launches another screen with the tab name as an extra. refresh lets callers
 * re-run the list fragment's onResume so it rebuilds from current data.
 */
package com.raldedor.athome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.related.ListImportRelateActivity;

public class RecordListDisplayActivity extends SherlockFragmentActivity {
    private Tab mTab;
    private DataManager mData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mData = ((AtHomeApplication) this.getApplication()).getData();

        ActionBar b = getSherlock().getActionBar();
        b.setDisplayHomeAsUpEnabled(true);
        String tabname=null;
        Bundle extras = getIntent().getExtras();
        if (extras!=null){
            tabname = extras.getString("tabName");
        }
        // Without a tabName extra, mTab stays null, and the options menu then offers nothing, as
        // there is no tab to add to.
        if (tabname!=null){
            mTab = mData.getTabByName(tabname);
            getSupportActionBar().setTitle(mData.getLabel(tabname,"tabs"));
            b.setIcon(mData.getIconDrawable(mTab.getIcon()));
        }
        initDisplay();
    }

    private void initDisplay(){
        setContentView(R.layout.records_list_display);
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        View detailsFrame = findViewById(R.id.details);
        // In single-pane layouts the menu is cleared and rebuilt from onCreateOptionsMenu on every
        // prepare. While the details pane is visible, its current items are kept as they are.
        if (!((detailsFrame != null) && detailsFrame.getVisibility() == View.VISIBLE)){
            menu.clear();
            onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mTab==null)
            return true;

        SubMenu sub = menu.addSubMenu(Menu.NONE, 91,Menu.CATEGORY_SYSTEM,"Add");
        sub.setIcon(R.drawable.ic_action_add);
        sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Import is shown only when a tab was resolved and that tab allows importing.
        if (mTab!=null) {
            if (mTab.canImport()){
                sub=menu.addSubMenu(Menu.NONE,92,Menu.CATEGORY_SYSTEM,"Import");
                sub.setIcon(R.drawable.ic_action_import);
                sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Boolean itemHandled=true;
        if (item.getItemId()==android.R.id.home) {
            this.finish();
        }
        else if (item.getItemId()==91) {//Add New Record
            Intent newRecord = new Intent(this, RecordEditorActivity.class);
            String id=null;
            newRecord.putExtra("tabName", mTab.getName());
            // id is sent as null, so the editor gets no existing record id and treats the request
            // as a new record.
            newRecord.putExtra("id", id);
            startActivity(newRecord);
        }
        else {
            if (item.getItemId()==92) {//Import
                Intent importActivity = new Intent(this, ListImportRelateActivity.class);
                importActivity.putExtra("tabName", mTab.getName());
                startActivity(importActivity);
            }
            // Import and any unmatched id also reach the superclass, whose result becomes the
            // return value.
            itemHandled=super.onOptionsItemSelected(item);
        }

        return itemHandled;
    }
    
    @Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public void onActionModeFinished(ActionMode mode) {

		super.onActionModeFinished(mode);
	}
	public void refresh(){
		// Re-runs onResume on the fragment in R.id.records. For RecordListFragment2 that rebuilds
		// the adapter from the tab's current records.
		getSupportFragmentManager().findFragmentById(R.id.records).onResume();
		this.onResume();
	}

}
