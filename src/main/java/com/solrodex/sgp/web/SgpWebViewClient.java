/*
 * Steers the game WebView's page loads. onPageStarted stops any running timer, updates the
 * navigation state, shows the navi layout and starts a new timer. onPageFinished stops the timer,
 * hides the layout, clears history when loadingFlag is set, and for untitled pages under the
 * configured game URL asks the server, with a JSON GET on the same URL, whether to show the navi
 * bar or require an update. Both error overloads lead into errorReceived, and both URL-override
 * overloads lead into overrideUrlLoading. mView holds whichever view the latest callback received.
 */
package com.solrodex.sgp.web;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.solrodex.sgp.R;
import com.solrodex.sgp.activity.SgpWebviewActivity;
import com.solrodex.sgp.util.SgpNetworkUtils;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.net.HttpGetJsonTask;
import app.net.JsonResultListener;

public class SgpWebViewClient extends WebViewClient {
    private final SgpWebviewActivity activity;
    private static final String TAG = "SgpWebViewClient";
    private SgpWebView mView = null;
    private String mCurrentUrl = null;

    public SgpWebViewClient(SgpWebviewActivity activity) {
        this.activity = activity;
    }

    /**
     * Stops the timer, hides the view and calls setHideNaviBar(false). It then reloads failingUrl
     * through loadPlainUrl unless the second ::-separated field is ERR_ADDRESS_UNREACHABLE or
     * ERR_INSUFFICIENT_RESOURCES. For example, net::ERR_TIMED_OUT is reloaded, and a description
     * without :: is never reloaded.
     */
    private void errorReceived ( WebView view, int errorCode, String description, String failingUrl ) {
        Logger.error(TAG, "errorReceived errorCode = " + errorCode + " description = " + description + " failingUrl = " + failingUrl );
        mView = (SgpWebView) view;
        mView.stopTimer();

        Logger.debug(TAG, String.format(Locale.US, "errorCode:%d", errorCode));
        mView.setVisibility(WebView.INVISIBLE);
        mView.setHideNaviBar(false);

        if (description != null) {
            String[] errorArray = description.split("::");
            if ((errorArray != null) && (errorArray.length > 1)) {
                if ((!errorArray[1].equals("ERR_ADDRESS_UNREACHABLE")) &&
                        (!errorArray[1].equals("ERR_INSUFFICIENT_RESOURCES"))) {
                    mView.loadPlainUrl(failingUrl);
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // APIレベルに応じたエラーコードの通知
        // API23未満はこのルート.
        Logger.error(TAG, "onReceivedError not M" );
        errorReceived(view, errorCode, description, failingUrl);
    }

    /**
     * Android 6.0(M,API23)以上で使用可能
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError errorResponse) {
        // APIレベルに応じたエラーコードの通知
        Logger.error(TAG, "onReceivedError M isMainFrame " + request.isForMainFrame() );
        // Subresource failures are only logged; only a failed main document reaches errorReceived.
        if (request.isForMainFrame()) {
            // メインフレームの場合のみ欲しいエラーのみを引数に渡す.
            int errorCode = errorResponse.getErrorCode();
            String description = errorResponse.getDescription().toString();
            String failingUrl = request.getUrl().toString();
            errorReceived(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.info(TAG, "shouldOverrideUrlLoading url = " + url );
        // true tells WebView to skip loading the URL, and false lets it load the URL itself.
        return overrideUrlLoading(view, url);
    }

    /**
     * Android 7.0(N,API24)以上で使用可能
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Logger.info(TAG, "shouldOverrideUrlLoading N" );
        Logger.error(TAG, "shouldOverrideUrlLoading N isMainFrame " + request.isForMainFrame() );
        // Uses only the request's URL, so main-frame and subframe navigations are handled the same
        // way.
        return overrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug(TAG, "onPageStarted url = " + url);
        mView = (SgpWebView) view;
        // Stops any previous watchdog before anything else; a fresh one is started at the end of
        // this method.
        mView.stopTimer();
        mView.changeNaviBar(url);
        // Reset at every start, so a clear_history alert only affects the load that is in
        // progress.
        mView.loadingFlag = false;
        mView.changeNaviEnabled(url);
        super.onPageStarted(view, url, favicon);

        LinearLayout naviLayout = (LinearLayout) activity.findViewById(R.id.navi_layout);
        if (naviLayout != null) {
            //ナビボタンを表示する
            if (naviLayout.getVisibility() != View.VISIBLE)
            {
                naviLayout.setVisibility(View.VISIBLE);
            }
        }

        mView.checkWakeLock(url);
        mView.checkSendReceipt(url);
        mView.startTimer();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug(TAG, "onPageFinished url = " + url);
        mView = (SgpWebView) view;
        // The view becomes visible again only with a connection, so a page hidden by errorReceived
        // stays hidden while offline.
        if ( ( mView.getVisibility() != View.VISIBLE ) && ( SgpNetworkUtils.isConnected(activity) ) )
        {
            view.setVisibility( WebView.VISIBLE );
        }
        mView.stopTimer();
        super.onPageFinished(view, url);
        view.requestFocus(View.FOCUS_DOWN);

        LinearLayout naviLayout = (LinearLayout) activity.findViewById(R.id.navi_layout);
        if (naviLayout != null) {
            //ナビボタン非表示にする
            if (naviLayout.getVisibility() == View.VISIBLE) {
                naviLayout.setVisibility(View.GONE);
            }
        }
        if (mView.loadingFlag)
        {
            mView.clearHistory();
        }
        mView.loadingFlag = false;

        // A page with a title needs no server check.
        if (view.getTitle() != null) {
            return;
        }

        //タイトル無しチェック
        boolean titleMissing = false;
        // Only game-server pages count: the URL must begin with the configured game URL and must
        // not be a file: URL. A noTitleUrls entry exempts the page only when it is found past
        // index 0.
        if ( (url.indexOf(activity.getPrefs().getGsUrl() ) == 0) && ( url.indexOf("file:") != 0 ) ) {
            titleMissing = true;
        }
        if (titleMissing) {
            if ((mView.noTitleUrls != null)) {
                for (int i = 0; i < mView.noTitleUrls.length; i++) {
                    if (url.indexOf(mView.noTitleUrls[i]) > 0) {
                        titleMissing = false;
                        break;
                    }
                }
            }
        }

        if (titleMissing) {
            Logger.debug(TAG, "[タイトル無しページ]" + url);
        }
        else
        {
            return;
        }

        // Requests the same URL as JSON with the activity's user agent. A missing status counts as
        // 0 and, like 404, falls through to setHideNaviBar(false). Status 499 shows the
        // update-required screen instead, and 200 returns early when entry is absent or a non-null
        // string.
        HttpGetJsonTask httpTask = new HttpGetJsonTask(activity.getUserAgent());
        httpTask.setListener(new JsonResultListener() {
            @Override
            public void onResult(JSONObject json) {
                Logger.debug(TAG, "onGetJsonFinished");
                try {
                    int status = 0;
                    if (json.has("status")) {
                        status = (Integer) json.get("status");
                    }

                    if (status == HttpURLConnection.HTTP_OK) {
                        // entryがnullのときのみナビバーを表示する
                        if (!json.has("entry") || (String) json.get("entry") != null) {
                            return;
                        }
                    } else if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    } else if (status == 499) {
                        activity.showUpdateRequired();
                        return;
                    }
                    mView.setHideNaviBar(false);
                } catch(JSONException e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        });
        httpTask.execute(url);
    }

    /**
     * Hides the navi layout and then keeps URLs that start with the game URL inside the WebView by
     * returning false, reloading through loadPlainUrl first when offline. Every other URL goes to
     * an ACTION_VIEW intent and returns true.
     */
    public boolean overrideUrlLoading (WebView view, String url) {
        Logger.debug(TAG, "overrideUrlLoading url = " + url );
        mView = (SgpWebView) view;

        LinearLayout naviLayout = (LinearLayout) activity.findViewById(R.id.navi_layout);
        if (naviLayout != null) {
            // ナビボタン非表示にする
            if (naviLayout.getVisibility() == View.VISIBLE) {
                naviLayout.setVisibility(View.GONE);
            }
        }

        String gsurl = activity.getPrefs().getGsUrl();
        Logger.debug(TAG, "overrideUrlLoading gsurl = " + gsurl );

        if ( url.startsWith(gsurl) ) {
            if (!SgpNetworkUtils.isConnected(activity)) {
                mView.loadPlainUrl(url);
            }
            return false;
        }
        try {
            // 標準ブラウザで表示
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            Logger.debug(TAG, "標準ブラウザで開く url = " + url);
            activity.startActivity(intent);
            return true;
        }
        catch( ActivityNotFoundException e )
        {
            // When no app handles the URL, a sol scheme followed later by ://game.example is
            // mapped to a store details page. The text between sol and the first colon is appended
            // to the package prefix, so solabc: yields the suffix abc.
            String packageName = null;
            if (url.startsWith("sol") && url.indexOf("://game.example") > 0) {
                int position = url.indexOf(":");
                if (position > 0) {
                    try {
                        packageName = "com.example.game.android." + url.substring(3, position);
                    } catch (Exception eb) {
                        packageName = null;
                    }
                }
            }
            if (packageName != null){
                try {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    storeIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    activity.startActivity(storeIntent);
                } catch (Exception e2) {
                    return true;
                }
            }
        } catch( Exception e ) {
            // Every failure path still returns true, so the WebView never loads a non-game URL
            // itself.
            return true;
        }
        return true;
    } // overrideUrlLoading
}
