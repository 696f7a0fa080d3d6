/*
 * Turns a press held on the image into a long click, and drops it if the finger moves more than 20
 * pixels or lifts first. The touch handler rereads the debug level on every event. With debugging
 * on, the platform long-press timeout applies; otherwise the press must last 10 seconds.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class ScanSnapImageView extends ImageView {

    private final static int TOUCH_SLOP = 20;
    private int mLastMotionX, mLastMotionY;
    private boolean isMoved;
    private Runnable mLongPressRunnable = new Runnable() {
        public void run() {
            performLongClick();
        }
    };
    private boolean isLogON;

    public ScanSnapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true without calling super, so the view consumes every event. View's own touch
     * listener and onTouchEvent never run, and the posted long click is the only action a touch
     * can start.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        PresetManagement.Init(getContext());
        isLogON = PresetManagement.debuglevel > 0;

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = x;
                mLastMotionY = y;
                isMoved = false;
                if(isLogON){
                	postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                }else{
                	postDelayed(mLongPressRunnable, 10000);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isMoved
                        && (Math.abs(mLastMotionX - x) > TOUCH_SLOP || Math
                        .abs(mLastMotionY - y) > TOUCH_SLOP)) {
                    isMoved = true;
                    removeCallbacks(mLongPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mLongPressRunnable);
                break;
        }
        return true;
    }
}
