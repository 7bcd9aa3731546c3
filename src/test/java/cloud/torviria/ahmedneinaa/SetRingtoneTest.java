/*
 * Runs SetRingtoneService under the Start service host, as the list's ringtone action would start
 * it. A content provider registered under the "media" authority records inserted rows and answers
 * their MIME type. A local broadcast receiver collects the service's result intents. Each test
 * starts the service through setRingtone, waits for exactly one RINGTONE_SET or ERROR broadcast,
 * and then checks the recorded rows and the system default ringtone. tearDown destroys every
 * service the test created.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SetRingtoneService, started with the intent the list's ringtone choice builds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * This prefix is shared by the service's action names and extra keys.
     */
    private static final String PREFIX = "cloud.torviria.ahmedneinaa.SetRingtoneService.";

    /** Stands in for the device's media provider: keeps the inserted rows and answers their type. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The row at index i is the one whose id is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count from 1, so the first insert returns the given uri with /1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public String getType(Uri uri) {
            // Reverses insert's numbering: id 1 reads rows.get(0). An id never returned by insert
            // throws an index error.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    }

    /**
     * Every broadcast that matches the filter lands here, in order of arrival.
     */
    private final List<Intent> results = new ArrayList<>();
    private Application app;
    private MediaProvider media;

    @Before
    public void setUp() {
        // This must run before the service is started, so the host begins with no service
        // instances and a start count of zero.
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // Registered under MediaStore's "media" authority, so the service's MediaStore uris
        // resolve to this provider.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // A filter matches only if it lists every category the intent carries. Adding DEFAULT
        // admits broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        Start.shutdown();
    }

    @Test
    public void localFileBecomesTheDefaultRingtone() throws Exception {
        File file = new File(app.getFilesDir(), "bell.mp3");
        // The file starts with the ID3 tag letters. Its exact bytes are compared later with the
        // copy the service stores.
        byte[] audio = {'I', 'D', '3', 4, 0, 1, 2, 3};
        Files.write(file.toPath(), audio);

        Intent result = setRingtone(Uri.fromFile(file).toString());

        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        // Exactly one insert is expected, so the service adds a single MediaStore row.
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The DATA column must name a file whose bytes equal the source, showing the audio was
        // copied there.
        assertArrayEquals(audio, Files.readAllBytes(new File(row.getAsString(MediaStore.MediaColumns.DATA)).toPath()));
        // The id is 1 because this is the provider's first insert, so the default ringtone must
        // point at that row.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void unreadableItemIsAnError() throws Exception {
        // This file is never written, so the service cannot read the item.
        Intent result = setRingtone(Uri.fromFile(new File(app.getFilesDir(), "missing.mp3")).toString());

        assertEquals(PREFIX + "ERROR", result.getAction());
        assertTrue(result.hasExtra(PREFIX + "ERROR_MESSAGE"));
        // On failure, nothing is inserted and the default ringtone stays unset.
        assertEquals(0, media.rows.size());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /** Starts the service as the list's setAsRingtone does and waits (bounded) for its answer. */
    private Intent setRingtone(String url) throws InterruptedException {
        AudioItem.Builder item = new AudioItem.Builder();
        item.name = "Bell";
        item.url = url;
        item.type = AudioItem.AudioType.LOCAL_FILE;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item.build());
        // The cast selects the putExtra(String, String) overload, since a bare null would be
        // ambiguous.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        // Each settle sleeps 20 rounds of 20 ms, so at most 25 settles bound the wait near 10 s of
        // sleep. The loop stops as soon as a broadcast arrives.
        for (int i = 0; i < 25 && results.isEmpty(); i++) {
            Start.settle();
        }
        // Exactly one answer is required: a success broadcast or an error broadcast, never both.
        assertEquals(1, results.size());
        return results.get(0);
    }
}
