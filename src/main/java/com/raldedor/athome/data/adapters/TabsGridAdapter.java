/*
 * Splits a list of tabs into pages of a fixed grid and supplies one GridView per page to a
 * ViewPager. The constructor derives rows and columns from the window size, screen density and
 * screen-size class, then slices the tabs into mPagedTabs. instantiateItem reads those counts
 * again to size each cell and binds a GridIconAdapter over that page's slice. Clicks and long
 * clicks are forwarded to MainActivity, so the context passed in must be that activity.
 */
package com.raldedor.athome.data.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.raldedor.athome.MainActivity;
import com.raldedor.athome.R;
import com.raldedor.athome.data.Tab;

import java.util.ArrayList;

/**
 * Adapter to handle grid of tabs, their number of rows and columns, and pagination.
 */

public class TabsGridAdapter extends PagerAdapter {

    private final Context context;
    private ArrayList<ArrayList<Tab>> mPagedTabs;
    private int mWindowWidth;
    private int mWindowHeight;
    private int mNumRows;
    private int mNumCols;
    private int mNumFragments;
    private int mNumItems;

    public TabsGridAdapter(Context context) {
        this.context = context;
    }

    public TabsGridAdapter(Context context, ArrayList<Tab> tabs,
            int windowWidth, int windowHeight) {

        this.context = context;

        // Calculate how many rows and columns can fit on a single page
        mPagedTabs = new ArrayList<ArrayList<Tab>>();
        this.mWindowHeight = windowHeight;
        this.mWindowWidth = windowWidth;
        final float DEFAULTDENSITY = 170;
        final float SCREENDENSITY = this.context.getResources()
                .getDisplayMetrics().xdpi;
        // SCALING compares the horizontal dpi with a reference of 170; a 340 dpi screen gives 2,
        // doubling the space each row and column is assumed to need.
        final float SCALING = SCREENDENSITY / DEFAULTDENSITY;

        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & 
               Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & 
               Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        if(xlarge == true)
        {
            final int IMAGEDIMEN = 120;
            final int TABWIDTH = 400;

            // Rows are capped at 6. The division is in float: a window height of 1000 at SCALING 1
            // gives floor(950 / 120) = 7, which the cap cuts to 6.
            this.mNumRows = (int) Math.min(Math.floor((windowHeight - 50) / (IMAGEDIMEN * SCALING)),6);
            this.mNumCols = Math.max((int) Math.ceil((windowWidth - 40) / (TABWIDTH * SCALING)), 2);
        }
        else if(large == true)
        {
            final int IMAGEDIMEN = 100;
            final int TABWIDTH = 400;

            this.mNumRows = (int) Math.min(Math.floor((windowHeight - 50) / (IMAGEDIMEN * SCALING)),6);
            this.mNumCols = Math.max((int) Math.ceil((windowWidth - 40) / (TABWIDTH * SCALING)), 2);
        }
        else
        {
            final int IMAGEDIMEN = 75;
            final int TABWIDTH = 230;

            this.mNumRows = (int) Math.min(Math.floor((windowHeight - 50) / (IMAGEDIMEN * SCALING)),6);
            // Unlike the larger layouts, columns round to nearest here: width 600 at SCALING 2
            // gives round(560 / 460) = 1, raised to the minimum of 2.
            this.mNumCols = Math.max(Math.round((windowWidth - 40) / (TABWIDTH * SCALING)), 2);

        }

        int itemsPerFragment = this.mNumRows * this.mNumCols;
        // Integer division counts only completely filled pages: 25 tabs at 12 per page give 2, and
        // the remainder check below adds a third.
        int numFragments = tabs.size() / itemsPerFragment;

        // With 5 tabs and 2 columns, the ceiling division below gives (5 + 1) / 2 = 3 rows. Fewer
        // rows make each cell taller in instantiateItem.
        if (numFragments == 0) {
            //all tabs fit on one page: use only as many rows as needed
            this.mNumRows = (tabs.size() + this.mNumCols - 1) / this.mNumCols;
        }

        // A partly filled last page counts as one more. No tabs at all give 0 pages, since both
        // the quotient and the remainder are 0.
        if (tabs.size() % itemsPerFragment != 0) {
            numFragments = numFragments + 1;
        }

        this.mNumFragments = numFragments;
        // Stays the full rows-times-columns size even when mNumRows was cut down above; the
        // slicing loop steps through tabs by this amount.
        this.mNumItems = itemsPerFragment;

        // Create fragments according to grid size
        for (int i = 0; i < mNumFragments; i++) {
            ArrayList<Tab> pageTabs = new ArrayList<Tab>();
            // On the last page, get throws past the end of the list and the break ends the slice
            // early. With 25 tabs and 12 per page, the third page holds only tab 24.
            for (int k = i * mNumItems; k < (i + 1) * mNumItems; k++) {
                try {
                    pageTabs.add(tabs.get(k));
                } catch (Exception e) {
                    break;
                }
            }
            mPagedTabs.add(pageTabs);
        }

    }

