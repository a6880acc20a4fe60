/*
 * An empty fragment type that adds nothing to SherlockFragment.
 */
package com.raldedor.athome;

import com.actionbarsherlock.app.SherlockFragment;

public class RelatedListFragment extends SherlockFragment {
}
