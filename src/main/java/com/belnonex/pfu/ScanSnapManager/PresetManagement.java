/*
 * Holds the app's scan settings in static fields and builds unique JPEG save paths from them. Init
 * must run first: it stores the Context that LoadPreset reads preferences through and that
 * GetSaveFilePath needs, which returns null while it is unset. GetSaveFilePath recomputes the
 * folder through setFolderName only when isOrderSettingChanged is set. It then forms a file name
 * from a date pattern or the custom name, adding a three-digit sequence where needed. The
 * cache-removal helpers act only when debuglevel is negative, so debug runs keep their work files.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * class for application resource and preset parameters
 *
 */
public class PresetManagement {
    public static final int DeskewCropMode = 0;
    public static final boolean IMAGE_DEBUG_SAVE_PATH = true;

    // Private
    private static Context _MainActivity = null;

    // Directory to store JPEG
    public static String ImageSavePath = "/mnt/sdcard/Pictures";

    // create PDF
    public static boolean CreatePDF = false;

    // Scan setting
    public static boolean ContinualScan = true;
    public static boolean ViewerAction = true;
    public static int NameRuleMode = 0; // File name rule mode (0, 1: date format from array_namerule, 2: user specified + sequence)
    public static int folderNameRuleMode = 0; // Folder name rule, 0: none, 1: long date, 2: short date, 3: user specified + sequence

    // User custom folder name
    public static String custom_foldername = "";
    public static String Folder_Name = "";
    public static boolean isOrderSettingChanged = false;
    public static String paper_size = "a";
    public static String fileName = "";
    public static int debuglevel = -1;
    public static int galleryIndex = -1;
    public static boolean CHANGE_MAGNIFICATION = false;

    /**
     * This is only the starting value: LoadPreset overwrites it according to debuglevel.
     */
    public static String ImageWorkPath = "/data/data/com.belnonex.pfu.ScanSnapManager/cache/";

    // User Guide skip
    public static boolean isSkip = false;

    /**
    * Initialize setting value
    * @param _activity MainActivity
    * @return void
    */
    public static void Init(Context _activity) {
        // The context must be stored before LoadPreset, because getDefaultSharedPreferences reads
        // through it.
        _MainActivity = _activity;
        LoadPreset();
    }

