/*
 * Splash screen that applies the configured color and logo, then fetches the device user from the
 * server before moving on. On success, or on error code 555, continueSplash creates the
 * notification channel and checks notification permission. Push registration runs only when
 * permission is not needed or has been granted, and each branch ends in openNextScreenDelayed. One
 * second later NextScreenRunnable opens the movie screen or the webview screen and finishes the
 * splash. Any other error, or an exception while starting the request, shows a message whose
 * button closes the screen, and onDestroy drops a pending start.
 */
package com.solrodex.sgp.activity;

import R.AppConfig;
import R.DeviceUser;
import R.DeviceUserService;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.common.QueryBuilder;
import app.dialog.DialogHelper;
import app.log.Logger;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.fcm.SgpFCMRegister;
import com.solrodex.sgp.util.SgpLayoutUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

public class SgpSplashActivity extends FragmentActivity {
	static final String TAG = "SgpSplashActivity";

	/**
	 * Registered in onCreate only on API 33 and above, the same condition under which
	 * requestNotificationPermission launches it.
	 */
	private ActivityResultLauncher<String> permissionLauncher;

	private Activity activity = null;

	/** Holds the delayed start of the next screen, which onDestroy drops. */
	private final Handler handler = new Handler();
	private DeviceUserService.DeviceUserCallback deviceUserCallback = new DeviceUserService.DeviceUserCallback() {

		@Override
		public void onError(int ret_code) {
			Logger.debug(TAG, "deviceuser/get onError = " + ret_code);
			// Code 555 goes on exactly as success does, but stores no device user.
			if (ret_code == 555) {
				Logger.debug(TAG, "メンテナンス中");
				continueSplash();
			} else {
				// Any other code leaves a message whose button finishes the splash.
				DialogHelper.showMessageWithCallback(activity,
						new DialogHelper.DialogClickCallback() {

					@Override
					public void onClick(int which) {
						finish();
					}
				},
				getString(R.string.device_user_error));
			}
		}

		@Override
		public void onSuccess(DeviceUser result) {
			Logger.debug(TAG, "deviceuser/get onFinish = " + result.toString());
			// The user is stored on the application before the splash continues.
			SgpApplication.getInstance(activity).setDeviceUser(result);

			continueSplash();
		}

	};

	/**
	 * NextScreenRunnable:次画面を開くRunnable
	 */
	class NextScreenRunnable implements Runnable
	{

		@Override
		public void run() {
			SgpApplication app = SgpApplication.getInstance(SgpSplashActivity.this);
			String openingMovie = app.getConfig().getString("OPENING_MOVIE");

			boolean isCreateNew = app.canCreateNewId();

			Intent intent;
			// The movie screen is chosen only for a new id with a non-empty OPENING_MOVIE.
			// Otherwise the webview screen opens.
			if ( isCreateNew && !TextUtils.isEmpty(openingMovie) ) {
				intent = new Intent(getApplication(), SgpMovieActivity.class);
			} else {
				intent = new Intent(getApplication(), SgpWebviewActivity.class);
				// For an existing id launched with a "from" extra, the webview is sent straight to
				// the my-page URL with the owner query appended.
				if (!isCreateNew) {
					Intent srcIntent = getIntent();
					if (srcIntent != null && srcIntent.hasExtra("from")) {
						String url = app.getConfig().getMyPageUrl() + QueryBuilder.buildOwnerQuery(app.getAuthCode(), app.getTermId(), "?");
						intent.putExtra("url", url);
						intent.putExtra("from", "Starting from FCM");
					}
				}
			}

			// NEW_TASK with CLEAR_TOP, then finish, so back does not return to the splash.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
			finish();
		}

	}

	/**
	 * 通知の許可を確認して次の画面を開く
	 */
	private void requestNotificationPermission() {
		// 33未満は許可要らない
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
		{
			// Below API 33 no runtime permission exists, so push is registered directly.
			registerPush();
			openNextScreenDelayed();
			return;
		}

		// 既に許可があればOK
		if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED){
			registerPush();
			openNextScreenDelayed();
			return;
		}

