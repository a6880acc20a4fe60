/*
 * Wraps the id and display name read from the current row of a contacts cursor. toString returns
 * the name, which lets list adapters show it.
 */
package com.raldedor.athome.data;

import android.database.Cursor;
import android.provider.ContactsContract;

public class RawContact {

	private	String	mId;
	private	String	mDisplayName;

	/**
	 * The cursor must be on a row and must include the _ID and DISPLAY_NAME columns.
	 * getColumnIndex returns -1 for a missing column.
	 */
	public RawContact(Cursor cur) {
		setId(cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID)));
		mDisplayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	}

	@Override
	public String toString(){
		return mDisplayName;
	}

	public String getId() {
		return mId;
	}

	public void setId(String mId) {
		this.mId = mId;
	}
}
