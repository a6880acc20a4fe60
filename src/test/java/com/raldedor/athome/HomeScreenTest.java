/*
 * Robolectric tests that drive the home screen's tab grid through `MainActivity` and check what it
 * shows and which intents it starts. The static helpers find and click a grid cell, long-press it
 * to open the contextual action mode, pick an action from that mode, and answer the password
 * dialog. Each helper idles after acting, so that the next lookup sees the finished UI. Most tests
 * start from the data set that the base class loads. They assert against the live `data()` object,
 * or against a fresh load from `reloadData()` when the test checks that a change was written to
 * storage.
 */
package com.raldedor.athome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.raldedor.athome.data.Record;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.util.PasswordUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeScreenTest extends AppTestBase {

	/**
	 * Reads every visible cell's label and count into one string of `label=count;` pairs. A cell
	 * whose count text is empty gives `Doctors=;`, so a tab with no records can be told apart from
	 * a missing tab.
	 */
	static String shown(GridView grid) {
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < grid.getChildCount(); i++) {
			shown.append(((TextView) grid.getChildAt(i).findViewById(R.id.imgText)).getText()).append('=')
					.append(((TextView) grid.getChildAt(i).findViewById(R.id.imgCount)).getText()).append(';');
		}
		return shown.toString();
	}

	/**
	 * Returns the intent that the click started, or null when no activity started, as happens for
	 * a locked tab that waits on the password dialog.
	 */
	static Intent clickTab(MainActivity main, int position) {
		GridView grid = gridView(main, 0);
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Calls the long-click listener directly instead of simulating a touch, then idles so the
	 * action mode exists before `clickAction` reads `mActionMode`.
	 */
	static MainActivity longPressTab(MainActivity main, int position) {
		GridView grid = gridView(main, 0);
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(position), position, position);
		idle();
		return main;
	}

	static void clickAction(MainActivity main, int id) {
		// The assertion fails when the action mode's menu has no item with this id, which catches
		// an action missing from the mode.
		assertTrue(main.mActionMode.getMenu().performIdentifierAction(id, 0));
		idle();
	}

	static void answer(String password) {
		// Works on the most recently shown alert dialog, so the password prompt must be the last
		// dialog opened before this call.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialogPassword)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void startShowsTheTabsWithTheirCounts() {
		MainActivity main = startMain();
		// With only the base data, every tab fits on one page of the pager.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals("Family=2;Friends=1;Doctors=;Ideas=1;", shown(gridView(main, 0)));
	}

	@Test
	public void openTabListsRecordsByNameAndDialsTheirPhone() {
		// Gives the telephony service a voicemail number before the list is built; with this set,
		// the test expects the call button to be visible.
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setVoiceMailNumber("+100");
		Intent open = clickTab(startMain(), 0);
		assertEquals("family", open.getStringExtra("tabName"));
		RecordListDisplayActivity list = Robolectric.buildActivity(RecordListDisplayActivity.class, open).setup().get();
		idle();
		// The record `ListView` is the first child of the `records` container, not the container
		// itself.
		ListView records = (ListView) ((android.view.ViewGroup) list.findViewById(R.id.records)).getChildAt(0);
		View first = records.getChildAt(0);
		assertEquals("David Cohen", ((TextView) first.findViewById(R.id.RecordName)).getText().toString());
		assertEquals("0524445566", ((TextView) first.findViewById(R.id.RecordDescription)).getText().toString());
		assertEquals("Sarah Cohen", ((TextView) records.getChildAt(1).findViewById(R.id.RecordName)).getText().toString());
		View call = first.findViewById(R.id.RecordListButtonCall);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0524445566", dial.getDataString());
	}

	@Test
	public void lockedTabOpensOnlyWithThePassword() {
		PasswordUtils.setPassword(RuntimeEnvironment.getApplication(), "1234");
		data().lockTab(data().getTabByName("family"));
		MainActivity main = startMain();
		// The click on a locked tab starts nothing directly; the password dialog must be answered
		// first.
		assertNull(clickTab(main, 0));
		answer("0000");
		assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
		// A wrong password shows the toast and starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		clickTab(main, 0);
		answer("1234");
		assertEquals("family", shadowOf(main).getNextStartedActivity().getStringExtra("tabName"));
	}

	@Test
	public void addedCategoryShowsTakesRecordsAndStaysAfterReload() throws Exception {
		MainActivity main = startMain();
		main.onOptionsItemSelected(item(optionsMenu(main), 2, 1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.newTabName_content)).setText("Car & Home");
		((Spinner) dialog.findViewById(R.id.newTabTemplate_content)).setSelection(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The new tab is added at the end of the grid with an empty count, because it has no
		// records yet.
		assertEquals("Family=2;Friends=1;Doctors=;Ideas=1;Car & Home=;", shown(gridView(main, 0)));

		// The new tab sits at position 4, after the four base tabs; its `tabName` extra is the key
		// used to look it up in the data.
		String tag = clickTab(main, 4).getStringExtra("tabName");
		Record r = data().addRecord(data().getTabByName(tag));
		r.setSingleData("subject", "Oil change");
		data().writeData();

		// Reloads from storage, so the checks below show that the tab, its icon and its record
		// were persisted.
		reloadData();
		Tab again = data().getTabByName(tag);
		assertEquals("custom", again.getIcon());
		assertEquals("Oil change", again.getRecords().values().iterator().next().toString());
		assertEquals("Family=2;Friends=1;Doctors=;Ideas=1;Car & Home=1;", shown(gridView(startMain(), 0)));
	}

	@Test
	public void longPressLocksAndUnlocksWithThePassword() throws Exception {
		PasswordUtils.setPassword(RuntimeEnvironment.getApplication(), "1234");
		// The test expects action 61 on the second tab, position 1, to leave it locked once the
		// data is reloaded.
		clickAction(longPressTab(startMain(), 1), 61);
		assertTrue(reloadData().getTabByName("friends").isLocked());

		MainActivity main = startMain();
		// A locked tab shows its lock image in the grid cell.
		assertTrue(((View) gridView(main, 0).getChildAt(1).findViewById(R.id.imgLock)).getVisibility() == View.VISIBLE);
		// Action 62 asks for the password, and the tab is unlocked only after the correct answer.
		clickAction(longPressTab(main, 1), 62);
		answer("1234");
		assertFalse(reloadData().getTabByName("friends").isLocked());
	}

	@Test
	public void longPressMessagesTheTabsMobilesAndEmails() {
		MainActivity main = startMain();
		clickAction(longPressTab(main, 0), 71);
		Intent sms = shadowOf(main).getNextStartedActivity();
		// The mobile numbers of the tab's records are joined with `;` after `smsto:`.
		assertEquals("smsto:0521112233;0524445566", sms.getDataString());
		clickAction(longPressTab(main, 0), 72);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		// The email action starts a `mailto:` intent with no address in the URI and puts the
		// recipients in `EXTRA_EMAIL`, in record order.
		assertEquals(Arrays.asList("sarah@example.com", "david@example.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		clickAction(longPressTab(main, 1), 71);
		// A tab whose records have no mobile still starts the SMS intent, with an empty recipient
		// list.
		assertEquals("smsto:", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void longPressCreatesAnAppointment() {
		MainActivity main = startMain();
		clickAction(longPressTab(main, 0), 73);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.eventStartDateView).performClick();
		idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// `DatePickerDialog` months are zero-based, so 0 is January and the field shows
		// `05-01-2027` in day-month-year form.
		date.updateDate(2027, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog.findViewById(R.id.eventStartTimeView).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("05-01-2027 09:30", ((TextView) dialog.findViewById(R.id.eventStartDateView)).getText() + " "
				+ ((TextView) dialog.findViewById(R.id.eventStartTimeView)).getText());
		((EditText) dialog.findViewById(R.id.eventDescriptionView)).setText("Dinner");
		((Spinner) dialog.findViewById(R.id.eventNotificationTimerSpinner)).setSelection(2);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The SMS intent is started before the calendar insert, so the two
		// `getNextStartedActivity` calls must come in this order.
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("smsto:0521112233;0524445566", sms.getDataString());
		assertEquals("Dinner 05-01-2027 09:30", sms.getStringExtra("sms_body"));
		Intent event = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, event.getAction());
		assertEquals("Dinner", event.getStringExtra(CalendarContract.Events.TITLE));
		// The test expects spinner position 2 to give a 60-minute reminder.
		assertEquals(60, event.getIntExtra(CalendarContract.Reminders.MINUTES, -1));
		// For the calendar event the attendee emails are one comma-joined string, not the array
		// used by the mail action.
		assertEquals("sarah@example.com,david@example.org", event.getStringExtra(Intent.EXTRA_EMAIL));
		java.util.Calendar begin = java.util.Calendar.getInstance();
		begin.setTimeInMillis(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// The numbers are `Calendar` field constants: 1 is `YEAR`, 2 `MONTH` (zero-based), 5
		// `DAY_OF_MONTH`, 11 `HOUR_OF_DAY` and 12 `MINUTE`. This gives `2027-0-5 9:30` for the
		// date and time picked above.
		assertEquals("2027-0-5 9:30", begin.get(1) + "-" + begin.get(2) + "-" + begin.get(5) + " " + begin.get(11) + ":" + begin.get(12));

		ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).setup();
		clickAction(longPressTab(rotated.get(), 0), 73);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eventStartDateView).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.eventStartTimeView).performClick();
		idle();
		// Recreates the activity while both pickers are open. The test expects no `datePicker` or
		// `timePicker` fragment to be restored afterwards.
		rotated.recreate();
		idle();
		assertNull(rotated.get().getSupportFragmentManager().findFragmentByTag("datePicker"));
		assertNull(rotated.get().getSupportFragmentManager().findFragmentByTag("timePicker"));
	}

	@Test
	public void deletedCategoryLeavesTheGridForGood() throws Exception {
		MainActivity main = startMain();
		clickAction(longPressTab(main, 2), 91);
		// Deletion takes effect only after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The tab is marked deleted rather than removed from the data, and after a reload the grid
		// leaves it out.
		assertTrue(data().getTabByName("doctors").isDeleted());
		reloadData();
		assertEquals("Family=2;Friends=1;Ideas=1;", shown(gridView(startMain(), 0)));
	}

	@Test
	public void mobilesAndEmailsSkipRecordsWithout() {
		Tab friends = data().getTabByName("friends");
		// When no record has a mobile or an email, these getters return null, not an empty string.
		assertNull(friends.getMobileNumbers());
		assertNull(friends.getEmails());
		Record second = data().addRecord(friends);
		second.setDataArray("phones", new java.util.ArrayList<>(Arrays.asList("0501", "0502")), "label",
				new java.util.ArrayList<>(Arrays.asList("phone", "mobile")));
		// Only the number labelled `mobile` is returned, so `0501`, labelled `phone`, is skipped.
		assertEquals("0502", friends.getMobileNumbers());
	}

	@Test
	public void manyTabsArePagedEachShownOnce() throws Exception {
		for (int i = 0; i < 30; i++)
			data().addTab("Extra " + i, "notes");
		MainActivity main = startMain();
		int pages = ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount();
		assertTrue(pages > 1);
		Set<String> labels = new HashSet<>();
		int cells = 0;
		for (int p = 0; p < pages; p++) {
			GridView grid = gridView(main, p);
			assertTrue(grid.getAdapter().getCount() > 0);
			for (int i = 0; i < grid.getAdapter().getCount(); i++, cells++)
				labels.add(data().getLabel(((Tab) grid.getAdapter().getItem(i)).getName(), "tabs"));
		}
		// 34 cells is the 4 base tabs plus the 30 added. A set of 34 distinct labels shows that no
		// tab appears on two pages.
		assertEquals(34, cells);
		assertEquals(34, labels.size());
	}
}
