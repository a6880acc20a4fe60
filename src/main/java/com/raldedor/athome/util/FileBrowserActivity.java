/*
 * Browses the file system in a list, one folder at a time: showDir records the current folder in
 * mDir and fills the list, and each click either calls showDir again with another folder or ends
 * the activity with the picked path.
 */
package com.raldedor.athome.util;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the folders and files of a folder, starting at external storage. ".." goes up, a folder
 * goes down, and a file is returned as RESULT_OK with its path in EXTRA_FILE_PATH.
 */
public class FileBrowserActivity extends ListActivity {

	public static final String EXTRA_FILE_PATH = "com.raldedor.athome.util.androidfilebrowser.filePathRet";
	private File mDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		mDir = dir;
		setTitle(dir.getPath());
		ArrayList<String> folders = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		// The root has no parent, so it gets no '..' row.
		if (dir.getParentFile() != null)
			folders.add("..");
		// listFiles gives null for an unreadable folder, which then shows at most '..'.
		File[] list = dir.listFiles();
		if (list != null) {
			Arrays.sort(list);
			for (File f : list) {
				if (f.isDirectory())
					folders.add(f.getName() + "/");
				else
					files.add(f.getName());
			}
		}
		// Folders, sorted and marked with '/', come before files; a clicked folder name still
		// resolves because File drops the trailing '/'.
		folders.addAll(files);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, folders));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = (String) l.getItemAtPosition(position);
		File picked = name.equals("..") ? mDir.getParentFile() : new File(mDir, name);
		if (picked.isDirectory()) {
			showDir(picked);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILE_PATH, picked.getPath()));
			finish();
		}
	}
}
