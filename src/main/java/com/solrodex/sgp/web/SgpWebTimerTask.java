/*
 * Watches one page load from a background thread. The constructor sets a deadline 30 seconds
 * ahead, and doInBackground polls every 100 ms until the deadline passes, is cleared to 0, or the
 * thread is interrupted. onPostExecute hands the outcome to the web view's handleTimeout.
 * onCancelled zeroes the deadline through the same synchronized accessors the polling thread
 * reads.
 */
package com.solrodex.sgp.web;

import android.os.AsyncTask;

import java.util.Calendar;

import app.log.Logger;

/**
 * webの読み込みが時間内に終わるかを確認するタイマー的なクラス
 * タスクの時間管理はgetTimeInMillis()で各時間間隔の計算をしているがこの方法だとこの間にユーザーが端末の時間を変更していた場合処理の保証はしない。
 */
public class SgpWebTimerTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "SgpWebTimerTask";
    private final SgpWebView webView;
    private final int timeoutMillis = 30 * 1000;
    /**
     * 0 means no pending timeout; any other value is a wall-clock time in milliseconds, shared
     * between the UI thread and the background thread.
     */
    private long deadline = 0;

    /**
     * タイムアウト時刻を30秒後に設定するコンストラクタ
     */
    public SgpWebTimerTask(SgpWebView webView) {
        this.webView = webView;
        resetDeadline();
    }

    private synchronized void resetDeadline() {
        this.deadline = Calendar.getInstance().getTimeInMillis() + timeoutMillis;
    }

    private synchronized void clearTimeout() {
        Logger.debug(TAG, "clearTimeoutTime");
        this.deadline = 0;
    }

    private synchronized long getDeadline() {
        return this.deadline;
    }

    /**
     * タイムアウトするかキャンセルされるまで待機する
     *
     * @return タイムアウトした場合true
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return waitForTimeout(params);
    }

    /**
     * Returns true only when a still-set deadline has passed. With a deadline of t+30000, the
     * first 100 ms poll after that moment reports the timeout.
     */
    protected Boolean waitForTimeout(Void... params) {
        boolean isTimeout = false;

        while (true) {
            final long currentDeadline = getDeadline();
            if (!(currentDeadline != 0)) {
                Logger.error(TAG, "処理終了");
                break;
            } else {
                if (!(Calendar.getInstance().getTimeInMillis() <= currentDeadline)) {
                    Logger.error(TAG, "timeOut");
                    isTimeout = true;
                    break;
                } else {
                    // タイムアウト時刻を越えるまでスリープして待つ
                    try {
                        // Expiry, a cleared deadline or an interrupt (cancel(true)) leaves the
                        // loop; an interrupt reports no timeout.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }

        // Also turns an observed expiry into false when the deadline was cleared just afterwards.
        if (!(getDeadline() != 0)) {
            // キャンセルされた場合はfalseを返す
            isTimeout = false;
        }

        return isTimeout;
    }

    /**
     * タイムアウトかの結果をwebViewへ通知する
     */
    protected void onTimeoutResult(Boolean isTimeout) {
        Logger.debug(TAG, "SgpWebTimerThread onPostExecute isTimeout = " + isTimeout);
        if (this.webView != null) {
            this.webView.handleTimeout(isTimeout);
        }
    }

    /**
     * キャンセルが行われたときのコールバック
     */
    @Override
    protected void onCancelled() {
        Logger.debug(TAG, "onCancelled");
        clearTimeout();
    }

    @Override
    protected void onPostExecute(Boolean isTimeout) {
        onTimeoutResult(isTimeout);
    }
}
