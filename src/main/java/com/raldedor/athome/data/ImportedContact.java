/*
 * A contact being imported, which can carry several candidate names. One of them is picked with
 * selectName to become the display name. mEmpty tracks whether any name is currently held.
 */
package com.raldedor.athome.data;

import java.util.ArrayList;

public class ImportedContact extends NativeContact1 {

    private ArrayList<String> mNameVariants = new ArrayList<String>();
    private boolean mEmpty = true;
    private int      mSelectedIndex = -1;

    public ImportedContact() {
        // The phone, email and address lists are created up front, so their getters return empty
        // lists here instead of null. urls still starts as null.
        phones      = new ArrayList<NativeContactData>();
        emails      = new ArrayList<NativeContactData>();
        addresses   = new ArrayList<NativeContactData>();
    }

    public boolean  isEmpty() {
        return mEmpty;
    }
    
    public  void    addName( String name ) {
        mNameVariants.add( name );
        if( isEmpty() ) mEmpty = false;
    }

    /**
     * remove(Object) drops only the first equal name. mSelectedIndex is left unchanged, so it can
     * point past the list or at a different name.
     */
    public  void    removeName( String name ) {
        mNameVariants.remove( name );
        if( mNameVariants.size() == 0 ) mEmpty = true;
    }

    /**
     * An index outside the list throws IndexOutOfBoundsException before anything changes. -1 in
     * mSelectedIndex means no name has been chosen.
     */
    public void selectName( int i ) {
        setName( mNameVariants.get( i ) );
        mSelectedIndex = i;
    }

    public ArrayList<String>    getNames() {
        return  mNameVariants;
    }

    public int  getSelectedIndex() {
        return  mSelectedIndex;
    }

}
