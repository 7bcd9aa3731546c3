/*
 * Shows a podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and track info for those episodes through separate services. The episode list comes
 * either from four parallel string-array resources built in onCreate, or from a saved JSON
 * playlist that Podcast26384_PlaylistManager loads or expands and hands back through its static
 * current-playlist accessor after a local broadcast. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop undoes all of this in
 * reverse after saving the playlist and the cache. Each service connection starts a background
 * pass that reconciles cache records with files on storage and with the item the audio service is
 * playing. Per-episode context menu actions encode the action in the menu group id and the episode
 * position in the item id, and permission detours carry both through the permissionRequestCode and
 * pendingItemPosition fields.
 */
package cloud.torviria.ahmedneinaa;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import cloud.torviria.ahmedneinaa.Playlist.AdvanceReason;
import cloud.torviria.ahmedneinaa.Playlist.RepeatMode;
import cloud.torviria.ahmedneinaa.Playlist.ShuffleMode;

/**
 * Acts as the adapter's click and context-menu callback target, so EpisodeAdapter routes row taps
 * to onEpisodeClick and long presses to onEpisodeContextMenu, while the transport buttons arrive
 * through onClick.
 */
public class Podcast26384 extends AndromoActivity
        implements View.OnClickListener,
        EpisodeAdapter.EpisodeClickListener,
        EpisodeAdapter.EpisodeContextMenuListener {
    /**
     * Managed-dialog ids for showDialog and removeDialog. Preparing DIALOG_GETTING_TRACK_INFO
     * starts a metadata task, and showTrackInfo later removes that progress dialog and shows
     * DIALOG_TRACK_INFO with the gathered fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm action.
     */
    private static final int RESULT_ACTION_PERMISSION = 50;

    /**
     * Static, so every instance of this screen shares one checker when isParentReachable asks
     * about the parent screen.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Gates the download entries that onEpisodeContextMenu adds for remote episodes that are not
     * yet downloaded.
     */
    private static boolean downloadAllowed = true;

    /**
     * Last text given to setStatusText; saved in instance state and pushed back into the title
     * view on recreation.
     */
    private String statusText;

    /**
     * Set in onServiceConnected from the binder and dropped in onDestroy; nearly every use checks
     * it for null because the binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache service connects and cleared in onStop after unbinding, so background
     * code copies it into a local before use.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Most recently started sync pass; onStop cancels it so it stops walking the playlist after
     * the services are unbound.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its rows and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved across recreation and reapplied by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * These track-info fields are filled by showTrackInfo, rendered by onPrepareDialog and saved
     * in instance state so a recreated dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;

    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Episode whose metadata is being fetched; saved as a Parcelable, and its presence after
     * recreation makes onCreate force a fresh playlist load with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a live item's url; a match makes onPrepareDialog skip the
     * network fetch and show empty listener stats instead.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist is backed by a saved file; onStop then saves it and onRestart reloads
     * or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Request to start the first track once the audio service is ready; cleared by the service
     * connection and by refreshAdapter so playback starts at most once.
     */
    private boolean autoPlayFirstPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again on each
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true and null otherwise;
     * showRefreshProgress and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The value -1 means not yet resolved; onCreate reads the theme accent, and share actions fall
     * back to its colour name when they have no episode text.
     */
    int accentColor = -1;
    /**
     * Remembers a refresh-progress request made before the options menu existed, so
     * onCreateOptionsMenu can replay it once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when a saved playlist exists
     * and persisted across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is open; both dialog buttons and cancel clear it so a
     * recreated activity does not reopen a closed dialog.
     */
    boolean showingTrackInfo;
    /**
     * May be replaced by the service's own instance when both describe the same playlist, or by
     * the manager's playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    private EpisodeList episodeList;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last non -1 swatch colour reported for the toolbar.
     */
    private int toolbarColor;

    /**
     * Request code and episode position of an action waiting on a permission; -1 in both means
     * nothing is pending, and every permission outcome resets them.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Re-read from preferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Created on first use by setRepeatMode and reused, so repeated taps replace the visible text
     * instead of queueing a new toast each time.
     */
    private Toast toast = null;
    private int lastFlags = -536870913;
    private int lastFlagsMask = -536870913;
    /**
     * Started marks that a bind was requested and Bound that the connection arrived; onStart
     * checks both so a bind still in flight is not requested twice.
     */
    private boolean audioServiceStarted;
    private boolean audioServiceBoundFlag = false;
    private boolean cacheServiceStarted;
    private boolean cacheServiceBoundFlag = false;

    /**
     * Each flag gates one context-menu action in onContextItemSelected; while a flag is false,
     * selecting that action does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;


    /**
     * Phase of the blinker: the runnable applies it to the time view and then flips it.
     */
    private boolean currentTimeVisible = false;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread;
     * metadata results use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate when the default display is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; consumed once
     * by the service connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    // Toggles the visibility of the current time view
    private TitleBlinker blinkTimer = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each run shows the view if the flag is set and hides it otherwise, then inverts
                // the flag, so successive runs alternate visible and invisible.
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Because PendingIntent matching ignores
     * extras and flag 0 reuses an existing match, callers pass a distinct id, such as a fresh
     * IdGenerator value, so each episode's intent keeps its own extras.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist,
                                                int index,
                                                String title,
                                                int id) {
        return PendingIntent.getService(context, id,
                Podcast26384.buildPlayIntent(context, playlist, index, title), 0);
    }

    private static Intent buildPlayIntent(Context context,
                                          Playlist playlist,
                                          int index,
                                          String title) {
        // Targets AudioService directly with the PLAY action, so the service can start the track
        // even when no activity is bound to it.
        Intent intent = new Intent("cloud.torviria.ahmedneinaa.audio.action.PLAY", null, context, AudioService.class);

        intent.putExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", index);
        // Player type 2 is the same value this screen assigns to audioService.playerType wherever
        // it hands the service a playlist.
        intent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 2);

        // The playlist id extra is added only when a playlist is supplied; a null playlist still
        // yields a usable intent carrying the index.
        if (playlist != null) {
            intent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYLIST_ID", playlist.className);
        }

        intent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast26384_PlaylistManager.getActionPrefix());

        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("cloud.torviria.ahmedneinaa.extra.TITLE", title);
        }

        // Embeds a second PendingIntent that starts the playlist manager's load of the saved JSON
        // playlist, with its own fresh id so it does not collide with other pending intents.
        Intent loadPlaylistIntent = Podcast26384_PlaylistManager.createLoadIntent(context,
                "Podcast26384_playlist.json");
        intent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        IdGenerator.nextId(),
                        loadPlaylistIntent, 0));

        return intent;
    }

    /**
     * Builds share text of the form name (album, artist, date) url and wraps it in the
     * listening_to format. For name "Ep 1", artist "Ann", no album and a date, the inner text is
     * "Ep 1 (Ann, <short date>) <url>". Without a name only the url is used, and a null item or
     * empty url leaves the inner text empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String text = item.name;

            if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or date is
                // present, so a bare name becomes "name url".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }

                        if (hasYear) {
                            // The stored date string is parsed and formatted for the device locale
                            // with an abbreviated month, for example "Mar 5".
                            Date date = DateParser.parse(year);

                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            Date date = DateParser.parse(year);

                            text += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_MONTH);
                        }
                    } else if (hasYear) {
                        Date date = DateParser.parse(year);

                        text += DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }

                    text += ")";
                }

                if (text.length() > 0) {
                    text += " ";
                }

                text += item.url;

                nowPlaying = text;
            } else {
                String uri = item.url;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        // Always formats through listening_to, so even an empty inner text yields the resource's
        // surrounding words.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Records the action, then checks write-external-storage permission. If it is missing, the
     * permission is requested, with an explanation dialog first when the platform asks for one,
     * and onRequestPermissionsResult finishes the job. If it is already granted, request codes 1
     * to 3 run now: 1 << (code - 1) gives 1, 2 and 4, the values of RingtoneManager's ringtone,
     * notification and alarm types.
     */
    private void retryPendingAction(final int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingItemPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter because the
                                        // listener runs later; the same code comes back to
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Podcast26384.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button drop the pending action so a
                                        // later grant cannot act on a stale position.
                                        permissionRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Dismissing the explanation dialog by back press or an outside
                                // tap also drops the pending action.
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });

                // Show an explanation to the user asynchronously -- don't block this thread
                // waiting for the user's response. After the user sees the explanation, try
                // again to request the permission.
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // Once the user approves/rejects permissions, onRequestPermissionsResult will
                // be called and the pending action will be determined then.
                // permissionRequestCode and pendingItemPosition will be reset there.
            }
        } else {
            switch (requestCode) {
                case 1:     // Ringtone
                case 2:     // Notification
                case 3:     // Alarm
                    setAsRingtone(position, 1 << (requestCode - 1));
                    break;

                default:
                    break;
            }

            // Cleared after an immediate run, matching the reset done in
            // onRequestPermissionsResult on the asynchronous path.
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a cached copy
     * no older than maxCacheAge milliseconds. onCreate passes 0 when track info was involved and
     * one day otherwise. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxCacheAge) {
        Intent intent = new Intent("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast26384_PlaylistManager.class);

        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", "Podcast26384_playlist.json");
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Receives an item and its listener stats, clears the pending-fetch state at once, and posts
     * the UI work to the main-thread handler. The posted work removes the progress dialog, fills
     * the track fields and shows the info dialog. With stats present the title becomes "name,
     * blank line, stream name", and the body lists status, current/capacity, peak and max
     * listeners and the bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String text;

                    // Null stats and the shared empty stats both mean no server data, so only the
                    // title is shown and the listener section stays hidden.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackTitle = item.name;
                        text = "";
                    } else {
                        String titleText;
                        String newline = System.getProperty("line.separator");

                        // The stream name is appended after a blank line only when the server
                        // reported one.
                        if (stats.getName().length() > 0) {
                            titleText = item.name + newline + newline + stats.getName();
                        } else {
                            titleText = item.name;
                        }

                        trackTitle = titleText;
                        // A non-zero status selects the online label and zero selects offline.
                        text = getString(stats.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(stats.currentListeners),
                                        Integer.valueOf(stats.listenerCapacity)) +
                                newline +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(stats.peakListeners)) +
                                newline +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(stats.maxListeners)) +
                                newline +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(stats.bitrate));
                    }

                    trackShoutcast = text;

                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // this kind of item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog, which copies the fields just set into
                    // the dialog's views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the bound service and to the playlist, then stores its enum name under
     * REPEAT_MODE so getDefaultRepeatMode can restore it when a playlist is loaded later. The
     * toast appears only for a non-empty message; the options-menu paths pass null and so change
     * the mode silently.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences =
                getSharedPreferences("cloud.torviria.ahmedneinaa.SoundBoardActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the saved mode is already in place when a load
                // broadcast reads it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, as setRepeatMode does, and shows the
     * message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (audioService != null) {
            audioService.setShuffleMode(shuffleMode);
        }

        // Unlike repeat mode, shuffle is not written to preferences; a newly loaded playlist takes
        // whatever getShuffleMode reports at that moment.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Only null suppresses the toast here, and each call makes a new toast rather than reusing
        // the shared one.
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The same click listener serves both buttons, so callers distinguish OK from Cancel by the
     * which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener dialogClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, dialogClickListener)
                .setNegativeButton(android.R.string.cancel, dialogClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isTraceEnabled() {
        return false;
    }

    private boolean isCachedFilePresent(String path) {
        // Read once: the cache sync task calls this while onStop may clear the field.
        AudioCacheService cacheService = this.cacheService;
        // True only when the cache service is bound, the path is non-empty and the file it
        // resolves to exists on storage.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True when the url is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Records the pending action and explains why write-settings access is needed. That permission
     * cannot be granted through the runtime dialog, so OK opens the system screen for this
     * package, and the answer returns to onActivityResult under RESULT_ACTION_PERMISSION.
     */
    private void showSettingsPermissionDialog(final int pendingRequestCode, int position) {
        permissionRequestCode = pendingRequestCode;
        pendingItemPosition = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Send the user to the settings page for this permission
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                // The package: URI opens the write-settings page for this
                                // application specifically rather than the general list.
                                settingsIntent
                                        .setData(Uri
                                                .parse("package:cloud.torviria.ahmedneinaa"));
                                startActivityForResult(settingsIntent,
                                        RESULT_ACTION_PERMISSION);

                                // Once the user approves/rejects permissions,
                                // onActivityResult will be called and the item will be set
                                // as ringtone then.
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Keeps the text for instance state and shows it in the title view, looking the view up again
     * whenever the cached reference was cleared.
     */
    private void setStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26384_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screen class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Before a freshly loaded or expanded playlist goes to the service, carries over what the
     * service is already doing. It makes the service's current track current in the new playlist
     * and copies the playback state, then installs it. If the service holds a different playlist,
     * nothing is changed and the service keeps its own.
     */
    private void setCurrentPlaylistFrom(Playlist newPlaylist) {

        // If a track is currently playing in the audio service, make it the current track in
        // the new playlist before handing the new playlist to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.initialize();

                // determine if the current playlist is the same as the one the service is
                // already playing
                boolean isSameAsServicePlaylist = (playlist == servicePlaylist);

                if (!isSameAsServicePlaylist) {
                    if (playlist instanceof Playlist) {
                        Playlist oldPlaylist = playlist;

                        // Otherwise the old screen playlist counts as the service's playlist when
                        // every descriptive field, including items, version and id, is equal.
                        isSameAsServicePlaylist =
                                ObjectUtils.equal(servicePlaylist.timestamp,
                                        oldPlaylist.timestamp) &&
                                        ObjectUtils.equal(servicePlaylist.className,
                                                oldPlaylist.className) &&
                                        ObjectUtils.equal(servicePlaylist.source,
                                                oldPlaylist.source) &&
                                        ObjectUtils.equal(servicePlaylist.folder,
                                                oldPlaylist.folder) &&
                                        ObjectUtils.equal(servicePlaylist.shuffleMode,
                                                oldPlaylist.shuffleMode) &&
                                        ObjectUtils.equal(servicePlaylist.expandedAt,
                                                oldPlaylist.expandedAt) &&
                                        ObjectUtils.equal(servicePlaylist.repeatMode,
                                                oldPlaylist.repeatMode) &&
                                        ObjectUtils.equal(servicePlaylist.version,
                                                oldPlaylist.version) &&
                                        ObjectUtils.equal(servicePlaylist.items,
                                                oldPlaylist.items) &&
                                        ObjectUtils.equal(servicePlaylist.id,
                                                oldPlaylist.id);
                    }
                }

                if (!isSameAsServicePlaylist) {
                    // Returning here skips setPlaylist, so a playlist unrelated to the service's
                    // never replaces what is playing.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at an item matching the
                    // item the service reports as current; otherwise the item is searched for.
                    if (index == -1 || servicePlaylist.getItem(index) == null || !servicePlaylist.getItem(index).isSameAs(
                            audioService.getCurrentItem())) {
                        // Find the service's current item in the new playlist, either by
                        // item or by url.
                        AudioItem currentItem = audioService.getCurrentItem();

                        index = -1;

                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                // Looks for an equal item first and falls back to matching the
                                // url. For example, a current item whose metadata changed but
                                // whose url is still at position 4 resolves to 4.
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                    }

                    // An index that was not found stays -1 and is rejected here, leaving the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // copy the playback state from the service to the new playlist
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service has no playlist yet, in which case the new playlist is
            // simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Makes position current, hands the playlist to the service with autoplay on, and starts it
     * with the track index plus a SEEK_TO resume point taken from the cache service's stored
     * progress for that url. If the service is not bound yet, it also binds, and the connection
     * callback then finishes setup.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();
        // The adapter supplies the item; a missing adapter or item skips playback entirely,
        // although the playlist's current index has already moved.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX", position);

            if (cacheService != null) {
                int progress = cacheService.getItemProgress(item.url);

                // Only a non-negative stored progress becomes a seek position; otherwise the
                // service starts from its default position.
                if (progress >= 0) {
                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.SEEK_TO", progress);
                }
            }

            startService(intent);

            // Dropping the cached title view forces setStatusText to look it up again.
            trackTitleView = null;

            // Binds only when no binding exists yet; the started flag lets onStart see that a bind
            // is already in flight.
            if (!audioServiceBoundFlag) {
                audioServiceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream, and, for the ringtone type only, that the device can
     * place calls. Each failure shows its own toast. On success it hands the item, the playlist
     * folder and the type to SetRingtoneService, which reports back by broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {

            AudioItem item = playlist != null && playlist.isValidIndex(index) ?
                    playlist.getItem(index) : null;

            if (playlist != null) {
                if (item != null) {
                    if (item.type.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                typeName), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("cloud.torviria.ahmedneinaa.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("cloud.torviria.ahmedneinaa.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("cloud.torviria.ahmedneinaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isAutoPlayEnabled() {
        return true;
    }

    /** The mode that setRepeatMode saved last, OFF before one was chosen. */
    private RepeatMode getDefaultRepeatMode() {
        // Reads the same preferences file and key that setRepeatMode writes.
        SharedPreferences preferences =
                getSharedPreferences("cloud.torviria.ahmedneinaa.SoundBoardActivity", MODE_PRIVATE);

        // valueOf throws IllegalArgumentException for a stored string that is not a RepeatMode
        // name; setRepeatMode always stores name().
        return RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any value other than ringtone,
     * notification or alarm throws, and callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private static boolean autoPlaysOnLoad() {
        return false;
    }

    private static String getEventName() {
        // Lower-casing the literal gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Returning from the write-settings screen, the result code is not used; the permission is
     * checked afresh. If it was granted and an action is pending, retryPendingAction continues to
     * the storage-permission step, otherwise the pending action is dropped. Super is always called
     * afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_ACTION_PERMISSION:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemPosition != -1) {
                        retryPendingAction(permissionRequestCode, pendingItemPosition);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play hands the playlist
     * to the service and plays the current index, or 0 without a playlist. Pause and stop go
     * straight to the service. Previous and next go to the service only when it plays this
     * playlist; otherwise they just move the playlist's own index and redraw the list.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());

                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When another playlist is active in the service, previous only moves this list's
                // selection and leaves the service alone.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL is switched to SEQUENTIAL, and SEQUENTIAL becomes
                // SHUFFLE.
                ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;

                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;

                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
                // cycle starts from OFF, so the first tap selects ONE_TRACK.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes an entry made by onEpisodeContextMenu: the group id is the action code and the item
     * id is the episode position. An item whose id is NO_POSITION, and any unknown group, goes to
     * the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = true;
        int index = item.getItemId();

        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1:     // Ringtone
                    // When write-settings access is already granted, continue to the
                    // storage-permission step; otherwise first send the user to the settings
                    // screen. Codes 1, 2 and 3 are shared with onRequestPermissionsResult and
                    // retryPendingAction.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            retryPendingAction(1, index);
                        } else {
                            showSettingsPermissionDialog(1, index);
                        }
                    }
                    break;

                case 2:     // Notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            retryPendingAction(2, index);
                        } else {
                            showSettingsPermissionDialog(2, index);
                        }
                    }
                    break;

                case 3:     // Alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            retryPendingAction(3, index);
                        } else {
                            showSettingsPermissionDialog(3, index);
                        }
                    }
                    break;

                case 4:     // Share
                    // Shares the long-pressed episode's text rather than the currently playing
                    // one, as the options-menu share does.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem entry = playlist.getItem(index);

                            if (entry != null) {
                                String text = buildNowPlayingText(entry);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ThemeUtils.colorName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:     // Show track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null) {
                            // Storing the item before showDialog matters: onPrepareDialog reads
                            // pendingTrackItem to choose and start the metadata task.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Downloads a remote, non-live episode and plays it when the download finishes. A
                // fresh request code keeps each episode's autoplay PendingIntent distinct. When
                // the cache service is bound it is called directly; otherwise it is started with
                // the equivalent DOWNLOAD intent and extras.
                case 11:    // Download and play
                {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                            int requestCode = IdGenerator.nextId();

                            PendingIntent autoplayIntent = buildPlayPendingIntent(this,
                                    playlist, index, item1.name, requestCode);

                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadWithAutoplay(item1.url,
                                            false,
                                            true,
                                            autoplayIntent);
                                } else {
                                    Intent intent =
                                            new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);

                                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI",
                                            item1.url);
                                    intent.putExtra("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", true);
                                    intent
                                            .putExtra("cloud.torviria.ahmedneinaa.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Same eligibility as download-and-play, but with autoplay off and no
                // PendingIntent.
                case 12:    // Download
                {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null && item1.isRemote() && !item1.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item1.url, false);
                            } else {
                                Intent intent =
                                        new Intent(
                                                "cloud.torviria.ahmedneinaa.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                intent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI",
                                        item1.url);
                                intent.putExtra("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                }

                    break;

                case 13:    // Cancel download
                    // Cancelling needs the bound service; without it the selection is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null) {
                            cacheService.cancelDownload(item1.url);
                        }
                    }
                    break;

                case 14:    // Stream
                // Stream and play both go through playTrackAt; this screen does not treat the two
                // differently.
                case 15:    // Play
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:    // Pause
                    // Pause applies only when this row is the service's current item in this same
                    // playlist, so a long press on another row cannot pause unrelated playback.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case 17:    // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                // If this row is the service's current item, playback seeks to 0 and stored
                // progress is reset; otherwise only the stored progress is reset, which needs the
                // cache service. The list is redrawn only when one of these happened.
                case 18:    // Rewind
                {
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isSamePlaylist =
                                playlist.isSameAs(audioService.getPlaylist());

                        if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemId(index), 0);
                            }

                            rewound = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemId(index), 0);
                                rewound = true;
                            }
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                break;

                case 19:    // Delete
                {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);

                        if (item1 != null) {
                            // Without a bound cache service the delete is sent as a DELETE intent
                            // that starts the service.
                            if(cacheService == null) {
                                Intent intent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI",
                                        item1.url);

                                startService(intent);
                            } else {
                                cacheService.deleteItem(item1.url);
                            }
                        }
                    }
                }

                break;

                default:
                    processed = super.onContextItemSelected(item);
                    break;
            }

            return processed;
        }

        return super.onContextItemSelected(item);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs after the base activity has set the content view, so the recycler can be looked up
        // right away.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26384_activity_title);

        recyclerView = findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an accent already resolved and reads the theme only when still -1.
        if (accentColor == -1) {
            accentColor = ThemeUtils.accentColor(this);
        }

        boolean retainedState = savedInstanceState != null;
        boolean scheduleReload = false;

        // Restores the track-info dialog state, status text and refresh-menu flags written by
        // onSaveInstanceState under the same keys.
        if (retainedState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A metadata fetch interrupted by recreation forces an immediate playlist reload
            // further down.
            scheduleReload = pendingTrackItem != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady =
                    savedInstanceState
                            .getBoolean("StartProgressWhenActionReady");

            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // No first-track autoplay is requested when the screen is created.
        autoPlayFirstPending = false;

        // If the manager is idle and a saved playlist exists, loading is delegated to it: a zero
        // max age forces a reload when track info was involved, and otherwise a copy up to one day
        // old is accepted. Without a saved playlist, one is built synchronously from the resource
        // arrays.
        if (!Podcast26384_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSaved(this);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxCacheAge = showingTrackInfo || scheduleReload ?
                        0L : DateUtils.DAY_IN_MILLIS;

                schedulePlaylistLoad(maxCacheAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // The id and class name here match those used by startPlaylistExpand, so both
                // sources describe the same playlist.
                builder.id = "Podcast26384/podcast_playlist_0";
                builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Podcast26384_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast26384_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast26384_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Podcast26384_track_types);

                builder.items = null;
                builder.state = Playlist.PlaylistBuilder.BuildState.STARTED;

                // Items are built only when all four arrays exist and have the same length, row i
                // of each forming one episode; on a mismatch items stays null. A CANCELLED state
                // breaks out of the block, skipping the timestamp and FINISHED state.
                load: {
                    if (files != null && titles != null && descriptions != null && trackTypes != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == trackTypes.length) {
                        builder.items = new ArrayList<>(files.length);

                        for (int i = 0, length = files.length; i < length; i++) {
                            if (builder.state == Playlist.PlaylistBuilder.BuildState.CANCELLED) {
                                break load;
                            }

                            // valueOf throws IllegalArgumentException if a type string in the
                            // resource is not an AudioType name.
                            AudioItem.AudioType type = AudioItem.AudioType.valueOf(trackTypes[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();

                            itemBuilder.url = files[i];
                            itemBuilder.name = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;

                            builder.items.add(itemBuilder.build());
                        }
                    }

                    // Reached after a full loop or after a length mismatch, so the builder is
                    // marked finished in both cases.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.PlaylistBuilder.BuildState.FINISHED;
                }

                builder.source = Playlist.SourceType.MANUAL;
                // Neither a playlist nor the audio service has been set in this instance yet, so
                // getShuffleMode yields SEQUENTIAL here.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.className = "cloud.torviria.ahmedneinaa.Podcast26384_Episode";

                playlist = builder.build();

                // Creates the adapter now, because this path sends no manager broadcast that would
                // do it later.
                refreshAdapter();
            }
        } else {
            // The manager is already busy, so its broadcast will deliver the playlist. On a fresh
            // start the refresh flags follow whether a saved playlist exists; restored values are
            // kept after recreation.
            if (!retainedState) {
                needRefreshAction = Playlist.hasSaved(this);
                playlistExpandable = needRefreshAction;
            }

            // Shows refresh progress while an expand is underway; without a menu item yet, this is
            // replayed from onCreateOptionsMenu.
            if (Podcast26384_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // For controlling the appropriate media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

        ActivityUtils.loadAds(this, contentAdLayout);

        // Display rotation is recorded at creation when the window manager returns a display.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates each managed dialog once; onPrepareDialog refills it each time it is shown, so
     * content belongs there, not here.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK and on cancel keeps onSaveInstanceState
                                // from reopening a dismissed dialog after rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the task with interruption and drops the
                // pending item, so a late result has no pending state to act on.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch; unbinding and receiver removal already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Each handled item sets processed; only unhandled items, or shuffle and repeat choices made
     * with no playlist, reach the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the detail screen only when the service plays this playlist and it has a
                // current index. The playlist is published through the manager's static setter so
                // the detail screen can use it, and the break skips the no-current-track toast.
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();

                    if (sameList && index != -1) {
                        Intent intent = new Intent(Podcast26384.this, Podcast26384_Episode.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);

                        Podcast26384_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                        break;
                    }
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // Saves scroll position and playback state before the expand replaces the
                // playlist.
                savePlaylistState();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String text = "";

                // Prefers the service's live title and url, ignoring the placeholder no_track
                // title; otherwise it describes this playlist's current item, and finally falls
                // back to the accent colour name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item1.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ThemeUtils.colorName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            case R.id.preferences:
                startActivity(new Intent(Podcast26384.this, PodcastPreferences.class));
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                ShuffleMode shuffleMode;

                if (item.getItemId() == R.id.shuffle_mode_off) {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                } else {
                    shuffleMode = ShuffleMode.SHUFFLE;
                }

                if (playlist != null) {
                    setShuffleMode(shuffleMode, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;

            default:
                processed = false;
                break;
        }

        // The superclass is consulted only when nothing here handled the item, because of the
        // short-circuiting or.
        processed = processed || super.onOptionsItemSelected(item);

        return processed;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback state are saved on every pause, not only when leaving.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * For the info dialog, fills the title and shows or hides the artist, album, year,
     * listener-stats and description rows, each as heading, divider and text, depending on whether
     * the matching field is empty. For the progress dialog, starts the metadata fetch that suits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = trackInfoView.findViewById(R.id.title_text);

                    if (view != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank line.
                        view.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);

                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);

                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);

                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);

                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);

                        if (view != null) {
                            view.setText(trackDescription);
                            view.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the saved offset is applied after the description text
                                // has been set, rather than before the content has changed.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Chooses the fetch by item kind: live items with a new url use MetadataTask, live
                // items matching lastBadHtml go straight to showTrackInfo with empty stats,
                // bundled assets use AssetMetadataTask on an opened descriptor, and everything
                // else uses StreamMetadataTask. Each task is kept in trackInfoTask so it can be
                // cancelled.
                if (pendingTrackItem != null) {
                    AudioItem item = pendingTrackItem;

                    if (item.type.isLive()) {
                        if (isNewHtml(item.url)) {
                            pendingTrackItem = item;

                            LiveTrackMetadataListener listener =
                                    new LiveTrackMetadataListener(this, item);

                            MetadataTask task = new MetadataTask(listener);

                            trackInfoTask = task;

                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackMetadataListener listener =
                                new TrackMetadataListener(this, item);

                        if (item.isLocalAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);

                            trackInfoTask = task;

                            try {
                                String assetPath = item.url;
                                String folder = playlist.folder;

                                // A non-empty folder prefixes the asset path, so folder "audio"
                                // and url "ep1.mp3" open "audio/ep1.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(assetPath);

                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(listener);

                            trackInfoTask = task;

                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // A progress dialog restored without a pending item has nothing to fetch, so a
                    // dismiss runnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoDismissRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean visible = false;

            // goto_current_track is visible only when the service plays this playlist and it has a
            // current index, the same test onOptionsItemSelected applies.
            if (playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();

                if (sameList && index != -1) {
                    visible = true;
                }
            }

            item.setVisible(visible);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 set the pending episode as ringtone, notification or alarm sound when the
     * first result is a grant; a denial does nothing. The pending state is cleared afterwards for
     * every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only a file-backed playlist is refreshed: an EXPANDED status triggers another expand, a
        // SAVED status a load accepting a day-old copy, and any other status does nothing.
        if (playlistExpandable) {
            ActivityUtils.resume();

            PlaylistStatus status = Podcast26384_PlaylistManager
                                        .readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so onCreate reads null and skips the
        // forced reload otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured from the live view only while the dialog is showing;
        // otherwise no key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);

        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Bind the AudioService, start and bind the AudioCacheService and register the receivers
     */
    @Override
    public void onStart() {
        super.onStart();

        // Play mode is read from preferences again on each start, so a change made on the
        // preferences screen applies when returning.
        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE creating it; playTrackAt
        // starts it. The flags stop a second bind while one is pending or active.
        if (!audioServiceBoundFlag && !audioServiceStarted) {
            audioServiceStarted = true;

            Intent intent = new Intent("cloud.torviria.ahmedneinaa.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            intent.putExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 2);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds;
        // BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBoundFlag && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent intent = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // Already bound: the cache files are reloaded directly, as the connection callback
            // would do on a new bind.
            if (cacheServiceBoundFlag && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadFile("Podcast26384_cache.dat");
            }
        }

        // Receivers use LocalBroadcastManager, so they hear only broadcasts sent inside this app's
        // process; a non-null field means the receiver is already registered.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DELETED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.LOADED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.ahmedneinaa.broadcast.STATE_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.POSITION_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.TRACK_CHANGED");
            filter.addAction("cloud.torviria.ahmedneinaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.ahmedneinaa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("cloud.torviria.ahmedneinaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        // Undoes onStart after saving work: the playlist is saved if file-backed and the manager
        // is idle, the sync pass is cancelled, the services are unbound, the cache is saved and
        // all receivers are unregistered.
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, so a save does not overlap its own
            // write.
            if (!Podcast26384_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBoundFlag) {
            unbindService(audioConnection);

            audioServiceBoundFlag = false;
            audioServiceStarted = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            adapter.setEpisodeList(null);
        }

        // The cache is saved before the reference is dropped, because unbinding below nulls
        // cacheService.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheServiceBoundFlag) {
            unbindService(cacheConnection);

            cacheServiceBoundFlag = false;
            cacheServiceStarted = false;
            cacheService = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; lookups later recreate them.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are requested again into the same layout used in onCreate.
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

        ActivityUtils.loadAds(this, contentAdLayout);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means no swatch colour was found, and the previous colour is kept.
        if (swatchColor != -1) toolbarColor = swatchColor;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onEpisodeClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        // Open the detail screen for the episode.
        Intent detailIntent = new Intent(Podcast26384.this, Podcast26384_Episode.class);

        detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        detailIntent.putExtra("TRACK_INDEX", position);

        // The detail screen gets this playlist through the manager's static setter rather than
        // through the intent.
        Podcast26384_PlaylistManager.setCurrentPlaylist(playlist);

        Context context = Podcast26384.this;

        // Launches through ActivityUtils.startWithAd with a runnable that starts the detail
        // intent.
        ActivityUtils.startWithAd(context, new ActivityLaunchRunnable(context, detailIntent));
    }

    @Override
    public void onEpisodeContextMenu(ContextMenu menu, int position) {
        // Builds the menu for a valid position, using the group id as the action code and the item
        // id as the position so onContextItemSelected can decode them. Remote episodes not yet
        // downloaded get download, cancel, stream and playback entries; local or downloaded ones
        // get play, pause, stop, rewind and delete. Everything except share needs the cache
        // service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.name);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (item != null && item.isRemote() && !item.isLocalFile() && !cacheService.isDownloaded(item.url)) {
                    if (downloadAllowed) {
                        if (cacheService != null) {
                            CacheItem.CacheItemState state = cacheService.getItemState(item.url);
                            // Download entries appear only when the item is not queued,
                            // downloading, downloaded or playing; download-and-play is also
                            // withheld while it streams.
                            boolean hasProgressState = state == CacheItem.CacheItemState.QUEUED ||
                                    state == CacheItem.CacheItemState.DOWNLOADING ||
                                    state == CacheItem.CacheItemState.DOWNLOADED ||
                                    state == CacheItem.CacheItemState.PLAYING;

                            if (!hasProgressState) {
                                if (cacheService.getItemState(item.url) != CacheItem.CacheItemState.STREAMING) {
                                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                                }

                                menu.add(12, position, 0, R.string.audio_context_menu_download);
                            }
                        }
                    }

                    if (cacheService != null &&
                            cacheService.getItemState(item.url) == CacheItem.CacheItemState.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    if (cacheService != null) {
                        CacheItem.CacheItemState state = cacheService.getItemState(item.url);

                        // Stream is offered only when the item is not already streaming,
                        // downloading, downloaded or playing.
                        boolean hasProgressState = state == CacheItem.CacheItemState.STREAMING ||
                                state == CacheItem.CacheItemState.DOWNLOADING ||
                                state == CacheItem.CacheItemState.DOWNLOADED ||
                                state == CacheItem.CacheItemState.PLAYING;

                        if (!hasProgressState) {
                            menu.add(14, position, 0, R.string.audio_context_menu_stream);
                        }
                    }

                    // itemIsPlaying means the row is the service's current item in this same
                    // playlist, whatever the player's state.
                    boolean useServiceValues = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist());
                    boolean itemIsPlaying = useServiceValues &&
                            playlist.isCurrentIndex(position);

                    if (itemIsPlaying && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current item, rewind depends on the service's live position; for any
                    // other row it depends on progress stored by the cache service.
                    if (itemIsPlaying && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = cacheService.getItemProgress(item.url);

                        if (progress > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean useServiceValues = audioService != null &&
                            playlist.isSameAs(audioService.getPlaylist());
                    boolean itemIsPlaying = useServiceValues &&
                            playlist.isCurrentIndex(position);
                    // Playback state comes from the playlist, which setCurrentPlaylistFrom copies
                    // from the service.
                    AudioService.State state = playlist.playbackState;

                    // Play is offered unless this row is the current item and the playlist state
                    // is Playing.
                    if (!itemIsPlaying || state != AudioService.State.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }

                    if (itemIsPlaying) {
                        if (state == AudioService.State.Playing ||
                                state == AudioService.State.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.State.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int progress = cacheService.getItemProgress(item.url);

                        if (progress > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only when a downloaded copy exists.
                    if (item != null && cacheService.isDownloaded(item.url)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Set up menu items based on the configuration
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // When enabled, share is promoted to an always-visible action with an icon; otherwise it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for file-backed playlists, and a progress request that
        // came before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Background pass that reconciles the cache service's records for this playlist's items with
     * the files on storage and with what the audio service is playing. It returns whether any
     * record changed, so the main thread redraws the list only when needed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        public PlaylistCacheSyncTask() {
        }


        @Override
        protected Object doInBackground(Object[] params) {
            // onStop and onDestroy clear the fields on the main thread while this pass runs.
            final AudioCacheService cacheService = Podcast26384.this.cacheService;
            final AudioService audioService = Podcast26384.this.audioService;
            boolean processed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (playlist != null && cacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable;

                // Read-only storage still counts as available, since the pass only checks that
                // files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    externalStorageAvailable = true;
                } else {
                    externalStorageAvailable = false;
                }

                boolean online = ConnectivityChecker.isConnected();

                if (audioService != null) {
                    boolean useServiceValues =
                            playlist.isSameAs(audioService.getPlaylist());

                    // For another playlist, an empty item stands in for the service's item so that
                    // no row matches it.
                    AudioItem serviceItem = useServiceValues ?
                            audioService.getCurrentItem() : AudioItem.empty();

                    // Checks cancellation before each item so onStop can end the walk early.
                    for (int index = 0, size = playlist.size();
                         index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.url;
                            boolean isSameItem = item.isSameAs(serviceItem);

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // Flagged records whose file has vanished, or whose storage is
                                // unavailable, lose the flag. Unflagged DOWNLOADED records become
                                // NONE when the file is missing and flagged when it is present.
                                if (cacheItem.flagged) {
                                    boolean fileStillExists =
                                            externalStorageAvailable &&
                                                    isCachedFilePresent(cacheItem.path);

                                    if (!fileStillExists) {
                                        cacheService.setItemFlag(uri, false);
                                        processed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean fileStillExists =
                                                externalStorageAvailable &&
                                                        isCachedFilePresent(cacheItem.path);

                                        if (!fileStillExists) {
                                            cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                        } else {
                                            cacheService.setItemFlag(uri, true);
                                        }

                                        processed = true;
                                    }
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;

                                // Queued downloads resume only while online and only for remote,
                                // non-live items.
                                if (online && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        cacheService.download(item.url, false);
                                    }
                                } else {
                                    // A record left PLAYING or STREAMING for an item the service
                                    // is not playing is reset to STOPPED.
                                    boolean pullStateFromService =
                                            cacheState == CacheItem.CacheItemState.PLAYING ||
                                                    cacheState == CacheItem.CacheItemState.STREAMING;

                                    if (pullStateFromService) {
                                        if (!useServiceValues || !isSameItem) {
                                            cacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                            processed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current item takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged otherwise.
                            if (useServiceValues && isSameItem) {
                                CacheItem.CacheItemState desiredState = null;

                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        desiredState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        desiredState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    desiredState = CacheItem.CacheItemState.PAUSED;
                                }

                                if (desiredState != null) {
                                    cacheService.setItemState(uri, desiredState);
                                    processed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-existence checks run;
                    // playback-related states are left as they are.
                    for (int index = 0, size = playlist.size();
                            index < size && !isCancelled(); ++index) {
                        AudioItem item = playlist.getItem(index);

                        if (item != null) {
                            String uri = item.url;

                            if (cacheService.isCached(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.flagged) {
                                    boolean fileStillExists =
                                            externalStorageAvailable &&
                                                    isCachedFilePresent(cacheItem.path);

                                    if (!fileStillExists) {
                                        cacheService.setItemFlag(uri, false);
                                        processed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean fileStillExists =
                                                externalStorageAvailable &&
                                                        isCachedFilePresent(cacheItem.path);

                                        if (!fileStillExists) {
                                            cacheService.setItemState(uri, CacheItem.CacheItemState.NONE);
                                        } else {
                                            cacheService.setItemFlag(uri, true);
                                        }

                                        processed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(processed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needAdapterUpdate = (Boolean) result;

            // The result is ignored after cancellation, and the list is redrawn only when a record
            // changed.
            if (!isCancelled() && needAdapterUpdate.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connecting, takes the service from the binder. If the service has no playlist or an empty
     * one, it receives this screen's playlist; if both describe the same playlist, the screen
     * adopts the service's instance so both share one index and state. It then starts a sync pass,
     * runs any pending autoplay, and refreshes the options menu.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBoundFlag = true;

            isTraceEnabled();

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist of size zero is treated as no playlist, so this screen's list
                // replaces it.
                boolean noServicePlaylist = servicePlaylist == null ||
                        servicePlaylist.size() == 0;

                if (noServicePlaylist) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's playlist instance when both are the same
                        playlist = servicePlaylist;

                        audioService.playerType = 2;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        EpisodeAdapter adapter =
                                (EpisodeAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                isAutoPlayEnabled();

                // A new sync pass is started on every audio connection, now that the current item
                // can be compared.
                cacheSyncTask = new PlaylistCacheSyncTask();

                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // A track requested through the AutoPlayTrack extra takes precedence over the
                // pending first-track play. Both flags are cleared here so refreshAdapter does not
                // start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                } else if (autoPlayFirstPending) {
                    playTrackAt(0);

                    autoPlayFirstPending = false;
                }
            }

            // The menu is rebuilt so goto_current_track reflects the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioServiceBoundFlag = false;
        }
    };

    private ServiceConnection cacheConnection =
            new ServiceConnection() {
        // On connecting, makes the cache service load its shared and per-podcast record files,
        // gives it to the adapter, and starts a sync pass. Finishing loading also sends LOADED,
        // which starts another pass through AudioCacheServiceReceiver.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service instance
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBoundFlag = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadFile("Podcast26384_cache.dat");

            isAutoPlayEnabled();

            // Autoplay is switched on in the service only when it is playing this same playlist.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }

            EpisodeAdapter adapter =
                    (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            cacheSyncTask = new PlaylistCacheSyncTask();

            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the adapter's episode list when the cache service goes away, as onStop also
            // does.
            cacheServiceBoundFlag = false;
            episodeList = null;

            isAutoPlayEnabled();

            EpisodeAdapter adapter =
                    (EpisodeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setEpisodeList(null);
            }
        }
    };

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist. State
     * changes redraw the rows, position changes move the seek bar and time label, and errors
     * replace the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("cloud.torviria.ahmedneinaa.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.STATE");
                intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.ahmedneinaa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds and is shown formatted by TimeFormatter.
                    int position = intent.getIntExtra("cloud.torviria.ahmedneinaa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }

                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                } else {
                    isTraceEnabled();
                }
            } else if ("cloud.torviria.ahmedneinaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
            } else if ("cloud.torviria.ahmedneinaa.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("cloud.torviria.ahmedneinaa.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra(
                        "cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE");

                if (text != null) {
                    setStatusText(text);
                }
            }
        }
    }

    /**
     * Polls the service's position into the seek bar and time label, re-posting itself every 1000
     * ms only while the service is playing, so pausing or stopping ends the loop. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);

                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(progress));
                        }
                    } else {
                        seekBar.setProgress(progress);

                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }

                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    isTraceEnabled();
                }
            }
        }
    };

    private boolean isPlayingThisPlaylist() {
        // True when the service's playlist is the same as this screen's; transport buttons and the
        // audio receiver use this to decide whether to talk to the service.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.ahmedneinaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("cloud.torviria.ahmedneinaa.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time; from API 23 it depends
        // on the user's choice in system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
            true : Settings.System.canWrite(this);
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as phone-capable; only PHONE_TYPE_NONE, meaning no
        // voice radio, refuses.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Status changes redraw the list, a deletion of one of this playlist's urls shows a toast,
     * loading either cache file starts a new sync pass and redraws, and a non-empty error message
     * is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();

            String action = intent.getAction();

            if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.torviria.ahmedneinaa.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(uri);
                    }
                }
            } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOf(uri) != -1) {
                            Toast.makeText(Podcast26384.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.FILENAME");

                if (filename != null) {
                    // Only the two record files this screen asks for trigger a resync; other files
                    // loaded by the shared service are ignored.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast26384_cache.dat")) {
                        cacheSyncTask = new PlaylistCacheSyncTask();

                        if (cacheSyncTask != null) {
                            cacheSyncTask.execute();
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra(
                        "cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE");

                if (text != null && text.length() > 0) {
                    Toast.makeText(Podcast26384.this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // Stricter than the sync pass: read-only storage does not count here.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshProgress() {
        boolean progressNeedsStarted = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressNeedsStarted = false;
        }

        Podcast26384.this.startProgressWhenReady = progressNeedsStarted;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clears the replay flag so a later menu creation does not show progress for an expand
        // that has finished.
        startProgressWhenReady = false;
    }

    /**
     * Publishes the playlist through the manager's static setter before starting the SAVE action,
     * so the service finds it when it writes the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast26384_PlaylistManager.class);

        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", "Podcast26384_playlist.json");

        Podcast26384_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Publishes an empty playlist that carries only the id, source, modes and class name, then
     * asks the manager to fill it from the four resource arrays and save it afterwards. The result
     * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and progress is shown until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast26384_PlaylistManager.class);
        // No items are set on this builder; they come from the resource ids passed below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = "Podcast26384/podcast_playlist_0";
        builder.source = Playlist.SourceType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.className = "cloud.torviria.ahmedneinaa.Podcast26384_Episode";

        Podcast26384_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast26384_track_files);
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast26384_track_titles);
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast26384_track_descriptions);
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast26384_track_types);

        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", "Podcast26384_playlist.json");
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist and cache
     * service, then restores the saved scroll position and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            EpisodeAdapter adapter;

            if (recyclerView.getAdapter() == null) {
                adapter = new EpisodeAdapter(this,
                        Podcast26384.this,
                        Podcast26384.this,
                        playlist,
                        cacheService);

                recyclerView.setAdapter(adapter);
            } else {
                adapter = (EpisodeAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);

                    // A null cache service is not passed on, so an adapter keeps its previous
                    // service until a new one connects.
                    if (cacheService != null) {
                        adapter.setCacheService(cacheService);
                    }
                }
            }

            restoreScrollPosition();

            // A pending autoplay starts only when the service is loaded, or is paused
            // on a different playlist. autoPlayTrack is cleared either way. autoPlayFirstPending is
            // cleared unless neither request was pending.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean useServiceValues =
                            playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isLoaded() ||
                            (audioService.isPaused() && !useServiceValues)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else if (autoPlayFirstPending) {
                    boolean useServiceValues =
                            playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isLoaded() ||
                            (audioService.isPaused() && !useServiceValues)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }

                autoPlayFirstPending = false;
            }
        }
    }

    /**
     * Shuffle mode comes from the playlist when there is one, otherwise from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity, so listIndex is kept apart from other
        // screens; 0 is used when nothing was saved.
        SharedPreferences scrollMap = getPreferences(MODE_PRIVATE);

        if (scrollMap != null) {
            int listIndex = scrollMap.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; with none visible, NO_POSITION is replaced by 0,
            // the top.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == RecyclerView.NO_POSITION) firstIndex = 0;

            SharedPreferences scrollMap = getPreferences(MODE_PRIVATE);

            if (scrollMap != null) {
                SharedPreferences.Editor editor = scrollMap.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    // Player state and current track are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
     * the saved repeat mode and the current shuffle mode, align it with the service and refresh
     * the list; LOADED also saves it. NOT_LOADED falls back to expanding from resources, and an
     * ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when the service has no playlist or
                // its playlist matches the old one, and then the new one is installed in the
                // service below.
                boolean useServiceValues =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the swap so the old playlist's shuffle mode carries over to the
                // loaded one.
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Podcast26384_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFrom(playlist);

                    refreshAdapter();

                    // The loaded playlist is saved again, now with the applied modes and the
                    // current index taken from the service.
                    savePlaylist();

                    if (useServiceValues) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    autoPlaysOnLoad();
                    isTraceEnabled();
                    isAutoPlayEnabled();

                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean useServiceValues =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist));

                RepeatMode repeatMode = getDefaultRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist managerPlaylist = Podcast26384_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylistFrom(playlist);

                    refreshAdapter();

                    if (useServiceValues) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayEnabled();

                    supportInvalidateOptionsMenu();
                }

                // Progress is hidden even when the manager returns no playlist.
                hideRefreshProgress();
            } else if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "cloud.torviria.ahmedneinaa.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
