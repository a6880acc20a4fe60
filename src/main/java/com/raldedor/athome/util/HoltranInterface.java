/*
 * Finds contact cards in web pages. stringFromJNI stands in, written in plain Java, for the native
 * extractor library that is not part of these sources: it reads the page text line by line,
 * takes lines of two to four capitalised words as names, and collects the phones and emails that
 * follow them; a name after a card's phones or emails starts the next card.
 */
package com.raldedor.athome.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import com.raldedor.athome.R;
import com.raldedor.athome.data.DataManager;
import com.raldedor.athome.data.ImportDefinitions;
import com.raldedor.athome.data.ImportedContact;
import com.raldedor.athome.data.Tab;
import com.raldedor.athome.data.adapters.importcards.CardAdapter;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;

public class HoltranInterface {

	private static final Pattern NAME = Pattern.compile("^(\\p{Lu}[\\p{L}.'-]*)( \\p{Lu}[\\p{L}.'-]*){1,3}$");
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	private static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d ()-]{5,}\\d");

	/**
	 * The cards found in the text, one line a field ("N" name, "P" phone with its label, "E"
	 * email) and an empty line after each card; only cards with a name and a phone or an email.
	 */
	public String stringFromJNI(String text) {
		StringBuilder out = new StringBuilder();
		StringBuilder card = new StringBuilder();
		boolean named = false, details = false;
		for (String line : text.split("\n")) {
			line = line.trim().replaceAll("\\s+", " ");
			if (NAME.matcher(line).matches()) {
				if (details) {
					if (named) out.append(card).append("\n");
					card.setLength(0);
					named = details = false;
				}
				card.append("N\t").append(line).append("\n");
				named = true;
				continue;
			}
			Matcher m = EMAIL.matcher(line);
			while (m.find()) {
				card.append("E\t").append(m.group()).append("\n");
				details = true;
			}
			String lower = line.toLowerCase();
			String label = lower.contains("fax") ? ImportDefinitions.Labels.FAX
					: lower.contains("mobile") || lower.contains("cell") ? ImportDefinitions.Labels.MOBILE
					: ImportDefinitions.Labels.PHONE;
			m = PHONE.matcher(EMAIL.matcher(line).replaceAll(""));
			while (m.find()) {
				if (m.group().replaceAll("\\D", "").length() < 7) continue;
				card.append("P\t").append(label).append("\t").append(m.group().trim()).append("\n");
				details = true;
			}
		}
		if (named && details) out.append(card).append("\n");
		return out.toString();
	}

	/** Fetches the page, cleans it as MainActivity does and makes one contact a card. */
	public ArrayList<ImportedContact> getCards_new(String address) {
		String s = HtmlUtils.getPageByUrl(address);
		CleanerProperties props = new CleanerProperties();
		props.setTranslateSpecialEntities(true);
		props.setTransResCharsToNCR(true);
		props.setOmitComments(true);
		try {
			s = new HtmlCleaner(props).clean(s).getText().toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		ArrayList<ImportedContact> cards = new ArrayList<ImportedContact>();
		for (String block : stringFromJNI(s).split("\n\n")) {
			ImportedContact c = new ImportedContact();
			for (String line : block.split("\n")) {
				String[] f = line.split("\t");
				if (f[0].equals("N")) c.addName(f[1]);
				else if (f[0].equals("E")) c.addEmail(f[1], ImportDefinitions.Labels.MAIN);
				else if (f[0].equals("P")) c.addPhone(f[2], f[1]);
			}
			if (!c.isEmpty()) cards.add(c);
		}
		return cards;
	}

	/** Lists the cards; Save makes records of them in the tab. Either button ends the activity. */
	public void showCardsInsertDialog(final Activity activity, final DataManager data, final Tab tab,
									  final ArrayList<ImportedContact> cards) {
		ListView list = new ListView(activity);
		list.setAdapter(new CardAdapter(activity, R.layout.dialog_import_cards_card, cards));
		new AlertDialog.Builder(activity)
				.setTitle(data.getLabel(tab.getName(), "tabs"))
				.setView(list)
				.setCancelable(false)
				.setPositiveButton(data.getLabel("save", "buttons"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						data.convertNativeContactsToRecords(tab, cards);
						activity.finish();
					}
				})
				.setNegativeButton(data.getLabel("cancel", "buttons"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}
}
