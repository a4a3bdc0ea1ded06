/*
 * Runs the game shell's startup and account flow inside one activity. It checks connectivity and
 * storage, then shows a new-account screen, a continue screen, or makes a direct account call. At
 * the end it loads the game scene URL into a web view. Account requests go through AccountLinker:
 * its callbacks (playListener, facebookListener) save a DeviceUser through DeviceUserService.
 * Those callbacks (deviceUserListener, linkDeviceUserListener) copy the returned ids into
 * application and call playContinue. The buttonNo field records which button started the current
 * request and is reset to idle when a flow finishes or fails. Failures go through showError, which
 * turns status codes into dialogs that retry OAuth, exit, or rerun startup.
 */
package com.solrodex.sgp.activity;

import R.AccountLinker;
import R.DeviceUser;
import R.DeviceUserService;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.common.QueryBuilder;
import app.dialog.DialogHelper;
import app.log.Logger;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpLayoutUtil;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.solrodex.sgp.util.SgpVersionUtil;
import com.solrodex.sgp.web.FanCallbackScript;
import com.solrodex.sgp.web.SgpWebView;

import java.util.Locale;

/**
 * Screen-switching activity: every screen change is a setContentView call on this same activity,
 * so view lookups and cached ImageView fields refer to whichever layout was set last.
 */
public class SgpWebviewActivity extends SgpBaseActivity {

    private static final String TAG = "SgpWebviewActivity";

    // ボタン選択状態
    private final int buttonIdle = 0;
    /**
     * Values stored in buttonNo; the image-button click handlers start work only while buttonNo
     * equals buttonIdle, which keeps a second tap from starting a second account request.
     */
    private final int buttonCreate = 1;
    private final int buttonCreateFacebook = 2;
    private final int buttonContinueGoogle = 3;
    private final int buttonMyPage = 4;
    private final int buttonTop = 5;
    private final int buttonContinueFacebook = 6;
    private final int buttonApp = 7;

    /**
     * Set when a button starts a request and read later by the device-user callbacks to decide
     * whether a new user is tracked. It is reset to buttonIdle by playContinue, logOutFacebook,
     * createNewStartView, playListener.onError and the cancel path of onActivityResult.
     */
    private int buttonNo = buttonIdle;

    /**
     * Created lazily by startBillingRecovery or runFirstRecovery and then shared, so both reuse
     * the same SgpBillingRecovery instance.
     */
    private SgpBillingRecovery billingRecovery = null;
    /**
     * Created in onCreate only when preferences report Facebook enabled; the login buttons
     * register against it and onActivityResult forwards request code 64206 to it.
     */
    private CallbackManager callbackManager;
    /**
     * Created in onCreate before checkConnection starts the flow; every account request in this
     * class goes through it, with results delivered to one of the two AccountCallback fields.
     */
    private AccountLinker playApi = null;

    /**
     * Cached references refreshed by the matching getters each time a layout is built;
     * cleanImageViews passes them to clearImageView once the game layout replaces those screens.
     */
    private ImageView createAppButton;
    private ImageView createButton;
    private ImageView createInfo;
    private ImageView createMovieButton;
    private ImageView getAppsButton;
    private ImageView getInfoImage;
    private ImageView getMovieButton;
    private ImageView getMyPageButton;
    private ImageView getTopButton;
    private ImageView googleButton;
    private ImageView titleLogo;

    /**
     * Set by playContinue from the game layout and cleared to null by cleanWebView; lifecycle
     * methods, key handling and activity results check or use it, so it is non-null only while the
     * game screen is up.
     */
    public SgpWebView webView = null;
    /**
     * Gates the long-press options menu in onLongPress: create, continue and loading screens turn
     * it on, while title, error and game screens turn it off.
     */
    private boolean optionsEnabled = false;
    /**
     * Decides where web audio resumes: onRestart resumes it while this is true, onResume while it
     * is false, so exactly one of the two paths runs per return to the activity.
     */
    public boolean isTapjoyShow = false;

    /**
     * Server status and invitation code from the last playListener success, held here because
     * deviceUserListener runs later and copies them into application.
     */
    private int status = 0;
    private String invitationCode = null;

    /**
     * Handles results of the plain account requests (create, get, Google, FCM registration); a
     * success persists the returned ids as a DeviceUser before anything is shown.
     */
    private AccountLinker.AccountCallback playListener = new AccountLinker.AccountCallback() {
        @Override
        public void onSuccess(String termId, String authCode, String googleId, String facebookId, String invCode, Integer status) {
            // maskSecret reduces the auth code to "****" or an empty string, so the log shows only
            // whether a code came back.
            Logger.debug(TAG, "onStart termId " + termId + " authCode " + maskSecret(authCode) +
                    " googleId " + googleId + " facebookId " + facebookId + " invitationCode " + invCode + " status " + status);

            // These two fields are the only route by which the invitation code and status reach
            // deviceUserListener, which has just the DeviceUser.
            invitationCode = invCode;
            SgpWebviewActivity.this.status = status;

            try {
                // The DeviceUser is built with status 0; the server status travels separately
                // through the status field and is applied with application.setStatus in
                // deviceUserListener.
                DeviceUser newDeviceUser = new DeviceUser(application.getAndroidIdHash(), application.getConfig().getAppId(), termId, authCode, googleId, facebookId, 0);
                // Asynchronous: the saved user comes back to deviceUserListener.onSuccess or
                // onError, and nothing further happens here.
                new DeviceUserService(activity).setDeviceUser(deviceUserListener, newDeviceUser);
            } catch (Exception e) {
                // Any exception while building or saving the user ends in a dialog whose button
                // calls doExit, so startup does not continue with half-set ids.
                Logger.error(TAG, "SgpWebviewActivity->OnStartFinishedListener.onStart: error :" + e.getMessage());
                DialogHelper.showMessageWithCallback(SgpWebviewActivity.this.activity, new DialogHelper.DialogClickCallback() {
                    @Override
                    public void onClick(int which) {
                        SgpWebviewActivity.this.doExit();
                    }
                }, SgpWebviewActivity.this.getString(R.string.t) + "(onStart)");
            }
        }

        @Override
        public void onError(int code) {
            Logger.error(TAG, "onError status " + code);
            // Resetting buttonNo first lets the buttons on the next screen respond after the error
            // dialog.
            buttonNo = buttonIdle;
            // Code 555 is not treated as an error: startup proceeds straight to playContinue with
            // whatever ids application already holds.
            if (code == 555) {
                playContinue();
                return;
            }
            // isStart true makes showError restore saved state and, for most codes, rerun
            // continueCreate on click; isFacebook false means status 433 offers an OAuth retry.
            showError("GS", code, true, false);
        }
    };

