/*
 * A contact record that holds a display name, an optional structured name, a note, a photo Uri and
 * lists of typed values for phones, emails, addresses and URLs. Each list starts as null and is
 * created by the first matching add method, so a getter returns null until something has been
 * added. NativeContactData pairs a type label with a value, and its toString shows the value,
 * which suits list adapters. Record.setDataArray writes these pairs as entries, storing the type
 * as an attribute.
 */
package com.raldedor.athome.data;

import android.net.Uri;

import java.util.ArrayList;

public class NativeContact1 {

    /**
     * Protected so that subclasses such as ImportedContact can create the lists up front.
     */
    protected   ArrayList<NativeContactData>     phones          = null;
    protected   ArrayList<NativeContactData>     emails          = null;
    protected   ArrayList<NativeContactData>     addresses       = null;
    protected   ArrayList<NativeContactData>     urls            = null;

    private String                  account;
    private String                  displayName;
    private StructuredName          name            = null;
    private String                  id;
    private boolean                 selected;
    private String                  note;
    private Uri                     photo;

    public NativeContact1() {
    }

    public NativeContact1( String id ) {
        this();
        this.id = id;
    }

    public NativeContact1( String id, String name ) {
        this();
        this.id = id;
        this.displayName = name;
    }

    /**
     * Creates the StructuredName on first use and overwrites every part, null ones included. It
     * also copies displayName so that getName matches the structured name.
     */
    public  void    setStructuredName( String displayName, String givenName, String familyName, String prefix, String middleName, String suffix ) {
        if( name == null )
            name    = new StructuredName();
        name.displayName   = displayName;
        name.givenName     = givenName;
        name.familyName    = familyName;
        name.prefix        = prefix;
        name.middleName    = middleName;
        name.suffix        = suffix;
        this.displayName = displayName;
    }

    public String getName() {
        return displayName;
    }

    /**
     * Changes only the display name. An existing StructuredName keeps its old displayName.
     */
    public  void    setName( String name ) {
        this.displayName = name;
    }

    public  StructuredName  getStructuredName() {
        return  name;
    }

    /**
     * The arguments come in value, title order, while NativeContactData takes title first, so
     * phone becomes value and title becomes type. The other add methods follow the same order.
     */
    public void addPhone( String phone, String title ) {
        if( phones == null ) phones = new ArrayList<NativeContactData>();
        NativeContactData newData = new NativeContactData(title, phone);
        phones.add( newData );
    }

    public void addEmail( String email, String title ) {
        if( emails == null ) emails = new ArrayList<NativeContactData>();
        NativeContactData newData = new NativeContactData(title, email);
        emails.add( newData );
    }

    public void addAddress( String address, String title ) {
        if( addresses == null ) addresses = new ArrayList<NativeContactData>();
        NativeContactData newData = new NativeContactData(title, address);
        addresses.add( newData );
    }

    public void addURL( String url, String title ) {
        if( urls == null ) urls = new ArrayList<NativeContactData>();
        NativeContactData newData = new NativeContactData(title, url);
        urls.add( newData );
    }

    /**
     * Replaces any earlier note instead of appending to it.
     */
    public void addNote( String note ) {
        this.note = note;
    }

    public void setPhoto(Uri uri){
        this.photo = uri;
    }

    public  ArrayList<NativeContactData>    getPhones() {
        return phones;
    }

    public  ArrayList<NativeContactData>    getEmails() {
        return emails;
    }

    public  ArrayList<NativeContactData>    getAddresses() {
        return  addresses;
    }

    public  String  getNote() {
        return  note;
    }

    public  ArrayList<NativeContactData>    getUrls(){
        return urls;
    }

    public  Uri	getPhoto(){
        return  photo;
    }

    /**
     * A non-static inner class, so creating an instance needs an enclosing NativeContact1.
     */
    public class StructuredName {

        public  String  displayName;
        public  String  givenName;
        public  String  familyName;
        public  String  prefix;
        public  String  middleName;
        public  String  suffix;
    }

    /**
     * Also non-static. ImportedContact builds its lists of these through its inherited outer
     * instance.
     */
    public class NativeContactData {

        public  String  type;
        public  String  value;

        public NativeContactData(String t, String v) {
            type     = t;
            value    = v;
        }

        /**
         * The one-argument form sets the type to "" rather than null, so escaping or comparing the
         * type does not meet a null.
         */
        public NativeContactData(String v) {
            type     = "";
            value    = v;
        }

        @Override public String toString() {
            return value;
        }

        public String getTypeString(){
            return null;
        }
    }
}