		// 許可の説明を表示すべき場合は許可を求めずに次の画面を開く
		if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)){
			// When a rationale should be shown, the request is skipped and push is not registered,
			// but the splash still moves on.
			openNextScreenDelayed();
			return;
		}

		permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
	}

	/**
	 * 次の画面を開く
	 */
	private void openNextScreenDelayed() {
		/*
		 * handlerのpostdelayedでNextScreenRunnable を実行する、MOVIEのURLが存在するかで分岐あり
		 *
		 */
		handler.postDelayed(
				new NextScreenRunnable(),
						    1000);
	}

	/**
	 * ユーザーの認証（deviceid取得）が終了した後の処理
	 */
	private void continueSplash() {
		Logger.warn(TAG, "continueSplash");

		// 通知チャンネルを作成する、通知の許可が無くても作る
		createNotificationChannel();			

		// 通知の許可を確認して次の画面を開く
		requestNotificationPermission();

	}

	/**
	 * 通知用のチャンネルを作成する
	 */
	private void createNotificationChannel() {
		// Channels exist only from Oreo on, and the channel is created even without notification
		// permission.
		if (SgpVersionUtil.isOreoAndOver()) {
			Logger.debug(TAG, "createChannnel");
			String channel_id = getString(R.string.notification_channel_id);
			String channel_name = getString(R.string.notification_channel_name);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private void registerPush() {
		Logger.debug(TAG, "pushRegist start");
		try {
			// Any failure while registering is logged, and the splash carries on.
			String senderId = AppConfig.getInstance(this).getGcmSenderId();
			new SgpFCMRegister(this).register(senderId);
		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}
	}

	private void registerPermissionLauncher() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			return;
		}
		// registerForActivityResult must be called before the activity starts, hence onCreate. A
		// grant registers push, and either answer opens the next screen.
		permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
				new ActivityResultCallback<Boolean>() {
					@Override
					public void onActivityResult(Boolean result) {
						if(Boolean.parseBoolean(result.toString())) {
							registerPush();
						}
						openNextScreenDelayed();
					}
				}
		);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        AppConfig prefs = AppConfig.getInstance(this);

		setContentView(R.layout.activity_splash);

		// 権限access用
		registerPermissionLauncher();

		// 背景色変更
		String bgColor = prefs.getSplashBackgroundColor();
		if (!TextUtils.isEmpty(bgColor)) {
			LinearLayout parent = findViewById(R.id.splash_root);
			parent.setBackgroundColor(Color.parseColor(bgColor));
		}
		// 画像設定
		String logoName = prefs.getSplashDrawableLogo();
		if (!TextUtils.isEmpty(logoName)) {
			ImageView logoView = findViewById(R.id.splash_logo);
			logoView.setImageDrawable(prefs.getDrawable(logoName));
		}

		// 認証
		activity = this;
		try {
			// An exception while getting or creating the user shows the auth error, whose button
			// finishes the splash.
			DeviceUser user = SgpApplication.getInstance(this)
					.getOrCreateDeviceUser();
			final DeviceUserService service = new DeviceUserService(activity);
			service.getDeviceUser(deviceUserCallback, user);
		} catch (Exception ex) {
			DialogHelper.showMessageWithCallback(activity,
					new DialogHelper.DialogClickCallback() {

						@Override
						public void onClick(int which) {
							finish();
						}
					},
					getString(R.string.auth_error));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.warn(TAG, "onDestroy");
		// Removes a pending NextScreenRunnable so a destroyed splash does not start the next
		// screen.
		handler.removeCallbacksAndMessages(null);

		//背景を解除する
		View parentLayout = findViewById(R.id.splash_root);
		SgpLayoutUtil.cleanupView(parentLayout);

	}
}
