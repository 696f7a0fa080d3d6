package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;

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
}
