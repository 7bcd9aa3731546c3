package cloud.torviria.ahmedneinaa;

import android.content.Context;

/**
 * One record of the audio cache: the state of a file, whether it has been downloaded, and its path
 * in the cache (the item's uri), which AudioCacheService.getFilePath turns into the cached copy.
 */
public class CacheItem
{
    /**
     * Each state carries the string resource of its label, so the shown text follows the device's
     * language. A new state needs its own status string.
     */
    public enum CacheItemState
    {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelId;

        CacheItemState(int labelId)
        {
            this.labelId = labelId;
        }

        public String getLabel(Context context)
        {
            return context.getString(labelId);
        }
    }

    /**
     * The fields are public and mutable, so whoever holds a record can change it in place.
     */
    public CacheItemState state;
    public boolean        flagged;
    public String         path;

    public CacheItem(CacheItemState state, boolean flagged, String path)
    {
        this.state = state;
        this.flagged = flagged;
        this.path = path;
    }

    /** The record of a file the cache knows nothing about. */
    public static CacheItem empty()
    {
        return new CacheItem(CacheItemState.NONE, false, null);
    }
}
