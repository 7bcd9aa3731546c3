package cloud.torviria.ahmedneinaa;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer. The screens bind it (START) and
 * send it PLAY, PAUSE, STOP, PREV and NEXT; it answers with local STATE_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED and ERROR broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** The running instance, for the static hooks the playlist manager calls. */
    private static AudioService instance;

    public State state = State.Stopped;
    public int playerType;
    /**
     * -1 until a track is loaded; play treats a negative index as 0.
     */
    public int currentTrackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private boolean playingCached;
    private boolean autoPlay;
    private boolean playlistUpdated;
    /** Position in ms to seek to once the player is prepared. */
    private int seekPosition;
    /** Track to play once the playlist asked for by PLAYLIST_LOAD_INTENT is handed over. */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second only while Playing. setState removes it on every change,
            // so at most one ticker runs.
            if (state == State.Playing) {
                Intent intent = new Intent("cloud.torviria.ahmedneinaa.broadcast.POSITION_CHANGED");
                intent.putExtra("cloud.torviria.ahmedneinaa.extra.SEEK_POSITION", getCurrentPosition());
                intent.putExtra("cloud.torviria.ahmedneinaa.extra.FILE", currentItem.url);
                send(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Main looper, so the ticker and the posted playlist hand-overs run on the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder on the same service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (getPlayAction().equals(action)) {
            // Missing extras keep the current player type and track.
            playerType = intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", currentTrackIndex);
            int seekTo = intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.SEEK_TO", 0);
            PendingIntent loadIntent =
                    intent.getParcelableExtra("cloud.torviria.ahmedneinaa.extra.PLAYLIST_LOAD_INTENT");

            // Started by an autoplay PendingIntent with no playlist: the playlist manager loads
            // the saved one and hands it over through notifyPlaylistLoaded.
            if (playlist == null && loadIntent != null) {
                // Kept until notifyPlaylistLoaded hands the playlist over; -1 means nothing is
                // waiting.
                pendingTrackIndex = index;
                seekPosition = seekTo;

                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing pending, so a later
                    // notifyPlaylistLoaded is ignored.
                    pendingTrackIndex = -1;
                }
            } else {
                play(index, seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            // Pause outside Playing does nothing, so a track still Preparing starts once prepared.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // Prev and next move the playlist first, then play its new current index from 0.
                playlist.previous();
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex(), 0);
            }
        }

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Removed first, so no position broadcast follows destroy.
        handler.removeCallbacks(positionTicker);
        releasePlayer();

        // Another instance may already have replaced it.
        if (instance == this) {
            instance = null;
        }

        super.onDestroy();
    }

    /**
     * Plays item index of the playlist. The paused current track is resumed; any other track is
     * loaded into a new player and prepared asynchronously. After setPlaylistUpdated(true) the
     * paused track is recognised by its item, as the index may belong to a new playlist.
     */
    private void play(int index, int seekTo) {
        if (index < 0) {
            // Play before any track was chosen starts at the first.
            index = 0;
        }

        AudioItem item = playlist != null ? playlist.getItem(index) : null;

        if (item == null) {
            return;
        }

        // After a playlist change the index may point at another track, so the item's url decides.
        // The flag counts for one play only.
        boolean sameTrack = playlistUpdated ? item.isSameAs(currentItem) : index == currentTrackIndex;
        playlistUpdated = false;
        playlist.setCurrentIndex(index);

        // Only a paused same track resumes. A Preparing or Playing one is released and loaded
        // again from seekTo.
        if (state == State.Paused && sameTrack) {
            player.start();
            setState(State.Playing);
            return;
        }

        if (state == State.Playing || state == State.Paused) {
            // Must run before currentItem changes, so the outgoing track is the one marked
            // STOPPED.
            record(CacheItem.CacheItemState.STOPPED);
        }

        releasePlayer();

        // TRACK_CHANGED is sent only for a new index. Replaying the same index, as ONE_TRACK
        // repeat does, sends none.
        if (index != currentTrackIndex) {
            currentTrackIndex = index;

            Intent intent = new Intent("cloud.torviria.ahmedneinaa.broadcast.TRACK_CHANGED");
            intent.putExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", index);
            send(intent);
        }

        currentItem = item;
        seekPosition = seekTo;
        playingCached = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isLocalAsset()) {
                // Assets of a playlist with a folder are found under that folder.
                String path = item.url;

                // Folder "show" and url "ep1.mp3" open show/ep1.mp3 in the assets.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }

                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player keeps its own duplicate of the descriptor, so it can be closed once
                // setDataSource returns.
                afd.close();
            } else {
                // A remote file that the cache holds downloaded plays from the downloaded file.
                String source = item.url;
                // Only the cache registered as "audio_cache.dat" is consulted. While it is not
                // loaded, findMap gives null and the url is streamed.
                AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");

                // isRemote excludes assets and local files. The downloaded flag, not the cache
                // state, decides.
                if (item.isRemote() && map != null && map.isDownloaded(source)) {
                    source = map.getFilePath(source);
                    playingCached = true;
                }

                player.setDataSource(source);
            }

            // Preparing records no cache state. prepareAsync ends in onPrepared or onError.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        // Cleared even with no player, so position and duration read 0 until the next onPrepared.
        prepared = false;
    }

    /** Stops and reports the failure of the current track. */
    private void fail() {
        stop();

        Intent intent = new Intent("cloud.torviria.ahmedneinaa.broadcast.ERROR");
        intent.putExtra("cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_unable_to_play, currentItem.name));
        send(intent);
    }

    private void setState(State newState) {
        state = newState;

        if (playlist != null) {
            playlist.playbackState = newState;
        }

        // Every change cancels the pending tick. Only Playing posts a new one, which sends a
        // position at once.
        handler.removeCallbacks(positionTicker);

        if (newState == State.Playing) {
            record(isStreaming() ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
            handler.post(positionTicker);
        } else if (newState != State.Preparing) {
            record(newState == State.Paused ? CacheItem.CacheItemState.PAUSED : CacheItem.CacheItemState.STOPPED);
        }

        Intent intent = new Intent("cloud.torviria.ahmedneinaa.broadcast.STATE_CHANGED");
        intent.putExtra("cloud.torviria.ahmedneinaa.extra.STATE", newState.name());
        intent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", playerType);
        intent.putExtra("cloud.torviria.ahmedneinaa.extra.CURRENT_ITEM", currentItem);
        send(intent);
    }

    /**
     * Records the current item's playback state in the current cache map, where the screens read
     * it; the map keeps the downloaded flag apart from the state.
     */
    private void record(CacheItem.CacheItemState cacheState) {
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");

        if (map != null && currentItem != null) {
            map.setStatus(currentItem.url, cacheState);
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        if (seekPosition > 0) {
            mp.seekTo(seekPosition);
        }

        mp.start();
        setState(State.Playing);
    }

    /**
     * With autoplay on, ONE_TRACK plays the track again, ALL_TRACKS goes on from the first after
     * the last, and OFF goes on until the last track; otherwise playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Without autoplay, or with no playlist, a finished track stops.
        if (autoPlay && playlist != null) {
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                play(currentTrackIndex, 0);
                return;
            }

            // The index before next() is kept: if next() leaves it unchanged, OFF has reached the
            // last track.
            int index = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.COMPLETED);

            // ALL_TRACKS plays on even when the index did not move, as in a one-track playlist.
            if (playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS || playlist.getCurrentIndex() != index) {
                play(playlist.getCurrentIndex(), 0);
                return;
            }
        }

        stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true marks the error handled, so onCompletion is not called after it.
        return true;
    }

    /** Called on the playlist manager's worker thread after a load; runs on the main thread. */
    public static void notifyPlaylistLoaded(final Playlist loaded) {
        // Posted so the playlist and pendingTrackIndex change only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;

                // Ignored when no play is waiting, such as a load the service did not ask for.
                if (service != null && service.pendingTrackIndex != -1) {
                    int index = service.pendingTrackIndex;
                    service.pendingTrackIndex = -1;
                    service.setPlaylist(loaded);
                    // seekPosition was stored together with pendingTrackIndex in onStartCommand.
                    service.play(index, service.seekPosition);
                }
            }
        });
    }

    /** Called on the playlist manager's worker thread after an expansion; runs on the main thread. */
    public static void notifyPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;

                // Only replaces a playlist the service already holds, judged by isSameAs.
                if (service != null && playlist.isSameAs(service.playlist)) {
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    public String getPlayAction() {
        return "cloud.torviria.ahmedneinaa.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "cloud.torviria.ahmedneinaa.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "cloud.torviria.ahmedneinaa.audio.action.STOP";
    }

    public String getPrevAction() {
        return "cloud.torviria.ahmedneinaa.audio.action.PREV";
    }

    public String getNextAction() {
        return "cloud.torviria.ahmedneinaa.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Leaves the player and current index alone. Call setPlaylistUpdated(true) so the next play
     * matches a paused track by its item.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylistUpdated(boolean updated) {
        playlistUpdated = updated;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setShuffleMode(Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public int getPlayerType() {
        return playerType;
    }

    /** The item loaded last, or an empty item when none was. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getTitle() {
        return currentItem != null ? currentItem.name : getString(R.string.no_track);
    }

    /** Position in ms; -1 when nothing is loaded. */
    public int getCurrentPosition() {
        if (player == null) {
            return -1;
        }

        // 0 while preparing, -1 with no player.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    /**
     * Ignored until prepared. A start position for a new track goes through SEEK_TO instead.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public boolean isActive() {
        return state != State.Stopped;
    }

    public boolean isLoaded() {
        return playlist != null;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        // currentItem is always set before player is created, so it is not null here.
        return player != null && !playingCached && currentItem.isRemote();
    }

    public boolean isPlayingCached() {
        return player != null && playingCached;
    }
}
