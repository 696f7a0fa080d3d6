/*
 * Drives the info, help and licence screens the way a user reaches them, from the main screen's
 * menu, and checks the hidden log mode. The main looper is idled in steps of virtual time, so
 * timed hides and long presses are tested without real waiting. The log test reads only the bytes
 * added to each log file during the test, then checks that starting the service removes logs over
 * the size limit.
 */
package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.TextView;

import com.belnonex.pfu.ScanSnapManager.stubs.AndroidHost;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Info, help and licence screens, log mode and the logs, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    private static void idleFor(long ms) {
        // This advances the paused main looper's clock, so the delayed posts within ms run without
        // any real time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static InfoActivity openInfo() {
        // Skipping the user guide leaves the main screen itself to receive the menu click.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("SkipUserGuide", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.item_info);
        // The info screen is built from the intent that main started, so it sees the same extras
        // as on a device.
        return Robolectric.buildActivity(InfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static Intent click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Returns null when the click starts no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String assetOf(String url) throws Exception {
        return new String(RuntimeEnvironment.getApplication().getAssets()
                .open(url.replace("file:///android_asset/", "")).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void infoButtonsOpenHomepageHelpAndLicence() {
        InfoActivity info = openInfo();
        Intent web = click(info, R.id.buttonHomepage);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(info.getString(R.string.homepage_Link)), web.getData());
        assertEquals(HelpActivity.class.getName(), click(info, R.id.buttonHelp).getComponent().getClassName());
        assertEquals(LicenseActivity.class.getName(), click(info, R.id.buttonLicense).getComponent().getClassName());
    }

    @Test
    public void helpLoadsItsPageAndButtonsHideUntilTouched() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, click(openInfo(), R.id.buttonHelp)).setup().get();
        WebView web = help.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/help/index.html", url);
        assertTrue(assetOf(url).contains("href=\"scanning.html\""));
        View pre = help.findViewById(R.id.preImageButton), next = help.findViewById(R.id.nextImageButton);
        idleFor(2900);
        // 2900 ms after start the buttons still show; by 3000 ms they are hidden.
        assertEquals(View.VISIBLE, next.getVisibility());
        idleFor(100);
        assertEquals(View.INVISIBLE, pre.getVisibility());
        assertEquals(View.INVISIBLE, next.getVisibility());
        // Any touch on the page brings both buttons back and restarts the 3-second hide.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, pre.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
        idleFor(3000);
        assertEquals(View.INVISIBLE, pre.getVisibility());
    }

    @Test
    public void licenceLoadsItsPage() throws Exception {
        LicenseActivity lic = Robolectric.buildActivity(LicenseActivity.class, click(openInfo(), R.id.buttonLicense)).setup().get();
        String url = shadowOf((WebView) lic.findViewById(R.id.licenseWebView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/license.html", url);
        assertTrue(assetOf(url).contains("Leptonica"));
    }

    /** Holds a finger on the view for ms milliseconds. */
    private static void press(View v, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void longPressOnIconTurnsLogModeOnAndOff() {
        InfoActivity info = openInfo();
        View icon = info.findViewById(R.id.View01);
        TextView text = info.findViewById(R.id.txtWriteLog);
        String build = "build: " + info.getString(R.string.version) + "\n";
        // While log mode is off a press must last the full 10 s: 9900 ms does nothing.
        press(icon, 9900);                                 // log mode off: 10 s are needed
        assertEquals(-1, PresetManagement.debuglevel);
        press(icon, 10000);
        assertEquals(build + "Log Mode: On", text.getText().toString());
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(info).getInt("DebugLevel", -1));
        // While log mode is on, the system's ordinary long-press time is enough to turn it off.
        press(icon, ViewConfiguration.getLongPressTimeout()); // log mode on: the system's time
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(info).getInt("DebugLevel", 5));
        assertEquals(-1, PresetManagement.debuglevel);
        assertEquals(build + "Log Mode: Off", text.getText().toString());
        idleFor(5000);
        // The status text clears itself 5 s after the switch.
        assertEquals("", text.getText().toString());
    }

    private static String tail(String path, long from) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            // The caller passes the earlier length, so only what this test wrote is read; a
            // missing file had length 0 and is read whole.
            byte[] b = new byte[(int) (f.length() - from)];
            f.seek(from);
            f.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void logModeWritesBothLogsWithThreadIdAndServiceTrimsThem() throws Exception {
        // As on the device: external storage is /mnt/sdcard, with its Pictures folder.
        new AndroidHost();
        new File("/mnt/sdcard/Pictures").mkdirs();
        String javaLog = "/mnt/sdcard/Pictures/ScanSnapLog/SSMA_JAVA_Log.log";
        String cLog = "/mnt/sdcard/Pictures/ScanSnapLog/SSMA_C_Log.log";
        // Lengths are taken before logging starts, so lines left by earlier runs don't count.
        long javaFrom = new File(javaLog).length(), cFrom = new File(cLog).length();

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("DebugLevel", 5).commit();
        PresetManagement.Init(RuntimeEnvironment.getApplication()); // loads log mode, calls SetDebug
        String marker = "log test " + System.nanoTime();
        ComFnc.DLog(5, marker);
        String tid = "\t" + DeviceDriver.getTid() + "\t";
        // A log line is tab, thread id, tab, level tag, tab, message, CRLF; the Java log holds the
        // DLog line and the C log the SetDebug line that Init caused.
        assertTrue(tail(javaLog, javaFrom).contains(tid + "[DBG]\t" + marker + "\r\n"));
        assertTrue(tail(cLog, cFrom).contains(tid + "[DBG]\tSetDebug(5)\r\n"));

        for (String log : new String[] {javaLog, cLog}) {
            // Both files are set to one byte over 2 MiB (2 × 1048576 + 1), and creating the
            // service then deletes them.
            try (RandomAccessFile f = new RandomAccessFile(log, "rw")) { f.setLength(2097153L); }
        }
        Robolectric.buildService(DriverService.class).create();
        assertTrue(!new File(javaLog).exists() && !new File(cLog).exists());
        PresetManagement.debuglevel = -1;   // log mode off again for the tests that follow
        DeviceDriver.SetDebug(-1);
    }
}
