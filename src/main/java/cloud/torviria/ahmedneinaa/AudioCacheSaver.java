package cloud.torviria.ahmedneinaa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map that AudioCacheService registered under FILENAME into that file of the app's
 * files directory and broadcasts SAVED, ERROR, or CANCELLED when the service was destroyed
 * before it wrote, each with FILENAME. Started with startForegroundService, it runs in the
 * foreground with a notification on the service's "audio_cache" channel.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled = false;

    public AudioCacheSaver () {
        super("AudioCacheSaver");
    }

    /** Notification of the cache file workers started with startForegroundService. */
    static Notification foregroundNotification (Context context) {
        // The "audio_cache" channel must already exist when this runs on Android 8 and later.
        return new NotificationCompat.Builder (context, "audio_cache")
                .setContentTitle (context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon (android.R.drawable.stat_notify_sync)
                .setCategory (NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    /** Replaces the named file of the app's files directory with the map; the old file stays on failure. */
    static void save (Context context, String filename, AudioCacheMap map) throws IOException {
        AtomicFile file = new AtomicFile (context.getFileStreamPath(filename));
        FileOutputStream out = file.startWrite();
        try {
            // write flushes but does not close the writer. finishWrite syncs and closes out.
            map.write (new OutputStreamWriter (out, StandardCharsets.UTF_8));
            file.finishWrite (out);
        }
        catch (IOException e) {
            // failWrite drops the partial file, so the previous save survives.
            file.failWrite (out);
            throw e;
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Called before the intent is queued. A service started with startForegroundService must
        // call startForeground promptly.
        startForeground (R.id.audio_cache_saver_notification, foregroundNotification (this));
        return super.onStartCommand (intent, flags, startId);
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
        String result = "SAVED";
        // Checked once before writing; a destroy during the write does not stop it.
        if (cancelled)
            result = "CANCELLED";
        else {
            try {
                save (this, filename, AudioCacheService.findMap (filename));
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent ("cloud.torviria.ahmedneinaa.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast (broadcast);
    }
}
