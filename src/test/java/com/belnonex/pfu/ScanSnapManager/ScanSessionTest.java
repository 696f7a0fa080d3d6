package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnonex.pfu.ScanSnapManager.stubs.AndroidHost;
import com.belnonex.pfu.ScanSnapManager.stubs.StandInScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The main screen's jobs, through MainActivity with the stand-in scanner, as the start joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScanSessionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This folder is not temporary, so the logs in it keep what earlier runs wrote; added() reads
     * only the growth.
     */
    private static final String LOG_DIR = "/mnt/sdcard/Pictures/ScanSnapLog";

    private AndroidHost host;
    private File savePath;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        savePath = tmp.newFolder("save");
        prefs().putBoolean("SkipUserGuide", true).putString("SavePath", savePath.getPath()).commit();
    }

    @After
    public void tearDown() {
        // The debug levels are statics, so they are set back to -1 so that a log-mode test's level
        // does not carry into the next test.
        host.shutdown();
        PresetManagement.debuglevel = -1;
        DeviceDriver.SetDebug(-1);
    }

    private SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(host.app).edit();
    }

    private void run(BooleanSupplier cond, int seconds) {
        // On a timeout, the failure message lists every screen seen.
        assertTrue("stopped at " + host.screens, host.runUntil(cond, seconds * 1000L));
    }

    private String last() {
        return host.screens.get(host.screens.size() - 1);
    }

    private StandInScanner ready() {
        host.launch();
        StandInScanner scanner = host.attach();
        // Waits up to 120 s for the driver to come up and reach the waiting screen.
        run(() -> last().equals("waiting"), 120);
        return scanner;
    }

    /** A page of 1200 x 1600 pixels (300 dpi) with a dark band, saved as PNG. */
    private File page() throws Exception {
        BufferedImage im = new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1200, 1600);
        g.setColor(Color.BLUE);
        g.fillRect(100, 100, 1000, 200);
        File f = tmp.newFile();
        ImageIO.write(im, "png", f);
        return f;
    }

    private List<File> saved() {
        List<File> out = new ArrayList<>();
        for (File f : savePath.listFiles()) {
            if (f.getName().endsWith(".jpg")) {
                out.add(f);
            }
        }
        return out;
    }

    /** Scans the pages, ends with the end button and waits for the driver to be back at rest. */
    private void scan(StandInScanner scanner, File... pages) {
        scanner.loadPages(pages);
        scanner.pressButton();
        // record() adds an entry only when the screen changes, so each page's
        // scanning-to-continuing adds one continuing; two pages need two.
        run(() -> host.screens.stream().filter("continuing"::equals).count() >= pages.length, 120);
        host.main.get().findViewById(R.id.endscannImageView).performClick();
        // The condition needs processing to have been seen and waiting shown last, so the wait
        // cannot end on the waiting screen from before the scan.
        run(() -> host.screens.contains("processing") && last().equals("waiting"), 120);
    }

    @Test
    public void scanShowsEachStatusSavesThePagesAndOpensTheGallery() throws Exception {
        StandInScanner scanner = ready();
        scan(scanner, page(), page());
        run(() -> host.galleryOpened > 0, 10);
        List<String> screens = host.screens;
        // For two pages the order is fixed up to the second continuing; the order after that is
        // checked as a set below.
        assertEquals(List.of("not connected", "initialising", "waiting", "scanning", "continuing", "scanning",
                "continuing"), screens.subList(0, 7));
        // After the end button the driver sends processing and waiting within moments; the screen,
        // brought to the front by each, may show the current status before the processing broadcast.
        assertEquals(Set.of("processing", "waiting"), new HashSet<>(screens.subList(7, screens.size())));
        assertEquals("waiting", last());
        assertEquals(2, saved().size());
        for (File f : saved()) {
            assertTrue(host.media.images.contains(f.getPath()));
        }
    }

    @Test
    public void paperSizeA4AndViewerOffReachTheScan() throws Exception {
        // 2480 x 3508 is A4 at 300 dpi. The 1200 x 1600 page comes out at that size only if the
        // paper_size setting reaches the scan.
        prefs().putString("paper_size", "b").putBoolean("ViewerAction", false).commit();
        StandInScanner scanner = ready();
        scan(scanner, page());
        BufferedImage jpeg = ImageIO.read(saved().get(0));
        assertEquals(2480, jpeg.getWidth());
        assertEquals(3508, jpeg.getHeight());
        assertEquals(0, host.galleryOpened);
    }

    @Test
    public void coverOpenPressShowsItsErrorAndATapClearsIt() {
        StandInScanner scanner = ready();
        // With the cover open, a button press should end on the error screen and not start a scan.
        scanner.setCoverOpen(true);
        scanner.pressButton();
        run(() -> last().startsWith("error"), 30);
        assertEquals("error: " + host.app.getString(R.string.error_rep_012) + " / "
                + host.app.getString(R.string.error_hwt_012), last());
        // A real touch through the window, not performClick, so the tap reaches the error screen
        // the way a finger would.
        host.tap(host.main.get().findViewById(R.id.ErrorMessage3));
        run(() -> last().equals("waiting"), 30);
    }

    @Test
    public void missingSaveFolderShowsError0x105() throws Exception {
        StandInScanner scanner = ready();
        // The folder is deleted only after the driver is ready, so it is the scan that meets the
        // missing folder.
        assertTrue(savePath.delete());
        scanner.loadPages(page());
        scanner.pressButton();
        run(() -> last().startsWith("error"), 60);
        assertTrue(last().contains(host.app.getString(R.string.error_rep_705)));
    }

    @Test
    public void unpluggedScannerStopsTheServiceAndClosesTheScreen() {
        ready();
        host.detach();
        run(() -> !host.serviceRunning() && last().equals("closed"), 30);
    }

    @Test
    public void scanInLogModeWritesBothLogs() throws Exception {
        // This is set before ready so that the start reads it.
        prefs().putInt("DebugLevel", 5).commit();
        File javaLog = new File(LOG_DIR, "SSMA_JAVA_Log.log");
        File cLog = new File(LOG_DIR, "SSMA_C_Log.log");
        // length() is 0 for a log that does not exist yet.
        long javaBefore = javaLog.length();
        long cBefore = cLog.length();
        StandInScanner scanner = ready();
        scan(scanner, page());
        assertTrue(added(javaLog, javaBefore).contains("Scan sw pushed"));
        // Group 1 is the work file the crop read and group 2 the file it wrote, which must be the
        // saved JPEG.
        Matcher crop = Pattern.compile("DeskewCrop: (\\S+) -> (\\S+)").matcher(added(cLog, cBefore));
        assertTrue(crop.find());
        assertEquals(saved().get(0).getPath(), crop.group(2));
        // Log mode keeps the page's work BMP beside the logs.
        File bmp = new File(crop.group(1));
        assertEquals(LOG_DIR, bmp.getParent());
        // The test deletes the BMP so it does not pile up in the shared log folder across runs.
        assertTrue(bmp.delete());
    }

    /** What the log gained since it was size bytes long (all of it when the start trimmed it). */
    private static String added(File log, long size) throws Exception {
        byte[] b = Files.readAllBytes(log.toPath());
        // If the start trimmed a log that was 500 bytes down to 120, then size exceeds the length,
        // so from is 0 and the whole log counts as new.
        int from = size <= b.length ? (int) size : 0;
        return new String(b, from, b.length - from);
    }
}
