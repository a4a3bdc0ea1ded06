/*
 * Shows a message passed in an intent's "message" extra as an image dialog over a screen with the
 * configured background color and logo. The window can turn the screen on and appear over the lock
 * screen while the message is up. Pressing the dialog's button starts SgpSplashActivity in a new
 * task after 100 ms and closes this screen. An intent with no message shows nothing; it starts the
 * splash only when the "view_type" extra parses to a number above 0, and then finishes.
 */
package com.solrodex.sgp.activity;

import app.dialog.DialogHelper;
import app.log.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;

public class SgpMypageActivity extends Activity {

    private static final String logTag = "SgpMypageActivity";

    /**
     * These flags turn the screen on, dismiss the keyguard and show the window over the lock
     * screen. They are added for each handled intent and cleared in onStop.
     */
    private final int windowFlags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

    // Application
    private SgpApplication application = null;

    // Dialog
    private AlertDialog dialog = null;

    private int viewType = 0;

    private Context context = null;

    private Intent pendingIntent = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = this;

        application = SgpApplication.getInstance(this);

        // The launch intent goes through onNewIntent, so the first launch and later intents are
        // handled the same way.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(final Intent intent) {

        // While pendingIntent is set, a new intent is ignored entirely, including the super call.
        if (pendingIntent != null) {
            return;
        }

        super.onNewIntent(intent);

        // An earlier dialog is dismissed so that the new message replaces it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // Reset for each intent so that a missing or unreadable view_type counts as 0.
        viewType = 0;

        String message = null;

        try {
            message = intent.getStringExtra("message");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.error(logTag, "onMessage message " + message);

        try {
            if (intent.hasExtra("view_type")) {
                // view_type arrives as a string extra; a non-numeric value throws, the exception
                // is swallowed, and viewType stays 0.
                viewType = Integer.parseInt((intent.getStringExtra("view_type")));
                Logger.error(logTag, "onMessage viewType " + viewType);
            }
        } catch (Exception e) {
        }

        getWindow().addFlags(windowFlags);

        Logger.info(logTag, "onNewIntent message: " + message + " ViewType: " + viewType);

        // A missing or empty message shows no dialog.
        if (TextUtils.isEmpty(message) == false) {

            showMessage(message);
        } else {
            finishWithSplash();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        getWindow().clearFlags(windowFlags);
    }

    private void finishWithSplash() {

        // The splash screen starts only for a view_type above 0; in every case this screen
        // finishes.
        if (viewType > 0) {

            // Splash Activity
            Intent intent = new Intent(context, SgpSplashActivity.class);

            // Start in a new task and clear the activities above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            context.startActivity(intent);
        }

        finish();
    }

    private void showMessage(final String message) {
        Logger.error(logTag, "viewMessage message " + message);

        setContentView(R.layout.activity_mypage);

        String bgColor = this.application.getConfig().getBackgroundColor();

        // The background color is set only when the config gives one, and it must be in a format
        // that Color.parseColor accepts.
        if (bgColor != null) {
            RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.mypageBackground);
            layout.setBackgroundColor(Color.parseColor(bgColor));
        }

        ImageView logoImage = (ImageView) this.findViewById(R.id.mypageLogo);
        String logoPath = this.application.getConfig().getTitleDrawableLogo();
        if (TextUtils.isEmpty(logoPath) == false) {
            logoImage.setImageDrawable(this.application.getConfig().getDrawable(logoPath));
        }

        // Dialog
        DialogHelper.DialogClickCallback callback = new DialogHelper.DialogClickCallback() {
            @Override
            public void onClick(final int which) {
                // Close button
                // The splash screen starts 100 ms after the button is pressed, not inside the
                // click.
                new Handler().postDelayed(new StartSplashRunnable(), 100);
            }
        };

        // The dialog is kept so that the next intent can dismiss it.
        dialog = DialogHelper.showImageDialog(this, callback, message, null, this.application.getConfig().getOkLabel());
    }

    /**
     * スプラッシュ画面を起動して終了する。
     *
     */
    class StartSplashRunnable implements Runnable {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(getApplication(), SgpSplashActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The "from" extra tells the splash screen how it was started.
                intent.putExtra("from", "Starting from FCM");
                startActivity(intent);
            } catch (Exception e) {
            }
            // finish runs even if starting the splash throws, because that exception is swallowed.
            finish();
        }
    }
}
