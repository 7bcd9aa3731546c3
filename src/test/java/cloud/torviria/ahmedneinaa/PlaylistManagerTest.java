/*
 * Robolectric tests of Podcast26384_PlaylistManager as the list screen drives it. Launching loads
 * a saved JSON playlist file, refresh expands the playlist from resource arrays and saves it, and
 * a load can be refused or cancelled. setUp clears the static current playlist and registers a
 * local receiver that records each broadcast's suffix and STATUS extra in heard, so tests can
 * assert the order of outcomes. save writes a playlist through Playlist.PlaylistLoader and then
 * rewrites its savedAt field to age the file. tearDown closes any pipe before destroying the list.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The saved playlist: the list asks the playlist manager to load, expand and save it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by the manager's broadcast and action names; broadcasts add "broadcast." after
     * it, and the cancel action adds "action.CANCEL".
     */
    private static final String PM = "cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.";
    private static final String FILE = "Podcast26384_playlist.json";
    /**
     * The three titles from the bundled arrays, each followed by the separator that rows()
     * appends.
     */
    private static final String ARRAYS = "Episode 1: Welcome|Episode 2: Behind the microphone|Episode 3: Listener questions|";

    /**
     * Appended by the receiver as broadcasts arrive; tests compare its entries in order.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private ActivityController<Podcast26384> list;
    private RandomAccessFile pipe;

    @Before
    public void setUp() {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // Clearing the static current playlist keeps one test's playlist from carrying over into
        // the next.
        Podcast26384_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        // A filter must list every category an intent carries, so broadcasts that carry
        // CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // PM.length() + 10 skips the prefix and the ten characters of "broadcast.",
                // leaving for example "PLAYLIST_LOADED"; a missing STATUS reads as "null".
                heard.add(intent.getAction().substring(PM.length() + 10) + " "
                        + intent.getStringExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.STATUS"));
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // The pipe is closed first, releasing a load that may still be waiting to read it.
        if (pipe != null) pipe.close();
        if (list != null) list.pause().stop().destroy();
        Start.shutdown();
    }

    @Test
    public void refreshExpandsAndSaves() throws Exception {
        save(0);
        launch();
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        // The refresh item's action view stays expanded as a spinner until the expansion has
        // finished.
        assertTrue("spinner", refreshItem().isActionViewExpanded());
        Start.settle();
        assertTrue(heard.toString(), heard.contains("PLAYLIST_EXPANDED null"));
        assertEquals(ARRAYS, rows());
        assertFalse("spinner", refreshItem().isActionViewExpanded());
        // readStatus reports SAVED, the last stage, once the expanded playlist is written to the
        // file.
        assertEquals(PlaylistStatus.SAVED, Podcast26384_PlaylistManager.readStatus(app));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8")
                .contains("Episode 3: Listener questions"));
    }

    @Test
    public void startLoadsSavedPlaylist() throws Exception {
        save(0);
        // The repeat mode the user chose before, as setRepeatMode stored it.
        app.getSharedPreferences("cloud.torviria.ahmedneinaa.SoundBoardActivity", 0).edit()
                .putString("REPEAT_MODE", Playlist.RepeatMode.ALL_TRACKS.name()).commit();
        launch();
        // A fresh file is loaded and then saved, with no expansion, so the rows show its two
        // titles.
        assertEquals("[PLAYLIST_LOADED null, PLAYLIST_SAVED null]", heard.toString());
        assertEquals("Saved 0|Saved 1|", rows());
        // The repeat mode comes from the stored preference written above.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Podcast26384_PlaylistManager.getCurrentPlaylist().repeatMode);
        shadowOf(list.get()).clickMenuItem(R.id.goto_current_track);
        // The file's current index of 1 is kept, so going to the current track opens index 1.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void staleMissingOrBadFileIsNotLoaded() throws Exception {
        // An age of one day plus one minute makes the file stale, so it is refused and the arrays
        // are expanded instead.
        save(86400000L + 60000L);
        launch();
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        assertTrue(heard.toString(), heard.contains("PLAYLIST_EXPANDED null"));
        assertEquals(ARRAYS, rows());

        heard.clear();
        // Truncated JSON must give ERROR_LOADING first, and then a missing file gives NOT_FOUND.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"id\": 1".getBytes("UTF-8"));
        app.startService(Podcast26384_PlaylistManager.createLoadIntent(app, FILE));
        Start.settle();
        app.startService(Podcast26384_PlaylistManager.createLoadIntent(app, "none.json"));
        Start.settle();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
        assertTrue(heard.toString(), heard.contains("PLAYLIST_NOT_LOADED NOT_FOUND"));
    }

    @Test
    public void cancelStopsLoadAndExpand() throws Exception {
        // A pipe in place of the saved file holds the manager's load until it is closed.
        File file = app.getFileStreamPath(FILE);
        file.getParentFile().mkdirs();
        // Needs the mkfifo command on the host; a nonzero exit fails the test before launch.
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        // Opening the pipe read-write keeps it open, so the manager's read waits for data until
        // the pipe is closed.
        pipe = new RandomAccessFile(file, "rw");
        launch();
        // Polls up to 100 times, 50 ms apart, about 5 s in all, for the background load to report
        // LOADING.
        for (int i = 0; i < 100 && Podcast26384_PlaylistManager.readStatus(app) != PlaylistStatus.LOADING; i++) {
            Thread.sleep(50);
        }
        assertEquals(PlaylistStatus.LOADING, Podcast26384_PlaylistManager.readStatus(app));
        // A refresh while still loading adds an expansion, so the cancel has two stages to stop.
        shadowOf(list.get()).clickMenuItem(R.id.refresh);
        // The cancel is sent before the pipe closes, so the blocked load ends as cancelled rather
        // than as read.
        app.startService(new Intent(PM + "action.CANCEL", null, app, Podcast26384_PlaylistManager.class));
        Start.pump();
        pipe.close();
        pipe = null;
        Start.settle();
        // Both stages report cancellation, load before expansion, and the final status is the
        // expansion's.
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast26384_PlaylistManager.readStatus(app));
    }

    /** Saves two episodes, the second one current, as saved ageMillis ago. */
    private void save(long ageMillis) throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = "Podcast26384/podcast_playlist_0";
        b.items = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            b.items.add(new AudioItem("Saved " + i, "saved" + i + ".mp3", null, null, null, null, 0, AudioItem.AudioType.ASSET_FILE));
        }
        Playlist playlist = b.build();
        playlist.setCurrentIndex(1);
        new Playlist.PlaylistLoader(playlist).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), "UTF-8"));
        // savedAt is overwritten after saving so the test controls the file's age; an age of 0
        // means just saved.
        json.put("savedAt", System.currentTimeMillis() - ageMillis);
        Files.write(app.getFileStreamPath(FILE).toPath(), json.toString().getBytes("UTF-8"));
    }

    private void launch() throws Exception {
        list = Robolectric.buildActivity(Podcast26384.class).setup();
        Start.settle();
    }

    private MenuItem refreshItem() {
        return ((Toolbar) list.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private String rows() {
        RecyclerView recycler = list.get().findViewById(R.id.recycler);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Joins each attached row's title with '|', for example "Saved 0|Saved 1|".
            titles.append(((TextView) recycler.getChildAt(i).findViewById(R.id.episode_row_title)).getText()).append('|');
        }
        return titles.toString();
    }
}
