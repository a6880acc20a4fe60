/*
 * Hands SEND intents to ShareReceptionActivity the way another app would, then checks what lands
 * in the data. A shared web address is fetched and its contact cards become records, a maps link
 * becomes a location, a shared file becomes an attachment, and plain text changes nothing. serve
 * starts a local HTTP server for one page, and stopServer shuts it after each test. Each flow runs
 * through the latest alert dialog: pick chooses a tab and then a record or the cards dialog, and
 * results are read after reloadData. The last test calls the extractor directly on plain text.
 */
package com.raldedor.athome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import com.raldedor.athome.data.Record;
import com.raldedor.athome.util.HoltranInterface;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShareTest extends AppTestBase {

	/**
	 * The page has two cards: the first has a title line, a phone, a mobile number and a mailto
	 * link, the second a fax and a bare address. The first test expects two records with those
	 * phone types.
	 */
	static final String CARDS = "<html><body>\n<h1>Clinic staff</h1>\n"
			+ "<div><p>Head Nurse</p>\n<h3>Dana Levi</h3>\n<p>Tel: 03-6101234</p>\n<p>Mobile: 052-7654321</p>\n"
			+ "<p><a href=\"mailto:dana@clinic.example\">dana@clinic.example</a></p></div>\n"
			+ "<div><h3>Ron Mizrahi</h3>\n<p>Fax: 03-6109999</p>\n<p>ron@clinic.example</p></div>\n</body></html>";

	private HttpServer mServer;

	/** Serves the page on this machine and gives its address. */
	String serve(final String page) throws Exception {
		// Port 0 lets the system choose a free port, which is read back when the address is built.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/staff.html", exchange -> {
			byte[] body = page.getBytes("UTF-8");
			// The declared length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/staff.html";
	}

	@After
	public void stopServer() {
		// mServer stays null in tests that never call serve.
		if (mServer != null) mServer.stop(0);
	}

	/** A SEND intent as another app shares it, delivered to the activity the manifest names. */
	static ShareReceptionActivity share(Intent send) {
		List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0);
		// Checks that the manifest routes the intent to ShareReceptionActivity, then builds that
		// activity directly, because Robolectric does not start it.
		assertEquals(ShareReceptionActivity.class.getName(), receivers.get(0).activityInfo.name);
		ShareReceptionActivity activity = Robolectric.buildActivity(ShareReceptionActivity.class, send).setup().get();
		idle();
		return activity;
	}

	static Intent sendText(String text) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	static List<String> items() {
		ArrayList<String> items = new ArrayList<String>();
		for (CharSequence c : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()) items.add(c.toString());
		return items;
	}

	static void pick(String item) {
		// Items are clicked by their text, so a test names the tab or record it wants.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().indexOf(item));
		idle();
	}

	static List<String> names(String tab) {
		ArrayList<String> names = new ArrayList<String>();
		for (Record r : data().getTabByName(tab).getRecords().values()) names.add(r.toString().trim());
		return names;
	}

	@Test
	public void sharedAddressBecomesContactRecords() throws Exception {
		ShareReceptionActivity activity = share(sendText(serve(CARDS)));
		// A web address offers the contact tabs only. The maps test below is offered Ideas instead
		// of Doctors.
		assertEquals(Arrays.asList("Family", "Friends", "Doctors"), items());
		pick("Doctors");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Doctors", shadowOf(dialog).getTitle().toString());
		// The cards list is reached by climbing from the spinner in the first card up to its
		// ListView.
		ListView cards = (ListView) ((ViewGroup) dialog.findViewById(R.id.recordNameSpinner).getParent().getParent()).getParent();
		assertEquals(2, cards.getAdapter().getCount());
		ViewGroup dana = (ViewGroup) cards.getChildAt(0);
		((Spinner) dana.findViewById(R.id.recordNameSpinner)).setSelection(1);
		idle();
		ListView phones = (ListView) dana.findViewById(R.id.recordPhones);
		assertEquals(2, phones.getAdapter().getCount());
		// Closing the first phone row drops the office number, so the saved first card keeps only
		// the mobile number, as the checks after reload show.
		phones.getChildAt(0).findViewById(R.id.buttonClose).performClick();
		idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());

		reloadData();
		assertTrue(names("doctors").containsAll(Arrays.asList("Dana Levi", "Ron Mizrahi")));
		for (Record r : data().getTabByName("doctors").getRecords().values()) {
			if (r.toString().trim().equals("Dana Levi")) {
				assertEquals(Arrays.asList("052-7654321"), r.getDataArrayByType("phones", "mobile"));
				assertEquals(Arrays.asList("052-7654321"), r.getDataArray("phones"));
				assertEquals(Arrays.asList("dana@clinic.example"), r.getDataArray("email"));
			} else {
				assertEquals(Arrays.asList("03-6109999"), r.getDataArrayByType("phones", "fax"));
			}
		}
	}

	@Test
	public void sharedAddressWithoutCardsSavesNothing() throws Exception {
		ShareReceptionActivity activity = share(sendText(serve("<html><body><p>Opening hours: Sunday to Thursday</p></body></html>")));
		pick("Doctors");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A page without cards gives an empty list; confirming it still finishes the activity and
		// adds no record.
		assertEquals(0, ((ListView) shadowOf(dialog).getView()).getAdapter().getCount());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertEquals(0, reloadData().getTabByName("doctors").getRecords().size());
	}

	@Test
	public void sharedMapsLinkBecomesTheRecordsLocation() throws Exception {
		// The line before the link becomes the chosen record's location text.
		ShareReceptionActivity activity = share(sendText("Dizengoff Center\nhttps://goo.gl/maps/AbC123"));
		assertEquals(Arrays.asList("Family", "Friends", "Ideas"), items());
		pick("Friends");
		pick("Anna Levi");
		assertTrue(activity.isFinishing());
		assertEquals(Arrays.asList("Dizengoff Center"), reloadData().getTabByName("friends").getRecordById("r1").getLocations());
	}

	@Test
	public void sharedFileBecomesTheRecordsAttachment() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Download/plan.pdf"));
		share(send);
		pick("Ideas");
		pick("Garden");
		assertEquals(Arrays.asList("/sdcard/Download/plan.pdf"), reloadData().getTabByName("ideas").getRecordById("i1").getAttachments());
	}

	@Test
	public void sharedTextThatIsNeitherLinkNorMapsLinkChangesNothing() throws Exception {
		ShareReceptionActivity activity = share(sendText("Buy tomato seedlings"));
		pick("Ideas");
		pick("Garden");
		assertTrue(activity.isFinishing());
		Record garden = reloadData().getTabByName("ideas").getRecordById("i1");
		// Text that is neither kind of link still finishes the flow but adds no location or
		// attachment.
		assertEquals(Arrays.asList(), garden.getLocations());
		assertEquals(Arrays.asList(), garden.getAttachments());
	}

	@Test
	public void extractorFindsEachCardAndNothingInPlainText() {
		HoltranInterface extractor = new HoltranInterface();
		// The expected output has one block per card, ending in a blank line. Each line is
		// tab-separated: N for a name line, P with a type and number, E for an email. The heading
		// before the first name belongs to no card.
		assertEquals("N\tDana Levi\nN\tHead Nurse\nP\tphone\t03-6101234\nP\tmobile\t052-7654321\nE\tdana@clinic.example\n\n"
				+ "N\tRon Mizrahi\nP\tfax\t03-6109999\nE\tron@clinic.example\n\n",
				extractor.stringFromJNI("Our staff:\nDana Levi\nHead Nurse\nTel: 03-6101234\nMobile: 052-7654321\n"
						+ "dana@clinic.example\nRon Mizrahi\nFax: 03-6109999\nron@clinic.example\n"));
		// Text without names, phones or emails gives an empty string.
		assertEquals("", extractor.stringFromJNI("Opening hours: Sunday to Thursday, 8 to 16\nCall Us Today\nBook 2024"));
	}
}
