/*
 * Shows the device's Google accounts, lets the user pick one, and reports the linked account back
 * to the calling activity through setResult. onStart either asks for the GET_ACCOUNTS permission
 * (Marshmallow up to, but not including, Oreo) or goes straight to loadAccounts. loadAccounts
 * builds the GoogleAccountHelper shared with AccountsTask and with the list adapter, then fills
 * the list. Tapping an account runs checkAccount; the helper's callback then feeds the returned
 * googleId to startOauth. startOauth posts the link request and finishes the activity with the
 * server status and the resulting IDs as the result.
 */
package com.solrodex.sgp.activity;

import R.DeviceUser;
import R.AccountLinker;

import app.net.PostResultListener;
import app.net.HttpPostJsonTask;
import app.dialog.DialogHelper;
import app.log.Logger;
import app.account.GoogleAccountHelper;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.util.SgpImageUtil;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サードパーティのOAuth認証画面を表示する。
 */
public class SgpOauthActivity extends SgpBaseActivity {
	final static String TAG = "SgpOauthActivity";
	/**
	 * Created anew on each loadAccounts call; AccountsTask, onActivityResult and the row click
	 * handler all read it, so none of them may run before loadAccounts.
	 */
	GoogleAccountHelper accountPicker = null;
	/**
	 * Read from the launching intent's "requestCode" extra, defaulting to 0; startOauth compares
	 * it with requestCodeOauthLink, requestCodeOauthCheck and requestCodeOauthChange.
	 */
	private int requestCode = 0;
	/**
	 * Time of the last accepted account tap in milliseconds; 0 lets the next tap through, and
	 * every failure path resets it to 0.
	 */
	private long lastClickTime = 0;
	/**
	 * Request code for the account-access consent screen launched by RetryClickListener;
	 * onActivityResult ignores all other codes.
	 */
	final int accountAccessRequestCode = 1001;
	/**
	 * Matched in onRequestPermissionsResult to recognise the GET_ACCOUNTS request made here.
	 */
	final int permissionRequestCode = 1002;

	/**
	 * Logo margins in left, top, right, bottom order, each passed to SgpImageUtil.getSize together
	 * with 640 before being applied.
	 */
	private static final int[] LOGO_MARGINS = new int[] { 0, 20, 0, 20 };

