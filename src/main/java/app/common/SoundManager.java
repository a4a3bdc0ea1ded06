/*
 * Plays raw sound resources with MediaPlayer, keeping one list of tracks for background music
 * (BGM) and one for sound effects (SE). Each added SoundTrack runs a worker thread that starts
 * playback once the track is ready and queued, fades the volume down, or releases the player. A
 * released track posts a message to the handler, which removes finished tracks from its list and
 * queues the new head. In the BGM list only the head plays, so a new BGM waits behind the one
 * fading out. Sound is on unless a non-empty .sound_off file exists.
 */
package app.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import app.log.Logger;

import com.solrodex.sgp.SgpUtility;
import com.solrodex.sgp.activity.SgpBaseActivity;
import com.solrodex.sgp.util.SgpVersionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * サウンドの再生を行う。
 *
 */
public class SoundManager {

    private static final String TAG = "SoundManager";

    /**
     * フェードアウト中にスレッドの一周ごとに待つ時間(ミリ秒)
     */
    private final int fadeWaitMillis = 4;
    /**
     * スレッドの一周ごとにサウンド音量を下げる際の幅
     */
    private final float fadeStep = 0.1f;
    private SgpBaseActivity activity = null;
    private List<SoundTrack> bgmTracks = null;
    private List<SoundTrack> seTracks = null;
    private boolean soundEnabled = false;
    /**
     * Created with the constructing thread's Looper, so SoundManager must be built on a thread
     * that has one; removeFinishedTracks then runs on that thread.
     */
    private Handler handler = new SoundHandler(this);

    public SoundManager(SgpBaseActivity activity) {
        super();
        this.activity = activity;
        // Reads the persisted on/off state once; later changes go through setSoundEnabled.
        soundEnabled = isSoundOn(activity);
        bgmTracks = new ArrayList<SoundManager.SoundTrack>();
        seTracks = new ArrayList<SoundManager.SoundTrack>();

    }

