package cloud.torviria.ahmedneinaa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the one in the file, else a new one) and saves it to the file;
 * then broadcasts SAVED, ERROR, or CANCELLED when the service was destroyed before it saved, with
 * all the extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...). Started with
 * startForegroundService, it runs in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled = false;

    public AudioCacheUpdater () {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        startForeground (R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification (this));
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Any other action is ignored and broadcasts nothing.
        if (!"cloud.torviria.ahmedneinaa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.KEY");
        String path = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap (filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load (this, filename);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap (AudioCacheService.defaultCapacity(), null);
                }
            }
            // Only the file name is kept, and getDirectory supplies the directory, so PATH must
            // lie in that directory.
            map.setFileName (key, new File(path).getName());
            map.setDownloaded (key, true);
            map.setStatus (key, CacheItem.CacheItemState.DOWNLOADED);
            // Checked after the map changed. A registered map keeps the update in memory even when
            // the save is cancelled.
            if (cancelled)
                result = "CANCELLED";
            else
                AudioCacheSaver.save (this, filename, map);
        }
        catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent ("cloud.torviria.ahmedneinaa.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers can match the answer to their request
        // by KEY.
        broadcast.putExtras (intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast (broadcast);
    }
}
