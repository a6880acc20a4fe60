/*
 * Holds shared constants: names of data, language, form and template files and their directories,
 * the naming pattern and format for record photos, view tags and activity request codes, label
 * section names, and tab state values.
 */
package com.raldedor.athome.data;

import android.graphics.Bitmap;

public final class Definitions {

    public static final String filesDir     = "files";
    public static final String data         = "data.xml";
    public static final String langDir      = "lang";
    public static final String baseLang     = "lang.xml";
    public static final String customLang   = "custom_lang.xml";
    public static final String baseForms    = "forms.xml";
    public static final String customForms  = "custom_forms.xml";
    public static final String templates    = "templates.xml";
	public static	final	String	imageDir	= "images";
    public static final String imageMask    = "_image_";
    /**
     * Record names a photo file as id + photoMask + photoFormatExtention, so the record with id
     * "42" gets "42_photo.png".
     */
    public static final String photoMask    = "_photo";
    public static final String photoFormatExtention = ".png";
    /**
     * This format has to match photoFormatExtention, or saved files would carry the wrong
     * extension.
     */
    public static final Bitmap.CompressFormat photoFormat  = Bitmap.CompressFormat.PNG;



    
    // tags and request codes
    public static final int LABEL_TAG                   = 1;
    /**
     * The tag values and the request codes are separate sets, so LABEL_TAG and PICK_FROM_CAMERA
     * can share the value 1.
     */
    public static final int CONTENT_TAG                 = 0;
    /**
     * Request codes 1 to 5 are distinct from each other, so a result can be matched to the request
     * that started it.
     */
    public  static  final   int PICK_FROM_CAMERA        = 1;
    public  static  final   int CROP_FROM_CAMERA        = 2;
    public  static  final   int PICK_FROM_FILE          = 3;
    public	static 	final	int SELECT_FILE				= 4;
    public	static 	final	int SELECT_LOCATION			= 5;




    /**
     * Section names used as the second argument of getLabel, as in the "menu" and "passwords"
     * lookups on the preferences screen.
     */
    public static final class Labels {

        public static  final  String MENU                 = "menu";

        public static  final  String GENERIC                 = "generic";

        public static  final  String TABS              = "tabs";

        public static final String PANELS = "panels";

        public static final String TEMPLATES = "templates";

        public static final String NOTIFICATIONS = "notifications";

        public static final String PASSWORDS = "passwords";

        public static final String FORMEDITOR = "formeditor";

        public static final String BUTTONS = "buttons";

    }

    /**
     * Numbered states a tab can be in.
     */
    public static final class TabStates {

        public static final int DELETED = 0;
        public static final int LOCKED  = 1;
        public static final int RECORDS = 2;
    }

}