    private DeviceUserService.DeviceUserCallback deviceUserListener = new DeviceUserService.DeviceUserCallback() {

        @Override
        public void onSuccess(DeviceUser target) {
            Logger.debug(TAG, "deviceuser/set onFinish = " + target.toString());
            // The returned user is stored first so later reads of term and auth ids from
            // application see the saved values.
            application.setDeviceUser(target);
            try {
                application.setTermId(target.getTermId());
                application.setInvitationCode(invitationCode);
                application.setStatus(status);
                String authCode = target.getAuthCode();
                // A saved user without an auth code has no game account yet, so the new-account
                // screen is shown instead of the game.
                if (authCode == null || authCode.length() == 0) {
                    createNewStartView();
                    return;
                }
                // A positive status blocks play: showStartupError shows the message and its dialog
                // exits the app, so no ids are updated.
                if (application.getStatus() > 0) {
                    Logger.info(TAG, "プレイ制限");
                    showStartupError(R.string.x);
                    return;
                }
                // Only requests started by the create or Facebook-create buttons report a new user
                // to the offerwall tracker, and only if one was initialised.
                if (buttonNo == buttonCreate || buttonNo == buttonCreateFacebook) {
                    Logger.debug(TAG, "new Play mButtonNo " + buttonNo);
                    if (application.getOfferwallTracker() != null) {
                        Logger.debug(TAG, "call AdManager");
                        application.getOfferwallTracker().trackNewUser((SgpWebviewActivity) activity, target.getAuthCode());
                    }
                }
                // Ids are pushed into application before playContinue so createTopUrl can build
                // its owner/term query from the new auth code.
                application.updateAuthIds(target.getAuthCode(), target.getGoogleId(), target.getFacebookId());

                // connectTapjoy runs only when getTapjoyKey returns a non-empty key; an empty or
                // null key skips it and the game still starts.
                final String tapjoyKey = getTapjoyKey();
                if (!TextUtils.isEmpty(tapjoyKey)) {
                    connectTapjoy(tapjoyKey, target.getAuthCode());
                    Logger.warn(TAG, "GameStart TapjoyConnect " + maskSecret(target.getAuthCode()));
                }
                playContinue();
            } catch (Exception e) {
                // Errors here are reported only when logging is enabled; otherwise the user stays
                // on the current screen with no dialog.
                if (Logger.isLoggingEnabled()) {
                    showErrorDialog("SgpWebviewActivity->mDeviceUserListener.onFinish: error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int code) {
            // A failed device-user save shows a message whose button exits the app.
            Logger.debug(TAG, "deviceuser/set onError = " + code);
            DialogHelper.showMessageWithCallback(SgpWebviewActivity.this.activity, new DialogHelper.DialogClickCallback() {
                @Override
                public void onClick(int which) {
                    SgpWebviewActivity.this.doExit();
                }
            }, SgpWebviewActivity.this.getString(R.string.t));
        }
    };

    /**
     * Handles Facebook-based account requests; unlike playListener it may ask the user before
     * replacing an existing auth code, and its save result goes to linkDeviceUserListener.
     */
    private AccountLinker.AccountCallback facebookListener = new AccountLinker.AccountCallback() {
        @Override
        public void onSuccess(String termId, String authCode, String googleId, String facebookId, String invitationCode, Integer status) {
            Logger.error(TAG, "mFacebookStart onStart authCode = " + maskSecret(authCode));

            // Status is applied to application right away because the switch check below reads
            // application.getStatus().
            SgpWebviewActivity.this.status = status;
            application.setStatus(SgpWebviewActivity.this.status);
            try {
                // Final so the confirmation dialog's click handler can save the same user later.
                final DeviceUser newDeviceUser = new DeviceUser(application.getAndroidIdHash(), application.getConfig().getAppId(), termId, authCode, googleId, facebookId, 0);
                if (!TextUtils.isEmpty(authCode)) {
                    // onStartで存在確認し、
                    // Facebookで取得したAuthCodeと既存のAuthCodeを比較
                    // (1)onStartで存在しない、または存在する場合、同じAuthCodeの場合
                    // -> そのままdeviceuser/set実行
                    // (2)onStartで存在する場合で、AuthCodeが異なる場合
                    // ※但しプレイ制限があるユーザの場合は(2)でもそのまま
                    // -> AuthCode切替確認ダイアログを表示し、結果に応じてdeviceuser/setまたはFacebookログアウトする

                    String oldAuthCode = application.getAuthCode();
                    // The dialog appears only when play is allowed (status <= 0), a code is
                    // already stored and it differs. For example, stored "A" and Facebook "B" ask
                    // first; stored empty, or stored "B", saves directly at the end of the method.
                    if (application.getStatus() <= 0 && !TextUtils.isEmpty(oldAuthCode) && oldAuthCode.compareTo(authCode) != 0) {
                        Logger.debug(getClass().getSimpleName(), "*****既存AuthCodeあり：AuthCode変更あり*****");
                        // AuthCodeが切り替わる場合の警告ダイアログ
                        DialogHelper.showTitledMessage(SgpWebviewActivity.this.activity, new DialogHelper.DialogClickCallback() {
                            @Override
                            public void onClick(int which) {
                                // Positive saves the Facebook account's user; any other button
                                // logs out of Facebook, which also resets buttonNo and clears the
                                // stored Facebook id.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    new DeviceUserService(SgpWebviewActivity.this.activity).setDeviceUser(SgpWebviewActivity.this.linkDeviceUserListener, newDeviceUser);
                                    return;
                                }
                                // キャンセル処理
                                SgpWebviewActivity.this.logOutFacebook();
                            }
                        },
                                SgpWebviewActivity.this.activity.getString(R.string.j),
                                SgpWebviewActivity.this.activity.getString(R.string.K)
                        );
                        // Returning here keeps the unconditional save below from running while the
                        // dialog is still open.
                        return;
                    }
                }
                // Reached when authCode is empty, nothing is stored, the codes match, or play is
                // restricted.
                new DeviceUserService(activity).setDeviceUser(linkDeviceUserListener, newDeviceUser);
            } catch (Exception e) {
                Logger.error(TAG, "SgpWebviewActivity->OnStartFinishedListener.onStart(Facebook): error :" + e.getMessage());
                DialogHelper.showMessageWithCallback(SgpWebviewActivity.this.activity, new DialogHelper.DialogClickCallback() {
                    @Override
                    public void onClick(int which) {
                        SgpWebviewActivity.this.doExit();
                    }
                }, SgpWebviewActivity.this.getString(R.string.t) + "(onStart(Facebook))");
            }
        }

        @Override
        public void onError(int code) {
            Logger.error(TAG, "FB onError status = " + code);
            // Same as in playListener: 555 continues into the game with the ids already held.
            if (code == 555) {
                buttonNo = buttonIdle;
                playContinue();
            } else if (code == 404) {
                String authCode = application.getAuthCode();
                Logger.info(TAG, "onError status " + code + " authCode " + maskSecret(authCode));
                if (TextUtils.isEmpty(authCode)) {
                    Logger.info(TAG, "*****既存AuthCodeなし：Facebook連携でユーザ新規作成*****");
                    Logger.info(TAG, "onError : startCreateFacebook");
                    playApi.createAccountFacebook(facebookListener, application.getTermId(), application.getFacebookId());
                    return;
                }
                Logger.info(TAG, "*****既存AuthCodeあり：Facebook連携で紐付け*****");
                // Google id is passed as null, so only the Facebook id is linked to the stored
                // auth code.
                playApi.linkAccount(facebookListener, application.getTermId(), authCode, null, application.getFacebookId());
            } else {
                // Logging out first resets buttonNo and the Facebook id; isFacebook true keeps a
                // 433 status from offering an OAuth retry.
                logOutFacebook();
                showError("GS", code, true, true);
            }
        }
    };

    /**
     * Completes the Facebook flow after the DeviceUser is saved. It chooses between the
     * new-account screen, the restriction dialog and the game.
     */
    private DeviceUserService.DeviceUserCallback linkDeviceUserListener = new DeviceUserService.DeviceUserCallback() {

        @Override
        public void onSuccess(DeviceUser target) {
            Logger.debug(TAG, "deviceuser/set onFinish = " + target.toString());
            // Stores the user through SgpApplication.getInstance instead of the application field;
            // only termId is copied afterwards, because status was already applied in
            // facebookListener.
            SgpApplication.getInstance(SgpWebviewActivity.this.activity).setDeviceUser(target);
            try {
                application.setTermId(target.getTermId());
                String authCode = target.getAuthCode();
                // Same gate as deviceUserListener: no auth code means the create screen.
                if (authCode == null || authCode.length() == 0) {
                    createNewStartView();
                } else if (application.getStatus() > 0) {
                    Logger.info(TAG, "プレイ制限");
                    showStartupError(R.string.x);
                } else {
                    // Three branches on the stored auth code: empty, equal to the target's, or
                    // different. All end in updateAuthIds, an optional connectTapjoy and
                    // playContinue; they differ in log text and in which buttonNo values reach
                    // installAdManager.
                    if (application.getAuthCode() == null || application.getAuthCode().length() == 0) {
                        // Android内既存AuthCodeなし
                        Logger.debug(getClass().getSimpleName(), "*****既存AuthCodeなし*****");
                        // Only the Facebook-create button counts here, and installAdManager
                        // applies its own buttonNo and tracker checks as well.
                        if (buttonNo == buttonCreateFacebook) {
                            installAdManager(target.getAuthCode());
                        }
                        application.updateAuthIds(target.getAuthCode(), target.getGoogleId(), target.getFacebookId());

                        final String tapjoyKey = getTapjoyKey();
                        if (!TextUtils.isEmpty(tapjoyKey)) {
                            connectTapjoy(tapjoyKey, target.getAuthCode());
                            Logger.warn(TAG, "Facebook連携 既存AuthCodeなし : TapjoyConnect");
                        }
                        playContinue();
                    } else {
                        if (application.getAuthCode() != null && application.getAuthCode().compareTo(target.getAuthCode()) == 0) {
                            // Android内既存AuthCodeあり AuthCode変更なし
                            Logger.debug(getClass().getSimpleName(), "*****既存AuthCodeあり：AuthCode変更なし*****");
                            if (buttonNo == buttonCreate || buttonNo == buttonCreateFacebook) {
                                installAdManager(target.getAuthCode());
                            }
                            application.updateAuthIds(target.getAuthCode(), target.getGoogleId(), target.getFacebookId());
                            Logger.info(TAG, "Facebook連携 : Auth変更無しTapjoy接続");
                            final String tapjoyKey = getTapjoyKey();
                            if (!TextUtils.isEmpty(tapjoyKey)) {
                                connectTapjoy(tapjoyKey, target.getAuthCode());
                            }
                            playContinue();
                        } else {
                            // Android内既存AuthCodeあり AuthCode変更あり
                            Logger.info(TAG, "Facebook連携 : *****既存AuthCodeあり：AuthCode変更あり*****");
                            if (buttonNo == buttonCreate || buttonNo == buttonCreateFacebook) {
                                installAdManager(target.getAuthCode());
                            }
                            application.updateAuthIds(target.getAuthCode(), target.getGoogleId(), target.getFacebookId());
                            Logger.info(TAG, "Facebook連携 : Auth不一致時のTapjoy接続");
                            final String tapjoyKey = getTapjoyKey();
                            if (!TextUtils.isEmpty(tapjoyKey)) {
                                connectTapjoy(tapjoyKey, target.getAuthCode());
                            }
                            playContinue();
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions are shown only when preferences are in debug mode; otherwise the
                // failure is silent.
                if (SgpWebviewActivity.this.preferences.isDebugMode()) {
                    showErrorDialog("SgpWebviewActivity->mLinkDeviceUserListener.onFinish: error :" + e.getMessage());
                }
            }
        }

        @Override
        public void onError(int code) {
            // As in deviceUserListener, a failed save ends in an exit dialog.
            Logger.debug(TAG, "deviceuser/set onError = " + code);
            DialogHelper.showMessageWithCallback(SgpWebviewActivity.this.activity, new DialogHelper.DialogClickCallback() {
                @Override
                public void onClick(int which) {
                    SgpWebviewActivity.this.doExit();
                }
            }, SgpWebviewActivity.this.getString(R.string.t));
        }

    };

    /**
     * Builds the continue screen for a returning user. Each optional button is shown only when
     * settings name a drawable for it, and is otherwise set to GONE. autofocus true, used by
     * showTopView, clicks the Facebook login button straight away.
     */
    private void showContinueLayout(Boolean autofocus) {
        Logger.debug(TAG, "playContinueLayout sgp_continue_layout");
        setContentView(R.layout.sgp_continue_layout);
        optionsEnabled = true;

        try {
            // Settings are reloaded here, so drawable names read below reflect the current
            // configuration.
            settings = getSettings();

            String backgroundColor = preferences.getBackgroundColor();
            Logger.debug(TAG, "playContinueLayout backColor " + backgroundColor);
            // The string goes through Color.parseColor (for example "#RRGGBB"); a value it rejects
            // throws, and the catch at the end skips the rest of this setup.
            if (backgroundColor != null) {
                ((RelativeLayout) this.findViewById(R.id.v)).setBackgroundColor(Color.parseColor(backgroundColor));
            }

            String resourceName = settings.getStringByName("TITLE_DRAWABLE_LOGO");
            Logger.info(TAG, "TITLE_DRAWABLE_LOGO : " + resourceName);
            if (!TextUtils.isEmpty(resourceName)) {
                getGetInfoImage().setImageDrawable(settings.getDrawableByName(resourceName));
            }

            ImageView appsButton = getGetAppsButton();
            String appsResourceName = settings.getStringByName("GET_DRAWABLE_APP");
            Logger.info(TAG, "GET_DRAWABLE_APP : " + appsResourceName);
            if (!TextUtils.isEmpty(appsResourceName)) {
                appsButton.setImageDrawable(settings.getDrawableByName(appsResourceName));
                // Opens the configured continue jump URL in whatever app handles ACTION_VIEW;
                // FLAG_ACTIVITY_NO_HISTORY keeps that activity off the back stack once the user
                // leaves it.
                appsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonNo == buttonIdle) {
                            // buttonNo is set and then reset to idle before the intent starts, so
                            // the buttons stay usable when the user comes back.
                            buttonNo = buttonApp;
                            try {
                                buttonNo = buttonIdle;
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(preferences.getContinueJumpUrl()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                if (Logger.isLoggingEnabled()) {
                                    showErrorDialog("playContinueLayout error :" + e.getMessage());
                                }
                            }
                        }
                    }
                });
            } else {
                // View.GONE means the hidden button takes no layout space.
                appsButton.setVisibility(View.GONE);
                // GONE removes the view from layout measurement, so surrounding buttons take its
                // space.
                appsButton.invalidate();
            }

            ImageView movieButton = getGetMovieButton();
            String movieResourceName = settings.getStringByName("TITLE_DRAWABLE_MOVIE");
            Logger.info(TAG, "TITLE_DRAWABLE_MOVIE : " + movieResourceName);
            if (!TextUtils.isEmpty(movieResourceName)) {
                movieButton.setImageDrawable(settings.getDrawableByName(movieResourceName));
                // Opens the movie activity with request_code 1 in the extras; buttonNo is left
                // idle, so other buttons still work afterwards.
                movieButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonNo == buttonIdle) {
                            Intent intent = new Intent(SgpWebviewActivity.this, SgpMovieActivity.class);
                            intent.putExtra("request_code", 1);
                            startActivity(intent);
                        }
                    }
                });
            } else {
                movieButton.setVisibility(View.GONE);
                movieButton.invalidate();
            }