    @Override
    public int getCount() {
        return mNumFragments;
    }

    @Override
    public Object instantiateItem(View pager, int position) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.grid, null);
        GridView gv = (GridView) v.findViewById(R.id.gridView1);

        // Set height and width of tabs based on their grid layout, scaled by screen density.
        final float DEFAULTDENSITY = 170;
        final float SCREENDENSITY = this.context.getResources()
                .getDisplayMetrics().xdpi;
        final float SCALING = SCREENDENSITY / DEFAULTDENSITY;

        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        int h;
        int w;
        // Above 300 dpi, xlarge and large screens halve the scaled height. Below that, xlarge
        // keeps it whole and large divides it by 1.3.
        if(xlarge) {
            if (context.getResources().getDisplayMetrics().xdpi > 300) {
                h = (int) ((mWindowHeight - (mNumRows * 10 + 20)) / mNumRows * SCALING) / 2;
            } else {
                h = (int) ((mWindowHeight - (mNumRows * 10 + 20)) / mNumRows * SCALING);
            }
        }else if(large){
            if (context.getResources().getDisplayMetrics().xdpi > 300) {
                h = (int) ((mWindowHeight - (mNumRows * 10 + 20)) / mNumRows * SCALING) / 2;
            } else {
                h = (int) ((int) ((mWindowHeight - (mNumRows * 10 + 20)) / mNumRows * SCALING) / 1.3);
            }
        }else {
            // Height divides by rows in integer math before scaling. For a height of 1000, 3 rows
            // and SCALING 2, (1000 - 50) / 3 = 316, times 2 is 632, halved to 316.
            h = (int) ((mWindowHeight - (mNumRows * 10 + 20)) / mNumRows * SCALING) / 2;
        }

        // Width follows the same pattern over columns with no size-class split: width 600, 2
        // columns and SCALING 2 give (600 - 40) / 2 * 2 = 560.
        w = (int) ((mWindowWidth - (mNumCols * 10 + 20)) / mNumCols * SCALING);

        // The page index goes in so a click can read back which page the tab came from.
        GridIconAdapter adapter = new GridIconAdapter(context, 0,
                mPagedTabs.get(position), w, h, position);

        gv.setNumColumns(mNumCols);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setAdapter(adapter);
        gv.setCacheColorHint(0);
        gv.setFadingEdgeLength(0);
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // The page is stored under "page" in the default preferences, with a synchronous
                // commit, before the tab display opens.
                int page = ((GridIconAdapter) parent.getAdapter()).getPage();
                prefs.edit().putInt("page", page).commit(); // Current page for
                                                            // display tab
                ((MainActivity)context).showTabDisplay(((GridIconAdapter) parent
                                .getAdapter()).getItem(position));
            }
        });

        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                ((MainActivity)context).invokeActionMode(((GridIconAdapter) parent.getAdapter())
                        .getItem(position));
                return true; // to prevent a subsequent onItemClick event
            }
        });
        ((MainActivity) context).registerForContextMenu(gv);
        ((ViewPager) pager).addView(v, 0);
        return v;
    }

    @Override
    public void destroyItem(View pager, int position, Object view) {
        ((ViewPager) pager).removeView((View) view);
    }

    @Override
    public void finishUpdate(View pager) {
    }

    @Override
    public boolean isViewFromObject(View pager, Object object) {
        return pager.equals(object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View pager) {
    }

}
