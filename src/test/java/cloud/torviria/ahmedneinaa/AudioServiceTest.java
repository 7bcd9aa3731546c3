/*
 * Robolectric tests drive the list activity and its episode screen through taps and context menu
 * choices, then read AudioService's fields and the status text that both screens show. Playback
 * time moves only when a test idles the main looper's clock, so positions and track completions
 * follow simulated seconds, not wall time. launch records each MediaPlayer the shadow creates, so
 * a test can count players. end tears down whichever screens are still open before Start.shutdown.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player as the list and episode screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Nulled by the autoplay test after it destroys the list itself, so end skips it.
     */
    private ActivityController<Podcast26384> list;
    /**
     * Stays null unless openEpisode ran, which end checks.
     */
    private ActivityController<Podcast26384_Episode> episode;
    private Podcast26384 activity;
    /**
     * Filled by the create listener; the pause test asserts it holds one player after resuming,
     * which shows that resuming reused the player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        Start.host();
        // Registered before the activity is built, so a player created during setup is counted
        // too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        list = Robolectric.buildActivity(Podcast26384.class).setup();
        activity = list.get();
        Start.settle();
    }

    @After
    public void end() {
        if (episode != null) {
            // Each controller goes through pause, stop and destroy in lifecycle order.
            episode.pause().stop().destroy();
        }
        if (list != null) {
            list.pause().stop().destroy();
        }
        Start.shutdown();
    }

    private AudioService audio() {
        // Tests read this instance's state, currentTrackIndex and position directly instead of
        // through the screens.
        return (AudioService) Start.service(new Intent(activity, AudioService.class));
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int index) {
        // getChildAt counts the attached row views, not adapter positions; the two agree only
        // while the list is unscrolled.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The status the list's row shows. */
    private String status(int index) {
        return ((TextView) row(index).findViewById(R.id.episode_row_status)).getText().toString();
    }

    private String label(CacheItem.CacheItemState state) {
        return state.getLabel(activity);
    }

    private String title(int index) {
        // The tests assume that the resource arrays follow playlist order, as the url(1) check
        // against currentTrackIndex 1 shows.
        return activity.getResources().getStringArray(R.array.Podcast26384_track_titles)[index];
    }

    private String url(int index) {
        return activity.getResources().getStringArray(R.array.Podcast26384_track_files)[index];
    }

    private void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Start.settle();
    }

    private void play(long seconds) throws Exception {
        // idleFor advances the main looper's fake clock and runs the messages due in that span;
        // the shadow player ties its position to that clock, so play(5) moves playback about 5000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Start.settle();
    }

    /** Taps the row and opens the episode screen the list starts for it. */
    private Podcast26384_Episode openEpisode(int index) throws Exception {
        row(index).performClick();
        // Robolectric records the started intent but does not launch it, so the episode screen is
        // built here from that same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        episode = Robolectric.buildActivity(Podcast26384_Episode.class, intent).setup();
        Start.settle();
        return episode.get();
    }

    /** Long-presses the row and chooses the context menu entry. */
    private void choose(int index, int entry) throws Exception {
        row(index).performLongClick();
        Start.settle();
        ListView menu = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Entries are matched by their label text, so the order of the menu does not matter.
            if (activity.getString(entry).equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                Start.settle();
                return;
            }
        }
        // No entry matched, so the test fails with the label it looked for.
        throw new AssertionError(activity.getString(entry));
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesTheSamePlayer() throws Exception {
        // Trace: 5 s played, pause, position p ≥ 5000 stays p through 3 more seconds; after resume
        // and 2 s it is at least p + 2000.
        Podcast26384_Episode screen = openEpisode(0);
        click(screen, R.id.play);
        AudioService audio = audio();
        assertEquals(AudioService.State.Playing, audio.state);
        play(5);

        click(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, audio.state);
        int position = audio.getCurrentPosition();
        assertTrue(position >= 5000);
        assertEquals(label(CacheItem.CacheItemState.PAUSED), text(screen, R.id.status_text));
        assertEquals(label(CacheItem.CacheItemState.PAUSED), status(0));
        play(3);
        assertEquals(position, audio.getCurrentPosition());

        // Resuming keeps the player and its position; both screens show it playing again.
        click(screen, R.id.play);
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(1, players.size());
        play(2);
        assertTrue(audio.getCurrentPosition() >= position + 2000);
        assertEquals(label(CacheItem.CacheItemState.PLAYING), text(screen, R.id.status_text));
        assertEquals(label(CacheItem.CacheItemState.PLAYING), status(0));
    }

    @Test
    public void nextPlaysTheNextItemAndMovesTheEpisodeScreen() throws Exception {
        Podcast26384_Episode screen = openEpisode(0);
        click(screen, R.id.play);
        AudioService audio = audio();

        // Next is tapped on the list activity while the episode screen is open; the episode screen
        // must follow the service to item 1.
        click(activity, R.id.next);
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(url(1), audio.getCurrentItem().url);
        assertEquals(title(1), text(screen, R.id.title_text));
        // The expected "2 of 3" comes from index 1 plus one and a playlist of three items.
        assertEquals(screen.getString(R.string.x_of_y, 2, 3), text(screen, R.id.track_text));
        // The remote item streams; the item left behind is recorded as stopped.
        assertEquals(label(CacheItem.CacheItemState.STREAMING), text(screen, R.id.status_text));
        assertEquals(label(CacheItem.CacheItemState.STREAMING), status(1));
        assertEquals(label(CacheItem.CacheItemState.STOPPED), status(0));
    }

    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        // Starts at row 2, the last item, so the completion under ALL_TRACKS has to wrap around to
        // item 0.
        choose(2, R.string.audio_context_menu_stream);
        AudioService audio = audio();
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(60);
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(AudioService.State.Playing, audio.state);

        // After ONE_TRACK the index must stay 0, so the same item is replayed.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(60);
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(AudioService.State.Playing, audio.state);

        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, completions advance 0 to 1 and then 1 to 2; the completion of the last item
        // stops the player on item 2 instead of wrapping.
        play(60);
        assertEquals(1, audio.currentTrackIndex);
        play(60);
        play(60);
        assertEquals(2, audio.currentTrackIndex);
        assertEquals(AudioService.State.Stopped, audio.state);
        assertEquals(label(CacheItem.CacheItemState.STOPPED), status(2));
    }

    @Test
    public void aFailingSourceReportsItsErrorOnTheStatusLine() throws Exception {
        // One source cannot be opened; the other breaks off 5 s into playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("unsupported"));
        // A 60 s source with no preparation delay; the scheduled error fires 5000 ms into
        // playback, which play(6) passes.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(60000, 0);
        broken.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(2)), broken);

        choose(1, R.string.audio_context_menu_stream);
        AudioService audio = audio();
        assertEquals(AudioService.State.Stopped, audio.state);
        assertEquals(activity.getString(R.string.audio_error_unable_to_play, title(1)),
                text(activity, R.id.track_title));

        choose(2, R.string.audio_context_menu_stream);
        assertEquals(AudioService.State.Playing, audio.state);
        play(6);
        assertEquals(AudioService.State.Stopped, audio.state);
        assertEquals(activity.getString(R.string.audio_error_unable_to_play, title(2)),
                text(activity, R.id.track_title));
    }

    @Test
    public void autoplayWithoutAPlaylistLoadsTheSavedOneAndPlays() throws Exception {
        // The list's playlist saved through the playlist manager, as the list's savePlaylist does.
        Podcast26384_PlaylistManager.setCurrentPlaylist(audio().getPlaylist());
        activity.startService(new Intent("cloud.torviria.ahmedneinaa.Podcast26384.PlaylistManager.action.SAVE",
                null, activity, Podcast26384_PlaylistManager.class)
                .putExtra("cloud.torviria.ahmedneinaa.PlaylistManager.extra.FILENAME", "Podcast26384_playlist.json"));
        Start.settle();
        assertTrue(Playlist.hasSaved(activity));
        // The list and host are gone before the pending intent is sent; item 1 playing in a
        // three-item playlist afterwards shows that the saved playlist was loaded.
        list.pause().stop().destroy();
        list = null;
        Start.settle();
        Start.shutdown();

        // Sent with index 1 and item 1's title, under a fresh id.
        Podcast26384.buildPlayPendingIntent(activity, null, 1, title(1), IdGenerator.nextId()).send();
        Start.settle();
        AudioService audio = audio();
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(url(1), audio.getCurrentItem().url);
        assertEquals(3, audio.getPlaylist().size());
    }
}