            ImageView topButton = getGetTopButton();
            String topResourceName = settings.getStringByName("GET_DRAWABLE_TOP");
            Logger.info(TAG, "GET_DRAWABLE_TOP : " + topResourceName);
            if (!TextUtils.isEmpty(topResourceName)) {
                topButton.setImageDrawable(settings.getDrawableByName(topResourceName));
                topButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonNo == buttonIdle) {
                            // The top button swaps to the loading layout and asks for the account
                            // with the stored ids. The scene is not changed, so playContinue loads
                            // any stored scene, or the top URL when none is set.
                            buttonNo = buttonTop;
                            clearBackground();
                            String term = application.getTermId();
                            Logger.warn(TAG, "2－4 Continue TOP_PAGE mGetTopBtn to startPlayGet");
                            playApi.getAccountPlay(playListener, term, application.getAuthCode());
                        }
                    }
                });
            } else {
                topButton.setVisibility(View.GONE);
                topButton.invalidate();
            }

            ImageView myPageButton = getGetMyPageButton();
            String myPageResourceName = settings.getStringByName("GET_DRAWABLE_MYPAGE");
            Logger.info(TAG, "GET_DRAWABLE_MYPAGE : " + myPageResourceName);
            if (!TextUtils.isEmpty(myPageResourceName)) {
                myPageButton.setImageDrawable(settings.getDrawableByName(myPageResourceName));
                myPageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonNo == buttonIdle) {
                            // The my-page button sets buttonMyPage before any view change, so
                            // repeated taps are ignored while the request is pending.
                            buttonNo = buttonMyPage;
                            setContentView(R.layout.sgp_loading_layout);
                            ImageView titleLogo = (ImageView) activity.findViewById(R.id.m0);
                            String logodrawable = preferences.getTitleDrawableLogo();
                            Logger.debug(TAG, "playContinueLayout titileLogo " + logodrawable);
                            if (logodrawable != null && logodrawable.length() > 0) {
                                titleLogo.setImageDrawable(preferences.getDrawable(logodrawable));
                            } else {
                                titleLogo.setVisibility(View.GONE);
                            }
                            titleLogo.invalidate();
                            // The loading layout disables the options menu until the game layout
                            // replaces it.
                            optionsEnabled = false;
                            clearBackground();
                            // The scene is set before the request so that playContinue, reached
                            // through playListener, loads this page instead of the top URL; the
                            // URL is the my-page URL followed by buildOpenSocialQuery("?").
                            String url = preferences.getMyPageUrl() + application.buildOpenSocialQuery("?");
                            application.setScene(url);
                            Logger.debug(TAG, "2-6 playContinueLayout MY_PAGE startPlayGet url = " + url);
                            playApi.getAccountPlay(playListener, application.getTermId(), application.getAuthCode());
                        }
                    }
                });
            } else {
                myPageButton.setVisibility(View.GONE);
                myPageButton.invalidate();
            }

            LoginButton loginButton = null;
            boolean fbButtonAtBottom = false;

            // The button id is looked up by name; 0 means this layout has none, and then
            // fbButtonAtBottom stays false and the margin goes to the apps button.
            final int fbButtonId = preferences.getResourceId("sgpGetFBbtn", "id");
            if (fbButtonId > 0) {
                loginButton = (LoginButton) findViewById(fbButtonId);
                if (preferences.isFacebookEnabled()) {
                    loginButton.setReadPermissions("user_friends");
                    // RelativeLayout stores a boolean rule as a non-zero value, so this is true
                    // when the button has alignParentBottom set.
                    fbButtonAtBottom = ((RelativeLayout.LayoutParams) loginButton.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0;
                    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken accessToken = loginResult.getAccessToken();
                            String facebookId = accessToken.getUserId();
                            application.setFacebookId(facebookId);
                            // Unlike the image buttons, a successful login sets buttonNo without
                            // checking for idle; the result goes to facebookListener.
                            buttonNo = buttonContinueFacebook;
                            Logger.debug(TAG, "2-5 mFacebookStart CONTINUE_FACEBOOK startGetFacebook");
                            playApi.getAccountFacebook(
                                    facebookListener,
                                    application.getTermId(),
                                    application.getAuthCode(),
                                    application.loadGoogleId(),
                                    facebookId
                            );
                        }

                        @Override
                        public void onCancel() {
                            Logger.debug(TAG, "onCancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Logger.error(TAG, "onError");
                        }
                    });
                } else {
                    loginButton.setVisibility(View.GONE);
                    loginButton.invalidate();
                }
            }

            // The margin is a fraction of the display height; for example, a height of 1920 with a
            // margin of 0.05 gives (int) 96.0, a bottom margin of 96 pixels.
            float margin = preferences.getTitleButtonBottomMargin();
            if (fbButtonAtBottom) {
                // Facebookボタンが下端配置ならそのボタンにマージンを適用
                ((ViewGroup.MarginLayoutParams) loginButton.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(activity) * margin);
                loginButton.invalidate();
            } else {
                // それ以外はアプリボタンにマージンを適用
                getAppsButton = (ImageButton) this.findViewById(R.id.u);
                ((ViewGroup.MarginLayoutParams) getAppsButton.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(activity) * margin);
                getAppsButton.invalidate();
            }

            // Clearing the scene makes playContinue fall back to the top URL after this automatic
            // login; the click goes through the LoginButton callback registered above.
            if (loginButton != null && autofocus) {
                application.setScene(null);
                loginButton.performClick();
            }
        } catch (Exception e2) {
            // Any failure while building this screen is shown only with logging enabled, and the
            // screen stays partly set up.
            if (Logger.isLoggingEnabled()) {
                showErrorDialog("SgpWebviewActivity.playContinueLayout: error :" + e2.getMessage());
            }
        }
    }

    /**
     * Title screen with the logo hidden and a message whose button exits the app; used for the
     * play-restriction case in both device-user callbacks.
     */
    private void showStartupError(int msgId) {
        Logger.info(TAG,"startupError msgId = " + msgId);
        Logger.debug(TAG, "startupError sgp_title_activity_layout");
        setContentView(R.layout.sgp_title_activity_layout);

        optionsEnabled = false;
        String backColor = preferences.getTitleBackgroundColor();
        if (!TextUtils.isEmpty(backColor)) {
            ((RelativeLayout) this.findViewById(R.id.a0)).setBackgroundColor(Color.parseColor(backColor));
        }

        titleLogo = (ImageView) this.findViewById(R.id.c0);
        titleLogo.setVisibility(View.GONE);

        DialogHelper.showMessageWithCallback(this, new DialogHelper.DialogClickCallback() {
            @Override
            public void onClick(int id) {
                doExit();
            }
        }, getString(msgId));
    }

    /**
     * Stops, detaches and destroys a web view and leaves the webView field null. The parameter is
     * assigned to the field first, so the finally block destroys it even when a detach step
     * throws; a null argument only sets the field to null.
     */
    private void cleanWebView(SgpWebView webView) {
        Logger.error(TAG, "webClean");
        this.webView = webView;
        if (webView != null) {
            try {
                webView.stopLoading();
                webView.stopTimer();
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
                unregisterForContextMenu(webView);
                // The view is removed from its parent before destroy runs in the finally block.
                final ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
            } catch (Exception e) {
                Logger.error(TAG, "webClean " + e.getMessage());
            } finally {
                this.webView.destroy();
                this.webView = null;
            }
        }
    }

    /**
     * Reports an error outside startup: isStart and isFacebook are false, so nothing is restored
     * and the dialog either exits or just closes.
     */
    private void reportError(String codePrefix, int status) {
        Logger.error(TAG, "afterError hed " + codePrefix + " status " + status);
        showError(codePrefix, status, false, false);
    }

    /**
     * Maps a status to a message and dialog behaviour. 0 is a connection message; 404, 432 and 434
     * give fixed messages with no action flags. 433 offers an OAuth retry unless the request came
     * from Facebook; 499 shows the update dialog instead. Any other status adds a code line and
     * exits on click.
     */
    private void showError(String codePrefix, int status, boolean isStart, boolean isFacebook) {
        Logger.error(TAG, "afterError hed " + codePrefix + " status " + status + " isStart " + isStart + " isFacebook " + isFacebook);
        String message = null;
        boolean exitFlg = false;
        boolean retryFlg = false;
        // The title layout is set first so the dialog sits over a neutral screen instead of a
        // half-built one.
        makeTitleView();
        if (status != 0) {
            // With no flags set, a 404 click reruns continueCreate only when isStart is true;
            // otherwise the dialog just closes.
            if (status == 404) {
                message = getString(R.string.o);
            } else if (status == 499) {
                showUpdateRequired();
                return;
            } else {
                switch (status) {
                    case 432:
                        message = getString(R.string.p);
                        break;
                    case 433:
                        retryFlg = !isFacebook;
                        message = getString(R.string.z);
                        break;
                    case 434:
                        message = getString(R.string.w);
                        break;
                    default:
                        message = getString(R.string.B);
                        // A non-zero status from this default branch always sets exitFlg; the
                        // branch split only changes the code text.
                        if (status > 0) {
                            exitFlg = true;
                            // Worked example: codePrefix "GS" with status 57 gives "CODE:GS057", and
                            // "AP" with 500 gives "CODE:AP500". Codes above 999 print all their
                            // digits.
                            message = message + String.format(Locale.US, "\nCODE:%s%03d", codePrefix, status);
                            break;
                        }
                        // Negative statuses, for example -1, get the fixed suffix "CODE:SGPWA01"
                        // instead of a number.
                        exitFlg = true;
                        message = message + "\nCODE:SGPWA01";
                        break;
                }
            }
        } else {
            // For prefix "GS" this appends "CODE:GS000".
            message = getString(R.string.y) + String.format("\nCODE:%s000", codePrefix);
            // 起動処理中にボタン操作中であればダイアログを閉じるのみ
            if (!isStart || buttonNo == buttonIdle) {
                exitFlg = true;
            }
        }

        // Startup errors bring back what saveState stored, for example before restartPlay or an
        // OAuth account change.
        if (isStart) {
            application.restoreState();
        }

        if (message != null) {
            // Fallback for when the content holds none of the title, continue or navigation roots;
            // it rebuilds the title screen with the "top_img" drawable and hides R.id.b0.
            if (findViewById(R.id.a0) == null
                    && findViewById(R.id.v) == null
                    && findViewById(R.id.o0) == null) {
                setContentView(R.layout.sgp_title_activity_layout);
                optionsEnabled = false;
                String backgroundColor = preferences.getTitleBackgroundColor();
                if (backgroundColor != null) {
                    ((RelativeLayout) this.findViewById(R.id.a0)).setBackgroundColor(Color.parseColor(backgroundColor));
                }
                ((ImageView) this.findViewById(R.id.c0)).setImageDrawable(preferences.getDrawable("top_img"));
                ((ImageView) this.findViewById(R.id.b0)).setVisibility(View.GONE);
            }

            // Copied to final locals so the dialog's click handler can read them.
            final boolean retry = retryFlg;
            final boolean exit = exitFlg;
            DialogHelper.showMessageWithCallback(activity, new DialogHelper.DialogClickCallback() {
                @Override
                public void onClick(int id) {
                    Logger.error(TAG, "onClick afterError retryFlg " + retry + " exitFlg " + exit + " isStartFlg " + isStart);
                    // At most one action runs, in this order: OAuth retry, then exit, then
                    // rerunning startup for start errors.
                    if (retry) {
                        startOauth(requestCodeOauthCheck);
                    } else if (exit) {
                        doExit();
                    } else if (isStart) {
                        continueCreate();
                    }
                }
            }, message);
        }
    }

    /**
     * Entry point from onCreate. While offline it shows a retry/cancel dialog: retry checks again,
     * and any other button exits. Once connected it hands over to continueCreate.
     */
    private void checkConnection() {
        Logger.debug(TAG, "checkConnected");
        if (SgpNetworkUtils.isConnected(this)) {
            continueCreate();
        } else {
            String[] buttonTexts = new String[]{
                    getString(R.string.f),
                    getString(android.R.string.cancel)
            };
            DialogHelper.createDialog(this, new DialogHelper.DialogClickCallback() {
                @Override
                public void onClick(int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {
                        SgpWebviewActivity.this.checkConnection();
                    } else {
                        SgpWebviewActivity.this.doExit();
                    }
                }
            }, getString(R.string.y), null, buttonTexts);
        }
    }

    /**
     * Switches to the loading layout with its logo hidden; the image-button handlers call it
     * before sending an account request.
     */
    private void clearBackground() {
        Logger.warn(TAG, "clearBg");
        setContentView(R.layout.sgp_loading_layout);
        ImageView titleLogo = (ImageView) this.findViewById(R.id.m0);
        titleLogo.setVisibility(View.GONE);
        titleLogo.invalidate();
    }

    /**
     * Main startup. It shows the loading screen, checks the network and storage, and takes a
     * deep-link scene from the intent. Then it opens the create screen for a new id, the continue
     * screen when a my-page drawable exists and no "from" extra was given, or calls registerFcm so
     * playListener leads into the game.
     */
    private void continueCreate() {
        try {
            Logger.debug(TAG, "continueCreate");
            setContentView(R.layout.sgp_loading_layout);
            optionsEnabled = true;
            settings = getSettings();
            ImageView titleLogo = (ImageView) this.findViewById(R.id.m0);
            String titleLogoName = preferences.getTitleDrawableLogo();
            if (!TextUtils.isEmpty(titleLogoName)) {
                titleLogo.setImageDrawable(settings.getDrawableByName(titleLogoName));
            } else {
                titleLogo.setVisibility(View.GONE);
            }
            titleLogo.invalidate();
            // The retry button reruns this whole method; any other button exits.
            if (!SgpNetworkUtils.isConnected(this)) {
                String[] buttonTexts = new String[]{getString(R.string.f),
                        getString(android.R.string.cancel)};
                DialogHelper.createDialog(this, new DialogHelper.DialogClickCallback() {
                    @Override
                    public void onClick(int id) {
                        if (id == DialogInterface.BUTTON_POSITIVE) {
                            SgpWebviewActivity.this.continueCreate();
                        } else {
                            SgpWebviewActivity.this.doExit();
                        }
                    }
                }, getString(R.string.y), null, buttonTexts);
            }

            try {
                // A storage-check failure is rethrown as NullPointerException so the outer catch
                // ends this method before any screen or request is chosen.
                SgpUtility.checkStorage(this);
            } catch (Exception e) {
                // ストレージ確認に失敗した場合は以降の起動処理を行わない
                throw new NullPointerException();
            }

            Intent intent = getIntent();
            String url = null;
            try {
                url = intent.getStringExtra("url");
                // Only http or https URLs on the same host as the top URL are kept as the starting
                // scene; anything else falls back to null, which makes playContinue load the top
                // URL.
                if (url != null && !isBaseHostUrl(url)) {
                    Logger.warn(TAG, "continueCreate ignore url " + url);
                    url = null;
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                url = null;
            }
            Logger.info(TAG, "continueCreate setScene " + url);
            application.setScene(url);

            // A device that can get a new id goes to the create screen, and the rest of startup is
            // skipped.
            if (application.canCreateNewId()) {
                Logger.info(TAG, "新規 createNewStartView");
                createNewStartView();
            } else {
                // For an active session, application is marked as exiting and billing recovery
                // starts with no listener before the continue screen or the FCM call.
                if (application.isActive()) {
                    application.setExiting();
                    runFirstRecovery();
                }

                int continueButtonRes = 0;
                try {
                    String fromExtra = intent.getStringExtra("from");
                    Logger.info(TAG, "continueCreate message " + fromExtra);
                    // The continue screen needs both an empty "from" extra and the
                    // "gametop_btn_mypage" drawable; otherwise continueButtonRes stays 0.
                    if (TextUtils.isEmpty(fromExtra)) {
                        continueButtonRes = preferences.getResourceId("gametop_btn_mypage", "drawable");
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
                Logger.info(TAG, "continueCreate id " + continueButtonRes);

                if (continueButtonRes > 0) {
                    Logger.info(TAG, "to playContinueLayout");
                    showContinueLayoutQuietly();
                } else {
                    Logger.info(TAG, "3-1 startPlayFcm");
                    // No continue screen: the FCM registration result goes to playListener, which
                    // saves the user and opens the game.
                    playApi.registerFcm(playListener, application.getTermId(), application.getAuthCode());
                }
            }
        } catch (Exception e2) {
            if (Logger.isLoggingEnabled()) {
                showErrorDialog("SgpWebviewActivity continueCreate : error :" + e2.getMessage());
            }
        }
    }

    /**
     * Builds the new-account screen with a start button, optional movie and app buttons and an
     * optional Facebook login. The start button and Facebook login send the requests whose results
     * create the account.
     */
    private void createNewStartView() {
        Logger.error(TAG, "createNewStartView sgp_create_layout");
        setContentView(R.layout.sgp_create_layout);

        optionsEnabled = true;
        settings = getSettings();
        try {
            String backgroundColor = preferences.getBackgroundColor();
            if (backgroundColor != null) {
                ((RelativeLayout)this.findViewById(R.id.p)).setBackgroundColor(Color.parseColor(backgroundColor));
            }
            // Reset here because this screen is also reached from callbacks while a button request
            // is still recorded.
            buttonNo = buttonIdle;

            // ロゴ画像を CreateInfo View に設定
            String resourceName = settings.getStringByName("TITLE_DRAWABLE_LOGO");
            Logger.info(TAG, "TITLE_DRAWABLE_LOGO : " + resourceName);
            if (!TextUtils.isEmpty(resourceName)) {
                getCreateInfo().setImageDrawable(settings.getDrawableByName(resourceName));
            }

            // The Google button is hidden on this screen, but it can still receive the bottom
            // margin below.
            googleButton = getGoogleButton();
            googleButton.setVisibility(View.GONE);
            googleButton.invalidate();

            // 動画ボタンの設定
            createMovieButton = getCreateMovieButton();
            String movieResourceName = settings.getStringByName("TITLE_DRAWABLE_MOVIE");
            Logger.info(TAG, "TITLE_DRAWABLE_MOVIE : " + movieResourceName);
            if (!TextUtils.isEmpty(movieResourceName)) {
                createMovieButton.setImageDrawable(settings.getDrawableByName(movieResourceName));
                createMovieButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonNo == buttonIdle) {
                            // buttonNo is not changed here, so the create buttons remain usable
                            // after the movie.
                            Intent intent = SgpMovieActivity.createResultIntent(activity);
                            Logger.debug(TAG, "movieButton onClick");
                            startActivity(intent);
                        }
                    }
                });
            } else {
                createMovieButton.setVisibility(View.GONE);
                createMovieButton.invalidate();
            }

            createButton = getCreateButton();
            String createrResourceName = settings.getStringByName("CREATE_DRAWABLE_START");
            Logger.debug(TAG, "CREATE_DRAWABLE_START : " + createrResourceName);
            // Unlike the optional buttons, the start drawable is set without an empty check, so
            // this screen expects CREATE_DRAWABLE_START to be configured.
            createButton.setImageDrawable(settings.getDrawableByName(createrResourceName));
            createButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (buttonNo == buttonIdle) {
                        Logger.warn(TAG, "1-1 NEW_USER createNewStartView startCreate");
                        // buttonCreate makes deviceUserListener report the new user to the
                        // offerwall tracker once the account is saved.
                        buttonNo = buttonCreate;
                        clearBackground();
                        String term = application.getTermId();
                        Logger.warn(TAG, "startCreate term = " + term);
                        // Only the term id is sent; the new auth code comes back in
                        // playListener.onSuccess.
                        playApi.createAccount(playListener, term);
                    }
                }
            });

            createAppButton = getCreateAppButton();
            String createrAppResourceName = settings.getStringByName("CREATE_DRAWABLE_APP");
            Logger.info(TAG, "CREATE_DRAWABLE_APP : " + createrAppResourceName);
            if (!TextUtils.isEmpty(createrAppResourceName)) {
                createAppButton.setImageDrawable(settings.getDrawableByName(createrAppResourceName));
                createAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (buttonNo == buttonIdle) {
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(preferences.getContinueJumpUrl()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                if (Logger.isLoggingEnabled()) {
                                    showErrorDialog("createNewStartView: error :" + e.getMessage());
                                }
                            }
                        }
                    }
                });
            } else {
                createAppButton.setVisibility(View.GONE);
                createAppButton.invalidate();
            }

            LoginButton loginButton = null;
            boolean fbButtonAtBottom = false;

            // Same id lookup as on the continue screen, by the name "sgpCreateFBbtn".
            final int fbButtonId = preferences.getResourceId("sgpCreateFBbtn", "id");
            if (fbButtonId > 0) {
                loginButton = (LoginButton)this.findViewById(fbButtonId);
                if (preferences.isFacebookEnabled()) {
                    loginButton.setReadPermissions("user_friends");
                    fbButtonAtBottom = ((RelativeLayout.LayoutParams) loginButton.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0;
                    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken accessToken = loginResult.getAccessToken();
                            String facebookId = accessToken.getUserId();
                            application.setFacebookId(facebookId);
                            // buttonCreateFacebook lets linkDeviceUserListener call
                            // installAdManager when no auth code was stored before.
                            buttonNo = buttonCreateFacebook;
                            String termId = application.getTermId();
                            Logger.debug(TAG, "API_3 NEW_FACEBOOK startGetFacebook term = " + termId);
                            playApi.getAccountFacebook(
                                    facebookListener,
                                    termId,
                                    application.getAuthCode(),
                                    application.loadGoogleId(),
                                    facebookId
                            );
                        }

                        @Override
                        public void onCancel() {
                            Logger.debug(TAG, "FB_button onCancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            Logger.error(TAG, "FB_button onError " + e.getMessage());
                        }});
                } else {
                    loginButton.setVisibility(View.GONE);
                    loginButton.invalidate();
                }
            }

            // Bottom margins are applied only when the package name lacks the substring "oncef";
            // for other packages the layout keeps its own margins.
            if (!packageName.contains("oncef")) {
                float margin = preferences.getTitleButtonBottomMargin();
                if (fbButtonAtBottom) {
                    // Facebookボタンが下端配置ならそのボタンにマージンを適用
                    ((ViewGroup.MarginLayoutParams) loginButton.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(activity) * margin);
                    loginButton.invalidate();
                } else {
                    // それ以外はGoogleボタンにマージンを適用
                    ImageView googleButton = getGoogleButton();
                    ((ViewGroup.MarginLayoutParams) googleButton.getLayoutParams()).bottomMargin = (int) (SgpImageUtil.getDispHeight(this) * margin);
                    googleButton.invalidate();
                }
            } else {
                Logger.debug(TAG, "createNewStartView setupImageView");
            }
        } catch (Exception e) {
            if (Logger.isLoggingEnabled()) {
                showErrorDialog("createNewStartView error :" + e.getMessage());
            }
        }
    }

    /**
     * Accepts only http or https (either case) whose host matches the top URL's host, compared
     * case-insensitively; port and path are ignored. Empty input, another scheme, or a top URL
     * without a host all give false.
     */
    private boolean isBaseHostUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
            return false;
        }
        String baseHost = Uri.parse(getServerUrls().getTopUrl()).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(target.getHost());
    }

    /**
     * The fallback scene: the top URL followed by an owner/term query built from the current auth
     * code and term id, so it depends on updateAuthIds having run.
     */
    private String createTopUrl() {
        String topUrl = getServerUrls().getTopUrl() + QueryBuilder.buildOwnerTermQuery(application.getAuthCode(), application.getTermId());
        Logger.info(TAG, "createTopUrl topUrl = " + topUrl);
        return topUrl;
    }

    /**
     * Clears local Facebook state as well as the SDK session, so the next Facebook login starts
     * with no stored id and buttonNo back to idle.
     */
    private void logOutFacebook() {
        Logger.debug(TAG, "doFacebookLogout");
        buttonNo = buttonIdle;
        application.setFacebookId(null);
        LoginManager.getInstance().logOut();
    }

    /**
     * Reports a new user only for create-button requests and only when an offerwall tracker
     * exists; callers may call it without checking either.
     */
    private void installAdManager(String accountId) {
        Logger.debug(TAG, "installAdManager authCode " + maskSecret(accountId) + " mButtonNo" + buttonNo);
        if ((buttonNo == buttonCreate || buttonNo == buttonCreateFacebook) && application.getOfferwallTracker() != null) {
            Logger.debug(TAG, "call AdManager");
            application.getOfferwallTracker().trackNewUser((SgpWebviewActivity) activity, accountId);
        }
    }

    /**
     * Switches to the title layout with optional background color and logo and turns off the
     * options menu; showError and showUpdateRequired call it before their dialogs.
     */
    private void makeTitleView() {
        Logger.info(TAG, "makeTitleView");
        try {
            Logger.info(TAG, "makeTitleView sgp_title_activity_layout");
            setContentView(R.layout.sgp_title_activity_layout);
            optionsEnabled = false;

            String backgroundColor = preferences.getTitleBackgroundColor();
            if (backgroundColor != null) {
                ((RelativeLayout) this.findViewById(R.id.a0)).setBackgroundColor(Color.parseColor(backgroundColor));
            }

            titleLogo = (ImageView) this.findViewById(R.id.c0);
            String logoName = preferences.getTitleDrawableLogo();
            if (!TextUtils.isEmpty(logoName)) {
                titleLogo.setImageDrawable(preferences.getDrawable(logoName));
            }
        } catch (Exception e) {
            if (Logger.isLoggingEnabled()) {
                showErrorDialog("SgpWebviewActivity.makeTitleView: error :" + e.getMessage());
            }
        }
    }

    /**
     * Final step of each successful flow. It clears saved state, picks the stored scene or the top
     * URL, builds the game layout and loads the URL in its web view. Then it releases the images
     * of the earlier screens. If the layout has no web view, the app exits.
     */
    private void playContinue() {
        Logger.warn(TAG, "playContinue");
        try {
            buttonNo = buttonIdle;
            application.clearSavedState();

            String url = application.getScene();
            if (TextUtils.isEmpty(url)) {
                url = createTopUrl();
            }
            // Storing the chosen URL back means a later call without a new scene reloads the same
            // page.
            application.setScene(url);
            Logger.info(TAG, "playContinue url = " + url);

            setContentView(R.layout.sgp_game_layout);

            optionsEnabled = false;
            webView = (SgpWebView) this.findViewById(R.id.n0);
            if (webView != null) {
                application.setWebView(webView);
                webView.initSetting(this);
                // "#00000000" is ARGB with zero alpha, so the web view is transparent until the
                // page draws.
                webView.setBackgroundColor(Color.parseColor("#00000000"));
                webView.loadPlainUrl(url);

                // Runs after the game layout is set, so the cached button and logo references
                // belong to screens that are no longer shown.
                cleanImageViews();
            } else {
                doExit();
            }
        } catch (Exception e) {
            if (Logger.isLoggingEnabled()) {
                showErrorDialog("playContinue error :" + e.getMessage());
            }
        }
    }

    /**
     * Continue screen without the automatic Facebook login; used by continueCreate.
     */
    private void showContinueLayoutQuietly() {
        showContinueLayout(false);
    }

    /**
     * Starts billing recovery with the caller's listener, creating the shared SgpBillingRecovery
     * on first use.
     */
    public void startBillingRecovery(SgpBillingRecovery.BillingRecoveryListener listener) {
        if (billingRecovery == null) {
            billingRecovery = new SgpBillingRecovery(this);
        }
        if (billingRecovery != null) {
            billingRecovery.start(listener);
        }
    }

    /**
     * Saves state before rerunning startup so showError can restore it if the restart fails.
     */
    public void restartPlay() {
        Logger.debug(TAG, "restartPlay");
        application.saveState();
        continueCreate();
    }

    /**
     * Passes an ad result to the page as a script built from the placement id, audienceTag and
     * result. Nothing happens without a web view. KitKat and later use evaluateJavascript; earlier
     * versions load it as a javascript: URL.
     */
    public void sendWebAudienceCallback(String placementID, boolean result) {
        Logger.info(TAG, "sendWebAudienceCB placementID:isShow = " + placementID + ":" + result);
        if (webView == null) {
            return;
        }
        String script = FanCallbackScript.buildFanCallback(placementID, audienceTag, result);
        Logger.error(TAG, "FB webAudienceCallBack placementID:isShow = " + placementID + ":" + result);
        if (SgpVersionUtil.isKitkatAndOver()) {
            webView.evaluateJavascript(script, null);
            Logger.info(TAG, "evaluateJavascript ★ script = " + script);
        } else {
            webView.loadUrl("javascript:" + script);
            Logger.info(TAG, "loadUrl ★ script = " + script);
        }
    }

    /**
     * Returns from the game to the continue screen. The web view and navigation layouts are torn
     * down first; autofocus true then clicks the Facebook login button if the layout has one.
     */
    public void showTopView() {
        Logger.debug(TAG, "showTopView");
        cleanWebView(webView);
        SgpLayoutUtil.cleanupView(findViewById(R.id.o0));
        SgpLayoutUtil.cleanupView(findViewById(this.activity.getPrefs().getResourceId("navigationbar_f_layout", "id")));
        showContinueLayout(true);
    }

    public synchronized void showViewTimeout() {
        Logger.debug(TAG, "viewTimeout");
        // The method is synchronized and checks webView.dialog, so only one timeout dialog exists
        // per web view. The page reloads only on the positive button.
        if (webView != null && webView.dialog == null) {
            String[] buttonTexts = new String[]{
                getString(R.string.f),
                getString(android.R.string.cancel)
            };
            webView.dialog = DialogHelper.createDialog(activity, new DialogHelper.DialogClickCallback() {
                @Override
                public void onClick(int id) {
                    if (id == DialogInterface.BUTTON_POSITIVE) {
                        try {
                            webView.reload();
                        } catch (Exception e) {
                        }
                    }
                }
            }, getString(R.string.m), null, buttonTexts);
        }
    }

    /**
     * Releases drawables of the create and continue screens through the cached fields and cleans
     * up both screen roots; views no longer in the layout are found as null by findViewById.
     */
    public void cleanImageViews() {
        Logger.info(TAG, "cleanImageView");
        clearImageView(titleLogo);
        clearImageView(createInfo);
        clearImageView(createButton);
        clearImageView(googleButton);
        clearImageView(createMovieButton);
        clearImageView(createAppButton);
        clearImageView(getInfoImage);
        clearImageView(getMyPageButton);
        clearImageView(getTopButton);
        clearImageView(getAppsButton);
        clearImageView(getMovieButton);
        SgpLayoutUtil.cleanupView(findViewById(R.id.p));
        SgpLayoutUtil.cleanupView(findViewById(R.id.v));
    }

    /**
     * The back key is handled here instead of through onBackPressed, so the web history check runs
     * before any exit.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.debug(TAG, "dispatchKeyEvent");
        // This runs once per back release and only while
        // a web view exists. If the first child of the navigation layout is enabled, back moves
        // the page back; otherwise exit is confirmed. Returning true consumes the event, so the
        // default back handling never runs here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && webView != null) {
            // The navigation layout is found by resource name, and its first child is taken as the
            // back button whose enabled state decides between goBack and confirmExit.
            LinearLayout layout = (LinearLayout) findViewById(getPrefs().getResourceId("navibutton_layout", "id"));
            ImageButton button = (ImageButton) layout.getChildAt(0);
            if (button.isEnabled()) {
                webView.goBack();
            } else {
                confirmExit();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The web view is destroyed before exitApp so its loading and timer stop first.
     */
    public void doExit() {
        Logger.info(TAG, "doExit");
        cleanWebView(webView);
        exitApp();
    }

    /**
     * Blocks play until an update: after the title screen, the only dialog action opens the Play
     * Store page for this package, finishes the activity and ends the process.
     */
    public void showUpdateRequired() {
        makeTitleView();
        DialogHelper.showTitledMessageWithCallback(this,
                new DialogHelper.DialogClickCallback() {
                    @Override
                    public void onClick(int id) {
                        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + SgpWebviewActivity.this.getApplication().getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        SgpWebviewActivity.this.startActivity(intent);
                        SgpWebviewActivity.this.allowScreenOff();
                        SgpWebviewActivity.this.finish();
                        // killProcess ends the whole process right after finish, so no later
                        // lifecycle callback can be relied on.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, getString(R.string.I), preferences.getAppName());
    }

    /**
     * Starts the shared billing recovery with no listener; continueCreate calls it for an active
     * session.
     */
    public void runFirstRecovery() {
        Logger.error(TAG, "firstRecovery");
        if (billingRecovery == null) {
            billingRecovery = new SgpBillingRecovery(this);
        }
        if (billingRecovery != null) {
            billingRecovery.start(null);
        }
    }

    /**
     * Each getter looks the view up again because setContentView replaces layouts; the field keeps
     * the latest reference for cleanImageViews.
     */
    public ImageView getCreateAppButton() {
        Logger.debug(TAG, "getCreateAppBtn");
        createAppButton = (ImageView)this.findViewById(R.id.o);
        return createAppButton;
    }

    public ImageView getCreateButton() {
        Logger.debug(TAG, "getCreateButton");
        createButton = (ImageView)this.findViewById(R.id.t);
        return createButton;
    }

    public ImageView getCreateInfo() {
        Logger.debug(TAG, "getCreateInfo");
        createInfo = (ImageView)this.findViewById(R.id.r);
        return createInfo;
    }

    /**
     * Routes returned results: Facebook login, then negative result codes, then the request codes
     * for billing, OAuth and history. Any exception is reported as "AP" 500, which shows
     * "CODE:AP500" and exits on click.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.error(TAG, "onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
        try {
            // Results with request code 64206 go to the base class and to callbackManager, which
            // delivers them to the LoginButton callbacks registered on the create and continue
            // screens.
            if (requestCode == 64206) {
                super.onActivityResult(requestCode, resultCode, intent);
                callbackManager.onActivityResult(requestCode, resultCode, intent);
            } else if (resultCode < 0) {
                buttonNo = buttonIdle;
                Logger.debug(TAG, "onActivityResult continueCreate ");
            } else {
                switch (requestCode) {
                    case requestCodeBilling:
                        Logger.debug(TAG, "INTENT_BILLING resultCode " + resultCode);
                        // Any billing result other than 1 reloads the current page with recovery;
                        // 1 leaves the page as it is.
                        if (resultCode != 1) {
                            Logger.debug(TAG, "url " + webView.getUrl());
                            webView.loadUrlWithRecovery(webView.getUrl(), true);
                            break;
                        }
                        break;
                    case requestCodeOauthCheck:
                        Logger.error(TAG, "onActivityResult INTENT_OAUTH_CHECK mButtonNo " + buttonNo);
                        // The button that started OAuth decides the request: continue-with-Google
                        // looks up the stored account with the returned Google id, and anything
                        // else creates a new Google account.
                        if (buttonNo == buttonContinueGoogle) {
                            String continueGoogleId = intent.getStringExtra("googleId");
                            Logger.debug(TAG, "継続データ GOOGLE_START startPlayGetGoogle");
                            String term = application.getTermId();
                            String authCode = application.getAuthCode();
                            playApi.getAccountGoogle(playListener, term, authCode, continueGoogleId);
                        } else {
                            Logger.debug(TAG, "新規データ GOOGLE_START startPlayCreateGoogle");
                            String term = application.getTermId();
                            String googleId = intent.getStringExtra("googleId");
                            playApi.createAccountGoogle(playListener, term, googleId);
                        }
                        break;
                    case requestCodeOauthChange:
                        // Saves state, drops any Facebook session when a Facebook app id is
                        // configured, then looks up the Google account with a null auth code so
                        // the Google id alone selects the account.
                        application.saveState();
                        if (!TextUtils.isEmpty(settings.getStringByName("FACEBOOK_APPID"))) {
                            logOutFacebook();
                        }
                        String googleId = intent.getStringExtra("googleId");
                        Logger.debug(TAG, "新規データ アカウント切り替え startPlayGetGoogle googleId " + googleId);
                        String term = application.getTermId();
                        playApi.getAccountGoogle(playListener, term, null, googleId);
                        break;
                    case requestCodeOauthLink:
                        // Link results 200 and 201 show a confirmation alert; other codes close
                        // silently.
                        if (resultCode == 200 || resultCode == 201) {
                            DialogHelper.showAlert(this.activity, getString(R.string.D));
                            break;
                        }
                        break;
                    case requestCodeHistory:
                        // History results reload the current page with recovery and assume the web
                        // view is still present.
                        SgpWebView reloadWebView = webView;
                        reloadWebView.loadUrlWithRecovery(reloadWebView.getUrl(), true);
                        break;
                }
            }
        } catch (Exception e) {
            if (Logger.isLoggingEnabled()) {
                showErrorDialog("SgpWebviewActivity.onActivityResult: error :" + e.getMessage());
            }
            reportError("AP", 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保存したDeviceUser変数を復元
        if (savedInstanceState != null) {
            // The device user is restored before AccountLinker and the offerwall tracker are set up,
            // since both read ids from application. A failed restore exits the app.
            String androidId = savedInstanceState.getString("DUK_ANDROIDID");
            String appId = savedInstanceState.getString("DUK_APPID");
            String termId = savedInstanceState.getString("DUK_TERMID");
            String authCode = savedInstanceState.getString("DUK_AUTHCODE");
            String googleId = savedInstanceState.getString("DUK_GOOGLEID");
            String facebookId = savedInstanceState.getString("DUK_FACEBOOKID");
            // getInt returns 0 when the key is absent, so a bundle without a status restores
            // status 0.
            int status = savedInstanceState.getInt("DUK_STATUS");
            try {
                DeviceUser newDeviceUser = new DeviceUser(androidId, appId, termId, authCode, googleId, facebookId, status);
                application.setDeviceUser(newDeviceUser);
            } catch (Exception e) {
                Logger.logException(e, TAG, "onCreate saveInstanceState Failure: " + e.getMessage() + " / " + application.getOrCreateDeviceUser().toString());
                exitApp();
            }
            Logger.logStackTrace(TAG, "onCreate saveInstanceState Success: " + application.getOrCreateDeviceUser().toString());
        }

        // Created before checkConnection, which can reach continueCreate and its account calls in
        // this same call.
        playApi = new AccountLinker(this);

        // Without this, callbackManager stays null and the Facebook login buttons are hidden by
        // their layout code.
        if (preferences.isFacebookEnabled()) {
            callbackManager = CallbackManager.Factory.create();
        }

        // Starts the whole flow: continueCreate if online, otherwise the retry/exit dialog.
        checkConnection();
        // The tracker is initialised once and then given the current auth code as its user id,
        // which may be empty for a device without an account.
        if (application.getOfferwallTracker() == null) {
            application.initOfferwallTracker(this);
            Logger.debug(TAG, "create setAdManager");
        }
        application.getOfferwallTracker().setUserId(application.getAuthCode());
    }

    /**
     * Audio is released before the web view is destroyed, since cleanWebView sets webView to null.
     */
    @Override
    public void onDestroy() {
        Logger.info(TAG, "onDestroy");
        if (webView != null && webView.webHelper != null) {
            webView.webHelper.releaseAudio();
        }
        cleanWebView(webView);
        super.onDestroy();
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // The options menu opens on long press only on screens that set optionsEnabled.
        if (optionsEnabled) {
            openOptionsMenu();
        }
    }

    @Override
    public void onLowMemory() {
        Logger.info(TAG, "onLowMemory");
    }

    /**
     * Pauses the web view and its audio before the base class pauses, so the game is silent while
     * hidden.
     */
    @Override
    public void onPause() {
        // PauseでWebviewの音声停止
        Logger.info(TAG, "onPause");
        if (webView != null) {
            // WebViewのonPauseはリフレクションで呼び出す
            try {
                // The public no-argument onPause of the web view is found and invoked by
                // reflection; any failure is only logged.
                webView.getClass().getMethod("onPause", (Class<?>[]) null).invoke(webView, (Object[]) null);
            } catch (Exception e) {
                Logger.error(TAG, "onPause " + e.getMessage());
            }
        } else {
            Logger.info(TAG, "onPause null mWebView");
        }

        if (webView != null && webView.webHelper != null) {
            webView.webHelper.pauseAudio();
        }

        super.onPause();
    }

    /**
     * Handles only request code 3. An empty result array only logs; otherwise all grants return
     * quietly, and any denial shows a message whose button exits.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
        int grantResultsLength = grantResults.length;
        Logger.debug(TAG, "grantResultsLength  = " + grantResultsLength);
        if (3 == requestCode ) {
            if (grantResultsLength > 0) {
                int length = grantResults.length;
                // Every entry must equal PackageManager.PERMISSION_GRANTED. The first denial
                // ends the scan, and the dialog that follows exits the app.
                boolean isChekResult = true;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isChekResult = false;
                        break;
                    } else {
                        i++;
                    }
                }
                Logger.debug(TAG, "isChekResult = " + isChekResult);
                if (isChekResult) {
                    Logger.debug(TAG, "許可");
                    return;
                } else {
                    Logger.debug(TAG, "拒否");
                    DialogHelper.showMessageWithCallback(SgpWebviewActivity.this, new DialogHelper.DialogClickCallback() {
                        @Override
                        public void onClick(int id) {
                            SgpWebviewActivity.this.doExit();
                        }
                    }, getString(R.string.u));
                    return;
                }
            }
            Logger.debug(TAG, "grantResultsLength 0");
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.warn(TAG, "onRestart isTapjoyShow " + isTapjoyShow);
        // resumeAudio runs on restart only while isTapjoyShow is set, and in onResume only while it
        // is not.
        if (webView != null && webView.webHelper != null && isTapjoyShow) {
            webView.webHelper.resumeAudio();
            Logger.warn(TAG, "onRestart resumeSound");
        }
    }

    /**
     * Resumes audio unless isTapjoyShow is set, in which case onRestart has already done it, then
     * resumes the web view.
     */
    @Override
    public void onResume() {
        super.onResume();

        Logger.warn(TAG, "onResume isTapjoyShow " + isTapjoyShow);
        if (webView != null && webView.webHelper != null && !isTapjoyShow) {
            Logger.warn(TAG, "onResume resumeSound");
            webView.webHelper.resumeAudio();
        }

        if (webView != null) {
            // WebViewのonResumeはリフレクションで呼び出す
            try {
                // Mirror of onPause: the public onResume is invoked by reflection, and failures
                // are only logged.
                webView.getClass().getMethod("onResume", (Class<?>[]) null).invoke(webView, (Object[]) null);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Writes the seven DUK_ keys that onCreate reads back, so a recreated activity has the same
     * device user before AccountLinker is built.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.debug(TAG, "onSaveInstanceState : " + application.getOrCreateDeviceUser().toString());
        outState.putString("DUK_ANDROIDID", application.getOrCreateDeviceUser().getAndroidId());
        outState.putString("DUK_APPID", application.getOrCreateDeviceUser().getAppId());
        outState.putString("DUK_TERMID", application.getOrCreateDeviceUser().getTermId());
        outState.putString("DUK_AUTHCODE", application.getOrCreateDeviceUser().getAuthCode());
        outState.putString("DUK_GOOGLEID", application.getOrCreateDeviceUser().getGoogleId());
        outState.putString("DUK_FACEBOOKID", application.getOrCreateDeviceUser().getFacebookId());
        outState.putInt("DUK_STATUS", application.getOrCreateDeviceUser().getStatus());
        super.onSaveInstanceState(outState);
    }

    /**
     * On Marshmallow and later this only logs; no permission request is made here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (SgpVersionUtil.isMarshmallowAndOver()) {
            Logger.warn(TAG, "onStart checkSgpPermission");
        }
    }

    public ImageView getCreateMovieButton() {
        Logger.debug(TAG, "getCreateMovieBtn");
        createMovieButton = (ImageView)this.findViewById(R.id.s);
        return createMovieButton;
    }

    public ImageView getGetAppsButton() {
        Logger.debug(TAG, "getGetAppsBtn");
        getAppsButton = (ImageView)this.findViewById(R.id.u);
        return getAppsButton;
    }

    public ImageView getGetInfoImage() {
        Logger.debug(TAG, "getGetInfo");
        getInfoImage = (ImageView)this.findViewById(R.id.w);
        return getInfoImage;
    }

    public ImageView getGetMovieButton() {
        Logger.debug(TAG, "getGetMovieBtn");
        getMovieButton = (ImageView)this.findViewById(R.id.x);
        return getMovieButton;
    }

    public ImageView getGetMyPageButton() {
        Logger.debug(TAG, "getGetMyPageBtn");
        getMyPageButton = (ImageView)this.findViewById(R.id.y);
        return getMyPageButton;
    }

    public ImageView getGetTopButton() {
        Logger.debug(TAG, "getGetTopBtn");
        getTopButton = (ImageView)this.findViewById(R.id.z);
        return getTopButton;
    }

    public ImageView getGoogleButton() {
        Logger.debug(TAG, "getGoogleButton");
        googleButton = (ImageView)this.findViewById(R.id.q);
        return googleButton;
    }

    // 認証コードはログに出力しない
    private static String maskSecret(String value) {
        return TextUtils.isEmpty(value) ? "" : "****";
    }
}
