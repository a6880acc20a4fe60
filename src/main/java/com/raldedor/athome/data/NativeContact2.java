/*
 * A contact that holds an account, an id, a photo Uri and a map from keys to lists of typed
 * values. Its NativeContactData pairs a type with a value and shows the value through toString.
 */
package com.raldedor.athome.data;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

public class NativeContact2 {

    private String                                  account;
    private boolean                                 selected;
    private String                                  id;
    private Map<String, ArrayList<NativeContactData>>     mContactData;
    private Uri                                     photo;

    public class NativeContactData {

        public  String  type;
        public  String  value;

        public NativeContactData(String t, String v) {
            type     = t;
            value    = v;
        }

        /**
         * Unlike NativeContact1's version, this leaves the type null.
         */
        public NativeContactData(String v) {
            type     = null;
            value    = v;
        }

        @Override public String toString() {
            return value;
        }
    }
}
