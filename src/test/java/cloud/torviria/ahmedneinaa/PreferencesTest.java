/*
 * A Robolectric test that follows one path through three screens: from the list's options menu
 * into PodcastPreferences, where Download is chosen as the default play mode, back home, and then
 * into an episode where play is pressed. end destroys the episode, preferences and list
 * controllers without null checks, so the test must build all three before it finishes. External
 * storage is reported as mounted before the list is built.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    private ActivityController<Podcast26384> list;
    private ActivityController<PodcastPreferences> preferences;
    private ActivityController<Podcast26384_Episode> episode;

    @After
    public void end() {
        episode.pause().stop().destroy();
        // Only destroy is left here, because the test has already paused and stopped the
        // preferences controller.
        preferences.destroy();
        list.pause().stop().destroy();
        Start.shutdown();
    }

    private static String summary(ListView rows) {
        // Builds the first preference row through the adapter and reads its summary from text2.
        return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text2))
                .getText().toString();
    }

    /** Choosing Download shows and stores it, the episode's Play then downloads; home closes. */
    @Test
    public void downloadModeMakesPlayDownload() throws Exception {
        Start.host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        list = Robolectric.buildActivity(Podcast26384.class).setup();
        Podcast26384 activity = list.get();
        Start.settle();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        preferences = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Start.settle();
        PodcastPreferences screen = preferences.get();
        assertEquals(screen.getString(R.string.options_menu_preferences), screen.getActionBar().getTitle().toString());
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        // The play mode preference starts out as Stream.
        assertEquals("Stream", summary(rows));

        shadowOf(rows).performItemClick(0);
        Start.settle();
        // Clicks entry 1 of the choice dialog, the Download option.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Start.settle();
        assertEquals("Download", summary(rows));
        // The choice is stored in the default shared preferences under DEFAULT_PLAY_MODE, as
        // DOWNLOAD.
        assertEquals("DOWNLOAD", android.preference.PreferenceManager.getDefaultSharedPreferences(screen)
                .getString("DEFAULT_PLAY_MODE", null));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        preferences.pause().stop();

        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Start.settle();
        episode = Robolectric.buildActivity(Podcast26384_Episode.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        Start.settle();
        // With DOWNLOAD stored, play starts FileDownloader for the row's file instead of
        // streaming.
        episode.get().findViewById(R.id.play).performClick();
        // The download is only asked for: its intent is not handed on (no network beyond loopback).
        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // FROM_URI must be the second entry of track_files, matching row index 1.
        assertEquals(activity.getResources().getStringArray(R.array.Podcast26384_track_files)[1],
                download.getStringExtra("cloud.torviria.ahmedneinaa.extra.FROM_URI"));
    }
}
