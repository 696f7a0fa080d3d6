package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>This class is only Toast, which can adjust the displaying time. </p>
 */
public class PresetToast {  
    static private volatile Toast m_Toast = null;
    static private volatile boolean m_bCancel = false;
    
    /**
     * <p>just show Toast. when you set showMillTime bigger than the original time of Toast, 
     * make the time longer than the original time</p>
     * <p>Toast can be shown almost right now. </p>
     * @param context
     * @param text
     * @param showMillTime
     */
    public static synchronized void showMyToast(Context context, CharSequence text, int showMillTime){        
        // The flag is reset and the toast made before its cancel timer is scheduled, so even a
        // timer that fires at once finds the toast and stops the show loop.
        // The flag and m_Toast are static and shared: a later call takes them over, and an
        // earlier call's timer then cancels only its own toast.
        m_bCancel = false;
        fireToast(context, text);    
        execToast(showMillTime);
    }
    
    /**
     * <p>sleep the special time, and cancel Toast</p>
     * @param showMillTime: the time before canceling Toast 
     */
    private static void execToast(int showMillTime) {        
        final Timer timer = new Timer();
        final Toast toast = m_Toast;
        
        timer.schedule(new TimerTask(){
            public void run(){
                toast.cancel();
                synchronized (PresetToast.class) {
                    if (m_Toast == toast) {
                        m_bCancel = true;
                    }
                }
                // The timer's thread ends with its only task.
                timer.cancel();
            }
        }, showMillTime);
    }
    
    /**
     * <p>show Toast continuously for the special time which is set in the function of execToast. </p>
     * @param context
     * @param text
     * thread is started before TimerTask is triggered.
     * <p>So, the Toast can be shown for longer time.</p>
     */
    private static void fireToast(Context context, CharSequence text) {                    
        // A short toast is shown again every 500 ms, so it stays visible past its own duration
        // until the timer sets the cancel flag.
        m_Toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        Thread t = new Thread(){
            public void run(){
                try{
                     // if set cancel, quit. 
                     while(m_bCancel == false) {
                         m_Toast.show();
                         sleep(500);
                     }                                
                } catch(Exception e){
                }
            }
        };

        t.start();  
    }
}
