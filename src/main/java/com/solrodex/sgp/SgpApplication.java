/*
 * Holds the process-wide session state for the app (current activity, scene, web view, terminal
 * ID, auth code, Google and Facebook IDs, extras, purchase in progress), and activities reach it
 * through getInstance. onCreate builds AppConfig, switches logging, starts Facebook app events and
 * Audience Network, starts Adjust when a token is configured, and registers lifecycle callbacks.
 * Identifier setters write changes through SgpUtility into the app-area record file, while
 * getTermId and getAuthCode read the DeviceUser first, so setDeviceUser or getOrCreateDeviceUser
 * must run before them or they show a dialog or kill the process. saveState and restoreState move
 * the identity fields out to a one-slot snapshot and back.
 */
package com.solrodex.sgp;

import R.AppConfig;
import R.DeviceUser;
import R.OfferwallTracker;

import app.common.ResourceHelper;
import app.common.SoundManager;
import app.log.Logger;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.billing.SkuDetails;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

public class SgpApplication extends MultiDexApplication {
	private static final String TAG = SgpApplication.class.getSimpleName();

	/** アクティビティ */
	private Activity    activity   = null;
	/** 設定 */
	private AppConfig   config     = null;
	/** シーン */
	private String      scene      = null;
	/** ウェブビュー */
	private WebView     webView    = null;
	/** 端末のID */
	private String      termId     = null;
	/** 外部連携キー */
	private String      authCode   = null;
	/** 招待コード */
	private String      invitationCode = null;
	/** ゴールドID(Android) */
	private String      googleId   = null;
	/** ゴールドID(Facebook) */
	private String      facebookId = null;
	/** 招待URLステータス */
	private int         status     = 0;
	/** アプリ終了中 */
	private boolean     exiting    = false;
	/** 追加情報 */
	private HashMap     extras     = null;
	/** オファーウォールトラッカー */
	private OfferwallTracker offerwallTracker = null;
	/** インテント */
	private Intent intent = null;
	/** リソース */
	private ResourceHelper settings;
	/** 一時保存 */
	private HashMap savedState = null;
	/** 購入中商品情報 */
	private SkuDetails buyingSku = null;
	/** SoundManager */
	private SoundManager soundManager = null;

	/**
	 * コンストラクタ
	 */
    public SgpApplication() {
    }

	/**
	 * Any failure of the cast, such as a context whose application is another class or a null
	 * context, is caught, and the method returns null.
	 */
	public static synchronized SgpApplication getInstance(Context context) {
		try {
			return (SgpApplication)context.getApplicationContext();
		} catch (Exception e) {
			return null;
		}
	}
    
	public OfferwallTracker getOfferwallTracker() {
		return offerwallTracker;
	}
	

	/**
	 * セッションマネージャーの初期化と起動
	 */
	public void initOfferwallTracker(SgpBaseActivity sgpBaseActivity) {
		// Each call builds a fresh tracker and replaces the previous one; getOfferwallTracker
		// returns null until this has run once.
		this.offerwallTracker = new OfferwallTracker();
		this.offerwallTracker.create(sgpBaseActivity);
	}

