/*
 * A custom preference that shows R.layout.userguide, with a don't-show-again checkbox and a leave
 * button. Each checkbox change is saved under "SkipUserGuide" in the default SharedPreferences,
 * copied to PresetManagement.isSkip, and stored in the static rotateCheckboxState. The leave
 * button finishes the hosting Activity with result 102, which differs from the 103 that
 * UserGuideActivity sets on Back.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class UserGuidePerference extends Preference {
    private CheckBox ugCheckBox = null;
    private Button ugButton = null;
    /**
     * Static, so it is shared by all instances and outlives recreation of the activity within the
     * same process; both the checkbox listener and UserGuideActivity.onSaveInstanceState write it.
     */
    static public boolean rotateCheckboxState = false;

    public UserGuidePerference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.userguide);
    }

    protected void onBindView(View view) {
        super.onBindView(view);
        ugCheckBox = (CheckBox) view.findViewById(R.id.notShowAgainCheckBox);
        // The checked state is set before the listener is attached, so restoring it does not
        // trigger a preference write.
        ugCheckBox.setChecked(rotateCheckboxState);
        ugCheckBox.setOnCheckedChangeListener(checkedChangeListener);
        ugButton = (Button) view.findViewById(R.id.leaveButton);
        ugButton.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The view's context is cast to Activity in order to set the result and finish it.
            Activity av = ((Activity) v.getContext());
            av.setResult(102);
            av.finish();
        }
    };

    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            commitSetting(isChecked);
            rotateCheckboxState = isChecked;
        }
    };

    /**
     * commit writes the preference synchronously on the calling thread before the static flag in
     * PresetManagement is updated.
     */
    protected void commitSetting(boolean isskip) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SkipUserGuide", isskip);
        editor.commit();
        PresetManagement.isSkip = isskip;
    }
}
