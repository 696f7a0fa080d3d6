package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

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
    public void coverOpenErrorShowsItsMessage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.SetScreen(901, 0x44);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ErrorLayout).getVisibility());
        assertEquals(main.getString(R.string.error_rep_012), ((TextView) main.findViewById(R.id.ErrorMessage1)).getText().toString());
        assertEquals(main.getString(R.string.error_hwt_012), ((TextView) main.findViewById(R.id.ErrorMessage2)).getText().toString());
    }
}
