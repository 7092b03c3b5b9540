package com.valtavel.khaled.aljelel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist through MediaPlayer. Screens bind to it (action START) to read its state, and
 * start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. It reports through local
 * broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 * While playing it runs in the foreground with a notification that opens the app's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The player's states; broadcasts carry them by name.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    static final String ACTION_PLAY = "com.valtavel.khaled.aljelel.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.valtavel.khaled.aljelel.audio.action.PAUSE";
    static final String ACTION_STOP = "com.valtavel.khaled.aljelel.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.valtavel.khaled.aljelel.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.valtavel.khaled.aljelel.audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = "com.valtavel.khaled.aljelel.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.valtavel.khaled.aljelel.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.valtavel.khaled.aljelel.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.valtavel.khaled.aljelel.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.valtavel.khaled.aljelel.broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = "com.valtavel.khaled.aljelel.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.valtavel.khaled.aljelel.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.valtavel.khaled.aljelel.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.valtavel.khaled.aljelel.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.valtavel.khaled.aljelel.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.valtavel.khaled.aljelel.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.valtavel.khaled.aljelel.extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, to which the playlist manager hands the playlists it loads.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next prepared track starts, in milliseconds.
     */
    int startPosition;

    /**
     * True while a play request waits for its playlist to be loaded: a PLAY for a playlist id
     * that the service does not hold, as after a download that was to play when done.
     */
    private boolean requestedPlay;
    private String requestedPlaylistId;
    private int requestedIndex;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private State state = State.Stopped;
    private AudioItem currentItem;
    private int lastStartId;
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;

    /**
     * The download cache, asked for downloaded copies of remote tracks.
     */
    private AudioCacheApi cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cache = (AudioCacheApi) ((ServiceBinder<?>) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(playlistId, index, (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                if (index < 0 && playlist != null) {
                    index = Math.max(0, playlist.getCurrentIndex());
                }
                if (state == State.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                    resume();
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                play(playlist.next(Playlist.Advance.MANUAL));
            }
        }
        // START is the binding action: a start with it only keeps the service alive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        unbindService(cacheConnection);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * Hand a playlist that the playlist manager loaded to the running service. The manager calls
     * this on its own thread.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Hand a playlist that the playlist manager expanded to the running service.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist handed) {
        final AudioService service = runningService;
        if (service != null && handed != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(handed);
                }
            });
        }
    }

    /**
     * Play the waiting request once its playlist arrives with the requested track.
     */
    private void takePlaylist(Playlist handed) {
        int index = requestedIndex >= 0 ? requestedIndex : 0;
        if (requestedPlay && handed.id != null && handed.id.equals(requestedPlaylistId) && handed.canPlay(index)) {
            requestedPlay = false;
            setPlaylist(handed);
            play(index);
        }
    }

    private void waitForPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        requestedPlay = true;
        requestedPlaylistId = playlistId;
        requestedIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                requestedPlay = false;
                fail(getString(R.string.error_unable_to_play, playlistId));
            }
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * @param requested false drops a play request that waits for its playlist
     */
    void setRequestedPlay(boolean requested) {
        requestedPlay = requested;
    }

    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * @return true while a track is loaded, playing or paused
     */
    boolean hasTrack() {
        return currentItem != null && state != State.Stopped;
    }

    /**
     * @return The now-playing text: the track's title, else its uri, or "" without a track
     */
    String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return false only while a track is paused: a paused track waits for the user, any other
     * state takes a new track at once
     */
    boolean isActive() {
        return state != State.Paused;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    /**
     * @return true while the track plays from the network rather than from a file
     */
    boolean isStreaming() {
        return streaming && state != State.Stopped;
    }

    /**
     * @return The track's length in milliseconds, or -1 while none is known
     */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * @return The play position in milliseconds, or -1 without a prepared track
     */
    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Seek the prepared track, or set where the next one starts.
     */
    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcaster.sendBroadcast(intent);
        } else {
            startPosition = position;
        }
    }

    State getState() {
        return state;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(int index) {
        if (playlist == null || !playlist.canPlay(index)) {
            fail(getString(R.string.error_unable_to_play, String.valueOf(index + 1)));
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        Intent changed = broadcast(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcaster.sendBroadcast(changed);
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcaster.sendBroadcast(text);
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            setDataSource(player, currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_unable_to_play, getTrackTitle()));
        }
    }

    /**
     * An asset is opened relative to the playlist's folder. A remote file plays from its
     * downloaded copy when the cache has one, else from the network, as a live stream does.
     */
    private void setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String path = playlist.folder != null && playlist.folder.length() > 0
                    ? playlist.folder + "/" + item.uri : item.uri;
            try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            }
        } else if (item.isRemote()) {
            String copy = null;
            if (!item.type.isLiveStream() && cache != null && cache.isCached(item.uri)) {
                copy = cache.getCachedPath(item.uri);
            }
            if (copy != null && new File(copy).exists()) {
                mediaPlayer.setDataSource(copy);
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playlist != null ? playlist.next(Playlist.Advance.AUTOMATIC) : -1;
        if (next >= 0) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail(getString(R.string.error_unable_to_play, getTrackTitle()));
        return true;
    }

    private void pause() {
        if (state == State.Playing && player != null) {
            player.pause();
            setState(State.Paused);
            stopForeground(false);
        }
    }

    private void resume() {
        player.start();
        setState(State.Playing);
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Stop playing. The service then ends once no screen is bound to it.
     */
    private void stop() {
        releasePlayer();
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        stopForeground(true);
        stopSelf(lastStartId);
    }

    private void fail(String message) {
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The notification shows the now-playing text and opens the app's screen.
     */
    private Notification buildNotification() {
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent content = null;
        if (open != null) {
            open.putExtra("fromNotification", true);
            content = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getTrackTitle())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(content)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .build();
    }
}
