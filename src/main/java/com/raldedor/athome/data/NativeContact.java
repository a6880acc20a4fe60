/*
 * Holds one device contact for listing and relating: an id and name fixed at construction, an
 * optional account, a photo uri, single chosen phone and mobile values set on their own, and three
 * growing lists of every phone, mobile and email. The add methods append in call order and accept
 * duplicates, and the list getters hand out the live lists, so a caller's changes to them change
 * the contact.
 */
package com.raldedor.athome.data;

import android.net.Uri;

import java.util.ArrayList;

/**
 * A device contact as listed and related: every number is a phone, mobile numbers are listed
 * again as mobiles. The lists are never null.
 */
public class NativeContact {

	private String id;
	private String name;
	private String account;
	private String phone;
	private String mobile;
	private String email;
	private Uri photo;
	private ArrayList<String> phones = new ArrayList<String>();
	private ArrayList<String> mobiles = new ArrayList<String>();
	private ArrayList<String> emails = new ArrayList<String>();

	public NativeContact(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Chains to the two-argument constructor so id and name are set in one place.
	 */
	public NativeContact(String id, String name, String account) {
		this(id, name);
		this.account = account;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAccount() {
		return account;
	}

	public void addPhone(String phone) {
		phones.add(phone);
	}

	public void addMobile(String mobile) {
		mobiles.add(mobile);
	}

	public void addEmail(String email) {
		emails.add(email);
	}

	public ArrayList<String> getPhones() {
		return phones;
	}

	public ArrayList<String> getMobiles() {
		return mobiles;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void setPhoto(Uri photo) {
		this.photo = photo;
	}

	public Uri getPhoto() {
		return photo;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
