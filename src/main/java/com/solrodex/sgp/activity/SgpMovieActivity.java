/*
 * Plays one video from the app's raw resources, named by the "play_file" intent extra or else by
 * the "OPENING_MOVIE" preference, on a black full-window background. Completion, any touch, or a
 * missing file name leads to finishPlayback, which acts only once because stopPlayback clears
 * videoView. After that, an intent built by createResultIntent just closes the screen. Otherwise,
 * if the application allows creating a new id, SgpWebviewActivity is opened after one second and
 * this screen finishes. Pausing rewinds the video, so resuming plays it from the start.
 */
package com.solrodex.sgp.activity;

import app.log.Logger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.solrodex.sgp.R;
import com.solrodex.sgp.util.SgpVersionUtil;

/**
 * 動画アクティビティ
 * 
 */
@SuppressLint("Registered")
public class SgpMovieActivity extends SgpBaseActivity {

    /** Log Tag */
    private static final String logTag = "SgpMovieActivity";

    /** 動画再生View */
    private VideoView videoView = null;

    /**
     * 動画再生を終了する。<br>
     * 起動時の「request_code」が 1 の場合は終了し、それ以外は条件を満たせば「SgpWebviewActivity」を起動して終了する。
     */
    private void finishPlayback() {
        // Playback ends once: later touches, completion or errors find videoView cleared.
        if (videoView == null) {
            return;
        }

        /* 再生終了 */
        stopPlayback();

        // request_code 1 is set by createResultIntent, and such a launch only closes the screen.
        // Otherwise the webview opens after 1000 ms when canCreateNewId is true; when it is false,
        // nothing else is started here.
        boolean closeOnly = getIntent().getIntExtra("request_code", 0) == 1;
        if (closeOnly == true) {
            /* 結果返却：無し */
            finish();
        } else if (application.canCreateNewId() == true) {
            new Handler().postDelayed(new OpenWebviewRunnable(), 1000);
        }
    }

    /**
     * 「request_code」に 1 を付けた起動Intentを返す。<br>
     * 
     * @param activity
     *            起動元のアクティビティ
     * @return 動画再生Activity用の起動Intent
     */
    public static Intent createResultIntent(final Activity activity) {
        Logger.debug(logTag, "createResultIntent " + activity.getLocalClassName());

        Intent intent = new Intent(activity, SgpMovieActivity.class);
        // With this extra, finishPlayback only finishes the activity and never opens the webview.
        intent.putExtra("request_code", 1);

        return intent;
    }

    /**
     * 動画再生を中止する。
     */
    private void stopPlayback() {
        /* スリープ状態許可 */
        allowScreenOff();

        if (videoView != null) {
            try {
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage());
            }
            // With videoView cleared, later calls to finishPlayback, onPause, onResume and this
            // method skip the view.
            videoView = null;
        }
    }

    /* (non-Javadoc)
     * @see com.solrodex.sgp.activity.SgpBaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* 動画ファイル名 */
        String playFileName = getIntent().getStringExtra("play_file");

        View decor = this.getWindow().getDecorView();
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable. The
        // decor's drawable is cleared, and then the decor is filled black.
        if (SgpVersionUtil.isJellybeanAndOver()) {
            // Jelly Bean以上の場合
            decor.setBackground(null);
        } else {
            decor.setBackgroundDrawable(null);
        }
        decor.setBackgroundColor(Color.BLACK);

        setContentView(R.layout.activity_movie);

        /* ビデオビューを取得 */
        videoView = (VideoView) this.findViewById(R.id.movieVideoView);

        /* 余白の調整 */
        videoView.setPadding(0, 0, 0, 0);
        videoView.invalidate();

        // Playback starts only once the player reports that it is prepared; exceptions from start
        // are ignored.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {

                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.start();
                    } catch (Exception e) {

                    }
                }
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                Logger.debug(logTag, "onCompletion");

                finishPlayback();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
                Logger.debug(logTag, "onError");
                // Returning false leaves the error to VideoView's default handling; this listener
                // does not end playback itself.
                return false;
            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View view, final MotionEvent event) {
                // Any touch ends playback. Returning false leaves the event unconsumed.
                finishPlayback();
                return false;
            }
        });

        /* プロファイル定義からオープニングムービーファイル名を取得 */
        if (TextUtils.isEmpty(playFileName)) {
            // The preference is the fallback when the extra is missing or empty.
            playFileName = preferences.getString("OPENING_MOVIE");
        }

        /* ムービーファイル名の指定がある場合 */
        if (TextUtils.isEmpty(playFileName) == false) {
            // The path is an android.resource URI built from the package name and the id of the
            // raw resource with that name.
            String src = "android.resource://" + getPackageName() + "/" + preferences.getResourceId(playFileName, "raw");

            videoView.setVideoPath(src);
        } else {
            /* ムービーファイル名の指定が無い場合 */
            finishPlayback();
        }
    }

    /* (non-Javadoc)
     * @see com.solrodex.sgp.activity.SgpBaseActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see com.solrodex.sgp.activity.SgpBaseActivity#onPause()
     */
    @Override
    public final void onPause() {
        /* スリープ状態許可 */
        allowScreenOff();

        if (videoView != null) {
            try {
                // Pausing rewinds to position 0, so onResume then plays from the beginning.
                videoView.pause();
                videoView.seekTo(0);
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage());
            }
        }
        super.onPause();
    }

    /* (non-Javadoc)
     * @see com.solrodex.sgp.activity.SgpBaseActivity#onResume()
     */
    @Override
    public final void onResume() {

        super.onResume();

        /* スリープ状態禁止 */
        keepScreenOn();
        if (videoView != null) {
            try {
                // After onPause the view is not playing, so start() runs from the rewound
                // position; resume() is used only if the view is still playing.
                if (videoView.isPlaying()) {
                    videoView.resume();
                } else {
                    videoView.start();
                }
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage());
            }
        }
    }

    /**
     * SgpWebviewActivityを起動して終了する。
     *
     */
    class OpenWebviewRunnable implements Runnable {
        @Override
        public void run() {
            Intent intent = new Intent(getApplication(), SgpWebviewActivity.class);
            // The webview is placed at the top of a task, with any activities above it cleared,
            // and finish() then removes this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
        }
    }
}
