/*
 * Exercises the list's track info action (context menu group 6) and checks the dialog it shows.
 * setUp launches Podcast26384 under the Start service host. Each test then prepares a source:
 * either a playlist of two live streams served by a loopback HttpServer, or the bundled
 * episode1.mp3 asset with tags registered on the metadata retriever. choose sends the menu item
 * and settles until the activity's pendingTrackItem clears. The helpers read the latest shown
 * dialog. tearDown ends the activity, then the services, then the server.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The list's track info choice (context menu group 6) and the dialog it leads to. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The controller is kept so tearDown can drive the rest of the activity's lifecycle.
     */
    private ActivityController<Podcast26384> controller;
    private Podcast26384 list;
    /**
     * The server stays null unless a test calls serveLiveList.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Start.host();
        controller = Robolectric.buildActivity(Podcast26384.class).setup();
        list = controller.get();
        // Lets the activity bind its services and load its first list before a test acts.
        Start.settle();
    }

    @After
    public void tearDown() {
        // The activity is destroyed before Start.shutdown destroys the services it may be bound
        // to.
        controller.pause().stop().destroy();
        Start.shutdown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamShowsItsListenerStats() throws Exception {
        serveLiveList();
        // Row 0 is "Live", whose statistics page /live/7.html the server answers.
        choose(6, 0);

        String stats = text(R.id.shoutcast_text);
        // The page body is 5,1,9,100,7,128,Morning show, live. The checks tie field 1 to current
        // listeners, field 4 to the maximum, and field 6 to the bitrate. Everything after the
        // sixth comma, including its own comma, is the title.
        assertTrue(stats, stats.contains("Stream is online"));
        assertTrue(stats, stats.contains("Listeners: 5 of 100"));
        assertTrue(stats, stats.contains("Bitrate: 128 kbps"));
        assertTrue(text(R.id.title_text).endsWith("Morning show, live"));
        // The null shows that no page was rejected.
        assertNull(list.lastBadHtml);
    }

    // Its own test: Robolectric's showDialog prepares a dialog only when it first creates it.
    @Test
    public void liveStreamWithoutAStatisticsPageShowsNoStats() throws Exception {
        // /other has no statistics page, so the server sends its "Not found" body with status 200.
        String url = serveLiveList() + "/other";
        choose(6, 1);

        // The rejected address recorded is the stream's own url, not the statistics page path.
        assertEquals(url, list.lastBadHtml);
        // With no statistics, the title falls back to the item's name.
        assertEquals("Other", text(R.id.title_text));
        assertEquals(View.GONE, shown().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void assetShowsItsTagsAndHidesAnAbsentYear() throws Exception {
        // Each openFd gives a new descriptor: the retriever stand-in knows the asset by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = list.getAssets().openFd("episode1.mp3");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Only the descriptor's offset and length are needed, and the source has already taken
        // them.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Welcome");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");

        // Assumes row 0 of the list loaded in setUp plays this asset.
        choose(6, 0);
        assertEquals("Welcome", text(R.id.title_text));
        assertEquals("The Hosts", text(R.id.artist_text));
        assertEquals("Season 1", text(R.id.album_text));
        // No year tag was registered, so the year value and its heading are both hidden.
        assertEquals(View.GONE, shown().findViewById(R.id.year_text).getVisibility());
        assertEquals(View.GONE, shown().findViewById(R.id.year_heading).getVisibility());
    }

    /** A loopback stream server (only /live has a statistics page) and a list of its two streams. */
    private String serveLiveList() throws Exception {
        // Port 0 lets the system pick a free port, which the base url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only a stream's base plus /7.html is treated as a statistics page, and only under
            // /live.
            boolean stats = exchange.getRequestURI().getPath().equals("/live/7.html");
            byte[] body = (stats ? "<html><body>5,1,9,100,7,128,Morning show, live</body></html>"
                    : "<html><body>Not found</body></html>").getBytes(StandardCharsets.UTF_8);
            // Every path answers 200, so a missing page can be told only by its body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(list);
        builder.id = "live";
        builder.items = Arrays.asList(live("Live", base + "/live"), live("Other", base + "/other"));
        // The playlist is set as current, and the PLAYLIST_LOADED broadcast makes the list reload
        // it. The settle then lets the rows rebuild before a row is chosen.
        Podcast26384_PlaylistManager.setCurrentPlaylist(builder.build());
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(
                "cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Start.settle();
        return base;
    }

    private static AudioItem live(String name, String url) {
        AudioItem.Builder item = new AudioItem.Builder();
        item.name = name;
        item.url = url;
        item.type = AudioItem.AudioType.LIVE_STREAM;
        return item.build();
    }

    /** The context menu choice as it arrives: the group is the action, the id the row. */
    private void choose(int group, int row) throws InterruptedException {
        // The menu item's id is the row index, and its group id selects the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        list.onContextItemSelected(item);
        // pendingTrackItem stays set while the track info is still being fetched. The wait is
        // bounded at 25 settles.
        for (int i = 0; i < 25 && list.pendingTrackItem != null; i++) {
            Start.settle();
        }
        // One more settle lets the dialog show after the fetch has finished.
        Start.settle();
    }

    private Dialog shown() {
        // Each helper reads the most recently created dialog and requires that it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private String text(int id) {
        TextView view = shown().findViewById(id);
        // A text is read only from a visible view, so a hidden field fails here rather than giving
        // an empty string.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
