package cloud.torviria.ahmedneinaa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of AudioItems with a current index and the repeat and shuffle modes that say
 * where next() and previous() go. PlaylistBuilder makes one, PlaylistExpander makes one from the
 * app's resource arrays, and PlaylistLoader saves one to and reads one from a JSON file in the
 * app's files directory.
 */
public class Playlist
{
    /**
     * Only COMPLETED is held back by ONE_TRACK. A MANUAL next moves on as under OFF.
     */
    public enum AdvanceReason
    {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        COMPLETED
    }

    /**
     * Saved by name and read back with valueOf, so renaming a constant makes earlier files fail to
     * load.
     */
    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Saved by name like RepeatMode.
     */
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Saved by name like RepeatMode.
     */
    public enum SourceType
    {
        /** Listed by the app itself (its resource arrays). */
        MANUAL
    }

    /** Version of the playlist and of its saved form. */
    static final int VERSION = 1;

    /** The file the list saves its playlist to. */
    private static final String SAVED_FILENAME = "Podcast26384_playlist.json";

    /**
     * Made lazily by initialize(). randomOtherIndex calls that first, so it is never null there.
     */
    private static Random random = null;

    public final String            id;
    /** Class name of the activity that shows the playlist's items. */
    public final String            className;
    /** The part of the id before its first "/" (the whole id without one); never null. */
    public final String            ownerTag;
    public final String            title;
    public final String            description;
    public final String            author;
    public final String            imageUrl;
    public final String            category;
    public final SourceType        source;
    /** Asset folder that the url of an asset item is relative to. */
    public final String            folder;
    public final List<AudioItem>   items;
    /** When the playlist was built. */
    public final long              timestamp;
    /** When the playlist was expanded from the resource arrays; 0 when it was not. */
    public final long              expandedAt;
    public final int               version;
    public ShuffleMode             shuffleMode;
    public RepeatMode              repeatMode;
    public AudioService.State      playbackState = AudioService.State.Stopped;

    /**
     * May hold any value, since setCurrentIndex does not check it. Readers use getCurrentIndex,
     * which maps an invalid value to -1.
     */
    private int currentIndex;

    private Playlist(PlaylistBuilder b, int currentIndex)
    {
        id = b.id;
        className = b.className;
        int slash = (id != null) ? id.indexOf('/') : -1;
        // "abc/42" gives "abc", "abc" gives "abc", and a null id gives "".
        ownerTag = (id == null) ? "" : (slash >= 0 ? id.substring(0, slash) : id);
        title = b.title;
        description = b.description;
        author = b.author;
        imageUrl = b.imageUrl;
        category = b.category;
        source = b.source;
        folder = b.folder;
        // The builder's list is copied, so later changes to b.items do not reach this playlist.
        items = (b.items != null) ? new ArrayList<>(b.items) : new ArrayList<AudioItem>();
        timestamp = b.timestamp;
        expandedAt = b.expandedAt;
        version = b.version;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        this.currentIndex = currentIndex;
    }

    /** The playlist that loader has read. */
    public Playlist(PlaylistLoader loader, Context context)
    {
        // Takes the builder and index set at the end of the loader's last load.
        this(loader.builder, loader.currentIndex);
    }

    /** Whether the list has saved its playlist. */
    public static boolean hasSaved(Context context)
    {
        // Looks only under SAVED_FILENAME in the app's files directory.
        return context.getFileStreamPath(SAVED_FILENAME).exists();
    }

    /** Makes the random source that shuffling draws from. */
    public static synchronized void initialize()
    {
        // Synchronized, so two first calls at once still make a single Random.
        if (random == null)
        {
            random = new Random();
        }
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The current index, -1 when there is none. */
    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        return index == getCurrentIndex();
    }

    /** The item at index, null when the index is not valid. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        // An invalid current index gives null through getItem's check.
        return getItem(currentIndex);
    }

    /** The key of the item at index: its url. */
    public String getItemId(int index)
    {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /** Index of the first item with this url, -1 when none has it. */
    public int indexOf(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null url matches nothing, not even an item whose url is null.
            if (url != null && url.equals(items.get(i).url))
            {
                return i;
            }
        }
        return -1;
    }

    /** Same id and same items. */
    public boolean isSameAs(Playlist other)
    {
        // Items are compared in order by AudioItem.equals. The index, the modes and the other
        // fields are not compared.
        return other != null
                && (id == null ? other.id == null : id.equals(other.id))
                && items.equals(other.items);
    }

