/*
 * Robolectric tests that reach the episode screen the way a user does. Each test builds the list
 * activity and clicks a row. It then takes the intent the list started and builds
 * Podcast26384_Episode from that same intent. The open helper destroys any episode controller
 * still held before opening another, so at most one episode activity is alive at a time, and end
 * tears down the episode before the list. The tests check the text shown for a track and the up
 * navigation. They also check how play, pause and the seek bar reach the AudioService fetched
 * through Start.service.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * Built in launch for every test and destroyed in end, after any episode.
     */
    private ActivityController<Podcast26384> list;
    /**
     * Null until open runs; close sets it back to null so end and the next open never destroy the
     * same controller twice.
     */
    private ActivityController<Podcast26384_Episode> episode;

    @Before
    public void launch() throws Exception {
        Start.host();
        list = Robolectric.buildActivity(Podcast26384.class).setup();
        Start.settle();
    }

    @After
    public void end() {
        close();
        // The list goes last, after close has already torn down the episode built on top of it.
        list.pause().stop().destroy();
        Start.shutdown();
    }

    private void close() {
        if (episode != null) {
            episode.pause().stop().destroy();
            episode = null;
        }
    }

    /** Taps the list's row and opens the episode screen with the intent the list fired. */
    private Podcast26384_Episode open(int row) throws Exception {
        // Closing first means that opening row 2 after row 1 leaves only one live episode
        // activity.
        close();
        RecyclerView rows = list.get().findViewById(R.id.recycler);
        // The row index counts attached children of the RecyclerView, so it must name a row that
        // is currently laid out; the samples have three.
        rows.getChildAt(row).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // Building from the intent the list fired keeps its extras, such as TRACK_INDEX, exactly
        // as the list set them.
        episode = Robolectric.buildActivity(Podcast26384_Episode.class, intent).setup();
        Start.settle();
        return episode.get();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Touches the seek bar at the given fraction of its width, as a finger would. */
    private static void drag(SeekBar bar, float fraction) throws Exception {
        // Fraction 0 to 1 spans the usable width between the paddings; with 10 px padding each
        // side on a 200 px bar, 0.5 gives x = 10 + 0.5 × 180 = 100, the middle of the track.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time, at the vertical centre, act as a tap that
        // the SeekBar turns into a progress change.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        Start.settle();
    }

    /** Row 2 has a description, row 3 none; the samples have no dates. */
    @Test
    public void tapOnRowOpensItsEpisode() throws Exception {
        String[] titles = list.get().getResources().getStringArray(R.array.Podcast26384_track_titles);
        String[] descriptions = list.get().getResources().getStringArray(R.array.Podcast26384_track_descriptions);
        View screen = open(1).getWindow().getDecorView();
        // The default of -1 makes a missing TRACK_INDEX extra fail instead of passing as 0.
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals(titles[1], text(screen, R.id.title_text));
        // The track text is one-based: index 1 of three rows reads "2 of 3".
        assertEquals("2 of 3", text(screen, R.id.track_text));
        // The sample tracks have no dates, so the date view is hidden rather than shown empty.
        assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());
        assertEquals(descriptions[1], text(screen, R.id.description_text));

        screen = open(2).getWindow().getDecorView();
        assertEquals(titles[2], text(screen, R.id.title_text));
        // Row 3 has no description, so the screen shows the no_description string in its place.
        assertEquals(episode.get().getString(R.string.no_description), text(screen, R.id.description_text));

        // The list is the reachable parent: the up arrow shows, and home closes the episode.
        assertTrue((episode.get().getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(episode.get()).clickMenuItem(android.R.id.home);
        assertTrue(episode.get().isFinishing());
    }

    /** In the default STREAM mode. */
    @Test
    public void playStreamsPauseBlinksAndSeekBarSeeksOrSaves() throws Exception {
        Podcast26384_Episode screen = open(1);
        screen.findViewById(R.id.play).performClick();
        // Settling after the click lets play take effect before the service is fetched and read.
        Start.settle();
        AudioService audio = (AudioService) Start.service(new Intent(screen, AudioService.class));
        assertEquals(AudioService.State.Playing, audio.state);
        assertEquals(1, audio.currentTrackIndex);
        // In STREAM mode the status reads Streaming, and play is swapped for pause.
        assertEquals("Streaming", text(screen.getWindow().getDecorView(), R.id.status_text));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        drag(bar, 0.5f);
        // Half the bar lands within 1000 ms of 30000 ms, so here the bar spans about 60000 ms; the
        // tolerance absorbs pixel rounding.
        assertTrue(Math.abs(audio.getCurrentPosition() - 30000) < 1000);

        screen.findViewById(R.id.pause).performClick();
        Start.settle();
        assertEquals(AudioService.State.Paused, audio.state);
        assertEquals("Paused", text(screen.getWindow().getDecorView(), R.id.status_text));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: 600 ms after the pause it is INVISIBLE, and 500
        // ms later, 1100 ms in all, it is VISIBLE again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        // Row 2 is not the track playing, so dragging its bar stores a position for it instead of
        // seeking the service.
        bar = open(2).findViewById(R.id.seekbar);
        drag(bar, 0.25f);
        int saved = bar.getProgress();
        assertTrue(saved > 0);
        // The service position is unchanged, still near 30000 ms from the earlier drag on row 1.
        assertTrue(Math.abs(audio.getCurrentPosition() - 30000) < 1000);
        // Reopening row 2 restores the stored progress, so the position outlives the destroyed
        // activity.
        bar = open(2).findViewById(R.id.seekbar);
        assertEquals(saved, bar.getProgress());
    }
}
