// The start (README): runs the app under Robolectric with the stand-in scanner and AndroidHost as a
// first user's session, and prints each screen the app shows, the files saved (as the app registers them
// in the media store) and the gallery opened.
// mvn -q test -Dtest=StartApp [-Dpages=a.png,b.png] [-Dpaper=b] [-Dcover=open]
package com.belnonex.pfu.ScanSnapManager.stubs;

import android.preference.PreferenceManager;

import com.belnonex.pfu.ScanSnapManager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private AndroidHost host;
    private int printed = 0;

    @Test
    public void start() {
        host = new AndroidHost();
        if (System.getProperty("paper") != null) {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                    .putString("paper_size", System.getProperty("paper")).commit();
        }
        List<File> pages = new ArrayList<>();
        for (String p : System.getProperty("pages", "examples/page1.png,examples/page2-skewed.png").split(",")) {
            pages.add(new File(p.trim()).getAbsoluteFile());
        }

        host.launch();
        run(() -> host.top != null, 10);
        System.out.println("screen: first-run guide (leave)");
        host.top.get().findViewById(R.id.leaveButton).performClick();
        run(() -> host.top == null, 10);

        StandInScanner scanner = host.attach();
        run(() -> shown().equals("waiting"), 120);
        if ("open".equals(System.getProperty("cover"))) {
            scanner.setCoverOpen(true);
            scanner.pressButton();
            run(() -> shown().startsWith("error"), 30);
            host.tap(host.main.get().findViewById(R.id.ErrorMessage3));
            run(() -> shown().equals("waiting"), 30);
            scanner.setCoverOpen(false);
            // The driver takes a scan start only from its second poll (300 ms each) after an error.
            host.runUntil(() -> false, 1000);
        }
        scanner.loadPages(pages.toArray(new File[0]));
        scanner.pressButton();
        run(() -> host.screens.stream().filter("continuing"::equals).count() >= pages.size()
                || shown().startsWith("error"), 300);
        if (shown().equals("continuing")) {
            System.out.println("press: end");
            host.main.get().findViewById(R.id.endscannImageView).performClick();
            run(() -> host.galleryOpened > 0 || shown().startsWith("error"), 300);
        }
        for (String f : host.media.images) {
            System.out.println("saved: " + f);
        }
        System.out.println("gallery opened: " + (host.galleryOpened > 0 ? "yes" : "no"));

        host.detach();
        run(() -> !host.serviceRunning() && shown().equals("closed"), 30);
    }

    /** The screen shown last. */
    private String shown() {
        return host.screens.get(host.screens.size() - 1);
    }

    /** Runs the system, printing each screen as it comes, until cond holds. */
    private void run(BooleanSupplier cond, int seconds) {
        boolean ok = host.runUntil(() -> {
            while (printed < host.screens.size()) {
                System.out.println("screen: " + host.screens.get(printed++));
            }
            return cond.getAsBoolean();
        }, seconds * 1000L);
        if (!ok) {
            throw new AssertionError("timed out on screen: " + shown());
        }
    }
}