    /**
     * Moves to the next track. A track that played to its end repeats under ONE_TRACK; otherwise
     * SHUFFLE picks another track at random, and SEQUENTIAL takes the following one, going round
     * to the first under ALL_TRACKS and staying on the last under OFF and ONE_TRACK. With no
     * current track, SEQUENTIAL starts at the first.
     */
    public void next(AdvanceReason reason)
    {
        int size = items.size();
        int index = getCurrentIndex();
        // A completed track under ONE_TRACK keeps the index, so it plays again. With no current
        // track the move still happens.
        if (size == 0 || (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && index >= 0))
        {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            currentIndex = randomOtherIndex(index, size);
        } else if (index + 1 < size)
        {
            currentIndex = index + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            // Under OFF or ONE_TRACK on the last track the index stays.
            currentIndex = 0;
        }
    }

    /**
     * Moves to the previous track: another track at random under SHUFFLE; otherwise the one before,
     * going round to the last under ALL_TRACKS and staying on the first under OFF and ONE_TRACK.
     * With no current track, SEQUENTIAL starts at the last.
     */
    public void previous()
    {
        int size = items.size();
        int index = getCurrentIndex();
        if (size == 0)
        {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            currentIndex = randomOtherIndex(index, size);
        } else if (index < 0)
        {
            currentIndex = size - 1;
        } else if (index > 0)
        {
            currentIndex = index - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS)
        {
            currentIndex = size - 1;
        }
    }

    /** A random index other than index (index itself when it is the only one). */
    private static int randomOtherIndex(int index, int size)
    {
        initialize();
        // With no current track any index may come, the first draw included.
        if (index < 0)
        {
            return random.nextInt(size);
        }
        if (size == 1)
        {
            return index;
        }
        int other = random.nextInt(size - 1);
        // Draws from size - 1 slots and skips index. For size 5 and index 2, draws 0 and 1 stay,
        // while 2 and 3 become 3 and 4, so each other track has a 1/4 chance.
        return (other >= index) ? other + 1 : other;
    }

    /** Collects the parts of a playlist; build() makes it. */
    public static class PlaylistBuilder
    {
        public enum BuildState
        {
            STARTED,
            FINISHED,
            CANCELLED
        }

        public String          id;
        public String          className;
        public SourceType      source = SourceType.MANUAL;
        public List<AudioItem> items;
        public long            timestamp;
        public ShuffleMode     shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode      repeatMode = RepeatMode.OFF;
        public BuildState      state;
        String                 title;
        String                 description;
        String                 author;
        String                 imageUrl;
        String                 category;
        String                 folder;
        long                   expandedAt;
        int                    version = VERSION;

        /** Building needs nothing from the context. */
        public PlaylistBuilder(Context context)
        {
        }

