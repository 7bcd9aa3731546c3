/*
 * Keeps the cache of audio downloads for the app, a map from each source URI to a local file and a
 * status, and drives the other services that do the actual work. A download request marks the item
 * QUEUED, raises a foreground notification and starts FileDownloader. FileDownloaderReceiver then
 * applies the downloader's progress and result broadcasts to currentMap, re-announces them as
 * AudioCache broadcasts, and drops the notification when the last tracked download ends. Each
 * cache is identified by a file name and is shared through the static audioCacheMaps registry, so
 * AudioCacheSaver and AudioCacheLoader can reach it, and the savingFilename, loadingFilename and
 * pendingFilename slots keep saves and loads in order. Every status change stamps lastChangeTime,
 * and saveIfChanged starts a save only when that stamp is newer than the last completed save.
 */
package cloud.torviria.ahmedneinaa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every receiver here is registered through LocalBroadcastManager, which delivers on the main
 * looper, so the receiver paths read and write the plain fields below from the main thread.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast helper and serviceListener send through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs handed to FileDownloader whose outcome has not yet been handled; created lazily by
     * addPendingDownload and set back to null whenever it empties, which is why isDownloading
     * checks for null.
     */
    private Set<String> pendingUris;
    /**
     * Name under which currentMap is registered; the empty string stands for the unnamed default
     * map built in onCreate, which saveIfChanged cannot save because startSaver rejects empty
     * names.
     */
    private String  currentFilename = "";
    /**
     * Name of the load in progress; startLoader refuses to start a second load under the same
     * name, and the loader receiver honours CANCELLED, FILE_NOT_FOUND and ERROR only for this
     * name.
     */
    private String  loadingFilename;
    /**
     * Name of the save in progress; startSaver skips a save under the same name, and
     * AudioCacheSaverReceiver ignores results for any other name, so only one save is tracked at a
     * time.
     */
    private String  savingFilename;
    /**
     * Every saver outcome (SAVED, CANCELLED or ERROR) starts a load for this name and clears it;
     * startLoader also clears it when it starts a load under the same name.
     */
    private String  pendingFilename = "";    // to be loaded as soon as saving is finished
    /**
     * Count of downloads holding the foreground notification; each terminal outcome for a tracked
     * URI lowers it and clamps it at 0. Example: two downloads give 2, the first DOWNLOADED gives
     * 1 and the notification stays, the second gives 0, which saves and calls stopForeground.
     */
    private int     activeDownloads = 0;

    /**
     * Stamped by serviceListener on every status change and after each completed load; compared
     * with lastSaveTime by hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a SAVED result, so after a cancelled or failed save the changes still count
     * as pending and the next saveIfChanged tries again.
     */
    private long lastSaveTime;

    /**
     * Static, so the maps outlive any single service instance and stay reachable by name through
     * findMap; it stays null until the first registerMap call.
     */
    private static Map<String,AudioCacheMap> audioCacheMaps;

    /**
     * Capacity handed to every AudioCacheMap this service creates.
     */
    static int defaultCapacity () { return 1024; }

    /**
     * Attached to each map that becomes current; turns removals reported by the map into a DELETED
     * broadcast on success or an ERROR broadcast carrying the file path on failure.
     */
    private AudioCacheMap.EntryRemovalListener mapListener = new AudioCacheMap.EntryRemovalListener() {
        @Override
        public final void onEntryRemoved(String uri, String filePath, boolean success) {
            if (success)
                broadcastDeleted (uri, filePath);
            else
                broadcastErrorFor (uri, getString(R.string.unable_to_delete_file, filePath));
        }
    };
    /**
     * The field initializer gives the map no statusListener; onCreate attaches serviceListener
     * before anything can change it.
     */
    private AudioCacheMap currentMap = new AudioCacheMap (defaultCapacity(), mapListener);

    /**
     * Optional outside listener that serviceListener calls after its own broadcast;
     * serviceListener copies it into a local first so that a reset to null between the check and
     * the call cannot cause a NullPointerException.
     */
    private StatusListener statusListener;
    /**
     * Installed on every map that becomes current (selectCache, the loader receiver, onCreate);
     * stamping lastChangeTime here is what makes a later saveIfChanged actually save.
     */
    private StatusListener serviceListener = new StatusListener() {
        @Override
        public final void onStatusChanged (String uri, CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, so receivers compare names rather than
            // objects.
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.STATUS",   status.name());
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILE",     uri);
            localBroadcastManager.sendBroadcast(intent);

            StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged (uri, status);
        }
    };

    //--------------------------------------------------------------------------------
    //  public API
    public final String   getCacheDirectory () {
        // currentMap is null only after onDestroy, so every accessor in this block has a fallback:
        // an empty string, -1, NONE, CacheItem.empty() or false.
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }
    @Override
    public final int      getItemProgress (String uri) {
        return (currentMap != null) ? currentMap.getProgress(uri) : -1;
    }

    /**
     * filename must be non-null; an empty name is ignored. The same name changes nothing. When a
     * named cache is current, it is registered and saved under its old name before the switch,
     * without merging. When the unnamed default is current, selectCache is asked to merge it,
     * which only happens if a map for the new name is already registered; otherwise the new name
     * gets a fresh empty map and a load.
     */
    public final void    setCurrentFile (String filename) {
        if (filename.length() <= 0)
            return;
        if (currentMap != null) {
            if (filename.equals(currentFilename))
                return;
            else if ((currentFilename != null) && (currentFilename.length() > 0)) {
                registerMap (currentFilename, currentMap);
                saveFile (currentFilename);
            }
            else {
                selectCache (filename, true);
                return;
            }
        }
        selectCache (filename, false);
    }
    /**
     * Loads another cache file so that it can be absorbed into the current one; the
     * MERGE_AND_DELETE extra sends the result to the merge branch of AudioCacheLoaderReceiver,
     * which also deletes that file. Names marked not found, and the current name, are skipped.
     * This path bypasses startLoader and therefore loadingFilename.
     */
    public final void     loadFile (String filename) {
        if ((filename.length() <= 0) || markedNotFound(filename))
            return;
        if (filename.equals(currentFilename))
            return;
        Intent intent = new Intent (this, AudioCacheLoader.class);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.MERGE_AND_DELETE", true);
        startService (intent);
    }

    @Override
    public final CacheItem.CacheItemState   getItemState (String uri) {
        return (currentMap != null) ? currentMap.getStatus(uri) : CacheItem.CacheItemState.NONE;
    }
    /**
     * The setters do nothing without a map; status changes go through the map, which reports them
     * to serviceListener.
     */
    public final void     setItemState (String uri, CacheItem.CacheItemState status) {
        if (currentMap != null)
            currentMap.setStatus (uri, status);
    }
    public final void     setItemProgress (String uri, int  progress) {
        if (currentMap != null)
            currentMap.setProgress (uri, progress);
    }
    public final void     setItemStateWithProgress (String uri, int progress, CacheItem.CacheItemState status) {
        if (currentMap != null)
            currentMap.setProgressAndStatus (uri, progress, status);
    }

    public final CacheItem    getItem (String uri) {
        return (currentMap != null) ? currentMap.getItem(uri) : CacheItem.empty();
    }
    public final boolean  isCached (String uri) {
        return (currentMap != null) && currentMap.contains(uri);
    }
    public final boolean  isDownloaded (String uri) {
        return (currentMap != null) && currentMap.isDownloaded(uri);
    }
    public final String   getFilePath (String uri) {
        return (currentMap != null) ? currentMap.getFilePath(uri) : "";
    }
    public final String   getTempPath (String uri) {
        return (currentMap != null) ? currentMap.getTempPath(uri) : "";
    }
    public final void     setItemFlag (String uri, boolean flag) {
        if (currentMap != null)
            currentMap.setDownloaded (uri, flag);
    }
    /**
     * Plain download: no forced re-download and no PendingIntent to fire on completion.
     */
    public final boolean  download (String uri, boolean autoplay) {
        return downloadWithAutoplay (uri, false, autoplay, null);
    }
    /**
     * True from the hand-off to FileDownloader (or a DOWNLOADING broadcast) until a terminal
     * outcome removes the URI.
     */
    final boolean  isDownloading (String uri) {
        return (pendingUris != null) && (uri != null) && pendingUris.contains(uri);
    }
    /**
     * Only QUEUED or DOWNLOADING items can be cancelled. The request goes to FileDownloader, and
     * the map turns CANCELLED only later, when FileDownloaderReceiver gets the CANCELLED
     * broadcast.
     */
    public final void    cancelDownload (String uri) {
        if ((currentMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheItemState status = currentMap.getStatus(uri);
            if ((status == CacheItem.CacheItemState.QUEUED) || (status == CacheItem.CacheItemState.DOWNLOADING)) {
                Intent intent = new Intent ("cloud.torviria.ahmedneinaa.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI", uri);
                intent.putExtra ("cloud.torviria.ahmedneinaa.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra ("cloud.torviria.ahmedneinaa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }
    /**
     * Returns false with no map, an empty URI, no connectivity, or an item that is not flagged
     * downloaded; otherwise it returns true even though the deletion itself finishes later in
     * FileDeleter's callback. If the file is already gone, the item is reset to not downloaded and
     * READY at once, and no DELETED broadcast is sent.
     */
    public final boolean  deleteItem (String uri) {
        if ((currentMap == null) || (uri == null) || (uri.length() <= 0) ||
            !ConnectivityChecker.isConnected() || !currentMap.isDownloaded(uri))
            return false;

        String filePath = currentMap.getFilePath(uri);
        if ((filePath != null) && (filePath.length() > 0)) {
            File file = new File (filePath);
            if (!file.exists()) {
                currentMap.setDownloaded(uri, false);
                currentMap.setStatus(uri, CacheItem.CacheItemState.READY);
            }
            else {
                // The map keeps the item as downloaded until this callback runs; only a successful
                // delete resets it to READY and announces DELETED, and a failure leaves the entry
                // unchanged and reports an error.
                FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean success) {
                        if (success) {
                            currentMap.setDownloaded(uri, false);
                            currentMap.setStatus(uri, CacheItem.CacheItemState.READY);
                            broadcastDeleted (uri, filePath);
                        }
                        else
                            broadcastErrorFor (uri, getString(R.string.unable_to_delete_file, filePath));
                    }
                });
                deleter.execute(filePath);
            }
        }
        return true;
    }

    //--------------------------------------------------------------------------------
    //  cache map handling

    public static AudioCacheMap findMap (String filename) {
        if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null))
            return audioCacheMaps.get(filename);
        return null;
    }

    // register map if new (to replace loaded), unregister if unused (replace with null)
    public static void  registerMap (String filename, AudioCacheMap map) {
        // The registry is created on first use; passing a null map removes the entry, for example
        // after a merged file has been absorbed.
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null)
                audioCacheMaps = new ConcurrentHashMap<>();
            if (audioCacheMaps != null) {
                if (map != null)
                    audioCacheMaps.put (filename, map);
                else
                    audioCacheMaps.remove (filename);
            }
        }
    }

    /**
     * Reads a flag from the private "AudioCacheService" preferences, keyed as "notfound_" plus the
     * name (for "a.cache" the key is "notfound_a.cache"), defaulting to false; loadFile uses it to
     * skip files already found missing.
     */
    private boolean markedNotFound (String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
                notFound = preferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
        }
        return notFound;
    }
    /**
     * Static and given a Context so that the loader receiver can call it; apply() writes the flag
     * asynchronously. Once the flag is set, loadFile skips that name.
     */
    private static void   markNotFound (Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
                    editor.apply();
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    //  download handling
    private NotificationCompat.Builder  notificationBuilder;
    private NotificationManager         notificationManager;
    /**
     * Built once on channel "audio_cache" (created in onCreate) and reused, so content text and
     * progress set for one download carry over into the next notification built from it.
     */
    private NotificationCompat.Builder  getNotificationBuilder() {
        if (notificationBuilder == null) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder (
                    getApplicationContext(), "audio_cache");
            builder = builder
                    .setContentTitle (getString(R.string.status_downloading))
                    .setCategory (NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce (true)
                    .setOngoing (true).setShowWhen (false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }
    /**
     * Every call raises activeDownloads; downloadWithAutoplay calls it only for a download that it
     * hands to FileDownloader, whose result lowers it again.
     */
    private void    startForegroundNotification (Notification notification) {
        activeDownloads++;
        // The same notification id is used every time, so each call replaces one notification
        // rather than adding another.
        startForeground (R.id.audio_download_notification, notification);
    }
    /**
     * ArraySet keeps one copy of each URI, so the DOWNLOADING broadcast adding a URI that was
     * already added here leaves the set unchanged; activeDownloads is counted separately.
     */
    private void   addPendingDownload (String uri) {
        if (pendingUris == null)
            pendingUris = new ArraySet<>();
        pendingUris.add (uri);
    }
    /**
     * Order of checks: a URI already pending returns true without a second download; a missing map
     * or empty URI returns false; unless overwrite is set, an item flagged downloaded whose file
     * still exists becomes READY, ALREADY_IN_CACHE is announced and true is returned. An item
     * flagged downloaded whose file has vanished falls through and is downloaded again.
     */
    public final boolean  downloadWithAutoplay (String uri, boolean overwrite,
                                          boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading (uri))
            return true;

        if ((currentMap == null) || (uri == null) || (uri.length () <= 0))
            return false;

        if (!overwrite && currentMap.isDownloaded(uri)) {
            final String filePath = currentMap.getFilePath(uri);
            File file = new File (filePath);
            if (file.exists()) {
                currentMap.setStatus(uri, CacheItem.CacheItemState.READY);
                broadcastAlreadyInCache (uri, filePath);
                return true;
            }
        }
        // Connectivity is checked only after the cache check, so cached items are still served
        // offline.
        if (!ConnectivityChecker.isConnected())
            return false;

        // show foreground status notification, which remains until download finished/cancelled
        startForegroundNotification (getNotificationBuilder().setContentText ("").build());

        // no file or file likely corrupted: start QUEUED, create cache subdirectory
        currentMap.setStatus(uri, CacheItem.CacheItemState.QUEUED);
        (new File (currentMap.getDirectory())).mkdirs();

        // A new file name is generated for every download, and it must be set before getFilePath
        // below so that TO_PATH carries the new path.
        currentMap.setFileName (uri, currentMap.generateFileName(uri));

        Intent intent = new Intent (this, FileDownloader.class);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI", uri);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH", currentMap.getFilePath(uri));
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", autoplay);
        // Records which cache the download belongs to, so the result can still be routed correctly
        // after the current cache file has changed.
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.OVERWRITE", overwrite);
        ArrayList<String> types = new ArrayList<String>();
        types.add ("text/html");
        intent.putStringArrayListExtra ("cloud.torviria.ahmedneinaa.extra.UNACCEPTABLE_MIME_TYPES", types);
        startService (intent);
        // Tracked only after the service has been started; the earlier return paths never add the
        // URI.
        addPendingDownload (uri);
        return true;
    }

    // hands a download for another cache file over to the updater service
    private void startUpdater (String cacheFilename, String key, String path, Intent sourceIntent) {
        // All three values must be non-empty or nothing starts. Every extra of the source intent
        // (such as AUTOPLAY and AUTOPLAY_INTENT) is copied first, and the cache name, key and path
        // are then written over it; ContextCompat.startForegroundService uses the foreground start
        // on API 26 and later.
        if ((cacheFilename != null) && !cacheFilename.isEmpty() && (key != null) && !key.isEmpty() &&
            (path != null) && !path.isEmpty()) {
            Intent intent = new Intent ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, getApplicationContext(), AudioCacheUpdater.class);
            if (sourceIntent != null)
                intent.putExtras (sourceIntent.getExtras());
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.KEY", key);
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.PATH", path);
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A result is applied to currentMap only if it belongs to the current cache file or its URI is
     * already in the current map; for other caches, a DOWNLOADED result is passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void    onReceive (android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.AUDIO_CACHE_FILENAME");
            // false when the downloader sent no cache name.
            boolean isCurrent = (filename != null) && filename.equals(currentFilename);

            // The URI is re-added to pendingUris here, so a download the downloader reports as
            // started is tracked even if it was not started from this instance.
            if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                    (isCurrent || currentMap.contains(uri))) {
                    String toPath = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH");
                    currentMap.setStatus (uri, CacheItem.CacheItemState.DOWNLOADING);
                    addPendingDownload (uri);
                    broadcastDownloading (uri, toPath);
                }
            }
            // A missing URI ends handling here, so neither the current map nor the updater is
            // touched.
            if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if ((uri == null) || (uri.length() <= 0))
                    return;
                else if (isCurrent || currentMap.contains(uri)) {
                    String toPath = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH");
                    currentMap.setDownloaded (uri, true);
                    currentMap.setStatus (uri, CacheItem.CacheItemState.DOWNLOADED);
                    // Autoplay fires only when the download asked for it; a PendingIntent that has
                    // already been cancelled is ignored.
                    if (intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null)
                                autoplayIntent.send();
                        }
                        catch (android.app.PendingIntent.CanceledException e) {
                            // no code required
                        }
                    }

                    // Computed before the URI leaves pendingUris, because isDownloading would be
                    // false afterwards and the count would never go down.
                    boolean cancelNotification = isCurrent || isDownloading(uri);
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    broadcastDownloaded (uri, toPath);
                    // Only downloads tracked by this instance lower the count; when it reaches 0,
                    // unsaved changes are saved and the notification is removed.
                    if (cancelNotification) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
                // Runs even when the URI was also applied to the current map. Example: a download
                // started for cache "a", then the current file became "b"; the result names "a",
                // so AudioCacheUpdater records it in "a".
                if (!isCurrent) {
                    String toPath = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH");
                    startUpdater (filename, uri, toPath, intent);
                }
            }
            else if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                    (isCurrent || currentMap.contains(uri))) {
                    // Byte counts are cast to int for the notification's progress bar.
                    long progressBytes  = intent.getLongExtra ("cloud.torviria.ahmedneinaa.extra.PROGRESS_BYTES", 0L);
                    long totalBytes     = intent.getLongExtra ("cloud.torviria.ahmedneinaa.extra.TOTAL_BYTES", 0L);
                    String displayName = "";
                    String toPath = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH");
                    // Shows only the last path segment, trying '/' first and then '\\'. Example:
                    // "/data/files/abc.mp3" gives "abc.mp3"; a null TO_PATH shows an empty text.
                    if (toPath != null) {
                        displayName = toPath;
                        int lastSlash = displayName.lastIndexOf('/');
                        if (lastSlash < 0)
                            lastSlash = displayName.lastIndexOf('\\');
                        if (lastSlash >= 0)
                            displayName = displayName.substring (lastSlash+1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText (displayName)
                            .setProgress ((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so progress updates that same
                    // notification in place.
                    notificationManager.notify (R.id.audio_download_notification, notification);
                }
            }
            else if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                    (isCurrent || currentMap.contains(uri))) {
                    // An accepted URI is always marked CANCELLED, but the count and pendingUris
                    // change only for the current cache or a tracked URI.
                    currentMap.setStatus (uri, CacheItem.CacheItemState.CANCELLED);
                    if (isCurrent || isDownloading (uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }
            else if ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) &&
                    (isCurrent || currentMap.contains(uri))) {
                    currentMap.setStatus (uri, CacheItem.CacheItemState.ERROR);
                    // A downloader message is passed on as is; without one, the generic error
                    // carries an empty FILE extra and so does not name the item.
                    String  message = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra ("cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE", message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    if (isCurrent || isDownloading (uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * The broadcast helpers re-publish events under AudioCache actions with CATEGORY_DEFAULT
     * attached, so a receiving IntentFilter must list that category to match.
     */
    void    broadcastDownloading (String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI", uri);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH",  toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void    broadcastDownloaded (String uri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI", uri);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH",  toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void    broadcastCancelled (String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void    broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries a message and the URI under FROM_URI, while broadcastError carries only an empty
     * FILE extra.
     */
    final void    broadcastErrorFor (String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.ERROR_MESSAGE",    errorMessage);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI",         uri);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void    broadcastAlreadyInCache (String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI", fromUri);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH",  toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void    broadcastDeleted (String uri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI", uri);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.TO_PATH",  filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    //--------------------------------------------------------------------------------
    //  thread services
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void    onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.ahmedneinaa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Stamped before anything else, so changes made after this moment count as
                    // pending again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved (filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("cloud.torviria.ahmedneinaa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled (filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("cloud.torviria.ahmedneinaa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private void startSaver (String filename, AudioCacheMap map) {
        // A null map, an empty name or a save already running under the same name means nothing
        // starts; a different name simply replaces savingFilename, so a result for the earlier
        // name is then ignored.
        if ((filename == null) || (filename.length() <= 0) || (map == null) ||
            filename.equals(savingFilename))
            return;
        Intent intent = new Intent (this, AudioCacheSaver.class);
        // Registered before the saver starts so the map is reachable under this name through
        // findMap.
        registerMap (filename, map);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * Always pairs the name with currentMap. setCurrentFile calls it before the switch, so the old
     * map is saved under the old name; SAVE_CACHE can pass another name, and currentMap is then
     * saved under that name.
     */
    private void saveFile (String filename) {
        startSaver (filename, currentMap);
    }

    void broadcastSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 ms and a save at 900 ms means pending; once a save completes at
     * 1200 ms, nothing is pending until the next change.
     */
    private boolean hasPendingChanges () {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * With a live instance, the save happens directly; otherwise the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED but no name, so onStartCommand falls back to the current
     * name.
     */
    static void saveCache (Context context, AudioCacheService service) {
        if (service != null)
            service.saveIfChanged();
        else {
            Intent intent = new Intent ("cloud.torviria.ahmedneinaa.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }
    /**
     * Saves under currentFilename, so the unnamed default map is never saved here.
     */
    private void saveIfChanged () {
        if (hasPendingChanges()) {
            startSaver (currentFilename, currentMap);
        }
    }

    /**
     * Makes filename current. Unknown names get a new empty map, registered and then loaded from
     * storage; a registered map is reused with this service's listeners, merging the old current
     * map only when mergeCurrent is true.
     */
    private void selectCache (String filename, boolean mergeCurrent) {
        AudioCacheMap map = findMap (filename);
        if (map == null) {
            currentMap = new AudioCacheMap (defaultCapacity(), mapListener);
            // The new map needs serviceListener so that its changes stamp lastChangeTime; it is
            // registered before the load starts so that it can be found under this name.
            currentMap.statusListener = serviceListener;
            registerMap (filename, currentMap);
            startLoader (filename);
        }
        else {
            map.removalListener   = mapListener;
            map.statusListener = serviceListener;
            // The identity check stops a map from being merged into itself when the registered map
            // is already current.
            if (mergeCurrent && (currentMap != null) && (map != currentMap)) {
                map.mergeFrom (currentMap);
            }
            currentMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Repeated requests for the name already loading are ignored; starting a load also settles a
     * pending load for the same name.
     */
    final void    startLoader (String filename) {
        if ((filename != null) && (filename.length() > 0) &&
            !filename.equals(loadingFilename)) {
            Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }
    final void    broadcastLoaded (String filename) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.ahmedneinaa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Two kinds of loads come back here: merge loads started by loadFile (MERGE_AND_DELETE set)
     * and normal loads of the current file started by startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void    onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
                if ((filename == null) || filename.length() <= 0)
                    ;
                else if (intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.MERGE_AND_DELETE", false)) {
                    if ((filename.length() > 0) && !filename.equals(currentFilename)) {
                        AudioCacheMap map = findMap (filename);
                        if (map != null) {
                            if (map != null) {
                                map.removalListener   = mapListener;
                                map.statusListener = serviceListener;
                                if ((map != currentMap) && (currentMap != null))
                                    map.mergeFrom (currentMap);
                                currentMap = map;
                                registerMap (currentFilename, currentMap);   // replace with merged
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the result of the deletion is ignored.
                            File file = getFileStreamPath (filename);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleter deleter = new FileDeleter(
                                        new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {    // empty callback
                                    }
                                });
                                deleter.execute(filePath);
                            }
                            markNotFound (AudioCacheService.this, filename);
                            if ((filename.length() > 0) && (audioCacheMaps != null))
                                audioCacheMaps.remove(filename);
                            // Stamping the change makes the merged map count as unsaved, so the
                            // next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded (filename);
                        }
                    }
                }
                else if (filename.equals(currentFilename)) {
                    selectCache (filename, true);
                    if (filename.equals(pendingFilename))
                        pendingFilename = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded (filename);
                    loadingFilename = "";
                }
            }
            else if ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(loadingFilename)) {
                        broadcastCancelled (filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
                // A missing merge source is remembered so that loadFile skips it from then on; a
                // missing current file is only reported as a generic error and is not marked.
                if (intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.MERGE_AND_DELETE", false))
                    markNotFound (AudioCacheService.this, filename);
                else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
                // Errors from merge loads are dropped silently; errors from the tracked load are
                // reported and free the slot.
                if (intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.MERGE_AND_DELETE", false))
                    ;
                else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater's outcomes for downloads that finished while another cache file
     * was current. A download whose URI was not in the current map is released from pendingUris
     * and activeDownloads only here, since FileDownloaderReceiver skipped it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void    onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String  uri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.KEY");
                if ((uri == null) || (uri.length() <= 0))
                    ;
                else {
                    String toPath = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.PATH");
                    if (intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY_INTENT");
                        try {
                            if (autoplayIntent != null)
                                autoplayIntent.send();
                        }
                        catch (android.app.PendingIntent.CanceledException e) {
                            // no code required
                        }
                    }
                    // isDownloading has just confirmed that pendingUris is non-null, so it is used
                    // without a null check.
                    if (isDownloading(uri)) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                        broadcastDownloaded (uri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground (true);
                        }
                    }
                    else
                        broadcastDownloaded (uri, toPath);
                }
            }
            else if ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String  uri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.KEY");
                // Only tracked keys release their slot; a cancel or error from the updater sends
                // no broadcast of its own.
                if ((uri != null) && (uri.length() > 0) && isDownloading(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
            else if ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String  uri = intent.getStringExtra("cloud.torviria.ahmedneinaa.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isDownloading(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground (true);
                    }
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    //  android lifecycle
    @Override
    public void    onCreate () {
        super.onCreate();
        // The helpers are initialised and localBroadcastManager is set before any map,
        // notification or receiver uses them.
        ConnectivityChecker.init (this);
        AudioCacheMap.init (this);
        localBroadcastManager = LocalBroadcastManager.getInstance (this);
        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26 on; the channel id "audio_cache" must match
        // the one used by getNotificationBuilder, and low importance without lights, vibration or
        // badge keeps the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel ("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);
            notificationManager.createNotificationChannel (channel);
        }

        // "default" cache; will be replaced by any additional cache that's loaded
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
            currentMap = new AudioCacheMap (defaultCapacity(),  mapListener);
        // The default map needs serviceListener, or its changes would never stamp lastChangeTime.
        currentMap.statusListener   = serviceListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.PROGRESS");
            filter.addAction ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.CANCELLED");
            filter.addAction ("cloud.torviria.ahmedneinaa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter ("cloud.torviria.ahmedneinaa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction ("cloud.torviria.ahmedneinaa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction ("cloud.torviria.ahmedneinaa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Each filename slot is reset when its receiver is registered, so a stale name
                // cannot block a new save or load.
                savingFilename  = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public IBinder onBind (android.content.Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService> (this);
    }

    @Override
    public boolean onUnbind  (android.content.Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void    onTaskRemoved (android.content.Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public void    onLowMemory () {
        super.onLowMemory();
    }

    @Override
    public void    onDestroy  () {
        // Receivers are unregistered first, so no outcome arrives while the service is being torn
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is requested while currentMap is still set; the listeners are then detached
        // because the registry can keep this map alive after the service is gone.
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.removalListener   = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand (android.content.Intent intent, int flags, int startId) {
        // Every intent must carry an action. Under START_NOT_STICKY the system does not restart
        // the service with a null intent after a kill.
        String  action = intent.getAction();
        // START and SET_ITEM only make sure the service is running; they have no handling of their
        // own.
        if (action.equals ("cloud.torviria.ahmedneinaa.AudioCache.action.START")) {
        }
        else if (action.equals ("cloud.torviria.ahmedneinaa.AudioCache.action.SAVE_CACHE")) {
            // Without a name, the current one is used. With ONLY_IF_CHANGED, the save is skipped
            // unless lastChangeTime is newer than lastSaveTime, which is the path that saveCache
            // uses.
            String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            if (!intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.ONLY_IF_CHANGED", false) || hasPendingChanges())
                saveFile(filename);
        }
        else if (action.equals ("cloud.torviria.ahmedneinaa.AudioCache.action.LOAD_CACHE")) {
            // A load for a name other than the current one will be dropped by the loader receiver
            // when it finishes, because only current-name and merge loads are applied.
            String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            startLoader(filename);
        }
        else if (action.equals ("cloud.torviria.ahmedneinaa.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals ("cloud.torviria.ahmedneinaa.AudioCache.action.DOWNLOAD")) {
            String  uri = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra ("cloud.torviria.ahmedneinaa.extra.AUTOPLAY_INTENT");
            // A refused request (offline, empty URI or no map) is dropped silently here, because
            // the boolean result is discarded.
            downloadWithAutoplay (uri, overwrite, autoplay, autoplayIntent);    // status set to QUEUED, DOWNLOADING, etc.
        }
        else if (action.equals ("cloud.torviria.ahmedneinaa.AudioCache.action.DELETE")) {
            String  uri = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FROM_URI");
            deleteItem(uri);
        }
        // Not restarted if the system kills it; callers start it again with a new action when
        // needed.
        return Service.START_NOT_STICKY;
    }
}
