package cloud.torviria.ahmedneinaa;

/**
 * Told by an AudioCacheMap whenever the state of one of its entries changes.
 */
public interface StatusListener {
    /**
     * Called once for each change of one entry, with that entry's uri and its new state.
     */
    void onStatusChanged (String uri, CacheItem.CacheItemState state);
}
