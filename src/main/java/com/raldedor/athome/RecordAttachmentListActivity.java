/*
 * Hosts a single RecordAttachmentListFragment and hands it the launching intent's extras as
 * arguments, so it can find the record by tab name and id. Two always-visible action items start
 * file or gallery selection on behalf of the fragment. Results that come back are forwarded to the
 * fragment by hand.
 */
package com.raldedor.athome;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldedor.athome.util.Utils;

public class RecordAttachmentListActivity extends SherlockFragmentActivity {
    
	RecordAttachmentListFragment mGallery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create our Fragments; after a rotation the restored one is kept
        mGallery = (RecordAttachmentListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (mGallery == null) {
            mGallery = new RecordAttachmentListFragment();
            mGallery.setArguments(getIntent().getExtras());
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, mGallery);
            ft.commit();
        }
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.addSubMenu(0,4,Menu.CATEGORY_SECONDARY,"Attach Image").setIcon(R.drawable.ic_action_attach_from_gallery).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.addSubMenu(0,3,Menu.CATEGORY_SECONDARY,"Attach File").setIcon(R.drawable.ic_action_attach_file).getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return super.onCreateOptionsMenu(menu);
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home and both attach items count as handled; only an item whose handling throws is
	    // passed to super.
	    boolean ret = true;
	    try{
	    if (item.getItemId() == android.R.id.home ) {
	        this.finish();
	    }
	    else if (item.getItemId() == 3) {
			Utils.launchFileSelection(mGallery);

		}
	    else if (item.getItemId() == 4) {
	    	Utils.launchFromGallerySelection(mGallery);
		}

	    } catch (Exception e) {
	        // If we couldn't handle the request let the super handle it.
	        ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check if this activity or child should handle return
		int fragmentindex = requestCode >> 16;
		if (fragmentindex != 0) {
			mGallery.onActivityResult(requestCode & 0xFFFF, resultCode,data);
			}
	}
}
