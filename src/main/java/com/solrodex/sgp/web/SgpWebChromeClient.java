/*
 * Hooks the game WebView's console, progress, alert and confirm callbacks. window.alert serves as
 * a command channel: onJsAlert matches the text against fixed commands and prefixes, then calls
 * the shared SgpJavaScriptInterface or the activity. It cancels the JsResult for every handled
 * command and confirms it for anything unknown. onJsConfirm answers get_sound directly and shows a
 * native OK/Cancel dialog for other messages. Console lines reach the logger by level only while
 * logging is enabled.
 */
package com.solrodex.sgp.web;

import R.FeatureFlags;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.solrodex.sgp.activity.SgpWebviewActivity;

import app.log.Logger;

class SgpWebChromeClient extends WebChromeClient {
    private final SgpWebviewActivity activity;
    private static final String TAG = "SgpWebChromeClient";
    private SgpJavaScriptInterface jsBridge = null;

    public SgpWebChromeClient(SgpWebviewActivity activity, SgpJavaScriptInterface jsBridge) {
        this.activity = activity;
        this.jsBridge = jsBridge;
    }

    public ProgressDialog progressDialog;
    @Override
    public boolean onConsoleMessage(final ConsoleMessage cm) {
        if (!Logger.isLoggingEnabled()) {
            return true;
        }

        if (cm.message() == null) {
            return true;
        }

        if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Logger.error("Web Console", cm.message());
        } else if (cm.messageLevel() == ConsoleMessage.MessageLevel.WARNING) {
            Logger.warn("Web Console", cm.message());
        } else {
            Logger.debug("Web Console", cm.message());
        }
        return true;
    }

    @Override
    public void onProgressChanged( WebView view, int progress ) {
        // Progress reaches the dialog only when the public progressDialog field is set and
        // FeatureFlags.enabled is true.
        if ( ( progressDialog != null ) && ( FeatureFlags.enabled ) ) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Logger.debug(TAG, "onJsAlert message = " + message);
        if (message.compareTo("regist_account") == 0) {
            result.cancel();
            jsBridge.registAccount();
        } else if (message.compareTo("change_account") == 0) {
            result.cancel();
            jsBridge.changeAccount();

        } else if( message.compareTo("start_billing") == 0 ) {
            result.cancel();
            jsBridge.startBilling();
        } else if( message.compareTo("sound_on") == 0 ) {
            result.cancel();
            jsBridge.setSoundEnabled(true);
        } else if( message.compareTo("sound_off") == 0 ) {
            result.cancel();
            jsBridge.setSoundEnabled(false);
        } else if(message.indexOf("play_bgm:") == 0) {
            result.cancel();
            // Each substring offset equals its prefix length: play_bgm: has 9 characters, so
            // play_bgm:title plays title.
            jsBridge.playBgm(message.substring(9));
        } else if (message.compareTo("stop_bgm") == 0) {
            result.cancel();
            jsBridge.stopBgm();
        } else if( message.indexOf("play_se:") == 0 ) {
            result.cancel();
            jsBridge.playSe(message.substring(8));
        } else if(message.compareTo("stop_se") == 0) {
            result.cancel();
            jsBridge.stopSe();
        } else if( message.indexOf("to_clipboard:") == 0 ) {
            result.cancel();
            // to_clipboard: is 13 characters long, so only the text after it is copied.
            jsBridge.copyToClipboard(message.substring(13));
        } else if (message.compareTo("view_offer_wall") == 0) {
            result.cancel();
            jsBridge.showOfferWall(activity);
        } else if (message.compareTo("restart") == 0) {
            result.cancel();
            activity.restartPlay();
        } else if (message.compareTo("clear_history") == 0) {
            result.cancel();
            // Setting loadingFlag makes onPageFinished clear history again if the current load has
            // not finished yet. onPageStarted resets the flag, so it does not carry over to a
            // later load.
            view.clearHistory();
            ((SgpWebView) view).loadingFlag = true;
        } else if (message.compareTo("enable_backbutton") == 0) {
            result.cancel();
            Logger.info(TAG, "JS_ENABLED_BACKBUTTON");
            SgpWebView sgpWebView = (SgpWebView) view;
            // The button is enabled only when canGoBack is true; otherwise nothing changes.
            if (sgpWebView.canGoBack()) {
                sgpWebView.setNaviButtonEnabled( 0, true );
            }
        } else if ( message.compareTo("tutorial_clear") == 0 ) {
            result.cancel();
            Logger.info(TAG, "JS_SEND_TUTORIAL_END_EVENT");
            jsBridge.trackAccountEvent();
        } else if ( message.contains("SGP") ) {
            // substring(4) drops the first four characters, so SGP:game_status:lv5 gives
            // game_status:lv5 and then params lv5. The inner tests are ordered and contains-based,
            // so any name holding goToTop or fan is taken before the later branches.
            String sgpEventName = message.substring(4);
            Logger.info(TAG, "onJsAlert sgpEventName = " + sgpEventName);
            if ( sgpEventName.contains( "goToTop") ) {
                result.cancel();
                Logger.debug(TAG, "showTopView");
                activity.showTopView();
            } else if (sgpEventName.contains( "fan")) {
                result.cancel();
                // substring(4) drops fan and one separator, and split(":", 0) drops trailing empty
                // parts, so fan:12:ab: gives [12, ab].
                activity.showFbAudience(sgpEventName.substring(4).split(":",0));
            } else if (sgpEventName.indexOf("game_status:") == 0) {
                result.cancel();
                String params = sgpEventName.substring(12);
                Logger.debug(TAG, "FacebookCustomEvent" + " JS_SDK_LOG param = " + params);
                jsBridge.logGameStatus(params);
            } else if ( sgpEventName.compareTo("tutorial_clear") == 0 ) {
                result.cancel();
                Logger.info(TAG, "JS_SEND_TUTORIAL_END_EVENT");
                jsBridge.sendTutorialEnd();
                jsBridge.trackAccountEvent();
            } else if (sgpEventName.contains( "adjust_event:") ) {
                result.cancel();
                // adjust_event: is 13 characters long, leaving only the event name.
                String adjustEventName = sgpEventName.substring(13);
                jsBridge.trackEvent( adjustEventName );
                Logger.info(TAG, "JS_ADJUST_EVENT param " + adjustEventName);
            } else {
                result.confirm();
                Logger.warn(TAG, "message = " + message);
            }
        } else {
            result.confirm();
            Logger.warn(TAG, "message = " + message);
        }
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        Logger.debug(TAG, "onJsConfirm message = " + message);
        boolean ret = false;
        // 判定が終わる前に例外が発生した場合のみキャンセルする
        boolean judged = false;
        try {
            // Answered without a dialog: confirm makes the page's confirm() return true when sound
            // is on, and cancel makes it return false, also when jsBridge is null.
            if (message.compareTo("get_sound") == 0) {
                if (jsBridge != null) {
                    ret = jsBridge.isSoundOn();
                }
                judged = true;
                if (ret) {
                    result.confirm();
                } else {
                    result.cancel();
                }
                return true;
            }
            // From here on, the dialog buttons settle the result: OK confirms and Cancel cancels.
            judged = true;
            new AlertDialog.Builder(this.activity)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .create()
                    .show();
        } finally {
            if (!judged) {
                result.cancel();
            }
        }

        return true;
    }

}
