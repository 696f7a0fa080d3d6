/*
 * Shows a preference screen loaded from R.xml.loadperence without a title bar. It returns result
 * 103 when Back is pressed. Before the state is saved, it copies the guide checkbox state into the
 * static UserGuidePerference.rotateCheckboxState so the recreated view can restore it.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CheckBox;

public class UserGuideActivity extends PreferenceActivity {
    CheckBox skipCheckBox = null;
    UserGuidePerference guidePreference = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ComFnc.DLog(5, "UserGuideActivity : onCreate");
        // Window features must be requested before content is set, so this comes before
        // super.onCreate and addPreferencesFromResource.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.loadperence);
        guidePreference = (UserGuidePerference) findPreference("userguide");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Back key: report result code 103 before the default handling
            setResult(103);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        ComFnc.DLog(5, "UserGuideActivity : onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // The state goes into a static field rather than outState; UserGuidePerference.onBindView
        // reads it back when the view is rebuilt.
        CheckBox cb = (CheckBox) findViewById(R.id.notShowAgainCheckBox);
        UserGuidePerference.rotateCheckboxState = cb.isChecked();
    }
}
