package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.belnonex.pfu.ScanSnapManager.stubs.AndroidHost;
import com.belnonex.pfu.ScanSnapManager.stubs.StandInScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {
    /** The work folder while the log level is 0 or more: there the scanned BMP is kept. */
    private static final File LOG_FOLDER = new File("/mnt/sdcard/Pictures/ScanSnapLog");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInScanner scanner;
    private ServiceController<DriverService> service;
    private IDriverService driver;
    private File saveFolder;

    @Before
    public void startDriver() throws Exception {
        // The folder must exist before the service runs, because the scanned BMP is looked for
        // here afterwards.
        LOG_FOLDER.mkdirs();
        saveFolder = tmp.newFolder("saved");
        new AndroidHost();    // the storage the app's paths expect
        // Rule 2 with name "page" makes the first saved JPEG page001.jpg in saveFolder, the file
        // the first test reads.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DebugLevel", 0).putString("SavePath", saveFolder.getPath())
                .putInt("fileNameRule", 2).putString("fileName", "page").commit();
        scanner = StandInScanner.attach(RuntimeEnvironment.getApplication());
        // startCommand runs before binding, so the driver is already working when the tests first
        // poll it.
        service = Robolectric.buildService(DriverService.class).create().startCommand(0, 1);
        driver = IDriverService.Stub.asInterface(service.get().onBind(new Intent()));
    }

    @After
    public void stopDriver() {
        scanner.detach();
        service.destroy();
    }

    @Test
    public void calibratesThenScansLoadedPageToBmpAndJpeg() throws Exception {
        awaitStatus(20);
        DeviceDriver dd = service.get().m_S1100DeviceDriver;
        // Firmware running, PRNU read, and the driver's own AGC and shading kept (a fallback to the
        // factory data clears them).
        assertEquals(0x10, ((int[]) ReflectionHelpers.getField(dd, "_m_StatusData"))[0] & 0x10);
        assertNotNull(ReflectionHelpers.getField(dd, "_m_byPRNU"));
        AgcData agc = ReflectionHelpers.getField(dd, "_m_AgcDataForS1100");
        assertNotNull(agc.m_pBa);
        assertNotNull(agc.m_pWpa);

        // The time is rounded down to a whole second, because a file time may be kept in whole
        // seconds: started at 12345678 ms, a BMP stamped 12345000 still passes the filter.
        long start = System.currentTimeMillis() / 1000 * 1000;
        scanner.loadPages(page("page.png", 1000, 1400));
        scanner.pressButton();
        awaitStatus(40);    // page scanned; continuous scanning waits for more
        scanner.pressButton();
        awaitStatus(60);

        File[] bmps = LOG_FOLDER.listFiles(f -> f.getName().endsWith(".bmp") && f.lastModified() >= start);
        assertEquals(1, bmps.length);
        BufferedImage bmp = ImageIO.read(bmps[0]);
        // The BMP is deleted after reading so that it does not match the filter in a later run.
        bmps[0].delete();
        assertEquals(2592, bmp.getWidth());
        // The raw scan keeps the full 2592-pixel line width, while the saved JPEG below comes out
        // close to the page's own 1000 by 1400 size.
        assertTrue(bmp.getHeight() > 1400 && bmp.getHeight() < 1600);
        BufferedImage jpeg = ImageIO.read(new File(saveFolder, "page001.jpg"));
        assertTrue(Math.abs(jpeg.getWidth() - 1000) < 10 && Math.abs(jpeg.getHeight() - 1400) < 10);
    }

    @Test
    public void pageTooLongForTheLineLimitIsAJam() throws Exception {
        awaitStatus(20);
        scanner.loadPages(page("long.png", 1000, 4100));
        scanner.pressButton();
        // A page 4100 rows tall ends in status 901 with error code 0x41 rather than reaching a
        // scanned status.
        awaitStatus(901);
        assertEquals(0x41, driver.getErrorCode());
    }

    @Test
    public void levelSearchTakesTheAreaEndAndAnUndecodableImageMakesNoThumbnail() throws Exception {
        DeviceDriver dd = service.get().m_S1100DeviceDriver;
        ScanInfo info = new ScanInfo();
        info.m_Resolution = ScanCtlSharDef.ENUM_READ_RESOLUTION.Res300;
        info.SetAgcShading();
        ImageLineBuffer line = new ImageLineBuffer();
        line.SetParameter(info, null);
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = 0; x <= 2591; x++) {
                line.SetPixelVal(0, x, color, 1000);
            }
        }
        line.SetPixelVal(0, 2591, ScanCtlSharDef.ENUM_COLOR_MODE.COLOR_GREEN, 4000);
        ComFnc.ST_MAXMIN level = new ComFnc.ST_MAXMIN();
        // The scope end 2591 is inclusive: the one 4000 value sits on the last pixel and is still
        // taken as the maximum.
        dd._CheckMaxMinValue(line, new ScanCtlSharDef.ST_SCOPE(0, 2591), level);
        assertEquals(4000, level.Max);
        assertEquals(1000, level.Min);

        ShadowBitmapFactory.setAllowInvalidImageData(false);    // decodes as a device does: no image, null
        File notAnImage = tmp.newFile("broken.bmp");
        // A file that does not decode gives false rather than an empty thumbnail.
        assertFalse(dd.CreateThumbnailImage(notAnImage.getPath(), new File(saveFolder, "thumb.jpg").getPath(), 2));
    }

    /**
     * A white page with a blue bar 60 rows high, inset 100 pixels from the sides and top, gives
     * the scan something that is not blank.
     */
    private File page(String name, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLUE);
        g.fillRect(100, 100, width - 200, 60);
        File file = tmp.newFile(name);
        ImageIO.write(image, "png", file);
        return file;
    }

    private void awaitStatus(int status) throws Exception {
        // Polls every 20 ms for up to 60 s, and on timeout fails with the last status and error
        // code in the message.
        long end = System.currentTimeMillis() + 60000;
        while (driver.getStatus() != status) {
            assertTrue("status " + driver.getStatus() + " error " + driver.getErrorCode(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
