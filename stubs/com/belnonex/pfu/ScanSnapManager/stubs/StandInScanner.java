// Stand-in for the USB scanner (0x04C5:0x1200) that DeviceDriver drives: it answers the driver's
// commands (ESC 0x1B + code, data phases, ACK 0x06) from its own state - firmware, EEPROM, factory
// calibration data, lamp, AGC and window settings, feeder, cover and button - and feeds the page
// images loaded into its feeder as scan lines on a black background.
package com.belnonex.pfu.ScanSnapManager.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Every transfer goes to the attached scanner, whichever connection makes it. A read with nothing
 * queued fails at once rather than after its timeout, and a write always reports its full length.
 * Android's connections, by contrast, each belong to one opened device.
 */
public class StandInScanner {
    private static final byte ACK = 0x06, NAK = 0x15;
    /**
     * Valid pixels of a line at 300 dpi. A line holds three planes, blue, red and green, each starting a
     * window width after the one before; the last is VALID pixels long.
     */
    private static final int VALID = 2592;
    /** Black lines fed before a page's top edge. */
    private static final int LEAD = 40;
    /** The time the scanner takes to feed one line, black lines included: an A4 page takes some 7 s. */
    private static final int LINE_MS = 2;
    /** Pixels under dust on the glass: the PRNU data names them and white lines are darker there. */
    private static final int[] DUST = {700, 1300, 2100};
    private static final byte THERMISTOR = 0x1E, YM = 0x11;

    /** The scanner the shadowed connections talk to; null when none is plugged in. */
    private static volatile StandInScanner attached;

    private final UsbManager usbManager;
    private final UsbDevice device;
    /** Bytes the driver has yet to read (ACKs and replies, in order). */
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private int replyPos;
    /** The last command and how many of its data phases have come. */
    private int command = -1, phase;
    /** Each command's last data phase, by code | phase << 8 (window, AGC data, lamp, shading tables, LUT ...). */
    private final Map<Integer, byte[]> kept = new HashMap<>();
    private boolean firmwareLoaded, ramMode, coverOpen, buttonPressed;
    private final ArrayDeque<File> feeder = new ArrayDeque<>();
    /** The page being fed, from scan start to scan stop, and the lines fed since the start. */
    private BufferedImage page;
    private int fedLines;

