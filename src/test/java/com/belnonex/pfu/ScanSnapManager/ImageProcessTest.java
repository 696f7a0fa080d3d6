package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
    static final int LINE = 8912, STRIDE = 3160, WIDTH = 2592, AGC_LINE = 17824;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    final DeviceDriver driver = new DeviceDriver(RuntimeEnvironment.getApplication(),
            RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));

    /** Writes img as a scanned page: planar lines (blue | red | green) in chunks of 100, then FileClose(lines). */
    File scan(BufferedImage img, int lines) throws Exception {
        File bmp = tmp.newFile();
        assertEquals(0, driver.FileOpen(bmp.getPath(), WIDTH, 4600, 300, 3));
        for (int y0 = 0; y0 < img.getHeight(); y0 += 100) {
            int n = Math.min(100, img.getHeight() - y0);
            ByteBuffer buf = ByteBuffer.allocateDirect(n * LINE + 8);
            for (int l = 0; l < n; l++) {
                for (int x = 0; x < WIDTH; x++) {
                    int rgb = img.getRGB(x, y0 + l);
                    buf.put(l * LINE + x, (byte) rgb);
                    buf.put(l * LINE + STRIDE + x, (byte) (rgb >> 16));
                    buf.put(l * LINE + STRIDE * 2 + x, (byte) (rgb >> 8));
                }
            }
            assertEquals(0, driver.DataSortToFile(LINE, STRIDE, WIDTH, n, buf));
        }
        assertEquals(0, driver.FileClose(lines));
        return bmp;
    }

    @Test
    public void planarLinesBecomeBmpRowsInPageOrderWithFileCloseHeight() throws Exception {
        BufferedImage page = new BufferedImage(WIDTH, 150, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < WIDTH; x++)
                page.setRGB(x, y, (x & 0xFF) << 16 | y << 8 | (x + y * 7) & 0xFF);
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
                int i = plane * STRIDE + x;
                assertEquals(40000 + i % 7 * 100 + 75, sample(dst, plane, x));
            }
    }

    @Test
    public void dustAndPrnuMarkedPixelsTakeTheirNeighboursLevel() {
        ByteBuffer white = agcLine(40000), black = agcLine(1000), out = ByteBuffer.allocateDirect(AGC_LINE + 8);
        ByteBuffer prnu = ByteBuffer.allocateDirect(5184);
        prnu.put(100, (byte) 1);
        for (int plane = 0; plane < 3; plane++) {
            white.putShort(plane * STRIDE * 2 + 100 * 2, (short) 39000);    // marked, level above 90 %
            white.putShort(plane * STRIDE * 2 + 500 * 2, (short) 30000);    // dust: level 74 %
            white.putShort(plane * STRIDE * 2 + 501 * 2, (short) 35000);    // dust: level 87 %
            white.putShort(plane * STRIDE * 2 + 900 * 2, (short) 37000);    // clean: level 92 %
        }
        assertEquals(0, driver.CrrctDustShdData(0, 2591, white, AGC_LINE + 8, black, AGC_LINE + 8,
                out, AGC_LINE + 8, STRIDE, AGC_LINE, 300, 900, prnu, 5184));
        for (int plane = 0; plane < 3; plane++) {
            assertEquals(40000, sample(out, plane, 100));
            assertEquals(40000, sample(out, plane, 500));
            assertEquals(40000, sample(out, plane, 501));
            assertEquals(37000, sample(out, plane, 900));
        }
        assertEquals(0xFFE8, driver.CrrctDustShdData(0, 2591, white, 8000, black, AGC_LINE + 8,
                out, AGC_LINE + 8, STRIDE, AGC_LINE, 300, 900, prnu, 5184));
    }
}
