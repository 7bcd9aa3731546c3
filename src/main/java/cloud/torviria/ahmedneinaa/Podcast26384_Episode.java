/*
 * Episode detail screen for one track of a podcast playlist: it shows the track's title, date,
 * description and position, and drives playback and offline caching through two bound services.
 * AudioService plays the playlist, and AudioCacheService keeps a state and a saved position per
 * URL and downloads files. Three local receivers listen for playback, cache and download
 * broadcasts and redraw the screen. onStart binds both services and registers the receivers;
 * onStop saves the cache, unbinds and unregisters, so every service field may be null outside that
 * span. showTrack sets trackIndex. Most other methods compare that index and the playlist with the
 * service's current track before applying live playback data to this episode.
 */
package cloud.torviria.ahmedneinaa;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Holds a single episode view; trackIndex picks the item of the shared playlist that every menu,
 * status and seek update refers to.
 */
public class Podcast26384_Episode extends AndromoActivity {
    /**
     * Static, so it is shared by every instance. When false, onCreateContextMenu adds no download
     * entries and onPrepareOptionsMenu hides download, cancel and delete.
     */
    private static boolean downloadEnabled = true;
    /**
     * One checker shared by all instances and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set when bindService is called and cleared only in onStop. It keeps a second onStart from
     * binding again before the connection arrives, and tells onStop which connections to release.
     */
    private boolean audioBindRequested;
    private boolean cacheBindRequested;
    /**
     * Assigned in onCreate, before onStart registers any receiver through it.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * True from the cache connection callback until disconnect or onStop; onStart then reloads the
     * cache files instead of binding again.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    /**
     * May be replaced by the audio service's own instance when both describe the same list, so
     * index and playback state read here come from the service.
     */
    private Playlist playlist;
    /**
     * The four menu items are captured in onCreateOptionsMenu and stay null until the menu exists;
     * updateGotoItem, updateMenuItems and onPrepareOptionsMenu skip null items.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    /**
     * Position of the parent podcast class in activity_000_classes, searched for in onCreate;
     * stays -1 when no entry matches.
     */
    int parentClassIndex = -1;
    /**
     * -1 means no track is shown. showTrack assigns it only for an index whose item exists, and
     * onCreate restores it from the saved state.
     */
    private int trackIndex = -1;
    private boolean shareEnabled = false;
    /**
     * Overwritten from PodcastPreferences in every onStart; used by the play button and by context
     * item 15.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Only used to delay restoring the status text after a deletion broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * Starting tint for the icons and texts; kept when applyThemeColor gets no accent and the
     * toolbar theme attribute resolves to 0.
     */
    private int tintColor = -536870913;

