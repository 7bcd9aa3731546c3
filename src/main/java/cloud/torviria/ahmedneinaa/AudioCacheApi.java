package cloud.torviria.ahmedneinaa;

/**
 * What the cache service answers about one uri.
 */
public interface AudioCacheApi {
    /** Saved playback progress of the uri in milliseconds, -1 when unknown. */
    int                       getItemProgress (String uri);
    CacheItem.CacheItemState  getItemState (String uri);
}
