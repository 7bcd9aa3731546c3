package cloud.torviria.ahmedneinaa;

import android.media.MediaMetadataRetriever;

/**
 * Shows the track info of a file or asset item once its tags are read: fills the list's track
 * fields and shows its track info dialog in place of the progress dialog.
 */
public class TrackMetadataListener {
    private final Podcast26384 activity;
    private final AudioItem item;

    public TrackMetadataListener(Podcast26384 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * The tags the dialog shows, in the order onTags takes them: title, artist, album and year
     * (the date tag when there is no year tag). Absent tags are null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // Media with no year tag may carry a full date tag, which is used in its place.
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }

        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                year};
    }

    /**
     * Runs on the main thread. Null tags mean the media could not be read. An item without a
     * title tag keeps its own name; the description is the item's, since files carry none the
     * retriever reads.
     */
    void onTags(String[] tags) {
        // Both fields are cleared before anything else, on failure too, so the list no longer sees
        // a lookup running.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;

        // The error runnable removes the progress dialog itself before its toast.
        if (tags == null) {
            new TrackInfoErrorRunnable(activity, item).run();
            return;
        }

        activity.removeDialog(Podcast26384.DIALOG_GETTING_TRACK_INFO);

        // An empty title tag counts as absent, and the item's name shows instead.
        activity.trackTitle = tags[0] != null && tags[0].length() > 0 ? tags[0] : item.name;
        // Artist, album and year stay null when the media has no such tag.
        activity.trackArtist = tags[1];
        activity.trackAlbum = tags[2];
        activity.trackYear = tags[3];
        activity.trackDescription = item.description;
        // Stream statistics of an earlier dialog are not shown for this item.
        activity.trackShoutcast = "";
        // The new dialog opens scrolled to the top, not where an earlier dialog was left.
        activity.trackInfoScrollY = 0;
        // Set before showDialog, so the flag already holds while the dialog is built.
        activity.showingTrackInfo = true;

        activity.showDialog(Podcast26384.DIALOG_TRACK_INFO);
    }
}
