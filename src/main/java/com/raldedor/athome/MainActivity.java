/*
 * Shows the main screen: a paged grid of the active tabs, with menus to add a tab, open settings,
 * back up and restore, plus a per-tab action mode for locking, messaging, scheduling and deleting.
 * Loading has two steps. onCreate waits for the first layout pass to learn the pager's measured
 * size, then loadDisplay starts loadingTask. That task reads the active tabs from the shared
 * DataManager in the background and calls refreshDisplay on the UI thread to build the
 * TabsGridAdapter. The tabs field is the state passed between those two steps, and changes to tabs
 * end in recreate or onResume so the grid is rebuilt.
 */
package com.raldedor.athome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Definitions;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.data.adapters.TabsGridAdapter;
import com.raldedor.athome.fragments.EventDatePickerFragment;
import com.raldedor.athome.fragments.EventTimePickerFragment;
import com.raldedor.athome.util.FileBrowserActivity;
import com.raldedor.athome.util.HoltranInterface;
import com.raldedor.athome.util.HtmlUtils;
import com.raldedor.athome.util.PasswordUtils;
import com.raldedor.athome.util.Utils;
import com.viewpagerindicator.LinePageIndicator;

import java.util.ArrayList;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class MainActivity extends SherlockFragmentActivity {
	
	/**
	 * Static, so it counts background loads across every instance of this activity in the process;
	 * it is only incremented and printed.
	 */
	private static int counter = 0;
	/**
	 * Application-wide DataManager from AtHomeApplication, used here for localized labels, tabs,
	 * templates, backups and restores.
	 */
	private DataManager mData;
	private ViewPager layout;
	private ProgressDialog progress;
	/**
	 * mWidth and mHeight stay 0 until the first layout pass measures the pager; every load and
	 * refresh checks that both are above 0.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	/**
	 * The contextual mode currently shown, or null when none; ModeCallback.onDestroyActionMode
	 * resets it.
	 */
	ActionMode mActionMode;
	private TabsGridAdapter adapter;
	/**
	 * Written by loadingTask.doInBackground and read by refreshDisplay from onPostExecute, so
	 * refreshDisplay sees the list of the latest finished load.
	 */
	private ArrayList<Tab> tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pager); 
		mData = ((AtHomeApplication)getApplication()).getData();

		layout = (ViewPager) findViewById(R.id.viewpager);

		progress = new ProgressDialog(this);
		progress.setMessage("Loading...");

		// Find the size of the pager and request display
		ViewTreeObserver vto = layout.getViewTreeObserver(); 
		// The pager has no measured size until layout, so the size is read here. The listener
		// removes itself so it fires only once, then starts the first load.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			public void onGlobalLayout() { 
				layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mWidth = layout.getMeasuredWidth();
				mHeight = layout.getMeasuredHeight();
				loadDisplay();
			} 
		});
	}

	/**
	 * A new task is built on each call because an AsyncTask instance can be executed only once.
	 */
	private void loadDisplay() {
		loadingTask task = new loadingTask(progress);
		task.execute();
		return;
	}

	/**
	 * Lets other code rerun the clear-and-reload steps of onResume.
	 */
	public void resume(){
		onResume();
	}
	
	@Override
	protected void onResume() {
		System.out.println("Main onResume()");
		((ViewPager) this.findViewById(R.id.viewpager)).setAdapter(null);
		progress.show();
		// The menu's labels are rebuilt too, in case the language changed in Settings.
		supportInvalidateOptionsMenu();
		// On the first onResume after onCreate the size is still 0, so the load is left to the
		// layout listener and does not run twice.
		if ((mWidth > 0) && (mHeight > 0)) {
			loadDisplay();
		} 
		super.onResume();
	}

	public void onDestroy() {
		((ViewPager) this.findViewById(R.id.viewpager)).setAdapter(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu sub;	    	

		// Group 2, id 1 is the add button. Settings, backup and restore below are group 1 with ids
		// 1 to 3. onOptionsItemSelected matches on group first, then id.
		sub = menu.addSubMenu(2, 1, 0, mData.getLabel("add", "menu"));
		sub.setIcon(R.drawable.ic_action_add);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);        

		// Untitled submenu shown only as the overflow icon that holds the group 1 items.
		sub = menu.addSubMenu("");
		sub.setIcon(android.R.drawable.ic_menu_more);
		sub.add(1, 1, 0, mData.getLabel("settings", "menu"));
		sub.add(1, 2, 0, mData.getLabel("backup", "menu"));
		sub.add(1, 3, 0, mData.getLabel("restore", "menu"));
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);        

		return true;
	}

	/**
	 * Builds the grid from the tabs list for the measured size and reopens the page stored under
	 * the "page" preference. The stored page is reset to 0 right after reading, so it is used
	 * once: if "page" held 2, this refresh opens page 2 and the next opens page 0 unless something
	 * stores a page again.
	 */
	public void refreshDisplay() {
		invalidateOptionsMenu();
		if ((mWidth > 0) && (mHeight > 0)) {
			adapter = new TabsGridAdapter(this, tabs, mWidth, mHeight);
			ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
			LinePageIndicator indicator = (LinePageIndicator)findViewById(R.id.indicator);
			
			pager.setAdapter(adapter);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int page = prefs.getInt("page", 0);
			prefs.edit().putInt("page", 0).commit();
			
			pager.setCurrentItem(page);
			indicator.setViewPager(pager, page);
		}
		System.out.println("Main Display Done");
	}

	/**
	 * Reads the tabs on the calling thread rather than through loadingTask, sets a new adapter and
	 * returns the pager.
	 */
	private ViewPager getPagerView() {
		ArrayList<Tab> tabs = mData.getActiveTabs();
		TabsGridAdapter adapter = new TabsGridAdapter(this, tabs, mWidth, mHeight);
		ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
		System.out.println(pager.getHeight());
		pager.setAdapter(adapter);
		return pager;
	}

	/**
	 * A password prompt is shown only when the tab is locked and a password exists; a locked tab
	 * with no password set opens directly.
	 */
	public void showTabDisplay(Tab tab) {
		if (tab.isLocked() && PasswordUtils.isPasswordSet(getApplicationContext())) {
			Toast.makeText(this, "This tab is locked", Toast.LENGTH_SHORT).show();
			launchTabPasswordDialog(tab);
		} else {
			launchTab(tab);
		}
	}

	/**
	 * The tab is identified to RecordListDisplayActivity only by its name in the "tabName" extra.
	 */
	private void launchTab(Tab tab) {
		Intent intent = new Intent().setClass(this, RecordListDisplayActivity.class);
		intent.putExtra("tabName", tab.getName());
		startActivity(intent);
	}

	/**
	 * Opens the tab only if the typed password passes PasswordUtils.checkPassword. A wrong
	 * password shows a toast and closes the dialog, so the user has to tap the tab again.
	 */
	private void launchTabPasswordDialog(final Tab tab) {
		final DataManager data = mData;
		final Context activity = this;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_tab_password, null);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(mData.getLabel("warning", "notifications"));

		TextView tv = (TextView) v.findViewById(R.id.dialogText);
		tv.setText(mData.getLabel("enterPassword", "passwords"));

		final EditText pv = (EditText) v.findViewById(R.id.dialogPassword);

		dialog.setView(v);

		dialog.setCancelable(true);
		dialog.setPositiveButton (mData.getLabel("ok", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				if (PasswordUtils.checkPassword(activity, pv.getText().toString())) {
					launchTab(tab);
				} else {
					Toast.makeText(activity, data.getLabel("incorrectPassword", "passwords"), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
		dialog.setNegativeButton(mData.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				dialog.dismiss();
			}
		});

		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	} 

	/**
	 * Same password dialog as launchTabPasswordDialog, but a correct password unlocks the tab in
	 * DataManager and rebuilds the screen instead of opening the tab.
	 */
	private void launchUnlockTabPasswordDialog(final Tab tab) {
		final DataManager data = mData;
		final Context activity = this;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_tab_password, null);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(mData.getLabel("warning", "notifications"));

		TextView tv = (TextView) v.findViewById(R.id.dialogText);
		tv.setText(data.getLabel("enterPassword", "passwords"));

		final EditText pv = (EditText) v.findViewById(R.id.dialogPassword);

		dialog.setView(v);

		dialog.setCancelable(true);
		dialog.setPositiveButton (mData.getLabel("ok", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				if (PasswordUtils.checkPassword(activity, pv.getText().toString())) {
					// PASSWORD OK
					data.unlockTab(tab);
					// Activity.recreate exists only from Honeycomb on; older systems reload
					// through onResume instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						((MainActivity)activity).recreate();
					} else {
						((MainActivity)activity).onResume();
					}
				} else {
					Toast.makeText(activity, data.getLabel("incorrectPassword", "passwords"), Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				}
			}
		});
		dialog.setNegativeButton(mData.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				dialog.dismiss();
			}
		});

		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();
	} 


	/**
	 * Any open mode is finished first, so only one tab's action mode exists at a time. The title
	 * is the tab name looked up as a label in the "tabs" section.
	 */
	public void invokeActionMode(Tab tab) {
		if (mActionMode != null) {
			mActionMode.finish();
			mActionMode = null;
		}
		mActionMode = startActionMode(new ModeCallback(tab, this));
		mActionMode.setTitle(mData.getLabel(tab.getName(), "tabs"));
		Utils.actionModeColorFix(this);
	}

	// Error display
	public void showError(Exception e) {
		// The dialog cannot be cancelled, and its only button finishes the activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ERROR")
		.setMessage(e.getMessage())
		.setCancelable(false)
		.setPositiveButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				finish();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * Builds and handles one tab's action mode. Item ids 61 lock, 62 unlock, 71 SMS, 72 email, 73
	 * appointment and 91 delete are matched again in onActionItemClicked.
	 */
	class ModeCallback implements ActionMode.Callback {
		final Context mContext;
		Tab mTab;

		public ModeCallback(Tab tab, Context context) {
			mContext = context;
			mTab = tab;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Lock or unlock appears only when a password is set, and only the one that changes
			// the tab's current state.
			if (isPasswordSet()) {
				if (!mTab.isLocked()) {
					menu.add(Menu.NONE, 61, 0, "Lock").setIcon(R.drawable.ic_action_lock).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				} else {
					menu.add(Menu.NONE, 62, 0, "Unlock").setIcon(R.drawable.ic_action_unlock).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}
			}

			// The SMS, email and appointment items appear only when the tab reports canMessage.
			if (mTab.canMessage()) {
				menu.add(Menu.NONE, 71, 0, "Send SMS")
				.setIcon(R.drawable.ic_action_message)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				menu.add(Menu.NONE, 72, 0, "Send Email")
				.setIcon(R.drawable.ic_action_email)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				menu.add(Menu.NONE, 73, 0, "Create Appointment")
				.setIcon(R.drawable.ic_calendar_light)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			menu.add(Menu.NONE, 91, 0, "Delete")
			.setIcon(R.drawable.ic_action_delete)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return true; // Return false if nothing is done
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Lock, and unlock with no password, fall through to the rebuild below. Unlock with a
			// password returns early, because the unlock dialog rebuilds the screen itself after
			// success. Appointment and delete leave the mode open; their dialogs finish it.
			switch (item.getItemId()) {
			case 61:
				mData.lockTab(mTab);
				break;
			case 62:
				if (isPasswordSet()) {
					launchUnlockTabPasswordDialog(mTab);
					mode.finish(); // Action picked, so close the CAB
					return true;
				} else {
					mData.unlockTab(mTab);
				}
				break;
			case 71:
				Utils.sendMessage(mContext, mTab.getMobileNumbers());
				mode.finish(); // Action picked, so close the CAB
				return true;
			case 72:
				Utils.sendEmail(mContext, mTab.getEmails());
				mode.finish(); // Action picked, so close the CAB
				return true;
			case 73:
				showEventDetailDialog(mTab, mode);
				return true;
			case 91:
				deleteCategory(mTab, mode);
				return true;
			default:
				break;
			}
			// Reached after lock or unlock without a password, and for any unmatched id, so the
			// grid shows the changed lock state.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				MainActivity.this.recreate();
			} else {
				MainActivity.this.onResume();
			}

			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the field here stops invokeActionMode from finishing a mode that is already
			// gone.
			mActionMode = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Matches on the group id, then the item id. Items not handled here return false.
		switch (item.getGroupId()) {
		case 2:
			switch (item.getItemId()) { 
			case 1:
				launchAddCategoryDialog();
				return super.onOptionsItemSelected(item);
			case 2:
				launchImportFromURLDialog();
				break;
			}
			break;
		case 1:
			switch (item.getItemId()) {
			case 1:
				Intent settings = new Intent(this, UserPreferencesActivity.class);
				startActivity(settings);	
				return true;
			case 2:
				// When a password is set, the backup waits for the user to accept the
				// protected-backup notice; otherwise it runs at once.
				if (PasswordUtils.isPasswordSet(this)) {
					backupPasswordWarningDialog();
					return super.onOptionsItemSelected(item);
				} else {
					mData.backupEncryptedData();
					return super.onOptionsItemSelected(item);
				}	
			case 3:
				listBackupsDialog();
				return super.onOptionsItemSelected(item);
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * backupEncryptedData runs only from the OK button; cancelling makes no backup.
	 */
	private void backupPasswordWarningDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(mData.getLabel("backup", "menu"));
		dialog.setMessage(mData.getLabel("protectedBackup", "notifications"));
		dialog.setPositiveButton(mData.getLabel("ok", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				mData.backupEncryptedData();
			}
		});
		dialog.setNegativeButton(mData.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		AlertDialog alert = dialog.create();
		alert.show();
		return;
	}

	private void listBackupsDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The last entry of the backup list is handled as the file-browser choice, so it must stay
		// last. With three entries, picking index 2 opens the browser and indexes 0 and 1 restore
		// that entry.
		ArrayList<String> backups = mData.getBackupList();
		final ArrayAdapter<String> bAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, backups);
		dialog.setTitle(mData.getLabel("restore", "menu"));
		dialog.setAdapter(bAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == (bAdapter.getCount() - 1)) {
					//FILE BROWSER
					showRestoreWarning("");
				} else {
					showRestoreWarning(bAdapter.getItem(which));
				}
			}
		});
		dialog.setNegativeButton(mData.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				dialog.dismiss();
			}
		});
		dialog.setCancelable(true);
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * target is either a backup entry or "" for the file-browser choice. If the checkbox is
	 * ticked, a backup of the current data is made before anything is restored.
	 */
	private void showRestoreWarning(final String target) {
		final Context activity = this;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_restore_warning, null);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(mData.getLabel("warning", "notifications"));

		TextView tv = (TextView) v.findViewById(R.id.dialogText);
		tv.setText(mData.getLabel("restoreConfirm", "notifications"));

		final CheckBox cb = (CheckBox) v.findViewById(R.id.backupCheckBox);
		cb.setText(mData.getLabel("backupBeforeRestore", "notifications"));

		dialog.setView(v);

		dialog.setCancelable(true);
		dialog.setPositiveButton(mData.getLabel("ok", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				if (cb.isChecked()) {
					mData.backupEncryptedData();
				}
				// The file-browser path finishes in onActivityResult under
				// Definitions.SELECT_FILE. A listed entry restores its "backup.zip" with false as
				// the last argument and reloads at once.
				if (target.equals("")) {
					Utils.launchBackupSelection(activity);
				} else {
					mData.restoreData(activity, target + "/backup.zip", false);
					loadDisplay();
				}
			}
		});
		dialog.setNegativeButton(mData.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int buttonId) {
				dialog.dismiss();
			}
		});

		dialog.setIcon(android.R.drawable.ic_dialog_alert);
		dialog.show();

	}

	/**
	 * Only a successful SELECT_FILE result is handled. The chosen path from
	 * FileBrowserActivity.EXTRA_FILE_PATH is restored with true as the last argument, then the
	 * grid is reloaded.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) { 
			switch (reqCode) {
			// The result of the backup file selection started from showRestoreWarning.
			case Definitions.SELECT_FILE:
				if (resultCode == RESULT_OK) {
					String filePath = data.getStringExtra(FileBrowserActivity.EXTRA_FILE_PATH);
					mData.restoreData(this, filePath, true);
					loadDisplay();
				} 
				break;
			}
		}
	}
	/**
	 * The spinner shows getTemplateLabelList, but the saved template comes from getTemplateList at
	 * the same position, so the two lists must stay parallel. Selecting position 1 saves
	 * templateList.get(1).
	 */
	private void launchAddCategoryDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_category_edit, null);
		TextView nameLabel = (TextView)v.findViewById(R.id.newTabName_label);
		TextView templateLabel = (TextView)v.findViewById(R.id.newTabTemplate_label);
		final EditText name = (EditText)v.findViewById(R.id.newTabName_content);
		final Spinner templates = (Spinner)v.findViewById(R.id.newTabTemplate_content);

		final ArrayList<String> templateList = mData.getTemplateList();
		final ArrayList<String> templateLabelList = mData.getTemplateLabelList();

		ArrayAdapter<String> tAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, templateLabelList);
		tAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		templates.setAdapter(tAdapter);


		nameLabel.setText(mData.getLabel("name", "formeditor"));
		templateLabel.setText(mData.getLabel("template", "formeditor"));

		builder.setTitle(mData.getLabel("addcategory", "formeditor"));
		builder.setView(v);
		builder.setCancelable(true)
		.setPositiveButton(mData.getLabel("save", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				writeCategory(name.getText().toString(),templateList.get(templates.getSelectedItemPosition()));
			}
		})
		.setNegativeButton(mData.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * The onResume call clears the pager and reloads the tabs so the new tab appears.
	 */
	private void writeCategory(String name, String template) {
		mData.addTab(name, template);
		onResume();
	}

	private void hideCategory() {

	}

	/**
	 * OK deletes the tab, ends the action mode and rebuilds the screen. Cancel also ends the mode,
	 * because onActionItemClicked left it open for this dialog.
	 */
	private void deleteCategory(final Tab tab, final ActionMode mode) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DataManager data = ((AtHomeApplication)getApplication()).getData();

		builder.setTitle(data.getLabel("warning", "notifications"));
		builder.setMessage(data.getLabel("categoryDeleteConfirm", "notifications"));

		builder.setPositiveButton(data.getLabel("OK", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				mData.deleteTab(tab);
				mode.finish();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					MainActivity.this.recreate();
				} else {
					MainActivity.this.onResume();
				}
			}
		});
		builder.setNegativeButton(data.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				mode.finish();
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * On save, fetches the page whose address is written in this method, not one read from the
	 * dialog. It reduces the HTML to plain text with HtmlCleaner and passes that text through
	 * HoltranInterface.stringFromJNI into getCards_new.
	 */
	private void launchImportFromURLDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.dialog_import_from_url, null);
		TextView view = (TextView)v.findViewById(R.id.label);
		EditText text = (EditText)v.findViewById(R.id.url);

		builder.setTitle("Import Contacts from Web Page");
		builder.setView(v);
		builder.setCancelable(true)
		.setPositiveButton(mData.getLabel("save", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// The cleaner translates special entities, writes reserved characters as numeric
				// references and drops comments before the text is extracted.
				CleanerProperties props = new CleanerProperties();
				props.setTranslateSpecialEntities(true);
				props.setTransResCharsToNCR(true);
				props.setOmitComments(true);
				String s = HtmlUtils.getPageByUrl("http://www.sample-company.example/index.php/en/contact");
				// If cleaning throws, s keeps the raw page string, and that is what goes on to
				// stringFromJNI.
				try {
					HtmlCleaner cleaner = new HtmlCleaner(props);
					TagNode tagNode = cleaner.clean(s);
					s = tagNode.getText().toString();
				} catch (Exception e) {
					e.printStackTrace();
				}

				HoltranInterface hi = new HoltranInterface();
				String res = hi.stringFromJNI(s);
				hi.getCards_new(res);
				dialog.dismiss();
			}
		})
		.setNegativeButton(mData.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	private boolean isPasswordSet() {
		return PasswordUtils.isPasswordSet(this);
	}

	/**
	 * The date and time views each open a picker fragment that is given the clicked view. On OK
	 * their text, the description and the chosen reminder delay go to Utils.sendEvent with the
	 * tab's emails and mobile numbers.
	 */
	public void showEventDetailDialog(final Tab tab, final ActionMode mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final DataManager data = ((AtHomeApplication)getApplication()).getData();
		final FragmentManager manager = getSupportFragmentManager();

		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = vi.inflate(R.layout.event_detail_dialog, null);

		builder.setTitle(data.getLabel("addEvent", "notifications"));
		builder.setView(v);

		final TextView dateView = (TextView)v.findViewById(R.id.eventStartDateView);
		final TextView timeView = (TextView)v.findViewById(R.id.eventStartTimeView);
		TextView view = (TextView)v.findViewById(R.id.eventDescriptionLabelView);
		final EditText descriptionView = (EditText)v.findViewById(R.id.eventDescriptionView);

		dateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new EventDatePickerFragment(v);
				newFragment.show(manager, "datePicker");
			}
		});

		timeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new EventTimePickerFragment(v);
				newFragment.show(manager, "timePicker");
			}
		});

		final Spinner spinner = (Spinner) v.findViewById(R.id.eventNotificationTimerSpinner);
		ArrayList<String> spinnerArray = new ArrayList<String>();
		// Labels shown in the spinner; their order must match reminder_delays below.
		final String[] reminders = {"Exact", "15 minutes", "1 hour", "1 day"};

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, reminders);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		String label = data.getLabel("OK", "buttons");

		// Delays in milliseconds, indexed by the spinner position: "1 hour" is position 2, which
		// gives 60*60*1000 = 3,600,000. The largest, 24*60*60*1000 = 86,400,000, still fits in int
		// arithmetic before widening to long.
		final long[] reminder_delays = {0, 15*60*1000, 60*60*1000, 24*60*60*1000};

		final Context activity = this;
		builder.setPositiveButton(label, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {	
				Toast.makeText(getApplicationContext(), dateView.getText() + " " + timeView.getText(), Toast.LENGTH_SHORT).show();
				// The action mode is finished before the event is sent; Cancel finishes it too.
				mode.finish();
				Utils.sendEvent(activity, tab.getEmails(), tab.getMobileNumbers(), descriptionView.getText().toString(), dateView.getText().toString(), timeView.getText().toString(), reminder_delays[spinner.getSelectedItemPosition()]);
			}
		});

		label = data.getLabel("cancel", "buttons");
		builder.setNegativeButton(label, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.dismiss();
				mode.finish();
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * The background step only reads the tab list. The UI work, dismissing the progress dialog and
	 * rebuilding the grid, runs in onPostExecute on the main thread.
	 */
	private class loadingTask extends AsyncTask <Void, Void, Void> {
		private ProgressDialog progress; 

		public loadingTask(ProgressDialog progress) {
			this.progress = progress;
		}

		public void onPreExecute() {

		}

		@Override
		public Void doInBackground(Void... unused) {
			// counter is static and is changed here on a worker thread; it is only printed.
			tabs = mData.getActiveTabs();
			counter++; 
			System.out.println(counter);

			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			// The dismiss is wrapped in try so that an exception from it cannot stop
			// refreshDisplay from running.
			try {
				progress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			refreshDisplay();
		}
	}
}
