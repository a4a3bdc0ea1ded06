/*
 * Base activity for the app's screens, which sets up shared state, the back key, the options menu
 * and interstitial ads. onCreate runs initActivity, which requests the window title feature,
 * caches the shared application and its config in fields, and paints the window background from
 * config. Most later methods read those fields, so subclasses must let super.onCreate run before
 * using them. The back key and the menu lead to confirmExit, confirmDelete or the start*
 * launchers, and startHistory and startOauth pass a requestCode extra that makes the launched
 * screen's back key return RESULT_OK instead of asking to exit. showFbAudience keeps at most one
 * interstitial in a field, and adListener shows it, clears it and reports each outcome through
 * notifyWebAudience to the webview subclass.
 */
package com.solrodex.sgp.activity;

import R.AppConfig;
import R.DeviceUser;
import R.DeviceUserService;

import app.common.ResourceHelper;
import app.common.ServerUrls;
import app.dialog.DialogHelper;
import app.log.Logger;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.fcm.SgpNotificationUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.util.Locale;

/**
 * <pre>
 * 基底Activityクラス
 * 共通部品の初期化、オプションメニュー、ジェスチャーを実装する。</pre>
 */
public abstract class SgpBaseActivity extends Activity
		implements OnGestureListener  {
	private static final String TAG = "SgpBaseActivity";

	/**
	 * startOauth takes the caller's code.
	 */
	public final int requestCodeBilling = 1;
	/**
	 * Codes meant for startOauth, which puts the code both as the result code and as the
	 * requestCode extra; being positive, the extra makes handleBack in the OAuth screen finish
	 * with RESULT_OK.
	 */
	public final int requestCodeOauthCheck = 2;
	public final int requestCodeOauthChange = 3;
	public final int requestCodeOauthLink = 4;
	public final int requestCodeHistory = 5;

	/**
	 * Second element of the array last passed to showFbAudience, or the literal string "null" when
	 * only a placement id was given.
	 */
	public String audienceTag;

	/**
	 * Set to this in initActivity so anonymous callbacks can pass it as the context for dialogs
	 * and services.
	 */
	protected SgpBaseActivity activity = null;
	protected SgpApplication application = null;
	protected AppConfig preferences = null;

	private SgpVersionUtil versionUtil;

	protected GestureDetector gestureDetector = null;

	protected InterstitialAd interstitialAd;

	public ResourceHelper settings;

	/**
	 * Filled lazily by getTapjoyKey from the TAPJOY_SDK_KEY setting, and looked up again on each
	 * call while it is still empty.
	 */
	public String tapjoyKey = null;

	public String	packageName = null;


	protected ServerUrls serverUrls;

	/**
	 * This field and deviceType are computed on first use by their getters and then reused.
	 */
	private String userAgent = null;
	private String deviceType = null;

	/**
	 * Shows the version name, the invitation code and the Google id in one dialog. For version
	 * "2.0" with build 15 the label reads "Version 2.0  (build 15)"; with build 0 it reads
	 * "Version 2.0". Any exception is logged and no dialog appears.
	 */
	private void showVersionDialog() {
		Logger.debug(TAG, "viewVersion");
		try {
			String appName = preferences.getAppName();
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View dialogView = inflater.inflate(R.layout.dialog_version, null);

			SgpVersionUtil versionUtil = getVersionUtil();
			int ver_build = versionUtil.getBuild();
			String ver_name = "Version " + versionUtil.getVersion();
			// Locale.US keeps the build number in ASCII digits whatever the device locale is.
			if (ver_build > 0) {
				ver_name += String.format(Locale.US, "  (build %d)", ver_build);
			}
			TextView version_label = (TextView) dialogView.findViewById(
					R.id.version_name);
			version_label.setText(ver_name);

			String invitationCode = application.getInvitationCode();

			// With no invitation code, only the label and divider are hidden; the code text view
			// stays visible but empty.
			if (!TextUtils.isEmpty(invitationCode))
			{
				TextView id = (TextView)dialogView.findViewById(
						R.id.invitation_code);
				id.setText(invitationCode);
			} else {
				TextView label = (TextView)dialogView.findViewById(
						R.id.invitation_label);
				label.setVisibility(View.GONE);
				View spacer = dialogView.findViewById(
						R.id.invitation_divider);
				spacer.setVisibility(View.GONE);
			}

			String googleId = application.loadGoogleId();
			TextView google = (TextView)dialogView.findViewById(
					R.id.google_id);
			if (!TextUtils.isEmpty(googleId))
			{
				google.setText(googleId);
			} else {
				View googleLabel = dialogView.findViewById(
						R.id.google_id_label);
				googleLabel.setVisibility(View.GONE);
				google.setVisibility(View.GONE);
			}

			Button copy = (Button)dialogView.findViewById(
					R.id.copy_button);
			// The button copies the invitationCode captured above as plain text, which is empty or
			// null when no code exists.
			copy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData.Item clip = new ClipData.Item(invitationCode);
					String[] mimeTypes = { "text/plain" };
					ClipDescription description = new ClipDescription(invitationCode, mimeTypes);
					ClipData cdata = new ClipData(description, clip);
					clipboard.setPrimaryClip(cdata);
					DialogHelper.showAlert(activity, getString(R.string.copied));
				}
			});

			// The dialog has one OK button and the inflated view as its body.
			DialogHelper.buildDialog(this, null, null, appName,
					new String[] { getString(android.R.string.ok), },
					dialogView, false);
		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}

	}

	/**
	 * 共通部品の初期化
	 * プレファレンス、バックグランド、セッションマネージャー、ジェスチャー初期化
	 */
	private void initActivity() {
		// The title is hidden except on the OAuth and history screens, which get the custom title
		// that setupTitleBar fills.
		boolean isHideTitle = true;

		packageName = getApplicationContext().getPackageName();

		if (this instanceof SgpOauthActivity ||
			this instanceof SgpHistoryActivity ) {
			isHideTitle = false;
		}

		Logger.debug(TAG, "initActivity isHideTitle " + isHideTitle);

		// The detector is created only once, so a repeated initActivity keeps the same instance.
		if (gestureDetector == null) {
			gestureDetector = new GestureDetector(this, this);
		}

		activity = this;
		application = SgpApplication.getInstance(this);
		preferences = application.getConfig();

		// Registers this screen as the application's current activity.
		application.setActivity(this);

		// The offerwall tracker is created only once per application; onStart and onStop use it
		// afterwards.
		if (application.getOfferwallTracker() == null) {
			application.initOfferwallTracker(this);
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

		// requestWindowFeature fails once content has been added, so initActivity must run before
		// a subclass calls setContentView.
		if (isHideTitle) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}

		View mainView = getWindow().getDecorView();

		// 背景色がある場合は、バックグランドカラーをそのまま
		String bgColor = preferences.getBackgroundColor();
		// Color.parseColor throws on a malformed string, and nothing here catches it, so a bad
		// configured color fails onCreate.
		if (!TextUtils.isEmpty(bgColor)) {
			mainView.setBackgroundColor(Color.parseColor(bgColor));
		} else {
			mainView.setBackgroundColor(Color.BLACK);
		}

		// Webview and movie screens keep only the background color; the other screens lay the
		// configured drawable over it when it resolves to non-null.
		if (!(this instanceof SgpWebviewActivity) &&
			!(this instanceof SgpMovieActivity)
			) {
			Logger.debug(TAG, "Webview、Movie以外の場合に、背景画像を設定");
			String bgDrawable = preferences.getBackgroundDrawable();
			if (!TextUtils.isEmpty(bgDrawable)) {
				Drawable dRes = preferences.getDrawable(bgDrawable);
				if (dRes != null) {
					mainView.setBackgroundDrawable(dRes);
				}
			}
		}
	}

	/**
	 * Reports an emulator only while logging is enabled: a PRODUCT starting with "vbox", or equal
	 * to "sdk" or "google_sdk", gives true. In every other case it returns false.
	 */
	private boolean isEmulator() {
		if (Logger.isLoggingEnabled()) {
			// not for release
			String prod = Build.PRODUCT;
			if (prod.indexOf("vbox") == 0) {
				return true;
			} else if (prod.equals("sdk") || prod.equals("google_sdk")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drives the single interstitialAd: it shows the ad as soon as it loads, and destroys and
	 * nulls the field on error or dismissal so that showFbAudience can create a new one.
	 */
	InterstitialAdListener	adListener = new InterstitialAdListener() {

		@Override
		public void onAdClicked(Ad ad) {
			Logger.error(TAG, "FB onAdClicked");
			if (Logger.isLoggingEnabled()) {
				logAdEvent("onAdClicked");
			}
		}

		@Override
		public void onAdLoaded(Ad ad) {
			Logger.error(TAG, "FB onAdLoaded");
			if (interstitialAd != null) {
				interstitialAd.show();
			}
			if (Logger.isLoggingEnabled()) {
				logAdEvent("onAdLoaded");
			}
		}

		@Override
		public void onError(Ad ad, AdError adError) {
			Logger.error(TAG, "FB onError " + adError.getErrorCode() + " message " + adError.getErrorMessage());
			// Failure is reported with the ad's placement id, or with an empty string when the
			// callback gives no ad.
			notifyWebAudience(ad != null ? ad.getPlacementId() : "", false);

			// The field is taken from the callback's ad before it is destroyed, so it ends up null
			// in both cases.
			interstitialAd = (InterstitialAd) ad;
			if (interstitialAd != null) {
				interstitialAd.destroy();
				interstitialAd = null;
			}

			if (Logger.isLoggingEnabled()) {
				logAdEvent("Error: " + adError.getErrorMessage());
			}
		}

		@Override
		public void onInterstitialDismissed(Ad ad) {
			Logger.error(TAG, "FB onInterstitialDismissed");
			if (interstitialAd != null) {
				interstitialAd.destroy();
				interstitialAd = null;
			}
			if (Logger.isLoggingEnabled()) {
				logAdEvent("onInterstitialDismissed");
			}
		}

		@Override
		public void onInterstitialDisplayed(Ad ad) {
			Logger.error(TAG, "FB onInterstitialDisplayed");
			// Success is reported when the ad is displayed, not when it loads.
			notifyWebAudience(ad != null ? ad.getPlacementId() : "", true);
			if (Logger.isLoggingEnabled()) {
				logAdEvent("onInterstitialDisplayed");
			}
		}

		@Override
		public void onLoggingImpression(Ad ad) {
			Logger.error(TAG, "FB onLoggingImpression");
			if (Logger.isLoggingEnabled()) {
				logAdEvent("onLoggingImpression");
			}
		}

	};

	public void logAdEvent(String event) {
		Logger.isLoggingEnabled();
	}

	/**
	 * Fills the custom title layout, so it needs a screen that requested FEATURE_CUSTOM_TITLE in
	 * initActivity. The text color is applied only when the config returns a non-null color.
	 */
	protected void setupTitleBar() {
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_bar);

		ImageView icon = (ImageView)findViewById(
				R.id.title_icon);
		icon.setImageResource(preferences.getIconResId());

		TextView label = (TextView)findViewById(
				R.id.title_text);
		label.setText(preferences.getAppName());
		String titleBarTextColor = preferences.getTitleBarColor();
		if (titleBarTextColor != null) {
			label.setTextColor(Color.parseColor(titleBarTextColor));
		}
	}

	/**
	 * Ad outcomes reach a handler only on the webview screen; on other screens they are just
	 * logged.
	 */
	public void notifyWebAudience(String placementId, boolean success) {
		if (this instanceof SgpWebviewActivity) {
			SgpWebviewActivity activity = (SgpWebviewActivity)this;
			activity.sendWebAudienceCallback(placementId, success);
		} else {
			Logger.error(TAG, "webAudienceCallBack not SgpWebViewActivity");
		}
	}

	/**
	 * The auth code is logged as "***" when present. Nothing happens while the application has no
	 * offerwall tracker.
	 */
	public void connectTapjoy(String apiKey, String authCode) {
		Logger.info(TAG, "TapjoyConnect authCode = " + (TextUtils.isEmpty(authCode) ? "" : "***"));
		if (application.getOfferwallTracker() != null) {
			application.getOfferwallTracker().connectTapjoy(
					getBaseContext(), apiKey, authCode);
			Logger.warn(TAG, "connectTapjoy");
		}
	}

	/**
	 * Returns application.isCreated(), or false before initActivity has set application.
	 */
	public boolean isTestMode() {
		if (application != null) {
			return application.isCreated();
		}
		return false;
	}

	/**
	 * Reached from dispatchKeyEvent when the back key is released.
	 */
	protected void handleBack() {
		Intent cIntent = getIntent();
		if (cIntent != null) {
			Logger.warn(TAG, "backCallerActivity intent " + cIntent.toString());
			// A positive requestCode extra means the caller expects a result: return RESULT_OK
			// instead of asking to exit.
			if (cIntent.getIntExtra("requestCode", 0) > 0) {
				setResult(RESULT_OK, null);
				finish();
				return;
			}
		}

		// Without a positive requestCode extra, back asks whether to exit the app.
		confirmExit();
	}

	/**
	 * Drops the bitmap, the drawable and the click listener so the view no longer refers to them;
	 * null is ignored.
	 */
	protected void clearImageView(ImageView iView) {
		if (iView != null) {
			iView.setImageBitmap(null);
			iView.setImageDrawable(null);
			iView.setOnClickListener(null);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent evt) {

		// Both the down and the up events of the back key are consumed, but only ACTION_UP runs
		// handleBack, so one press acts once.
		if (evt.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (evt.getAction() == KeyEvent.ACTION_UP) {
				handleBack();
			}
			return true;
		}

		return super.dispatchKeyEvent(evt);
	}

	public SgpApplication getSgpApplication() {
		return application;
	}

	public AppConfig getPrefs() {
		return preferences;
	}

	/**
	 * After a confirmation, deletes the device user on the server. If that fails, a message leads
	 * to exitApp. If it succeeds, a Yes/No prompt decides whether local files are deleted, and the
	 * app then exits either way. Exceptions raised while sending the request are shown only in
	 * debug mode.
	 */
	protected void confirmDelete() {

		DialogHelper.showMessage(this,
				new DialogHelper.DialogClickCallback() {
					@Override
					public void onClick(int dialogId) {
						if (dialogId == DialogInterface.BUTTON_POSITIVE) {
							try {
								// The user is identified only by the Android ID hash; the other
								// fields are blank and 0.
								DeviceUser deviceUser = new DeviceUser(
										application.getAndroidIdHash(),
										"", "", "", "", "", 0);
								DeviceUserService service = new DeviceUserService(activity);
								DeviceUserService.DeviceUserCallback callback = new DeviceUserService.DeviceUserCallback() {

									@Override
									public void onError(int ret_code) {
										Logger.debug(TAG, "deviceuser/delete onError = " + ret_code);

										DialogHelper.showMessageWithCallback(activity,
												new DialogHelper.DialogClickCallback() {

													@Override
													public void onClick(int dialogId) {
														exitApp();
													}
												},
												getString(R.string.delete_error));
									}

									@Override
									public void onSuccess(DeviceUser result) {
										Logger.debug(TAG, "deviceuser/delete onFinish = " + result.toString());

										final String[] btns = {"Yes", "No"};

										DialogHelper.createDialog(activity,
												new DialogHelper.DialogClickCallback() {
														@Override
														public void onClick(int dialogId) {
															if ( dialogId == DialogInterface.BUTTON_POSITIVE ) {
																//the user select "yes" and we decide to delete it
																try{
																	// Deletes with both true and false for the last
																	// argument; an exception is printed and the exit
																	// below still runs.
																	SgpUtility.deleteFile(activity, null, true);
																	SgpUtility.deleteFile(activity, null, false);

																}catch(Exception e){
																	e.printStackTrace();
																}
															}

															// Runs for both Yes and No.
															exitApp();
														}
												},
												"PF上で当該端末のユーザー情報を削除しました。\n引き続き端末上の共通領域ファイル及びアプリ保存値を削除しますか？",
												null, btns );

									}

								};
								service.deleteDeviceUser(callback, deviceUser);

							} catch (Exception ex) {
								if (preferences.isDebugMode()) {
									showErrorDialog("SgpBaseActivity->confirmDelete: error :"
											+ ex.getMessage());
								}
							}
						}
					}
				}, activity.getString(R.string.confirm_delete));
	}

	protected void confirmExit() {

		DialogHelper.showMessage(this,
				new DialogHelper.DialogClickCallback() {
					@Override
					public void onClick(int dialogId) {
						if (dialogId == DialogInterface.BUTTON_POSITIVE) {
							exitApp();
						}
					}
				}, this.getString(R.string.confirm_exit));
	}

	/**
	 * Clears keep-screen-on, sends the task to the back and then kills this process, so callers
	 * cannot rely on anything after this call.
	 */
	protected void exitApp() {
		allowScreenOff();
		final int pid = Process.myPid();
		Logger.debug(TAG, "exitApp Process.myPid " + pid);
		moveTaskToBack(true);
		Process.killProcess(pid);
	}

	/**
	 * Returns "0" by default, "1" when isEmulator is true (which needs logging enabled), and "9"
	 * when SgpUtility.isNtDevice is true. The emulator check wins when both hold, and the result
	 * is cached after the first call.
	 */
	public String getDeviceType() {
		if (deviceType == null) {
			String val = "0"; // notNt
			if (isEmulator() ) {
				val = "1";
			}
			else if ( SgpUtility.isNtDevice( getApplicationContext()) == true ) {
				val = "9";
			}
			deviceType = val;
		}

		return deviceType;
	}

	/**
	 * Built once from getSettings and reused afterwards.
	 */
	public ServerUrls getServerUrls() {
		if (serverUrls == null) {
			serverUrls = new ServerUrls(getSettings());
		}
		return serverUrls;
	}

	public String getTapjoyKey() {
		if (TextUtils.isEmpty(tapjoyKey)) {
			tapjoyKey = getSettings().getStringByName("TAPJOY_SDK_KEY");
		}
		return tapjoyKey;
	}

	/**
	 * May run before initActivity has set application, so it falls back to getApplication(); the
	 * settings are cached once they are loaded.
	 */
	public ResourceHelper getSettings() {
		if (settings == null) {
			if (application == null) {
				application = (SgpApplication) getApplication();
			}
			settings = application.getSettings();
		}
		return settings;
	}

	/**
	 * Built once with the build number from getVersionUtil.
	 */
	public String getUserAgent() {
		if (userAgent == null) {
			userAgent = SgpUtility.getUserAgent(this, getVersionUtil().getBuild());
		}
		return userAgent;
	}

	protected SgpVersionUtil getVersionUtil()
	{
		if (versionUtil == null) {
			versionUtil = new SgpVersionUtil(this);
		}
		return versionUtil;
	}

	/**
	 * The flag stays set until allowScreenOff runs, which onPause and exitApp both call.
	 */
	public void keepScreenOn() {
		Logger.info(TAG, "lockWake");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void allowScreenOff() {
		Logger.info(TAG, "releaseWake");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initActivity();
	}

	/**
	 * Billing, history and OAuth screens return true without inflating any items. On other
	 * screens, debug mode adds item id 1 for delete, which onOptionsItemSelected handles in its
	 * final branch. The history item is shown only on the webview screen in debug mode, and the
	 * test-push and ad items only in debug mode.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (this instanceof SgpBillingActivity) {
			return true;
		} else if (this instanceof SgpHistoryActivity) {
			return true;
		} else if (this instanceof SgpOauthActivity) {
			return true;
		}

		// メニューの追加（XMLファイルからの場合）
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options, menu);

		final boolean isDebugMode = preferences.isDebugMode();
		if (isDebugMode) {
			// Clearメニュー
			MenuItem delMenuItem = menu.add(Menu.NONE, 1, Menu.NONE,
					this.getString(R.string.menu_delete));
			delMenuItem.setIcon(android.R.drawable.ic_menu_delete);
		}

		if (this instanceof SgpWebviewActivity) {
			//History
			MenuItem historyMenuItem = menu.findItem(R.id.menu_history);
			if (historyMenuItem != null) {
				historyMenuItem.setVisible(isDebugMode);
			}
		}

		//Test_Push Menu
		MenuItem testPushMenuItem = menu.findItem(R.id.menu_test_push);
		if (testPushMenuItem != null) {
			testPushMenuItem.setVisible(isDebugMode);
		}

		 //FacebookAudience Show Menu
		MenuItem fbAudienceMenuItem = menu.findItem(R.id.menu_fb_audience);
		if (fbAudienceMenuItem != null) {
			fbAudienceMenuItem.setVisible(isDebugMode);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// 何もしない
	}

	/**
	 * Every id not matched above, including id 1, goes to confirmDelete, and the method always
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_version) {
			showVersionDialog();
		} else if (item.getItemId() == R.id.menu_exit) {
			confirmExit();
		} else if (item.getItemId() == R.id.menu_history) {
			startHistory();
		} else if (item.getItemId() == R.id.menu_fb_audience) {
			// Builds the placement-and-tag array for showFbAudience, and only the webview screen
			// goes on to show the ad.
			AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

			String[] placementId = {"YOUR_PLACEMENT_ID", "debug"};
			if (this instanceof SgpWebviewActivity) {
				showFbAudience(placementId);
			}
		} else if (item.getItemId() == R.id.menu_test_push) {
			sendTestPush();
		} else {
            //item.getItemId() == 1
            confirmDelete();
        }
        return true;
    }

	/**
	 * Posts a local notification with fixed text, for checking the notification path.
	 */
	private void sendTestPush(){
		Logger.debug(TAG, "menuPushAction");
		SgpNotificationUtil.generateNotification(
				getApplicationContext(),
				"★test_push_message★",
				null);
	}

	/**
	 * Clears keep-screen-on so the screen is not held while this activity is not in front.
	 */
	@Override
	public void onPause() {
		allowScreenOff();

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// 何もしない
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// 何もしない
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Starts the offerwall session here and stops it in onStop; application must already be
		// set by initActivity in onCreate.
		if (application.getOfferwallTracker() != null) {
			application.getOfferwallTracker().startTapjoy(this);
		}
	}

	@Override
	protected void onStop() {
		if (application.getOfferwallTracker() != null) {
			application.getOfferwallTracker().stopTapjoy(this);
		}
		super.onStop();
	}

	/**
	 * Touches reach the gesture detector first. All the listener methods here return false, so
	 * unless a subclass overrides them, events fall through to the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null) {
			if (gestureDetector.onTouchEvent(event)) {
				// ジェスチャで処理したらtrue return
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * On screens larger than LARGE, such as XLARGE, the configuration is made to report LARGE
	 * while the framework opens the menu, and the saved screenLayout is restored right after. The
	 * whole screenLayout value, not just its size bits, is swapped.
	 */
	@Override
	public void openOptionsMenu() {
		final Configuration config = getResources().getConfiguration();

		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originScreenLayout = config.screenLayout;

			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();

			config.screenLayout = originScreenLayout;
		} else {
			super.openOptionsMenu();
		}
	}

	/**
	 * data[0] is the placement id and data[1], if present, the tag; an empty array throws. While
	 * an ad is still held, the request is not loaded and failure is reported at once.
	 */
	public void showFbAudience(String[] data) {
		Logger.error(TAG, "showFBAudience");
		String placementId;
		if (data.length > 1) {
			placementId = data[0];
			audienceTag = data[1];
		} else {
			placementId = data[0];
			audienceTag = "null";
		}

		if (interstitialAd == null) {
			interstitialAd = new InterstitialAd(this, placementId);
			Logger.debug(TAG, "new InterstitialAd " + placementId);

			if (interstitialAd != null) {
				interstitialAd.setAdListener(adListener);
				Logger.debug(TAG, "to loadAd");
				interstitialAd.loadAd();
			} else {
				Logger.debug(TAG, "null mInterstitialAd");
				notifyWebAudience(placementId, false);
			}

		} else {
			// すでに表示後のものがあるはず
			Logger.debug(TAG, "overlap mInterstitialAd");
			notifyWebAudience(placementId, false);
		}

	}

	protected void showErrorDialog(String error) {
		DialogHelper.showTitledAlert(this, error, null);

	}

	/**
	 * Launch failures are logged rather than thrown, and no requestCode extra is passed.
	 */
	public void startBilling() {
		Logger.debug(TAG, "startBilling");
		try {
			Intent intent = new Intent(this, SgpBillingActivity.class);
			startActivityForResult(intent, requestCodeBilling);
		} catch(Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}
	}

	/**
	 * The requestCode extra makes the history screen's back key return RESULT_OK instead of asking
	 * to exit.
	 */
	public void startHistory() {
		try {
			Intent intent = new Intent(this, SgpHistoryActivity.class);
			intent.putExtra("requestCode", requestCodeHistory);
			startActivityForResult(intent, requestCodeHistory);
		} catch(Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}
	}

	/**
	 * rc is both the result code and the requestCode extra, so a value of 0 or less makes the
	 * OAuth screen's back key ask to exit instead of returning a result.
	 */
	public void startOauth(int rc) {
		Logger.debug(TAG, "startOauth requestCode = " + rc);
		try {
			Intent intent = new Intent(this, SgpOauthActivity.class);
			intent.putExtra("requestCode", rc);
			startActivityForResult(intent, rc);
		} catch(Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}
	}

}
