/*
 * Exercises the settings screen as the main menu opens it, clicking preferences and dialog rows
 * the way a user does. Each test then checks three places: the stored preference, the summary
 * shown, and the static fields that the next scan reads. Refused input is detected through toasts,
 * which arrive from another thread and are polled for. The folder picker is walked row by row
 * through its rebuilt dialogs.
 */
package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen as the menu opens it: each setting is saved where the scan reads it. */
@RunWith(RobolectricTestRunner.class)
public class PresetActivityTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    PresetActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.item_setting);
        return Robolectric.buildActivity(PresetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickItem(ListView lv, Object item) {
        // Rows are only in the list once the looper has laid out the window that holds it.
        idle(); // lets the window that shows lv draw, as the user sees it
        for (int p = 0; p < lv.getCount(); p++) {
            if (item.equals(lv.getItemAtPosition(p))) {
                lv.performItemClick(null, p, p);
                return;
            }
        }
        // Fails at once when no row equals the item, instead of clicking a wrong row.
        throw new AssertionError("no " + item);
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the save folder picker and walks it from where it opens up to "/" and down to path. */
    void choose(PresetActivity a, String path) {
        clickItem(a.getListView(), a.findPreference("SavePath"));
        AlertDialog d;
        // Each ".." click dismisses the dialog and shows a new one, so the latest dialog is
        // fetched every time until its title, the listed path, is "/".
        while (!"/".equals(shadowOf(d = ShadowAlertDialog.getLatestAlertDialog()).getTitle())) {
            clickItem(d.getListView(), "..");
        }
        for (String name : path.substring(1).split("/")) {
            // Folders with subfolders open and other folders are only picked; either way the
            // clicked folder becomes the choice, so OK after the last name hands on path.
            clickItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), name);
        }
    }

    /** Picks a rule in a naming dialog, types the custom name and presses OK. */
    void name(PresetActivity a, String key, int listId, int editId, int rule, String custom) {
        clickItem(a.getListView(), a.findPreference(key));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) d.findViewById(listId)).performItemClick(null, rule, rule);
        ((EditText) d.findViewById(editId)).setText(custom);
        ok();
    }

    /** PresetToast shows its toast from its own thread. */
    static void assertToast(String text) throws InterruptedException {
        // Waits at most 100 × 20 ms = 2 s before the final assert reports the toast text that was
        // last seen.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(20);
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedWritableFolderBecomesTheSaveFolder() throws Exception {
        String dir = tmp.newFolder("scans").getPath();
        PresetActivity a = open();
        choose(a, dir);
        ok();
        assertEquals(dir, pref().getString("SavePath", ""));
        // The summary and the path the scan uses end in "/", while the stored preference has none.
        assertEquals(dir + "/", a.findPreference("SavePath").getSummary());
        assertEquals(dir + "/", PresetManagement.ImageSavePath);
    }

    @Test
    public void missingOrReadOnlyFolderAndCancelKeepTheOldOne() throws Exception {
        File gone = tmp.newFolder("gone");
        PresetActivity a = open();
        String old = pref().getString("SavePath", "");
        choose(a, gone.getPath());
        // The folder is deleted after it was picked but before OK, so the check happens at OK.
        gone.delete();
        ok();
        assertToast(a.getString(R.string.error_rep_804));
        choose(a, "/proc/sys"); // not writable, even for root
        ok();
        assertToast(a.getString(R.string.error_rep_803));
        choose(a, tmp.getRoot().getPath());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(old, pref().getString("SavePath", ""));
        // After two refusals and a cancel, both the stored value and the summary are still the
        // ones from before.
        assertEquals(old, a.findPreference("SavePath").getSummary());
    }

    @Test
    public void fileNamingRulesAreSavedAndNameTheNextFile() throws Exception {
        pref().edit().putString("SavePath", tmp.getRoot().getPath()).commit();
        PresetActivity a = open();
        name(a, "modeoffilename", R.id.lvFileNameType, R.id.etCustomFileName, 1, "");
        assertEquals(1, pref().getInt("fileNameRule", -1));
        // Rule 1's example name is 14 digits followed by .jpg.
        assertTrue(a.findPreference("modeoffilename").getSummary().toString().matches("e\\.g\\. \\d{14}\\.jpg"));
        name(a, "modeoffilename", R.id.lvFileNameType, R.id.etCustomFileName, 0, "");
        assertEquals(0, pref().getInt("fileNameRule", -1));
        assertTrue(PresetManagement.GetSaveFilePath().matches(".*/\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
        // The leading spaces are trimmed before the name is saved.
        name(a, "modeoffilename", R.id.lvFileNameType, R.id.etCustomFileName, 2, "  Page");
        assertEquals(2, pref().getInt("fileNameRule", -1));
        assertEquals("Page", pref().getString("fileName", ""));
        assertEquals("e.g. Page001.jpg", a.findPreference("modeoffilename").getSummary());
        // With Folder_Name emptied, the file goes straight into the save folder.
        PresetManagement.Folder_Name = "";
        assertEquals(tmp.getRoot() + "/Page001.jpg", PresetManagement.GetSaveFilePath());
    }

    @Test
    public void emptyOrSlashedFileNameIsRefusedAndNotSaved() throws Exception {
        PresetActivity a = open();
        name(a, "modeoffilename", R.id.lvFileNameType, R.id.etCustomFileName, 2, " ");
        assertToast(a.getString(R.string.error_rep_807));
        name(a, "modeoffilename", R.id.lvFileNameType, R.id.etCustomFileName, 2, "a/b");
        assertToast(a.getString(R.string.error_rep_809));
        // Neither key was ever written, so both refusals left storage untouched.
        assertFalse(pref().contains("fileNameRule") || pref().contains("fileName"));
        assertEquals(0, PresetManagement.NameRuleMode);
    }

    @Test
    public void folderNamingRulesAreSavedAndNameTheNextFolder() throws Exception {
        pref().edit().putString("SavePath", tmp.getRoot().getPath()).commit();
        PresetActivity a = open();
        String pre = a.getString(R.string.with_fold_pre_summary);
        name(a, "modeoffoldername", R.id.lvFolderNameType, R.id.etCustomFolderName, 2, "");
        assertEquals(2, pref().getInt("folderNameRule", -1));
        // Rule 2's example folder is the prefix text followed by 14 digits and "/".
        assertTrue(a.findPreference("modeoffoldername").getSummary().toString().matches(pre + "e\\.g\\. \\d{14}/"));
        name(a, "modeoffoldername", R.id.lvFolderNameType, R.id.etCustomFolderName, 3, "Box");
        assertEquals(3, pref().getInt("folderNameRule", -1));
        assertEquals("Box", pref().getString("folderName", ""));
        assertEquals(pre + "e.g. Box001/", a.findPreference("modeoffoldername").getSummary());
        // The next file goes into a numbered Box001 folder under the save folder.
        assertTrue(PresetManagement.GetSaveFilePath().startsWith(tmp.getRoot() + "/Box001/"));
        name(a, "modeoffoldername", R.id.lvFolderNameType, R.id.etCustomFolderName, 0, "");
        assertEquals(0, pref().getInt("folderNameRule", -1));
        assertEquals(a.getString(R.string.folder_naming_rule_summary), a.findPreference("modeoffoldername").getSummary());
    }

    @Test
    public void emptyOrSlashedFolderNameIsRefusedAndNotSaved() throws Exception {
        PresetActivity a = open();
        name(a, "modeoffoldername", R.id.lvFolderNameType, R.id.etCustomFolderName, 3, "");
        assertToast(a.getString(R.string.error_rep_817));
        name(a, "modeoffoldername", R.id.lvFolderNameType, R.id.etCustomFolderName, 3, "a/b");
        assertToast(a.getString(R.string.error_rep_819));
        assertFalse(pref().contains("folderNameRule") || pref().contains("folderName"));
        // The refused rule 3 never reached the static mode either.
        assertEquals(0, PresetManagement.folderNameRuleMode);
    }

    @Test
    public void aNewRefusalToastOutlastsTheTimerOfTheOneBeforeAndThenStops() throws Exception {
        PresetToast.showMyToast(RuntimeEnvironment.getApplication(), "first", 200);
        // The second toast is shown before the first one's 200 ms timer has run.
        PresetToast.showMyToast(RuntimeEnvironment.getApplication(), "second", 1200);
        assertToast("second");
        Toast second = ShadowToast.getLatestToast();
        Thread.sleep(600);    // the first toast's timer has run
        // At 600 ms the first timer has fired, yet the newer toast is still showing.
        assertFalse(shadowOf(second).isCancelled());
        Thread.sleep(1200);   // the second's own timer has run and its show loop has seen it
        assertTrue(shadowOf(second).isCancelled());
        int shown = ShadowToast.shownToastCount();
        Thread.sleep(700);
        // Once cancelled, the show loop stops: no further toasts are shown in the next 700 ms.
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void paperSizeAndViewerAreSavedForTheNextScan() {
        PresetActivity a = open();
        assertEquals(a.getString(R.string.summary_firstLine_Auto), a.findPreference("paper_size").getSummary());
        clickItem(a.getListView(), a.findPreference("paper_size"));
        clickItem(ShadowAlertDialog.getLatestAlertDialog().getListView(), "A4");
        idle();
        // Clicking the checkbox preference flips ViewerAction to false.
        clickItem(a.getListView(), a.findPreference("ViewerAction"));
        assertEquals("b", pref().getString("paper_size", ""));
        assertEquals(a.getString(R.string.summary_firstLine_A4), a.findPreference("paper_size").getSummary());
        assertFalse(pref().getBoolean("ViewerAction", true));
        // LoadPreset copies the stored values into the static fields that the next scan uses, so
        // A4 arrives there as "b".
        PresetManagement.LoadPreset();
        assertEquals("b", PresetManagement.paper_size);
        assertFalse(PresetManagement.ViewerAction);
    }
}
