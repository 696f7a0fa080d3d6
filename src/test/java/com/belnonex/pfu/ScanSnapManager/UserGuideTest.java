/*
 * Checks the first-run guide that MainActivity opens at setup and what each way out of it does to
 * main. Before each test, a fresh MainActivity is built, the guide intent it started is taken, and
 * UserGuideActivity is set up from that intent. Results are handed back to main with receiveResult
 * as the system would. Leaving returns 102 and lets main start DriverService, back returns 103 and
 * closes main, and the not-show-again box saves SkipUserGuide so the next main opens no guide.
 */
package com.belnonex.pfu.ScanSnapManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.belnonex.pfu.ScanSnapManager.stubs.StandInScanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The first-run guide, opened by the main screen while SkipUserGuide is false. */
@RunWith(RobolectricTestRunner.class)
public class UserGuideTest {
    private ActivityController<MainActivity> mainCtl;
    private Intent guideIntent;
    private ActivityController<UserGuideActivity> guideCtl;

    @Before
    public void openGuideFromMain() {
        // A static that outlives each test, cleared so that a state left by another test's
        // rotation does not carry in.
        UserGuidePerference.rotateCheckboxState = false;
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        guideIntent = shadowOf(mainCtl.get()).getNextStartedActivity();
        // The guide must be the first activity main starts.
        assertEquals(UserGuideActivity.class.getName(), guideIntent.getComponent().getClassName());
        guideCtl = Robolectric.buildActivity(UserGuideActivity.class, guideIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();    // binds and lays out the guide's list
    }

    @Test
    public void leaveReturns102AndMainGoesOnToStartTheService() {
        // a scanner is connected, so main starts the driver service once the guide is left
        StandInScanner scanner = StandInScanner.attach(RuntimeEnvironment.getApplication());

        // This runs while a scanner is attached, so main has a reason to start the service.
        UserGuideActivity guide = guideCtl.get();
        guide.findViewById(R.id.leaveButton).performClick();
        assertTrue(guide.isFinishing());
        assertEquals(102, shadowOf(guide).getResultCode());
        shadowOf(mainCtl.get()).receiveResult(guideIntent, 102, null);
        // Main is paused and resumed, as when the guide closes over it, before its state is
        // checked.
        mainCtl.pause().resume();
        assertFalse(mainCtl.get().isFinishing());
        // No second guide is opened after leaving.
        assertNull(shadowOf(mainCtl.get()).getNextStartedActivity());
        assertEquals(DriverService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // Unplugs the scanner so it does not stay attached for the next test.
        scanner.detach();
    }

    @Test
    public void backReturns103AndMainCloses() {
        UserGuideActivity guide = guideCtl.get();
        // Back is sent as a full press, down then up, as the key makes it.
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(guide.isFinishing());
        assertEquals(103, shadowOf(guide).getResultCode());
        shadowOf(mainCtl.get()).receiveResult(guideIntent, 103, null);
        assertTrue(mainCtl.get().isFinishing());
    }

    @Test
    public void notShowAgainIsSavedKeptOnRotationAndSkipsTheGuide() {
        guideCtl.get().findViewById(R.id.notShowAgainCheckBox).performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(guideCtl.get()).getBoolean("SkipUserGuide", false));
        // recreate stands for a rotation; the box must still be ticked after it.
        guideCtl.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) guideCtl.get().findViewById(R.id.notShowAgainCheckBox)).isChecked());

        // A new main built after the preference was saved starts nothing, so the guide is skipped.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
    }
}