    /**
     * Created once so updatePlayButtons can move the same two instances onto the buttons area as
     * the state changes.
     */
    private Podcast26384_Episode.PlayClickListener playClickListener = new Podcast26384_Episode.PlayClickListener();
    private Podcast26384_Episode.PauseClickListener pauseClickListener = new Podcast26384_Episode.PauseClickListener();
    private AudioService audioService;
    private boolean audioServiceBound;
    /**
     * Reconciles this screen's playlist with the one the audio service already holds, then
     * refreshes seek bar, menu and blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; when it yields null nothing else is
            // set, the bound flag included.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            // setupSeekBar reads audioService, so it runs only after the field and flag are set.
            Podcast26384_Episode.this.audioServiceBound = true;
            setupSeekBar();
            // Having a playlist means this screen may hand it to the service; without one the
            // screen may adopt the service's list instead.
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist. playerType 2 is the same value
                // sent as PLAYER_TYPE in every intent here and matched in AudioServiceReceiver.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    // For an equal list the service's instance is adopted, so the current index
                    // and playbackState checked below are the service's own.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.State.Preparing && servicePlaylist.playbackState != AudioService.State.Playing && servicePlaylist.playbackState != AudioService.State.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The menu depends on audioService, which was null until this callback, so it is
                // rebuilt now.
                supportInvalidateOptionsMenu();
                // When this track is the current one and the service is paused, the current-time
                // text starts blinking.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state ==
                        AudioService.State.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    // A matching index alone is not enough; the item must also be the one the
                    // service holds before blinking starts.
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist yet, the service's list is adopted when it is non-empty, was
                // set for player type 2 and belongs to this class, by exact className or by an
                // ownerTag contained in the class name. The screen then shows the service's
                // current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast26384_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.ownerTag)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }

            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the fields are cleared; the bind request stays set, so onStop still unbinds and
            // the next onStart binds afresh.
            Podcast26384_Episode.this.audioServiceBound = false;
            Podcast26384_Episode.this.audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // cacheConnected is set even if the reference yields null; onStart then neither binds
            // again nor reloads.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            if (cacheService != null) {
                // These are the same two file names that onStart reloads and that the LOADED
                // broadcast is filtered on.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadFile("Podcast26384_cache.dat");
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        refreshStatus(currentTrack.url);
                        // Saved progress is restored only when this track is not the one loaded in
                        // the audio service; for the loaded track setupSeekBar has placed the live
                        // position.
                        boolean hasActivePlaylist = audioService != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (!hasActivePlaylist) {
                            restoreSeekProgress(currentTrack.url);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            cacheService = null;
        }
    };

    /**
     * TitleBlinker runs this between start and stop. Each run applies currentTimeVisible and then
     * flips it, so the current-time text alternates between shown and hidden.
     */
    private TitleBlinker blinkTimer = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (Podcast26384_Episode.this.timeCurrentText != null) {
                Podcast26384_Episode.this.timeCurrentText.setVisibility(Podcast26384_Episode.this.currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                Podcast26384_Episode.this.currentTimeVisible = !Podcast26384_Episode.this.currentTimeVisible;
            }
        }
    });
    /**
     * Next visibility the blink runnable applies. stopBlinking forces the text visible but leaves
     * this flag as it is.
     */
    private boolean currentTimeVisible;
    /**
     * Last primary color from onToolbarSwatchReady, painted behind the controls and the episode
     * header.
     */
    private int toolbarColor;
    /**
     * Reposts itself every 1000 ms on the seek bar while the service is playing. A pause or stop
     * ends the chain, because nothing is posted then and a paused state gets one last update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The position is written only for the service's current track when it is the
                    // shown one; for another track the chain still runs but leaves this bar alone.
                    boolean isActiveTrack = playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;

                    if (isActiveTrack) {
                        int position = audioService.getCurrentPosition();
                        // A position of 0 or below, e.g. before the player reports one, shows 0:00
                        // instead of a formatted value.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                        return;
                    }
                }

            }
        }
    };

    /**
     * Lazy lookup; onStop clears the field so the bar is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache state and falls back only when it is NONE. With DOWNLOADED cached the
     * status stays DOWNLOADED while playing; with NONE it shows the fallback, e.g. PLAYING.
     */
    private CacheItem.CacheItemState resolveStatus(String filename, CacheItem.CacheItemState fallback) {
        CacheItem.CacheItemState activeStatus;
        if (cacheService != null) {
            activeStatus = cacheService.getItemState(filename);
        } else {
            activeStatus = CacheItem.CacheItemState.NONE;
        }

        if (activeStatus != CacheItem.CacheItemState.NONE) {
            return activeStatus;
        }

        return fallback;
    }
    /**
     * Tints play and pause icons and the time, status, track and date texts with one color.
     */
    private void applyThemeColor(int swatchAccent) {
        // -1 marks no swatch accent. The tint then comes from the text color of the toolbar theme,
        // and only if that attribute resolves to a non-zero resource.
        if (swatchAccent == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = swatchAccent;
        }

        // Each view is looked up and tinted only if it exists in the inflated layout.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * The service is started before binding so it keeps running after this screen unbinds in
     * onStop. When already bound, only the seek bar is refreshed.
     */
    private void startAndBind(Intent audioIntent) {
        startService(audioIntent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * The id check keeps an entry from appearing twice in the same context menu.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleRes);
        }
    }

    /**
     * Maps a cache state to the status line, looking the view up lazily.
     */
    private void setStatusText(CacheItem.CacheItemState status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY clear the text; every other state shows its own label, e.g.
            // DOWNLOADING shows the downloading label.
            if (status != CacheItem.CacheItemState.STOPPED && status != CacheItem.CacheItemState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }

        }
    }

    /**
     * Chooses how to play the shown track. A local file or asset plays directly. A remote non-live
     * item plays from the cache when cached, streams in STREAM mode, and otherwise starts a
     * download. Each PLAY intent carries the track index, player type 2 and the bar's position as
     * SEEK_TO.
     */
    private void playWithMode(PlayMode mode) {
        // Nothing happens without a playlist or for an index outside it.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The bound service gets this playlist, marked as updated, before any PLAY intent, so
            // the TRACK_INDEX extra refers to this list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistUpdated(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                // Local files and assets skip every cache check; other items go through the remote
                // branch.
                if (!audioItem.isLocalFile() && !audioItem.isLocalAsset()) {
                    // Remote, non-live items go through the cache: play cached copy, stream, or download
                    if (!audioItem.type.isLive() && audioItem.isRemote()) {
                        if (cacheService != null) {
                            // A cached copy plays whatever the mode. The bar's position is sent as
                            // SEEK_TO and saved as the item's progress, e.g. 120000 for a bar at
                            // two minutes, since the bar counts milliseconds.
                            if (cacheService.isCached(audioItem.url)) {
                                Intent playIntent = new Intent("cloud.torviria.ahmedneinaa.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.SEEK_TO", seekPosition);
                                cacheService.setItemProgress(audioItem.url, seekPosition);
                                // STREAMING is shown only when the service is already streaming
                                // this same file; otherwise PLAYING.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming()
                                        ? CacheItem.CacheItemState.STREAMING : CacheItem.CacheItemState.PLAYING);
                                startAndBind(playIntent);
                                return;
                            }

                            // Stream mode plays the remote URL through the service without
                            // downloading first.
                            if (mode == PlayMode.STREAM) {
                                Intent playIntent = new Intent("cloud.torviria.ahmedneinaa.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekProgress();
                                playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.SEEK_TO", seekPosition);
                                cacheService.setItemProgress(audioItem.url, seekPosition);
                                // PLAYING is shown only when the service is already playing the
                                // cached copy of this file; otherwise STREAMING.
                                setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isPlayingCached()
                                        ? CacheItem.CacheItemState.PLAYING : CacheItem.CacheItemState.STREAMING);
                                startAndBind(playIntent);
                                return;
                            }

                            // In any other mode the file is downloaded instead, only when its
                            // cache state allows it. A queued, downloading, downloaded or playing
                            // item returns with no action.
                            if (isDownloadable(audioItem.url)) {
                                String uri = audioItem.url;
                                if (uri != null && uri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        // The position is saved before the download starts, so the
                                        // item's stored progress matches the bar.
                                        cacheService.setItemProgress(audioItem.url, getSeekProgress());
                                        // A false result from download shows a toast; either way
                                        // the method returns here.
                                        if (!cacheService.download(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }

                                    // Without external storage nothing is queued; only this toast
                                    // is shown.
                                    Toast.makeText(this, R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // A remote non-live item with no bound cache service is not played
                            // from here; only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // The cache service is optional on this path and only records the seek
                    // position when bound.
                    Intent playIntent = new Intent("cloud.torviria.ahmedneinaa.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    playIntent.putExtra("cloud.torviria.ahmedneinaa.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setItemProgress(audioItem.url, seekPosition);
                    }
                    setStatusText(CacheItem.CacheItemState.PLAYING);
                    startAndBind(playIntent);
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the button
     * area does the opposite of the current state.
     */
    private void updatePlayButtons(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            View.OnClickListener listener;
            if (playing) {
                listener = pauseClickListener;
            } else {
                listener = playClickListener;
            }
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * False with no cache service. Otherwise true for any state but QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so e.g. NONE, CANCELLED or ERROR allow a new download.
     */
    private boolean isDownloadable(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheItemState activeStatus = cacheService.getItemState(uri);
        return activeStatus != CacheItem.CacheItemState.QUEUED
                && activeStatus != CacheItem.CacheItemState.DOWNLOADING
                && activeStatus != CacheItem.CacheItemState.DOWNLOADED
                && activeStatus != CacheItem.CacheItemState.PLAYING;
    }

    /**
     * Makes index the shown track and redraws the whole screen from its item, then syncs menus and
     * play state with the services.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            // An index with no item leaves the screen and trackIndex unchanged.
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                trackIndex = index;
                String title = audioItem.name;
                String mediaDescription = audioItem.description;
                String mediaDate = "";
                // A parseable date shows as a span relative to now in minute steps; text that does
                // not parse is shown as it stands, and an empty date hides the date view.
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date currentDate = new Date();
                    if (parsedDate != null) {
                        mediaDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, 327680).toString();
                    } else {
                        mediaDate = audioItem.date;
                    }
                }

                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                TextView trackTextView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Track numbers are shown 1-based: index 2 in a 10-item playlist gives the
                    // arguments 3 and 10.
                    String trackNumberText = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
                    if (trackTextView != null) {
                        trackTextView.setText(trackNumberText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }

                TextView dateTextView = findViewById(R.id.date_text);
                if (mediaDate != null && mediaDate.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(mediaDate);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }

                TextView descriptionTextView = findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    // A null description shows the no_description string instead of an empty view.
                    descriptionTextView.setText(mediaDescription == null ? getString(R.string.no_description) : mediaDescription);
                }

                TextView artistHeadingView = findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = findViewById(R.id.artist_text);
                String artistText = "";
                if (artistText.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artistText);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Shows the cache state of the new track, or leaves the status untouched when no
                // cache service is bound.
                refreshStatus(audioItem.url);
                // A progress bar left from another track's download is hidden unless this track is
                // downloading.
                if (getCacheStatus(audioItem.url) != CacheItem.CacheItemState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Saved progress is applied first; syncWithService, below, calls setupSeekBar in
                // the Playing state, which replaces it with the live position.
                restoreSeekProgress(audioItem.url);
                // Durations are stored in seconds but the bar counts milliseconds, so 90 s gives a
                // max of 90000. A zero duration leaves the previous max and total text.
                if (audioItem.durationSeconds > 0) {
                    setTotalTimeText(TimeFormatter.formatSeconds(audioItem.durationSeconds));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.durationSeconds * 1000);
                    }
                }

                // The goto item, download items and play state all depend on trackIndex, so they
                // are updated only after it is set above.
                updateGotoItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ParentActivityNames.getName(this, parentClassIndex)).append(")");
            }
        }
    }

    /**
     * True when the service holds this playlist, whichever of its tracks is current.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        return cacheService.getItemState(uri) == CacheItem.CacheItemState.DOWNLOADING;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the shown track.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheItemState activeStatus = cacheService.getItemState(uri);
        return activeStatus == CacheItem.CacheItemState.QUEUED
                || activeStatus == CacheItem.CacheItemState.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service's current index must also be the shown track.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Null or empty URIs never match, so the empty result of getCurrentFileUri never matches a
     * broadcast without a file.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());
    }

    /**
     * NONE stands in for every state while the cache service is unbound.
     */
    private CacheItem.CacheItemState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getItemState(uri);
        }

        return CacheItem.CacheItemState.NONE;
    }

    /**
     * Pauses only when the service is on this exact track, so the pause button on another
     * episode's screen does not pause other playback.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean hasActivePlaylist = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            if (hasActivePlaylist) {
                if (cacheService != null) {
                    // The cache records PAUSED before the PAUSE intent goes out, so the state is
                    // already stored when broadcasts arrive.
                    cacheService.setItemState(getCurrentFileUri(), CacheItem.CacheItemState.PAUSED);
                }

                startService(new Intent("cloud.torviria.ahmedneinaa.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * 0 when the bar is absent, so play intents then start from the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? getSeekBar().getProgress() : 0;
    }

    /**
     * Free-text variant for messages with no state label: buffering, byte progress, errors and the
     * deleted notice.
     */
    private void setStatusMessage(String statusMessage) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(statusMessage);
        }

    }

    /**
     * Returns an empty string, not null, when there is no playlist or no item at trackIndex.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.url;
            }
        }

        return "";
    }

    /**
     * Without a cache service the status line is left as it was.
     */
    private void refreshStatus(String uri) {
        if (cacheService != null) {
            setStatusText(cacheService.getItemState(uri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Only a positive saved position is applied; 0 leaves the bar and time text as they are.
     */
    private void restoreSeekProgress(String uri) {
        if (cacheService != null) {
            int seekPosition = cacheService.getItemProgress(uri);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
            }
        }
    }

    /**
     * Keeps the goto-current-track item in step with the service and invalidates the menu only
     * when visibility changes.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean gotoItemVisible = gotoCurrentTrackItem.isVisible();
            // Visible only while a track is shown, the service holds this playlist and the
            // playlist's current track is another one.
            boolean canGoToCurrentTrack = audioService != null
                    && trackIndex != -1
                    && isPlaylistActive()
                    && !isCurrentTrack();
            if (gotoItemVisible != canGoToCurrentTrack) {
                gotoCurrentTrackItem.setVisible(canGoToCurrentTrack);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Lazy lookup of the total-time text, like the other text setters.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (timeTotalText == null) {
            timeTotalText = findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(totalTimeText);
        }
    }

    /**
     * Download is considered only for a remote file that is not cached, cancel and delete for a
     * remote file in the cache; with no cache service or no playlist all three are hidden. The
     * menu is invalidated only when some visibility changed.
     */
    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem currentAudioItem = playlist.getItem(trackIndex);
            boolean isRemoteTrack = currentAudioItem != null && currentAudioItem.isRemote();
            // Download additionally needs isDownloadable below, so a queued or in-progress item
            // keeps it hidden even while uncached.
            boolean canDownloadTrack = isRemoteTrack && !cacheService.isCached(currentUri);
            boolean menuChanged = false;
            boolean itemVisible;
            if (downloadItem != null) {
                itemVisible = downloadItem.isVisible();
                boolean shouldShowDownload = canDownloadTrack && isDownloadable(currentUri);
                if (itemVisible != shouldShowDownload) {
                    downloadItem.setVisible(shouldShowDownload);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                itemVisible = cancelDownloadItem.isVisible();
                // Cancel follows only the DOWNLOADING state, not whether the file is cached; a
                // queued item does not show it here.
                boolean shouldShowCancel = isRemoteTrack && isDownloading(currentUri);
                if (itemVisible != shouldShowCancel) {
                    cancelDownloadItem.setVisible(shouldShowCancel);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                itemVisible = deleteItem.isVisible();
                boolean shouldShowDelete = isRemoteTrack && cacheService.isCached(getCurrentFileUri());
                if (itemVisible != shouldShowDelete) {
                    deleteItem.setVisible(shouldShowDelete);
                    menuChanged = true;
                }
            }

            // One invalidation covers any number of changed items.
            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }

        } else {
            // Items already hidden stay untouched, so the menu is invalidated only if one was
            // visible.
            boolean menuChanged = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }

            if (menuChanged) {
                supportInvalidateOptionsMenu();
            }

        }
    }

    /**
     * Lazy lookup; the blink runnable and stopBlinking use the same field.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (timeCurrentText == null) {
            timeCurrentText = findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(currentTimeText);
        }
    }

    /**
     * Pulls the service's current state once, mirroring how AudioServiceReceiver handles
     * STATE_CHANGED. The play buttons follow isPlaying even when the service is on another track.
     */
    private void syncWithService() {
        if (audioService != null) {
            updatePlayButtons(audioService.isPlaying());
            AudioService.State playerState = audioService.getState();
            CacheItem.CacheItemState nextStatus;
            // Playing refreshes the bar and starts the updater through setupSeekBar and shows the
            // cache state, falling back to PLAYING.
            if (playerState == AudioService.State.Playing) {
                setupSeekBar();
                stopBlinking();
                nextStatus = resolveStatus(getCurrentFileUri(), CacheItem.CacheItemState.PLAYING);
            } else if (playerState == AudioService.State.Paused) {
                startBlinking();
                nextStatus = CacheItem.CacheItemState.PAUSED;
            } else {
                // Preparing and any state other than the four handled return here without setting
                // a status, leaving e.g. the buffering message in place.
                if (playerState != AudioService.State.Stopped) {
                    if (playerState == AudioService.State.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            // Buffering is shown only for a remote item not in the cache; a cached
                            // or local item keeps its previous status.
                            if (currentTrack != null && currentTrack.isRemote() && (cacheService == null || !cacheService.isCached(currentTrack.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    return;
                }

                // Stopped clears the bar to 0:00 and shows the cache state, falling back to
                // STOPPED.
                resetSeekBar();
                stopBlinking();
                nextStatus = resolveStatus(getCurrentFileUri(), CacheItem.CacheItemState.STOPPED);
            }

            setStatusText(nextStatus);
        }
    }

    /**
     * Used when playback stops; unlike setupSeekBar it keeps an existing bar reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Configures range, position and drag handling of the seek bar, from the live player when it
     * holds this track and from the cache's saved position otherwise. Does nothing until the audio
     * service is bound.
     */
    private void setupSeekBar() {
        // Looked up on every call, not only when null, so a reference cleared in onStop is picked
        // up again.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean hasActivePlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
            AudioItem currentTrack;
            // Live values are used only when the service has a prepared player on this exact
            // track.
            if (audioService.isPrepared() && hasActivePlaylist) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // A duration of 0 or below, e.g. an unknown stream length, shows 0:00 as the
                // total.
                int duration = audioService.getDuration();
                String totalText;
                if (duration > 0) {
                    totalText = TimeFormatter.formatMillis(duration);
                } else {
                    totalText = "0:00";
                }

                setTotalTimeText(totalText);
                // The updater chain starts only while playing; progressUpdater then reposts
                // itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Otherwise the bar shows the position saved in the cache for this track, or 0
                // when none is saved.
                currentTrack = null;
                if (playlist != null) {
                    currentTrack = playlist.getItem(trackIndex);
                }

                if (cacheService != null && currentTrack != null) {
                    int savedPosition = cacheService.getItemProgress(currentTrack.url);
                    String position;
                    if (savedPosition > 0) {
                        seekBar.setProgress(savedPosition);
                        position = TimeFormatter.formatMillis(savedPosition);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }

                    setCurrentTimeText(position);
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on each call, so repeated calls do not stack
            // handlers.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. setProgress calls from the updater and receivers report
                    // fromUser false and are ignored here.
                    if (fromUser && audioService != null) {
                        boolean hasActivePlaylist = playlist != null
                                && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;

                        // The service seeks only when it holds this track, so a drag on another
                        // episode's screen never moves other playback.
                        if (hasActivePlaylist) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        // The position is saved even without seeking, so a later play starts there
                        // through SEEK_TO.
                        if (cacheService != null) {
                            cacheService.setItemProgress(getCurrentFileUri(), progress);
                        }
                    }

                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Pause shows only when the service plays this exact track; for any other state play
            // shows.
            updatePlayButtons(audioService.isPlaying() && hasActivePlaylist);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only once the text view has been looked up, then forces it visible so blinking never
     * ends on the hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentText != null) {
            blinkTimer.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26384_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Paints the primary color behind the controls and header unless it is -1, then tints the
     * controls with the accent.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout controlsContainer = findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        // An accent of -1 makes applyThemeColor fall back to the toolbar theme's text color.
        applyThemeColor(accent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The same array that onCreate searches for the parent podcast class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared ParentChecker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Ids 11 to 19 are the entries added in onCreateContextMenu: download and play, download,
     * cancel, stream, play, pause, stop, rewind and delete. Stream and play fall through to the
     * code after the switch, and every listed id returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent serviceIntent;
        switch(item.getItemId()) {
            // Download and play: the download is queued with a PendingIntent that replays this
            // track once it finishes.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // A fresh request code per call keeps PendingIntents for different
                        // requests from being treated as one, since PendingIntent matching
                        // compares request codes.
                        int requestCode = IdGenerator.nextId();
                        PendingIntent autoplayIntent = Podcast26384.buildPlayPendingIntent(this, playlist, trackIndex, selectedItem.name, requestCode);
                        // With the cache service unbound, the request goes out as a DOWNLOAD
                        // intent carrying the URI, autoplay flag and PendingIntent as extras, and
                        // the service is started to handle it.
                        if (cacheService != null) {
                            cacheService.downloadWithAutoplay(getCurrentFileUri(), false, true, autoplayIntent);
                        } else {
                            serviceIntent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI", getCurrentFileUri());
                            serviceIntent.putExtra("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("cloud.torviria.ahmedneinaa.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }

                return true;
            // Plain download without autoplay, by the bound service or by a DOWNLOAD intent.
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    serviceIntent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI", getCurrentFileUri());
                    serviceIntent.putExtra("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;
            // Cancel needs the bound service; with none nothing is sent.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            case 14:
                // Stream forces STREAM mode, whatever the stored preference.
                this.playWithMode(PlayMode.STREAM);
                break;
            case 15:
                // Play uses the preference mode read in onStart.
                this.playWithMode(playMode);
                break;
            case 16:
                // Pause acts only when the service is on this exact track.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }

                return true;
            case 17:
                // Stop is sent whenever the service holds this playlist, even if another of its
                // tracks is playing.
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("cloud.torviria.ahmedneinaa.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(serviceIntent);
                }

                return true;
            case 18:
                // Rewind needs only the same playlist. The service seeks to 0 and the saved
                // progress of the playlist's current item is cleared, while the bar here resets
                // only when that item is the shown track.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setItemProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            case 19:
                // Delete, by the bound service or, when unbound, by a DELETE intent with the URI.
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    serviceIntent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI", getCurrentFileUri());
                    startService(serviceIntent);
                }

                return true;
            // Other ids are left to the base activity.
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the layout and its views exist for the lookups below.
        super.onCreate(savedInstanceState);
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26384_activity_title);
        // The controls live in a ViewStub that is filled with episode_controls here.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Play, pause and the buttons area each open the shared context menu on long press.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Search for the parent podcast class; the labeled break leaves both loops at the first
        // match.
        if (parentClassIndex == -1) {
            int[] parentClassArrayIds = new int[]{R.array.activity_000_classes};
            int parentArrayCount = parentClassArrayIds.length;

            // Find the position of the parent podcast activity in the configured class lists
            search:
            for(int arrayIndex = 0; arrayIndex < parentArrayCount; ++arrayIndex) {
                int parentArrayId = parentClassArrayIds[arrayIndex];
                String[] parentClassNames = getResources().getStringArray(parentArrayId);
                String parentPrefix = getPackageName() + ".";
                int parentClassCount = parentClassNames.length;

                for(int parentIndex = 0; parentIndex < parentClassCount; ++parentIndex) {
                    String parentClassName = parentClassNames[parentIndex];
                    // Each entry is prefixed with the package name, so an entry "Podcast26384"
                    // matches the fixed class name; parentClassIndex then holds that entry's
                    // position.
                    if ("cloud.torviria.ahmedneinaa.Podcast26384".equals(parentPrefix + parentClassName)) {
                        parentClassIndex = parentIndex;
                        break search;
                    }
                }
            }
        }

        // After recreation the shown index comes back from the bundle. onStart shows it once the
        // playlist has been loaded from the manager.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent activityIntent = getIntent();
            if (activityIntent != null) {
                int trackIndexFromIntent = activityIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26384_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndexFromIntent);
            }
        }

        // Ads go into the content ad container; onDelayedAdLoad repeats the same call.
        ActivityUtils.loadAds(this, findViewById(R.id.contentAdLayout));
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Starts from the toolbar theme's text color; onToolbarSwatchReady may later replace it
        // with the palette accent.
        applyThemeColor(-1);
    }

    /**
     * Builds the long-press menu from the current cache and playback state, with ids handled in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Only the header is set until both the cache service and a playlist exist.
            if (cacheService != null && playlist != null) {
                AudioItem currentTrack = playlist.getItem(trackIndex);
                // Missing, local or cached items get only play, pause and stop; remote uncached
                // items get the download, cancel and stream entries in the else branch.
                if (currentTrack == null || !currentTrack.isRemote() || cacheService.isCached(getCurrentFileUri())) {
                    if (audioService == null) {
                        // With no audio service isPlayingCurrentTrack is false, so the first
                        // condition alone decides and only Play is added.
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // Download entries need the static switch and a state that allows a new
                    // download.
                    if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }

                    // Unlike the options menu's updateMenuItems, cancel also appears while the
                    // item is only queued.
                    if (isQueuedOrDownloading(getCurrentFileUri())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    String uri = getCurrentFileUri();
                    // Stream is offered only when the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING and PAUSED, e.g. for NONE or ERROR; with no
                    // cache service it stays false.
                    boolean canPlayStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheItemState status = cacheService.getItemState(uri);
                        canPlayStream = status != CacheItem.CacheItemState.STREAMING
                                && status != CacheItem.CacheItemState.DOWNLOADING
                                && status != CacheItem.CacheItemState.DOWNLOADED
                                && status != CacheItem.CacheItemState.PLAYING
                                && status != CacheItem.CacheItemState.PAUSED;
                    }

                    if (canPlayStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }

                    // isPlayingCurrentTrack is checked first, so audioService is non-null whenever
                    // isPlaying is called.
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }

                // Rewind appears only once the bar has moved past 0.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }

                // Delete is offered for any cached file, in either branch above.
                if (cacheService.isCached(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }

            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that updateMenuItems and
     * updateGotoItem toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(cloud.torviria.ahmedneinaa.R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        // With sharing off the share item is removed from the menu entirely, not just hidden.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // Share always sits in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ActivityUtils.loadAds(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reuses this screen for a new launch: the manager's current playlist, when it has one,
     * replaces the old one, and the track in TRACK_INDEX is shown.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast26384_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // A missing TRACK_INDEX yields -1 and leaves the shown track as it is.
            int trackIndexFromIntent = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndexFromIntent != -1) {
                showTrack(trackIndexFromIntent);
            }
        }

    }

    /**
     * Preferences and share fall through to startActivity after the switch; every other handled
     * item returns directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteItem(getCurrentFileUri());
                } else {
                    intent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            // Jumps to the playlist's current track, or toasts why it cannot.
            case cloud.torviria.ahmedneinaa.R.id.goto_current_track:
                int currentTrackIndex;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }

                    // With no current index, the same int variable carries the string resource id
                    // for the toast.
                    currentTrackIndex = R.string.no_current_track;
                } else {
                    currentTrackIndex = R.string.error_no_playlist;
                }

                Toast.makeText(this, currentTrackIndex, Toast.LENGTH_LONG).show();
                return true;
            // Opens the podcast preferences, where the play mode read in onStart is kept.
            case cloud.torviria.ahmedneinaa.R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same rewind steps as context item 18.
            case cloud.torviria.ahmedneinaa.R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setItemProgress(currentItem.url, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            // Builds "title (artist, album, date) url" from the parts present. With artist "A", no
            // album and a parseable date it reads "title (A, date) url"; with none of the three it
            // reads "title url".
            case cloud.torviria.ahmedneinaa.R.id.share:
                String shareText = "";
                String titleText = getTitle().toString();
                String shareMessage;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String displayTitleText = shareItem.name;
                        String artistNameText = shareItem.artist;
                        String albumNameText = shareItem.album;
                        String mediaDateText = shareItem.date;
                        boolean hasArtistName = artistNameText != null && artistNameText.length() > 0;
                        boolean hasAlbumName = albumNameText != null && albumNameText.length() > 0;
                        boolean hasMediaDate = mediaDateText != null && mediaDateText.length() > 0;
                        if (hasArtistName || hasAlbumName || hasMediaDate) {
                            shareMessage = displayTitleText + " (";
                            if (hasArtistName) {
                                shareMessage = shareMessage + artistNameText;
                                if (hasAlbumName) {
                                    shareMessage = shareMessage + ", " + albumNameText;
                                }

                                if (hasMediaDate) {
                                    Date mediaDateValue = DateParser.parse(mediaDateText);
                                    if (mediaDateValue != null) {
                                        // A date that fails to parse is dropped from the
                                        // parentheses rather than shown raw.
                                        shareMessage = shareMessage + ", " + DateUtils.formatDateTime(this, mediaDateValue.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbumName) {
                                shareMessage = shareMessage + albumNameText;
                                if (hasMediaDate) {
                                    Date mediaDateValue = DateParser.parse(mediaDateText);
                                    if (mediaDateValue != null) {
                                        shareMessage = shareMessage + ", " + DateUtils.formatDateTime(this, mediaDateValue.getTime(), 524304);
                                    }
                                }
                            } else if (hasMediaDate) {
                                Date mediaDateValue = DateParser.parse(mediaDateText);
                                if (mediaDateValue != null) {
                                    shareMessage = shareMessage + DateUtils.formatDateTime(this, mediaDateValue.getTime(), 524304);
                                }
                            }

                            shareMessage = shareMessage + ")";
                        } else {
                            shareMessage = displayTitleText;
                        }

                        // The track URL always follows the title text, separated by one space.
                        shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + shareItem.url;
                    } else {
                        // An index with no item shares the empty text; with no playlist at all the
                        // activity title is used.
                        shareMessage = shareText;
                    }
                } else {
                    shareMessage = titleText;
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The message is wrapped in the listening_to string before the send chooser opens.
                intent.putExtra("android.intent.extra.TEXT", getString(cloud.torviria.ahmedneinaa.R.string.listening_to, shareMessage));
                break;
            // Stop from the options menu, with the same rule as context item 17.
            case cloud.torviria.ahmedneinaa.R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("cloud.torviria.ahmedneinaa.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every toggled item each time the menu is shown, so visibility does not rely on
     * earlier updateMenuItems calls.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible when the service holds this playlist, it has a current index and that
        // index is not the shown track: current 4 and shown 2 shows it.
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(isActivePlaylist && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // The download items need the static switch, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean isRemoteTrack = currentItem != null && currentItem.isRemote();
            boolean notCached = isRemoteTrack && !cacheService.isCached(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(notCached && isDownloadable(currentUri));
            }

            if (cancelDownloadItem != null) {
                // Here cancel is visible while the item is queued as well as while it downloads.
                cancelDownloadItem.setVisible(isRemoteTrack && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(isRemoteTrack && cacheService.isCached(getCurrentFileUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the shown index under "Track", which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist, shows the track, reads the play mode, binds both services, registers the
     * receivers and sets up the seek bar. onStop undoes the binding and registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The shared playlist from the manager is used unless one was set earlier.
        if (playlist == null) {
            playlist = Podcast26384_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int startTrackIndex;
            // A track shown before the stop is shown again; otherwise the launch intent's
            // TRACK_INDEX decides, and -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent launchIntent = getIntent();
                if (launchIntent != null) {
                    startTrackIndex = launchIntent.getIntExtra("TRACK_INDEX", -1);
                    if (startTrackIndex != -1) {
                        showTrack(startTrackIndex);
                    }
                }
            }
        }

        // Read on each start so a change made in the preferences screen applies on return.
        playMode = PodcastPreferences.getPlayMode(this);
        Intent serviceIntent;
        // The audio service is only bound here, with BIND_AUTO_CREATE; startAndBind starts it
        // explicitly once playback begins.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            serviceIntent = new Intent("cloud.torviria.ahmedneinaa.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it outlives this binding.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            serviceIntent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, 65);
        } else if (cacheConnected && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Podcast26384_cache.dat");
        }

        IntentFilter filter;
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and clears it, so a receiver is never registered twice.
        if (audioReceiver == null) {
            filter = new IntentFilter("cloud.torviria.ahmedneinaa.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloaderReceiver == null) {
            filter = new IntentFilter("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            filter = new IntentFilter("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ERROR");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Without a bound audio service this only looks the bar up; the connection callback runs
        // setupSeekBar again once bound.
        setupSeekBar();
    }

    /**
     * Releases everything bound or registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Saved first, while cacheService is still set; the field is cleared just below.
        AudioCacheService.saveCache(this, cacheService);
        // A bind still pending or lost to a disconnect is released too, so the next start binds.
        if (audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }

        if (cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cached view references are dropped; the lazy lookups and setupSeekBar find them again
        // after the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Reacts to cache broadcasts, and only for the shown file, except LOADED, which is matched on
     * the cache file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            // A LOADED broadcast for either cache file refreshes the menu, since cached states may
            // have changed.
            if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26384_cache.dat"))) {
                    updateMenuItems();
                }

            } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // Download start for the shown file only changes the menu; the status text follows
                // from other broadcasts.
                fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }

            } else {
                String error;
                // DOWNLOADED and ALREADY_IN_CACHE share the handling in the final else branch.
                if (!"cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADED".equals(action)
                        && !"cloud.torviria.ahmedneinaa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    // A deletion shows a temporary message and a toast, and the normal status
                    // returns later.
                    if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DELETED".equals(action)) {
                        fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            setStatusMessage(context.getString(R.string.status_deleted));
                            if (handler != null) {
                                // Restore the regular status text after the "deleted" message has been shown
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Runs 4500 ms later even if the screen has stopped by
                                        // then; the null checks cover services unbound in onStop.
                                        // Playing and paused states take precedence over the cache
                                        // state.
                                        if (audioService != null) {
                                            if (audioService.isPlaying()) {
                                                setStatusText(CacheItem.CacheItemState.PLAYING);
                                            } else if (audioService.isPaused()) {
                                                setStatusText(CacheItem.CacheItemState.PAUSED);
                                            } else if (cacheService != null) {
                                                setStatusText(cacheService.getItemState(getCurrentFileUri()));
                                            }
                                        } else if (cacheService != null) {
                                            setStatusText(cacheService.getItemState(getCurrentFileUri()));
                                        }

                                        updateMenuItems();
                                    }
                                }, 4500L);
                            }

                            // The toast appears at once, alongside the status message.
                            Toast.makeText(Podcast26384_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                        }

                    } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.CANCELLED".equals(action)) {
                        // Cancelled downloads of the shown file show CANCELLED and refresh the
                        // menu.
                        fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            setStatusText(CacheItem.CacheItemState.CANCELLED);
                            updateMenuItems();
                        }

                    } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ERROR".equals(action)) {
                        // A non-empty error message is shown inside error_message; otherwise the
                        // ERROR label.
                        fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            error = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE");
                            if (error != null && error.length() > 0) {
                                setStatusMessage(context.getString(R.string.error_message, error));
                            } else {
                                setStatusText(CacheItem.CacheItemState.ERROR);
                            }

                            updateMenuItems();
                        }

                    } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                        // Status changes name the file in the FILE extra, unlike the other cache
                        // broadcasts, and carry a state name that valueOf must find among the
                        // CacheItemState constants.
                        fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FILE");
                        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                            error = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.STATUS");
                            if (error != null) {
                                setStatusText(CacheItem.CacheItemState.valueOf(error));
                                updateMenuItems();
                            }
                        }

                    }
                } else {
                    // On a finished or already cached download of the shown file the progress bar
                    // goes away and the status and menu switch to downloaded.
                    fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusText(CacheItem.CacheItemState.DOWNLOADED);
                        // position stays -1 while no audio service is bound, and then only the
                        // state is stored; otherwise the service's position is stored with it.
                        if (cacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getCurrentPosition();
                            }

                            if (position != -1) {
                                cacheService.setItemStateWithProgress(fromUri, position, CacheItem.CacheItemState.DOWNLOADED);
                            } else {
                                cacheService.setItemState(fromUri, CacheItem.CacheItemState.DOWNLOADED);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts by redrawing buttons, seek bar, blinking and status for the
     * shown track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state;
            // The STATE extra must be the name of an AudioService.State constant for the valueOf
            // call below.
            if ("cloud.torviria.ahmedneinaa.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.STATE");
                int playerType = intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem = intent.getParcelableExtra("cloud.torviria.ahmedneinaa.extra.CURRENT_ITEM");
                // Applied only when the broadcast is from player type 2 and concerns the shown
                // track, matched by index and item.
                if (playerType == 2
                        && playlist != null
                        && broadcastItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && broadcastItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.State playerState = AudioService.State.valueOf(state);
                    updatePlayButtons(playerState == AudioService.State.Playing);
                    if (playerState == AudioService.State.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheItemState.PLAYING));
                    } else if (playerState == AudioService.State.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheItemState.PAUSED);
                    } else if (playerState == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(resolveStatus(getCurrentFileUri(), CacheItem.CacheItemState.STOPPED));
                    } else if (playerState == AudioService.State.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null && currentTrack.isRemote() && (cacheService == null || !cacheService.isCached(currentTrack.url))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Once playing, the goto item may need to appear or disappear.
                    if (playerState == AudioService.State.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayButtons(false);
                    stopBlinking();
                }

            } else if ("cloud.torviria.ahmedneinaa.broadcast.POSITION_CHANGED".equals(action)) {
                // Here the variable named state holds the FILE extra, a URI compared with the
                // shown track.
                state = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FILE");
                if (isCurrentFile(state)) {
                    int position = intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    }

                    if (cacheService != null) {
                        cacheService.setItemProgress(state, position);
                    }
                }

            } else if (!"cloud.torviria.ahmedneinaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The screen follows the service to a new track, e.g. from index 2 to 3 when it
                // advances; an equal index changes nothing.
                if ("cloud.torviria.ahmedneinaa.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrackIndex = intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", -1);
                    if (newTrackIndex != trackIndex) {
                        showTrack(newTrackIndex);
                    }

                } else if ("cloud.torviria.ahmedneinaa.broadcast.ERROR".equals(action)) {
                    // Errors are shown only while the audio service is bound.
                    if (audioService != null) {
                        setStatusText(CacheItem.CacheItemState.ERROR);
                    }

                }
            }
        }
    }

    /**
     * Shows raw download progress for the shown file; cache-level results arrive through
     * AudioCacheServiceReceiver.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            // Progress for the shown file updates the text, the bar and the menu.
            if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    long progressBytes = intent.getLongExtra("cloud.torviria.ahmedneinaa.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("cloud.torviria.ahmedneinaa.extra.TOTAL_BYTES", 0L);
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts go through the same toKilobytes conversion, so max and
                        // progress share one scale.
                        int progressKb = TimeFormatter.toKilobytes(progressBytes);
                        int totalKb = TimeFormatter.toKilobytes(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKb);
                            downloadProgress.setProgress(progressKb);
                            // The bar hides once progress reaches the total, e.g. 1000 of 1000 KB,
                            // and shows below it.
                            downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // With an unknown total only the byte count is shown and the progress bar
                        // is left as it is.
                        setStatusMessage(TimeFormatter.formatByteCount(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }

            } else if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled file download shows CANCELLED, hides the bar and refreshes the menu.
                fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusText(CacheItem.CacheItemState.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same error display as the cache receiver, plus hiding the progress bar.
                fromUri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String error = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, error));
                    } else {
                        setStatusText(CacheItem.CacheItemState.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }

            }
        }
    }

    /**
     * Pause applies only when the service is on the shown track, as pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Plays the shown track in the mode read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        @Override
        public final void onClick(View view) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }
}
