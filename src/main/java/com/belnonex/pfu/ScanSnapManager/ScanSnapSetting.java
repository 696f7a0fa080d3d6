/*
 * Constant holder for the app's settings: folder paths, list row sizes, preference keys with their
 * stored values for paper size and for file and folder naming, and the package-qualified names of
 * the user guide activity and the driver service. The two gallery arrays list candidate gallery
 * apps.
 */
package com.belnonex.pfu.ScanSnapManager;

public final class ScanSnapSetting {
	public final static String BACK_PREVIOUS_FOLDER = "..";
    public final static String TOP_PATH = "/";
    public final static String DEFAULT_PATH = "/mnt/sdcard/Pictures";
    public final static float CHECKEDTEXTVIEW_TEXT_SIZE = 18F;
    public final static int LIST_VIEW_CHECKEDTEXTVIEW_HEIGHT = 50;
    public final static String KEY_GALLERY_INDEX = "galleryIndex";
    public final static String PACKAGE_NAME = "com.belnonex.pfu.ScanSnapManager";
    public final static String USERGUIDE_ACTIVITY_NAME = PACKAGE_NAME + ".UserGuideActivity";
    public final static String SERVICE_NAME = PACKAGE_NAME + ".DriverService";
    public final static String KEY_SAVE_PATH = "SavePath";
    public final static String KEY_PAPER_SIZE = "paper_size";
    /**
     * Paper size is stored under KEY_PAPER_SIZE as one of these code letters, not as a readable
     * name.
     */
    public final static String PAPER_SIZE_AUTO = "a";
    public final static String PAPER_SIZE_A4 = "b";
    public final static String KEY_SKIP_USER_GUIDE = "SkipUserGuide";
    public final static String KEY_FILE_NAME_RULE = "fileNameRule";
    public final static String KEY_FOLDER_NAME_RULE = "folderNameRule";
    public final static String KEY_FILE_NAME = "fileName";
    public final static String KEY_FOLDER_NAME = "folderName";
    public final static String KEY_FILE_NAME_PREFERENCE = "modeoffilename";
    public final static String KEY_FOLD_NAME_PREFERENCE = "modeoffoldername";
    public final static String KEY_DEBUG_LEVEL = "DebugLevel";
    /**
     * The FILENAME_ and FOLDERNAME_ values reuse the same numbers with different meanings: 0 is a
     * long date name for files but no folder for folders.
     */
    public final static int FILENAME_YMD_LONG = 0;
    public final static int FILENAME_YMD_SHORT = 1;
    public final static int FILENAME_CUSTOM = 2;
    public final static int FOLDERNAME_NO = 0;
    public final static int FOLDERNAME_YMD_LONG = 1;
    public final static int FOLDERNAME_YMD_SHORT = 2;
    public final static int FOLDERNAME_CUSTOM = 3;
    /**
     * Paired by index with galleryClassNameArray, so entry i here is the package holding class i
     * there. Both arrays must keep the same length and order.
     */
    public final static String galleryPackageNameArray[] = {"com.android.gallery3d",
            "com.cooliris.media",
            "com.google.android.gallery3d"
        };
    public final static String galleryClassNameArray[] = {"com.android.gallery3d.app.Gallery",
            "com.cooliris.media.Gallery",
            "com.android.gallery3d.app.Gallery"
        };
}
