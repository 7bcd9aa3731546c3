/*
 * Unit tests of the model helpers, run under Robolectric so android.os.Parcel works. They cover
 * AudioItem parceling, Playlist next and previous under each repeat and shuffle mode, DateParser
 * on several date forms and on bad input, and TimeFormatter around the one-hour mark. Playlists
 * come from the playlist helper, which passes a null context to the builder and fills in numbered
 * remote items.
 */
package cloud.torviria.ahmedneinaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = new AudioItem("n", "u", "d", "desc", "al", "ar", 61, AudioItem.AudioType.LIVE_STREAM);
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 after writing, or CREATOR would start reading at the
        // end; assertEquals compares through AudioItem.equals.
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = playlist(3);
        // On three items, a manual next from index 2 wraps to 0 only under ALL_TRACKS and stays at
        // 2 otherwise; previous from 0 wraps to 2 only under ALL_TRACKS.
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            p.setCurrentIndex(2);
            p.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), all ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(0);
            p.previous();
            assertEquals(mode.name(), all ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(0);
            p.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(1, p.getCurrentIndex());
            // A COMPLETED advance from 1 stays on 1 under ONE_TRACK but moves to 2 otherwise; the
            // previous that follows then gives 0 or 1.
            p.next(Playlist.AdvanceReason.COMPLETED);
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, p.getCurrentIndex());
            p.previous();
            assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? 0 : 1, p.getCurrentIndex());
        }
        // Index -1 means no current track: next starts at 0, and previous starts at the last
        // index, 2.
        p.setCurrentIndex(-1);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        p.previous();
        assertEquals(2, p.getCurrentIndex());

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Under SHUFFLE, forty alternating moves each land on a different, valid index; with a
        // single item, the only index is kept.
        for (int i = 0; i < 40; i++) {
            int before = p.getCurrentIndex();
            if (i % 2 == 0) p.next(Playlist.AdvanceReason.MANUAL); else p.previous();
            assertNotEquals(before, p.getCurrentIndex());
            assertTrue(p.isValidIndex(p.getCurrentIndex()));
        }
        Playlist one = playlist(1);
        one.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        one.setCurrentIndex(0);
        one.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void dateParserReadsPodcastDates() {
        long utc = 1748944800000L; // 2025-06-03 10:00:00 UTC
        // Every form names the same instant: 12:00 at +02:00 is 10:00 UTC, seconds or the weekday
        // may be left out, and surrounding spaces are ignored.
        String[] zoned = {"Tue, 03 Jun 2025 10:00:00 GMT", "Tue, 03 Jun 2025 10:00 GMT", "03 Jun 2025 10:00:00 GMT",
                "2025-06-03T10:00:00Z", "2025-06-03T12:00:00.000+02:00", "2025-06-03T10:00Z", " 2025-06-03T10:00:00+00:00 "};
        for (String text : zoned) {
            assertEquals(text, new Date(utc), DateParser.parse(text));
        }
        // Forms with no zone are read in the default time zone, and a bare date is read as
        // midnight; GregorianCalendar month 5 is June because months count from 0.
        assertEquals(new GregorianCalendar(2025, 5, 3, 10, 0, 0).getTime(), DateParser.parse("2025-06-03T10:00:00"));
        assertEquals(new GregorianCalendar(2025, 5, 3, 10, 0, 0).getTime(), DateParser.parse("2025-06-03T10:00:00.000"));
        assertEquals(new GregorianCalendar(2025, 5, 3).getTime(), DateParser.parse("2025-06-03"));
        // null, a word, trailing text and an out-of-range month all give null rather than an
        // exception.
        for (String junk : new String[] {null, "yesterday", "2025-06-03 soon", "2025-13-45"}) {
            assertNull(junk, DateParser.parse(junk));
        }
    }

    @Test
    public void timeFormatterCrossesTheHour() {
        // Minutes are not zero-padded below an hour, while seconds always take two digits; an hour
        // adds a leading field, so 3600000 ms reads 1:00:00.
        assertEquals("0:00", TimeFormatter.formatMillis(0));
        assertEquals("59:59", TimeFormatter.formatSeconds(3599));
        assertEquals("1:00:00", TimeFormatter.formatMillis(3600000));
    }

    private static Playlist playlist(int size) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(null);
        b.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            b.items.add(new AudioItem("t" + i, "u" + i, null, null, null, null, 0, AudioItem.AudioType.REMOTE_FILE));
        }
        return b.build();
    }
}
