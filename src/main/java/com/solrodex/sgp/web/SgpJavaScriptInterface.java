/*
 * Carries out native actions that the web game requests for one activity: sound through the
 * application's SoundManager, account linking through the activity's OAuth flow, event reports
 * through the application's offerwall tracker, billing and clipboard copies. The constructor looks
 * up the application and the SoundManager once and keeps them in fields. Every audio method checks
 * the audio field first, so after releaseAudio has nulled it they do nothing, and isSoundOn and
 * setSoundEnabled return false. SgpWebChromeClient calls most of these methods after decoding the
 * page's alert and confirm messages.
 */
package com.solrodex.sgp.web;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

import app.dialog.DialogHelper;
import app.log.Logger;
import app.common.SoundManager;

public class SgpJavaScriptInterface {
    private static final String TAG = "SgpJavaScriptInterface";
    private SgpApplication application = null;
    private SgpBaseActivity activity = null;
    private SoundManager audio = null;

    public SgpJavaScriptInterface(SgpBaseActivity activity)
    {
        Logger.debug(TAG, "SgpJavaScriptInterface constructor");
        this.activity = activity;
        // The application is fetched first because the SoundManager lookup on the next line goes
        // through it.
        this.application = SgpApplication.getInstance(activity);
        this.audio = this.application.getSoundManager(this.activity);
    }

    /**
     * アカウント変更
     */
    private void startChangeAccountOauth() {
        Logger.warn(TAG, "startChangeAccount to startOauth INTENT_OAUTH_CHANGE");
        // Passes requestCodeOauthChange, while registAccount passes requestCodeOauthLink instead.
        this.activity.startOauth(this.activity.requestCodeOauthChange);
    }

    /**
     * Does nothing unless the activity is a SgpWebviewActivity. With a non-empty auth code but no
     * stored gid, OAuth waits behind a msg_change_account dialog and starts only on the positive
     * button. Any other combination, including an empty auth code, starts OAuth at once.
     */
    public void changeAccount() {
        if (this.activity instanceof SgpWebviewActivity) {
            String authCode = this.application.getAuthCode();
            String gid = this.application.loadGoogleId();
            Logger.debug(TAG, "changeAccount authCode = " + authCode + " gid = " + gid);
            if ((authCode != null) && (authCode.length() > 0)
                    && ((gid == null) || (gid.length() == 0))) {
                //google未認証のみ
                DialogHelper.showMessage(activity,new DialogHelper.DialogClickCallback() {
                    @Override
                    public void onClick(int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                startChangeAccountOauth();
                                break;
                        }
                    }
                }, this.activity.getString(R.string.msg_change_account));
                return;
            }
            else
            {
                startChangeAccountOauth();
            }
        }
    }

    public boolean isSoundOn() {
        return this.audio != null && this.audio.isSoundOn(this.activity);
    }
    public void pauseAudio() {
        if(this.audio != null) {
            this.audio.pauseBgm();
        }
    }

    public void playBgm(String name)
    {
        Logger.debug(TAG, "playBgm name = " + name);
        if(this.audio != null) {
            this.audio.playBgm(name, true);
        }
    }

    public void playSe(String name)
    {
        if(this.audio != null) {
            this.audio.playSe(name);
        }
    }

    /**
     * Takes the reverse path from changeAccount. With no stored gid the link OAuth flow starts;
     * otherwise msg_account_linked is formatted with the gid and shown as an alert, and no OAuth
     * starts.
     */
    public void registAccount() {
        String gid = this.application.loadGoogleId();
        Logger.debug(TAG, "registAccount gid = " + gid);
        if ((gid == null) || (gid.length() == 0)) {
            //google未認証
            this.activity.startOauth(this.activity.requestCodeOauthLink);
            Logger.debug(TAG, "to startOauth INTENT_OAUTH_LINK");
        } else {
            DialogHelper.showAlert(activity, String.format(this.activity.getString(R.string.msg_account_linked), gid) );
        }
    }

    /**
     * Nulling audio after releaseAll turns every later audio call into a no-op, so the manager is
     * released only once.
     */
    public void releaseAudio() {
        if(this.audio != null) {
            this.audio.releaseAll();
            this.audio = null;
        }
    }

    public void resumeAudio() {
        if(this.audio != null) {
            this.audio.resumeBgm();
        }
    }

    /**
     * Sends the event name together with the application's current auth code; logGameStatus and
     * sendTutorialEnd send no auth code.
     */
    public void trackEvent( String eventname )
    {
        application.getOfferwallTracker().sendAdjustEvent( eventname , application.getAuthCode() );
    }

    public void trackAccountEvent() {
        application.getOfferwallTracker().sendAdjustTutorialClear( application.getAuthCode() );
    }

    public void logGameStatus(String datas)
    {
        application.getOfferwallTracker().sendAchievedLevel( datas );
    }

    public void sendTutorialEnd() {
        application.getOfferwallTracker().sendFacebookTutorialEnd();
    }

    /**
     * Returns false once audio is gone, otherwise the SoundManager's own result. The onJsAlert
     * callers ignore this value.
     */
    public boolean setSoundEnabled( boolean enable )
    {
        return this.audio != null && this.audio.setSoundEnabled(activity, enable, true);
    }

    public void startBilling()
    {
        Logger.warn(TAG, "startBilling");
        if(this.activity != null)
        {
            activity.startBilling();
        }
    }

    /**
     * Releases the BGM rather than pausing it; pauseAudio and resumeAudio are the pair for a
     * temporary stop.
     */
    public void stopBgm()
    {
        Logger.debug(TAG, "stopBgm");
        if(this.audio != null)
        {
            this.audio.releaseBgm();
        }
    }

    public void stopSe() {
        if(this.audio != null)
        {
            this.audio.releaseSe();
        }
    }

    /**
     * The message doubles as the clip's label and its text, tagged as plain text.
     */
    public void copyToClipboard (String message) {
        Logger.debug(TAG, "toClipboard message " + message);
        ClipboardManager cm = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData.Item item = new ClipData.Item(message);
        String[] mimeType = new String[1];
        mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
        cm.setPrimaryClip(new ClipData(new ClipDescription(message, mimeType), item));
    }

    public void showOfferWall( Activity activity )
    {
        application.getOfferwallTracker().showAgeRestrictionDialog( activity );
    }
}
