/*
 * Calls the driver's native image functions directly with hand-built buffers in the layout that
 * its callers use at 300 dpi. The scan helper turns an RGB image into planar lines and writes them
 * to a BMP through FileOpen, DataSortToFile and FileClose. The crop tests then read the JPEG back
 * and check its JFIF header and comment marker. The averaging and dust tests work on lines of
 * 16-bit samples, and each test checks exact values it derives itself.
 */
package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DeviceDriver's native image functions, called as DeviceDriver's callers call them (300 dpi). */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessTest {
    /**
     * One 8-bit line holds three planes at offsets 0, STRIDE and 2×STRIDE, and the last plane ends
     * exactly at LINE (2×3160 + 2592 = 8912). AGC_LINE is the same layout with 2-byte samples, 2 ×
     * 8912 = 17824.
     */
    static final int LINE = 8912, STRIDE = 3160, WIDTH = 2592, AGC_LINE = 17824;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    final DeviceDriver driver = new DeviceDriver(RuntimeEnvironment.getApplication(),
            RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));

    /** Writes img as a scanned page: planar lines (blue | red | green) in chunks of 100, then FileClose(lines). */
    File scan(BufferedImage img, int lines) throws Exception {
        File bmp = tmp.newFile();
        // The FileOpen call comes first and FileClose comes last; every DataSortToFile call in
        // between adds one chunk of lines.
        assertEquals(0, driver.FileOpen(bmp.getPath(), WIDTH, 4600, 300, 3));
        for (int y0 = 0; y0 < img.getHeight(); y0 += 100) {
            // The last chunk may be short: a 150-row image goes in as 100 lines, then 50.
            int n = Math.min(100, img.getHeight() - y0);
            ByteBuffer buf = ByteBuffer.allocateDirect(n * LINE + 8);
            for (int l = 0; l < n; l++) {
                for (int x = 0; x < WIDTH; x++) {
                    int rgb = img.getRGB(x, y0 + l);
                    // The low byte of rgb is blue, the byte after 16 bits is red and the byte
                    // after 8 bits is green, matching the plane order blue, red, green.
                    buf.put(l * LINE + x, (byte) rgb);
                    buf.put(l * LINE + STRIDE + x, (byte) (rgb >> 16));
                    buf.put(l * LINE + STRIDE * 2 + x, (byte) (rgb >> 8));
                }
            }
            assertEquals(0, driver.DataSortToFile(LINE, STRIDE, WIDTH, n, buf));
        }
        // The BMP height comes from this count, not from the lines written, so passing fewer rows
        // than the image has makes a shorter BMP.
        assertEquals(0, driver.FileClose(lines));
        return bmp;
    }

    @Test
    public void planarLinesBecomeBmpRowsInPageOrderWithFileCloseHeight() throws Exception {
        BufferedImage page = new BufferedImage(WIDTH, 150, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < WIDTH; x++)
                page.setRGB(x, y, (x & 0xFF) << 16 | y << 8 | (x + y * 7) & 0xFF);
        // 150 rows are written but 120 are closed, so only the first 120 rows appear, in page
        // order.
        BufferedImage bmp = ImageIO.read(scan(page, 120));
        assertEquals(WIDTH, bmp.getWidth());
        assertEquals(120, bmp.getHeight());
        for (int y = 0; y < 120; y += 7)
            for (int x = 0; x < WIDTH; x += 13)
                assertEquals(page.getRGB(x, y), bmp.getRGB(x, y));
    }

    static ByteBuffer agcLine(int value) {
        ByteBuffer b = ByteBuffer.allocateDirect(AGC_LINE + 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < AGC_LINE / 2; i++)
            b.putShort(i * 2, (short) value);
        return b;
    }

    static int sample(ByteBuffer b, int plane, int x) {
        // The plane offset is STRIDE samples, so twice that in bytes.
        return b.order(ByteOrder.LITTLE_ENDIAN).getShort(plane * STRIDE * 2 + x * 2) & 0xFFFF;
    }

    @Test
    public void calcAveGivesEachPixelsMeanOverTheLines() {
        ByteBuffer src = ByteBuffer.allocateDirect(16 * AGC_LINE + 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int l = 0; l < 16; l++)
            for (int i = 0; i < AGC_LINE / 2; i++)
                src.putShort(l * AGC_LINE + i * 2, (short) (40000 + i % 7 * 100 + l * 10));
        ByteBuffer dst = ByteBuffer.allocateDirect(AGC_LINE + 8);
        assertEquals(0, driver.CalcAve(AGC_LINE, STRIDE, 16, 0, 2591, src, src.capacity(), dst, dst.capacity()));
        for (int plane = 0; plane < 3; plane++)
            for (int x : new int[] {0, 1, 1000, 2591}) {
                // This is the sample index that the i%7 pattern was built from, plane offset
                // included.
                int i = plane * STRIDE + x;
                assertEquals(40000 + i % 7 * 100 + 75, sample(dst, plane, x));
            }
    }

    @Test
    public void dustAndPrnuMarkedPixelsTakeTheirNeighboursLevel() {
        ByteBuffer white = agcLine(40000), black = agcLine(1000), out = ByteBuffer.allocateDirect(AGC_LINE + 8);
        // 5184 bytes, one per pixel twice over; setting byte 100 is what marks pixel 100 in every
        // plane here.
        ByteBuffer prnu = ByteBuffer.allocateDirect(5184);
        prnu.put(100, (byte) 1);
        for (int plane = 0; plane < 3; plane++) {
            white.putShort(plane * STRIDE * 2 + 100 * 2, (short) 39000);    // marked, level above 90 %
            white.putShort(plane * STRIDE * 2 + 500 * 2, (short) 30000);    // dust: level 74 %
            white.putShort(plane * STRIDE * 2 + 501 * 2, (short) 35000);    // dust: level 87 %
            // The percentages are (value − black) / (white − black): for example (30000 − 1000) /
            // (40000 − 1000) ≈ 74 %, and (37000 − 1000) / 39000 ≈ 92 %.
            white.putShort(plane * STRIDE * 2 + 900 * 2, (short) 37000);    // clean: level 92 %
        }
        assertEquals(0, driver.CrrctDustShdData(0, 2591, white, AGC_LINE + 8, black, AGC_LINE + 8,
                out, AGC_LINE + 8, STRIDE, AGC_LINE, 300, 900, prnu, 5184));
        // Pixels 100, 500 and 501 take the neighbours' 40000, while the pixel at 92 % keeps its
        // own level.
        for (int plane = 0; plane < 3; plane++) {
            assertEquals(40000, sample(out, plane, 100));
            assertEquals(40000, sample(out, plane, 500));
            assertEquals(40000, sample(out, plane, 501));
            assertEquals(37000, sample(out, plane, 900));
        }
        // The same call with a white buffer size of 8000, less than one AGC line, returns 0xFFE8
        // instead of 0.
        assertEquals(0xFFE8, driver.CrrctDustShdData(0, 2591, white, 8000, black, AGC_LINE + 8,
                out, AGC_LINE + 8, STRIDE, AGC_LINE, 300, 900, prnu, 5184));
    }

    static final String COMMENT = "Acme Manager 1.0 #S1100 $YM=";

    /** An all-black scan of the given height. */
    static BufferedImage blackScan(int height) {
        BufferedImage img = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, WIDTH, height);
        return img;
    }

    /** Reads the JPEG, checking its 300 dpi JFIF density and its comment marker (FF FE). */
    static BufferedImage readJpeg(File jpg, String comment) throws Exception {
        String s = new String(Files.readAllBytes(jpg.toPath()), StandardCharsets.ISO_8859_1);
        // The APP0 segment starts after FF D8, FF E0 and its 2-byte length, so "JFIF" sits at
        // offsets 6 to 9.
        assertEquals("JFIF", s.substring(6, 10));
        // Byte 13 is the density unit and bytes 14–15 the X density, so unit 1 with density 300
        // packs to 1 << 16 | 300.
        assertEquals(1 << 16 | 300, s.charAt(13) << 16 | s.charAt(14) << 8 | s.charAt(15));     // units dpi, 300
        int com = s.indexOf("\u00FF\u00FE");
        // The two length bytes after FF FE count themselves, so the text runs from com + 4 to com
        // + 2 + length; a 30-character comment has length 32.
        assertEquals(comment, s.substring(com + 4, com + 2 + (s.charAt(com + 2) << 8 | s.charAt(com + 3))));
        return ImageIO.read(jpg);
    }

    static int gray(BufferedImage img, int x, int y) {
        // Takes the green channel only, so a red pixel reads as dark here while its red channel
        // stays high.
        return img.getRGB(x, y) >> 8 & 0xFF;
    }

    @Test
    public void deskewCropStraightensAPageFedAtAnAngleAndCropsItToThePaper() throws Exception {
        BufferedImage img = blackScan(3300);
        Graphics2D g = img.createGraphics();
        // Turning the page 3° about the scan's centre moves the 1780-wide line about 93 rows from
        // end to end (tan 3° × 1780), so the single-row checks below only pass once it is
        // straightened.
        g.rotate(Math.toRadians(3), 1296, 1650);
        g.setColor(Color.WHITE);
        g.fillRect(196, 150, 2200, 3000);
        g.setColor(Color.BLACK);
        g.fillRect(396, 650, 1800, 20);     // a line across the page, 500 from its top
        File jpg = tmp.newFile("a.jpg");
        // The comment marker must end in 200, the second byte argument written after "$YM=".
        assertEquals(0, driver.DeskewCrop(scan(img, 3300).getPath(), jpg.getPath(), COMMENT, (byte) 40, (byte) 200, 0, 4));
        BufferedImage out = readJpeg(jpg, COMMENT + "200");
        assertEquals(2200, out.getWidth(), 4);
        assertEquals(3000, out.getHeight(), 4);
        int w = out.getWidth(), h = out.getHeight();
        // White at corners and edge midpoints means no black scan border is left inside the crop.
        for (int[] p : new int[][] {{2, 2}, {w - 3, 2}, {2, h - 3}, {w - 3, h - 3}, {w / 2, 2}, {2, h / 2}})
            assertTrue(gray(out, p[0], p[1]) > 200);
        for (int x : new int[] {210, 1100, 1990}) {
            assertTrue(gray(out, x, 500) < 60);
            // The line covers rows 500–519 of the page, so rows 485 and 525 lie just outside it.
            assertTrue(gray(out, x, 485) > 200 && gray(out, x, 525) > 200);
        }
    }

    @Test
    public void customCropTakesA4FromThePapersTopLeftWhiteWhereTheScanEnds() throws Exception {
        BufferedImage img = blackScan(3400);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(60, 40, 2400, 3300);     // shorter than A4
        g.setColor(Color.RED);
        g.fillRect(160, 140, 40, 40);
        File jpg = tmp.newFile("b.jpg");
        assertEquals(0, driver.CustomCrop(scan(img, 3400).getPath(), jpg.getPath(), COMMENT,
                (byte) 0, (byte) 0, (byte) 0, (byte) 7, (byte) 0, (byte) 0, (byte) 0, (byte) 40, 2100, 2970));
        BufferedImage out = readJpeg(jpg, COMMENT + "7");
        // 2480 by 3508 is 210 by 297 mm at 300 dpi (210 / 25.4 × 300 ≈ 2480).
        assertEquals(2480, out.getWidth());
        assertEquals(3508, out.getHeight());
        // The mark lies 100–139 pixels from the paper's top-left corner, so output (120, 120)
        // falls inside it only if the crop starts at that corner.
        assertTrue((out.getRGB(120, 120) >> 16 & 0xFF) > 200 && gray(out, 120, 120) < 60);     // the red mark
        // Output row 3500 maps to scan row 3540, past the scan's 3400 rows, and it must come out
        // white.
        assertTrue(gray(out, 2, 2) > 200 && gray(out, 1240, 3500) > 200);
    }

    @Test
    public void blackScanIsAnEdgeDetectJamAndACutBmpIsBroken() throws Exception {
        File bmp = scan(blackScan(600), 600), jpg = tmp.newFile("c.jpg");
        // A scan with no white at all returns 0xFFE6.
        assertEquals(0xFFE6, driver.DeskewCrop(bmp.getPath(), jpg.getPath(), COMMENT, (byte) 0, (byte) 0, 0, 2));
        File cut = tmp.newFile();
        Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(bmp.toPath()), 5000));
        // The same BMP cut to its first 5000 bytes returns 0xFFE7.
        assertEquals(0xFFE7, driver.DeskewCrop(cut.getPath(), jpg.getPath(), COMMENT, (byte) 0, (byte) 0, 0, 2));
    }
}
