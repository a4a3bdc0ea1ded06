/*
 * Reports launch, tutorial, level, registration and purchase events to Adjust, the Facebook
 * app-events logger and Firebase Analytics, and drives the Tapjoy offerwall. create() must run
 * first: it stores the activity, loads settings, creates the Facebook logger when an app id is set
 * and enables Adjust when a token is set. viewOfferWall connects to Tapjoy when needed, after
 * which connectListener sets the user id and requests the offerwall placement. placementListener
 * keeps that placement current, so a later viewOfferWall call can show ready content.
 * showAgeRestrictionDialog asks the consent-age question before opening the offerwall.
 */
package R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.activity.SgpMovieActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSetUserIDListener;
import com.tapjoy.TJStatus;
import com.tapjoy.Tapjoy;

import app.common.ResourceHelper;
import app.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.Hashtable;
import java.util.Locale;

/**
 * オファーウォールトラッカー.
 */
public class OfferwallTracker {

    private static final String TAG = "OfferwallTracker";
    /**
     * Set by create(); most methods dereference it without a null check, so create() must be
     * called before them.
     */
    private SgpBaseActivity activity = null;

    /**
     * Turned on by create() only when ADJUST_APP_TOKEN is non-empty; every Adjust send in this
     * class is skipped while it is false.
     */
    private boolean adjustEnabled = false;
    /**
     * Once-per-instance guard: set only after the launch event is actually tracked, so later
     * sendAdjustLaunchEvent calls do nothing.
     */
    private boolean adjustLaunchSent = false;
    /**
     * Same once-per-instance guard for the tutorial-clear event, set only after that event is
     * tracked.
     */
    private boolean adjustTutorialSent = false;

    /**
     * Created from a non-empty FACEBOOK_APPID, either in create() or on demand in the two Facebook
     * send methods; Facebook events are skipped while it is null.
     */
    private AppEventsLogger facebookLogger = null;

    /**
     * Loaded from the activity on first need; trackPurchase and trackPurchaseError replace it with
     * the helper they are given, which then applies to every later call.
     */
    private ResourceHelper settings;
    /**
     * Current offerwall placement; replaced on connect success, when content becomes ready and
     * when viewOfferWall finds none.
     */
    private TJPlacement offerwallPlacement = null;

    /**
     * Copied from the activity's test mode in create(); gates the Firebase purchase and
     * purchase_error events.
     */
    private boolean crashlyticsEnabled = false;
    /**
     * User id for Tapjoy; overwritten by setUserId, connectTapjoy and both purchase trackers, and
     * filled from the application in viewOfferWall when still null.
     */
    private String authCode;

