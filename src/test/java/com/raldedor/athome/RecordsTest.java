/*
 * Robolectric tests for the record screens: the per-tab record list, the record display, the
 * editor, the photo and attachment flows, and the dual-pane layout. The helpers chain the screens
 * together. `familyList` opens the list from the home grid, and `openSarah` clicks list position 1
 * to build the display activity from the intent that click starts. The editor is driven by finding
 * its inputs through view tags equal to the data field key. Persistence is checked by calling
 * `reloadData()` and reading the record back. Saved-state tests build a new activity from a
 * `Bundle` and deliver a result before it resumes.
 */
package com.raldedor.athome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Row;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.util.FileBrowserActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.w3c.dom.Element;

public class RecordsTest extends AppTestBase {

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// `setup()` runs create, start and resume; the idle after it lets posted work, such as
		// list loading, finish before the caller looks up views.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** The family tab's record list, opened from the home grid. */
	static RecordListDisplayActivity familyList() {
		return start(RecordListDisplayActivity.class, HomeScreenTest.clickTab(startMain(), 0));
	}

	static SelectListView records(Activity list) {
		// The list view that the tests touch is the first child of the `records` container.
		return (SelectListView) ((ViewGroup) list.findViewById(R.id.records)).getChildAt(0);
	}

	static Intent clickRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
		// Returns the next started activity, or null when the click handled the row in place, as
		// in the dual-pane layout.
		return shadowOf((Activity) list.getContext()).getNextStartedActivity();
	}

	static boolean hasPhoto() {
		// Checks for the photo file inside the app's private `files` directory, using the tab name
		// and the record id.
		return new File(RuntimeEnvironment.getApplication().getDir("files", Context.MODE_PRIVATE), "family/f1_photo.png").exists();
	}

	static Record sarah() {
		return data().getTabByName("family").getRecordById("f1");
	}

	/** Sarah's record, opened from the family list. */
	static ActivityController<RecordDisplayActivity> openSarah() {
		ActivityController<RecordDisplayActivity> c = Robolectric.buildActivity(RecordDisplayActivity.class, clickRow(records(familyList()), 1)).setup();
		idle();
		return c;
	}

	static ListView rows(Activity display) {
		return (ListView) ((ViewGroup) display.findViewById(R.id.record_details_frame)).getChildAt(0);
	}

	static String header(Activity display) {
		return ((TextView) display.findViewById(R.id.header_text)).getText().toString();
	}

	static TextView field(View root, String content) {
		// Editor and display views are tagged with the data field key, such as `phones` or
		// `birthday`, so lookup by tag finds the right input.
		return (TextView) root.findViewWithTag(content);
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static void pickDate(TextView dateView, int year, int month, int day) {
		dateView.performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here: `pickDate(birthday, 1991, 4, 20)` is stored as `20-05-1991`.
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The line views of a list row, after its header. */
	static ViewGroup rowOf(TextView line) {
		// The line's parent is one line, and its grandparent is the row group whose children are
		// indexed by `setLine`; child 0 comes before the first line.
		return (ViewGroup) line.getParent().getParent();
	}

	static void setLine(ViewGroup row, int line, int label, String text) {
		View v = row.getChildAt(line);
		((Spinner) v.findViewById(R.id.custom_type_spinner)).setSelection(label);
		idle();
		((TextView) v.findViewById(R.id.element_content)).setText(text);
	}

	static void done(Activity editor) {
		editor.getWindow().getDecorView().findViewById(R.id.edit_dialog_action_done_button).performClick();
		idle();
	}

	@Test
	public void addRecordWithTheEditor() throws Exception {
		RecordListDisplayActivity list = familyList();
		// The add action's intent carries no `id` extra, which makes the editor create a new
		// record.
		Intent add = select(list, 91);
		assertNull(add.getStringExtra("id"));
		RecordEditorActivity editor = start(RecordEditorActivity.class, add);
		View form = editor.findViewById(R.id.EditorFrame);
		field(form, "givenName").setText("Rachel");
		field(form, "lastName").setText("Levi");
		ViewGroup phones = rowOf(field(form, "phones"));
		setLine(phones, 1, 1, "0501234567");
		phones.findViewById(R.id.row_array_add_button).performClick();
		setLine(phones, 2, 0, "031112222");
		TextView birthday = field(form, "birthday");
		View clear = ((View) birthday.getParent()).findViewById(R.id.clearDate);
		pickDate(birthday, 1990, 4, 20);
		// The clear button is shown once a date is set, and clearing it leaves empty text.
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		assertEquals("", birthday.getText().toString());
		pickDate(birthday, 1991, 4, 20);
		done(editor);
		assertTrue(editor.isFinishing());

		Tab family = reloadData().getTabByName("family");
		// The base family tab has 2 records, so 3 means exactly one record was saved.
		assertEquals(3, family.getRecords().size());
		Record added = null;
		for (Record r : family.getRecords().values()) if (r.toString().equals("Rachel Levi")) added = r;
		assertEquals(Arrays.asList("0501234567", "031112222"), added.getDataArray("phones"));
		assertEquals(Arrays.asList("0501234567"), added.getDataArrayByType("phones", "mobile"));
		assertEquals("20-05-1991", added.getSingleData("birthday"));
		// The description is the record's first phone number.
		assertEquals("0501234567", added.getDescription());

		// A list started without a `tabName` extra offers no add item, id 91, in its options menu.
		assertNull(item(optionsMenu(start(RecordListDisplayActivity.class, new Intent(list, RecordListDisplayActivity.class))), 0, 91));
		ActivityController<RecordEditorActivity> rotated = Robolectric.buildActivity(RecordEditorActivity.class, add).setup();
		field(rotated.get().findViewById(R.id.EditorFrame), "birthday").performClick();
		idle();
		// Recreating the editor while its date picker is open does not restore a `datePicker`
		// fragment.
		rotated.recreate();
		idle();
		assertNull(rotated.get().getSupportFragmentManager().findFragmentByTag("datePicker"));
	}

	@Test
	public void editorDropsAnEmptyNewRecordAndDeletesOrDiscards() throws Exception {
		RecordListDisplayActivity list = familyList();
		// Backing out of a new record with no fields entered saves nothing, so the count stays at
		// 2.
		start(RecordEditorActivity.class, select(list, 91)).onBackPressed();
		assertEquals(2, data().getTabByName("family").getRecords().size());

		Intent edit = new Intent(list, RecordEditorActivity.class).putExtra("tabName", "family").putExtra("id", "f2");
		RecordEditorActivity discard = start(RecordEditorActivity.class, edit);
		select(discard, 90);
		// Action 90 closes the editor, and the record is still present in the live data
		// afterwards.
		assertTrue(discard.isFinishing());
		assertNotNull(data().getTabByName("family").getRecordById("f2"));
		select(start(RecordEditorActivity.class, edit), 89);
		// Action 89, in contrast, removes the record, and the reload shows that the removal was
		// written.
		assertNull(reloadData().getTabByName("family").getRecordById("f2"));
	}

	@Test
	@Config(qualifiers = "h800dp")
	public void openRecordShowsItsRowsLinksMapAndYearlyEvent() {
		RecordDisplayActivity display = openSarah().get();
		assertEquals("Sarah Cohen", header(display));
		ListView rows = rows(display);
		// The test expects six adapter items, written as 1 + 5.
		assertEquals(1 + 5, rows.getAdapter().getCount());
		// Phone and email fields get an autolink mask, so they become tappable; plain text fields
		// such as the given name keep a mask of 0.
		assertTrue(field(rows, "phones").getAutoLinkMask() != 0);
		assertTrue(field(rows, "email").getAutoLinkMask() != 0);
		assertEquals(0, field(rows, "givenName").getAutoLinkMask());

		field(rows, "address").performClick();
		// Tapping the address starts a `geo:` intent whose query is the address, URI-encoded
		// (spaces as `%20`, the comma as `%2C`).
		assertEquals("geo:0,0?q=12%20Herzl%20Street%2C%20Haifa", shadowOf(display).getNextStartedActivity().getDataString());
		rows.findViewById(R.id.addEvent).performClick();
		Intent event = shadowOf(display).getNextStartedActivity();
		assertEquals("FREQ=YEARLY", event.getStringExtra(CalendarContract.Events.RRULE));
		assertEquals("Family - Birthday: Sarah Cohen (@Home)", event.getStringExtra(CalendarContract.Events.TITLE));
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTimeInMillis(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// `Calendar` months are zero-based, so `1980-2-14` is 14 March; the event repeats yearly
		// through its `RRULE`.
		assertEquals("1980-2-14", c.get(1) + "-" + c.get(2) + "-" + c.get(5));
	}

	@Test
	public void tappingARowEditsItInADialog() throws Exception {
		RecordDisplayActivity display = openSarah().get();
		ListView rows = rows(display);
		// Position 2 of the display list opens the edit dialog for the phones row.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup phones = rowOf(field(dialog.getWindow().getDecorView(), "phones"));
		setLine(phones, 1, 2, "048889999");
		// The second line is left empty and is dropped on save, so exactly one phone remains,
		// relabelled by spinner position 2.
		setLine(phones, 2, 3, "");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("048889999"), reloadData().getTabByName("family").getRecordById("f1").getDataArrayByType("phones", "work"));
		assertEquals(Arrays.asList("048889999"), data().getTabByName("family").getRecordById("f1").getDataArray("phones"));
	}

	@Test
	public void editFromTheDisplayChangesListAndDisplay() {
		ActivityController<RecordDisplayActivity> c = openSarah();
		RecordEditorActivity editor = start(RecordEditorActivity.class, select(c.get(), 0));
		field(editor.findViewById(R.id.EditorFrame), "lastName").setText("Mizrahi");
		done(editor);
		// Pausing and resuming the display makes it show the edited name from the shared data,
		// without a new launch.
		c.pause().resume();
		idle();
		assertEquals("Sarah Mizrahi", header(c.get()));
		ListView list = records(familyList());
		assertEquals("Sarah Mizrahi", ((TextView) list.getChildAt(1).findViewById(R.id.RecordName)).getText().toString());
	}

	static ActionMode checkByLeftEdge(SelectListView list, int... positions) throws Exception {
		for (int p : positions) {
			// The touch lands at x = 10, the row's left edge, and 2 pixels below the row's top.
			// The test relies on a tap there to check the row instead of opening it.
			float y = list.getChildAt(p).getTop() + 2;
			long t = SystemClock.uptimeMillis();
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
		}
		// `mActionMode` is private in `SelectListView`, so reflection is the only way the test can
		// reach the mode that the taps started.
		Field f = SelectListView.class.getDeclaredField("mActionMode");
		f.setAccessible(true);
		return (ActionMode) f.get(list);
	}

	@Test
	public void selectedRecordsGetMessagesAndAreDeleted() throws Exception {
		RecordListDisplayActivity list = familyList();
		ActionMode mode = checkByLeftEdge(records(list), 0, 1);
		// The mode title counts the checked rows: two taps give `2 selected`.
		assertEquals("2 selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(171, 0);
		assertEquals("smsto:0521112233;0524445566", shadowOf(list).getNextStartedActivity().getDataString());

		// Each action ends the selection, so the rows are checked again before the next action.
		mode = checkByLeftEdge(records(list), 0, 1);
		mode.getMenu().performIdentifierAction(172, 0);
		assertEquals(Arrays.asList("sarah@example.com", "david@example.org"),
				Arrays.asList(shadowOf(list).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)));

		mode = checkByLeftEdge(records(list), 0);
		assertEquals("1 selected", mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(99, 0);
		idle();
		// Deleting the checked position 0 leaves only `f1`, so position 0 held `f2`.
		assertEquals(Arrays.asList("f1"), new ArrayList<String>(reloadData().getTabByName("family").getRecords().keySet()));
	}

	@Test
	public void photoIsTakenPickedThroughTheCropperAndDeleted() throws Exception {
		ActivityController<RecordDisplayActivity> c = openSarah();
		RecordDisplayActivity display = c.get();
		View image = display.findViewById(R.id.header_image);
		Bitmap taken = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

		image.performClick();
		// Item 0 of the photo dialog starts the camera, item 1 the gallery and item 2 deletes the
		// photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(display).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result puts the bitmap in the `data` extra, and the activity writes it to the
		// record's photo file.
		shadowOf(display).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", taken));
		assertTrue(hasPhoto());

		ResolveInfo cropper = new ResolveInfo();
		cropper.activityInfo = new ActivityInfo();
		cropper.activityInfo.packageName = "com.android.gallery";
		cropper.activityInfo.name = "com.android.gallery.Crop";
		// Registers an activity for the crop intent, so the test can expect a crop request to
		// follow the gallery result.
		shadowOf(display.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropper);
		File picked = new File(display.getCacheDir(), "picked.png");
		picked.createNewFile();
		// Removes the camera photo first, so the later `hasPhoto` check can only pass if the crop
		// result wrote the file.
		sarah().deletePhoto();
		image.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(display).getNextStartedActivity();
		assertEquals("image/*", gallery.getType());
		shadowOf(display).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = shadowOf(display).getNextStartedActivity();
		assertEquals(Uri.fromFile(picked), crop.getData());
		// The crop request asks for a 200-pixel output width.
		assertEquals(200, crop.getIntExtra("outputX", 0));
		shadowOf(display).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", taken));
		assertTrue(hasPhoto());
		// The picked file is gone once the cropped photo has been saved.
		assertFalse(picked.exists());

		image.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		assertFalse(hasPhoto());

		Bundle saved = new Bundle();
		c.saveInstanceState(saved).pause().stop();
		// The activity is rebuilt from the saved `Bundle` and taken only through create and start,
		// so the result arrives before resume, as after a process restart.
		RecordDisplayActivity back = Robolectric.buildActivity(RecordDisplayActivity.class, display.getIntent()).create(saved).start().get();
		// `FragmentActivity` puts the fragment's index plus one in the upper 16 bits of the
		// request code. `(1 << 16) + 1` sends request code 1 to the fragment at index 0, which
		// must still be able to save the photo.
		ReflectionHelpers.callInstanceMethod(android.support.v4.app.FragmentActivity.class, back, "onActivityResult", ClassParameter.from(int.class, (1 << 16) + 1),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().putExtra("data", taken)));
		assertTrue(hasPhoto());
	}

	@Test
	public void attachmentsAreAddedOpenedAndDeleted() throws Exception {
		// Setting a location gives the attachment list a map entry ahead of the files.
		sarah().setLocation("12 Herzl Street, Haifa");
		RecordDisplayActivity display = openSarah().get();
		ActivityController<RecordAttachmentListActivity> c = Robolectric.buildActivity(RecordAttachmentListActivity.class, select(display, 83)).setup();
		RecordAttachmentListActivity attachments = c.get();
		idle();

		Intent gallery = select(attachments, 4);
		// A `file:` URI from the gallery is stored as its path, `/sdcard/DCIM/p.jpg`.
		shadowOf(attachments).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/p.jpg")));
		File manual = new File(Environment.getExternalStorageDirectory(), "manual.pdf");
		manual.createNewFile();
		Intent browse = select(attachments, 3);
		FileBrowserActivity browser = start(FileBrowserActivity.class, browse);
		ListView files = browser.getListView();
		// Picking list position 1 in the file browser sets its result, and `receiveResult` passes
		// that result on to the attachment list.
		shadowOf(files).performItemClick(1);
		shadowOf(attachments).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		// Attachments keep the order in which they were added.
		assertEquals(Arrays.asList("/sdcard/DCIM/p.jpg", manual.getPath()), reloadData().getTabByName("family").getRecordById("f1").getAttachments());

		// The pause and resume make the list rebuild from the updated record.
		c.pause().resume();
		idle();
		ListView list = (ListView) ((ViewGroup) attachments.findViewById(R.id.gallery_list_header).getParent()).getChildAt(1);
		// Three items: the location entry at position 0, then the two files.
		assertEquals(3, list.getAdapter().getCount());
		Intent open = clickRow(list, 1);
		assertEquals("file:///sdcard/DCIM/p.jpg", open.getDataString());
		// The view intent's MIME type comes from the `.jpg` extension.
		assertEquals("image/jpeg", open.getType());
		assertEquals("geo:0,0?q=12%20Herzl%20Street%2C%20Haifa", clickRow(list, 0).getDataString());

		// The long click starts the gallery's action mode; action 101 opens the item and action
		// 102 deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		attachments.mGallery.mActionMode.getMenu().performIdentifierAction(101, 0);
		assertEquals("file:///sdcard/DCIM/p.jpg", shadowOf(attachments).getNextStartedActivity().getDataString());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		attachments.mGallery.mActionMode.getMenu().performIdentifierAction(102, 0);
		assertEquals(Arrays.asList(manual.getPath()), reloadData().getTabByName("family").getRecordById("f1").getAttachments());

		c.recreate();
		// After recreation the content view has exactly one child, so the fragment is not attached
		// twice.
		assertEquals(1, ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildCount());
		Bundle saved = new Bundle();
		c.saveInstanceState(saved).pause().stop();
		ActivityController<RecordAttachmentListActivity> back = Robolectric.buildActivity(RecordAttachmentListActivity.class, c.get().getIntent()).create(saved).start();
		// Same routing as for the photo: `(1 << 16) + 3` sends request code 3 to the first
		// fragment, here delivered before `postCreate` and resume.
		back.get().onActivityResult((1 << 16) + 3, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/DCIM/q.jpg")));
		back.postCreate(saved).resume();
		// The restored list appends the new path after the remaining manual.
		assertEquals(Arrays.asList(manual.getPath(), "/sdcard/DCIM/q.jpg"), sarah().getAttachments());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void dualPaneShowsTheRecordBesideTheListWithItsPanes() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setVoiceMailNumber("+100");
		RecordListDisplayActivity list = familyList();
		// In the dual-pane layout a row click shows the record beside the list instead of starting
		// an activity, so no intent is returned.
		assertNull(clickRow(records(list), 1));
		assertEquals("Sarah Cohen", header(list));
		assertNotNull(list.getSupportFragmentManager().findFragmentById(R.id.record_related_frame));
		assertNotNull(list.getSupportFragmentManager().findFragmentById(R.id.record_gallery_frame));
		// The list's options menu also carries the record's actions, the ones the single-pane
		// display would offer.
		for (int id : new int[] { 84, 1, 80, 82 }) assertNotNull(item(optionsMenu(list), 0, id));
		assertEquals("tel:0521112233", select(list, 84).getDataString());
		assertEquals("image/*", select(list, 80).getType());
		assertEquals(FileBrowserActivity.class.getName(), select(list, 82).getComponent().getClassName());

		Record eli = data().addRecord(data().getTabByName("family"));
		eli.setSingleData("givenName", "Eli");
		eli.setSingleData("lastName", "Adler");
		// `refresh()` reloads the list. The new record sorts between the two existing ones, so it
		// is now at position 1.
		list.refresh();
		clickRow(records(list), 1);
		assertEquals("Eli Adler", header(list));
	}

	@Test
	public void recordTextAndDescriptionFollowTheTemplate() {
		Record sarah = sarah();
		assertEquals("Sarah Cohen", sarah.toString());
		assertEquals("0521112233", sarah.getDescription());
		assertTrue(sarah.isDescriptionPhone());
		Record idea = data().getTabByName("ideas").getRecordById("i1");
		assertEquals("Plant tomatoes in spring", idea.getDescription());
		assertFalse(idea.isDescriptionPhone());
		Record blank = data().addRecord(data().getTabByName("family"));
		// An empty record still joins its two name fields with a space.
		assertEquals(" ", blank.toString());
		assertEquals("", blank.getDescription());
		blank.setSingleData("givenName", "Tom & Jerry");
		assertEquals("Tom & Jerry ", blank.toString());
		// The `&` is stored and returned as typed, with no escaping.
		assertEquals("Tom & Jerry", blank.getSingleData("givenName"));
	}

	@Test
	public void rowTextCarriesTheLabelsOfItsFilledElements() {
		Record sarah = sarah();
		Element name = (Element) sarah.getDetailForm().getElementsByTagName("row").item(0);
		// Only elements with a value show up, each as `label: value`; the unfilled title is left
		// out.
		String text = new Row(name, sarah, data()).toString();
		assertTrue(text.contains("First name: Sarah"));
		assertTrue(text.contains("Last name: Cohen"));
		assertFalse(text.contains("Title"));
		Element url = (Element) sarah.getDetailForm().getElementsByTagName("row").item(4);
		// Row 4 has no filled element, so its text is empty.
		assertEquals("", new Row(url, sarah, data()).toString());
	}
}
