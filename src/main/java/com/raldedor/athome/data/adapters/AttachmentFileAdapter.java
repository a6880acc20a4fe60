/*
 * Backs a list of attachment rows, built from location entries followed by file paths, with each
 * row an inflated select-dialog item. The row text is the raw entry. Its left icon is chosen in
 * order: a MediaStore micro thumbnail when the path's extension maps to an image or video MIME
 * type and MediaStore has a matching row, then a file icon for paths under "mnt/" or "storage/",
 * then a location icon. The row background follows the ListView's checked state, and removeFile
 * drops an entry and refreshes the list.
 */
package com.raldedor.athome.data.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldedor.athome.R;

import java.util.ArrayList;

public class AttachmentFileAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Holds every location before every file, so positions 0..locations.size()-1 are locations. A
	 * null list from the caller simply contributes nothing.
	 */
	private ArrayList<String> mEntries;
	
	public AttachmentFileAdapter (Context context, ArrayList<String> fileList, ArrayList<String> locations) {
		mContext = context;
		mEntries = new ArrayList<String>();
		if (locations != null) {
			mEntries.addAll(locations);
		}
		if (fileList != null) {
			mEntries.addAll(fileList);
		}
	}

	@Override
	public int getCount() {
		return mEntries.size();
	}

	@Override
	public String getItem(int position) {
		return mEntries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = (LayoutInflater)mContext.getSystemService
			      (Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a new row on each call instead of reusing convertView, so no icon or background
		// from an earlier row can carry over.
		View v = vi.inflate(android.R.layout.select_dialog_item, null);
		TextView tv = ((TextView)v.findViewById(android.R.id.text1));
		tv.setText(getItem(position));
		tv.setTextSize(12);
		Bitmap b = null;
		Cursor cursor = null;
		
		// Any failure in thumbnail lookup is caught and leaves b null, so the row falls back to an
		// icon. Failures include no MIME mapping (null type), an empty cursor, or a non-numeric
		// id.
		try {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
			// path is used. Example: "/storage/sd/a.jpg" gives "jpg", which maps to "image/jpeg"
			// and then "image".
			String ext = getItem(position).substring(getItem(position).lastIndexOf(".")+1);
			String type = mime.getMimeTypeFromExtension(ext);
			type = type.substring(0, type.indexOf("/"));
			if (type.equals("image") || type.equals("video")) {
				ContentResolver cr = mContext.getContentResolver();
				if (type.equals("image")) {
					String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		            cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                                     proj, MediaStore.Images.Media.DATA + "=?", new String[] { getItem(position) }, null);
		            cursor.moveToFirst();
		            
		            b = MediaStore.Images.Thumbnails.getThumbnail(cr, Integer.valueOf(cursor.getString(0)), MediaStore.Images.Thumbnails.MICRO_KIND, null );
				} else if (type.equals("video")) {
					String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
		            cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
		                                     proj, MediaStore.Video.Media.DATA + "=?", new String[] { getItem(position) }, null);
		            cursor.moveToFirst();
		            
		            b = MediaStore.Video.Thumbnails.getThumbnail(cr, Integer.valueOf(cursor.getString(0)), MediaStore.Video.Thumbnails.MICRO_KIND, null );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the cursor on success and on failure alike.
			if (cursor != null) cursor.close();
		}
		if (b != null) {
			BitmapDrawable bm = new BitmapDrawable(b);
	        tv.setCompoundDrawablesWithIntrinsicBounds(bm, null, null, null); 
		} else if (getItem(position).contains("mnt/") || getItem(position).contains("storage/")) {
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_icon, 0, 0, 0); 
		} else {
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_attachment_location, 0, 0, 0);
		}
        
        tv.setEllipsize(null);
        
        // Rounds to the nearest pixel: density 2.0 gives 6.5, truncated to 6; density 1.5 gives
        // 5.0, which stays 5.
        int dp3 = (int) ( 3 * mContext.getResources().getDisplayMetrics().density + 0.5f ); // 3dp to pixels
        tv.setCompoundDrawablePadding(dp3);
        
		// Requires the parent to be a ListView; the checked rows get the highlight colour.
		if (((ListView) parent).isItemChecked(position)) {
			v.setBackgroundColor(mContext.getResources().getColor(R.color.related_blue_light));
		} else {
			v.setBackgroundResource(R.color.related_list_item);
		}
		return v;
		
	}
	
	/**
	 * Removes only the first entry equal to path, then tells the list to redraw.
	 */
	public void removeFile(String path) {
		mEntries.remove(path);
		notifyDataSetChanged();
	}
    
}