        /** The playlist, with no current track. */
        public Playlist build()
        {
            // -1 marks no current track. next() then starts at the first and previous() at the
            // last.
            return new Playlist(this, -1);
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory, and reads one back for
     * new Playlist(loader, context). Setting state to CANCELLED stops a load that is running.
     */
    public static class PlaylistLoader
    {
        public enum Status
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED set from another thread is seen by a load that is running.
         */
        public volatile Status state = Status.PENDING;
        /** When the loaded playlist was saved. */
        public long            timestamp;

        private final Playlist playlist;
        PlaylistBuilder        builder;
        /**
         * Stays -1 until a load reaches its end.
         */
        int                    currentIndex = -1;

        /** A loader to load with. */
        public PlaylistLoader()
        {
            this.playlist = null;
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == Status.CANCELLED;
        }

        /**
         * Reads the playlist saved under filename. Throws FileNotFoundException when there is no
         * such file, and IOException when it cannot be read or holds no playlist. After a load
         * that was not cancelled the state is DONE.
         */
        public void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before it starts reads nothing and leaves builder unset.
            if (isCancelled())
            {
                return;
            }
            state = Status.RUNNING;
            try
            {
                String text;
                FileInputStream in = context.openFileInput(filename);
                try
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                    {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally
                {
                    in.close();
                }
                // A cancel during the read returns before parsing. The finally block keeps
                // CANCELLED.
                if (isCancelled())
                {
                    return;
                }
                JSONObject json = new JSONObject(text);
                PlaylistBuilder b = new PlaylistBuilder(context);
                b.id = string(json, "id");
                b.className = string(json, "className");
                b.title = string(json, "title");
                b.description = string(json, "description");
                b.author = string(json, "author");
                b.imageUrl = string(json, "imageUrl");
                b.category = string(json, "category");
                b.folder = string(json, "folder");
                // valueOf throws IllegalArgumentException for an unknown name. Like a missing key,
                // it becomes an IOException below.
                b.source = SourceType.valueOf(json.getString("source"));
                b.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                b.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                b.timestamp = json.getLong("timestamp");
                b.expandedAt = json.getLong("expandedAt");
                b.version = json.getInt("version");
                JSONArray array = json.getJSONArray("items");
                b.items = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++)
                {
                    // Checked before each item, so a cancel stops the load with builder still
                    // unset.
                    if (isCancelled())
                    {
                        return;
                    }
                    JSONObject item = array.getJSONObject(i);
                    b.items.add(new AudioItem(string(item, "name"), string(item, "url"),
                            string(item, "date"), string(item, "description"),
                            string(item, "album"), string(item, "artist"),
                            item.getInt("durationSeconds"),
                            AudioItem.AudioType.valueOf(item.getString("type"))));
                }
                b.state = PlaylistBuilder.BuildState.FINISHED;
                builder = b;
                // Taken as saved. getCurrentIndex turns an out-of-range value into -1.
                currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("savedAt");
            } catch (JSONException | IllegalArgumentException e)
            {
                throw new IOException(filename + " holds no playlist", e);
            } finally
            {
                // Only RUNNING becomes DONE, so a cancel during the load stays CANCELLED.
                if (state == Status.RUNNING)
                {
                    state = Status.DONE;
                }
            }
        }

        /** Writes the playlist, its current index and its modes under filename. */
        public void save(Context context, String filename) throws IOException
        {
            // A save runs even on a cancelled loader. It never checks for cancelling.
            state = Status.RUNNING;
            try
            {
                JSONObject json = new JSONObject();
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("className", playlist.className);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("category", playlist.category);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("expandedAt", playlist.expandedAt);
                json.put("version", playlist.version);
                // The index is saved as -1 when there is no valid current track.
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.put("name", item.name);
                    o.put("url", item.url);
                    o.put("date", item.date);
                    o.put("description", item.description);
                    o.put("album", item.album);
                    o.put("artist", item.artist);
                    o.put("durationSeconds", item.durationSeconds);
                    o.put("type", item.type.name());
                    array.put(o);
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try
                {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally
                {
                    out.close();
                }
            } catch (JSONException e)
            {
                throw new IOException("cannot write " + filename, e);
            } finally
            {
                if (state == Status.RUNNING)
                {
                    state = Status.DONE;
                }
            }
        }

        /** The string under key, null when it is absent. */
        private static String string(JSONObject json, String key) throws JSONException
        {
            // A key that holds JSON null also counts as absent.
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds the full playlist from the four resource arrays, the way the list builds it in
     * onCreate. cancel() stops an expand that is running.
     */
    public static class PlaylistExpander
    {
        public enum Status
        {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public volatile Status state = Status.PENDING;
        public String          description;
        public String          author;
        public String          imageUrl;
        public String          category;

        private final String id;
        private final String title;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Only sets the state. expand checks it before starting and before each item.
         */
        public void cancel()
        {
            state = Status.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == Status.CANCELLED;
        }

        /**
         * One item per entry of the arrays, the track type being an AudioItem.AudioType name. When
         * the arrays are missing or differ in length the playlist has no items.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions,
                                      String[] trackTypes)
        {
            // PlaylistBuilder ignores its context, so null is accepted here.
            PlaylistBuilder b = new PlaylistBuilder(null);
            b.id = id;
            b.title = title;
            b.description = description;
            b.author = author;
            b.imageUrl = imageUrl;
            b.category = category;
            b.state = PlaylistBuilder.BuildState.STARTED;
            // An expander cancelled before it starts returns a CANCELLED builder with items unset.
            // Playlist treats that as an empty list.
            if (isCancelled())
            {
                b.state = PlaylistBuilder.BuildState.CANCELLED;
                return b;
            }
            state = Status.RUNNING;
            // Missing or mismatched arrays leave items null, so the playlist is empty rather than
            // misaligned.
            if (files != null && titles != null && descriptions != null && trackTypes != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length)
            {
                b.items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++)
                {
                    if (isCancelled())
                    {
                        b.state = PlaylistBuilder.BuildState.CANCELLED;
                        return b;
                    }
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.url = files[i];
                    itemBuilder.name = titles[i];
                    itemBuilder.description = descriptions[i];
                    // An unknown type name throws IllegalArgumentException out of expand.
                    itemBuilder.type = AudioItem.AudioType.valueOf(trackTypes[i]);
                    b.items.add(itemBuilder.build());
                }
            }
            b.timestamp = System.currentTimeMillis();
            // expandedAt equals timestamp on an expanded playlist. 0 marks one that was not
            // expanded.
            b.expandedAt = b.timestamp;
            b.state = PlaylistBuilder.BuildState.FINISHED;
            // Stays CANCELLED if cancel() came after the last item was added.
            if (state == Status.RUNNING)
            {
                state = Status.DONE;
            }
            return b;
        }
    }
}