    /**
     * Receives the result of Tapjoy.connect issued by connectTapjoy; on success it configures the
     * SDK and starts loading the offerwall so a later viewOfferWall call can show it.
     */
    private TJConnectListener connectListener = new TJConnectListener() {

        @Override
        public void onConnectFailure(int errorCode, String errorMessage) {
            Logger.error(TAG, String.format("Tapjoy connect failed!%d:%s", errorCode, errorMessage));
        }

        @Override
        public void onConnectSuccess() {
            // Tapjoy接続成功時の処理
            if (settings == null) {
                settings = activity.getSettings();
            }

            // Debug mode follows the same isSvnoUnset() test that connectTapjoy uses for its
            // logging and user-id flags: it is on when that returns false.
            Tapjoy.setDebugEnabled(!settings.isSvnoUnset());
            // The user id here comes from the application, not from the authCode field.
            String id = ((SgpApplication) activity.getApplication()).getAuthCode();
            Logger.debug(TAG, "Tapjoy onConnectSuccess setUserID = " + id + " isRelease " + settings.isSvnoUnset());
            Tapjoy.setUserID(id, new TJSetUserIDListener() {
                @Override
                public void onSetUserIDSuccess() {
                    // 登録ユーザーID設定成功時の処理
                    Logger.info(TAG, "Tapjoy.onSetUserIDSuccess");
                }

                @Override
                public void onSetUserIDFailure(int errorCode, String errorMsg) {
                    // 登録ユーザーID設定失敗時の処理
                    Logger.warn(TAG, String.format("Tapjoy.onSetUserIDFailure %d:%s", errorCode, errorMsg));
                }
            });
            Tapjoy.optOutAdvertisingID(activity, true);

            // Failures creating or requesting the placement are only logged; viewOfferWall creates
            // or re-requests it on its next call.
            try {
                offerwallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
                offerwallPlacement.requestContent();
                Logger.info(TAG, "Tapjoy to requestContent");
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    };

    /**
     * Shared by every placement this class creates; it keeps offerwallPlacement pointing at the
     * placement whose content became ready.
     */
    private TJPlacementListener placementListener = new TJPlacementListener() {

        @Override
        public void onContentReady(TJPlacement tjplacement) {
            offerwallPlacement = tjplacement;
            Logger.info(TAG, "onContentReady tjplacement.getName(): " + tjplacement.getName());
        }

        @Override
        public void onContentShow(TJPlacement tjplacement) {
            Logger.info(TAG, "onContentShow");
            // Requests the next content as soon as the current one is shown, so the following
            // viewOfferWall call can find content ready.
            offerwallPlacement.requestContent();
            Logger.info(TAG, "to requestContent");
        }

        @Override
        public void onContentDismiss(TJPlacement tjplacement) {
            Logger.info(TAG, "onContentDismiss = " + tjplacement.getName());
            // Clears the webview activity's showing flag once the offerwall closes; other activity
            // types are left alone.
            if (activity instanceof SgpWebviewActivity) {
                ((SgpWebviewActivity) activity).isTapjoyShow = false;
                Logger.info(TAG, "onContentDismiss isTapjoyShow false");
            }
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjplacement, TJActionRequest request, String productId) {
            Logger.debug(TAG, "Tapjoy onPurchaseRequest");
        }

        @Override
        public void onRewardRequest(TJPlacement tjplacement, TJActionRequest request, String itemId, int quantity) {
            // Reward and purchase requests are only logged; nothing is granted here.
            Logger.info(TAG, "onRewardRequest");
        }

        @Override
        public void onRequestSuccess(TJPlacement placement) {
            Logger.info(TAG, "onRequestSuccess");
        }

        @Override
        public void onRequestFailure(TJPlacement tjplacement, TJError error) {
            Logger.info(TAG, "onRequestFailure error: " + error.message);
        }

        @Override
        public void onClick(TJPlacement tjplacement) {
            Logger.info(TAG, "onClick tjplacement.getName(): " + tjplacement.getName());
        }
    };

    /**
     * Reports whether the marker file exists in the app's files directory. saveConsentAge creates
     * it for either answer, and showAgeRestrictionDialog skips the question while it exists.
     */
    private boolean isBelowConsentAge() {
        File consentFile = new File(
                activity.getApplicationContext().getFilesDir(), "TapjoyBelowConsentAge");
        return consentFile.exists();
    }

    /**
     * Writes the answer as the text true or false, replacing any earlier content. On an I/O
     * failure the error is logged and no file is left, so the question is asked again next time.
     */
    private void saveConsentAge(Boolean belowConsentAge) {
        FileOutputStream fos;
        try {
            File consentFile = new File(
                    activity.getApplicationContext().getFilesDir(),
                    "TapjoyBelowConsentAge");
            fos = new FileOutputStream(consentFile);
            fos.write(belowConsentAge.toString().getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            Logger.logException(e, TAG, e.toString());
            Logger.logStackTrace(TAG, e.getMessage());
        } catch (IOException e) {
            Logger.logException(e, TAG, e.toString());
            Logger.logStackTrace(TAG, e.getMessage());
        }
    }

    /**
     * Adjust独自イベント送信.
     *
     * @param eventId    イベントID
     * @param authCode 　auth_code
     */
    public void sendAdjustEvent(String eventId, String authCode) {
        Logger.debug(TAG, "AdjustSendEvent = " + eventId + " authCode " + authCode + " isAdjust " + adjustEnabled);
        // Nothing is sent when Adjust is disabled or the event id is empty; an empty authCode just
        // leaves out the auth_code callback parameter.
        if (adjustEnabled && !TextUtils.isEmpty(eventId)) {
            AdjustEvent adjustEvent = new AdjustEvent(eventId);
            if (!TextUtils.isEmpty(authCode)) {
                adjustEvent.addCallbackParameter("auth_code", authCode);
            }
            Adjust.trackEvent(adjustEvent);
            Logger.warn(TAG, "AdjustSendEvent send");
        }
    }

    /**
     * launchEvent送信.
     */
    public void sendAdjustLaunchEvent(String authCode) {
        Logger.debug(TAG, "AdjustSendLaunchEvent isAdjust = " + adjustEnabled + " isAdjustLaunch = " + adjustLaunchSent + " authCode " + authCode);
        // The event token is read from the ADJUST_LAUNCH setting. If that setting is empty,
        // nothing is sent and the guard stays false, so a later call can still send.
        if (adjustEnabled && !adjustLaunchSent) {
            String launchId = activity.getSettings().getStringByName("ADJUST_LAUNCH");
            if (!TextUtils.isEmpty(launchId)) {
                AdjustEvent adjustEvent = new AdjustEvent(launchId);
                if (!TextUtils.isEmpty(authCode)) {
                    adjustEvent.addCallbackParameter("auth_code", authCode);
                }
                Adjust.trackEvent(adjustEvent);
                adjustLaunchSent = true;
                Logger.debug(TAG, "AdjustSendLaunchEvent send");
            }
        }
    }

    /**
     * TUTORIAL CLEAR
     */
    public void sendAdjustTutorialClear(String authCode) {
        Logger.debug(TAG, "ADJUST_TUTORIAL_CLEAR isAdjust " + adjustEnabled + " isAdjustTutorialSend " + adjustTutorialSent);
        if (adjustEnabled && !adjustTutorialSent) {
            // Token comes from ADJUST_TUTORIAL_CLEAR; as with the launch event, an empty token
            // sends nothing and leaves the guard unset.
            String tutorialId = activity.getSettings().getStringByName("ADJUST_TUTORIAL_CLEAR");
            Logger.debug(TAG, "tutorialID = " + tutorialId + " authCode " + authCode);
            if (!TextUtils.isEmpty(tutorialId)) {
                AdjustEvent adjustEvent = new AdjustEvent(tutorialId);
                adjustEvent.addCallbackParameter("auth_code", authCode);
                Adjust.trackEvent(adjustEvent);
                adjustTutorialSent = true;
                Logger.warn(TAG, "AdjustSendTutorialEndEvent send");
            }
        }
    }

    /**
     * EVENT_NAME_ACHIEVED_LEVEL送信
     */
    public void sendAchievedLevel(String eventValue) {
        // Creates the logger on demand from the activity when a FACEBOOK_APPID is configured and
        // create() has not already made one; eventValue is sent as the fb_level parameter.
        if (!TextUtils.isEmpty(activity.getSettings().getStringByName("FACEBOOK_APPID")) && null == facebookLogger) {
            facebookLogger = AppEventsLogger.newLogger(activity);
        }
        if (null != facebookLogger) {
            Logger.info(TAG, "send EVENT_NAME_ACHIEVED_LEVEL eventValue = " + eventValue);
            final Bundle levelParams = new Bundle();
            levelParams.putString("fb_level", eventValue);
            facebookLogger.logEvent("fb_mobile_level_achieved", levelParams);
        }
    }

    /**
     * チュートリアル終了.
     */
    public void sendFacebookTutorialEnd() {
        Logger.debug(TAG, "FacebookSendTutorialEndEvent");
        // Same on-demand logger setup as sendAchievedLevel, but the app id is read through the
        // cached settings field; the completion is logged with a value of 1.0.
        if (!TextUtils.isEmpty(settings.getStringByName("FACEBOOK_APPID")) && null == facebookLogger) {
            facebookLogger = AppEventsLogger.newLogger(activity);
        }
        if (null != facebookLogger) {
            facebookLogger.logEvent("fb_mobile_tutorial_completion", 1.0);
            Logger.debug(TAG, "AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL");

        }
    }

    /**
     * Only stores the id; nothing reaches Tapjoy until connectTapjoy or viewOfferWall runs.
     */
    public void setUserId(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Tapjoyコネクト.
     */
    public void connectTapjoy(Context applicationContext, String tapjoyKey, String authCode) {
        // Tapjoyコネクト処理
        Logger.info(TAG, "connectTapjoy tapjoyKey = " + tapjoyKey + " authCode = " + authCode);
        if (null == settings) {
            Logger.info(TAG, "connectTapjoy null == mRes");
            settings = activity.getSettings();
        }

        this.authCode = authCode;
        // With an empty key or no network the method returns without contacting Tapjoy, though the
        // authCode has already been stored.
        if (!TextUtils.isEmpty(tapjoyKey) && SgpNetworkUtils.isConnected(applicationContext)) {
            try {
                // A first connection sends the flags and reports through connectListener; when
                // already connected, only the Tapjoy user id is updated.
                if (!Tapjoy.isConnected()) {
                    final Hashtable<String, String> connectFlags = new Hashtable<String, String>();
                    connectFlags.put("TJC_OPTION_ALLOW_LEGACY_ID_FALLBACK", "true");

                    // Logging and the user-id option are added only when isSvnoUnset() is false;
                    // otherwise the user id is set later in connectListener.
                    if (!settings.isSvnoUnset()) {
                        // ログ出力は有効
                        connectFlags.put("TJC_OPTION_ENABLE_LOGGING", "true");
                        Logger.info(TAG, "connectTapjoy ENABLE_LOGGING true *****");
                        //ユーザID
                        connectFlags.put("TJC_OPTION_USER_ID", this.authCode);
                        Logger.info(TAG, String.format("connectTapjoy USER_ID %s *****", this.authCode));
                    }
                    Logger.info(TAG, "***** Tapjoy connect実行 *****");
                    Tapjoy.connect(applicationContext, tapjoyKey, connectFlags, connectListener);
                } else {
                    Logger.warn(TAG, "***** Tapjoy isConnected setUserId = " + authCode);
                    // Tapjoy.setUserID
                    Tapjoy.setUserID(authCode, new TJSetUserIDListener() {

                        @Override
                        public void onSetUserIDSuccess() {
                            // 登録ユーザーID設定成功時の処理
                            Logger.info(TAG, "Tapjoy.onSetUserIDSuccess");
                        }

                        @Override
                        public void onSetUserIDFailure(int errorCode, String errorMsg) {
                            // 登録ユーザーID設定失敗時の処理
                            Logger.warn(TAG, String.format("Tapjoy.onSetUserIDFailure %d:%s", errorCode, errorMsg));
                        }
                    });
                }
            } catch (Exception e) {
                // SDK exceptions are logged and not rethrown, so callers never see a connect
                // failure.
                Logger.error(TAG, "connectTapjoy " + e.getMessage());
            }
        }
    }

    /**
     * Binds the activity that the other methods rely on and decides from the settings which
     * trackers are active; calling it again rebinds the activity but keeps cached settings.
     */
    public void create(SgpBaseActivity activity) {
        Logger.info(TAG, "Create");
        this.activity = activity;
        final Context appContext = activity.getApplicationContext();
        if (null == settings) {
            settings = this.activity.getSettings();
        }

        // クラッシュチェック機能
        crashlyticsEnabled = this.activity.isTestMode();
        String facebookAppId = settings.getStringByName("FACEBOOK_APPID");

        if (!TextUtils.isEmpty(facebookAppId)) {
            Logger.debug(TAG, "create FACEBOOK_APPID facebookAppId " + facebookAppId);
            // Built from the application context here, whereas the on-demand paths in the send
            // methods use the activity.
            facebookLogger = AppEventsLogger.newLogger(appContext);
        }
        String adjustToken = settings.getStringByName("ADJUST_APP_TOKEN");
        if (!TextUtils.isEmpty(adjustToken)) {
            Logger.debug(TAG, "isAdjust true ajustToken " + adjustToken);
            // Only the token's presence is checked; the token value itself is not passed to Adjust
            // in this class.
            adjustEnabled = true;
        }
    }

    /**
     * finishedPurchase.
     */
    public void trackPurchase(ResourceHelper resourceHelper, String authCode, String sku, int amount) {
        Logger.debug(TAG, "finishedPurchase  authCode " + authCode + " sku = " + sku + " price " + amount);
        // A null authCode or sku drops the purchase for all trackers, while empty strings still
        // pass.
        if (authCode == null || sku == null) {
            return;
        }

        this.authCode = authCode;
        settings = resourceHelper;
        if (null != facebookLogger) {
            try {
                // The amount is logged as a yen purchase, so 480 becomes BigDecimal 480 in JPY.
                // Each tracker has its own catch, so one failing does not stop the others.
                facebookLogger.logPurchase(
                        BigDecimal.valueOf(amount),
                        Currency.getInstance(Locale.JAPAN));
            } catch (Exception e) {
            }
        }

        if (adjustEnabled) {
            try {
                // Uses the ADJUST_CUSTOM_EVENT_TOKEN setting and attaches the same amount as JPY
                // revenue, so 480 becomes 480.0.
                String eventId = settings.getStringByName("ADJUST_CUSTOM_EVENT_TOKEN");
                AdjustEvent adjustEvent = new AdjustEvent(eventId);
                adjustEvent.addCallbackParameter("auth_code", authCode);
                adjustEvent.setRevenue(amount, "JPY");
                Adjust.trackEvent(adjustEvent);
                Logger.debug(TAG, "finishedPurchase Adjust eventId = " + eventId);
            } catch (Exception e) {
            }
        }

        // Crashlytics Analytics
        if (crashlyticsEnabled) {
            // The Firebase purchase event is sent only in test mode. It carries one item bundle
            // named by the sku, the JPY currency code and the amount as a double value.
            try {
                Logger.warn(TAG, "Crashlytics logPurchase  " + sku + " price = " + amount);
                FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this.activity);
                Bundle item = new Bundle();
                item.putString("item_name", sku);
                Bundle params = new Bundle();
                params.putString("affiliation", "Google Store");
                params.putString("currency", Currency.getInstance("JPY").toString());
                params.putParcelableArray("items", new Bundle[]{item});
                params.putDouble("value", amount);

                fa.logEvent("purchase", params);
            } catch (Exception e) {
            }
        }
    }

    /**
     * trackNewUser
     */
    public void trackNewUser(SgpWebviewActivity activity, String authCode) {
        // Uses the given activity's settings for the Adjust token; the toast appears only when
        // logging is enabled.
        sendNewUserEvent(activity.getSettings(), authCode);

        if (Logger.isLoggingEnabled()) {
            Toast.makeText(activity, "LTV Call NewUser", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * openAfterInstall.
     */
    public void openAfterInstall(Activity receiver, Intent intent) {
        // The incoming intent is ignored and replaced. The opening movie comes first only when the
        // application can create a new id and OPENING_MOVIE is configured; otherwise the webview
        // screen opens. The start goes through the activity bound by create(), not receiver.
        Logger.debug(TAG, "installed " + receiver.getLocalClassName());
        final SgpApplication application = SgpApplication.getInstance(receiver);
        final AppConfig appConfig = AppConfig.getInstance(receiver);
        final String openingMovie = appConfig.getString("OPENING_MOVIE");

        if (application.canCreateNewId() && !TextUtils.isEmpty(openingMovie)) {
            intent = new Intent(activity.getApplication(), SgpMovieActivity.class);
        } else {
            intent = new Intent(activity.getApplication(), SgpWebviewActivity.class);
        }
        // CLEAR_TOP closes any activities above an existing instance of the target; NEW_TASK
        // allows starting it from the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * purchaseError
     */
    public void trackPurchaseError(ResourceHelper resourceHelper, String authCode, String sku, int amount) {
        Logger.debug(TAG, "purchaseError authCode " + authCode + " sku = " + sku + " price " + amount);
        // Same null check as trackPurchase; only Firebase is notified, and only in test mode,
        // under the event name purchase_error.
        if (authCode == null || sku == null) {
            return;
        }

        this.authCode = authCode;
        settings = resourceHelper;

        // Crashlytics
        if (crashlyticsEnabled) {
            try {
                Logger.warn(TAG, "Crashlytics logPurchase  " + sku + " price = " + amount);
                FirebaseAnalytics fa = FirebaseAnalytics.getInstance(activity);
                Bundle item = new Bundle();
                item.putString("item_name", sku);
                Bundle params = new Bundle();
                params.putString("affiliation", "Google Store");
                params.putString("currency", Currency.getInstance("JPY").toString());
                params.putParcelableArray("items", new Bundle[]{item});
                params.putDouble("value", amount);

                fa.logEvent("purchase_error", params);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Facebook and Adjust are tried independently, each with its own catch, so one failing still
     * lets the other send. The Adjust token comes from ADJUST_NEWUSER_EVENT_TOKEN in the given
     * helper, not the cached settings.
     */
    public void sendNewUserEvent(ResourceHelper resourceHelper, String authCode) {
        Logger.debug(TAG, "sendEventNewUser authCode " + authCode);
        if (null != facebookLogger) {
            try {
                facebookLogger.logEvent("fb_mobile_complete_registration");
                Logger.debug(TAG, "sendEventNewUser EVENT_NAME_COMPLETED_REGISTRATION");
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        if (adjustEnabled) {
            try {
                String eventId = resourceHelper.getStringByName("ADJUST_NEWUSER_EVENT_TOKEN");
                AdjustEvent adjustEvent = new AdjustEvent(eventId);
                if (!TextUtils.isEmpty(authCode)) {
                    adjustEvent.addCallbackParameter("auth_code", authCode);
                }
                Adjust.trackEvent(adjustEvent);
                Logger.debug(TAG, "sendEventNewUser Adjust");
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    public void startTapjoy(Activity activity) {
        Logger.debug(TAG, "start");
        // キーの取得のみ（結果は未使用）
        TextUtils.isEmpty(this.activity.getPrefs().getString("TAPJOY_SDK_KEY"));
    }

    public void stopTapjoy(Activity activity) {
        Logger.debug(TAG, "stop");
        // キーの取得のみ（結果は未使用）
        TextUtils.isEmpty(this.activity.getPrefs().getString("TAPJOY_SDK_KEY"));
    }

    /**
     * Asks the question only while the marker file is missing. Either button records the answer
     * both in the file and in Tapjoy's privacy policy before opening the offerwall, and later
     * calls go straight to viewOfferWall.
     */
    public void showAgeRestrictionDialog(Activity activity) {
        if (!isBelowConsentAge()) {
            StringBuilder dialogMessage = new StringBuilder();
            dialogMessage
                    .append("Some ads are age-restricted, for the purpose of showing age-appropriate ads; are you considered an adult in your country or region?")
                    .append("<p><small>")
                    .append("We receive and collect information about your device and the campaign content you access through our services")
                    .append(", and we use this information to reward you for campaign engagement.")
                    .append("</small></p>");

            TextView view = new TextView(activity);
            // The message is HTML so its second part renders as a smaller paragraph.
            view.setText(Html.fromHtml(dialogMessage.toString()));

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle("Age-Restricted Ads");
            dialogBuilder.setView(view);
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Yes means adult, so the stored and reported below-consent-age value is
                    // false.
                    saveConsentAge(false);
                    Tapjoy.getPrivacyPolicy().setBelowConsentAge(TJStatus.FALSE);
                    viewOfferWall();
                }
            });
            dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // No means not an adult, so the below-consent-age value is true.
                    saveConsentAge(true);
                    Tapjoy.getPrivacyPolicy().setBelowConsentAge(TJStatus.TRUE);
                    viewOfferWall();
                }
            });
            dialogBuilder.show();
        } else {
            viewOfferWall();
        }
    }

    /**
     * When not connected, it connects and lets connectListener load the placement. When connected
     * with a placement, it shows content only if it is both available and ready, else requests
     * again. When connected without a placement, it creates one and requests content. A first call
     * therefore usually loads content and a later call shows it.
     */
    public void viewOfferWall() {
        if (null == settings) {
            settings = activity.getSettings();
        }
        // Tapjoyコネクト処理　既にコネクトされているか確認
        String tjSdkKey = settings.getStringByName("TAPJOY_SDK_KEY");
        Logger.info(TAG, "viewOfferWall tjSdkKey " + tjSdkKey);
        // With no TAPJOY_SDK_KEY setting the call does nothing.
        if (!TextUtils.isEmpty(tjSdkKey)) {
            if (!Tapjoy.isConnected()) {
                // Falls back to the application's auth code when no id has been stored yet.
                if (null == authCode) {
                    authCode = ((SgpApplication) activity.getApplication()).getAuthCode();
                    Logger.error(TAG, "Tapjoy resumeConnectListener onConnectSuccess mAuthCode " + authCode);
                }
                connectTapjoy(activity.getApplicationContext(), tjSdkKey, authCode);
                Logger.debug(TAG, "viewOfferWall to connectTapjoy");
            } else if (offerwallPlacement != null) {
                if (offerwallPlacement.isContentAvailable()) {
                    Logger.info(TAG, "isContentAvailable");

                    if (offerwallPlacement.isContentReady()) {
                        Logger.info(TAG, "isContentReady to showContent");
                        offerwallPlacement.showContent();
                    } else {
                        Logger.debug(TAG, "not isContentAvailable to requestContent");
                        offerwallPlacement.requestContent();
                    }
                } else {
                    Logger.info(TAG, "not isContentAvailable to requestContent");
                    offerwallPlacement.requestContent();
                }
            } else {
                offerwallPlacement = Tapjoy.getPlacement("offerwall", placementListener);
                offerwallPlacement.requestContent();
                Logger.debug(TAG, "viewOfferWall requestContent");
            }
        }
    }

}
