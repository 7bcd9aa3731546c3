package cloud.torviria.ahmedneinaa;

/**
 * Shows the track info of a live item once its MetadataTask is done.
 */
public class LiveTrackMetadataListener {
    private final Podcast26384 activity;
    private final AudioItem item;

    public LiveTrackMetadataListener(Podcast26384 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * With null stats the page was unreadable: the item's url becomes the list's lastBadHtml, so
     * it is not asked again, and the dialog shows without stats.
     */
    void onListenerStats(ListenerStats stats) {
        if (stats == null) {
            activity.lastBadHtml = item.url;
            // The shared empty instance is passed, not null, so the dialog gets the one instance
            // the list recognizes by identity.
            activity.showTrackInfo(item, ListenerStats.empty());
        } else {
            activity.showTrackInfo(item, stats);
        }
    }
}
