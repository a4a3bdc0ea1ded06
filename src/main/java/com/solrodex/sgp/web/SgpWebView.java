/*
 * A WebView that drives a bottom navigation bar and per-URL behaviour from string lists held in
 * the activity's preferences. initSetting must run first: it stores the activity, loads the lists,
 * configures WebSettings, inflates the navigation buttons into the navi layout, sizes them and
 * installs the clients and the long-press handler. The per-URL checks compare each visited URL
 * against those lists to hide the bar, disable buttons, keep the screen on or trigger billing
 * recovery. Loads go through loadUrlWithRecovery, which shares pendingUrl, retryUrl and
 * skipNextLoad with checkSendReceipt to avoid duplicate loads around recovery.
 */
package com.solrodex.sgp.web;

import app.dialog.DialogHelper;
import app.log.Logger;

import R.AppConfig;
import R.ImageDownloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.billing.SgpBillingRecovery;
import com.solrodex.sgp.common.WebViewAppNavigationButtonManager;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpNetworkUtils;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class SgpWebView extends WebView {

	private final static String TAG = SgpWebView.class.getSimpleName();

	private SgpWebviewActivity		activity	= null;
	public AlertDialog dialog	= null;

	private SgpWebTimerTask timerTask = null;
	public SgpJavaScriptInterface webHelper = null;
	private WebViewAppNavigationButtonManager naviButtonManager = null;
	private String topPageUrl					= null;
	
	private String[] hiddenNaviUrls = null;
	private String[] disabledNaviUrls			= null;
	/**
	 * Height of the first navigation button, optionally scaled, set in initSetting; it becomes the
	 * bottom margin of this view while the bar is visible, so page content ends above the bar.
	 */
	private int naviHeight = 0;
	private String[] saveImageUrls = null;
	public String[] noTitleUrls = null;
	private String[] receiptUrls = null;
	private String[] wakeLockUrls = null;

	private Context appContext = null;
	private String myPageUrl = null;
	/**
	 * Set by checkSendReceipt before recovery starts and cleared by any plain load or when
	 * recovery finishes; the recovery callback reads it to decide whether to load.
	 */
	private String pendingUrl = null;
	/**
	 * URL loaded by the recovery callback; the next plain load of exactly this URL is dropped
	 * once.
	 */
	private String retryUrl = null;
	/**
	 * Set just before the recovery callback's own load, so the next call to loadUrlWithRecovery
	 * returns at once and resets it.
	 */
	private Boolean skipNextLoad = false;
	private SgpWebView self	= null;

	public boolean loadingFlag = false;

	private LinearLayout naviLayout = null;
	private LinearLayout naviButtonBase = null;
	
	public SgpWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.appContext = context.getApplicationContext();
		self	= this;
	}

	private boolean shouldHideNaviBar(String url) {
		Logger.debug(TAG, "checkUrl url = " + url);
		// data: URLs never hide the bar and do not update the scene.
		if (url.indexOf("data:") == 0) {
			return false;
		}
		activity.getSgpApplication().setScene(url);

		// クエリを削除
		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			// A URL without a known scheme, such as about:blank, never hides the bar.
			Logger.error(TAG, "MalformedURLException " + e.getMessage());
			return false;
		}
		String targetUrl = url.replace("?"+u.getQuery(), "");
		
		// トップページの場合はナビを非表示
		if (topPageUrl == null) {
			// Read lazily on the first non-data URL and then cached for the life of this view.
			topPageUrl = activity.getServerUrls().getTopUrl();
		}
		if (targetUrl.compareTo(topPageUrl) == 0) {
			Logger.debug(TAG, "トップページならナビは非表示");
			return true;
		}

		boolean isHide = false;

		if (hiddenNaviUrls != null && hiddenNaviUrls.length > 0) {
			for (int j = 0; j < hiddenNaviUrls.length; j++) {
				// An entry containing '=' after its first character is a key=value rule matched
				// against the query; any other entry is a substring match against the full URL,
				// query included.
				if (hiddenNaviUrls[j].indexOf('=') > 0) {
					// 指定されたkey、値にマッチする場合
					String keyValue[] = hiddenNaviUrls[j].split("=");
					Logger.debug(TAG, "mNaviHideUrls split key " + keyValue);
					String[] valueParts = null;
					if (u.getQuery() != null) {
						String query[] = u.getQuery().split("&");
						for (int i = 0; i < query.length; i++) {
							if (query[i].indexOf(keyValue[0] + "=") == 0) {
								// key = result
								valueParts = query[i].split("=", -1)[1].split("_");
								break;
							}
						}
					}
					if (valueParts != null) {
						// key has result
						for (int i = 0; i < valueParts.length; i++) {
							if (valueParts[i].compareTo(keyValue[1]) == 0) {
								isHide = true;
								break;
							}
						}
					}
					// The first rule that hides ends the scan, so later rules are not checked.
					if (isHide) {
						break;
					}
				} else {
					// 指定されたターゲットurlにマッチする場合
					if (url.contains(hiddenNaviUrls[j])) {
						isHide = true;
						break;
					}
				}
			}
		}
		return isHide;
	}

	/**
	 * Any exception from dismiss is ignored and the field is cleared regardless, so repeated calls
	 * are no-ops.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception ex) {
			}
			dialog = null;
		}
	}

	/**
	 * 確認後、画像をピクチャフォルダに保存する
	 * @param url 画像のURL
	 */
	private void saveImage(final String url) {
		Logger.info(TAG, "saveImage imageUrl " + url);
		try {
			URL u = new URL(url);
			String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			String urlPath = u.getPath();
			Logger.info(TAG, "saveImage path " + storagePath);
			// The substring keeps the leading slash, e.g. path "/img/a/photo.jpg" gives
			// "/photo.jpg", which is appended directly to the Pictures directory path.
			String filename = urlPath.substring(urlPath.lastIndexOf('/'));
			File imageFile = new File(storagePath + filename);
			String message = "";
			// The confirmation text differs only by whether a file with that name already exists;
			// the download itself writes to the same path in both cases.
			if (imageFile.exists()) {
				message = activity.getPrefs().getString("SGP_MSG_CONFIRM_SAVE_IMG_OVERWRITE");
			} else {
				message = activity.getPrefs().getString("SGP_MSG_CONFIRM_SAVE_IMG");
			}
			final String filepath = storagePath + filename;
			DialogHelper.showMessage(activity, new DialogHelper.DialogClickCallback() {
				@Override
				public void onClick(int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							new ImageDownloader(activity).download(new ImageDownloader.ImageCallback() {
								@Override
								public void onDownloaded(String filePath) {
									String message = "";
									// A null path from the downloader means the save failed; a
									// non-null path is inserted into the success message format.
									if (filePath == null) {
										message = activity.getString(R.string.saveImageFailed) + "\nCODE:SGPWV01";
									} else {
										message = String.format(activity.getPrefs().getString("SGP_MSG_INFO_SAVE_IMG"), filePath);
									}
									DialogHelper.showAlert(activity, message);
								}
							}, url, filepath);
							break;
					}
				}
			}, message);
		} catch (MalformedURLException e) {
			// A malformed URL is only logged, so no dialog appears.
			Logger.error(TAG, "saveImage " + e.getMessage());
		}
	}
	
	public LinearLayout getNaviButtonBase() {
		// Looked up once by a resource name resolved through the activity settings and then
		// cached.
		if (naviButtonBase == null) {
			int id = activity.getSettings().getResourceId("navibutton_layout", "id");
			naviButtonBase = (LinearLayout)activity.findViewById(id);
		}
		return naviButtonBase;
	}

	public LinearLayout getNaviLayout() {
		if (naviLayout == null) {
			naviLayout = (LinearLayout)activity.findViewById(R.id.navi_layout);
		}
		return naviLayout;
	}

	@Override
	public void goBack() {
		// Back navigation is handed to the page's backHistory() script rather than the WebView
		// history, and goes through the offline check and retry handling of loadUrlWithRecovery.
		loadPlainUrl("javascript:backHistory();");
	}

	public void changeNaviBar(final String url) {
		Logger.debug(TAG, "changeNaviBar url = " + url);
		setHideNaviBar(shouldHideNaviBar(url));
	}

	public void changeNaviEnabled(final String url) {
		if (naviButtonManager == null) {
			Logger.error(TAG, "changeNaviEnabled == null return");
			return;
		}
		
		// With no disabled-URL list the buttons keep their current state; otherwise the first
		// button is always disabled and the rest are all enabled or all disabled together.
		if (disabledNaviUrls != null && disabledNaviUrls.length > 0) {
			// 無効ボタン扱いになったURLのリストとurlがマッチしているか調べる
			boolean buttonsEnabled = true;
			for (int i = 0; i < disabledNaviUrls.length; i++) {
				if (url.contains(disabledNaviUrls[i])) {
					buttonsEnabled = false;
					break;
				}
			}
			// 先頭のボタンは常に無効、それ以外はurlとマッチする場合は無効、マッチしない場合は有効にする
			int id = activity.getPrefs().getResourceId("navibutton_layout", "id");
			LinearLayout base = (LinearLayout)activity.findViewById(id);
			setNaviButtonEnabled(0, false);
			for (int i = 1; i < base.getChildCount(); i++) {
				setNaviButtonEnabled(i, buttonsEnabled);
			}
		}
	}

	/**
	 * マイページまたはレシート送信対象のURLなら課金リカバリ付きでロードする
	 * @param url
	 */
	public void checkSendReceipt(final String url) {
		Logger.error(TAG, "checkSendReceipt url = " + url);
		// data: URLs are ignored, and pendingUrl is set for every other URL even when no recovery
		// follows.
		if (url.indexOf("data:") == 0) return;
		if (myPageUrl == null) {
			myPageUrl = activity.getPrefs().getMyPageUrl();
		}
		// リカバー処理に使うためペンドをセット
		this.pendingUrl = url;
		boolean bReceipt = false;
		// A URL counts for recovery if it contains the my-page URL or any of the configured
		// receipt substrings.
		if (url.contains(myPageUrl)) {
			bReceipt = true;
		} else {
			if (receiptUrls != null && receiptUrls.length > 0) {
				for (int j = 0; j < receiptUrls.length; j++) {
					if (url.indexOf(receiptUrls[j]) >= 0) {
						bReceipt = true;
						break;
					}
				}
			}
		}

		if (bReceipt) {
			// リカバー処理をする時新しく起動されるかと判断して、IntentがアプリにあるかどうかでFCMからなのかどうかを判断して処理
			Intent intent = (Intent)activity.getSgpApplication().getExtra("Intent");
			// With no stored Intent yet, an activity intent carrying a "from" extra is stored and
			// the load is skipped; later calls find the stored Intent and proceed to recovery.
			if (intent == null) {
				intent = activity.getIntent();
				if (intent.hasExtra("from")) {
					activity.getSgpApplication().putExtra("Intent", intent);
					if (Logger.isLoggingEnabled()) Toast.makeText(this.appContext, "Starting from FCM", Toast.LENGTH_LONG).show();
					return;
				}
			}
			loadUrlWithRecovery(url, bReceipt);
		}
	}

	/**
	 * 画面を消灯させないページか調べる
	 * @param url
	 */
	public void checkWakeLock(final String url) {
		if (url.indexOf("data:") == 0) return;
		if (wakeLockUrls != null && wakeLockUrls.length > 0) {
			for (int j = 0; j < wakeLockUrls.length; j++) {
				// The first matching substring keeps the screen on; every other non-data URL
				// releases it, so leaving a matching page restores normal screen timeout.
				if (url.contains(wakeLockUrls[j])) {
					activity.keepScreenOn();
					return;
				}
			}
		}
		Logger.error(TAG, "checkWakeLock releaseWake");
		activity.allowScreenOff();
	}

	public void initSetting(SgpWebviewActivity act) {
		Logger.info(TAG, "initSetting");
		try {
			this.activity		= act;
			// Each list is read only while still null, so calling initSetting again keeps the
			// first values.
			if (this.hiddenNaviUrls == null) {
				this.hiddenNaviUrls = activity.getPrefs().getStringArray("navigationbar_hidden_urls");
			}
			if (this.disabledNaviUrls == null) {
				this.disabledNaviUrls = activity.getPrefs().getStringArray("navigationbar_disabled_urls");
			}
			if (this.saveImageUrls == null) {
				this.saveImageUrls = activity.getPrefs().getStringArray("save_image_urls");
			}
			if (this.noTitleUrls == null) {
				this.noTitleUrls = activity.getPrefs().getStringArray("no_title_urls");
			}
			if (this.receiptUrls == null) {
				this.receiptUrls = activity.getPrefs().getStringArray("send_receipt_urls");
			}
			if (this.wakeLockUrls == null) {
				this.wakeLockUrls = activity.getPrefs().getStringArray("send_wake_lock_urls");
			}

			setVerticalScrollbarOverlay(true);
			getSettings().setPluginState(WebSettings.PluginState.ON);
			getSettings().setJavaScriptEnabled(true);
			getSettings().setDomStorageEnabled(true);
			String databasePath = activity.getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();
			Logger.info(TAG, "initSetting databasePath " + databasePath);
			getSettings().setDatabasePath(databasePath);
			// http, httpsをまたいで表示可能な設定
			if (SgpVersionUtil.isLollipopAndOver()) {
				getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setAcceptThirdPartyCookies(this, true);
			}
			// JSからのwindow.open()をブロックする
			getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			// 複数ウィンドウをサポートしない（target="_blank" も同じWebViewで開く）
			getSettings().setSupportMultipleWindows(false);

			// ナビゲーションバーをセットする
			int res = activity.getPrefs().getLayoutId("navigationbar_f_layout");
			naviButtonManager = (WebViewAppNavigationButtonManager)activity.getLayoutInflater().inflate(res, null);
			naviButtonManager.setWebView(this);
			naviLayout = getNaviLayout();
			if (naviLayout != null) {

				naviLayout.addView(naviButtonManager);
				// 一時的にナビゲーションバーを非表示
				naviLayout.setVisibility(LinearLayout.GONE);
			}
			// ボタンサイズを指定の比率で調整する
			String buttonSizes[] = activity.getPrefs().getStringArray("BUTTON_SIZE_F");
			naviButtonBase = getNaviButtonBase();
			naviButtonBase.setGravity(Gravity.BOTTOM);
			if (naviButtonBase != null) {
				Logger.error(TAG, "mNaviButtonBase != null");
				int buttonCount = naviButtonBase.getChildCount();
				Logger.error(TAG, "mNaviButtonBase mc " + buttonCount);
				if (buttonCount > 0) {
					int maxHeight = 0;
					for (int k = 0; k < buttonCount; k++) {
						float rx = 16;
						float ry = 11;
						if (buttonSizes != null && k < buttonSizes.length) {
							String sizes[] = buttonSizes[k].split("x");
							if (sizes.length == 2) {
								try {
									rx = Float.parseFloat(sizes[0]);
									ry = Float.parseFloat(sizes[1]);
								} catch (NumberFormatException e) {
									rx = 16;
									ry = 11;
								}
							}
						}
						// Buttons share the display width equally and keep their ratio, e.g. width
						// 1080 with 4 buttons gives w = 270 and h = (270 / 16) * 11 = 185 at the
						// default ratio.
						int w = SgpImageUtil.getDispWidth(activity)/buttonCount;
						int h = (int) ((w/rx)*ry);
						if (maxHeight < h) {
							maxHeight = h;
						}
						if (k == 0) {
							// ボタンの倍率が指定されていればナビの高さに掛ける
							float scale = activity.getPrefs().getButtonMargin();
							if (scale != 0) {
								naviHeight = (int) (h*scale);
							} else {
								naviHeight = h;
							}
						}
						ImageButton child	= (ImageButton)naviButtonBase.getChildAt(k);
						child.getLayoutParams().height = h;
						child.getLayoutParams().width  = w;
						child.setScaleType(ImageView.ScaleType.FIT_XY);

						child.invalidate();
					}
					// The bar is as tall as its tallest button plus the top padding of the button
					// row.
					naviLayout.getLayoutParams().height = maxHeight+naviButtonBase.getPaddingTop();
				}
			}
			// 先頭のボタンは無効にする
			setNaviButtonEnabled(0, false);
			webHelper = new SgpJavaScriptInterface(activity);
		} catch (Exception ex) {
			Logger.error(TAG, ex.getMessage());
		}
		((RelativeLayout.LayoutParams) getLayoutParams()).bottomMargin = naviHeight;
		setWebViewClient(new SgpWebViewClient(activity));
		setWebChromeClient(new SgpWebChromeClient(activity, webHelper));
		// SVNOが0以外ならWebViewのデバッグを有効にする
		if (activity.getPrefs().getSvno() != 0 && SgpVersionUtil.isKitkatAndOver() == true) {
			Logger.info(TAG, "setWebContentsDebuggingEnabled");
			WebView.setWebContentsDebuggingEnabled(true);
		}
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Logger.warn(TAG, "onLongClick");
				WebView webView = (WebView)view;
				HitTestResult result = webView.getHitTestResult();
				String url = null;
				boolean match = false;
				// Only image hits whose URL contains a configured save substring offer saving;
				// anything else opens the options menu, and only while the navigation bar is
				// visible.
				if (result != null && result.getType() == HitTestResult.IMAGE_TYPE) {
					url = result.getExtra();

					for (int i = 0; i < saveImageUrls.length; i++) {
						if (url.contains(saveImageUrls[i])) {
							Logger.warn(TAG, "onLongClick " + saveImageUrls[i]);
							match = true;
							break;
						}
					}
				}
				
				if (match) {
					saveImage(url);
				} else {
					// ナビゲーションバーが表示されている時だけオプションメニューを開く
					LinearLayout base = (LinearLayout)activity.findViewById(R.id.navi_layout);
					if (base != null && base.getVisibility() == RelativeLayout.VISIBLE) {
						Logger.warn(TAG, "onLongClick openOptionsMenu");
						activity.openOptionsMenu();
					}
				}
				// Returning false leaves the long press unconsumed, so the WebView's default
				// handling still runs.
				return false;
			}
		});
	}

	public void loadPlainUrl(String url) {
		loadUrlWithRecovery(url, false);
	}

	public void loadUrlWithRecovery(final String url, boolean recovery) {

		// This check comes first, so the skipped call is dropped even when offline and without
		// touching retryUrl.
		if (skipNextLoad == true) {
			skipNextLoad = false;
			return;
		}

		if (!SgpNetworkUtils.isConnected(activity)) {

			String[] labels = {
					activity.getString(R.string.connectionRetry),
					activity.getString(android.R.string.cancel)
			};

			DialogHelper.createDialog(activity, new DialogHelper.DialogClickCallback() {
				@Override
				public void onClick(int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The retry reloads as a plain load, so a recovery request made while
							// offline is retried without recovery; any other button exits the
							// activity.
							loadPlainUrl(url);
							break;
						default:
							activity.doExit();
							break;
					}
				}
			}
			, activity.getString(R.string.connectionErrorTitle), null, labels);
		} else {

			// A plain load of the URL the recovery callback just loaded is dropped once; a
			// different URL only clears retryUrl and loads normally.
			if (recovery != true && retryUrl != null) {
				if (retryUrl.compareTo(url) == 0) {
					// 二度目のロードが指定された場合、必要があるのは最後の有効なロードだけ
					retryUrl = null;
					return;
				} else {
					retryUrl = null;
				}
			}

			final AppConfig config = AppConfig.getInstance(appContext);

			// A plain load clears pendingUrl, which also lets a still-running recovery load its
			// URL when it finishes.
			if (recovery != true) {
				pendingUrl = null;
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put(config.getUserAgentHeaderName(), SgpUtility.getUserAgent(activity));
				loadUrl(url, headers);
				return;
			}

			activity.startBillingRecovery(new SgpBillingRecovery.BillingRecoveryListener() {
				@Override
				public void onFinished(int recoveredCount) {
					// The URL is loaded only when something was recovered or pendingUrl was
					// already cleared; e.g. with 0 recovered and pendingUrl still set, nothing
					// loads and pendingUrl is cleared.
					if (recoveredCount > 0 || pendingUrl == null) {
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put(config.getUserAgentHeaderName(), SgpUtility.getUserAgent(activity));
						skipNextLoad = true;
						loadUrl(url, headers);
						retryUrl = url;
					}
					pendingUrl = null;
				}
			});
		}
	}

	/**
	 * The button row is looked up again on each call and the child at pos is cast to ImageButton.
	 */
	public void setNaviButtonEnabled(int pos, boolean enabled) {
		int id				= activity.getPrefs().getResourceId("navibutton_layout", "id");
		LinearLayout base	= (LinearLayout)activity.findViewById(id);
		ImageButton child	= (ImageButton)base.getChildAt(pos);
		if (enabled) {
			child.setEnabled(true);
		} else {
			child.setEnabled(false);
		}
	}
	
	public void setHideNaviBar(boolean isHide) {
		Logger.debug(TAG, "setHideNaviBar isHide = " + isHide);

		naviLayout = getNaviLayout();
		if  (naviLayout == null) {
			return;
		}

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)getLayoutParams();
		// Hiding removes the bottom margin so the page fills the space the bar occupied; showing
		// restores naviHeight.
		if (isHide) {
			naviLayout.setVisibility(LinearLayout.GONE);
			param.bottomMargin = 0;
		} else {
			naviLayout.setVisibility(LinearLayout.VISIBLE);
			naviLayout.invalidate();
			param.bottomMargin = naviHeight;
		}
	}

	public void startTimer() {
		Logger.error(TAG, "startTimer TIMER:START");
		// A second call while a task exists does nothing; otherwise any open dialog is dismissed
		// before the new task runs.
		if (timerTask == null) {
			dismissDialog();
			timerTask	= new SgpWebTimerTask(this);
			timerTask.execute();
		}
	}
	
	public void stopTimer() {
		if (timerTask != null) {
			// The task is cancelled and its onCancelled is also invoked directly before the
			// reference is dropped; the dialog is dismissed even when no task was running.
			timerTask.cancel(false);
			timerTask.onCancelled();
			timerTask	= null;
		}
		dismissDialog();
	}
	
	/**
	 * On timeout the activity shows its timeout view; in both cases any task is stopped as in
	 * stopTimer, but the dialog is left open.
	 */
	public synchronized void handleTimeout(boolean isTimeout) {
		Logger.debug(TAG, "viewTimeout flg = " + isTimeout);
		if (isTimeout) {
			activity.showViewTimeout();
		}
		if (timerTask != null) {
			timerTask.cancel(false);
			timerTask.onCancelled();
			timerTask	= null;
		}
	}

}