    /**
     * When GET_ACCOUNTS is not granted, shows an explanation dialog first, and only its button
     * issues the system permission request; onRequestPermissionsResult then continues the flow.
     */
    private void requestAccountsPermission() {
		if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
			String msg = preferences.getString("SGP_MSG_GET_ACCOUNTS_ACCESS");
				DialogHelper.showMessageWithCallback(activity,new DialogHelper.DialogClickCallback() {
					@Override
					public void onClick(int index) {
						requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, permissionRequestCode);
					}
				}, msg);
		} else {
			loadAccounts();
		}
	}

	/**
	 * Pre-Oreo devices read the accounts synchronously here. Oreo and later go through
	 * AccountsTask instead, which first requests account access off the main thread.
	 */
	private void loadAccounts() {
		requestCode = getIntent().getIntExtra("requestCode", 0);
		Logger.warn(TAG,"setItemList mRequestCode " + requestCode);
		accountPicker = new GoogleAccountHelper(
				SgpOauthActivity.this, 
				new GoogleAccountHelper.Callback() {
			@Override
			public void onResult(JSONObject json) {
				try {
					// A null json leaves status at 0, which falls through to showError(0) ("no
					// response"). A json without "status" yields -1, which only hides the progress
					// indicator.
					int status = 0;
					if (json != null) {
						if (json.has("status"))
							status = (int) json.get("status");
						else status = -1;
					}
					Logger.info(TAG, "OnAccountSelectListener onFinished status " + status);
					// Negative status re-enables account taps and hides the progress indicator
					// without showing any message.
					if (status < 0) {
						lastClickTime = 0;
						((LinearLayout) findViewById(R.id.progress)).setVisibility(View.GONE);

					} else if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
						String gid = (String) json.get("googleId");
						Logger.warn(TAG, "OnAccountSelectListener onFinished gid " + gid);
						startOauth(gid);

					} else {
						Logger.warn(TAG, "OnAccountSelectListener viewError status " + status);
						showError(status);
					}

				} catch (JSONException e) {
					Logger.error(TAG, e.getMessage());
				}
			}
		});
		((LinearLayout) findViewById(R.id.progress)).setVisibility(View.GONE);
		// On this path, AccountsTask shows the list, the retry dialog or the "no accounts" dialog
		// in onPostExecute.
		if (SgpVersionUtil.isOreoAndOver()) {
			new AccountsTask(this).execute(new String[0]);
		} else {
			Account[] accounts = accountPicker.getAccounts();
			if (accounts == null || accounts.length == 0) {
				String msg = preferences.getString("SGP_MSG_ERR_ACCOUNT_NONE");
				DialogHelper.showMessageWithCallback(activity,new DialogHelper.DialogClickCallback() {
					@Override
					public void onClick(int index) {
						setResult(Activity.RESULT_OK, null);
						finish();
					}
				}, msg);
			} else {
				showAccountList(accounts);
			}
		}
	}

	final void showAccountList(Account[] accounts) {
		AccountListAdapter adapter = new AccountListAdapter(this, accounts);
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
	}
	
	/**
	 * OAuth 
	 */
	private void startOauth(String googleId) {
		Logger.debug(TAG, "startPfOauth mRequestCode " + requestCode);
		// Only the link request code contacts the server. Any other code returns RESULT_CANCELED
		// right away with the chosen googleId.
		if (requestCode == requestCodeOauthLink) {
			Map<String, String> args = new HashMap<String, String>();
			args.put("termId", application.getTermId());
			args.put("authCode", application.getAuthCode());
			args.put("googleId", googleId);

			HttpPostJsonTask task = new HttpPostJsonTask(
					SgpUtility.getUserAgent(getApplicationContext()),
					new PostResultListener() {
				@Override
				public void onPostFinished(JSONObject result) {
					lastClickTime = 0;
					try {
						DeviceUser deviceUser = application.getOrCreateDeviceUser();
						int status = 0;
						// A null result keeps status 0, so the link branch shows the "no response"
						// error.
						if (result != null)
							status = (Integer) result.get("status");

						Logger.debug(TAG, "startPfOauth  gid = " + googleId);
						if (requestCode == requestCodeOauthLink) {
							if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
								showError(status);
							} else {
								//reset deviceuser
								try {
									application.setDeviceUser(new DeviceUser(
											deviceUser.getAndroidId(), deviceUser.getAppId(), 
											deviceUser.getTermId(), deviceUser.getAuthCode(), googleId, deviceUser.getFacebookId(), deviceUser.getStatus()));
								} catch (Exception e) {
									DialogHelper.showMessageWithCallback(activity,new DialogHelper.DialogClickCallback() {
										@Override
										public void onClick(int index) {
											finish();
										}
									}, getString(R.string.oauth_err_device_user) + "(googleId))");
								}

								application.setGoogleId(googleId);
								Intent intent = new Intent();
								intent.putExtra("googleId", googleId);
								// The HTTP status itself (200 or 201) is the result code the
								// caller receives.
								setResult(status, intent);
								finish();
							}
						} else {
							// For the check code, 200, 201 and 404 are accepted. For the change
							// code, only 200 and 201 are accepted. Any other code never errors:
							// for example, code 0 with status 500 still reaches setResult(500, …).
							if (requestCode != requestCodeOauthCheck ? (requestCode == requestCodeOauthChange && status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED)
									: (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED && status != HttpURLConnection.HTTP_NOT_FOUND)) {
								showError(status);
							} else {
								try {
									Logger.debug(TAG, "既存データもしくは新規データ");
									String termId = null;
									String authCode = null;
									String google_id = null;
									String facebook_id = null;
									// Only 200 or 201 carries an "entry" object. A check that gets
									// 404 returns with null termId, authCode and facebookId.
									if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
										JSONObject json = result.getJSONObject("entry");
										termId = json.getString("termId");
										// Empty termId or authCode throws JSONException; the catch
										// below only logs it, so the activity stays open with no
										// result set.
										if (TextUtils.isEmpty(termId)) {
											throw new JSONException("termId is null");
										}
										authCode = json.getString("authCode");
										if (TextUtils.isEmpty(authCode)){
											throw new JSONException("authCode is null");
										}
										google_id = json.getString("googleId");
										facebook_id = json.getString("facebook_id");

										try {
											application.setDeviceUser(new DeviceUser(
													deviceUser.getAndroidId(), deviceUser.getAppId(), 
													termId, authCode, google_id, facebook_id, status));										
										} catch (Exception e) {
											DialogHelper.showMessageWithCallback(activity,new DialogHelper.DialogClickCallback() {
												@Override
												public void onClick(int index) {
													finish();
												}
											}, getString(R.string.oauth_err_device_user) + "(googleId))");
										}
										application.setTermId(termId);
										// Only the change code pushes the new auth code and IDs
										// through updateAuthIds; check only stores the DeviceUser
										// and termId.
										if (requestCode == requestCodeOauthChange) {
											application.updateAuthIds(authCode, google_id, facebook_id);
										}
									}

									Intent intent = new Intent();
									intent.putExtra("googleId", googleId);
									intent.putExtra("termId", termId);
									intent.putExtra("authCode", authCode);
									intent.putExtra("facebookId", facebook_id);

									setResult(status, intent);
									finish();
								} catch (JSONException e) {
									Logger.error(TAG, e.getMessage());
								}
							}
						}
					} catch (JSONException e) {
						Logger.error(TAG, e.getMessage());
					}
				}
			});
			task.execute(activity.getServerUrls().getServerUrl(), AccountLinker.buildQuery(args));
		} else {
			// Returns the chosen googleId together with the application's current termId.
			Intent intent = new Intent();
			intent.putExtra("googleId", googleId);
			intent.putExtra("termId", application.getTermId());
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}

	/**
	 * ステータスに応じたエラーメッセージを表示する
	 */
	private void showError(int status) {
		// Resets lastClickTime and hides the progress indicator, so the user can pick an account
		// again after the alert.
		Logger.error(TAG, "viewError status " + status);
		lastClickTime = 0;
		((LinearLayout) findViewById(R.id.progress)).setVisibility(View.GONE);

		String msg = null;
		switch (status) {
		case HttpURLConnection.HTTP_NOT_FOUND : 
			msg = getString(R.string.oauth_err_not_found); break;
		case 432:
			msg = getString(R.string.oauth_err_432);
			break;
		case 433:
			msg = getString(R.string.oauth_err_433);
			break;
		case 434:
			msg = getString(R.string.oauth_err_434);
			break;
		// Status 0 means no usable response, for example a null result from the server call.
		case 0 :
			msg = getString(R.string.oauth_err_no_response) + "\nCODE:OA000"; break;
		default :
			// Unlisted statuses get a three-digit code suffix; for example, 500 gives
			// "\nCODE:OA500" and 5 gives "\nCODE:OA005".
			msg = getString(R.string.oauth_err_other) + String.format(Locale.US, "\nCODE:OA%03d", status); break;
		}

		if (msg == null) {
			setResult(Activity.RESULT_OK, null);
			finish();
		} else {
			DialogHelper.showAlert(activity, msg);
		}

	}

	@Override
	protected void handleBack() {
		Logger.warn(TAG, "backCallerActivity");
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		Logger.info(TAG, "onActivityResult " + requestCode + "," + resultCode + "," + resultData);
		// RESULT_OK from the consent screen reloads the accounts into the list. Any other result
		// closes the activity.
		if (requestCode != accountAccessRequestCode) return ;
		if (resultCode == Activity.RESULT_OK) {
			showAccountList(accountPicker.getAccounts());
		}else{
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Logger.debug(TAG, "onRequestPermissionsResult requestCode = " + requestCode);
		if (requestCode == permissionRequestCode) {
			// An empty grantResults array, which the platform returns when the request is
			// interrupted, still proceeds to loadAccounts.
			if (grantResults.length > 0) {
				boolean checkResult = true;
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						checkResult = false;
						break;
					}
				}
				Logger.debug(TAG, "checkResult = " + checkResult);
				if (checkResult) {
					loadAccounts();
				} else {
					setResult(Activity.RESULT_OK, null);
					finish();
				}
			} else {
				loadAccounts();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, so returning to the activity reloads accounts and recreates
		// accountPicker.
		if (SgpVersionUtil.isMarshmallowAndOver() && !SgpVersionUtil.isOreoAndOver()) {
			requestAccountsPermission();
		} else {
			loadAccounts();
		}
	}

	/**
	 * Create this activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.warn(TAG,"onCreate");
		setContentView(R.layout.google_account_picker);
		setupTitleBar();

		// Title bar
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(preferences.getOauthTitle());
		// Text size comes from SgpImageUtil.getTextSize with the values 640 and 24.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
			SgpImageUtil.getTextSize(activity, 640, 24));

		String color = preferences.getString("OAUTH_TITLE_COLOR");
		if (color != null && color.length() > 0)
			title.setTextColor(Color.parseColor(color));

		// The title background is resized to the display width, with the height taken from
		// getSize(640, 74).
		String bgPath = preferences.getListTitleBg();
		if (bgPath != null && bgPath.length() > 0) {
			Drawable bg = preferences.getDrawable(bgPath);
			bg = SgpImageUtil.resizeDrawable(activity, bg, 
					SgpImageUtil.getDispWidth(activity),
					SgpImageUtil.getSize(activity, 640, 74));
			title.setBackgroundDrawable(bg);
		}

		// Logo image
		ImageButton logo = (ImageButton) findViewById(R.id.logo);
		// The logo is drawn from the cancel-button drawable, and a tap on it closes the screen as
		// a cancel.
		String logoPath= preferences.getCancelButtonDrawable();
		if (logoPath != null && logoPath.length() > 0) {
			int width = SgpImageUtil.getSize(activity, 640, 267);
			int height = SgpImageUtil.getSize(activity, 640, 71);
			Drawable d = preferences.getDrawable(logoPath);
			d = SgpImageUtil.resizeDrawable(activity, d, width, height);
			logo.setImageDrawable(d);
			logo.getLayoutParams().height = height;
			logo.getLayoutParams().width = width;
			logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) logo.getLayoutParams();
			// MarginLayoutParams is the same object already changed for width and height, so all
			// three settings apply together.
			lp.setMargins(SgpImageUtil.getSize(this, 640, LOGO_MARGINS[0]),
				SgpImageUtil.getSize(this, 640, LOGO_MARGINS[1]),
				SgpImageUtil.getSize(this, 640, LOGO_MARGINS[2]),
				SgpImageUtil.getSize(this, 640, LOGO_MARGINS[3]));
			logo.invalidate();
		}
		// The listener is attached even when no logo drawable is configured, so the button always
		// cancels with RESULT_OK and no data.
		logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK, null);
				finish();
			}
		});
	}

	/**
	 * Account List
	 *
	 */
	class AccountListAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Object[] accounts;

		public AccountListAdapter(Context context, Object[] list) {
			inflater = LayoutInflater.from(context);
			accounts = list;
		}

		@Override
		public int getCount() {
			return accounts.length;
		}

		@Override
		public Object getItem(int position) {
			return accounts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and attaches its own click listeners, bound to this
			// position.
			View view = inflater.inflate(R.layout.google_account_picker_item, null);

			ViewHolder holder = new ViewHolder();
			holder.iconButton = (ImageButton) view.findViewById(R.id.google_login_icon);
			String iconPath = preferences.getSelectButtonDrawable();
			if (!TextUtils.isEmpty(iconPath)) {
				Drawable icon = preferences.getDrawable(iconPath);
				holder.iconButton.setImageDrawable(icon);
				holder.iconButton.invalidate();
			}

			holder.iconButton.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// double click suppression
							long clickTime = Calendar.getInstance().getTimeInMillis();
							// Accepts a tap only when the previous accepted tap was over 30
							// seconds ago. With lastClickTime 100000, a tap at 110000 fails the
							// test (100000 < 80000 is false), while one at 131000 passes.
							if (lastClickTime < clickTime - 30 * 1000) {
								LinearLayout progress = (LinearLayout) findViewById(R.id.progress);
								if (progress != null)
									progress.setVisibility(View.VISIBLE);

								Object account = getItem(position);
								// A null item undoes the progress display and clears
								// lastClickTime, so a later tap is not blocked.
								if (account != null) {
									lastClickTime = clickTime;
									String acctName = ((Account) account).name;
									// The result arrives later in the GoogleAccountHelper callback
									// set up in loadAccounts, which then calls startOauth or
									// showError.
									accountPicker.checkAccount(acctName);
								} else {
									lastClickTime = 0;
									if (progress != null)
										progress.setVisibility(View.GONE);
								}
							}
						}
					});
			holder.titleView = (TextView) view.findViewById(R.id.account_name);
			holder.titleView.setText(((Account) accounts[position]).name);

			view.setTag(holder);

			// Set item backgraund image
			String itemBgPath = preferences.getListBg();
			Drawable itemBg = preferences.getDrawable(itemBgPath);
			view.setBackgroundDrawable(itemBg);
			RelativeLayout itemBase = (RelativeLayout) view.findViewById(R.id.contents);

			// The empty listener makes the row body consume taps, so only the icon button starts
			// account selection.
			itemBase.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			return view;
		}

		class ViewHolder {
			ImageButton iconButton;
			TextView titleView;
		}
	}

}
