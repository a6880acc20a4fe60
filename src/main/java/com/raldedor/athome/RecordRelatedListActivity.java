/*
 * Hosts RecordRelatedListFragment for a single record, passing the launching intent's extras
 * straight through as the fragment's arguments. A Set Relation action opens SetRelationActivity
 * with the record's tab name and id and a source value of 1.
 */
package com.raldedor.athome;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.related.RecordRelatedListFragment;
import com.raldedor.athome.related.SetRelationActivity;

public class RecordRelatedListActivity extends SherlockFragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Adding only on first creation avoids a duplicate fragment after rotation, since the
		// fragment manager restores the existing one.
		if (savedInstanceState == null) {
		RecordRelatedListFragment deviceRelatedFragment = new RecordRelatedListFragment();
		deviceRelatedFragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, deviceRelatedFragment, "deviceRelatedFragment").commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sub = menu.addSubMenu(Menu.NONE, 3,Menu.CATEGORY_SECONDARY,"Set Relation");
		sub.setIcon(R.drawable.ic_action_add_relation);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Boolean itemHandled=true;
		try {
			if (item.getItemId()==android.R.id.home) {
				this.finish();
			}
			else if(item.getItemId()==3){
				// The relation screen opens only if a fragment tagged deviceRelatedFragment exists
				// and is currently visible.
				RecordRelatedListFragment deviceRelatedFragment=(RecordRelatedListFragment)getSupportFragmentManager().findFragmentByTag("deviceRelatedFragment");
				if (deviceRelatedFragment!=null) {
					if (deviceRelatedFragment.isVisible()){
						Intent setRelation = new Intent(this, SetRelationActivity.class);
						// Both extras are read from the launching intent, so it must carry extras.
						setRelation.putExtra("tabName", this.getIntent().getExtras().getString("tabName"));
						setRelation.putExtra("id", this.getIntent().getExtras().getString("id"));
						setRelation.putExtra("source", Record.SOURCE_ANDROID);
						startActivity(setRelation);
					}
				}
			}
		}catch (Exception e){
			// The superclass is consulted only when handling throws. Otherwise every item,
			// including an unknown one, reports true.
			itemHandled=super.onOptionsItemSelected(item);
		}
		return itemHandled;
	}
}
