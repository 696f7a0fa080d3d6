/*
 * Checks the main screen's layout switching without a scanner: only the no-connection layout shows
 * at start. A status broadcast alone can switch layouts, so the end button can be reached before
 * the service is bound.
 */
package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutScannerOnlyNoConnectLayoutShows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.noConnectLayout).getVisibility());
        for (int id : new int[] {R.id.InitialzingLayout, R.id.ScanWaitLayout, R.id.ScanningLayout,
                R.id.ScanContinuingLayout, R.id.ImageProcessLayout, R.id.ErrorLayout}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
    }

    @Test
    public void endButtonTappedBeforeTheServiceIsBoundIsIgnored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Status 40 in a MY_ACTION1 broadcast switches the screen to the continuing layout; idling
        // the looper delivers it.
        main.sendBroadcast(new Intent("MY_ACTION1").putExtra("status", 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ScanContinuingLayout).getVisibility());
        main.findViewById(R.id.endscannImageView).performClick();
        // The tap before binding must leave the activity running, not finish it.
        assertFalse(main.isFinishing());
    }
}
