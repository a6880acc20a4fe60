/*
 * Label strings for the kinds of contact data handled when contacts are imported.
 */
package com.raldedor.athome.data;

public final class ImportDefinitions {

    public static final class Labels {

        public static final String HOME    = "main";
        public static final String BLOG    = "blog";
        public static final String WORK    = "work";
        /**
         * MAIN is an alias of HOME, so both are "main".
         */
        public static final String MAIN    = HOME;
        public static final String MOBILE  = "mobile";
        public static final String PHONE   = "phone";
        public static final String EMAIL   = "email";
        public static final String FAX     = "fax";
        public static final String OTHER   = "other";
        public static final String BUSINESS= "business";
    }
}
