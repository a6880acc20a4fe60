/*
 * Drives the settings, password, backup and restore flows through the real activities and dialogs
 * under Robolectric, then checks what they leave in the preferences, the data files and the backup
 * folder. Small helpers pick an options-menu item or a settings row, fill or press the latest
 * alert dialog, and read the single backup folder and its zip entries. Every dialog helper acts on
 * ShadowAlertDialog.getLatestAlertDialog(), so it must follow the step that opened that dialog.
 * Backup tests build data with makeData, press menu item 2 and inspect the zip. Restore tests back
 * up, delete the added record, restore through menu item 3 and count the Ideas records again.
 */
package com.raldedor.athome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.raldedor.athome.data.Record;
import com.raldedor.athome.util.FileBrowserActivity;
import com.raldedor.athome.util.PasswordUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsBackupTest extends AppTestBase {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Selects the options-menu item with this id and returns the same activity, so a caller can
	 * chain shadowOf on it to read the intent the item started.
	 */
	static Activity menu(MainActivity main, int id) {
		main.onOptionsItemSelected(item(optionsMenu(main), 1, id));
		idle();
		return main;
	}

	/** Opens Settings from the home menu and taps the preference at that row. */
	static UserPreferencesActivity tapSetting(int row) {
		MainActivity main = startMain();
		// Menu item 1 only records the settings intent under Robolectric, so the intent is built
		// into a real UserPreferencesActivity on the next line.
		Intent settings = shadowOf(menu(main, 1)).getNextStartedActivity();
		UserPreferencesActivity prefs = Robolectric.buildActivity(UserPreferencesActivity.class, settings).setup().get();
		// Passing the row as both position and id taps that preference. In these tests row 0 is
		// language, row 1 is the password dialog and row 2 is reset.
		prefs.getPreferenceScreen().onItemClick(null, null, row, row);
		idle();
		return prefs;
	}

	/**
	 * Fills the three fields of the latest password dialog and presses its positive button. The
	 * first test passes an empty current password because none is set yet.
	 */
	static void enter(String current, String fresh, String confirm) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.dialogCurrentPassword)).setText(current);
		((EditText) dialog.findViewById(R.id.dialogNewPassword)).setText(fresh);
		((EditText) dialog.findViewById(R.id.dialogConfirmPassword)).setText(confirm);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/**
	 * Exactly one folder is expected under the public athome directory, so two backups in one test
	 * would fail here. Its name differs between plain and encrypted backups, so tests read it here
	 * instead of naming it.
	 */
	static File backupDir() {
		File[] dirs = Environment.getExternalStoragePublicDirectory("athome").listFiles();
		assertEquals(1, dirs.length);
		return dirs[0];
	}

	static ArrayList<String> entries(ZipFile zip) throws Exception {
		ArrayList<String> names = new ArrayList<String>();
		// zip4j returns the headers as a raw list, so each element is cast to read its name.
		for (Object h : zip.getFileHeaders()) names.add(((FileHeader) h).getFileName());
		return names;
	}

	/** A record added to Ideas and a photo in the family folder, both written to the files. */
	static void makeData() {
		Record r = data().addRecord(data().getTabByName("ideas"));
		r.setSingleData("subject", "Solar panels");
		// writeData saves the new record before any backup runs. The zip therefore holds two Ideas
		// records against the seed's one, and the restore tests count on that 2.
		data().writeData();
		data().savePhoto("family", "f1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void createChangeAndResetPasswordFromSettings() {
		UserPreferencesActivity prefs = tapSetting(1);
		enter("", "abcd", "abcd");
		assertTrue(prefs.isFinishing());
		assertTrue(PasswordUtils.isPasswordSet(app()));
		// The stored preference differs from the plain text while getPassword still returns it, so
		// the password is kept encoded and PasswordUtils turns it back.
		assertNotEquals("abcd", PreferenceManager.getDefaultSharedPreferences(app()).getString("password", ""));
		assertEquals("abcd", PasswordUtils.getPassword(app()));

		tapSetting(1);
		enter("abcd", "wxyz", "wxyz");
		assertEquals("wxyz", PasswordUtils.getPassword(app()));

		tapSetting(2);
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) reset.findViewById(R.id.dialogPassword)).setText("wxyz");
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(PasswordUtils.isPasswordSet(app()));
	}

	@Test
	public void pickedLanguageChangesTheLabelsAndHoldsAfterRestart() throws Exception {
		UserPreferencesActivity prefs = tapSetting(0);
		// Item 1 of the language list picks the language whose menu title and tab names are
		// checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertTrue(prefs.isFinishing());
		assertEquals("הגדרות", item(optionsMenu(startMain()), 1, 1).getTitle());
		// Reloading the data before the second check shows that the choice holds past the running
		// activity; the counts match the English seed.
		reloadData();
		assertEquals("משפחה=2;חברים=1;רופאים=;רעיונות=1;", HomeScreenTest.shown(gridView(startMain(), 0)));
	}

	@Test
	public void passwordDialogRefusesAWrongCurrentPasswordAndAShortOne() {
		PasswordUtils.setPassword(app(), "abcd");
		tapSetting(1);
		// The stored password staying abcd after the three attempts shows that a wrong current
		// password, a three-letter password and a mismatched confirmation are all refused.
		enter("abce", "wxyz", "wxyz");
		assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
		enter("abcd", "xyz", "xyz");
		enter("abcd", "wxyz", "wxya");
		assertEquals("abcd", PasswordUtils.getPassword(app()));
	}

	@Test
	public void resetWithoutThePasswordClearsTheLockedTabs() throws Exception {
		PasswordUtils.setPassword(app(), "abcd");
		data().lockTab(data().getTabByName("friends"));
		tapSetting(2);
		// The neutral button resets without the password. It removes the password and also unlocks
		// the Friends tab that was locked above.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertFalse(PasswordUtils.isPasswordSet(app()));
		assertFalse(reloadData().getTabByName("friends").isLocked());
	}

	@Test
	public void backupZipsTheDataFilesAndPhotos() throws Exception {
		makeData();
		menu(startMain(), 2);
		ZipFile zip = new ZipFile(new File(backupDir(), "backup.zip"));
		assertFalse(zip.isEncrypted());
		assertTrue(entries(zip).contains("data.xml"));
		// The photo entry is accepted with or without the .png extension.
		assertTrue(entries(zip).contains("app_files/family/f1.png") || entries(zip).contains("app_files/family/f1"));
	}

	@Test
	public void backupWithAPasswordWarnsAndEncrypts() throws Exception {
		makeData();
		PasswordUtils.setPassword(app(), "abcd");
		menu(startMain(), 2);
		// With a password set, the backup first shows a warning and writes nothing until that
		// warning is confirmed.
		assertEquals(0, Environment.getExternalStoragePublicDirectory("athome").list().length);
		click(DialogInterface.BUTTON_POSITIVE);
		// A confirmed encrypted backup goes into a folder whose name starts with ENC_. The zip
		// opens only with the stored password.
		assertTrue(backupDir().getName().startsWith("ENC_"));
		ZipFile zip = new ZipFile(new File(backupDir(), "backup.zip"));
		assertTrue(zip.isEncrypted());
		assertFalse(data().checkBackupPassword(zip, "abce"));
		assertTrue(data().checkBackupPassword(zip, "abcd"));
	}

	/** Backs up, then deletes the new record: the restore must bring it back. */
	static void backupThenChange() throws Exception {
		makeData();
		menu(startMain(), 2);
		// Only an encrypted backup waits for the warning, so the positive button is pressed only
		// when a password exists.
		if (PasswordUtils.isPasswordSet(app())) click(DialogInterface.BUTTON_POSITIVE);
		Record added = null;
		for (Record r : data().getTabByName("ideas").getRecords().values()) if (r.toString().equals("Solar panels")) added = r;
		data().deleteRecord(data().getTabByName("ideas"), added);
		// After the delete and reload, the Ideas tab holds one record until a restore brings the
		// second back.
		reloadData();
	}

	static MainActivity restoreFromList(int row) {
		MainActivity main = startMain();
		// Menu item 3 lists the backups; the chosen row is then confirmed with the positive
		// button.
		menu(main, 3);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(row);
		idle();
		click(DialogInterface.BUTTON_POSITIVE);
		return main;
	}

	@Test
	public void restoreAListedBackupReplacesTheData() throws Exception {
		backupThenChange();
		MainActivity main = startMain();
		menu(main, 3);
		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(backupDir().getName(), rows.getAdapter().getItem(0));
		// Row 0 is the single backup folder; row 1, Custom, opens the file browser used in the
		// custom restore test.
		assertEquals("Custom", rows.getAdapter().getItem(1));
		restoreFromList(0);
		// Two Ideas records again, plus the photo back in the private files folder, show that the
		// zip replaced the data.
		assertEquals(2, data().getTabByName("ideas").getRecords().size());
		assertTrue(new File(app().getDir("files", Context.MODE_PRIVATE), "family/f1.png").exists()
				|| new File(app().getDir("files", Context.MODE_PRIVATE), "family/f1").exists());
		assertEquals("Family=2;Friends=1;Doctors=;Ideas=2;", HomeScreenTest.shown(gridView(startMain(), 0)));
	}

	@Test
	public void restoreAnEncryptedBackupWithTheStoredPassword() throws Exception {
		PasswordUtils.setPassword(app(), "abcd");
		backupThenChange();
		// Because the password is still stored, the encrypted backup opens without a prompt.
		restoreFromList(0);
		assertEquals(2, data().getTabByName("ideas").getRecords().size());
	}

	@Test
	public void restoreAnEncryptedBackupAsksThePasswordAndAdoptsIt() throws Exception {
		PasswordUtils.setPassword(app(), "abcd");
		backupThenChange();
		// Removing the password forces a prompt. A wrong answer shows a toast and leaves one Ideas
		// record; the right one restores the data and stores that password again.
		PasswordUtils.removePassword(app(), "abcd");
		restoreFromList(0);
		HomeScreenTest.answer("abce");
		assertEquals("Incorrect password", ShadowToast.getTextOfLatestToast());
		assertEquals(1, data().getTabByName("ideas").getRecords().size());
		HomeScreenTest.answer("abcd");
		assertEquals(2, data().getTabByName("ideas").getRecords().size());
		assertEquals("abcd", PasswordUtils.getPassword(app()));
	}

	@Test
	public void restoreCustomPicksTheZipInTheFileBrowser() throws Exception {
		backupThenChange();
		MainActivity main = restoreFromList(1);
		Intent browse = shadowOf(main).getNextStartedActivity();
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		// Robolectric keeps the public folders beside, not under, the storage root the browser opens.
		String root = Environment.getExternalStoragePublicDirectory("athome").getParentFile().getName() + "/";
		// From the browser's start the test goes up one level, into the storage root, the athome
		// folder and the backup folder, then taps the zip, which finishes the browser with a
		// result.
		for (String name : new String[] { "..", root, "athome/", backupDir().getName() + "/", "backup.zip" }) {
			ListView files = browser.getListView();
			// Rows are found by their text, not by position.
			int row = 0;
			while (!files.getAdapter().getItem(row).equals(name)) row++;
			shadowOf(files).performItemClick(row);
		}
		assertTrue(browser.isFinishing());
		// Robolectric does not pass results between activities, so the browser's result code and
		// intent are handed to MainActivity here, which then restores the picked zip.
		shadowOf(main).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		idle();
		assertEquals(2, data().getTabByName("ideas").getRecords().size());
	}

	@Test
	public void restoreSkipsAnEntryThatLeavesTheFilesFolder() throws Exception {
		File zipFile = new File(app().getCacheDir(), "evil.zip");
		ZipFile zip = new ZipFile(zipFile);
		// The first entry climbs two levels above files/ and the second stays inside it;
		// extractBackup must write only the second.
		for (String name : new String[] { "files/../../escaped.txt", "files/family/kept.txt" }) {
			ZipParameters p = new ZipParameters();
			// Marking the source as an external stream lets addStream take the entry's name from
			// setFileNameInZip.
			p.setSourceExternalStream(true);
			p.setFileNameInZip(name);
			zip.addStream(new ByteArrayInputStream("x".getBytes()), p);
		}
		data().extractBackup(new ZipFile(zipFile));
		File mainDir = app().getDir("files", Context.MODE_PRIVATE);
		assertTrue(new File(mainDir, "family/kept.txt").exists());
		// Neither the one-level nor the two-level target of the climbing entry may exist.
		assertFalse(new File(mainDir, "../../escaped.txt").exists());
		assertFalse(new File(mainDir, "../escaped.txt").exists());
	}
}
