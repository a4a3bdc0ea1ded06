/*
 * Lets the user pick a Google account registered on the device, confirm the choice in a dialog,
 * get an OAuth2 token for the profile scope, and check that token against Google's tokeninfo
 * endpoint. getAccounts must run first because it creates accManager and fills mapAcc, which
 * checkAccount and the token steps read. Control then goes from checkAccount to the dialog,
 * requestToken, accountCallback, an HttpPostJsonTask post, and handleTokenInfo, which reports to
 * the Callback. On a 401 or a 400 invalid_token answer, the token is invalidated and a new one is
 * requested.
 */
package app.account;

import R.AccountLinker;

import app.dialog.DialogHelper;
import app.log.Logger;
import app.net.HttpPostJsonTask;
import app.net.PostResultListener;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAccountHelper {

  /**
   * Receives a JSONObject whose "status" is -1 when the user cancels or the token request fails,
   * or the tokeninfo status otherwise, plus "googleId" on success.
   */
  public interface Callback {
    public void onResult(JSONObject obj);
  }

  private static final String TAG = "GoogleAccountHelper";

  private SgpBaseActivity activity = null;
  private Callback listener = null;

  /**
   * Account chosen in checkAccount; requestToken asks for its token and handleTokenInfo reports
   * its name as googleId.
   */
  private Account account = null;
  private Bundle authResult = null;
  /**
   * Last token returned by the account manager; it is invalidated before a retry so the next
   * request does not get the same cached token.
   */
  private String authToken = null;
  private AccountManager accManager = null;
  /**
   * Maps account name to Account; it is rebuilt on every getAccounts call, and if two accounts
   * share a name the later one wins.
   */
  private HashMap mapAcc = null;

  public GoogleAccountHelper(SgpBaseActivity activity, Callback listener) {
    this.activity = activity;
    this.listener = listener;
  }

  /**
   * authTokenを要求する
   */
  private void requestToken() {
    try {
      // Passing the activity lets the account manager show its own prompt; the outcome arrives in
      // accountCallback, and an exception here is only logged, so the listener gets no result.
      accManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/userinfo.profile", null, this.activity, accountCallback, null);
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }
  }

  /**
   * 取得したtokeninfoを確認
   * 401、あれば既存のトークンを破棄して再度トークンを要求
   * アプリ側でtokeninfoを確認する処理を実装する場合、ここに処理を追加
   * @param obj tokeninfo レスポンス
   */
  private void handleTokenInfo(JSONObject obj) {
    Logger.info(TAG, "checkTokenAsync");

    try {
      // Stays 0 when obj is null or has no "status", which yields a result with status 0 and no
      // googleId.
      int status = 0;

      if (obj != null) {
        // HTTPステータスコードを取得
        int code = 0;
        if (obj.has("code") == true) {
          code = ((Integer) obj.get("code")).intValue();
        }
        // 401の場合
        if (code == 401) {
          // トークンがある場合のみ破棄して再取得
          if (authToken != null) {
            // On 401 with a token, dropping it forces a fresh token; the return skips the callback
            // because the retried round reports instead. With no token, the code goes on to the
            // status check.
            accManager.invalidateAuthToken("com.google", authToken);
            // token再取得
            requestToken();
            return;
          }
        }

        // HTTPステータスコードを取得
        if (obj.has("status") == true) {
          // "status" is read separately from "code"; only "status" decides the 400 retry and the
          // success check below.
          status = ((Integer) obj.get("status")).intValue();
        }

        // 400の場合
        if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
          // パラメータのチェック
          if (obj.has("error") == true && ((String) obj.get("error")).compareTo("invalid_token") == 0) {
            // tokenを破棄
            if (authToken != null) {
              // invalid_token retries even without a stored token; only the invalidation needs
              // one.
              accManager.invalidateAuthToken("com.google", authToken);
            }
            // token再取得
            requestToken();
            return;
          }
        }
      }

      // 返り値を返す
      // 200もしくは201の場合のみ正常なので googleId をセットする
      String googleId = null;
      // E.g. status 200 or 201 puts account.name as googleId; 0, 400 with another error, or 404
      // leave it null.
      if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED) {
        googleId = account.name;
      }

      JSONObject jsonObj = new JSONObject();
      jsonObj.put("status", status);
      jsonObj.put("googleId", googleId);

      // コールバック
      listener.onResult(jsonObj);

    } catch (JSONException e) {
      Logger.error(TAG, e.getMessage());
    } catch (Exception e) {
      Logger.error(TAG, e.getMessage());
    }
  }

  /**
   * 選択されたアカウントの確認ダイアログを表示する。
   */
  public void checkAccount(String name) {
    Logger.info(TAG, "checkAccount account " + name);
    // A null or unknown name returns with no callback and the list left enabled.
    if (name == null) {
      return;
    }

    // アカウントを取得
    account = (Account) mapAcc.get(name);
    if (account == null) {
      return;
    }

    // リストを押下できないようにする
    ListView listView = (ListView) activity.findViewById(R.id.list_view);
    // Blocks a second selection while the dialog and token request are in progress; the list is
    // re-enabled on cancel or in accountCallback.
    listView.setEnabled(false);

    // 確認ダイアログを表示
    String devAdd = activity.getString(R.string.developping_add);
    if (devAdd != null) {
      // アカウント情報をセットして表示
      String msg = devAdd + "\n" + name;

      // 確認ダイアログ
      DialogHelper.showMessage(
        this.activity,
        new DialogHelper.DialogClickCallback() {

          @Override
          public void onClick(int which) {
            // Only the positive button goes on to the token request; any other button re-enables
            // the list and reports status -1.
            if (which == DialogInterface.BUTTON_POSITIVE) {
              // 次に進む
              requestToken();
            } else {
              // キャンセルしたらリストを押下可にする
              ListView listView = (ListView) activity.findViewById(R.id.list_view);
              listView.setEnabled(true);
              // コールバック
              JSONObject obj = new JSONObject();
              try {
                obj.put("status", -1);
              } catch (JSONException e) {
                e.printStackTrace();
              }
              listener.onResult(obj);
            }
          }
        },
        msg);
    }
  }

  /**
   * Androidに登録されたGoogleアカウントを取得
   */
  public Account[] getAccounts() {
    if (accManager == null) {
      accManager = AccountManager.get(activity);
    }
    // Account type "com.google" limits the list to Google accounts; the same type is used when
    // invalidating tokens.
    Account[] accounts = accManager.getAccountsByType("com.google");

    // アカウントのマッピング情報を持つ。
    mapAcc = new HashMap();
    for (int nIndex = 0; nIndex < accounts.length; nIndex++) {
      mapAcc.put(accounts[nIndex].name, accounts[nIndex]);
    }
    return accounts;
  }

  /**
   * Googleログイン コンプリート
   */
  private AccountManagerCallback accountCallback = new AccountManagerCallback() {
    @Override
    public void run(AccountManagerFuture future) {
      // Preset with status -1 and passed to the listener on every failure path below.
      JSONObject obj = new JSONObject();
      try {
        // リストの押下を可にする
        ListView listView = (ListView) activity.findViewById(R.id.list_view);
        // The list is enabled again as soon as the request finishes, before its outcome is known.
        listView.setEnabled(true);

        try {
          obj.put("status", -1);
        } catch (JSONException e) {
          e.printStackTrace();
        }

        try {
          // Cancel, I/O and authenticator failures each report status -1 and stop; only an
          // authenticator failure also shows an alert.
          authResult = (Bundle) future.getResult();
        } catch (OperationCanceledException e1) {
          listener.onResult(obj);
          return;
        } catch (IOException e1) {
          listener.onResult(obj);
          Logger.error(TAG, "IOException " + e1);
          return;
        } catch (AuthenticatorException e1) {
          // 認証失敗の場合に表示するダイアログ
          listener.onResult(obj);
          Logger.error(TAG, "AuthenticatorException");
          DialogHelper.showAlert(activity, activity.getString(R.string.fail_to_auth));
          return;
        }

        // A non-null "intent" means the user must act on an account screen first; on that path the
        // listener is not called here.
        Intent intent = (Intent) authResult.get("intent");
        if (intent != null) {
          // 第三者の認証が走った場合、
          // ユーザー操作は、認証画面の指示に従う
          intent.setFlags(intent.getFlags() & (~Intent.FLAG_ACTIVITY_NEW_TASK));
          activity.startActivityForResult(intent, 0);
        } else {
          // トークン取得
          authToken = authResult.getString("authtoken");

          // tokeninfo確認の前処理
          String tokenInfoUrl = "https://www.googleapis.com/oauth2/v1/tokeninfo";
          HashMap params = new HashMap();
          // The token is passed as the access_token parameter, built into a query by
          // AccountLinker.buildQuery and sent as the task's second argument.
          params.put("access_token", authToken);

          // トークンの値はログに出さない
          Logger.error(TAG, "mToken = " + (authToken != null ? "(set)" : "null"));
          HttpPostJsonTask task = new HttpPostJsonTask(
            SgpUtility.getUserAgent(activity.getApplicationContext()),
            new PostResultListener() {

              @Override
              public void onPostFinished(JSONObject obj) {
                // The tokeninfo response goes to handleTokenInfo, which either retries the token
                // or calls the listener.
                handleTokenInfo(obj);
              }
            });
          String option = AccountLinker.buildQuery(params);
          Logger.warn(TAG, "AUTH_URI " + tokenInfoUrl);
          task.execute(tokenInfoUrl, option);
        }
      } catch (Exception e) { // tryここまで
        // Any other runtime error is only logged, and the listener gets no result.
        Logger.error(TAG, e.getMessage());
      }
    }

  };
}
