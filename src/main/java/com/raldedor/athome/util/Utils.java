/*
 * Builds and starts intents for other apps: each plain launch goes through start, which turns a
 * missing handler into false instead of a crash, while the picker launches use
 * startActivityForResult with request codes from Definitions so results return to the calling
 * fragment or activity. The other helpers read a MediaStore path, delete a folder tree and
 * recolour the action-mode close text.
 */
package com.raldedor.athome.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldedor.athome.AtHomeApplication;
import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.Definitions;
import com.raldedor.athome.related.SetRelationActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hands work to the device's own apps (messaging, mail, dialer, maps, calendar, camera, gallery,
 * cropper, viewer) and to the file browser.
 */
public class Utils {

	/**
	 * fileSelection names FileBrowserActivity explicitly, so this action only labels the request.
	 */
	public static final String SELECT_FILE_ACTION = "com.raldedor.athome.util.androidfilebrowser.SELECT_FILE_ACTION";

	/** numbers are joined with ';' or ','. */
	public static void sendMessage(Context context, String numbers) {
		// A null list becomes an empty recipient, opening the composer with no number.
		start(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (numbers == null ? "" : numbers))));
	}

	/** emails are joined with ';'. */
	public static void sendEmail(Context context, String emails) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// A null list becomes an empty array rather than a missing extra.
		intent.putExtra(Intent.EXTRA_EMAIL, emails == null ? new String[0] : emails.split(";"));
		start(context, intent);
	}

	/** Returns false when no dialer takes the number. */
	public static boolean dialPhone(Context context, String number) {
		// Uri.encode percent-escapes the number so characters such as '#' or spaces stay inside
		// the tel: uri.
		return start(context, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
	}

	public static void launchMapForAddress(View v) {
		// The view must contain an element_content TextView holding the address.
		TextView contentView = (TextView) v.findViewById(R.id.element_content);
		launchMapForAddress(v.getContext(), contentView.getText().toString());
	}

	public static void launchMapForAddress(Context context, String address) {
		// With 0,0 as coordinates the q parameter makes the map app search for the address text.
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address))));
	}

	public static void openFile(Context context, String path) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
		start(context, intent);
	}

	private static boolean start(Context context, Intent intent) {
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

	/** The MediaStore path of a content uri, "" when unknown. */
	public static String getFilePathFromUri(Context context, Uri uri) {
		String path = null;
		try {
			Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			// A query that throws lands in the catch, and a cursor without rows leaves path null;
			// both give "".
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path == null ? "" : path;
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		// Children are removed first because File.delete fails on a folder that is not empty; a
		// plain file has null children and is deleted at once.
		file.delete();
	}

	/** Recolours the action-mode close text as RecordEditorActivity does; failures are ignored. */
	public static void actionModeColorFix(Activity activity) {
		try {
			int closeButtonId = activity.getResources().getIdentifier("action_mode_close_button", "id", "android");
			int contextId = activity.getResources().getIdentifier("action_context_bar", "id", "android");
			View abContext = activity.getWindow().getDecorView().findViewById(contextId);
			// The close button's second child is taken as its text; a missing id or view throws
			// here and leaves the colour unchanged.
			TextView t = (TextView) ((LinearLayout) abContext.findViewById(closeButtonId)).getChildAt(1);
			t.setTextColor(activity.getResources().getColor(R.color.action_bar_close_text));
		} catch (Exception e) {
		}
	}

	public static void launchFromGallerySelection(Fragment fragment) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		fragment.startActivityForResult(intent, Definitions.PICK_FROM_FILE);
	}

	public static void launchFromCameraSelection(Fragment fragment) {
		fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Definitions.PICK_FROM_CAMERA);
	}

	private static Intent fileSelection(Context context) {
		return new Intent(SELECT_FILE_ACTION, null, context, FileBrowserActivity.class);
	}

	public static void launchFileSelection(Fragment fragment) {
		// The fragment must be attached, since its activity builds the intent.
		fragment.startActivityForResult(fileSelection(fragment.getActivity()), Definitions.SELECT_FILE);
	}

	/**
	 * The context must be an Activity, as it is cast to one to receive the result.
	 */
	public static void launchBackupSelection(Context activity) {
		((Activity) activity).startActivityForResult(fileSelection(activity), Definitions.SELECT_FILE);
	}

	/** Only Android contacts (source 1) have a list to relate from. */
	public static void launchRelationSourceDialog(final Activity activity, final Bundle args) {
		DataManager data = ((AtHomeApplication) activity.getApplication()).getData();
		new AlertDialog.Builder(activity)
				.setItems(new String[]{data.getLabel("androidContacts", "menu")}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, SetRelationActivity.class);
						intent.putExtra("tabName", args.getString("tabName"));
						intent.putExtra("id", args.getString("id"));
						// With a single item, which is always 0, so the source sent is 1.
						intent.putExtra("source", which + 1);
						activity.startActivity(intent);
					}
				}).show();
	}

	/**
	 * Inserts a calendar event at date ("dd-MM-yyyy") and time ("HH:mm") titled with the
	 * description, with the emails as invitees and a reminder, and texts the mobiles about it.
	 */
	public static void sendEvent(Context context, String emails, String mobiles, String description,
								 String date, String time, long reminder) {
		Date start;
		try {
			// The default locale and time zone apply; a date or time that does not parse returns
			// before any intent starts.
			start = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(date + " " + time);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// The reminder arrives in milliseconds and is sent in whole minutes: 900000 becomes 15,
		// and 90000 truncates to 1.
		Intent event = new Intent(Intent.ACTION_INSERT).setData(Events.CONTENT_URI)
				.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start.getTime())
				.putExtra(Events.TITLE, description)
				.putExtra(Events.HAS_ALARM, true)
				.putExtra(CalendarContract.Reminders.MINUTES, (int) (reminder / 60000));
		// The calendar takes invitees as one comma-separated string, so the ';' joins are
		// converted.
		if (emails != null)
			event.putExtra(Intent.EXTRA_EMAIL, emails.replace(';', ','));
		start(context, event);
		// A message goes out only for a non-empty mobile list, even when no calendar app took the
		// event, and its body repeats the description, date and time.
		if (mobiles != null && !mobiles.equals("")) {
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobiles));
			sms.putExtra("sms_body", description + " " + date + " " + time);
			start(context, sms);
		}
	}
}
