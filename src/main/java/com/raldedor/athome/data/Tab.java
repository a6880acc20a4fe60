/*
 * Holds one tab's records keyed by id, its template element, icon and flags for deleted, locked,
 * import and messaging. getEmails and getMobileNumbers build a recipient string from each record's
 * first email or first mobile phone, joined with a separator, returning null when none are found.
 */
package com.raldedor.athome.data;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class Tab {

	private String name;
	private String icon;
	private Element template;
	/**
	 * LinkedHashMap keeps insertion order; adding a record with an existing id replaces it and
	 * keeps its place.
	 */
	private Map<String, Record> recordHash;
	private boolean deleted = false;
	private boolean locked = false;
	private boolean canImport = false;
	private DataManager mData;
	private boolean canMessage = false;

	public Tab(String name, Element template, DataManager data) {
		this.name = name;
		this.template = template;
		recordHash = new LinkedHashMap<String, Record>();
		mData = data;
	}
	
	public String toString() {
		return getName();
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}

	/**
	 * The map itself is returned, so changes made through it change the tab.
	 */
	public Map<String, Record> getRecords() {
		return recordHash;
	}


	public void addRecord(Record r) {
		recordHash.put(r.getId(), r);
	}

	public Record getRecordById(String id) {
		return recordHash.get(id);
	}

	public void removeRecord(Record r) {
		recordHash.remove(r.getId());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}


	public Element getTemplate() {
		return template;
	}

	public void setTemplate(Element template) {
		this.template = template;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void clearRecords() {
		recordHash.clear();
	}

	public void setImport(boolean importEnabled) {
		canImport = importEnabled;
	}
	
	public boolean canImport() {
		return canImport;
	}

	public void setMessage(boolean messageEnabled) {
		canMessage = messageEnabled;
	}
	
	public boolean canMessage() {
		return canMessage;
	}
	
	public String getMobileNumbers() {
		return this.getMobileNumbers(this.getRecords().values());
	}

	public String getEmails() {
		try {
			String emails = "";

			for (Record record : this.getRecords().values()) {

				ArrayList<String> emaillist = record.getDataArray("email");

				if (emaillist != null && emaillist.size() > 0) {
					emails += emaillist.get(0) + ";";
				}
			}

			// Drops the trailing ";", so values "A" and "B" give "A;B". With no emails the string
			// is empty, substring throws, and the catch returns null.
			return emails.substring(0, emails.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String getMobileNumbers(Collection<Record> records) {
		try {
			String mobilenumbers = "";
			
			// Samsung devices expect a comma between recipients
			String delimiter = ";";
			try {
				// Devices whose manufacturer name matches get a comma instead of a semicolon.
				if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
					delimiter = ",";
				} else {
					delimiter = ";";
				}
			} catch (Exception e) {
			}
			for (Record record : records) {
				// Only the first mobile number of each record is used.
				ArrayList<String> phones = record.getDataArrayByType("phones", "mobile"); // hardcoded phone types
				if (phones != null && phones.size() > 0) {
					mobilenumbers += phones.get(0) + delimiter;
				}
			}

			// Drops the trailing separator; an empty result makes substring throw and the method
			// return null.
			return mobilenumbers.substring(0, mobilenumbers.length() - 1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
}
