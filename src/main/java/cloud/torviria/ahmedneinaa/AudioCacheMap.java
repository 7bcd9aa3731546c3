package cloud.torviria.ahmedneinaa;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one entry per url with its state, saved progress, the name of its downloaded
 * file and whether that file is downloaded. It keeps at most `capacity` entries; past that the
 * least recently used entry goes and its downloaded file is deleted. Downloads live in one
 * directory on external storage (the app's Podcasts directory), which AudioCacheService makes
 * known through init(Context).
 * Its methods are synchronized: the saver, loader and updater services use maps on their worker
 * threads.
 */
public class AudioCacheMap {
    public interface EntryRemovalListener {
        void onEntryRemoved (String uri, String filePath, boolean success);
    }

    /**
     * Capacity 0: any entry put into EMPTY is evicted at once by removeEldestEntry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap (0, null);
    /** Appended to a download's file path while it is being downloaded. */
    static final String TEMP_SUFFIX = ".part";

    /**
     * The application context, so the static field keeps no activity alive. It is null until init
     * runs, and getDirectory then returns "".
     */
    private static Context context;

    static void init (Context context) {
        AudioCacheMap.context = context.getApplicationContext();
    }

    private static class Entry {
        CacheItem.CacheItemState state = CacheItem.CacheItemState.NONE;
        int     progress = -1;
        String  fileName = "";
        boolean downloaded;
    }

    StatusListener       statusListener;
    EntryRemovalListener removalListener;
    private final int    capacity;
    // access order: iteration runs from the least to the most recently used entry
    private final LinkedHashMap<String,Entry> entries = new LinkedHashMap<String,Entry> (16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry (Map.Entry<String,Entry> eldest) {
            // Called after each put. With capacity 3, a fourth new uri evicts the least recently
            // used one.
            if (size() <= capacity)
                return false;
            // Deletes the evicted entry's file asynchronously; the put returns before the delete
            // ends.
            entryRemoved (eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap (int capacity, EntryRemovalListener removalListener) {
        this.capacity = capacity;
        this.removalListener = removalListener;
    }

    private void entryRemoved (final String uri, Entry entry) {
        final String filePath = filePath (entry);
        // Entries with no downloaded file, or with no directory available, go without touching
        // storage.
        if (!entry.downloaded || filePath.isEmpty())
            return;
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onDeleted (boolean success) {
                // Read once into a local, as the field may be replaced while the delete runs.
                EntryRemovalListener listener = removalListener;
                if (listener != null)
                    listener.onEntryRemoved (uri, filePath, success);
            }
        }).execute (filePath);
    }

    /**
     * Creates the entry on first use. Every setter therefore adds the uri, moves it to most
     * recently used, and may evict another entry.
     */
    private Entry entry (String uri) {
        Entry entry = entries.get (uri);
        if (entry == null) {
            entry = new Entry();
            entries.put (uri, entry);
        }
        return entry;
    }

    /**
     * containsKey doesn't count as access, so contains leaves the order unchanged, unlike get and
     * every setter.
     */
    public synchronized boolean contains (String uri) {
        return entries.containsKey (uri);
    }

    /** The entry as a CacheItem; its path is the entry's key, which getFilePath turns into the file. */
    public synchronized CacheItem getItem (String uri) {
        Entry entry = entries.get (uri);
        if (entry == null)
            return CacheItem.empty();
        // state and downloaded are taken as they are now; later changes to the map do not show in
        // the item.
        return new CacheItem (entry.state, entry.downloaded, uri);
    }

    public synchronized CacheItem.CacheItemState getStatus (String uri) {
        Entry entry = entries.get (uri);
        return (entry != null) ? entry.state : CacheItem.CacheItemState.NONE;
    }

    public synchronized void setStatus (String uri, CacheItem.CacheItemState state) {
        Entry entry = entry (uri);
        // An unchanged state returns early, so the listener hears only real changes. The entry is
        // still created and moved to most recently used.
        if (entry.state == state)
            return;
        entry.state = state;
        // The listener runs while this map's lock is held, so it must not wait on a thread that
        // needs the map.
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged (uri, state);
    }

    public synchronized int getProgress (String uri) {
        Entry entry = entries.get (uri);
        return (entry != null) ? entry.progress : -1;
    }

    public synchronized void setProgress (String uri, int progress) {
        entry(uri).progress = progress;
    }

    public synchronized void setProgressAndStatus (String uri, int progress, CacheItem.CacheItemState state) {
        setProgress (uri, progress);
        setStatus (uri, state);
    }

    public synchronized boolean isDownloaded (String uri) {
        Entry entry = entries.get (uri);
        return (entry != null) && entry.downloaded;
    }

    public synchronized void setDownloaded (String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    public synchronized void setFileName (String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    /**
     * A file name made from the last segment of the url's path, with "-2", "-3", ... before the
     * extension when another entry already uses it (the url's own entry keeps its name).
     */
    public synchronized String generateFileName (String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        // Anything but letters, digits, '.', '_' and '-' becomes '_': "ep 1!.mp3" gives
        // "ep_1_.mp3".
        String base = ((segment == null) || segment.isEmpty()) ? "audio" : segment.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = base.lastIndexOf('.');
        // dot > 0 leaves a leading dot in the stem: ".mp3" has no extension, so its duplicates
        // become ".mp3-2".
        String stem = (dot > 0) ? base.substring(0, dot) : base;
        String extension = (dot > 0) ? base.substring(dot) : "";
        String name = base;
        // If another entry uses "ep.mp3", the name becomes "ep-2.mp3", then "ep-3.mp3". Each step
        // scans every entry.
        for (int n = 2; isUsedByOther (name, uri); n++)
            name = stem + "-" + n + extension;
        // The name is not stored. Two calls before setFileName can return the same name.
        return name;
    }

    private boolean isUsedByOther (String fileName, String uri) {
        for (Map.Entry<String,Entry> e : entries.entrySet())
            if (!e.getKey().equals(uri) && e.getValue().fileName.equals(fileName))
                return true;
        return false;
    }

    /** The download directory, "" while external storage is not available. */
    public String getDirectory () {
        // getExternalFilesDir returns null while external storage is unavailable.
        File directory = (context != null) ? context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        return (directory != null) ? directory.getAbsolutePath() : "";
    }

    private String filePath (Entry entry) {
        String directory = getDirectory();
        if (directory.isEmpty() || entry.fileName.isEmpty())
            return "";
        // Only the file name is stored, so the path follows the directory at the time of the call.
        return new File(directory, entry.fileName).getAbsolutePath();
    }

    /** Path of the uri's file in the download directory; "" when it has no file name yet. */
    public synchronized String getFilePath (String uri) {
        Entry entry = entries.get (uri);
        return (entry != null) ? filePath (entry) : "";
    }

    /** Where the uri's file is written while it downloads. */
    public synchronized String getTempPath (String uri) {
        String filePath = getFilePath (uri);
        // /x/ep.mp3 is downloaded as /x/ep.mp3.part.
        return filePath.isEmpty() ? "" : filePath + TEMP_SUFFIX;
    }

    /** Takes the entries of other that this map lacks, in other's order of use. */
    public synchronized void mergeFrom (AudioCacheMap other) {
        // Locks this map, then other. Two threads must not merge two maps into each other at the
        // same time.
        synchronized (other) {
            for (Map.Entry<String,Entry> e : other.entries.entrySet()) {
                // Entries this map already has win, whatever other holds for them.
                if (!entries.containsKey(e.getKey())) {
                    Entry entry = new Entry();
                    entry.state = e.getValue().state;
                    entry.progress = e.getValue().progress;
                    entry.fileName = e.getValue().fileName;
                    entry.downloaded = e.getValue().downloaded;
                    // Copied, not shared, so later changes to other don't reach this map. Each put
                    // may evict this map's least recently used entry and delete its downloaded
                    // file.
                    entries.put (e.getKey(), entry);
                }
            }
        }
    }

    //--------------------------------------------------------------------------------
    //  file format: one line per entry, least recently used first:
    //  url TAB state TAB progress TAB downloaded TAB file name
    synchronized void write (Writer out) throws IOException {
        // Iteration doesn't count as access. The file keeps least to most recently used order, and
        // read restores it by putting lines in turn.
        for (Map.Entry<String,Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            out.write (e.getKey() + "\t" + entry.state.name() + "\t" + entry.progress + "\t" +
                    entry.downloaded + "\t" + entry.fileName + "\n");
        }
        out.flush();
    }

    static AudioCacheMap read (BufferedReader in) throws IOException {
        // Capacity is the service's default, not the saved one. A file with more lines keeps only
        // the last ones, and the evicted entries' downloaded files are deleted.
        AudioCacheMap map = new AudioCacheMap (AudioCacheService.defaultCapacity(), null);
        String line;
        while ((line = in.readLine()) != null) {
            // Limit -1 keeps trailing empty fields, so an entry with no file name still has 5
            // fields.
            String[] fields = line.split("\t", -1);
            if (fields.length != 5)
                throw new IOException ("Bad cache line: " + line);
            Entry entry = new Entry();
            try {
                entry.state = CacheItem.CacheItemState.valueOf(fields[1]);
                entry.progress = Integer.parseInt(fields[2]);
            }
            catch (IllegalArgumentException e) {
                // NumberFormatException is an IllegalArgumentException, so this catch covers both
                // valueOf and parseInt.
                throw new IOException ("Bad cache line: " + line, e);
            }
            // parseBoolean gives false for anything but "true" in any case, so this field never
            // fails the line.
            entry.downloaded = Boolean.parseBoolean(fields[3]);
            entry.fileName = fields[4];
            // Put straight into the map, as no status or removal listener is set yet.
            map.entries.put (fields[0], entry);
        }
        return map;
    }
}
