package com.solrodex.sgp.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import app.log.Logger;

import com.solrodex.sgp.SgpApplication;

/**
 * Installation Activity
 * 
 */
public class SgpInstallActivity extends Activity {
    private static final String logTag = "SgpInstallActivity";


    /**
     * Activityを終了する。
     *
     */
    class FinishRunnable implements Runnable {
        @Override
        public void run() {
            try {
                /* ActivityをFinishする */
                SgpInstallActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.warn(logTag, "onCreate");

        // The launch intent goes to the offerwall tracker before the activity closes. This is
        // skipped when the application or its offerwall tracker is null.
        final SgpApplication application = SgpApplication.getInstance(this.getApplicationContext());

        if (application != null && application.getOfferwallTracker() != null) {
            application.getOfferwallTracker().openAfterInstall(this, getIntent());
        }

        /* onCreate完了時にFinish実行させる<10ms> */
        Handler handler = new Handler();
        FinishRunnable runnable = new FinishRunnable();
        // finish is posted for 10 ms later rather than called here, so onCreate returns before the
        // activity closes.
        handler.postDelayed(runnable, 10l);
    }
}