    /**
    * Load preset parameters
    * @return void
    */
    public static void LoadPreset() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_MainActivity);

        ViewerAction = pref.getBoolean("ViewerAction", true);
        ImageSavePath = pref.getString("SavePath", "/mnt/sdcard/Pictures");
        fileName = pref.getString("fileName", "");
        NameRuleMode = pref.getInt("fileNameRule", 0);
        debuglevel = pref.getInt("DebugLevel", -1);
        custom_foldername = pref.getString("folderName", "");
        folderNameRuleMode = pref.getInt("folderNameRule", 0);
        paper_size = pref.getString("paper_size", "a");
        galleryIndex = pref.getInt("galleryIndex", -1);
        // The level just loaded is passed on to the driver, so the preference and the driver's
        // setting stay in step.
        DeviceDriver.SetDebug(debuglevel);
        isSkip = pref.getBoolean("SkipUserGuide", false);

        // A trailing slash lets Folder_Name and the file name be appended directly. For example,
        // "/mnt/sdcard/Pictures" becomes "/mnt/sdcard/Pictures/", which is the form
        // setDefaultSavePath compares against.
        ImageSavePath = ImageSavePath.trim();
        if (!ImageSavePath.endsWith("/")) {
            ImageSavePath += "/";
        }

        // A debug level of zero or more sends work files to a visible folder. The clear and remove
        // methods then skip deletion, so those files are kept.
        if (debuglevel >= 0) {
            ImageWorkPath = "/mnt/sdcard/Pictures/ScanSnapLog/";
        } else {
            ImageWorkPath = "/data/data/com.belnonex.pfu.ScanSnapManager/cache/";
        }
    }

    /**
     * Get Current Picture Save Path
     * @return save path
     */
    public static String GetSaveFilePath() {
        // The folder is recomputed once per flag set and the flag is cleared. Later scans reuse
        // the same Folder_Name until the setting changes again.
        if(isOrderSettingChanged){
            setFolderName();
            isOrderSettingChanged = false;
        }
        // create the save folder if missing
        if (!new File(ImageSavePath + Folder_Name).isDirectory()) {
        	// The mkdirs result is not checked; a failure shows up only when the file is written.
        	new File(ImageSavePath + Folder_Name).mkdirs();
        }

        if (_MainActivity != null) {
            String strExtName = ".jpg";
            int nNum = 1;
            String strTmp;

            switch (PresetManagement.NameRuleMode) {
            // Both date modes share one path: NameRuleMode picks the pattern from array_namerule.
            case ScanSnapSetting.FILENAME_YMD_LONG:
                // no break here
            case ScanSnapSetting.FILENAME_YMD_SHORT:
                try {
                    // set name rule
                    String[] strFMT = _MainActivity.getResources().getStringArray(R.array.array_namerule);

                    // The mode value doubles as the index into the pattern array, so the date
                    // constants must match the array's order.
                    SimpleDateFormat sdf = new SimpleDateFormat(strFMT[PresetManagement.NameRuleMode]);
                    Date date = new Date(System.currentTimeMillis());

                    strTmp = ImageSavePath + Folder_Name + sdf.format(date);
                    String filePath = strTmp + strExtName;

                    if (!new File(filePath).exists()) {
                        return filePath;
                    } else {
                        // On a name clash, the sequence restarts at 0 after an underscore. For
                        // example, if NAME.jpg exists, the loop below tries NAME_000.jpg, then
                        // NAME_001.jpg.
                        nNum = 0;
                        strTmp += "_";
                    }
                } catch (Throwable tr) {
                    ComFnc.ELog(0, "Get date save path exception");
                    return null;
                }
                break;
            // Custom names start at 1 with no separator. For example, fileName "scan" gives
            // scan001.jpg, then scan002.jpg.
            case ScanSnapSetting.FILENAME_CUSTOM: // User specified
                strTmp = ImageSavePath + Folder_Name + fileName;
                break;
            default:
                return null;
            }

            // append a sequence number until an unused file name is found
            try {
                while (true) {
                    // %03d pads to at least three digits, so after 999 the name simply grows to
                    // four digits. The loop ends only when it finds a free name or an exception is
                    // thrown.
                    String filePath = strTmp + String.format("%03d", nNum++) + strExtName;

                    if (!new File(filePath).exists()) {
                        return filePath;
                    }
                }
            } catch (Throwable tr) {
                ComFnc.ELog(0, "Get custom save path exception");
            }

            return null;
        }

        return null;
    }

    /**
     * set the interested folder path
     * */
    protected static void setFolderName(){
        // Every non-empty result ends with "/", so GetSaveFilePath can append a file name
        // directly.
        String folderNamePrefix = "";
        String folderNameSuffix = "/";
        int folderNum = 0;
        String tempFoldName;
        File tempFold;
        switch(folderNameRuleMode){
        case ScanSnapSetting.FOLDERNAME_NO:// none
            Folder_Name = "";
            break;
        case ScanSnapSetting.FOLDERNAME_YMD_LONG:// long date
            // The date name is used as is if free. Otherwise the suffixes _000, _001 and so on are
            // tried until no such folder exists.
            Folder_Name = ComFnc.getFileNameYMDLong( _MainActivity, folderNamePrefix, "");
            tempFoldName = Folder_Name;
            tempFold = new File(PresetManagement.ImageSavePath + tempFoldName);
            while( tempFold.exists() ){
                tempFoldName = Folder_Name + "_" + String.format( "%03d", folderNum++);
                tempFold = new File(PresetManagement.ImageSavePath + tempFoldName);
            }
            Folder_Name = tempFoldName;
            Folder_Name = Folder_Name + folderNameSuffix;
            break;
        case ScanSnapSetting.FOLDERNAME_YMD_SHORT:// short date
            Folder_Name = ComFnc.getFileNameYMDShort(folderNamePrefix, "");
            tempFoldName = Folder_Name;
            tempFold = new File(PresetManagement.ImageSavePath + tempFoldName);
            while( tempFold.exists() ){
                tempFoldName = Folder_Name + "_" + String.format( "%03d", folderNum++);
                tempFold = new File(PresetManagement.ImageSavePath + tempFoldName);
            }
            Folder_Name = tempFoldName;
            Folder_Name = Folder_Name + folderNameSuffix;
            break;
        case ScanSnapSetting.FOLDERNAME_CUSTOM:// user specified + sequence
            // Custom folders always carry a number, starting at 001. Date folders get a suffix
            // only when there is a clash.
            folderNum = 1;
            Folder_Name = custom_foldername + String.format( "%03d", folderNum );
            tempFold = new File(PresetManagement.ImageSavePath + Folder_Name);
            while( tempFold.exists() ){
                Folder_Name = custom_foldername + String.format( "%03d", ++folderNum );
                tempFold = new File(PresetManagement.ImageSavePath + Folder_Name);
            }
            Folder_Name = Folder_Name + folderNameSuffix;
            break;
        // An unknown mode leaves Folder_Name as it was before the call.
        default:
            break;
        }
        return;
    }

    /**
    * Clear cache files in work space
    * @return void
    */
    public static void clearWorkSpace() {
        // Deletion happens only outside debug mode, so debug logs in the work path survive. Only
        // direct entries are removed; a non-empty subdirectory fails to delete.
        if (debuglevel < 0) {
            try {
                // Clear cache files in working space.
                File tmpFile = new File(ImageWorkPath);
                if (tmpFile.isDirectory()) {
                    File[] tmpFileList = tmpFile.listFiles();
                    for (int i = tmpFileList.length - 1; i >= 0; i--) {
                        tmpFileList[i].delete();
                    }
                }
            } catch (Throwable tr) {
                ComFnc.ELog(0, "Exception in clearWorkSpace");
            }
        }
    }

    /**
     * Remove a cache file
     * @param strFile
     * @return void
     */
    public static void tryRemoveCacheFile(String strFile) {
        if (debuglevel < 0) {
            try {
                File tmpFile = new File(strFile);

                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            } catch (Throwable tr) {
                ComFnc.ELog(0, "Exception: remove cache file");
            }
        }
    }

    /**
     * Remove a list of cache files
     * @param strList
     * @return void
     */
    public static void tryRemoveCacheFile(ArrayList<String> strList) {
        if (debuglevel < 0) {
            // Each deletion has its own try, so one failure is logged and the remaining paths are
            // still attempted.
            for (int i = strList.size() - 1; i >= 0; i--) {
                try {
                    File tmpFile = new File(strList.get(i));

                    tmpFile.delete();
                } catch (Throwable tr) {
                    ComFnc.ELog(0, "Exception: remove cache files loop");
                }
            }
        }
    }

    /**
     * create the default save path
     */
    public static void setDefaultSavePath()
    {
        // This acts only when the loaded path equals the default, which already ends in a slash.
        // mkdir creates just the last level, so its parent must already exist.
        if( ImageSavePath.equals("/mnt/sdcard/Pictures/") )
        {
            File defaultFile = new File("/mnt/sdcard/Pictures");
            if( !defaultFile.isDirectory() )
            {
                defaultFile.mkdir();
            }
        }
    }
}
