package cloud.torviria.ahmedneinaa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AtomicFile;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map it holds with
 * AudioCacheService.registerMap and then broadcasts LOADED; otherwise FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service was destroyed while it read. Each broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * onDestroy sets it on the main thread and the worker thread reads it, hence volatile.
     */
    private volatile boolean cancelled = false;

    public AudioCacheLoader () {
        super("AudioCacheLoader");
    }

    /** The map saved in the named file of the app's files directory. */
    static AudioCacheMap load (Context context, String filename) throws IOException {
        AtomicFile file = new AtomicFile (context.getFileStreamPath(filename));
        try (BufferedReader in = new BufferedReader (
                new InputStreamReader (file.openRead(), StandardCharsets.UTF_8))) {
            return AudioCacheMap.read (in);
        }
    }

    @Override
    public void onDestroy () {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        String filename = intent.getStringExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = load (this, filename);
            // Checked after reading, so a map read while the service was being destroyed is
            // discarded, not registered.
            if (cancelled)
                result = "CANCELLED";
            else {
                AudioCacheService.registerMap (filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            // Must stay before the IOException catch, its superclass, so a missing file is
            // reported apart from other read errors.
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            result = "ERROR";
        }
        // The action is the prefix plus the result, e.g. ...broadcast.LOADED. Receivers filter on
        // these exact names.
        Intent broadcast = new Intent ("cloud.torviria.ahmedneinaa.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory (Intent.CATEGORY_DEFAULT);
        broadcast.putExtra ("cloud.torviria.ahmedneinaa.extra.FILENAME", filename);
        // Only passed through, defaulting to false; this service never merges or deletes.
        broadcast.putExtra ("cloud.torviria.ahmedneinaa.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra ("cloud.torviria.ahmedneinaa.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast (broadcast);
    }
}