    private void pauseTracks(int trackType) {

        List<SoundTrack> tracks = null;
        switch (trackType) {
            case SoundTrack.TRACK_BGM:
                tracks = bgmTracks;
                break;
            case SoundTrack.TRACK_SE:
                tracks = seTracks;
                break;
        }

        // Only the head of the list is touched, since it is the only track that gets started;
        // tracks still waiting behind it are left alone.
        if (tracks.size() > 0 && tracks.get(0).player != null) {
            try {
                if (tracks.get(0).player.isPlaying()) {
                    tracks.get(0).player.pause();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * デバイスのRAWリソースからサウンドを再生する。
     */
    private void startTrack(int trackType, String resourceName, boolean looping) {
        // With sound disabled both play calls are no-ops, and nothing is remembered for later.
        if (!soundEnabled) {
            return;
        }
        SoundTrack newTrack = null;
        List<SoundTrack> tracks = null;
        String trackName = null;
        switch (trackType) {
            case SoundTrack.TRACK_BGM:
                trackName = "BGM";
                tracks = bgmTracks;
                // 同一のリソースが既にあれば何もしない
                for (SoundTrack oneTrack : tracks) {
                    // A BGM whose resource name matches any track already in the list, including
                    // one fading out, is ignored, so asking for the current music again does not
                    // restart it.
                    if (oneTrack.resourceName.compareTo(resourceName) == 0) {
                        return;
                    }
                }
                // 現在再生中ならばフェードアウトさせる。
                if (tracks.size() > 0) {
                    // The current head fades out and stays in the list until its worker finishes
                    // and the handler removes it; the new track then becomes head.
                    tracks.get(0).fadeOut();
                }
                break;
            case SoundTrack.TRACK_SE:
                trackName = "SE";
                tracks = seTracks;
                break;
        }

        newTrack = new SoundTrack(trackType, resourceName, looping);
        // A name with no raw resource leaves player null; the track is dropped and never added to
        // a list.
        if (newTrack.player == null) {
            Logger.error(TAG, String.format("サウンドリソース %s が見つかりません。(%s)",
                    resourceName, trackName));
            return;
        }
        // A BGM added behind other tracks is not queued here; removeFinishedTracks queues it when
        // it reaches the head. SE tracks are queued at once, so several can play together.
        if (trackType == SoundTrack.TRACK_BGM && tracks.size() == 0) {
            // キューに他プレイヤーが無ければ、即座に起動。
            newTrack.queuePlay();
        } else if (trackType == SoundTrack.TRACK_SE) {
            // 即座に起動。
            newTrack.queuePlay();
        }
        tracks.add(newTrack);
        // The worker starts even for an unqueued BGM; it loops until the track is both ready and
        // queued.
        newTrack.launch();
    }

    private void resumeTracks(int trackType) {
        if (!soundEnabled) {
            return;
        }
        List<SoundTrack> tracks = null;
        switch (trackType) {
            case SoundTrack.TRACK_BGM:
                tracks = bgmTracks;
                break;
            case SoundTrack.TRACK_SE:
                tracks = seTracks;
                break;
        }
        if (tracks.size() > 0 && tracks.get(0).player != null) {
            try {
                if (!tracks.get(0).player.isPlaying()) {
                    tracks.get(0).player.start();
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }

    private void releaseTrack(SoundTrack track) {
        if (track == null) {
            return;
        }
        // Setting DONE first makes a running worker take its finish path on its next pass, where
        // this method finds player already null and only the handler message remains.
        track.state = SoundTrack.STATE_DONE;
        MediaPlayer player = track.player;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (Exception e) {
                // ignored
            }
            // Listeners are cleared so that no further completion callback from this player
            // reaches finishTrack.
            player.setOnCompletionListener(null);
            player.setOnPreparedListener(null);
            try {
                player.reset();
            } catch (Exception e) {
                // ignored
            }
            player.release();
            // A null player marks the track as released; the worker's restart check at the end of
            // its loop relies on it.
            track.player = null;
        }
    }

    private void releaseTracks(int trackType) {
        List<SoundTrack> tracks = null;
        switch (trackType) {
            case SoundTrack.TRACK_BGM:
                tracks = bgmTracks;
                break;
            case SoundTrack.TRACK_SE:
                tracks = seTracks;
                break;
        }

        // Only the head can be audible, so it fades while the rest stop at once; each finishes on
        // its own worker.
        int trackCount = tracks.size();
        for (int i = 0; i < trackCount; i++) {
            if (i == 0) {
                // 現在プレイ中の最初のみフェードアウトさせる。
                tracks.get(i).fadeOut();
            } else {
                tracks.get(i).stopTrack();
            }
        }
        // The list is cleared right away, so a new play call can start at once while the old head
        // is still fading; the old tracks' later handler messages find none of them left to
        // remove.
        tracks.clear();
    }

    /**
     * 終了したトラックをリストから取り除き、先頭のトラックを再生待ちにする。
     */
    public synchronized void removeFinishedTracks(int trackType) {
        List<SoundTrack> tracks = null;
        switch (trackType) {
            case SoundTrack.TRACK_BGM:
                tracks = bgmTracks;
                break;
            case SoundTrack.TRACK_SE:
                tracks = seTracks;
                break;
        }

        // Walking from the end keeps the indices of unvisited entries stable while removing.
        for (int i = tracks.size() - 1; i >= 0; i--) {
            if (tracks.get(i).state == SoundTrack.STATE_DONE) {
                tracks.remove(i);
            }
        }
        if (tracks.size() > 0) {
            // queuePlay has no effect if the head is already starting or playing, so repeated
            // messages are harmless.
            tracks.get(0).queuePlay();
        }
    }

    /**
     * すべてのサウンドを停止、リリースする。
     */
    public void releaseAll() {
        releaseBgm();
        releaseSe();
    }

    public boolean isSoundOn(Context context) {
        try {
            String soundOff =
                    SgpUtility.readFile(context, ".sound_off",
                            false);
            // Any non-empty .sound_off content means off; a missing file or a read failure leaves
            // sound on.
            if (soundOff != null && soundOff.length() > 0) {
                return false;
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return true;
    }

    public void pauseBgm() {
        pauseTracks(SoundTrack.TRACK_BGM);
    }

    /**
     * BGMトラックを再生する。
     */
    public void playBgm(String resourceName, boolean looping) {
        startTrack(SoundTrack.TRACK_BGM, resourceName, looping);
    }

    /**
     * SEトラックを再生する。
     */
    public void playSe(String resourceName) {
        startTrack(SoundTrack.TRACK_SE, resourceName, false);
    }

    public void resumeBgm() {
        resumeTracks(SoundTrack.TRACK_BGM);
    }

    public boolean setSoundEnabled(Context context, boolean on, boolean writeConfig) {
        soundEnabled = on;
        // Turning sound off releases both lists; turning it on starts nothing, so music has to be
        // requested again.
        if (!on) {
            // すべてのSEとBGMを停止。
            releaseSe();
            releaseBgm();
        }
        // The persisted state is whether the file exists: on deletes .sound_off, off writes it
        // with content 1. A write failure is only logged, and the in-memory flag changes anyway.
        if (writeConfig) {
            try {
                if (on) {
                    SgpUtility.deleteFile(context,
                            ".sound_off", false);
                } else {
                    SgpUtility.writeFile(context,
                            ".sound_off", false, "1");
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return soundEnabled;
    }

    /**
     * BGMを停止し、リリースする。
     */
    public void releaseBgm() {
        // 停止する
        releaseTracks(SoundTrack.TRACK_BGM);
    }

    /**
     * SEを停止し、リリースする。
     */
    public void releaseSe() {
        releaseTracks(SoundTrack.TRACK_SE);
    }

    /**
     * サウンドトラック
     *
     */
    private class SoundTrack {

        // トラックタイプ
        public static final int TRACK_BGM = 1;
        /**
         * Tracks move through these states: the prepared callback sets READY, queuePlay sets
         * restartPending, and the worker moves READY to STARTING to PLAYING, or FADEOUT to DONE,
         * and then releases the player.
         */
        public static final int TRACK_SE = 2;
        // トラックステート
        public static final int STATE_INIT = -1;
        public static final int STATE_READY = 0;
        public static final int STATE_STARTING = 1;
        public static final int STATE_PLAYING = 2;
        public static final int STATE_FADEOUT = 3;
        public static final int STATE_DONE = 9;
        public MediaPlayer player = null;
        public float volume = 1.0f;
        /**
         * トラック状態は以下のいずれか。
         *
         * <pre>
         *   -1: 準備前
         *    0: 再生準備完了
         *    1: 再生開始待ち
         *    2: 再生中
         *    3: フェードアウト中
         *    9: 終了
         * </pre>
         */
        public volatile int state = STATE_INIT;
        /**
         * Set by queuePlay and consumed once by the worker when the track is READY; it is what
         * lets a queued BGM wait in the list without starting.
         */
        public volatile boolean restartPending = false;
        int trackType;
        String resourceName;
        /**
         * Keeps startWorker from launching a second worker while one is still looping.
         */
        private volatile boolean running = false;

        public SoundTrack(int trackType, String resourceName, boolean looping) {
            this.trackType = trackType;
            this.resourceName = resourceName;
            // A missing raw resource gives id 0 and leaves player null, which startTrack checks.
            int rid = activity.getSgpApplication().getSettings().getResourceId(resourceName, "raw");
            if (rid > 0) {
                player = MediaPlayer.create(activity, rid);

                if (SgpVersionUtil.isLollipopAndOver()) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build();
                    player.setAudioAttributes(audioAttributes);
                    Logger.error(TAG, "setAudioAttributes");
                } else {
                    Logger.error(TAG, "setAudioStreamType");
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }

                // A looping player repeats and does not fire the completion listener below, so a
                // looping BGM ends only through fadeOut or stopTrack.
                player.setLooping(looping);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Volume is reset to 0 here and raised to full only when the worker starts
                        // playback.
                        volume = 0f;
                        state = STATE_READY;
                    }
                });
                // A track that plays to its end is released and leaves its list.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        finishTrack();
                    }
                });
            }
        }

        private void finishTrack() {
            // ここで静的ハンドラを呼び、リストから削除させる。
            releaseTrack(this);
            // The message's what is the track type, telling removeFinishedTracks which list to
            // clean; the removal runs on the handler's thread, not here.
            handler.sendEmptyMessage(trackType);
        }

        /**
         * このトラックにこの時点を再生キューとしてマークする。実際の再生はスレッド側で行う。
         */
        public void queuePlay() {
            // Only a track not yet started is marked; a starting, playing or fading track ignores
            // the request.
            if (state <= STATE_READY) {
                restartPending = true;
            }
        }

        /**
         * フェードアウトさせる。
         */
        public void fadeOut() {
            // A running worker or a new one lowers the volume step by step from its current value
            // and then finishes the track.
            state = STATE_FADEOUT;
            startWorker();
        }

        /**
         * 即座に停止させる。
         */
        public void stopTrack() {
            // No fade: the worker's next pass releases the player at once.
            state = STATE_DONE;
            startWorker();
        }

        /**
         * ループに入れる。
         */
        public void launch() {
            startWorker();
        }

        /***
         * ワーカースレッドの開始
         */
        public synchronized void startWorker() {
            // With a live worker, fadeOut or stopTrack only change the state, and the running loop
            // picks up the change; a worker that has just ended looks at the state once more.
            if (!running) {
                running = true;
                new Thread() {
                    private boolean finished = false;

                    @Override
                    public void run() {
                        // INIT, and READY without a pending play request, fall through the switch,
                        // so the loop spins until the state changes.
                        while (!finished) {
                            switch (state) {
                                case SoundTrack.STATE_READY:
                                    if (restartPending) {
                                        restartPending = false;
                                        state = SoundTrack.STATE_STARTING;
                                    }
                                    break;

                                case SoundTrack.STATE_STARTING:
                                    // Starting playback ends this worker; MediaPlayer keeps
                                    // playing, and a later fadeOut or stopTrack starts a fresh
                                    // worker.
                                    state = STATE_PLAYING;
                                    volume = 1.0f;
                                    try {
                                        player.setVolume(volume, volume);
                                        player.seekTo(0);
                                        player.start();
                                    } catch (Exception e) {
                                        // ignored
                                    }
                                    finished = true;
                                    break;

                                case SoundTrack.STATE_FADEOUT:
                                    // From full volume, each pass lowers the volume by 0.1 and
                                    // sleeps 4 ms, so the fade takes about ten steps and at least
                                    // about 40 ms.
                                    volume -= fadeStep;
                                    if (volume > 0) {
                                        try {
                                            player.setVolume(volume, volume);
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                        try {
                                            Thread.sleep(fadeWaitMillis);
                                        } catch (InterruptedException e) {
                                            // ignored
                                        }
                                    } else {
                                        volume = 0f;
                                        try {
                                            player.setVolume(volume, volume);
                                        } catch (Exception e) {
                                            // ignored
                                        }
                                        state = STATE_DONE;
                                    }
                                    break;

                                case SoundTrack.STATE_DONE:
                                    // finishTrack releases the player and posts the handler
                                    // message; player is then null, so the check after the loop
                                    // does not restart the worker.
                                    finishTrack();
                                    finished = true;
                                    break;
                            }
                        }
                        running = false;
                        if (state == STATE_FADEOUT || (state == STATE_DONE && player != null)) {
                            startWorker();
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Static, so it reaches the manager only through this field; it forwards each message's track
     * type to removeFinishedTracks.
     */
    private static class SoundHandler extends Handler {

        SoundManager manager;

        public SoundHandler(SoundManager manager) {
            this.manager = manager;
        }

        @Override
        public void handleMessage(Message msg) {
            manager.removeFinishedTracks(msg.what);
        }
    }

}
