/*
 * Stand-in for the device's contacts provider, which the test host (Robolectric) does not have. It is a
 * ContentProvider for ContactsContract.AUTHORITY over an in-memory SQLite database of raw contacts and their
 * data rows, one contact per raw contact under the same id. It answers the contacts, raw_contacts, data,
 * data/phones and data/emails URIs with the caller's projection, selection, arguments and order, and inserts
 * raw contacts and data rows, so ContentResolver.applyBatch runs through ContentProvider.applyBatch. As on a
 * device, a raw contact's display name is the display name of its name row, or the name's parts joined.
 */
package com.raldedor.athome.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsProviderStandIn extends ContentProvider {

	private static final int CONTACTS = 1, RAW_CONTACTS = 2, DATA = 3, PHONES = 4, EMAILS = 5;
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		URIS.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		URIS.addURI(ContactsContract.AUTHORITY, "data", DATA);
		URIS.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		URIS.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
				+ " account_name TEXT, display_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT");
		for (int i = 1; i <= 15; i++) data.append(", data").append(i);
		mDb.execSQL(data.append(")").toString());
		mDb.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name FROM raw_contacts");
		mDb.execSQL("CREATE VIEW view_raw_contacts AS SELECT *, _id AS contact_id FROM raw_contacts");
		mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts._id AS contact_id,"
				+ " raw_contacts.display_name AS display_name, raw_contacts.account_type AS account_type"
				+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		switch (URIS.match(uri)) {
		case CONTACTS:
			return mDb.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case RAW_CONTACTS:
			return mDb.query("view_raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return mDb.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case PHONES:
			return ofKind(Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
		case EMAILS:
			return ofKind(Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
		default:
			return null;
		}
	}

	/** The data rows of one mimetype that also meet the caller's selection. */
	private Cursor ofKind(String mimetype, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<String> args = new ArrayList<String>();
		if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
		args.add(mimetype);
		String where = (selection == null ? "" : "(" + selection + ") AND ") + "mimetype = ?";
		return mDb.query("view_data", projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		switch (URIS.match(uri)) {
		case RAW_CONTACTS:
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, mDb.insert("raw_contacts", null, values));
		case DATA:
			if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE))) {
				if (values.getAsString(StructuredName.DISPLAY_NAME) == null)
					values.put(StructuredName.DISPLAY_NAME, joined(values, StructuredName.PREFIX, StructuredName.GIVEN_NAME,
							StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX));
				ContentValues name = new ContentValues();
				name.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
				mDb.update("raw_contacts", name, "_id = ?", new String[] { values.getAsString(ContactsContract.Data.RAW_CONTACT_ID) });
			}
			return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, mDb.insert("data", null, values));
		default:
			return null;
		}
	}

	private static String joined(ContentValues values, String... keys) {
		StringBuilder s = new StringBuilder();
		for (String key : keys) {
			String part = values.getAsString(key);
			if (part == null || part.isEmpty()) continue;
			if (s.length() > 0) s.append(' ');
			s.append(part);
		}
		return s.toString();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
