/*
 * Robolectric tests of the podcast list screen. They cover the toolbar title and one row per track
 * title, the long-press context menu, the options menu, and the on-screen playback and mode
 * controls. Each test builds Podcast26384 in launch and acts through helpers that click and then
 * call Start.settle. It then checks row text, toasts, or the AudioService fields state and
 * currentTrackIndex, along with the playlist's repeat and shuffle modes. Context menus are read
 * from ShadowAlertDialog's latest dialog, so every long-press must be followed by its read before
 * another dialog appears.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    private ActivityController<Podcast26384> list;
    /**
     * Caches list.get() for the helpers; valid from launch until end destroys the controller.
     */
    private Podcast26384 activity;

    @Before
    public void launch() throws Exception {
        Start.host();
        list = Robolectric.buildActivity(Podcast26384.class).setup();
        activity = list.get();
        Start.settle();
    }

    @After
    public void end() {
        list.pause().stop().destroy();
        Start.shutdown();
    }

    private AudioService audio() {
        // Fetched by intent after an action so the assertions read the state that action produced.
        return (AudioService) Start.service(new Intent(activity, AudioService.class));
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    private String row(int index, int id) {
        // Reads a text view inside the index-th attached child of the RecyclerView, which holds
        // only while that row is laid out.
        return ((TextView) rows().getChildAt(index).findViewById(id)).getText().toString();
    }

    /** Long-presses a row and returns the context menu dialog's entries. */
    private ListView contextMenu(int index) throws Exception {
        // Settling after the long-press lets the dialog appear before getLatestDialog is read.
        rows().getChildAt(index).performLongClick();
        Start.settle();
        return ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
    }

    private String entries(ListView menu) {
        // Joins each adapter entry with a trailing semicolon: entries Play and Stop give
        // "Play;Stop;", and an empty menu gives "".
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            text.append(menu.getAdapter().getItem(i)).append(';');
        }
        return text.toString();
    }

    /**
     * Opens the row's menu and clicks the entry whose text exactly equals the string resource
     * title; with no match it fails and lists the entries it saw.
     */
    private void choose(int index, int title) throws Exception {
        ListView menu = contextMenu(index);
        String entry = activity.getString(title);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (entry.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                Start.settle();
                // Returns after the first match, so only one entry is ever clicked.
                return;
            }
        }
        throw new AssertionError(entry + " not in " + entries(menu));
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Start.settle();
    }

    @Test
    public void launchShowsTitleAndOneRowPerEpisode() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.Podcast26384_activity_title), toolbar.getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.Podcast26384_track_titles);
        // One attached child per title, which holds only while all rows fit on the test screen.
        assertEquals(titles.length, rows().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], row(i, R.id.episode_row_title));
        }
    }

    /** Bundled row offers Play, remote row Stream. */
    @Test
    public void longPressOffersEntriesByStateAndActsOnTheRow() throws Exception {
        // Row 0 is bundled, so only Play is offered; row 1 is remote, so it offers Download and
        // play, Download and Stream.
        assertEquals("Play;", entries(contextMenu(0)));
        assertEquals("Download and play;Download;Stream;", entries(contextMenu(1)));

        choose(1, R.string.audio_context_menu_stream);
        AudioService audio = audio();
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(1, audio.currentTrackIndex);
        // The row's status column follows the service for the track that is playing.
        assertEquals("Streaming", row(1, R.id.episode_row_status));

        // Five seconds on the main looper let the stream play on, so the menu shows playing-state
        // entries and the later pause finds a position of at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Download;Pause;Stop;Rewind;", entries(contextMenu(1)));
        choose(1, R.string.audio_context_menu_pause);
        assertEquals(AudioService.State.Paused, audio.state);
        assertEquals("Paused", row(1, R.id.episode_row_status));
        assertTrue(audio.getCurrentPosition() >= 5000);
        choose(1, R.string.audio_context_menu_rewind);
        // Rewind puts the paused track back to 0 without changing the paused state.
        assertEquals(0, audio.getCurrentPosition());
        choose(1, R.string.audio_context_menu_stop);
        assertEquals(AudioService.State.Stopped, audio.state);
        assertEquals("Stopped", row(1, R.id.episode_row_status));
    }

    /** REPEAT_MODE is stored in the file setRepeatMode names. */
    @Test
    public void optionsOpenPreferencesSetRepeatStopAndGoToCurrentTrack() throws Exception {
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(R.id.goto_current_track);
        // With nothing played yet, going to the current track only shows a toast and starts no
        // activity.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertNull(screen.getNextStartedActivity());

        screen.clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());

        AudioService audio = audio();
        // The test opens this named preferences file rather than the default one, because
        // REPEAT_MODE is checked there.
        SharedPreferences stored = activity.getSharedPreferences("cloud.torviria.ahmedneinaa.SoundBoardActivity", 0);
        int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        // ids and modes are parallel arrays: each menu id must set the matching mode on the
        // service's playlist and store that enum's name.
        for (int i = 0; i < ids.length; i++) {
            screen.clickMenuItem(ids[i]);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), stored.getString("REPEAT_MODE", null));
        }
        screen.clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        screen.clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);

        // Streaming row 2 gives a current track, so the same menu item now opens the episode
        // screen with TRACK_INDEX 2.
        choose(2, R.string.audio_context_menu_stream);
        screen.clickMenuItem(R.id.goto_current_track);
        Intent opened = screen.getNextStartedActivity();
        assertEquals(Podcast26384_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("TRACK_INDEX", -1));

        screen.clickMenuItem(R.id.stop);
        // Stop from the options menu is followed by settle before the state is read.
        Start.settle();
        assertEquals(AudioService.State.Stopped, audio.state);
    }

    @Test
    public void controlsActOnTheServiceOrOnThePlaylist() throws Exception {
        AudioService audio = audio();
        // Play with nothing current starts track 0; next and prev then move it to 1 and back to 0.
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(0, audio.currentTrackIndex);
        click(R.id.next);
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(1, audio.currentTrackIndex);
        click(R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, audio.state);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audio.state);
        click(R.id.stop);
        assertEquals(AudioService.State.Stopped, audio.state);

        // The service holds another playlist: Next and Prev move this list's track only.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.id = "other";
        other.items = new ArrayList<>();
        // The replacement playlist has the id "other" and no items.
        audio.setPlaylist(other.build());
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // The list's own track goes 0, 1, 2, 1 while the service stays stopped at index 0; play
        // then starts track 1 from this list.
        assertEquals(AudioService.State.Stopped, audio.state);
        assertEquals(0, audio.currentTrackIndex);
        click(R.id.play);
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(1, audio.currentTrackIndex);

        // The indicators cycle from the playlist's current mode.
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // said is parallel to modes: each click must set the mode and show the matching string as
        // a toast.
        int[] said = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], audio.getPlaylist().repeatMode);
            assertEquals(activity.getString(said[i]), ShadowToast.getTextOfLatestToast());
        }
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, with a toast when shuffle
        // turns on.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
    }
}
