/*
 * Each download request becomes a chain of local broadcasts. onStartCommand records cancel
 * requests before intents are queued, and onHandleIntent then checks that record, the target file
 * and the HTTP response before copying any bytes. Every result, progress and error goes out
 * through resultIntent, so receivers can match it to its request by the echoed extras.
 * cancelRequests is the only state shared between threads: the main thread writes it and the
 * worker thread reads it, hence the concurrent map. broadcastManager is set in onCreate before any
 * intent is handled.
 */
package cloud.torviria.ahmedneinaa;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH + AudioCacheMap.TEMP_SUFFIX and moves the finished
 * file to TO_PATH, one intent at a time on the IntentService's worker thread. Its broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) echo FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT. A CANCEL request is caught in
 * onStartCommand on the main thread: it cancels every download of its uri requested before it
 * (by TIMESTAMP), the running one at its next read and queued ones when their turn comes.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "cloud.torviria.ahmedneinaa.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "cloud.torviria.ahmedneinaa.FileDownloader.broadcast.";
    private static final String EXTRA = "cloud.torviria.ahmedneinaa.extra.";
    /** Least time between two PROGRESS broadcasts of one download. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private LocalBroadcastManager broadcastManager;
    // uri -> time of its latest cancel request
    private final Map<String,Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader () {
        super("FileDownloader");
    }

    @Override
    public void onCreate () {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance (this);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Cancels are recorded here, not in onHandleIntent, because the worker handles intents one
        // at a time and would only reach a cancel after the download it targets had finished.
        if ((intent != null) && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra (EXTRA + "FROM_URI");
            // A cancel without TIMESTAMP uses the current time, so it stops every request of that
            // uri stamped earlier; a later cancel of the same uri replaces the stored time.
            if (uri != null)
                cancelRequests.put (uri, intent.getLongExtra (EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand (intent, flags, startId);
    }

    /**
     * A request counts as cancelled when the latest cancel of its uri is at or after its own
     * stamp: a cancel stamped 1000 stops requests stamped 1000 or earlier, while one stamped 1001
     * still runs.
     */
    private boolean isCancelled (String uri, long requestTime) {
        Long cancelTime = cancelRequests.get (uri);
        return (cancelTime != null) && (cancelTime >= requestTime);
    }

    @Override
    protected void onHandleIntent (Intent intent) {
        // Cancel intents also arrive here, since onStartCommand still queues them, but they were
        // already handled.
        if ((intent == null) || CANCEL.equals(intent.getAction()))
            return;
        String uri = intent.getStringExtra (EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra (EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any recorded cancel of its uri stops
        // it.
        long requestTime = intent.getLongExtra (EXTRA + "TIMESTAMP", 0L);
        if (isCancelled (uri, requestTime)) {
            broadcast ("CANCELLED", intent);
            return;
        }
        File target = new File (toPath);
        // Without OVERWRITE, an existing target counts as done and no connection is opened.
        if (!intent.getBooleanExtra (EXTRA + "OVERWRITE", false) && target.exists()) {
            // a finished download is already there
            broadcast ("DOWNLOADED", intent);
            return;
        }
        // Bytes go to this temporary file, so a partial download never sits at TO_PATH; only the
        // rename below puts it there.
        File temp = new File (toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty ("Accept", intent.getStringExtra (EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 ends as ERROR, carrying the code and the server's
            // message.
            if ((code < 200) || (code > 299)) {
                broadcastError (intent, getString(R.string.download_http_error, code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra (EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The type is compared without its parameters and in lower case, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg". The UNACCEPTABLE_MIME_TYPES extra must be
            // present whenever the server sends a type.
            if ((type != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError (intent, getString(R.string.download_refused_type, type));
                return;
            }
            // An unknown length (-1) becomes 0, so a TOTAL_BYTES of 0 means the size is not known.
            long totalBytes = Math.max (connection.getContentLength(), 0);
            broadcast ("DOWNLOADING", intent);

            long progressBytes = 0;
            long lastProgressTime = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream (temp)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check comes before the write, so on cancel the chunk just read is
                    // dropped and the partial temporary file is deleted below.
                    if (isCancelled (uri, requestTime))
                        break;
                    out.write (buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    // Because lastProgressTime starts at 0, the first chunk always broadcasts.
                    // After that, at most one PROGRESS goes out per 250 ms: chunks at 0, 100 and
                    // 260 ms broadcast at 0 and 260.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress (intent, progressBytes, totalBytes);
                    }
                }
            }
            // Checked again once the streams are closed, so a cancel that lands after the last
            // read also ends as CANCELLED.
            if (isCancelled (uri, requestTime)) {
                temp.delete();
                broadcast ("CANCELLED", intent);
                return;
            }
            // A final PROGRESS with the full count, since the throttle may have skipped the last
            // chunks.
            broadcastProgress (intent, progressBytes, totalBytes);
            if (!temp.renameTo(target)) {
                temp.delete();
                broadcastError (intent, getString(R.string.unable_to_save_file, toPath));
                return;
            }
            broadcast ("DOWNLOADED", intent);
        }
        catch (IOException e) {
            // An IOException at any step, including a malformed uri or a failed connect, removes
            // the temporary file. It reports the exception's message, or its toString when the
            // message is null.
            temp.delete();
            broadcastError (intent, (e.getMessage() != null) ? e.getMessage() : e.toString());
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Copies the request's identifying extras so each receiver can tell which download a broadcast
     * belongs to; AUTOPLAY_INTENT is added only when the request had one.
     */
    private Intent resultIntent (String name, Intent request) {
        Intent intent = new Intent (BROADCAST + name);
        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.putExtra (EXTRA + "FROM_URI", request.getStringExtra (EXTRA + "FROM_URI"));
        intent.putExtra (EXTRA + "TO_PATH", request.getStringExtra (EXTRA + "TO_PATH"));
        intent.putExtra (EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra (EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra (EXTRA + "AUTOPLAY", request.getBooleanExtra (EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra (EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            intent.putExtra (EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private void broadcast (String name, Intent request) {
        broadcastManager.sendBroadcast (resultIntent (name, request));
    }

    private void broadcastProgress (Intent request, long progressBytes, long totalBytes) {
        Intent intent = resultIntent ("PROGRESS", request);
        intent.putExtra (EXTRA + "PROGRESS_BYTES", progressBytes);
        intent.putExtra (EXTRA + "TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast (intent);
    }

    private void broadcastError (Intent request, String message) {
        Intent intent = resultIntent ("ERROR", request);
        intent.putExtra (EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast (intent);
    }
}
