package com.raldedor.athome;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.Window;
import android.widget.GridView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.adapters.GridIconAdapter;
import com.raldedor.athome.stubs.ContactsProviderStandIn;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as the launcher does, on the assets' data and the stand-in contacts provider, for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void freshApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		reloadData();
	}

	/** The application keeps one DataManager for the process: make it read the files anew. */
	protected static DataManager reloadData() throws Exception {
		Field f = AtHomeApplication.class.getDeclaredField("data");
		f.setAccessible(true);
		f.set(null, new DataManager(RuntimeEnvironment.getApplication()));
		return data();
	}

	protected static DataManager data() {
		return ((AtHomeApplication) RuntimeEnvironment.getApplication()).getData();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static MainActivity startMain() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		idle();
		return main;
	}

	/** The options menu the activity and its fragments build. */
	protected static Menu optionsMenu(android.app.Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		((ActionBarSherlock.OnCreatePanelMenuListener) activity).onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Picks the item of that id in the options menu, as the action bar does; the started intent. */
	protected static Intent select(android.app.Activity activity, int id) {
		((ActionBarSherlock.OnMenuItemSelectedListener) activity).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item(optionsMenu(activity), 0, id));
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The item of that group and id, in the menu or its submenus. */
	protected static MenuItem item(Menu menu, int group, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group && item.getItemId() == id) return item;
			if (item.hasSubMenu() && item(item.getSubMenu(), group, id) != null) return item(item.getSubMenu(), group, id);
		}
		return null;
	}

	/** The grid of the home screen's page, made the current page. */
	protected static GridView gridView(MainActivity main, int page) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		pager.setCurrentItem(page);
		idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.gridView1);
			if (((GridIconAdapter) grid.getAdapter()).getPage() == page) return grid;
		}
		return null;
	}
}
