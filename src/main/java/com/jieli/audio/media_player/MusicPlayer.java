/*
 * Singleton audio player built on one MediaPlayer, with a playlist from LocalMusicRepository, a
 * MediaSessionCompat and a list of MusicCallback listeners. playMusic resets the player and
 * prepares the track: synchronously when getLocal() is 0, asynchronously under a 10-second timeout
 * otherwise, or through a PlaylistLoader for .m3u8 URLs. onPrepared starts playback, and onPlaying
 * schedules progressTask every second. onCompletion moves on according to playMode, and
 * handleError retries with the next track up to three times. Listener notifications are posted to
 * the main thread through dispatch.
 */
package com.jieli.audio.media_player;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.LocalMusicRepository;
import unnamed.MusicCallback;
import unnamed.ResultAction;
import unnamed.PlayState;
import unnamed.HistoryStore;
import unnamed.AudioStats;
import unnamed.PlayMode;
import unnamed.MusicUtils;
import unnamed.TaskScheduler;
import unnamed.MusicListListener;
import unnamed.PlaylistLoader;
import unnamed.SessionCallback;
import unnamed.UpdateAction;

public class MusicPlayer implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener {

    /**
     * Set by the synchronized getInstance; the first Context passed is kept, and later ones are
     * ignored.
     */
    public static volatile MusicPlayer instance;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());


    public MediaPlayer mediaPlayer;
    public PlayMode playMode = PlayMode.ALL_LOOP;
    public final Context context;
    public Music currentMusic;
    /**
     * Raw list of Music items, replaced as a whole by loadLastMusic and onPlaylistChanged.
     */
    public List playlist = new ArrayList();
    public final List callbacks = new ArrayList();
    public final PlayState playState = new PlayState();
    public boolean saveHistory = false;
    public boolean metadataEnabled = false;
    public final ContentResolver contentResolver;
    public final LocalMusicRepository musicListLoader;
    public final MusicListListener playlistListener;
    public PlaybackStateCompat playbackState;
    public PlaylistLoader m3u8Player;
    public final MediaSessionCompat mediaSession;
    /**
     * Posted on mainHandler by startPlayTimeout and removed by cancelPlayTimeout. Each start
     * removes the previous post first, so one copy at most is pending.
     */
    public final Runnable timeoutTask;
    public final Runnable progressTask;

    public MusicPlayer(Context context) {
        this.playlistListener = this::onPlaylistChanged;
        this.timeoutTask = this::onPlayTimeout;
        // Pushes the current position to listeners and saves it for tracks whose getLocal() is 0.
        // It reschedules itself every 1000 ms while playing, so the loop ends on its own once
        // playback stops.
        this.progressTask = new Runnable() {
            public void run() {
                if (null != currentMusic) {
                    currentMusic.setPosition(getPosition());
                    updateMusic(currentMusic);
                    if (currentMusic.getLocal() == 0) {
                        MusicUtils.saveLastMusic(MusicPlayer.this.context, currentMusic);
                    }
                    if (isPlaying()) {
                        TaskScheduler.getInstance().schedule(this, 1000);
                    }
                }
            }
        };
        this.contentResolver = context.getContentResolver();
        this.musicListLoader = new LocalMusicRepository(context, contentResolver);
        this.musicListLoader.addListener(playlistListener);
        this.context = context;
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        AudioStats.getInstance().init(context);
        this.playbackState = MusicUtils.createPlaybackState();
        this.mediaSession = MusicUtils.createMediaSession(context);
        this.mediaSession.setPlaybackState(playbackState);
        SessionCallback sessionCallback = new SessionCallback(this);
        this.mediaSession.setCallback(sessionCallback);
        // The same callback serves the media session and the media-button receiver, so both routes
        // drive this player the same way.
        ActionBroadcastReceiver.setCallback(sessionCallback);
        this.mediaSession.setActive(true);
        // Restoring the last track runs on the scheduler, so the constructor returns before
        // playlist and currentMusic are filled in.
        TaskScheduler.getInstance().execute(() -> loadLastMusic(context));
    }

    public static synchronized MusicPlayer getInstance(Context context) {
        if (instance != null) {
            return instance;
        }
        instance = new MusicPlayer(context);
        return instance;
    }

    public final boolean isReady() {
        return playState.isPrepared();
    }

    public static void reportError(int what, String why, MusicCallback it) {
        it.onError(what, why);
    }

    public final void reportState(MusicCallback it) {
        it.onPlayState(isPlaying(), getPosition(), getDuration());
    }

    /**
     * Sends the ready track and then its stored position and duration, so listeners get progress
     * without waiting for progressTask.
     */
    public static void reportMusicReady(Music music, MusicCallback it) {
        it.onMusicReady(music);
        syncProgress(music, it);
    }

    public static void syncProgress(Music music, MusicCallback it) {
        it.onProgress(music.getPosition(), music.getDuration());
    }

    public final void saveMusicHistory(Music music) {
        HistoryStore.getInstance(this.context).save(music);
    }

    /**
     * Copies the list first, so a callback that registers or removes listeners does not disturb
     * the loop.
     */
    public final void dispatchCallbacks(ResultAction op) {
        List<MusicCallback> copied = new ArrayList<>(callbacks);
        for (final MusicCallback callback : copied) {
            op.apply(callback);
        }
    }

    /**
     * A saved last track is marked as history and played; when its getLocal() is 0, onPrepared
     * seeks to its saved position. Without a saved track, the first playlist entry becomes current
     * but is not played.
     */
    public final void loadLastMusic(Context context) {
        this.currentMusic = MusicUtils.getLastMusic(context);
        if (this.currentMusic!=null) {
            currentMusic.isHistory = true;
            playMusic(currentMusic);
        }
        this.playlist = this.musicListLoader.getMusic();
        if(this.currentMusic==null && playlist!=null && !playlist.isEmpty()) {
            this.currentMusic = (Music) playlist.get(0);
        }
    }

    /**
     * Takes the new list only when the current list is non-empty and its first item has getLocal()
     * 0. An empty current list keeps ignoring updates.
     */
    public final void onPlaylistChanged(List newList) {
        if (null != this.playlist && !this.playlist.isEmpty()) {
            final Music music = (Music) this.playlist.get(0);
            if (music.getLocal() == 0) {
                this.playlist = newList;
                return;
            }
        }
    }

    /**
     * Fires from the 10-second timer. If the track still is not prepared, it is treated as a load
     * failure and goes through the retry path in handleError.
     */
    public final void onPlayTimeout() {
        cancelPlayTimeout();
        if (!isReady()) {
            handleError(61129, "播放器访问资源失败");
        }
    }

    // 公开API
    public boolean pause() {
        // When the player is prepared but already paused, onPaused still runs so the session state
        // and listeners are refreshed, and true is returned.
        if (mediaPlayer != null && isReady()) {
            if (!mediaPlayer.isPlaying()) {
                onPaused();
                return true;
            }
            try {
                mediaPlayer.pause();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            onPaused();
            return true;
        }
        return false;
    }


    public boolean resume() {
        // With no current track, the first playlist entry is played. A prepared player is
        // restarted in place. Otherwise the current track is loaded again from scratch.
        if (null == currentMusic) {
            if (null != playlist && !playlist.isEmpty()) {
                currentMusic = (Music) playlist.get(0);
                return playMusic(currentMusic);
            }
            return false;
        } else if (isReady()) {
            if (mediaPlayer.isPlaying()) {
                onPlaying();
                return true;
            }
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            onPlaying();
            AudioStats.getInstance().onPlayStarted();
            return true;
        } else {
            return playMusic(currentMusic);
        }

    }

    public boolean playAt(int position) {
        // Positions at or past the end return false without touching the player.
        if (null != playlist && playlist.size() > position) {
            if (!playlist.isEmpty()) {
                Music music = (Music) playlist.get(position);
                return playMusic(music);
            }
            return false;
        }
        return false;
    }

    public boolean isPlaying() {
        // Guards on isReady so MediaPlayer.isPlaying is not called on a player that was reset and
        // not yet prepared.
        return this.mediaPlayer != null && isReady() && mediaPlayer.isPlaying();
    }

    /**
     * Synchronized with getPosition and getDuration, so those do not read the player while this
     * method is running.
     */
    public synchronized boolean playMusic(Music music) {
        if (null != music && null != music.getUrl() && !music.getUrl().isEmpty()) {
            String url = music.getUrl();
            cancelPlayTimeout();
            try {
                playState.setState(0);
                // Reset returns the player to idle, which any later setDataSource call requires.
                mediaPlayer.reset();
                onBeforePlay(music);
                // Tracks with getLocal() 0 are prepared on this thread, with no timeout started; a
                // failure here goes straight to the catch.
                if (music.getLocal() == 0) {
                    Uri uri = Uri.parse(url);
                    this.mediaPlayer.setDataSource(this.context, uri);
                    this.currentMusic = music;
                    this.mediaPlayer.prepare();
                } else {
                    // A URL containing .m3u8 is handed to a PlaylistLoader on the scheduler
                    // instead of the player, and any earlier loader's request is cancelled first.
                    music.isM3u8 = url.contains(".m3u8");
                    this.currentMusic = music;
                    if (!music.isM3u8) {
                        // A non-empty auth value is sent as an Authorization header, which needs
                        // the Context and Uri overload of setDataSource.
                        if (!TextUtils.isEmpty(music.getAuth())) {
                            Map headers = new HashMap(1);
                            headers.put("Authorization", music.getAuth());
                            this.mediaPlayer.setDataSource(
                                    this.context,
                                    Uri.parse(url),
                                    headers);
                        } else {
                            this.mediaPlayer.setDataSource(url);
                        }
                        // The timer starts before prepareAsync. onPrepared cancels it; otherwise
                        // onPlayTimeout fires after 10 s.
                        startPlayTimeout(10000);
                        this.mediaPlayer.prepareAsync();
                    } else {
                        if (null != m3u8Player) {
                            m3u8Player.cancelRequest();
                        }
                        m3u8Player = new PlaylistLoader(music, this);
                        TaskScheduler.getInstance().execute(m3u8Player);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                handleError(61129, "播放器访问资源失败");
                return false;
            }
        }
        return false;
    }

    /**
     * Plays a bare URL without changing currentMusic or the playlist; the return value only says
     * whether the URL was non-empty.
     */
    public boolean playUrl(String url) {
        if (url != null && !url.isEmpty()) {
            try {
                playState.setState(0);
                mediaPlayer.reset();
                mediaPlayer.setDataSource(url);
                startPlayTimeout(10000);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                handleError(61129, "播放器访问资源失败");
            }
            return true;
        }
        return false;
    }


    public boolean playNext() {
        return playAt(MusicUtils.nextIndex(playMode, playlist, currentMusic));
    }

    public boolean playPrevious() {
        return playAt(MusicUtils.previousIndex(playMode, playlist, currentMusic));
    }

    public final void startPlayTimeout(int delayMillis) {
        cancelPlayTimeout();
        // A delay of zero or less posts the timeout for immediate execution.
        if (delayMillis > 0) {
            mainHandler.postDelayed(this.timeoutTask, delayMillis);
        } else {
            mainHandler.post(this.timeoutTask);
        }

    }

    public final void cancelPlayTimeout() {
        mainHandler.removeCallbacks(this.timeoutTask);
    }

    /**
     * History is saved on the scheduler only when saveHistory is set; listeners get an
     * UpdateAction either way.
     */
    public final void onBeforePlay(Music music) {
        if (this.saveHistory) {
            TaskScheduler.getInstance().execute(() -> saveMusicHistory(music));
        }
        dispatch(new UpdateAction());
    }


    public final void updatePlaybackState() {
        int state = isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
        // Building from the previous state keeps its other fields, such as the available actions;
        // only the state, position and a 1.0 speed are changed.
        this.playbackState = new PlaybackStateCompat.Builder(this.playbackState)
                .setState(state, getPosition(), 1.0f)
                .build();
        this.mediaSession.setPlaybackState(this.playbackState);
    }


    public final void updateMusic(Music music) {
        dispatch((it) -> syncProgress(music, it));
    }

    /**
     * Stops the progress loop and clears the retry count, then sends the current play state to
     * listeners.
     */
    public final void resetProgress() {
        TaskScheduler.getInstance().cancel(progressTask);
        playState.retryCount = 0;
        dispatch(this::reportState);
    }

    public synchronized int getPosition() {
        if (this.mediaPlayer == null) {
            return 0;
        } else if (this.isReady() && this.getDuration() >= this.mediaPlayer.getCurrentPosition()) {
            return this.mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns 0 until prepared, since MediaPlayer.getDuration is not valid in earlier states.
     */
    public synchronized int getDuration() {
        if (this.mediaPlayer == null) {
            return 0;
        } else if (this.isReady()) {
            return this.mediaPlayer.getDuration();
        }
        return 0;
    }


    public final void onMusicStarted(Music music) {

        if (null == music) return;
        // Session metadata is published only when metadataEnabled is set.
        if (null != mediaSession && metadataEnabled) {
            MediaMetadataCompat metadata =
                    new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, music.getTitle())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, music.getAlbum())
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, music.getDuration())
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, music.getArtist())
                            .build();
            mediaSession.setMetadata(metadata);
        }
        music.setSelected(true);
        if (music.getLocal() == 0) {
            MusicUtils.saveLastMusic(this.context, music);
        }
        dispatch((it) -> reportMusicReady(music, it));
    }

    public final void onPaused() {
        TaskScheduler.getInstance().cancel(progressTask);
        updatePlaybackState();
        dispatch(new UpdateAction());
    }

    /**
     * The first progress update comes one second after playback starts.
     */
    public final void onPlaying() {
        TaskScheduler.getInstance().schedule(progressTask, 1000);
        updatePlaybackState();
        dispatch(new UpdateAction());
    }


    /**
     * Runs progressTask once now; if the player is playing, the task then keeps rescheduling
     * itself.
     */
    public final void refreshProgress() {
        TaskScheduler.getInstance().execute(progressTask);
    }

    /**
     * Callbacks always run on the main thread, whatever thread reported the event.
     */
    public final void dispatch(ResultAction f) {
        mainHandler.post(() -> dispatchCallbacks(f));
    }

    /**
     * Each failure up to the third increments retryCount and tries the next track. For example,
     * counts 0, 1 and 2 become 1, 2 and 3, with a skip each time; the fourth failure resets the
     * count to 0 and reports the error to listeners. resetProgress, which runs when a track
     * finishes, also clears the count.
     */
    public void handleError(int what, String why) {
        playState.setState(2);
        if (playState.retryCount < 3) {
            playState.retryCount += 1;
            playNext();
        } else {
            playState.retryCount = 0;
            dispatch((it) -> reportError(what, why, it));
        }
    }

    /**
     * 媒体播放器改变到<code>prepared</code>状态时调用
     *
     * @param mp the MediaPlayer that is now prepared
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Cancelling first stops onPlayTimeout from treating a track that has just prepared as
        // failed.
        cancelPlayTimeout();
        if (null != mediaPlayer && mediaPlayer.equals(
                mp)) {
            onMusicStarted(currentMusic);
            try {
                this.playState.setState(1);
                if (null != this.currentMusic && this.currentMusic.getLocal() == 0) {
                    // A restored history track seeks to its saved position and returns without
                    // calling start, so it stays paused until resume. onSeekComplete then
                    // refreshes the progress.
                    if (this.currentMusic.isHistory) {
                        this.mediaPlayer.seekTo(this.currentMusic.getPosition());
                        return;
                    }
                }
                this.mediaPlayer.start();
                onPlaying();
                AudioStats.getInstance().onPlayStarted();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return;
        }
    }

    /**
     * 媒体播放器已到达流的末尾时调用。
     *
     * @param mp the MediaPlayer that has reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (null != mediaPlayer && mediaPlayer.equals(mp)) {
            // For an m3u8 track, when the loader's advance() returns false, playFirstEntry is
            // called and the normal end-of-track handling is skipped.
            if (null != this.currentMusic && this.currentMusic.isM3u8 && !m3u8Player.advance()) {
                m3u8Player.playFirstEntry();
                return;
            }
            if (!this.isReady()) {
                return;
            }
            if (null != currentMusic) {
                // Tracks whose getLocal() is 2 do not advance to the next item on completion.
                if (currentMusic.getLocal() != 2) {
                    onTrackFinished();
                }
            }
        }
    }


    public final void onTrackFinished() {
        this.currentMusic.setSelected(false);
        if (null != playlist && !playlist.isEmpty()) {
            resetProgress();
            // SEQUENCE mode stops after the last item; other modes ask MusicUtils for the next
            // index.
            if (playMode == PlayMode.SEQUENCE) {
                int index = MusicUtils.indexOf(playlist, currentMusic);
                if (index == playlist.size() - 1) {
                    return;
                }
            }
            playAt(MusicUtils.nextIndexOnCompletion(playMode, playlist, currentMusic));
        }

    }

    /**
     * 在查找操作完成时调用。
     *
     * @param mp The MediaPlayer which has completed the seek
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mediaPlayer == mp) {
            refreshProgress();
        }
    }

    /**
     * 在发生异步错误时调用。
     *
     * @param mp    the MediaPlayer the error pertains to
     * @param what  the type of error that has occurred:
     *              MEDIA_ERROR_UNKNOWN
     *              MEDIA_ERROR_SERVER_DIED
     * @param extra an extra code, specific to the error. Typically
     *              implementation dependant.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer also call onCompletion after this, as the Android
        // contract specifies.
        handleError(what, String.valueOf(extra));
        return false;
    }

}