	/**
	 * 管理情報を設定
	 *
	 * @param [IN]newAuthCode   外部連携キー
	 * @param [IN]newGoogleId   ゴールドID(Android)
	 * @param [IN]newFacebookId ゴールドID(Facebook)
	 */
	public void updateAuthIds(String newAuthCode, String newGoogleId, String newFacebookId) {
		// A null or blank auth code is ignored, so the stored IDs never go back to empty through
		// this method.
		if ((newAuthCode == null) || (newAuthCode.trim().length() == 0)) {
			return;
		}

		// 既存の認証情報と同じか否かをチェック
		if ((authCode == null) || (authCode.compareTo(newAuthCode) != 0)) {
			authCode   = newAuthCode;
			googleId   = newGoogleId;
			facebookId = newFacebookId;
		} else {
			// With the same auth code, an incoming ID replaces the stored one only when it is
			// non-empty and different. For example, stored Google ID "g1" with incoming "" is
			// kept, and if the Facebook ID also matches, modify stays false and nothing is
			// written.
			boolean modify = false;

			// googleIdチェック
			if ((googleId == null) || (googleId.length() == 0)) {
				if ((newGoogleId != null) && (newGoogleId.length() > 0)) {
					googleId = newGoogleId;
					modify   = true;
				}
			} else if ((newGoogleId != null) && (newGoogleId.length() > 0) && (googleId.compareTo(newGoogleId) != 0)) {
				googleId = newGoogleId;
				modify   = true;
			}

			// facebookIdチェック
			if ((facebookId == null) || (facebookId.length() == 0)) {
				if ((newFacebookId != null) && (newFacebookId.length() > 0)) {
					facebookId = newFacebookId;
					modify     = true;
				}
			} else if ((newFacebookId != null) && (newFacebookId.length() > 0) && (facebookId.compareTo(newFacebookId) != 0)) {
				facebookId = newFacebookId;
				modify     = true;
			}

			if (!modify) {
				return;
			}
		}
		// Null IDs become "" in memory after any accepted update, so getGoogleId-style reads see
		// "" rather than null.
		if (googleId == null) {
			googleId = "";
		}
		if (facebookId == null) {
			facebookId = "";
		}
		// Save errors are swallowed, such as a non-alphanumeric auth code or an app-area file with
		// no terminal line, so memory can hold values the file does not.
		try {
			Logger.debug(TAG, "setAuthCode:"+"set:"+authCode+" gid:"+ googleId + " fid:"+ facebookId);
			SgpUtility.saveAuthRecord(this, authCode,  this.googleId, this.facebookId);
		} catch (Exception e) {
		}
	}

	/**
	 * 購入商品詳細情報の設定
	 * @param sku
	 */
	public void setBuyingSku(SkuDetails sku) {
		buyingSku = sku;
	}

	/**
	 * アクティビティ
	 *
	 * @param [IN]activity アクティビティ
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 補助情報の設定
	 *
	 * @param [IN]key   キー
	 * @param [IN]value 値
	 */
	public void putExtra(String key, Object value) {
		// The map is created lazily, and a null value removes the key, so getExtra returns null
		// both for a missing key and for a removed one.
		if (extras == null) {
			extras = new HashMap();
		}
		if (value == null) {
			extras.remove(key);
		} else {
			extras.put(key, value);
		}
	}

	/** デバイスユーザー */
	private DeviceUser deviceUser;

	public void setDeviceUser(DeviceUser deviceUser) {
		this.deviceUser = deviceUser;
	}

	/**
	 * ゴールドIDを設定
	 * @param [IN]newFacebookId ゴールドID(Facebook)
	 */
	public void setFacebookId(String newFacebookId) {
		// Unlike setGoogleId, this accepts null or blank values and writes nothing to the record
		// file.
		facebookId = newFacebookId;
	}

