/*
 * Drives the contact screens end to end on a fresh app per test: helpers insert device contacts
 * into the contacts provider, then tests import them into the family tab, export records back as
 * contacts, dial, text, mail and unlink related contacts, and edit relations through
 * SetRelationActivity. Filtering runs off the main thread, so list assertions go through waitFor,
 * and many checks call reloadData so that only saved changes are seen.
 */
package com.raldedor.athome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.widget.SearchView;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.related.ListImportRelateActivity;
import com.raldedor.athome.related.RecordRelatedInternalListFragment;
import com.raldedor.athome.related.RecordRelatedListFragment;
import com.raldedor.athome.related.SetRelationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactsTest extends AppTestBase {

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Adds a device contact: rows are mimetype, type, value triples. */
	static String contact(String account, String given, String family, Object... rows) {
		// A null account gives a raw contact with no account type, as the export test needs.
		ContentValues raw = new ContentValues();
		raw.put(RawContacts.ACCOUNT_TYPE, account);
		// The raw contact id is returned, and the tests use it as the contact id in
		// Data.CONTACT_ID queries and imports.
		long id = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, raw));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		resolver().insert(Data.CONTENT_URI, name);
		// Rows are read three at a time, so their count must be a multiple of three; DATA2 carries
		// the type and DATA1 the value.
		for (int i = 0; i < rows.length; i += 3) {
			ContentValues v = new ContentValues();
			v.put(Data.RAW_CONTACT_ID, id);
			v.put(Data.MIMETYPE, (String) rows[i]);
			v.put(Data.DATA2, (Integer) rows[i + 1]);
			v.put(Data.DATA1, (String) rows[i + 2]);
			resolver().insert(Data.CONTENT_URI, v);
		}
		return String.valueOf(id);
	}

	static String moshe() {
		// A Google contact with mobile and home phones, a work email, a home address, a homepage
		// and a note, one of each kind checked after import.
		return contact("com.google", "Moshe", "Katz", Phone.CONTENT_ITEM_TYPE, Phone.TYPE_MOBILE, "0541234567",
				Phone.CONTENT_ITEM_TYPE, Phone.TYPE_HOME, "035551234", Email.CONTENT_ITEM_TYPE, Email.TYPE_WORK, "moshe@work.com",
				StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.TYPE_HOME, "5 Rothschild Blvd, Tel Aviv",
				Website.CONTENT_ITEM_TYPE, Website.TYPE_HOMEPAGE, "https://katz.example", Note.CONTENT_ITEM_TYPE, 0, "Neighbour");
	}

	static String dana() {
		// Its account type shows as the 'Phone' account button; its work mobile, home fax and
		// pager numbers and its home and mobile emails exercise the label mapping.
		return contact("vnd.sec.contact.phone", "Dana", "Levi", Phone.CONTENT_ITEM_TYPE, Phone.TYPE_WORK_MOBILE, "0529876543",
				Phone.CONTENT_ITEM_TYPE, Phone.TYPE_FAX_HOME, "036667777", Phone.CONTENT_ITEM_TYPE, Phone.TYPE_PAGER, "039990000",
				Email.CONTENT_ITEM_TYPE, Email.TYPE_HOME, "dana@home.net", Email.CONTENT_ITEM_TYPE, Email.TYPE_MOBILE, "dana@phone.net");
	}

	static String avi() {
		// A second Google contact sharing Dana's family name, so the account and search filters
		// keep different pairs.
		return contact("com.google", "Avi", "Levi", Phone.CONTENT_ITEM_TYPE, Phone.TYPE_WORK, "037778888");
	}

	/** Runs the main looper until the condition holds; the adapters filter on a worker thread. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of a 10 ms sleep and a looper run, about two seconds, before the
		// final assert fails the test instead of hanging.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.call());
	}

	static ListView contactList(Activity screen) {
		// The contact list is the first child of EditorFrame on both the import and relation
		// screens.
		return (ListView) ((ViewGroup) screen.findViewById(R.id.EditorFrame)).getChildAt(0);
	}

	static List<String> names(ListView list) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((com.raldedor.athome.data.NativeContact) list.getAdapter().getItem(i)).getName());
		return names;
	}

	static List<String> buttons(Activity screen) {
		// The account buttons are the children of accountFilter's first child, in display order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.accountFilter)).getChildAt(0);
		ArrayList<String> labels = new ArrayList<String>();
		for (int i = 0; i < strip.getChildCount(); i++) labels.add(((TextView) strip.getChildAt(i)).getText().toString());
		return labels;
	}

	static void press(Activity screen, String label) {
		ViewGroup strip = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.accountFilter)).getChildAt(0);
		strip.getChildAt(buttons(screen).indexOf(label)).performClick();
	}

	/**
	 * Menu item 90 in group 0 holds the SearchView; setting the query without submitting filters
	 * the list as typing does.
	 */
	static void search(Activity screen, String text) {
		((SearchView) item(optionsMenu(screen), 0, 90).getActionView()).setQuery(text, false);
	}

	static void check(ListView list, String name) {
		// Pending filter results are applied first so the row index matches what the adapter
		// holds.
		idle();
		int row = names(list).indexOf(name);
		// A fresh row view is built for that index and clicked, which is how a contact gets
		// checked.
		list.getAdapter().getView(row, null, list).performClick();
	}

	/** Accounts and search narrow the list; checked contacts are kept through the filtering. */
	static void filterAndCheck(final Activity screen, String name) throws Exception {
		final ListView list = contactList(screen);
		// All three contacts exist before this runs, giving one button per account type plus All.
		assertEquals(Arrays.asList("All", "Google", "Phone"), buttons(screen));
		press(screen, "Google");
		// Google keeps Moshe and Avi, both in the com.google account, in that order.
		waitFor(() -> names(list).equals(Arrays.asList("Moshe Katz", "Avi Levi")));
		press(screen, "All");
		// The search matches 'levi' regardless of case, keeping Dana and Avi.
		search(screen, "levi");
		waitFor(() -> names(list).equals(Arrays.asList("Dana Levi", "Avi Levi")));
		check(list, name);
		search(screen, "");
		// Clearing the query brings back all three rows; the callers then show that the contact
		// checked under the filter stayed checked.
		waitFor(() -> names(list).size() == 3);
	}

	static Record importedFamilyRecord(String name) {
		// A record is found by its display string, the full name; null when no family record
		// matches.
		for (Record r : data().getTabByName("family").getRecords().values()) if (r.toString().equals(name)) return r;
		return null;
	}

	@Test
	public void importMakesARecordPerCheckedContact() throws Exception {
		moshe();
		dana();
		avi();
		// Menu item 92 of the family list starts ListImportRelateActivity; the started intent is
		// replayed to launch it.
		Intent open = select(RecordsTest.familyList(), 92);
		ListImportRelateActivity screen = RecordsTest.start(ListImportRelateActivity.class, open);
		filterAndCheck(screen, "Dana Levi");
		// Moshe is checked on the full list after filtering, so two contacts are imported.
		check(contactList(screen), "Moshe Katz");
		RecordsTest.done(screen);
		assertTrue(screen.isFinishing());

		reloadData();
		// 4 is the two records the family tab starts with plus the two checked contacts; Avi was
		// never checked.
		assertEquals(4, data().getTabByName("family").getRecords().size());
		Record moshe = importedFamilyRecord("Moshe Katz");
		assertEquals(Arrays.asList("0541234567", "035551234"), moshe.getDataArray("phones"));
		// A mobile number appears among all phones and again under the mobile label, and it
		// becomes the record's description.
		assertEquals(Arrays.asList("0541234567"), moshe.getDataArrayByType("phones", "mobile"));
		assertEquals(Arrays.asList("035551234"), moshe.getDataArrayByType("phones", "phone"));
		assertEquals(Arrays.asList("moshe@work.com"), moshe.getDataArrayByType("email", "work"));
		assertEquals(Arrays.asList("5 Rothschild Blvd, Tel Aviv"), moshe.getDataArrayByType("address", "main"));
		assertEquals(Arrays.asList("https://katz.example"), moshe.getDataArray("url"));
		assertEquals("Neighbour", moshe.getSingleData("notes"));
		assertEquals("0541234567", moshe.getDescription());
	}

	@Test
	public void importMapsDeviceTypesToLabels() throws Exception {
		// Imports straight through DataManager by contact id, without the screen.
		data().importContacts(data().getTabByName("family"), new ArrayList<String>(Arrays.asList(dana())));
		Record dana = importedFamilyRecord("Dana Levi");
		ArrayList<String> numbers = new ArrayList<String>(), labels = new ArrayList<String>();
		dana.getDataArray("phones", "label", numbers, labels);
		// Work mobile maps to mobile, home fax to fax and pager to the plain phone label, in the
		// contact's order.
		assertEquals(Arrays.asList("mobile", "fax", "phone"), labels);
		ArrayList<String> emails = new ArrayList<String>();
		labels.clear();
		dana.getDataArray("email", "label", emails, labels);
		// A home email maps to main and a mobile email to other.
		assertEquals(Arrays.asList("main", "other"), labels);
	}

	static List<Integer> types(String uri, String contactId) {
		// Reads DATA2, the type column, of every row of that uri for the contact, in cursor order.
		Cursor c = resolver().query(android.net.Uri.parse(uri), null, Data.CONTACT_ID + " = ?", new String[] { contactId }, null);
		ArrayList<Integer> types = new ArrayList<Integer>();
		while (c.moveToNext()) types.add(c.getInt(c.getColumnIndex(Data.DATA2)));
		c.close();
		return types;
	}

	static String contactNamed(String name) {
		Cursor c = resolver().query(Contacts.CONTENT_URI, null, Contacts.DISPLAY_NAME + "=?", new String[] { name }, null);
		String id = c.moveToFirst() ? c.getString(c.getColumnIndex(Contacts._ID)) : null;
		// Exactly one contact may carry the name, so this also proves that no duplicate was made.
		assertEquals(1, c.getCount());
		c.close();
		return id;
	}

	@Test
	public void exportSelectedRecordsAsContacts() throws Exception {
		RecordListDisplayActivity list = RecordsTest.familyList();
		// Checks rows 0 and 1; item 173 of the action mode exports them, and both names must then
		// exist once.
		ActionMode mode = RecordsTest.checkByLeftEdge(RecordsTest.records(list), 0, 1);
		mode.getMenu().performIdentifierAction(173, 0);
		String sarah = contactNamed("Sarah Cohen");
		contactNamed("David Cohen");
		Cursor c = resolver().query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?",
				new String[] { sarah, StructuredName.CONTENT_ITEM_TYPE }, null);
		c.moveToFirst();
		assertEquals("Sarah", c.getString(c.getColumnIndex(StructuredName.GIVEN_NAME)));
		assertEquals("Cohen", c.getString(c.getColumnIndex(StructuredName.FAMILY_NAME)));
		c.close();
		// Sarah's mobile and home phones, home email and address come back in this form.
		assertEquals(Arrays.asList(Phone.TYPE_MOBILE, Phone.TYPE_HOME), types("content://com.android.contacts/data/phones", sarah));
		assertEquals(Arrays.asList(Email.TYPE_HOME), types("content://com.android.contacts/data/emails", sarah));
		assertEquals("12 Herzl Street, Haifa", data().getAndroidContactsForImportbyId(new ArrayList<String>(Arrays.asList(sarah)))
				.get(0).getAddresses().get(0).value);
	}

	@Test
	public void exportSkipsANameAlreadyInContactsAndLabelsSurviveTheRoundTrip() throws Exception {
		// A contact named Anna Levi exists first, so exporting record r1 of that name adds
		// nothing: the contact stays single and without phones.
		contact(null, "Anna", "Levi");
		Record anna = data().getTabByName("friends").getRecordById("r1");
		data().exportContacts(new ArrayList<Record>(Arrays.asList(anna)));
		assertEquals(Arrays.asList(), types("content://com.android.contacts/data/phones", contactNamed("Anna Levi")));

		Record all = data().addRecord(data().getTabByName("friends"));
		all.setSingleData("givenName", "Tál");
		all.setSingleData("lastName", "Ben");
		// The four phone labels export as the home, mobile, work and work fax types, in order.
		all.setDataArray("phones", new ArrayList<String>(Arrays.asList("1", "2", "3", "4")), "label",
				new ArrayList<String>(Arrays.asList("phone", "mobile", "work", "fax")));
		// main, work and other export as the home, work and other email types.
		all.setDataArray("email", new ArrayList<String>(Arrays.asList("a@x", "b@x", "c@x")), "label",
				new ArrayList<String>(Arrays.asList("main", "work", "other")));
		data().exportContact(all);
		String tal = contactNamed("Tál Ben");
		assertEquals(Arrays.asList(Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK, Phone.TYPE_FAX_WORK),
				types("content://com.android.contacts/data/phones", tal));
		assertEquals(Arrays.asList(Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_OTHER), types("content://com.android.contacts/data/emails", tal));
		// Exporting the same record again must not add a second Tál Ben.
		data().exportContact(all);
		contactNamed("Tál Ben");

		// Importing the exported contact gives back the labels it was exported with, so home maps
		// back to phone and work fax back to fax.
		data().importContacts(data().getTabByName("family"), new ArrayList<String>(Arrays.asList(tal)));
		Record back = importedFamilyRecord("Tál Ben");
		ArrayList<String> values = new ArrayList<String>(), labels = new ArrayList<String>();
		back.getDataArray("phones", "label", values, labels);
		assertEquals(Arrays.asList("phone", "mobile", "work", "fax"), labels);
		labels.clear();
		back.getDataArray("email", "label", values, labels);
		assertEquals(Arrays.asList("main", "work", "other"), labels);
	}

	static RecordRelatedListActivity relatedOfSarah(String... ids) {
		// Relation source 1 holds device contact ids; menu item 2 on Sarah's display screen opens
		// her related list.
		RecordsTest.sarah().setRelation(1, new ArrayList<String>(Arrays.asList(ids)), data());
		return RecordsTest.start(RecordRelatedListActivity.class, select(RecordsTest.openSarah().get(), 2));
	}

	static ListView relatedList(Activity screen) {
		return (ListView) screen.findViewById(R.id.related_list_view);
	}

	static com.actionbarsherlock.view.Menu modeMenu(Fragment fragment) throws Exception {
		// Reads the action mode opened by the last long click from the fragment's private
		// mActionMode field.
		java.lang.reflect.Field f = fragment.getClass().getDeclaredField("mActionMode");
		f.setAccessible(true);
		return ((ActionMode) f.get(fragment)).getMenu();
	}

	@Test
	public void relatedContactsDialTextMailAndUnlink() throws Exception {
		String moshe = moshe(), dana = dana();
		RecordRelatedListActivity screen = relatedOfSarah(moshe, dana);
		ListView list = relatedList(screen);
		// Dana is listed before Moshe though the ids were given the other way round; a plain click
		// on her row dials her first phone, the work mobile.
		assertEquals(Arrays.asList("Dana Levi", "Moshe Katz"), names(list));
		assertEquals("tel:0529876543", RecordsTest.clickRow(list, 0).getDataString());

		RecordRelatedListFragment fragment = (RecordRelatedListFragment) screen.getSupportFragmentManager().findFragmentByTag("deviceRelatedFragment");
		// Row 1 is Moshe; a new long click before each action opens the mode again for action 60
		// dial, 61 text and 62 mail.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		modeMenu(fragment).performIdentifierAction(60, 0);
		assertEquals("tel:0541234567", shadowOf(screen).getNextStartedActivity().getDataString());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		modeMenu(fragment).performIdentifierAction(61, 0);
		assertEquals("sms:0541234567", shadowOf(screen).getNextStartedActivity().getDataString());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		modeMenu(fragment).performIdentifierAction(62, 0);
		// The mail intent comes wrapped in a chooser, so the addresses are read from its
		// EXTRA_INTENT.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList("moshe@work.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		// Action 63 unlinks Moshe from the list and from Sarah, record f1, in the saved data.
		modeMenu(fragment).performIdentifierAction(63, 0);
		assertEquals(Arrays.asList("Dana Levi"), names(list));
		assertEquals(Arrays.asList(dana), reloadData().getTabByName("family").getRecordById("f1").getRelated(1));

		// Source 0 holds ids of the app's own records; f2 is related so unlinking can be tried on
		// the internal list.
		RecordsTest.sarah().setRelation(0, new ArrayList<String>(Arrays.asList("f2")), data());
		// A bare host activity shows the internal fragment with the extras Sarah's display screen
		// was opened with.
		SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
		RecordRelatedInternalListFragment internal = new RecordRelatedInternalListFragment();
		internal.setArguments(RecordsTest.openSarah().get().getIntent().getExtras());
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, internal).commit();
		idle();
		list = relatedList(host);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		modeMenu(internal).performIdentifierAction(63, 0);
		assertEquals(Arrays.asList(), reloadData().getTabByName("family").getRecordById("f1").getRelated(0));
	}

	@Test
	public void setRelationChecksContactsAndSaves() throws Exception {
		String moshe = moshe();
		String dana = dana(), avi = avi();
		RecordRelatedListActivity related = relatedOfSarah(dana);
		Intent open = select(related, 3);
		// Menu item 3 of the related list opens SetRelationActivity for device contacts, source 1.
		assertEquals(1, open.getIntExtra("source", 0));
		SetRelationActivity screen = RecordsTest.start(SetRelationActivity.class, open);
		// Dana, already related, shows checked on the first row when the screen opens.
		assertTrue(((CheckedTextView) contactList(screen).getAdapter().getView(0, null, contactList(screen))).isChecked());
		filterAndCheck(screen, "Avi Levi");
		RecordsTest.done(screen);
		// Avi is appended after Dana, and the reload shows the relation was saved.
		assertEquals(Arrays.asList(dana, avi), RecordsTest.sarah().getRelated(1));
		assertEquals(Arrays.asList(dana, avi), reloadData().getTabByName("family").getRecordById("f1").getRelated(1));

		// With source 0, a search and Done still finish the screen.
		SetRelationActivity internal = RecordsTest.start(SetRelationActivity.class, new Intent(open).putExtra("source", 0));
		search(internal, "levi");
		RecordsTest.done(internal);
		assertTrue(internal.isFinishing());
		// CopyOfSetRelationActivity is opened with the same extras; checking Moshe there appends
		// him as a third relation.
		CopyOfSetRelationActivity copy = RecordsTest.start(CopyOfSetRelationActivity.class, new Intent(open).setClass(related, CopyOfSetRelationActivity.class));
		check(contactList(copy), "Moshe Katz");
		RecordsTest.done(copy);
		assertEquals(Arrays.asList(dana, avi, moshe), reloadData().getTabByName("family").getRecordById("f1").getRelated(1));
		// Opened with source 0 and closed at once, it leaves the device contact relations as they
		// were.
		RecordsTest.done(RecordsTest.start(CopyOfSetRelationActivity.class, new Intent(open).setClass(related, CopyOfSetRelationActivity.class).putExtra("source", 0)));
		assertEquals(Arrays.asList(dana, avi, moshe), RecordsTest.sarah().getRelated(1));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void dualPaneSetRelationAsksTheSource() {
		RecordListDisplayActivity list = RecordsTest.familyList();
		RecordsTest.clickRow(RecordsTest.records(list), 1);
		select(list, 1);
		// In the dual-pane layout menu item 1 asks for the source; its only item, index 0, starts
		// SetRelationActivity with source 1 for the selected record f1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(SetRelationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("f1", open.getStringExtra("id"));
		assertEquals(1, open.getIntExtra("source", 0));
	}
}
