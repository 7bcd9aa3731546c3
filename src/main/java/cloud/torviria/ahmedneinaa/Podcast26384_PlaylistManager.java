/*
 * Runs playlist loading, expanding and saving as queued background requests, one at a time, and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the expansion steps or savePlaylist. Each step records its PlaylistStatus both in
 * a field and in private shared preferences, so static helpers such as readStatus and isExpanding
 * can query progress from any context. A loaded or expanded playlist is kept in a static field
 * that a later expand or save reads back. A cancel request is acted on in onStartCommand, ahead of
 * the queue, by flagging the active loader and expander.
 */
package cloud.torviria.ahmedneinaa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast26384_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by static callers. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Once true it stays true for this instance.
     */
    private volatile   boolean             cancelled = false;
    /**
     * In-memory copy of the last status. setStatus keeps it equal to the value persisted under
     * STATUS, and error broadcasts send its name.
     */
    private volatile   PlaylistStatus      status    = PlaylistStatus.UNKNOWN;
    private            android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader or expander in use, kept in fields so onStartCommand and onDestroy can cancel
     * work running in onHandleIntent.
     */
    private volatile   Playlist.PlaylistLoader    loader    = null;
    private volatile   Playlist.PlaylistExpander  expander  = null;

    public Podcast26384_PlaylistManager()
    {
        super("Podcast26384_PlaylistManager");
    }

    /**
     * Builds a LOAD request for startService. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a saved file of any age loads; without this extra, onHandleIntent would
     * fall back to one day.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent =
            new Intent(context, Podcast26384_PlaylistManager.class);
        intent.setAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.LOAD");
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the load was cancelled, was stale, the file was
     * missing or reading failed; the status set in each case tells the caller which. Only a
     * successful load notifies AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The clock is read before loading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled()) && loader.state == Playlist.PlaylistLoader.Status.DONE)
                {
                    long age = now - loader.timestamp;
                    // The age check runs only when a positive limit is given. With a one-day limit
                    // of 86,400,000 ms and a file stamped two days earlier, age is 172,800,000 and
                    // the result is STALE. A timestamp in the future gives a negative age and is
                    // also stale.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return pl;
                    }
                    pl = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e)
            {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the status persisted by putStatus, so it works from any context, even when no service
     * instance is alive. Returns UNKNOWN when nothing has been stored yet. putStatus stores enum
     * names, which valueOf turns back into constants.
     */
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp =
                cw.getSharedPreferences("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of the action strings used in this class.
     */
    public static String getActionPrefix()
    {
        return "cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED. It sets ERROR_SAVING
     * and sends an error broadcast instead when the playlist or filename is null or empty, or when
     * the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing. Storing it in the field lets onDestroy
        // see it, and onDestroy skips cancelling it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status)
    {
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        SharedPreferences sp =
                this.getSharedPreferences("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status must already be set before this is called, because its name is what tells
     * receivers which failure happened. Filename and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These helpers read the persisted status, not the field, so callers outside the service need
     * no instance.
     */
    static boolean isExpanding(ContextWrapper cw)
    {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus tmp = readStatus(cw);
        return (tmp == PlaylistStatus.LOADING || tmp == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus tmp = readStatus(cw);
        return (tmp == PlaylistStatus.SAVING || tmp == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because local broadcasts need a context. Every broadcast helper uses it, so
        // none may run before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Marks a pending or running load as cancelled but leaves a save alone. savePlaylist also
        // uses the loader field, and status SAVING means a write is in progress.
        if ((status != PlaylistStatus.SAVING) && loader != null
                && (loader.state == Playlist.PlaylistLoader.Status.RUNNING
                    || loader.state == Playlist.PlaylistLoader.Status.PENDING))
        {
            loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
        }
        // Stops a pending or running expansion so it can end early when the service goes away.
        if (expander != null
                && (expander.state == Playlist.PlaylistExpander.Status.RUNNING
                    || expander.state == Playlist.PlaylistExpander.Status.PENDING))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is persisted before the filename is validated, so isLoadingOrExpanding
                // reports true as soon as work starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME");
                // A missing extra means one day. createLoadIntent always passes 0, which disables
                // the check.
                long maxAgeMilliSecs = intent.getLongExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
                // Cancellation is checked after the load returns and takes precedence over the
                // result, so a playlist finished during a cancel is discarded.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl != null)
                {
                    if (pl != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = pl;
                        broadcastIntent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else
                {
                    // No playlist and no cancel. The status left by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, is sent along so receivers can tell why.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist pl = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist from an earlier LOAD. Without one the request
                // fails with ERROR_EXPANDING.
                Playlist incompletePlaylist = getCurrentPlaylist();
                if (incompletePlaylist != null)
                {
                    String plId = incompletePlaylist.id;
                    // String-array resource ids for the track fields, read as parallel arrays by
                    // the expander; 0 is used when an extra is absent.
                    int filesResId = intent.getIntExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs both the flag and a non-empty filename.
                    // savePlaylist rejects a null filename itself.
                    boolean savePlaylist = (
                            !"".equals(filename) && intent.getBooleanExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, incompletePlaylist.id);
                        return;
                    } else if (incompletePlaylist != null)
                    {
                        Resources r = this.getResources();
                        if (r != null)
                        {
                            // The expander starts from the incomplete playlist's id and title. The
                            // lines after it copy the remaining metadata, so the built playlist
                            // keeps it.
                            expander = new Playlist.PlaylistExpander(incompletePlaylist.id, incompletePlaylist.title);
                            if (expander != null)
                            {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = incompletePlaylist.description;
                                playlistExpander.author = incompletePlaylist.author;
                                playlistExpander.imageUrl = incompletePlaylist.imageUrl;
                                playlistExpander.category = incompletePlaylist.category;
                                pl = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // As in LOAD, cancellation is checked before the result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (pl != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyPlaylistExpanded(incompletePlaylist);
                        if (pl != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist before broadcasting, so a following
                            // SAVE, or the optional save below, writes the expanded version.
                            currentPlaylist = pl;
                            broadcastIntent.putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) savePlaylist(pl, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever playlist is currently shared; a null one leads to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist pl = getCurrentPlaylist();
                String filename = intent.getStringExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME");
                savePlaylist(pl, filename);
            }
            else if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued. This is how a
     * CANCEL reaches work already running in onHandleIntent. The intent is still passed to super,
     * so it is queued too and then handled there as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.Status.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service also triggers onDestroy, which repeats the cancellation
                // checks.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }
}