	/**
	 * ゴールドIDを設定
	 *
	 * @param [IN]newGoogleId ゴールドID(Android)
	 */
	public void setGoogleId(String newGoogleId) {
		// Blank and unchanged values return early without a write. When authCode is still null,
		// saveAuthRecord rejects it and the failure is swallowed, so only the in-memory ID
		// changes.
		if ((newGoogleId == null) || (newGoogleId.trim().length() == 0)) {
			return;
		}

		// 既存のゴールドIDと同じか否かをチェック
		if ((googleId != null) && (googleId.compareTo(newGoogleId) == 0)) {
			return;
		}
		googleId = newGoogleId;

		try {
			SgpUtility.saveAuthRecord(this, authCode, googleId, facebookId);
		} catch (Exception e) {
		}
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * 招待コードをセット
	 *
	 * @param [IN]invitationCode 招待コード
	 */
	public void setInvitationCode(String invitationCode) {
		this.invitationCode = invitationCode;
	}

	/**
	 * シーンを設定
	 *
	 * @param [IN]newScene シーン
	 */
	public void setScene(String newScene) {
		scene = newScene;
	}

	/**
	 * アプリを終了中にする
	 */
	public void setExiting() {
		exiting = true;
	}

	/**
	 * 外部アプリのステータス
	 *
	 * @param [IN]newStatus ステータス
	 */
	public void setStatus(int newStatus) {
		status = newStatus;
	}

	/**
	 * 端末IDを設定
	 *
	 * @param [IN]newTermId 端末ID
	 */
	public void setTermId(String newTermId) {
		// Blank and unchanged IDs return early; saveTermId throws on non-alphanumeric input, and
		// that is swallowed after termId has already changed in memory.
		if ((newTermId == null) || (newTermId.trim().length() == 0)) {
			return;
		}

		// 既存の端末IDと同じか否かをチェック
		if ((termId != null) && (termId.compareTo(newTermId) == 0)) {
			return;
		}
		termId = newTermId;
		try {
			SgpUtility.saveTermId(this, termId);
		} catch (Exception e) {
		}
	}

	/**
	 * ウェブビュー
	 *
	 * @param [IN]webView ウェブビュー
	 */
	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	/**
	 * ダイアログを表示
	 */
	public void showAlertDialog() {
		// Needs setActivity to have run; otherwise it only logs. The dialog carries just a
		// message, and every call is also reported through Logger.logException.
		if (activity == null) {
			Logger.logException(new Exception("Activity is null"), TAG, "Activity is null.");
			return;
		}
		AlertDialog.Builder	builder = new AlertDialog.Builder(activity);
		builder.setMessage("Please close the app.");
		builder.create().show();

		String showAlertDialog = "showAlertDialog is called";
		Logger.logException(new Exception(showAlertDialog), TAG, showAlertDialog);

	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Installing MultiDex here, before onCreate, lets classes from secondary dex files load
		// during the rest of startup.
		MultiDex.install(this);
	}

	public void createAdjust() {
		// The token is read again through ResourceHelper, separately from the AppConfig check in
		// onCreate; an empty value skips Adjust entirely.
		String adjustToken = getSettings().getStringByName("ADJUST_APP_TOKEN");
		Logger.info(TAG, "adjustCreate AdjustToken = " + adjustToken);
		if (!TextUtils.isEmpty(adjustToken)) {
			try {
				// isSvnoUnset selects the production environment; otherwise the sandbox is used.
				boolean isRelease = getSettings().isSvnoUnset();
				String env = (isRelease) ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
				boolean isDebugger = Debug.isDebuggerConnected();
				Logger.debug(TAG, "Adjust isDebugger = " + isDebugger + " isRelease = " + isRelease);
				// An attached debugger gives VERBOSE; otherwise a production build gives ASSERT
				// and a sandbox build gives ERROR.
				LogLevel level = (isDebugger)
					? LogLevel.VERBOSE
					: (isRelease)
						? LogLevel.ASSERT
						: LogLevel.ERROR;
				Logger.debug(TAG, "Adjust level = " + level);
				AdjustConfig adjustConfig = new AdjustConfig(this, adjustToken, env);
				adjustConfig.setLogLevel(level);
				adjustConfig.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
					@Override
					public boolean launchReceivedDeeplink(Uri uri) {
						String message = "Adjust launchReceivedDeeplink";
						Logger.info(TAG, message);
						if (uri != null) {
							Logger.error(TAG, message + " " + uri.toString());
						} else {
							Logger.error(TAG, message + " null");
						}
						// Returning true lets the Adjust SDK go on and open the received deeplink
						// after it is logged.
						return true;
					}
				});
				Adjust.onCreate(adjustConfig);
			}catch (Exception e) {
				Logger.error(TAG, e.getMessage());
			}
		}
	}

	/**
	 * 新規IDを作成可能か判断する
	 * @return true=作成可能(認証コード未設定)、false=作成不可
	 */
	public boolean canCreateNewId() {
		// Goes through getAuthCode, so without a DeviceUser the alert dialog appears and the
		// result is true, because the returned code is "".
		String code = getAuthCode();
		Logger.debug (TAG, "canCreateNewId authCode = " + code);
		if ((code == null) || (code.length() == 0)) {
			return true;
		}
		return false;
	}

	/* 一時保存 */
	public void saveState() {
		// A snapshot is taken only when none exists, so a second saveState before clearSavedState
		// keeps the first snapshot and just clears the fields again.
		if (savedState == null) {
			savedState = new HashMap ();
			savedState.put("mScene", scene);
			// The snapshot keeps the same WebView and DeviceUser objects, not copies; saveState
			// replaces the DeviceUser below instead of changing it.
			savedState.put("mWebView", webView);
			savedState.put("mTermId", termId);
			savedState.put("mAuthCode", authCode);
			savedState.put("mInvitationCode", invitationCode);
			savedState.put("mGoogleId", googleId);
			savedState.put("mFacebookId", facebookId);
			savedState.put("mStatus", status);
			savedState.put("mBuyingSku", buyingSku);
			savedState.put("mDeviceUser", deviceUser);
		}
		// extras, intent and activity are not in the snapshot; extras gets a new empty map, and
		// restoreState brings back neither extras nor intent.
		scene      = null;
		webView    = null;
		termId     = null;
		authCode   = null;
		invitationCode = null;
		googleId   = null;
		facebookId = null;
		status     = 0;
		extras     = new HashMap();
		intent     = null;
		buyingSku  = null;
		// The snapshot keeps the device user as it was: the credentials are cleared on a copy,
		// which stands in until restoreState.
		if (deviceUser != null) {
			// If building the copy or clearAuth throws, the error is ignored and deviceUser may
			// keep its credentials.
			try {
				deviceUser = new DeviceUser(deviceUser.getAndroidId(), deviceUser.getAppId(), deviceUser.getTermId(),
						deviceUser.getAuthCode(), deviceUser.getGoogleId(), deviceUser.getFacebookId(), deviceUser.getStatus());
				deviceUser.clearAuth();
			} catch (Exception e) {
			}
		}
	}

	/* 一時保存クリア */
	public void clearSavedState() {
		savedState = null;
	}

	/**
	 * アプリケーションの終了
	 */
	protected void exitApp() {
		Logger.debug(TAG, "exitApp Process.myPid " + android.os.Process.myPid());
		// Kills the current process at once, so no further lifecycle callbacks or finally blocks
		// run after this call.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * AndroidIDのSHA-1ハッシュを取得
	 * @return ハッシュ文字列
	 */
	public String getAndroidIdHash() {
		// Without a DeviceUser, the hash is computed fresh each call; with one, its stored Android
		// ID is returned, which getOrCreateDeviceUser fills with this same hash.
		if (deviceUser == null) {
			String id = "";

			try {
				String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				byte[] data = sha1.digest(androidId.getBytes());
				// Signum 1 makes the digest a positive number, and %040x pads it to 40 lowercase
				// hex digits, so a digest whose first byte is 0x00 keeps its leading zeros. Any
				// failure returns "".
				BigInteger bi = new BigInteger(1, data);
				id = String.format("%040x", bi);
			} catch (Exception e) {
				Logger.logException(e, TAG, "getAndroidIdHash: " + e.getMessage());
			}
			return id;
		} else {
			return deviceUser.getAndroidId();
		}
	}

	/**
	 * AuthCode(DEVELOPER ID)の取得
	 * @return strCode DEVELOPER ID
	 */
	public String getAuthCode() {
		// The auth code comes from the DeviceUser, not from the authCode field that updateAuthIds
		// and loadGoogleId manage. An empty code is reported but still returned, and a missing
		// DeviceUser yields "" after the alert dialog.
		String code = "";
		if (deviceUser != null) {
			code = deviceUser.getAuthCode();
			if (TextUtils.isEmpty(code)) {
				String message = "pfAuthCode is empty";
				Logger.logException(new Exception(message), TAG, message);
			}
		} else {
			// デバイスユーザー情報が存在しなければ取得できない。
			Logger.logStackTrace(TAG, "getAuthCode DeviceUser information not initialized.");
			showAlertDialog();
		}
		return code;
	}

	/**
	 * 設定を取得
	 *
	 * @return 設定
	 */
	public AppConfig getConfig() {
		return config;
	}

	private final boolean initialized = false;

	/**
	 * 初期化完了確認
	 * @return true/false
	 */
	public boolean isCreated() {
		// Becomes true only once onCreate reaches its Adjust setup, and it never becomes false
		// again.
		return created;
	}

	/**
	 * 補助情報の取得
	 *
	 * @param [IN]key キー
	 * @return 補助情報
	 */
	public Object getExtra(String key) {
		return (extras == null) ? null : extras.get(key);
	}

	/**
	 * デバイスユーザーを取得
	 * @return デバイスユーザー
	 */
	public DeviceUser getOrCreateDeviceUser() {
		// Built lazily from the Android ID hash and the AppConfig app ID, with empty IDs and
		// status 0, so it needs onCreate to have set config. On an exception the field stays null
		// and the next call tries again.
		if (deviceUser == null) {
			try {
				deviceUser = new DeviceUser(getAndroidIdHash(), getConfig().getAppId(), "", "", "", "", 0);
			} catch (Exception e) {
				e.printStackTrace();
				deviceUser = null;
			}
		}
		return deviceUser;
	}

	/**
	 * ゴールドID(Facebook)を取得
	 *
	 * @return ゴールドID
	 */
	public String getFacebookId() {
		return facebookId;
	}

	/** 初期化完了 */
	private boolean created = false;
	/** Activity 表示・非表示回数 */
	private ActivityCounter activityCounter;

	@Override
	public void onCreate() {
		super.onCreate();

		// AppConfig is built once, and the logging switch follows its debug mode from here on.
		if (config == null) {
			config = new AppConfig(getApplicationContext());
		}
		Logger.setLoggingEnabled(config.isDebugMode());
		if (extras == null) {
			extras = new HashMap();
		}
		// Facebook app-event activation runs only when a Facebook app ID is configured, while
		// Audience Network below is always initialized.
		String fbAppId = config.getString("FACEBOOK_APPID");
		if (!TextUtils.isEmpty(fbAppId)) {
			Logger.debug(TAG, "create FACEBOOK_APPID " + fbAppId);
			AppEventsLogger.activateApp(this);
		}

		AudienceNetworkAds.initialize(this);

		// In debug mode, Audience Network integration errors crash the app so they surface during
		// development.
		if (config.isDebugMode()) {
			AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE);
		}
		boolean fabricMode = config.isFabricMode();
		Logger.warn(TAG, "isFabricMode = " + fabricMode);

		created = true;
		Logger.setCrashlyticsEnabled(true);

		// adjust取得
		String adjustToken = config.getString("ADJUST_APP_TOKEN");
		// The lifecycle logger is registered only with an Adjust token, because it forwards
		// activity pause and resume to Adjust for session tracking.
		if (!TextUtils.isEmpty(adjustToken)) {
			createAdjust();
			Logger.error(TAG, "registerActivityLifecycleCallbacks");
			registerActivityLifecycleCallbacks(new LifecycleLogger());
		}

		// The counter is registered on every start, whether or not Adjust is set up.
		activityCounter = new ActivityCounter();
		registerActivityLifecycleCallbacks(activityCounter);
	}

	/**
	 * Googleお財布IDの読み込み
	 *
	 * @return   Googleお財布ID
	 */
	public String loadGoogleId() {
		// The file is parsed only while authCode is null. For a record "A1\t\t", the tab split
		// drops trailing empty fields and gives ["A1"], so googleId becomes "" and facebookId
		// stays null.
		if (authCode == null) {
			try {
				String[] data = SgpUtility.parseAuthRecord(this);
				authCode = data[0];
				if (data.length > 1) {
					googleId = data[1];
				} else {
					googleId = null;
				}
				if (data.length > 2) {
					facebookId = data[2];
				} else {
					facebookId = null;
				}
			} catch (Exception e) {
				// On failure, authCode stays null, so the next call parses again; facebookId keeps
				// its previous value.
				authCode = null;
				googleId = null;
			}
			if (googleId == null) {
				googleId = "";
			}
		}
		return googleId;
	}

	/**
	 * OpenSocial用にオーナーID、端末ID、マーケット種別を付与
	 * @return String クエリストリング。先頭に"?"は無し。
	 */
	public String buildOpenSocialQuery(String url) {
		// Authorize用にオーナーIDを付与
		String ownerId = getAuthCode();
		// Both IDs need a DeviceUser; without one, getTermId kills the process.
		String sgpTermId = getTermId();

		StringBuffer sb = new StringBuffer();

		// URLにクエリストリングがある場合は先頭に追加
		if (url != null && url.length() > 0) {
			sb.append(url);
		}
		// オーナーIDを記載
		sb.append("opensocial_owner_id=");
		sb.append(ownerId);
		// 端末IDを記載
		sb.append("&sgp_term_id=");
		sb.append(sgpTermId);
		// マーケット種別を記載
		sb.append("&sgp_market_type=");
		sb.append("2");
		return sb.toString();
	}

	/**
	 * 招待コードの取得
	 *
	 * @return 招待コード
	 */
	public String getInvitationCode() {
		return invitationCode;
	}

	/**
	 * リソースの取得
	 *
	 * @return リソース
	 */
	public ResourceHelper getSettings() {
		// Created lazily on first use and then reused.
		if (settings == null) {
			settings = new ResourceHelper(this);
		}
		return settings;
	}

	/**
	 * シーンを取得
	 *
	 * @return シーン
	 */
	public String getScene() {
		return scene;
	}

	/**
	 * セッション情報を取得
	 *
	 * @return セッション
	 */
	public SoundManager getSoundManager(SgpBaseActivity sgpBaseActivity) {
		// The first caller's activity is used to build the single SoundManager, and activities
		// passed in later calls are ignored.
		if (soundManager == null) {
			soundManager = new SoundManager (sgpBaseActivity);
		}
		return soundManager;
	}

	/**
	 * 外部アプリのステータスを取得
	 *
	 * @return ステータス
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * 端末IDを取得
	 *
	 * @return 端末ID
	 */
	public String getTermId() {
		// The DeviceUser's terminal ID wins when it is non-empty; otherwise the ID from the record
		// file is used, read once and cached in termId. For example, a DeviceUser ID "" with the
		// file's first line "ABC123" returns "ABC123", and if both are empty the result is "".
		String terminalId = "";
		if (deviceUser != null) {
			terminalId = deviceUser.getTermId();
			if (termId == null) {
				try {
					termId = SgpUtility.readTermId(this);
				} catch (Exception e) {
					termId = null;
				}
				if (termId == null) {
					termId = "";
				}
			}

			if (TextUtils.isEmpty(terminalId) && !TextUtils.isEmpty(termId)) {
				return termId;
			}
		} else {
			// A missing DeviceUser is treated as fatal here, and exitApp kills the process.
			Logger.logStackTrace(TAG, "getTermId DeviceUser information not initialized.");
			exitApp();
		}
		return terminalId;
	}

	/**
	 * ウェブビューを取得
	 *
	 * @return ウェブビュー
	 */
	public WebView getWebView() {
		return webView;
	}

	/**
	 * アプリがアクティブか否かを取得
	 *
	 * @return true:アクティブ
	 */
	public boolean isActive() {
		// Once setExiting has run, this stays false for the rest of the process.
		return !exiting;
	}

	/* 一時破棄したデータを戻す */
	public void restoreState() {
		// Does nothing without a snapshot, and leaves the snapshot in place, so it can restore
		// again until clearSavedState runs.
		if (savedState != null) {
			scene      = (String)savedState.get("mScene");
			webView    = (WebView)savedState.get("mWebView");
			termId     = (String)savedState.get("mTermId");
			authCode   = (String)savedState.get("mAuthCode");
			invitationCode = (String)savedState.get("mInvitationCode");
			googleId   = (String)savedState.get("mGoogleId");
			facebookId = (String)savedState.get("mFacebookId");
			// A missing or wrong-typed status entry is ignored, and the current status is kept.
			try {
				status     = (Integer)savedState.get("mStatus");
			} catch (Exception e) {
			}
			buyingSku  = (SkuDetails)savedState.get("mBuyingSku");
			deviceUser = (DeviceUser)savedState.get("mDeviceUser");
		}
	}

	/**
	 * Counts resume and pause events across every activity in the process.
	 */
	private static final class ActivityCounter implements Application.ActivityLifecycleCallbacks {

		private int resumeCount;
		private int pauseCount;

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			pauseCount++;

		}

		@Override
		public void onActivityResumed(Activity activity) {
			resumeCount++;
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}
	}

	/**
	 * Forwards pause and resume to Adjust so its sessions follow the foreground activity, and only
	 * logs the other lifecycle events.
	 */
	private static final class LifecycleLogger implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			String name = activity.getClass().getSimpleName();
			Logger.info(TAG, "AdjustLifecycleCallbacks onActivityCreated name " + name);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			String name = activity.getClass().getSimpleName();
			Logger.error(TAG, "AdjustLifecycleCallbacks onActivityDestroyed name " + name);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			String name = activity.getClass().getSimpleName();
			Logger.info(TAG, "AdjustLifecycleCallbacks onActivityPaused name " + name);
			Adjust.onPause();
		}

		@Override
		public void onActivityResumed(Activity activity) {
			String name = activity.getClass().getSimpleName();
			Logger.info(TAG, "AdjustLifecycleCallbacks onActivityResumed name " + name);
			Adjust.onResume();
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			Logger.error(TAG, "onActivitySaveInstanceState");
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// 表示された
			String name = activity.getClass().getSimpleName();
			Logger.info(TAG, "AdjustLifecycleCallbacks onActivityStarted name " + name);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			// 非表示になった
			String name = activity.getClass().getSimpleName();
			Logger.error(TAG, "AdjustLifecycleCallbacks onActivityStopped name " + name);
		}

	}
}
