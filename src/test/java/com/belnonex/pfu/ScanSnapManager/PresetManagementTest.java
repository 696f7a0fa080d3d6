/*
 * Checks how PresetManagement builds the next page path and the next folder name under each naming
 * rule, with a temporary folder set as the save root before each test. Date rules must give the
 * bare timestamp first and add _000 once that name exists on disk, while custom names get a
 * counter that starts at 001. takenOnce drives both tests: it creates what the first name points
 * at, then asks for the next name.
 */
package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The naming rules the settings screen saves, as the scan applies them. */
@RunWith(RobolectricTestRunner.class)
public class PresetManagementTest {
    /**
     * LONG matches year-month-day_hour-minute-second joined by dashes and underscores; SHORT
     * matches fourteen digits in a row.
     */
    static final String LONG = "\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d", SHORT = "\\d{14}";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    String root;

    @Before
    public void init() {
        PresetManagement.Init(RuntimeEnvironment.getApplication());
        // The trailing slash lets the expected paths be built by plain concatenation.
        root = tmp.getRoot() + "/";
        PresetManagement.ImageSavePath = root;
        // These are statics that outlive a test, so they are reset before each one.
        PresetManagement.Folder_Name = "";
        PresetManagement.isOrderSettingChanged = false;
    }

    /** The next name, then the next once the first is taken; again if the clock's second turned between. */
    static String[] takenOnce(Callable<String> next) throws Exception {
        String first = null, second = null;
        // There are up to three tries because a second call in a new clock second gets a different
        // stamp, which fails the prefix check and takes the pair again.
        for (int i = 0; i < 3; i++) {
            first = next.call();
            // A directory at the path, even one ending in .jpg, is enough to make the name count
            // as taken.
            new File(first).mkdirs();
            second = next.call();
            // This strips a trailing .jpg or slash, so for root+stamp.jpg the second name must
            // start with root+stamp.
            if (second.startsWith(first.replaceAll("(\\.jpg|/)$", ""))) {
                break;
            }
        }
        return new String[] {first, second};
    }

    @Test
    public void dateFileNamesAreNumberedFrom_000AndCustomNamesFrom001() throws Exception {
        for (int rule = 0; rule < 2; rule++) {
            PresetManagement.NameRuleMode = rule;
            String[] n = takenOnce(PresetManagement::GetSaveFilePath);
            assertTrue(n[0], n[0].matches(root + (rule == 0 ? LONG : SHORT) + "\\.jpg"));
            // For example, root+stamp.jpg taken gives root+stamp_000.jpg.
            assertEquals(n[0].replace(".jpg", "_000.jpg"), n[1]);
        }
        PresetManagement.NameRuleMode = 2;
        PresetManagement.fileName = "Doc";
        assertEquals(root + "Doc001.jpg", PresetManagement.GetSaveFilePath());
        new File(root + "Doc001.jpg").createNewFile();
        assertEquals(root + "Doc002.jpg", PresetManagement.GetSaveFilePath());
    }

    @Test
    public void folderRulesNameNoneDatesNumberedFrom_000OrCustomFrom001() throws Exception {
        Callable<String> next = () -> {
            PresetManagement.setFolderName();
            return root + PresetManagement.Folder_Name;
        };
        PresetManagement.folderNameRuleMode = 0;
        // Rule 0 leaves the folder name empty, so pages go straight into root.
        assertEquals(root, next.call());
        for (int rule = 1; rule < 3; rule++) {
            PresetManagement.folderNameRuleMode = rule;
            String[] n = takenOnce(next);
            assertTrue(n[0], n[0].matches(root + (rule == 1 ? LONG : SHORT) + "/"));
            assertEquals(n[0].replaceAll("/$", "_000/"), n[1]);
        }
        PresetManagement.folderNameRuleMode = 3;
        PresetManagement.custom_foldername = "Box";
        assertEquals(root + "Box001/", next.call());
        new File(root + "Box001").mkdir();
        assertEquals(root + "Box002/", next.call());
    }
}