    private StandInScanner(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, null, 0xFF, 0xFF, 0xFF);
        intf.setEndpoints(new Parcelable[] {out, in});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
        config.setInterfaces(new Parcelable[] {intf});
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04C5, 0x1200, 0xFF, 0xFF, 0xFF, null, null,
                "1.00", new UsbConfiguration[] {config}, "0", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // At power on the lamp is off and the AGC data is zero.
        kept.put(0xD0, new byte[1]);
        kept.put(0xC6, new byte[28]);
    }

    /** Plugs a new scanner in (ROM mode, empty feeder, cover closed), with the app allowed to use it. */
    public static StandInScanner attach(Context context) {
        StandInScanner scanner = new StandInScanner(context);
        attached = scanner;
        shadowOf(scanner.usbManager).addOrUpdateUsbDevice(scanner.device, true);
        return scanner;
    }

    /** Unplugs it: every transfer fails from now on. */
    public void detach() {
        attached = null;
        shadowOf(usbManager).removeUsbDevice(device);
    }

    public synchronized void loadPages(File... pages) {
        feeder.addAll(Arrays.asList(pages));
    }

    /** A press of the scanner's button, reported once by the next ADF status. */
    public synchronized void pressButton() {
        buttonPressed = true;
    }

    public synchronized void setCoverOpen(boolean open) {
        coverOpen = open;
    }

    static int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        StandInScanner scanner = attached;
        if (scanner == null) {
            return -1;
        }
        return scanner.bulk(endpoint.getDirection() == UsbConstants.USB_DIR_IN, buffer, offset, length);
    }

    private synchronized int bulk(boolean in, byte[] buffer, int offset, int length) {
        if (in) {
            int n = 0;
            while (n < length && !replies.isEmpty()) {
                byte[] head = replies.peek();
                int k = Math.min(length - n, head.length - replyPos);
                System.arraycopy(head, replyPos, buffer, offset + n, k);
                n += k;
                replyPos += k;
                if (replyPos == head.length) {
                    replies.poll();
                    replyPos = 0;
                }
            }
            return n > 0 ? n : -1;    // nothing to read: the read times out
        }
        byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
        if (phase < phases(command)) {
            data(command, phase++, data);
        } else {
            command = data[1] & 0xFF;
            phase = 0;
            command(command);
        }
        return length;
    }

    /** Data phases that follow a command (each one OUT transfer); an ACK follows the last. */
    private static int phases(int code) {
        switch (code) {
            case 0x06: case 0xC3: case 0xC4:
                return 2;
            case 0x16: case 0x66: case 0xB0: case 0xB2: case 0xB3: case 0xB4: case 0xC2: case 0xC5:
            case 0xC6: case 0xD0: case 0xD1: case 0xD4: case 0xE1:
                return 1;
            default:
                return 0;
        }
    }

    private void command(int code) {
        switch (code) {
            // Status reads answer at once, without an ACK.
            case 0x03:
                replies.add(new byte[] {(byte) (ramMode ? 0x10 : 0), 0});
                return;
            case 0x13:
                replies.add(Arrays.copyOf("STAND-IN 0A00".getBytes(), 32));
                return;
            case 0x24:
                replies.add(eeprom());
                return;
            case 0x64:
                replies.add(prnu());
                return;
            case 0x33:
                replies.add(adfStatus());
                return;
            case 0x43:
                replies.add(scanningStatus());
                return;
        }
        replies.add(new byte[] {ACK});
        switch (code) {
            case 0xB5:
                replies.add(new byte[] {THERMISTOR, 0});
                break;
            case 0xD2:
                replies.add(controlImage());
                break;
            case 0xD3:
                replies.add(imageData());
                break;
            case 0xD6:    // scan start: the top page is picked
                File next = feeder.poll();
                try {
                    page = next == null ? null : ImageIO.read(next);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                fedLines = 0;
                break;
            case 0x55:    // scan stop: the page is out
                page = null;
                break;
        }
    }

    private void data(int code, int n, byte[] data) {
        kept.put(code | n << 8, data);
        if (n < phases(code) - 1) {
            return;
        }
        byte ack = ACK;
        switch (code) {
            case 0x06:    // firmware: its size (4 bytes LE), then the firmware and the low byte of its sum
                int sum = 0;
                for (int i = 0; i < data.length - 1; i++) {
                    sum += data[i];
                }
                firmwareLoaded = data.length == le(kept.get(0x06), 0, 4) && (byte) sum == data[data.length - 1];
                ack = firmwareLoaded ? ACK : NAK;
                break;
            case 0x16:    // mode change: 0x80 runs the downloaded firmware
                ramMode = firmwareLoaded && data[0] == (byte) 0x80;
                break;
            case 0x66:    // factory calibration data
                replies.add(factoryData(data[0]));
                break;
        }
        replies.add(new byte[] {ack});
    }

    private byte[] eeprom() {
        byte[] e = new byte[256];
        e[9] = THERMISTOR;    // thermistor at the factory calibration
        e[10] = YM;
        e[99] = 1;            // PRNU data present: dust correction on
        e[109] = (byte) (900 & 0xFF);    // dust threshold rate, per mille
        e[110] = (byte) (900 >> 8);
        return e;
    }

    /** 64 entries of 4 bytes, each a little-endian pixel index; an index past the table ends the list. */
    private byte[] prnu() {
        byte[] p = new byte[256];
        for (int i = 0; i < 64; i++) {
            int x = i < DUST.length ? DUST[i] : 0xFFFF;
            p[4 * i] = (byte) x;
            p[4 * i + 1] = (byte) (x >> 8);
        }
        return p;
    }

    private byte[] adfStatus() {
        // The paper sensor sees no paper while the cover is open.
        boolean empty = feeder.isEmpty() || coverOpen;
        byte[] s = {(byte) ((empty ? 0x40 : 0) | (coverOpen ? 0x20 : 0) | (page != null ? 0x10 : 0)),
                (byte) (buttonPressed ? 0x01 : 0), 0, 0};
        buttonPressed = false;
        return s;
    }

    /** Bit 1 of byte 0 and the line in bytes 6-7 (big-endian) once the page's bottom edge has passed. */
    private byte[] scanningStatus() {
        byte[] s = new byte[10];
        int bottom = LEAD + (page == null ? 0 : page.getHeight());
        if (fedLines >= bottom) {
            s[0] = 0x02;
            s[6] = (byte) (bottom >> 8);
            s[7] = (byte) bottom;
        }
        return s;
    }

    private int windowWidth() {
        byte[] w = kept.get(0xD1);
        return (w[0x16] & 0xFF) << 24 | (w[0x17] & 0xFF) << 16 | (w[0x18] & 0xFF) << 8 | (w[0x19] & 0xFF);
    }

    private int dmaLines() {
        return le(kept.get(0xD1), 0x34, 2);
    }

    /** Factory data (0x66): 1 AGC data, 2 black, 4 white, 3 paper white (one 16-bit line each). */
    private byte[] factoryData(byte mode) {
        if (mode == 1) {
            byte[] agc = new byte[28];
            agc[5] = 5;       // offset +5 (sign in byte 4)
            agc[11] = 20;     // gain
            return agc;
        }
        int level = mode == 2 ? 0x1000 : mode == 4 ? 0xA000 : 0x9000;
        byte[] line = new byte[2 * (2 * 3160 + VALID)];
        fillLine(line, 0, 3160, level, level);
        return line;
    }

    /**
     * Calibration lines (0xD2), 16-bit: the black level rises with the AGC offset; with the lamp on
     * the white adds a signal that rises with the gain, less where dust is.
     */
    private byte[] controlImage() {
        byte[] agc = kept.get(0xC6);
        int offset = agc[4] != 0 ? -(agc[5] & 0xFF) : agc[5] & 0xFF, gain = agc[11] & 0xFF;
        int black = 0x1800 + 64 * offset;
        int white = kept.get(0xD0)[0] == 1 ? black + 512 * (32 + gain) : black;
        int width = windowWidth(), lineBytes = 2 * (2 * width + VALID), lines = dmaLines();
        byte[] b = new byte[lines * lineBytes + 8];
        for (int l = 0; l < lines; l++) {
            fillLine(b, l * lineBytes, width, white, black + (white - black) * 6 / 10);
        }
        return b;
    }

    private static void fillLine(byte[] b, int at, int width, int level, int dustLevel) {
        for (int plane = 0; plane < 3; plane++) {
            for (int x = 0; x < VALID; x++) {
                int v = Math.max(0, Math.min(0xFFFF, Arrays.binarySearch(DUST, x) >= 0 ? dustLevel : level));
                int i = at + plane * 2 * width + 2 * x;
                b[i] = (byte) v;
                b[i + 1] = (byte) (v >> 8);
            }
        }
    }

    /** Scan lines (0xD3), 8-bit: LEAD black lines, the page centred across the line, then black. */
    private byte[] imageData() {
        int width = windowWidth(), lineBytes = 2 * width + VALID, lines = dmaLines();
        byte[] b = new byte[lines * lineBytes + 8];
        try {
            Thread.sleep((long) lines * LINE_MS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        for (int l = 0; l < lines; l++, fedLines++) {
            int y = fedLines - LEAD;
            if (page == null || y < 0 || y >= page.getHeight()) {
                continue;
            }
            int x0 = (VALID - page.getWidth()) / 2;
            for (int x = 0; x < page.getWidth(); x++) {
                int rgb = page.getRGB(x, y), i = l * lineBytes + x0 + x;
                b[i] = (byte) rgb;
                b[i + width] = (byte) (rgb >> 16);
                b[i + 2 * width] = (byte) (rgb >> 8);
            }
        }
        return b;
    }

    private static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (b[at + i] & 0xFF);
        }
        return v;
    }
}
