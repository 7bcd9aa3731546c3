/*
 * Each request runs on the IntentService worker thread, one at a time, and reads the item, asset
 * folder and ringtone type from extras named with PREFIX. onHandleIntent hands them to
 * addToMediaStore, which picks the target folder with directoryFor, copies the stream from
 * openAudio into a file there and swaps in a new media-store row for that path. The returned
 * content uri is then set as the default. Only IOException and SecurityException turn into the
 * ERROR broadcast, and the result goes out through LocalBroadcastManager, so only receivers in
 * this process get it.
 */
package cloud.torviria.ahmedneinaa;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an item the default ringtone, notification sound or alarm: copies its audio into the
 * matching public folder (Ringtones, Notifications, Alarms), adds the copy to the media store
 * flagged for that type and sets it as the type's default. Then broadcasts RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and result actions share this prefix, so senders and receivers must build their
     * names with the same string.
     */
    private static final String PREFIX = "cloud.torviria.ahmedneinaa.SetRingtoneService.";

    // The cache file the list and the episode screen make current in AudioCacheService.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the item becomes the ringtone.
        int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result;

        try {
            Uri uri = addToMediaStore(item, folder, ringtoneType);

            // Reached only after addToMediaStore has returned a uri, so the default is set only
            // once the copy and the insert have both succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);

            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | SecurityException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
        }

        // The category is added so that receivers registered with CATEGORY_DEFAULT in their filter
        // match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri addToMediaStore(AudioItem item, String folder, int ringtoneType) throws IOException {
        String fileName = Uri.parse(item.url).getLastPathSegment();

        if (fileName == null || fileName.length() == 0) {
            fileName = item.name;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryFor(ringtoneType));
        // The result of mkdirs is ignored; if the folder can't be made, opening the output file
        // below throws IOException.
        directory.mkdirs();

        File file = new File(directory, fileName);
        // The source is opened before the output file is created, so a source that can't be opened
        // leaves no empty file behind.
        InputStream in = openAudio(item, folder);

        try {
            OutputStream out = new FileOutputStream(file);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // The MIME type is guessed from the extension, and falls back to audio/mpeg when nothing
        // can be guessed, e.g. for a name with no extension.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For a notification, alarm or ringtone type, exactly one of these three flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // An earlier entry for the same file is replaced, so setting one item twice leaves one.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Deleting by the absolute path first keeps the insert from adding a second row for a file
        // that is overwritten.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});

        Uri uri = resolver.insert(contentUri, values);

        if (uri == null) {
            throw new IOException("The media store did not add " + file);
        }
        return uri;
    }

    private static String directoryFor(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The downloaded copy in the current cache when there is one, else the bundled asset (under a
     * non-empty folder, as the list opens it), the local file, or the remote url.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        // A cached copy is used only when the map marks the url downloaded and its file still
        // exists; otherwise the checks below run.
        AudioCacheMap map = AudioCacheService.findMap(CACHE_FILENAME);

        if (map != null && map.isDownloaded(item.url)) {
            File cached = new File(map.getFilePath(item.url));

            if (cached.exists()) {
                return new FileInputStream(cached);
            }
        }

        if (item.isLocalAsset()) {
            String assetPath = item.url;

            // With folder "sounds" and url "a.mp3", the asset opened is "sounds/a.mp3".
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            return getAssets().open(assetPath);
        }

        if (item.isLocalFile()) {
            return new FileInputStream(Uri.parse(item.url).getPath());
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();

        // Reading the code sends the request; a non-200 reply disconnects before throwing, while
        // on success the connection stays open until the caller closes the stream.
        int responseCode = connection.getResponseCode();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + " for " + item.url);
        }
        return connection.getInputStream();
    }
}
