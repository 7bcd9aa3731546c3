/*
 * Robolectric tests of the audio cache, driven through the list screen, the episode screen and
 * direct AudioCacheService intents, against an HTTP server on loopback. setUp fills a 64 KiB
 * payload, starts the server and records each data source the shadow player opens. It also sets
 * the play mode to DOWNLOAD and saves a three-item playlist that the list loads at start.
 * Downloads finish off the test thread, so the tests poll with until before they assert. Screens
 * go into screens for teardown, and tearDown opens release first so a held handler can finish.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio cache through the list and episode screens. A loopback server serves the episodes the
 * saved playlist points at: ep.mp3 (its second half waits for `release` when `slow`), a text/html
 * answer, and a port nobody listens on.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Seeded with 1, so each run serves the same bytes; tests compare downloaded files against
     * this array byte for byte.
     */
    private final byte[] bytes = new byte[64 * 1024];
    /**
     * Opened by a test or by tearDown; until then a slow answer stops after its first half.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Records each source the player was given, in order; a one-element list holding the cached
     * file's path shows the file was played and the URL was not.
     */
    private final List<DataSource> sources = new CopyOnWriteArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile boolean slow;
    private HttpServer server;
    private Application app;
    private String url;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(bytes);
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only a path ending in html.mp3 gets text/html, which the tests expect to end in
            // ERROR; every other path is served as audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith("html.mp3");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The full 65536-byte length is announced first, so the body stays incomplete until
            // the second 32768 bytes arrive.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes, 0, bytes.length / 2);
                // Flushing the first half lets the client report partial progress while the
                // handler waits.
                out.flush();
                if (slow)
                    release.await(10, TimeUnit.SECONDS);
                out.write(bytes, bytes.length / 2, bytes.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // The socket is bound only to learn a free port; once it is closed nothing listens there,
        // so a request to that URL finds no server.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3";
        closed.close();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/episodes/ep.mp3";

        Start.host();
        // Any source counts as a 60 s playable file, so playback depends only on which source was
        // chosen.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.registerMap("audio_cache.dat", null);    // a new process: nothing in memory
        // commit writes synchronously, so the play mode is set before any screen is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();

        // The list loads its saved playlist, which points at the server.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Podcast26384/podcast_playlist_0";
        builder.className = "cloud.torviria.ahmedneinaa.Podcast26384_Episode";
        builder.timestamp = System.currentTimeMillis();
        // Row 0 is the full episode, row 1 the text/html answer and row 2 the unreachable port;
        // the tests address rows in this order.
        builder.items = Arrays.asList(item(url), item(url.replace("ep.mp3", "html.mp3")), item(unreachable));
        new Playlist.PlaylistLoader(builder.build()).save(app, "Podcast26384_playlist.json");
    }

    @After
    public void tearDown() throws Exception {
        // Opened before the screens and server go down, so a handler still waiting mid-body can
        // finish.
        release.countDown();
        for (ActivityController<?> screen : screens)
            screen.pause().stop().destroy();
        Start.shutdown();
        server.stop(0);
    }

    private static AudioItem item(String url) {
        AudioItem.Builder item = new AudioItem.Builder();
        // For example, ".../episodes/ep.mp3" gives the name "ep.mp3".
        item.name = url.substring(url.lastIndexOf('/') + 1);
        item.url = url;
        item.type = AudioItem.AudioType.REMOTE_FILE;
        return item.build();
    }

    private ActivityController<Podcast26384> list() throws Exception {
        ActivityController<Podcast26384> list = Robolectric.buildActivity(Podcast26384.class).setup();
        screens.add(list);
        Start.settle();
        return list;
    }

    private RecyclerView rows(ActivityController<Podcast26384> list) {
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // A fixed 1080 by 1920 measure and layout binds the rows, so getChildAt finds views with
        // current status text after each settle.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        return rows;
    }

    /** The state the list shows in row index. */
    private String row(ActivityController<Podcast26384> list, int index) {
        View row = rows(list).getChildAt(index);
        return ((TextView) row.findViewById(R.id.episode_row_status)).getText().toString();
    }

    /** Long-presses row index and chooses the context menu entry of the group. */
    private void choose(ActivityController<Podcast26384> list, int index, int group) throws Exception {
        rows(list).getChildAt(index).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are picked by menu group id, not by label; the first match is clicked.
            if (((MenuItem) entries.getItemAtPosition(i)).getGroupId() == group) {
                entries.performItemClick(null, i, i);
                Start.settle();
                return;
            }
        }
        throw new AssertionError("no entry " + group + " for row " + index);
    }

    /** Taps row index; the episode screen it starts. */
    private ActivityController<Podcast26384_Episode> open(ActivityController<Podcast26384> list, int index)
            throws Exception {
        rows(list).getChildAt(index).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Pausing and stopping the list as a covered activity would be lets back() restart it
        // later.
        list.pause().stop();
        ActivityController<Podcast26384_Episode> episode =
                Robolectric.buildActivity(Podcast26384_Episode.class, intent).setup();
        screens.add(episode);
        Start.settle();
        return episode;
    }

    private void back(ActivityController<Podcast26384> list, ActivityController<Podcast26384_Episode> episode)
            throws Exception {
        episode.pause().stop().destroy();
        screens.remove(episode);
        // Brings the list back through restart and resume, so the row reads show what the list
        // shows on return.
        list.restart().resume();
        Start.settle();
    }

    private File cacheDir() {
        // Resolvable because setUp marks external storage as mounted.
        return app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
    }

    private String label(CacheItem.CacheItemState state) {
        return state.getLabel(app);
    }

    /** Settles until done holds, at most about 20 s. */
    private static void until(BooleanSupplier done) throws Exception {
        // Stops early once done holds and never fails by itself; callers assert afterwards, so a
        // timeout shows up as that assertion failing.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++)
            Start.settle();
    }

    /** With play mode Download, Play downloads the episode; the next Play plays the file. */
    @Test
    public void playDownloadsThenPlaysTheFile() throws Exception {
        ActivityController<Podcast26384> list = list();
        ActivityController<Podcast26384_Episode> episode = open(list, 0);
        // Set after the list loads, so only this download waits at the half and the progress bar
        // sits strictly between 0 and max.
        slow = true;
        episode.get().findViewById(R.id.play).performClick();
        ProgressBar progress = episode.get().findViewById(R.id.download_progress);
        until(() -> progress.getVisibility() == View.VISIBLE);
        assertTrue(progress.getProgress() > 0 && progress.getProgress() < progress.getMax());

        // With the rest of the body released, the status must reach DOWNLOADED and the file must
        // match all 64 KiB.
        release.countDown();
        TextView status = episode.get().findViewById(R.id.status_text);
        until(() -> status.getText().toString().equals(label(CacheItem.CacheItemState.DOWNLOADED)));
        assertEquals(label(CacheItem.CacheItemState.DOWNLOADED), status.getText().toString());
        File file = new File(cacheDir(), "ep.mp3");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        back(list, episode);
        assertEquals(label(CacheItem.CacheItemState.DOWNLOADED), row(list, 0));

        episode = open(list, 0);
        episode.get().findViewById(R.id.play).performClick();
        Start.settle();
        // With DOWNLOAD mode and a cached copy, the second Play must open only the file path.
        assertEquals(Arrays.asList(DataSource.toDataSource(file.getAbsolutePath())), sources);
    }

    /** The list's Download and play ends in the audio service playing the downloaded file. */
    @Test
    public void downloadAndPlaySendsTheAutoplayIntent() throws Exception {
        ActivityController<Podcast26384> list = list();
        // Polls until the player opens a source; the source must be the cached file, while the
        // service's current item keeps its remote url.
        choose(list, 0, 11);
        until(() -> !sources.isEmpty());
        File file = new File(cacheDir(), "ep.mp3");
        assertEquals(Arrays.asList(DataSource.toDataSource(file.getAbsolutePath())), sources);
        AudioService audio = (AudioService) Start.service(new Intent(app, AudioService.class));
        assertEquals(url, audio.getCurrentItem().url);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Set before the list starts, so the download in row 0 is still half done when the second
        // menu choice is made.
        slow = true;
        ActivityController<Podcast26384> list = list();
        choose(list, 0, 12);
        until(() -> row(list, 0).equals(label(CacheItem.CacheItemState.DOWNLOADING)));
        choose(list, 0, 13);
        release.countDown();
        until(() -> row(list, 0).equals(label(CacheItem.CacheItemState.CANCELLED)));
        assertEquals(label(CacheItem.CacheItemState.CANCELLED), row(list, 0));
        // No partial file may remain after the cancellation.
        assertEquals(0, cacheDir().list().length);
    }

    @Test
    public void htmlAnswerOrUnreachableServerIsAnError() throws Exception {
        ActivityController<Podcast26384> list = list();
        // Rows 1 and 2 are the text/html answer and the closed port; both must reach ERROR and
        // leave no file behind.
        choose(list, 1, 12);
        choose(list, 2, 12);
        String error = label(CacheItem.CacheItemState.ERROR);
        until(() -> row(list, 1).equals(error) && row(list, 2).equals(error));
        assertEquals(error, row(list, 1));
        assertEquals(error, row(list, 2));
        assertEquals(0, cacheDir().list().length);
    }

    /** Saved on stop, loaded on the next start; the older cache file is merged and deleted. */
    @Test
    public void cacheOutlivesTheApp() throws Exception {
        // The app's older cache file holds the episode as downloaded.
        Files.write(new File(cacheDir(), "ep.mp3").toPath(), bytes);
        // A map under the older file name marks the episode as downloaded, and its file is already
        // on disk.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        old.setFileName(url, "ep.mp3");
        old.setDownloaded(url, true);
        old.setStatus(url, CacheItem.CacheItemState.DOWNLOADED);
        AudioCacheSaver.save(app, "Podcast26384_cache.dat", old);
        String downloaded = label(CacheItem.CacheItemState.DOWNLOADED);

        ActivityController<Podcast26384> list = list();
        until(() -> row(list, 0).equals(downloaded));
        assertEquals(downloaded, row(list, 0));
        // Starting the list must merge the older file into the cache and delete it.
        assertFalse(app.getFileStreamPath("Podcast26384_cache.dat").exists());
        list.pause().stop();
        // Stopping the list writes audio_cache.dat; the test waits for the file before ending the
        // process.
        until(() -> app.getFileStreamPath("audio_cache.dat").exists());
        list.destroy();
        screens.remove(list);
        Start.shutdown();
        Start.settle();

        // The next start, in a new process.
        AudioCacheService.registerMap("audio_cache.dat", null);
        Start.host();
        ActivityController<Podcast26384> next = list();
        until(() -> row(next, 0).equals(downloaded));
        assertEquals(downloaded, row(next, 0));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        ActivityController<Podcast26384> list = list();
        choose(list, 0, 12);
        until(() -> row(list, 0).equals(label(CacheItem.CacheItemState.DOWNLOADED)));
        // After a download, the chosen entry must delete the file, show the toast and return the
        // row to READY.
        choose(list, 0, 19);
        String deleted = app.getString(R.string.downloaded_file_deleted);
        until(() -> deleted.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(deleted, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cacheDir(), "ep.mp3").exists());
        assertEquals(label(CacheItem.CacheItemState.READY), row(list, 0));
    }

    /** A download asked again: a cached file answers at once, OVERWRITE fetches it anew. */
    @Test
    public void downloadAgainAnswersFromCacheOrOverwrites() throws Exception {
        ActivityController<Podcast26384> list = list();
        choose(list, 0, 12);
        until(() -> row(list, 0).equals(label(CacheItem.CacheItemState.DOWNLOADED)));
        AudioCacheService cache = (AudioCacheService) Start.service(new Intent(app, AudioCacheService.class));
        Intent download = new Intent("cloud.torviria.ahmedneinaa.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI", url);
        // A second DOWNLOAD for a URL already cached must leave the service out of the foreground
        // right after one settle.
        app.startService(download);
        Start.settle();
        assertTrue("no download left in the foreground", shadowOf(cache).isForegroundStopped());

        // The array is refilled in place, so the server now sends different bytes; only a fresh
        // fetch can make the file match them.
        new Random(2).nextBytes(bytes);
        app.startService(download.putExtra("cloud.torviria.ahmedneinaa.extra.OVERWRITE", true));
        File file = new File(cacheDir(), "ep.mp3");
        Start.settle();
        until(() -> shadowOf(cache).isForegroundStopped());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    /** AudioCacheMap past its capacity: the least recently used entry goes, a download with its file. */
    @Test
    public void evictionDeletesTheLeastRecentlyUsedDownload() throws Exception {
        AudioCacheMap.init(app);
        List<String> removed = new ArrayList<>();
        // Capacity 2; the listener records each removal as "uri path success".
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> removed.add(uri + " " + path + " " + success));
        File file = new File(cacheDir(), "a.mp3");
        Files.write(file.toPath(), bytes);
        map.setFileName("a", "a.mp3");
        map.setDownloaded("a", true);
        map.setFileName("b", "b.mp3");
        // Reading a makes b the least recently used of the two.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheItemState.QUEUED);    // b, the least recently used, goes
        assertTrue(map.contains("a") && !map.contains("b"));
        map.setStatus("d", CacheItem.CacheItemState.QUEUED);    // then a, with its file
        // Settles before the file and the listener's list are checked.
        Start.settle();
        assertFalse(map.contains("a") || file.exists());
        // Only a is reported; evicting b, which was never downloaded, does not call the listener.
        assertEquals(Arrays.asList("a " + file.getAbsolutePath() + " true"), removed);
    }
}
